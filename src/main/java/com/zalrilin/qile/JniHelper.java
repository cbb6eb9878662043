/*
 * Static facade that forwards platform requests to Static_SDKHandler, a JniHelperInterFace
 * implementation, and declares the native methods Java uses to call into the game library.
 * Static_SDKHandler must be assigned before the forwarding methods are used; showExitGameAlert is
 * the only method that checks it for null, and the version lookups catch the failure instead.
 * Network and Wi-Fi checks use the handler's Context for system services. The version code is
 * cached in static_runningVersion after its first successful lookup.
 */
package com.zalrilin.qile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class JniHelper
{

	/**
	 * Receiver for every forwarding call below; this class reads it but never assigns it.
	 */
	public static JniHelperInterFace Static_SDKHandler;
	/**
	 * Cache for getCurrentVersionCode; any value of 0 or less is treated as not yet loaded.
	 */
	public static int static_runningVersion = 0;
	/**
	 * Returned unchanged by getDiffResourcePath; this class only reads it.
	 */
	public static String static_diffResourcePath = "";
	private static String jniHelper_Tag = "kot_coco_java_jniHelper";
	
	
	//KingOfTower : 登录-----------------------------------------start
	
	public static boolean showExitGameAlert()
	{
		// With no handler the result is false; otherwise the handler's showExitGameAlert result is
		// passed through.
		Log.i(jniHelper_Tag, " -------------------- JniHelper:showExitGameAlert()");
		boolean isSDKMode = false;
		if (Static_SDKHandler == null) {
			Log.i(jniHelper_Tag, " -------------------- Static_SDKHandler is null");
			isSDKMode = false;
		}else
		{
			Log.i(jniHelper_Tag, " -------------------- Static_SDKHandler is not null");
			isSDKMode = Static_SDKHandler.showExitGameAlert();
		}
		
		
		return isSDKMode;
		
	}

	public static void shareGame(String title,String content,String description,String url,String path){
		// Passes all five strings to the handler unchanged.
		Log.i(jniHelper_Tag, " -------------------- JniHelper : shareGame");
		Static_SDKHandler.shareGame(title, content, description, url, path);
	}
	
	public static native void shareGameCallback();
	
	
	//功能：通知平台服务器进行登录验证
	public static void PlatformLoginServer(String loginServerParam){
		Log.i(jniHelper_Tag, " -------------------- JniHelper : PlatformLoginServer");
		Static_SDKHandler.PlatformLoginServer(loginServerParam);
	}
	
	//功能：设置平台昵称
	public static void PlatformUpdateNickName(int sLv,String sNiceName){
		Log.i(jniHelper_Tag, " -------------------- JniHelper : PlatformUpdateNickName");
		Static_SDKHandler.PlatformUpdateNickName(sLv, sNiceName);
	}
	
	//功能：充值结果通知
	public static void PlatformRechargeResult(boolean rechargeResult,String cpID){
		Log.i(jniHelper_Tag, " -------------------- JniHelper : PlatformRechargeResult");
		Static_SDKHandler.PlatformRechargeResult(rechargeResult, cpID);
	}
	
	
	//是否为多渠道
	//参数：无
	//返回值：true为多渠道
	public static boolean userSDK()
	{
		Log.i(jniHelper_Tag, " -------------------- JniHelper : userSDK");
		return Static_SDKHandler.userSDK();
	}
	
	//取token
	public static String getToken()
	{
		Log.i(jniHelper_Tag, " -------------------- JniHelper : getToken");
		return Static_SDKHandler.getToken();
	}
	
	//取openID
	public static String getOpenID()
	{
		Log.i(jniHelper_Tag, " -------------------- JniHelper : getOpenID");
		return Static_SDKHandler.getOpenID();
	}
	
	//取时间戳
	public static String getTimeStamp()
	{
		Log.i(jniHelper_Tag, " -------------------- JniHelper : getTimeStamp");
		return Static_SDKHandler.getTimeStamp();
	}
	
	
	//退出游戏
	public static void PlatformExitGame(){
		Log.i(jniHelper_Tag, " -------------------- JniHelper : PlatformExitGame");
		Static_SDKHandler.PlatformExitGame();
	}
	//KingOfTower : 登录-----------------------------------------end
	
	//KingOfTower : 联盟-----------------------------------------start
	
	//SDK的用户中心接口
	public static void PlatformLogin(boolean autoLogin){
		Log.i(jniHelper_Tag, " -------------------- JniHelper : PlatformLogin");
		Static_SDKHandler.PlatformLogin(autoLogin);
	}
	
	//联盟用的SDK支付接口
	public static void rechargeFixedGem(String productInfo)
	{
		Log.i(jniHelper_Tag, " -------------------- JniHelper : rechargeFixedGem = " + productInfo);
		Static_SDKHandler.rechargeFixedGem(productInfo);
	}
	//KingOfTower : 联盟-----------------------------------------end
	
	//KingOfTower : 通用-----------------------------------------start
	//SDK的玩家等级改变通知接口
	public static void PlatformLevelUp(int level)
	{
		Log.i(jniHelper_Tag, " -------------------- JniHelper : PlatformLevelUp");
		Static_SDKHandler.PlatformLevelUp(level);
	}
	
	public static int getCurrentVersionCode() 
	{
		// A failed lookup returns 0, which leaves the cache at 0 or less, so every later call
		// retries until a positive code is read; a lookup that returns 12 is stored and reused
		// from then on.
		if(static_runningVersion <= 0)
		{
			static_runningVersion = getPlatformVersionCode();
		}
		return static_runningVersion;
	}
	
	public static int getPlatformVersionCode()
	{
		// Any failure, including a null handler, is caught and printed and gives 0.
		int versionCode = 0;
	    try 
	    {
	    	PackageInfo pi = Static_SDKHandler.GetContext().getPackageManager().getPackageInfo(Static_SDKHandler.GetContext().getPackageName(), 0);
	        versionCode = pi.versionCode; 
	    } 
	    catch (Exception e) 
	    {
	        e.printStackTrace();
	    }
	    return versionCode;
	}
	
	public static String getPlatformVersionName()
	{
		// Same lookup as getPlatformVersionCode, but gives an empty string on failure.
		String versionName = "";
	    try 
	    {
	    	PackageInfo pi = Static_SDKHandler.GetContext().getPackageManager().getPackageInfo(Static_SDKHandler.GetContext().getPackageName(), 0);
	        versionName = pi.versionName; 
	    } 
	    catch (Exception e) 
	    {
	        e.printStackTrace();
	    }
	    return versionName;
	    
	}
	
	
	public static void updateVersion(String apkUrl)
	{
		Log.i(jniHelper_Tag, " -------------------- JniHelper : updateVersion");
		Static_SDKHandler.updateVersion(apkUrl);
	}
	
	//获取当前设备的Mac
	public static String GetDeviceMac()
	{
		Log.i(jniHelper_Tag, " -------------------- JniHelper : GetDeviceMac");
		// Returns an empty string when there is no WifiManager or no connection info; otherwise
		// the MAC string comes from the current Wi-Fi connection info.
		WifiManager wifiMgr = (WifiManager) Static_SDKHandler.GetContext().getSystemService(Context.WIFI_SERVICE);
		
		WifiInfo info = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());

		if (null != info) {
			return info.getMacAddress();
		}
		return "";
	}
	
	//获取当前网络
	public static boolean isNetworkAvailable()
	{
		Log.i(jniHelper_Tag, " -------------------- JniHelper : isNetworkAvailable");
		// False when there is no active network; otherwise the active network's isAvailable result
		// is returned.
		ConnectivityManager cnMgr = (ConnectivityManager) Static_SDKHandler.GetContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cnMgr.getActiveNetworkInfo();
		if (null != networkInfo) {
			return networkInfo.isAvailable();
		}
		
		return false;
	}
	
	//判断是否是wifi
	public static boolean isWifiAvailable()
	{
		Log.i(jniHelper_Tag, " -------------------- JniHelper : isWifiAvailable");
		ConnectivityManager cnMgr = (ConnectivityManager) Static_SDKHandler.GetContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Asks for the Wi-Fi network info specifically, so the answer concerns Wi-Fi even when
		// another network is active; it is false when the device reports no Wi-Fi info.
		NetworkInfo networkInfo = cnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (null != networkInfo) {
			return networkInfo.isAvailable();
		}
		
		return false;
	}
	
	public static String getDiffResourcePath()
	{
		Log.i(jniHelper_Tag, " -------------------- JniHelper : getDiffResourcePath = " + static_diffResourcePath);
		return static_diffResourcePath;
	}
	
	//KingOfTower : 通用-----------------------------------------end
	
	public static void clearPlatformLoginInfo()
	{
		// Pass-through with no logging, as are changeAccount, gameGC, removeWebView, playVideo and
		// openWebView.
		Static_SDKHandler.clearPlatformLoginInfo();
	}
	public static void changeAccount()
	{
		Static_SDKHandler.changeAccount();
	}
	
	//登录结果返回给游戏
	public static native void returnLogin();
	
	//保存自己的账号信息
	public static native void saveLoginInfo(String user, String pwd, String isYon,boolean isNewPlay);
	
	public static native int getGameLibVersion();	//获取当前c++库的版本号
	
	public static void KOTCrash(String msg)
	{
		Log.i(jniHelper_Tag, " -------------------- JniHelper : KOTCrash");
		// When the handler is a BaseKot, this returns at once, while the dialog is built later on
		// the UI thread.
		Static_SDKHandler.KOTCrash(msg);
	}
	
	public static void gameGC()
	{
		// With a BaseKot handler, garbage collection is requested on a background thread, so this
		// returns immediately.
		Static_SDKHandler.gameGC();
	}
	
	public static void removeWebView() 
	{
		Static_SDKHandler.removeWebView();
	}
	
	public static void playVideo(String movieName) 
	{
		// With a BaseKot handler, playback starts on the UI thread, and completion arrives later
		// through playVideoCallback.
		Static_SDKHandler.playVideo(movieName);
	}
	
	public static void openWebView(String webUrl, int x, int y, int width, int height)
	{
		// With a BaseKot handler, an existing web view only reloads the URL and keeps its earlier
		// position and size.
		Static_SDKHandler.openWebView(webUrl, x, y, width, height);
	}
	
	/**
	 * BaseKot.onVideoFinish calls this on the GL thread after removing the finished video view.
	 */
	public static native void playVideoCallback();
	
	//KingOfTower Params_Key_游戏参数 start--------------->>
	//游戏中用到的参数key们
	public static final String Params_Key_PLAYER_ID = "PLAYER_ID";//玩家ID
	public static final String Params_Key_PLAYER_LV = "PLAYER_LV";//玩家等级
	public static final String Params_Key_STORE_NAME = "STORE_NAME";//商品名称
	public static final String Params_Key_CHARGE_GEM = "CHARGE_GEM";//商品需要花费的金币数量
	public static final String Params_Key_STORE_PRICE = "STORE_PRICE";//商品价格
	public static final String Params_Key_OPENT_ID = "OPENT_ID";//联运openID
	public static final String Params_Key_SERVER_ID = "SERVER_ID";//服务器serverID
	public static final String Params_Key_SERVER_NAME = "SERVER_NAME";//服务器名字
	public static final String Params_Key_OWN_GEM = "OWN_GEM";//玩家购买完后所剩下的金币数量
	public static final String Params_Key_ADDITIONAL_GEM = "ADDITIONAL_GEM";//玩家获得附加奖励时返回的金币数量, 结算用
	public static final String Params_Key_VIP_LV ="VIP_LV";//vip等级
	public static final String Params_Key_ARMY_GROUP_NAME = "ARMY_GROUP_NAME";//军团名称
	public static final String Params_Key_CHANNEL = "CHANNEL";//当前渠道信息
	public static final String Params_Key_ROLE_NAME = "ROLE_NAME";//角色名称
	public static final String Params_Key_OWN_MONEY ="OWN_MONEY";//玩家当前剩余金钱数量
	public static final String Params_Key_ALL_PARAMS = "allParams";//以上所有参数，外部可以在这里以代码的形式找到想要的参数string
	//KingOfTower Params_Key_游戏参数 end--------------->>

}
