/*
 * Base activity for a Cocos2d-x game that carries out the platform side of JniHelperInterFace:
 * dialogs, memory and version logging, asset video playback and an overlay web view. JniHelper's
 * static calls reach these methods through its handler, and finished videos report back to native
 * code through JniHelper.playVideoCallback on the GL thread. The static static_BaseKot is
 * dereferenced without null checks by resource lookups, dialogs and video playback, so it must
 * refer to the live activity first. View work is posted with runOnUiThread, and subclasses supply
 * platformExit.
 */
package com.zalrilin.qile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Debug;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public abstract class BaseKot extends Cocos2dxActivity implements JniHelperInterFace, VideoView.OnFinishListener
{
	public static final String kot_Tag = "kot_coco_java_kot";
	
	/**
	 * Shared activity reference read by the static helpers and by runnables that post work back to
	 * the activity; it starts as null.
	 */
	public static BaseKot static_BaseKot = null;
	public static String static_apkUrl;
	/**
	 * Returned as-is by getMac; this class only reads it.
	 */
	public static String static_mac;
	
	/**
	 * Handle from the most recent showWaitingDialog call, kept so closeWaitingDialog can dismiss
	 * it.
	 */
	protected ProgressDialog m_waitingDialog = null;
	
	protected WebView m_webView = null;
	protected LinearLayout m_webLayout = null;
	protected VideoView m_videoView = null;
	/**
	 * Container that play adds the video view to and onVideoFinish removes it from; it must be
	 * non-null before either runs.
	 */
	protected ViewGroup m_group = null;
	
	/**
	 * Resolves a resource ID by name and type inside this app's package with
	 * Resources.getIdentifier, which returns 0 when nothing matches; for example ("drawable",
	 * "icon") gives the ID of the app's icon drawable.
	 */
	public static int getResroucesID(String textType, String resourceName)
	{
		Log.i(kot_Tag, " getResroucesID -> " + static_BaseKot.getPackageName() + "." + resourceName);
		return static_BaseKot.getResources().getIdentifier(resourceName, textType, static_BaseKot.getPackageName());
	}
	
	/**
	 * Calls onDestroy on the shared instance rather than on this one, and does not call finish.
	 */
	public void callOnDestroy()
	{
		Log.i(kot_Tag, " -------------------- BaseKot.static_BaseKot -> " + static_BaseKot.getClass().getName());
		static_BaseKot.onDestroy();
	}
	
	@Override
    protected void onStart() 
    {
    	super.onStart();
    }
	
	@Override
    protected void onStop() 
    {
    	super.onStop();
    }
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Pausing here and resuming in onResume keeps video playback tied to the activity being in
		// the foreground; the null check covers the time before play and after onVideoFinish.
		if (m_videoView != null) 
		{
			m_videoView.pause();
			Log.i(kot_Tag, "videoView pause");
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (m_videoView != null) 
		{
			m_videoView.resume();
			Log.i(kot_Tag, "videoView resume");
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
	}

	@Override
	public void onBackPressed() 
	{
	    super.onBackPressed();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
	    super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Reads versionName for this package through getContext; any failure is printed and the method
	 * returns an empty string.
	 */
	public static String getVersionName() 
	{
	    String version = "";
	    try 
	    {
	    	PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
	        version = pi.versionName; 
	    } 
	    catch (Exception e) 
	    {
	        e.printStackTrace();
	    }
	    return version;
	}
	
	/**
	 * Same lookup as getVersionName, but yields versionCode, or 0 when the lookup throws.
	 */
	public static int getVersionCode()
	{
		int versionCode = 0;
	    try 
	    {
	    	PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
	        versionCode = pi.versionCode; 
	    } 
	    catch (Exception e) 
	    {
	        e.printStackTrace();
	    }
	    return versionCode;
	}
	
	public void gameGC() 
	{
		
		// Runs on a new thread so the caller is not blocked by the memory dumps around the
		// System.gc() request.
		new Thread(new Runnable() 
		{
			
			@Override
			public void run() 
			{
				Log.i(kot_Tag, " -------------------- JniHelper : befor gameGC");
				printMemoryInfo();
				System.gc();
				Log.i(kot_Tag, " -------------------- JniHelper : after gameGC");
				printMemoryInfo();
			}
		}).start();
	}

	/**
	 * Reads the first two lines of /proc/cpuinfo and only prints the result. An IOException is
	 * swallowed, which leaves both parts empty.
	 */
	public void getCPUInfo()
	{
		System.out.println(" -------------------------- getCPUInfo()");
		String path = "/proc/cpuinfo";
		String[] cpuInformations = {"", ""};
		try 
		{
			FileReader fr = new FileReader(path);
			BufferedReader br = new BufferedReader(fr, 8192);
			// Splitting on whitespace and keeping tokens from index 2 drops the label and colon;
			// "Processor : ARMv7 rev 0" becomes "ARMv7 rev 0 ".
			String[] lineStrs = br.readLine().split("\\s+");
			for (int i = 2; i < lineStrs.length; i++) 
			{
				cpuInformations[0] += lineStrs[i] + " ";
			}
			lineStrs = br.readLine().split("\\s+");
			// Only the third token of the second line is kept as the frequency part.
			cpuInformations[1] += lineStrs[2];
			br.close();
		} 
		catch (IOException e) 
		{
		}
		System.out.println(" -------------------------- 1-cpu型号:" + cpuInformations[0] + "2-cpu频率:" + cpuInformations[1]);
	}
	
	public static String getMac()
	{
		return static_mac;
	}
	
	@Override
	public Context GetContext() 
	{
		return getContext();
	}
	
	/**
	 * Logs, for every running process whose package list contains this package, its Dalvik private
	 * dirty memory in KB. It then logs system free memory, the low-memory flag and threshold, and
	 * this process's own Debug heap figures. Any exception is logged and not rethrown.
	 */
	@Override
	public void printMemoryInfo()
	{
		String pagename = this.getPackageName();
		Log.i(kot_Tag, " pagename ==== " + pagename);
		try 
		{
			ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessList)
			{
				int pid = appProcessInfo.pid;
				// getProcessMemoryInfo takes an array of pids, so each process is queried alone
				// and its result is read from index 0.
				int[] myMempid = new int[] { pid };
				Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(myMempid);
				int memSize = memoryInfos[0].dalvikPrivateDirty;
				String[] pkgList = appProcessInfo.pkgList;
				for (String packageName : pkgList)
				{
					if (packageName.equals(pagename))
					{
						Log.i(kot_Tag, "====================================");
						Log.i(kot_Tag, "packageName === " + packageName + " android工程占用内存memorySize is -->" + memSize + "kb");
					}
				}
			}
			// availMem is in bytes: shifting by 10 gives KB and dividing by 1024 gives MB, so
			// 536870912 bytes becomes 524288 KB and then 512 M.
			Log.i(kot_Tag, "系统剩余内存 : " + (memoryInfo.availMem >> 10) / 1024 + " M");
			Log.i(kot_Tag, "系统是否处于低内存运行 ： " + memoryInfo.lowMemory);
			Log.i(kot_Tag, "当系统剩余内存低于" + memoryInfo.threshold / 1024 / 1024 + " M" + "时就看成低内存运行\n");
			
			Debug.MemoryInfo memoryInfo2 = new Debug.MemoryInfo();
			Debug.getMemoryInfo(memoryInfo2);
			Log.i(kot_Tag, "当前进程私有占用内存 : " + memoryInfo2.dalvikPrivateDirty + "kb");
			Log.i(kot_Tag, "当前进程native堆本身总的内存大小 : " + (Debug.getNativeHeapSize() >> 10) + "kb");
			Log.i(kot_Tag, "当前进程native堆中已使用的内存大小  : " + (Debug.getNativeHeapAllocatedSize() >> 10) + "kb");
			Log.i(kot_Tag, "当前进程使用内存信息 ,实际使用的总物理内存（比例分配共享库占用的内存）: " + memoryInfo2.getTotalPss() + "kb");
			
			Log.i(kot_Tag, "====================================");
			
		}
		catch (Exception e) 
		{
			Log.i(kot_Tag, "printMemoryInfo come out an exception -> " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void printMemoryInLoop()
	{
		new Thread
		(
			new Runnable()
			{
				@Override
				public void run() 
				{
					// The loop has no exit path; an interrupt is only logged, and the thread keeps
					// logging every 4 seconds.
					while (true)
					{
						printMemoryInfo();
						try 
						{
							Thread.sleep(4000);
						} 
						catch (InterruptedException e) 
						{
							Log.i(kot_Tag, "printMemoryInLoop come out an exception -> " + e.getMessage());
							e.printStackTrace();
						}
					}
				}
			}
		).start();
	}
	
	public void showWaitingDialog() 
	{
		Log.i(kot_Tag, " -------------- showWaitingDialog come in");
		// Does not post to the UI thread itself, so the caller must already be on it; a second
		// call replaces the stored handle.
		m_waitingDialog = ProgressDialog.show(BaseKot.this, "", getResources().getString(BaseKot.getResroucesID("string", "kingoftower_dialogTitle1")));
	}
	
	public void closeWaitingDialog() 
	{
		Log.i(kot_Tag, " -------------- closeWaitingDialog come in");
		// The field is not cleared after dismiss, so a later call dismisses the same dialog again.
		if (m_waitingDialog != null)
		{
			Log.i(kot_Tag, " -------------- closeWaitingDialog m_waitingDialog not null");
			m_waitingDialog.dismiss();
		}
		else
		{
			Log.i(kot_Tag, " -------------- closeWaitingDialog m_waitingDialog null");
		}
	}
	
	@Override
	public void KOTCrash(final String msg) 
	{
		// The dialog is built on the UI thread. The button finishes the activity and ends the
		// process, and platformExit runs right after show without waiting for the button.
		static_BaseKot.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(static_BaseKot);
				builder.setMessage(msg);
				builder.setTitle(BaseKot.this.getResources().getString(BaseKot.getResroucesID("string", "kingoftower_dialogTitle3")));
				builder.setPositiveButton(BaseKot.this.getResources().getString(BaseKot.getResroucesID("string", "kingoftower_dialogButton3")), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						static_BaseKot.finish();
						System.exit(0);
					}
				});
				builder.create().show();
				platformExit();
			}
		});
	}

	public static String ExceptionAndExit() 
	{
		Log.i(kot_Tag, " ---------------------------------------- ExceptionAndExit called");

		// The dialog is shown on the caller's thread, and the method returns an empty string
		// before the user answers; the button sets RESULT_OK, finishes the activity and exits the
		// process.
		new AlertDialog.Builder(static_BaseKot)
		.setTitle(static_BaseKot.getResources().getString(BaseKot.getResroucesID("string", "kingoftower_dialogTitle2"))) 
		.setMessage(static_BaseKot.getResources().getString(BaseKot.getResroucesID("string", "kingoftower_dialogMessage2"))) 
		.setIcon(BaseKot.getResroucesID("drawable", "icon")) 
		.setPositiveButton(static_BaseKot.getResources().getString(BaseKot.getResroucesID("string", "kingoftower_dialogButton2")),
				new DialogInterface.OnClickListener() 
		        {
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						static_BaseKot.setResult(Activity.RESULT_OK);
						static_BaseKot.finish();
						System.exit(0);
					}
				}
		)
		.show();

		Log.i(kot_Tag, " ---------------------------------------- ExceptionAndExit complecte");
		return "";
	}
	
	@Override
	public Cocos2dxGLSurfaceView onCreateView() 
	{
	    // Requests 5/6/5 red/green/blue bits, no alpha, a 16-bit depth buffer and an 8-bit stencil
	    // buffer.
	    Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
	    // because we need stencil buffer
	    glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
	    return glSurfaceView;
	}
	
	
	public static void throwException(String message)
	{
		try 
		{
			// The exception never leaves this method; it is printed and then passed to the
			// CrashHandler singleton with a null thread argument.
			throw new CocosException(message);
		} 
		catch (CocosException e) 
		{
			e.printStackTrace();
			CrashHandler crashHandler = CrashHandler.getInstance();
			crashHandler.uncaughtException(null, e);
		}

	}
	
	@Override
	public void onVideoFinish() 
	{
		// Removing the view and clearing the field lets onPause and onResume skip it and lets the
		// next play create a fresh view.
		if(m_videoView != null)
		{
			m_group.removeView(m_videoView);
			m_videoView = null;
		}
		// The native callback is queued onto the GL thread instead of running on the thread that
		// reported the finish.
		runOnGLThread
		(
			new Runnable() 
			{
				@Override
				public void run() 
				{
					System.out.println(" KingOfTower:onVideoFinish() ---------------");
					JniHelper.playVideoCallback();
				}
			}
		);
	}
	
	protected void play(String name) 
	{
		Log.i(kot_Tag, "name=" + name);
		// Each call builds a new view and registers this activity as its finish listener. If the
		// asset cannot be opened, the error is printed and the view is still added without a
		// video.
		m_videoView = new VideoView(this);
		m_videoView.setOnFinishListener(this);
		try 
		{
			AssetFileDescriptor fileDescriptor = getAssets().openFd(name);
			m_videoView.setVideo(fileDescriptor);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		m_group.addView(m_videoView);
		m_videoView.setZOrderMediaOverlay(true);
	}

	@Override
	public void playVideo(final String movieName) 
	{
		// Posted to the UI thread because play creates views and adds them to m_group.
		runOnUiThread
		(
			new Runnable() 
			{
				@Override
				public void run() 
				{
					static_BaseKot.play(movieName);
				}
			}
		);
	}
	
	@Override
	public void removeWebView() 
	{
		// This first check runs on the caller's thread; the runnable checks again because the
		// field can change before it runs. The layout stays attached so openWebView can reuse it.
		if (m_webLayout == null || m_webView == null) 
		{
			return;
		}
		runOnUiThread(
				new Runnable() {
					
					@Override
					public void run() {
						if (m_webView == null) 
						{
							return;
						}
						m_webLayout.removeView(m_webView);
						m_webView.destroy();
						m_webView = null;
					}
				}
				);
	}
	
	//显示网页(包括原始屏幕大小的左右上下的像素坐标和宽高)
	@Override
	public void openWebView(final String webUrl,final int x,final int y,final int width,final int height) 
	{
		// If a web view already exists, only the URL is reloaded and the new position and size are
		// ignored. Otherwise a full-screen LinearLayout is created once, a WebView is added to it,
		// and it is placed with margins; for example (url, 100, 50, 400, 300) gives a left margin
		// of 100, a top margin of 50 and a 400x300 view.
		runOnUiThread(
				new Runnable() {
					
					@Override
					public void run() {
						
						if(m_webLayout != null && m_webView != null)
						{
							m_webView.loadUrl(webUrl);
							return;
						}
						if (m_webLayout == null) 
						{
							m_webLayout = new LinearLayout(BaseKot.this);
							ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
							static_BaseKot.addContentView(m_webLayout, params);
							
						}
						
						if (m_webView == null) 
						{
							m_webView = new WebView(BaseKot.this);
							m_webLayout.addView(m_webView);
							
						}
						// The cast holds because the web view is always added to the LinearLayout,
						// which gives it LinearLayout.LayoutParams.
						LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) m_webView.getLayoutParams();
						linearParams.leftMargin = x;
						linearParams.topMargin = y;
						linearParams.width = width;
						linearParams.height = height;
						m_webView.setLayoutParams(linearParams);
						m_webView.setBackgroundColor(0);
						m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
						m_webView.getSettings().setAppCacheEnabled(false);
						// Returning false makes the WebView load followed links itself instead of
						// handing them to another app.
						m_webView.setWebViewClient(new WebViewClient(){
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) 
							{
								return false;
							}
						});
						m_webView.loadUrl(webUrl);

					}
				}
				);
	}

	/**
	 * Subclass hook that KOTCrash calls right after it shows its crash dialog.
	 */
	public abstract void platformExit();
}
