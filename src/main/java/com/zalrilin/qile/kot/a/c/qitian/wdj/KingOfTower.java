/*
 * Game activity that relays game-side requests and Activity callbacks to the SDK object returned
 * by PlatformSDK.getInstance(). onCreate must run first: it publishes this activity as
 * static_BaseKot and as JniHelper.Static_SDKHandler, initialises the SDK, and then reads the MAC
 * address. Most request methods post their SDK call through runOnUiThread, so when called off the
 * UI thread their begin and end log lines print before the SDK call actually runs. The token, open
 * id and timestamp getters return whatever the SDK object holds at the moment of the call.
 */
package com.zalrilin.qile.kot.a.c.qitian.wdj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zalrilin.qile.BaseKot;
import com.zalrilin.qile.JniHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

public class KingOfTower extends BaseKot{
	/**
	 * Stores the Wi-Fi MAC in static_mac when connection info is available and leaves the previous
	 * value otherwise, then keeps the screen on. An exception in either step shows a dialog whose
	 * button finishes the activity and ends the whole process with System.exit(0).
	 */
	public void getMAC()
	{		
    	// 取得本地 mac
		try{
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);   
			WifiInfo wifiInfo =  wifiManager == null ? null : wifiManager.getConnectionInfo();  
			if ( wifiInfo != null )
			{
				static_mac = wifiInfo.getMacAddress();
			}
			
			Log.i("kot_coco_java_kot","mac:"+static_mac);
			
			//设置屏幕常亮
			getWindow().setFlags(
		    		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
		    		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}catch(Exception e){
			Log.i("kot_coco_java_kot"," ---------------------------------------- onCreate Exception and out");
			new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.kingoftower_dialogTitle1))
			.setMessage(getResources().getString(R.string.kingoftower_dialogMessage1))
			.setIcon(R.drawable.icon)
			.setPositiveButton(getResources().getString(R.string.kingoftower_dialogButton1),
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					setResult(Activity.RESULT_OK);
					finish();
					System.exit(0);
				}
			}).show();
		}
	}
	
	@Override
	public void platformExit()
	{
		PlatformSDK.getInstance().SDKExit();
	}
	
	/**
	 * These lifecycle callbacks call super first and forward to the SDK afterwards, whereas
	 * onBackPressed and onDestroy below forward to the SDK first.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();
		PlatformSDK.getInstance().SDKonStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		PlatformSDK.getInstance().SDKonStop();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		PlatformSDK.getInstance().SDKonPause();
	}
	
	@Override
    protected void onResume() 
	{
        super.onResume();
        
        PlatformSDK.getInstance().SDKonResume();
    }
	
	@Override
    public void onBackPressed()
    {
		// The press is forwarded before super, so the SDK handles it before the default back
		// handling runs.
		PlatformSDK.getInstance().SDKonBackPressed();
        super.onBackPressed(); // 请在这一行之前加上你的操作，你的操作执行完毕，若不执行super可调用finish()
    }
	
	@Override
	protected void onDestroy() {
		Log.i("kot_coco_java_kot", "sub KingOfTower onDestroy");
		// SDK teardown runs before super.onDestroy, while the activity is still alive.
		PlatformSDK.getInstance().SDKonDestroy();
		super.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged( hasFocus );
		PlatformSDK.getInstance().SDKonWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Delegates to the static PlatformSDK.userSDK(), not to the SDK instance.
	 */
	@Override
	public boolean userSDK()
	{
		return PlatformSDK.userSDK();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		Log.i("kot_coco_java_kot", " ---------------------------------------- KingOfTower onCreate");
        super.onCreate(savedInstanceState);
		
        // Set before the remaining setup, because most request methods below call
        // static_BaseKot.runOnUiThread without a null check and would throw if it were still null.
        static_BaseKot = this;
        
        m_group = (ViewGroup) this.getWindow().getDecorView();
        
        PlatformSDK.getInstance().SDKinit();
        
        JniHelper.Static_SDKHandler = this;
        Log.i("kot_coco_java_kot", "KingOfTower class = " + getClass().getName());
        Log.i("kot_coco_java_kot", " ---------------------------------------- KingOfTower SDKinit ok");
        
        // Runs last, so an exception here ends the app only after the SDK is already initialised.
        getMAC();
    }
    
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	Log.i("kot_coco_java_kot", " ----------- onConfigurationChanged : " + getRequestedOrientation());
    }
    
	@Override
	public String getToken()
	{
		return PlatformSDK.getInstance().getSDKToken();
	}
	
	@Override
	public String getOpenID()
	{
		return PlatformSDK.getInstance().getSDKOpen_id();
	}
	
	@Override
	public void changeAccount()
	{
		Log.i("kot_coco_java_kot"," ------------------- loginPlatform begin ------------------- ");
    	// The work is posted to the UI thread. Parameters used inside the runnables in this class
    	// are final because an anonymous class can only capture final locals.
    	static_BaseKot.runOnUiThread(new Runnable() {
			public void run() {
				PlatformSDK.getInstance().changeAccount();
			}
		});
    	Log.i("kot_coco_java_kot"," ------------------- loginPlatform end ------------------- ");
	}
	
	@Override
	public String getTimeStamp()
	{
		return PlatformSDK.getInstance().getSDKTimeStamp();
	}
	
	// 退出游戏接口
	@Override
	public void PlatformExitGame()
	{
		Log.i("kot_coco_java_kot"," ------------------- PlatformExitGame begin ------------------- ");
		static_BaseKot.runOnUiThread(new Runnable() {
			
			public void run() {
				
				// In this class platformExit resolves to the override above, which calls SDKExit
				// on the UI thread.
				platformExit();		
			}
		});
		Log.i("kot_coco_java_kot"," ------------------- PlatformExitGame end ------------------- ");
	}
	
	@Override
	public boolean showExitGameAlert()
	{
		Log.i("kot_coco_java_kot"," ------------------- KingOfTower:showExitGameAlert()");
		// Unlike the other requests, this runs synchronously on the caller's thread, because the
		// boolean result is returned directly.
		return PlatformSDK.getInstance().showExitGameAlert();
	}
	
	@Override
	public void clearPlatformLoginInfo()
	{
		Log.i("kot_coco_java_kot"," ------------------- loginPlatform begin ------------------- ");
    	static_BaseKot.runOnUiThread(new Runnable() {
			public void run() {
						
				PlatformSDK.getInstance().clearPlatformLoginInfo();		
			}
		});
	    	Log.i("kot_coco_java_kot"," ------------------- loginPlatform end ------------------- ");
		}
	
	@Override
	public void updateVersion(String url) {

		// The URL is stored in the static field before posting, and the runnable reads
		// static_apkUrl when it runs, so a later call made before then changes the URL it checks.
		static_apkUrl = url;
		runOnUiThread(new Runnable() {
		@Override
		public void run() {
			Log.i("kot_coco_java_kot"," ------------------- updateVersion begin ------------------- ");
			Log.i("kot_coco_java_kot", " static_apkUrl = "+static_apkUrl);
			// Each call builds a fresh UpdateManger from this activity and the Cocos2dx context,
			// which then checks the stored URL.
			UpdateManger upMgr = new UpdateManger(
					static_BaseKot,
					Cocos2dxActivity.getContext());
			// 检查软件更新
			upMgr.checkUpdateInfo(static_apkUrl);
			Log.i("kot_coco_java_kot"," ------------------- updateVersion end ------------------- ");
		}});
	}
	
	
	@Override 
	public void PlatformLevelUp(final int level)
	{	
		Log.i("kot_coco_java_kot"," ------------------- PlatformLevelUp begin ------------------- ");
		static_BaseKot.runOnUiThread(new Runnable() {
			public void run() {
				PlatformSDK.getInstance().SDKUpdateLevel(level);

			}
		});
		
		Log.i("kot_coco_java_kot"," ------------------- PlatformLevelUp end ------------------- ");
	}
	
	@Override
	public void PlatformLogin(final boolean autoLogin){	
	Log.i("kot_coco_java_kot"," ------------------- loginPlatform begin ------------------- ");
    	static_BaseKot.runOnUiThread(new Runnable() {
			public void run() {
				
				PlatformSDK.getInstance().SDKShowLogin(autoLogin);
				
			}
			
		});


    	
    	Log.i("kot_coco_java_kot"," ------------------- loginPlatform end ------------------- ");
  
	}
		
	@Override
	public void rechargeFixedGem(final String allParamsStr)
	{
		Log.i("kot_coco_java_kot"," ------------------ rechargeFixedGem -> " + allParamsStr );
		// Uses this activity's runOnUiThread rather than static_BaseKot, so this call does not
		// depend on onCreate having published the static reference.
		runOnUiThread(new Runnable() {
			public void run() {
				PlatformSDK.getInstance().rechargeFixedGem(allParamsStr);
		}});
		Log.i("kot_coco_java_kot"," ------------------- rechargeFixedGem end ------------------- ");
	}
	
	@Override
	public void PlatformLoginServer(final String allParamsStr)
	{
		Log.i("kot_coco_java_kot"," ------------------- PlatformLoginServer begin ------------------- ");
		static_BaseKot.runOnUiThread(new Runnable() {
			public void run() {
			
				PlatformSDK.getInstance().SDKLoginServer(allParamsStr);
			}
		});
	    Log.i("kot_coco_java_kot"," ------------------- PlatformLoginServer end ------------------- ");
	}
	
	@Override
	public void PlatformUpdateNickName(final int pid, final String nickName)
	{
		Log.i("kot_coco_java_kot"," ------------------- PlatformUpdateNickName begin ------------------- ");
		static_BaseKot.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				PlatformSDK.getInstance().SDKUpdateNickName(pid,nickName);
			}
		});
		Log.i("kot_coco_java_kot"," ------------------- PlatformUpdateNickName end ------------------- ");
	}
	
	@Override
	public void PlatformRechargeResult(final boolean result , final String msg)
	{
		Log.i("kot_coco_java_kot"," ------------------- PlatformRechargeResult begin ------------------- ");
		static_BaseKot.runOnUiThread(new Runnable() {
			public void run() {
			
				PlatformSDK.getInstance().SDKRechargeReceive(result,msg);
			}
		});
		Log.i("kot_coco_java_kot"," ------------------- PlatformRechargeResult end ------------------- ");
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,final Intent data) 
	{
	    System.out.println("------------ kot  onActivityResult ");
    	// Results go only to the SDK, and super.onActivityResult is not called here.
    	PlatformSDK.getInstance().onActivityResult(requestCode , resultCode, data);

	}
	
	@Override
	public void shareGame(final String title,final String explain,final String description,final String apkUrl,final String iconUrl)
	{
		// This is the only request method here that checks static_BaseKot; when it is null the
		// share request is dropped without any message.
		if ( static_BaseKot != null )
		{
			static_BaseKot.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PlatformSDK.getInstance().shareGame(title,explain,description,apkUrl,iconUrl);
				}
			});
		}
	}
	
}
