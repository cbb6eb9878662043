/*
 * Declares the calls the game's Java side answers for the native code: exit and share prompts,
 * platform login, account and recharge, the login tokens, version update, crash and memory
 * reports, and a web view and a video shown over the game.
 */
package com.zalrilin.qile;

import android.content.Context;

/**
 * What JniHelper forwards the native game's calls to. BaseKot implements it and KingOfTower
 * supplies the platform part.
 */
public interface JniHelperInterFace
{
	public boolean showExitGameAlert();
	
	public void shareGame(String title, String explain, String description, String apkUrl, String iconUrl);
	
	public void PlatformLoginServer(String allParamsStr);
	
	public void PlatformUpdateNickName(int pid, String nickName);
	
	public void PlatformRechargeResult(boolean result, String msg);
	
	public boolean userSDK();
	
	public String getToken();
	
	public String getOpenID();
	
	public String getTimeStamp();
	
	public void PlatformExitGame();
	
	public void PlatformLogin(boolean autoLogin);
	
	public void rechargeFixedGem(String allParamsStr);
	
	public void PlatformLevelUp(int level);
	
	public Context GetContext();
	
	public void updateVersion(String url);
	
	public void clearPlatformLoginInfo();
	
	public void changeAccount();
	
	public void KOTCrash(String msg);
	
	public void gameGC();
	
	public void printMemoryInfo();
	
	public void removeWebView();
	
	public void playVideo(String movieName);
	
	/**
	 * GameCallsTest shows x and y becoming the view's left and top margins, and width and height
	 * its size.
	 */
	public void openWebView(String webUrl, int x, int y, int width, int height);
}
