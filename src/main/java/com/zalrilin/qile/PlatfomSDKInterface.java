/*
 * Abstract base for a platform SDK adapter: subclasses must supply init, login display and
 * fixed-gem recharge, and may override the other hooks, which do nothing by default (the
 * exit-alert hook returns false). Login results are kept as three strings that start empty, so the
 * getters return empty strings until a subclass stores real values. The lifecycle hooks at the
 * bottom mirror Activity callbacks so that a host activity can forward them.
 */
package com.zalrilin.qile;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlatfomSDKInterface {
	public final static String platform_Tag = "kot_coco_java_platform";
	
	protected String sdkToken = "";
	protected String sdkTimeStamp = "";
	protected String sdkOpen_id = "";
	
	protected boolean m_autoLogin ;
	public String getSDKToken()
	{
		return sdkToken;
	}
	public String getSDKTimeStamp()
	{
		return sdkTimeStamp;
	}
	public String getSDKOpen_id()
	{
		return sdkOpen_id;
	}
	public boolean useSDKStatPage = false;
	
    /**
     * Parses a JSON string and returns its nested "allParams" object, e.g. {"allParams":{"a":1}}
     * yields {"a":1}. It returns null for "{}", for malformed text, and when "allParams" is absent
     * or not an object, because getJSONObject then throws and the catch swallows the exception.
     */
    public static JSONObject  getAllParamsFormStr(String allParamsStr)
    {
    	JSONObject allParamsJsonObj = null;
		try {
			JSONObject tempJson = new JSONObject(allParamsStr);
			if ( tempJson.length() > 0 )
			{
				allParamsJsonObj = tempJson.getJSONObject("allParams");
				Log.i(platform_Tag,"all params -> " + allParamsJsonObj.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return allParamsJsonObj;
    }	
	
	// 充值
	public abstract void rechargeFixedGem(String allParamsStr);
	
	public abstract void SDKShowLogin(boolean autoLogin);
	
	public void SDKLoginServer(String allParamsStr)
	{
		
	}
	
	public void SDKUpdateNickName(int pid, String nickName)
	{
		
	}
	public void SDKUpdateLevel(int level)
	{
		
	}
	public void SDKRechargeReceive(boolean result, String msg)
	{
		
	}
	
	public abstract void SDKinit();
	
	public void SDKExit()
	{
		
	}
	
	public boolean showExitGameAlert()
	{
		return false;
	}
	
	
	public void clearPlatformLoginInfo()
	{
		
	}
	
	public void changeAccount()
	{
		
	}
	
	public void shareGame(String title, String explain, String description, String apkUrl, String iconUrl)
	{
		
	}
	
///////////////////////////////////////////////////onXX///////////////////////////////////////////////////////

	public void SDKSplashInit(Activity base)
	{
		
	}
	
	public void SDKonBackPressed()
	{
		
	}
	
	public void SDKonResume()
	{
		
	}
	
	public void SDKonPause()
	{
		
	}
	
	public void SDKonWindowFocusChanged( boolean hasFocus )
	{
		
	}
	
	public void SDKonDestroy()
	{
		
	}
	
	public void SDKonStart()
	{
		
	}
	
	public void SDKonStop()
	{
		
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
	}
	
}
