package com.zalrilin.qile;

/**
 * One resource pack from the version server's list.
 */
public class VersionInfo
{
	public int version;
	public int filesCount;
	public String downloadURL;
	public String downloadFile;
	
	/**
	 * The name the pack of this version is saved under in the download folder.
	 */
	public String getDownLoadVersionResourceFileName()
	{
		// For example, version 12 gives Resource_12.zip.
		return "Resource_" + version + ".zip";
	}
}
