/*
 * Runs as the launch screen that brings local game content up to date and then hands off to the
 * KingOfTower activity. onCreate sets up the storage folders and reads the current version, first
 * from the packaged asset and then from a saved version file. It asks the version server for a
 * JSON list of newer versions and, if the user agrees, downloads and unpacks each archive in list
 * order. Worker threads never touch views: they set the shared task and percent fields and post
 * state codes to m_versionCtrlHandler, which updates the progress views and starts the next step
 * on the main thread. When the list is used up, or there is nothing newer, it loads the native
 * game library and starts the game.
 */
package com.zalrilin.qile.kot.a.c.qitian.wdj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrilin.qile.JniHelper;
import com.zalrilin.qile.VersionInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class VersionController extends Activity {
	/**
	 * Log tag shared by most of the log lines here; deletefile uses it too, which is why it is
	 * static.
	 */
	static String VERSION_TAG = "Version_Tag";
			
	//0-版本信息读取完成；1-版本信息读取错误；2-网络任务继续；3-存储空间不足；4-下载失败；5-更新进度；6-下载完成；
	//7-原始资源包解压失败；8-原始资源包解压完成；9-新资源包解压失败；10-新资源包解压完成；
	private static final int kVersion_Handler_State_Version_Info_Finished = 0;  
	private static final int kVersion_Handler_State_Version_Info_Error = 1;
	private static final int kVersion_Handler_State_Net_Task_Continue = 2;
	private static final int kVersion_Handler_State_Lack_Of_Space = 3;
	private static final int kVersion_Handler_State_Failure = 4;
	private static final int kVersion_Handler_State_Update = 5;
	private static final int kVersion_Handler_State_Download_Finished = 6;
	private static final int kVersion_Handler_State_UnZip_Original_Resource_Failure = 7;
	private static final int kVersion_Handler_State_UnZip_Original_Resource_Finish = 8;
	private static final int kVersion_Handler_State_UnZip_New_Resource_Failure = 9;
	private static final int kVersion_Handler_State_UnZip_New_Resource_Finish = 10;
	
	/**
	 * URL template filled by String.format with the channel and then the running version, so it is
	 * expected to hold two %s placeholders. An empty value means no check can be made.
	 */
	private String m_versionCheckURL = "";
	/**
	 * Position in m_newVersionList of the version being checked, downloaded or unpacked; it moves
	 * forward by one after each archive is unpacked.
	 */
	private int m_newVersionIndex = 0;
	private String m_downloadPath = "";  //下载路径
	private String m_rootPath = "";
	private String m_libsPath = "";
	private String m_channel = "";
	/**
	 * Relative to m_rootPath and starting with a slash, so loadSaveVersion appends it directly to
	 * the root path.
	 */
	private String m_versionJsonPath = "/version/version.json";
	private final String m_originalResourceName = "Resource.zip";
	private final String version_controller = "";
	private String m_currentTaskName = "";
	private String m_currentTaskInfo = "";
	//进度条百分比
	private int m_currentTaskPercent = 0;  
	private int m_allTaskPercent = 0;
	
	/**
	 * Expected entry count for the packaged Resource.zip, used only as the progress denominator;
	 * the failure paths reset it to 0.
	 */
	private int m_allOriginalResourceCount = 0;
	ArrayList<VersionInfo> m_newVersionList = new ArrayList<VersionInfo>();
	
	ImageView progressImage ;
	int width;
	int height;	
	RelativeLayout.LayoutParams params;
	/**
	 * Collects .so files extracted for another CPU type while unpacking, so they can be deleted
	 * once the archive has been unpacked.
	 */
	ArrayList<File> soFiles = new ArrayList<File>();
	
	public VersionController(){
				
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	Log.i(VERSION_TAG,"new_kot VersionController onCreate");
	super.onCreate(savedInstanceState);
	// Keeps the screen on so the device does not sleep during a long download or unpack.
	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
	setContentView(R.layout.versionctrl);
	
	//更新图片大小，节目的大小
	update_image();
	
	//创建存储so文件夹
	m_libsPath = getApplicationContext().getFilesDir().getParent()+File.separator+"libs";
	File libsFile = new File(m_libsPath);
	if(!libsFile.exists()){
		libsFile.mkdir();
	}
		
	// Every download, resource and version path below is built from this root, which is the parent
	// of the app's files directory.
	m_rootPath = getApplicationContext().getFilesDir().getParentFile().getAbsolutePath();
	//创建asset、resource 等文件夹  
	builePath();
	
	//创建diff--resource存储文件  
	JniHelper.static_diffResourcePath = m_rootPath+File.separator+"Resource";
	// Set before initData runs, because loadSaveVersion may delete and recreate this folder
	// through the same static path.
	File diffFile = new File(JniHelper.static_diffResourcePath);
	if(!diffFile.exists()){
		diffFile.mkdir();
	}
	Log.i(VERSION_TAG," m_rootPath = " + m_rootPath);
	// Must be set before getNewVersionInfo, which builds each version's local archive path from
	// it.
	m_downloadPath = m_rootPath+File.separator+"Download";
	Log.i(VERSION_TAG," m_downloadPath = " + m_downloadPath);

	
	File rootFile = new File(m_rootPath);
	if(!rootFile.exists()){
		rootFile.mkdir();
	}
	// initData succeeds only when a nonzero running version was found; otherwise no server check
	// is made and an alert is shown.
	if(initData()){
		getNewVersionInfo();
	}else{
		showFailureAlert(getResources().getString(R.string.versioncontroller_text1), getResources().getString(R.string.versioncontroller_text2));
	}
	}
	
	/** 图片大小 */
	private void update_image(){
		progressImage = (ImageView) findViewById(R.id.ima1);
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);		
		
		// Measuring with UNSPECIFIED specs gives the image's natural size, which updateTaskState
		// later uses as the full width of the progress strip.
		int w = View.MeasureSpec.makeMeasureSpec(0,
		        View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
		        View.MeasureSpec.UNSPECIFIED);
		progressImage.measure(w, h);
		height =progressImage.getMeasuredHeight();
		width = progressImage.getMeasuredWidth();
		
		
		Log.i("mainactivity==", "更新图片原width===" + width +" , " + "更新图片原height===" + height);
	}
	
	/**创建扩展资源文件夹*/
	private void builePath(){
		String assetsPath_extend = m_rootPath+File.separator+"Assets_Ex";
		File assetsPath_extendFile = new File(assetsPath_extend);
		if(!assetsPath_extendFile.exists()){
			assetsPath_extendFile.mkdir();
		}
		
		String resourcePath_extend = m_rootPath+File.separator+"Resource_Ex";
		File resourcePath_extendFile = new File(resourcePath_extend);
		if(!resourcePath_extendFile.exists()){
			resourcePath_extendFile.mkdir();
		}
	}
	
	public void getNewVersionInfo(){
		Log.i(VERSION_TAG, "versionCheckURL  =  " + m_versionCheckURL);
		// This branch runs when both version sources failed or supplied no URL.
		if(m_versionCheckURL.equals("")){
			showFailureAlert(getResources().getString(R.string.versioncontroller_text3), getResources().getString(R.string.versioncontroller_text4));
		}else{
			
			
			setCurrentTaskInfoInMainThread(getResources().getString(R.string.versioncontroller_text5),0);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						//读取json字符串
						String versionCheckURL = String.format(m_versionCheckURL ,m_channel,String.valueOf(JniHelper.static_runningVersion));
						Log.i(VERSION_TAG, "versionCheckURL  =  " + versionCheckURL);
						URL url = new URL(versionCheckURL);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setConnectTimeout(5000);
						conn.setReadTimeout(5000);
						conn.setRequestMethod("GET");
						// Any status other than 200 is reported as Version_Info_Error, which the
						// handler still routes to checkVersion, so the game can start with what is
						// already installed.
						if(conn.getResponseCode()==200){
							InputStream inStream = conn.getInputStream();
							byte[] data = read(inStream);
						
							String json = new String(data);		
							System.out.println(" ---------- php json is : " + json);
						//解析json字符串
						JSONArray versionsJsonInfo = new JSONArray(json);
						// The reply must be a JSON array. Each object gives a version number, a
						// file count used for unpack progress, and an archive URL under the key
						// "versionCheckURL". The list keeps server order, and the code assumes
						// that order is the order of installation.
						for(int i = 0; i < versionsJsonInfo.length(); i++){
							JSONObject oneVersion = versionsJsonInfo.getJSONObject(i);
							VersionInfo oneVersionInfo = new VersionInfo();
							oneVersionInfo.version = oneVersion.getInt("version");
							oneVersionInfo.filesCount = oneVersion.getInt("filesCount");
							oneVersionInfo.downloadURL = oneVersion.getString("versionCheckURL");
							// Each archive is stored in the Download folder under a file name
							// supplied by VersionInfo.
							oneVersionInfo.downloadFile = m_downloadPath+File.separator+oneVersionInfo.getDownLoadVersionResourceFileName();
							m_newVersionList.add(oneVersionInfo);
						}	
						m_versionCtrlHandler.sendEmptyMessage(kVersion_Handler_State_Version_Info_Finished);
					}else{
						m_versionCtrlHandler.sendEmptyMessage(kVersion_Handler_State_Version_Info_Error);
					}
					}catch(Exception e){
						System.out.println(" kot exception --- get push msg error : ");
						System.out.println(" kot exception --- get push msg error : ");
						e.printStackTrace();
						// A parse or network error partway through may leave some entries already
						// added to m_newVersionList; checkVersion then works with those entries.
						m_allOriginalResourceCount = 0;
						m_versionCtrlHandler.sendEmptyMessage(kVersion_Handler_State_Version_Info_Error);
					}
					
				}
			}).start();
		}
	}
	private void unZipOriginalResourceZip(){
		setCurrentTaskInfoInMainThread(getResources().getString(R.string.versioncontroller_text6),0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{			
					// Resource.zip is streamed from the APK assets and unpacked into the root
					// folder. Its .so entries go to the libs folder, as decided in unzip.
					InputStream dataSource = getAssets().open(m_originalResourceName);
					if(unzip(dataSource, m_allOriginalResourceCount, m_rootPath)){
						m_versionCtrlHandler.sendEmptyMessage(kVersion_Handler_State_UnZip_Original_Resource_Finish);
					}else{
						m_versionCtrlHandler.sendEmptyMessage(kVersion_Handler_State_UnZip_Original_Resource_Failure);
					}
				}catch(IOException e){
					Log.i(VERSION_TAG,"解压 新资料包 失败 : \n" + e.getMessage());
					Log.i(VERSION_TAG,"解压 新资料包 失败 : \n" + e.getStackTrace());
					m_versionCtrlHandler.sendEmptyMessage(kVersion_Handler_State_UnZip_Original_Resource_Failure);
				}
			}
		}).start();
		
	}
	
	private void unZipNewResourceZip(){
		setCurrentTaskInfoInMainThread(getResources().getString(R.string.versioncontroller_text7),0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Unpacks the archive of the version at the current index into the root folder;
				// the handler moves the index only after this step reports back.
				File newZip= new File(m_newVersionList.get(m_newVersionIndex).downloadFile);

				if(!newZip.getParentFile().exists()){
					newZip.getParentFile().mkdir();
				}
				try{			
					// Opening the stream and closing it at once makes a missing archive throw
					// FileNotFoundException, an IOException, so it is reported as an unpack
					// failure.
					FileInputStream dataSource =new FileInputStream(newZip.getAbsolutePath());
					dataSource.close();
					if(unZipFile(newZip.getAbsolutePath(), m_newVersionList.get(m_newVersionIndex).filesCount, m_rootPath)){
						// Other-architecture libraries are deleted only after the whole archive
						// succeeds. Each parent folder is deleted too, which only works once that
						// folder is empty.
						for (File soFile : soFiles) {
							soFile.delete();
							File file=soFile.getParentFile();
							if(file.exists()){
								Log.i("versioncontroller","so文件父文件夹删除===="+file);
								file.delete();
							}
						}
						soFiles.clear();
						m_versionCtrlHandler.sendEmptyMessage(kVersion_Handler_State_UnZip_New_Resource_Finish);
					}else{
						m_versionCtrlHandler.sendEmptyMessage(kVersion_Handler_State_UnZip_New_Resource_Failure);
					}
				}catch(IOException e){
					Log.i(VERSION_TAG,"解压 新资料包 失败 : \n" + e.getMessage());
					Log.i(VERSION_TAG,"解压 新资料包 失败 : \n" + e.getStackTrace());
					m_versionCtrlHandler.sendEmptyMessage(kVersion_Handler_State_UnZip_New_Resource_Failure);
				}finally{
					// The archive is deleted whether unpacking succeeded or failed, so a failed
					// archive has to be downloaded again.
					newZip.delete();
				}
			}
		}).start();
	}
	
	/**
	 * Runs on the main thread and turns each state code posted by the worker threads into the next
	 * UI step or background task, which makes it the only place that drives the update sequence
	 * forward.
	 */
	@SuppressLint("HandlerLeak")
	private Handler m_versionCtrlHandler = new Handler(){
	@Override
	public void handleMessage(Message msg){

		switch (msg.what) {
			case kVersion_Handler_State_Version_Info_Finished:
			// A success and an error both go to checkVersion; when the list is empty the game
			// simply starts.
			case kVersion_Handler_State_Version_Info_Error:
				checkVersion();
			break;
			case kVersion_Handler_State_Lack_Of_Space:{
				String title = getResources().getString(R.string.versioncontroller_text29);
				String detailMsg = getResources().getString(R.string.versioncontroller_text28);
				showFailureAlert(title, detailMsg);
				break;
			}
			case kVersion_Handler_State_Failure:{
				String title = getResources().getString(R.string.versioncontroller_text30);
				String detailMsg = getResources().getString(R.string.versioncontroller_text31);
				showFailureAlert(title, detailMsg);
				break;
			}
			case kVersion_Handler_State_Update:
				updateTaskState();
				break;
			case kVersion_Handler_State_Download_Finished:
				unZipNewResourceZip();
				break;
			case kVersion_Handler_State_UnZip_Original_Resource_Failure:{
				String title = getResources().getString(R.string.versioncontroller_text32);
				String detailMsg = getResources().getString(R.string.versioncontroller_text33);
				showFailureAlert(title, detailMsg);
				break;
			}
			case kVersion_Handler_State_UnZip_Original_Resource_Finish:
				// The packaged resources have been unpacked. After the version is saved, the
				// server is asked again for newer versions.
				saveVersionNow();
				getNewVersionInfo();
				break;
			case kVersion_Handler_State_UnZip_New_Resource_Failure:{
				String title = getResources().getString(R.string.versioncontroller_text34);
				String detailMsg = getResources().getString(R.string.versioncontroller_text35);
				showFailureAlert(title, detailMsg);
				break;
			}
			// saveVersionNow runs before the index moves, so it records the version that was just
			// unpacked; a crash after this point resumes from that version.
			case kVersion_Handler_State_UnZip_New_Resource_Finish:
				saveVersionNow();
				// Example: with three versions, indexes 0, 1 and 2 are each downloaded in turn,
				// and reaching 3 starts the game.
				m_newVersionIndex++;
				if(m_newVersionIndex >= m_newVersionList.size()){
					startGame();
				}else{
					setCurrentTaskInfoInMainThread(getResources().getString(R.string.versioncontroller_text36),0);
					new Thread(m_checkNewVersionSizeRunnable).start();
				}
				break;
			default:
				break;
			}

		}
	};
	
	public void checkVersion(){
		
		setCurrentTaskInfoInMainThread(getResources().getString(R.string.versioncontroller_text8),0);
		// Only the entry at the current index is compared, which is the first one on a normal
		// start. The index is set back to 0 so the download starts from the first listed version.
		if(m_newVersionList.size()>0&&m_newVersionList.get(m_newVersionIndex).version > JniHelper.static_runningVersion){
		        m_newVersionIndex = 0;
				showVersionUpdateAlert();
			}else{
				startGame();
		}
	}
	
	//是否提出版本更新
	private void showVersionUpdateAlert(){
		 AlertDialog.Builder builder = new Builder(this);
         builder.setTitle(getResources().getString(R.string.versioncontroller_text12));
         builder.setMessage(getResources().getString(R.string.versioncontroller_text13));
         builder.setPositiveButton(getResources().getString(R.string.versioncontroller_text14), new OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
                 System.out.println("showNoticeDialog onClick");
                 setCurrentTaskInfoInMainThread(getResources().getString(R.string.versioncontroller_text15),0);
					// The size check runs off the main thread because it opens a network
					// connection.
					new Thread(m_checkNewVersionSizeRunnable).start();
             }
         });
         builder.setNegativeButton(getResources().getString(R.string.versioncontroller_text16), new OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
                 // Refusing the update ends the whole process instead of starting the game with
                 // old content.
                 System.exit(0);
             }
         });
         Dialog noticeDialog = builder.create();
         // The dialog cannot be dismissed with Back or by touching outside it, and the key
         // listener also swallows the Search key, so one of the two buttons must be used.
         noticeDialog.setCancelable(false);
         noticeDialog.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_SEARCH)
					return true;
				return false;
			}
		});
         noticeDialog.show();
	}
	
	private void showFailureAlert(String title, String detailMsg){
		// Adds a suffix string to the task name so the progress label shows which step stopped,
		// keeping the last percent.
		setCurrentTaskInfoInMainThread(m_currentTaskName + getResources().getString(R.string.versioncontroller_text17), m_currentTaskPercent);
		 AlertDialog.Builder builder = new Builder(this);
         builder.setTitle(title);
         builder.setMessage(detailMsg);
         builder.setPositiveButton(getResources().getString(R.string.versioncontroller_text18), new OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                 // Closing the alert only dismisses it; nothing is retried and the activity stays
                 // on the progress screen.
                 dialog.dismiss();                
             }
         });
         Dialog undownDialog = builder.create();
         undownDialog.setCancelable(false);
         undownDialog.setOnKeyListener(new OnKeyListener() {			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_SEARCH)
					return true;
				return false;
			}
		});
         undownDialog.show();
	}
	
	private void updateTaskState(){
		TextView currentTask = (TextView)findViewById(R.id.currentTask);
		TextView currentPercent = (TextView)findViewById(R.id.currentPercent);
		TextView currentTaskInfo = (TextView)findViewById(R.id.currentTaskInfo);
		ProgressBar currentProgressBar = (ProgressBar)findViewById(R.id.currentProgress);
		TextView allPercent = (TextView)findViewById(R.id.allPercent);
		ProgressBar allProgressBar = (ProgressBar)findViewById(R.id.allProgress);
		
		currentTask.setText(m_currentTaskName);
		currentPercent.setText(String.valueOf(m_currentTaskPercent)+"%");
		currentTaskInfo.setText(m_currentTaskInfo);
		currentProgressBar.setProgress(m_currentTaskPercent);
		allPercent.setText(String.valueOf(m_allTaskPercent)+"%");
		allProgressBar.setProgress(m_allTaskPercent);
				
		// The image strip grows with the current task. Example: a natural width of 600 at 45
		// percent gives 600*45/100 = 270 pixels.
		params.width =width *m_currentTaskPercent/100;
		params.height =height;
		// At 0 percent, or when measuring gave a zero size, the strip keeps its previous
		// background and layout.
		if(params.width !=0&&params.height !=0){
		progressImage.setBackgroundResource(R.drawable.deng_lu_jing_du_tiao_05);
		progressImage.setLayoutParams(params);
		}
		
	}
	
	/**
	 * Calls updateTaskState directly, so it must only be called on the main thread; worker threads
	 * set the fields and post kVersion_Handler_State_Update instead.
	 */
	private void setCurrentTaskInfoInMainThread(String currentTaskName, int currentTaskPercent){
		m_currentTaskName = currentTaskName;
		m_currentTaskPercent = currentTaskPercent;
		updateTaskState();
	}
	private Boolean loadGameLibrary(){
		
		setCurrentTaskInfoInMainThread(getResources().getString(R.string.versioncontroller_text19),0);
		Boolean loaded = false;
		try{
			String gameLibPath = "";
			//优先判断下载路径下是否有库的存在,若存在则优先选择它
			File downloadGameLib = new File(m_libsPath+File.separator +"libcocos2dcpp.so");
			// A library unpacked from an update into the libs folder wins over the one installed
			// with the APK in the app's lib folder.
			if(downloadGameLib.exists()){
				gameLibPath = downloadGameLib.getAbsolutePath();
			}else{
				//如果下载的lib库不存在再使用安装APP时释放出来的lib库
				File originalGameLib = new File(getApplicationContext().getFilesDir().getParentFile().getAbsoluteFile() + File.separator + "lib" + File.separator +"libcocos2dcpp.so");
				if(originalGameLib.exists()){
					gameLibPath = originalGameLib.getAbsolutePath();
				}
			}
			if(!gameLibPath.isEmpty() && !gameLibPath.equals("")){
				Log.i(VERSION_TAG, "kot version begin to load game lib  ------------------------->  " + gameLibPath);
				// System.load needs an absolute path, which is what both branches above supply.
				System.load(gameLibPath);
				Log.i(VERSION_TAG, "kot version end load game lib  ------------------------->  " + gameLibPath);
				loaded = true;
			}else{
				loaded = false;
				String title = getResources().getString(R.string.versioncontroller_text20);
				String detailMsg = getResources().getString(R.string.versioncontroller_text21);
				showFailureAlert(title, detailMsg);
			}
		}catch(Exception | UnsatisfiedLinkError e){
			loaded = false;
			String title = getResources().getString(R.string.versioncontroller_text24);
			String detailMsg = getResources().getString(R.string.versioncontroller_text25);
			showFailureAlert(title, detailMsg);
			Log.e(VERSION_TAG, "loadGameLibrary error message : \n" + e.getMessage());
			Log.e(VERSION_TAG, "loadGameLibrary error stackTrace : \n" + e.getStackTrace());
		}
		return loaded;
	}
	
	private void startGame(){
		Boolean libLoadResult = loadGameLibrary();
		if(libLoadResult){
			Log.i(VERSION_TAG," all complete");
			// The game activity is started only after its native library has loaded, and this
			// screen finishes so Back does not return to it.
			Intent intent = new Intent(VersionController.this, KingOfTower.class);
			startActivity(intent);
			finish();
			
		}else{
			String title = getResources().getString(R.string.versioncontroller_text26);
			String detailMsg = getResources().getString(R.string.versioncontroller_text27);
			showFailureAlert(title, detailMsg);
		}
	}
	
	  /**
	   * Fetches only the archive's Content-Length and compares it with free space before starting
	   * the separate download thread, which connects again.
	   */
	  private Runnable m_checkNewVersionSizeRunnable = new Runnable() {  
	        @Override  
	        public void run() {  
	        	try{
				URL downloadURL = new URL(m_newVersionList.get(m_newVersionIndex).downloadURL);
				HttpURLConnection conn = (HttpURLConnection) downloadURL.openConnection();  
				 conn.connect();  
				 int itemCount=conn.getContentLength();
				 Log.i(VERSION_TAG,"downloadPath = " + m_newVersionList.get(m_newVersionIndex).downloadFile);
				
				 File downloadFile = new File(m_newVersionList.get(m_newVersionIndex).downloadFile);
				
				 if(!downloadFile.getParentFile().exists()){
					 downloadFile.getParentFile().mkdir();
				 }
				//检查空间大小
					 StatFs deviceStateFs = new StatFs(downloadFile.getParentFile().getPath());
					 // Free space in KB, keeping four blocks spare. Example: 4096-byte blocks with
					 // 1004 available give 4096*1000/1024 = 4000 KB, enough for a 3,000,000-byte
					 // archive (2929 KB).
					 int availableSpace=(int)(deviceStateFs.getBlockSize()*(deviceStateFs.getAvailableBlocks()-4L)/1024L);
					 // When the server sends no length, getContentLength returns -1, -1/1024 is 0,
					 // and any positive free space passes.
					 if(availableSpace>(itemCount/1024)){
					 new Thread(m_newVersionDownloadRunnable).start(); 
					 }else{
						 m_versionCtrlHandler.sendEmptyMessage(kVersion_Handler_State_Lack_Of_Space);
					 }	        	
			}catch(IOException e){
				// A connection error leads back to checkVersion, which resets the index to 0 and
				// offers the update again if the first entry is still newer.
				m_versionCtrlHandler.sendEmptyMessage(kVersion_Handler_State_Version_Info_Error);
			}
	        }  
	    };  
	    
	 /* 线程下载文件 ，线程Run */  
	   private Runnable m_newVersionDownloadRunnable = new Runnable(){
	    	@Override
	    	public void run(){
	    		try{
	    			m_currentTaskName = getResources().getString(R.string.versioncontroller_text9);
	    			URL url = new URL(m_newVersionList.get(m_newVersionIndex).downloadURL);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();   
					conn.connect();  					 
					 int itemCount=conn.getContentLength();
					 String downloadPath = m_newVersionList.get(m_newVersionIndex).downloadFile;
					 // The progress detail shows the archive's file name, taken after the last
					 // slash of the local path, and its size in KB.
					 m_currentTaskInfo = getResources().getString(R.string.versioncontroller_text10) + downloadPath.substring(downloadPath.lastIndexOf("/")+1, downloadPath.length()) + getResources().getString(R.string.versioncontroller_text11) +  itemCount/1024 + "kb";
					 Log.i("VersionController===","当期更新数据包名====="+m_currentTaskInfo +"当前更新数据包大小====="+itemCount/1024);
					 InputStream inStream = conn.getInputStream();  
					 File downloadFile = new File(m_newVersionList.get(m_newVersionIndex).downloadFile);
					 if(!downloadFile.getParentFile().exists()){
						 downloadFile.getParentFile().mkdir();
					 }
					 
					 FileOutputStream outStream = new FileOutputStream(downloadFile);  
					 byte[] buf = new byte[1024];
					 int downloadedLength = 0;
					 while(true){  
						 // Each 1 KB chunk posts a progress update. The percent is downloaded
						 // bytes over Content-Length, so 512,000 of 1,024,000 bytes shows 50.
						 int numread = inStream.read(buf);  
						 downloadedLength +=numread;						
						 m_currentTaskPercent = (int) (((float)downloadedLength / itemCount ) * 100f); 
						 m_versionCtrlHandler.sendEmptyMessage(kVersion_Handler_State_Update);
						 if (numread <= 0)    
						 {         
							 break;
						 }
						 outStream.write(buf, 0, numread);					 
					 }
					 inStream.close();
					 outStream.close();
					 // Waits one second before posting Download_Finished, which starts
					 // unZipNewResourceZip on the main thread.
					 Thread.sleep(1000);
					 m_versionCtrlHandler.sendEmptyMessage(kVersion_Handler_State_Download_Finished);
	    		}catch(Exception e){
	    			Log.e(VERSION_TAG,"下载 新资料包 失败 : \n" + e.getMessage());
	    			Log.e(VERSION_TAG,"下载 新资料包 失败 : \n" + e.getStackTrace());
	    			m_versionCtrlHandler.sendEmptyMessage(kVersion_Handler_State_Failure);
	    		}
	    	}
	    };
	    
	/**
	 * Reads the stream to its end into memory and closes it, whether the read succeeds or fails; a
	 * failure is printed and rethrown to the caller.
	 */
	public byte[] read(InputStream inStream) throws Exception{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try{
			byte[] buffer = new byte[1024]; 
			int len = 0;  
			while((len = inStream.read(buffer))!=-1) {
			outputStream.write(buffer, 0, len);
			}
			inStream.close();
		}catch(Exception e){
			System.out.println(" --- kot push.notifyPushMsg exception");
			e.printStackTrace();
			inStream.close();
			throw e;
		}
		return outputStream.toByteArray();
	}
	
	private void loadPackVersion(){
		try{
			//读取assets下 包 json文件
			InputStream inStream = getResources().getAssets().open("sdk.txt");
			// sdk.txt is a JSON object whose "info" object gives the channel, the packaged version
			// and the version check URL. Any failure sets all three back to empty or zero.
			byte[] data = read(inStream); 
			String json = new String(data);		
			System.out.println(" ---------- pack sdk.json is : " + json);
			//解析json字符串
			JSONObject array = new JSONObject(json);
			// An empty object leaves the earlier values unchanged, and those are the field
			// defaults on a first run.
			if(array.length() > 0){
				JSONObject jsonObject = array.getJSONObject("info");
				System.out.println(" ----- php json pushUrl : " + jsonObject.getString("versionCheckURL"));
				m_channel = jsonObject.getString("Channel");
				JniHelper.static_runningVersion = jsonObject.getInt("version");
				m_versionCheckURL = jsonObject.getString("versionCheckURL");
				Log.i(VERSION_TAG, " Pack version = " + JniHelper.static_runningVersion + " ; m_versionCheckURL  = " + m_versionCheckURL);	
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.e("kot_coco_version", e.getMessage());
			
			// Version 0 here makes initData report failure unless the saved version file supplies
			// a higher one.
			m_channel = "";
			m_versionCheckURL = "";
			JniHelper.static_runningVersion = 0;
		}
	}
	
	/**
	 * The saved version file is used only when it is newer than the packaged version. Otherwise,
	 * or when the file is missing, the downloaded resources and libraries are wiped, so a newer
	 * APK starts from its own packaged content.
	 */
	private void loadSaveVersion(){
		try{
			String versionJsonPath = m_rootPath + m_versionJsonPath;
			Log.i(VERSION_TAG, "versionJsonPath = " + versionJsonPath);
			boolean needClear = false;
				File versionJsonFile = new File(versionJsonPath);
				if(versionJsonFile.exists()){
					FileInputStream inStream = new FileInputStream(versionJsonFile);
					byte[] data = read(inStream); 				
					String json = new String(data);		
					System.out.println(" ---------- save version.json is : " + json);				
					//解析json字符串			
					JSONArray array = new JSONArray(json);
					
						// An empty array neither overrides the version nor clears the folders.
						if(array.length() > 0){
							JSONObject jsonObject = array.getJSONObject(0);
							int versionSaved = jsonObject.getInt("version");
							// Example: packaged version 5 and saved version 7 gives running
							// version 7 with the saved URL; saved version 5 or lower clears the
							// folders.
							if(versionSaved > JniHelper.static_runningVersion){
								JniHelper.static_runningVersion = versionSaved;
								m_channel = jsonObject.getString("Channel");
								m_versionCheckURL = jsonObject.getString("versionCheckURL");
								Log.i(VERSION_TAG, " Pack version = " + JniHelper.static_runningVersion + " ; m_versionCheckURL  = " + m_versionCheckURL);	
							}else{
								needClear = true;
							}
						}
				}else{
					//不存在 version.json , 直接清除原有资源/lib
					needClear = true;
				}
				
				// Both folders are recreated empty because later steps write into them with
				// mkdir-level calls that expect them to exist.
				if(needClear){
					File diffFile = new File(JniHelper.static_diffResourcePath);
					if(diffFile.exists()){
						deletefile(JniHelper.static_diffResourcePath);
					}
					diffFile.mkdir();
					File libsFile = new File(m_libsPath);
					if(libsFile.exists()){
						deletefile(m_libsPath);
					}
					libsFile.mkdir();
				}
		}catch(Exception e){
			e.printStackTrace();

			
			// A corrupt saved file also resets the running version to 0, so initData fails even
			// when sdk.txt was read correctly.
			m_channel = "";
			m_versionCheckURL = "";
			JniHelper.static_runningVersion = 0;
		}
	}
	
	/**
	 * Deletes a file, or a folder and everything beneath it by recursing into subfolders, and
	 * returns true in every path. An exception, such as list() returning null, is caught and
	 * printed.
	 */
	public static boolean deletefile(String delpath) throws Exception {
		try{
			File file = new File(delpath);
			if (!file.isDirectory()){
				file.delete();
			}else if(file.isDirectory()){
				String[] filelist = file.list();
				for(int i=0;i<filelist.length;i++){
					Log.i(VERSION_TAG," ----> " + delpath + File.separator + filelist[i]);
					File delfile = new File(delpath + File.separator + filelist[i]);
					if(!delfile.isDirectory()){
						if(delfile.delete()){
						    Log.i(VERSION_TAG,"删除文件成功");
							}
							else{
						    Log.i(VERSION_TAG,"删除文件失败");
							}
					}else if(delfile.isDirectory()){
						deletefile(delpath + File.separator + filelist[i]);
					}
				}
				Log.i(VERSION_TAG,"删除成功");
				Log.i(VERSION_TAG," ----> " + delpath);
				// A folder is deleted last, after its children, because File.delete only removes
				// empty folders.
				if(file.delete()){
				    Log.i(VERSION_TAG,"删除文件成功");
				    return true;
				}
				else{
			    Log.i(VERSION_TAG,"删除文件失败");
				}
			}
		  } catch (Exception e) {
			  System.out.println("deletefile() Exception:" + e.getMessage());
		  }	  
		return true;
	}
	/**
	 * Packaged data is read first and saved data second, so the saved file can raise the running
	 * version and replace the channel and URL.
	 */
	public boolean initData(){
		boolean run = false;
		loadPackVersion();
		loadSaveVersion();
		// A running version of 0 means neither source gave a usable version; the URL is cleared so
		// nothing is fetched.
		if(JniHelper.static_runningVersion  == 0){
			m_versionCheckURL = "";
			m_allOriginalResourceCount = 0;
		}else{
			run = true;
		}
		return run;
	}
	
	/**
	 * Fades the root layout in over two seconds, then waits one more second and opens the game
	 * activity.
	 */
	private void animation(){
		RelativeLayout ry = (RelativeLayout) findViewById(R.id.linearlayout);
		AlphaAnimation ap = new AlphaAnimation(0.0f, 1.0f);
		ap.setDuration(2000);
		ry.startAnimation(ap);
		ap.setAnimationListener(new AnimationListener(){
		    @Override  
		    public void onAnimationStart(Animation animation) {  
		  
		         
		    }  
		    @Override  
		    public void onAnimationRepeat(Animation animation) {  
		           
		    }  
		    @Override  
		    public void onAnimationEnd(Animation animation) {
		    	try {  
			            // The listener runs on the main thread, so this sleep holds the UI for
			            // that second.
			            Thread.sleep(1000 );  
			        } catch (InterruptedException e) {  
			            e.printStackTrace();  
			     }
		    	Intent intent = new Intent(VersionController.this,KingOfTower.class);
				startActivity(intent);
				finish();
		  
		    }  
		  
		});
	}
	
	/**
	 * Writes a one-element JSON array with the version, channel and URL in the format
	 * loadSaveVersion reads back.
	 */
	private void saveVersionNow(){
		
		m_currentTaskName = getResources().getString(R.string.versioncontroller_text37);
		try{
			File saveFile = new File(m_rootPath + File.separator + m_versionJsonPath);
			if(!saveFile.getParentFile().exists()){
				saveFile.getParentFile().mkdir();
			}
			FileOutputStream fout = new FileOutputStream(m_rootPath + File.separator + m_versionJsonPath);
			JSONArray jsonArray = new JSONArray();
			JSONObject json = new JSONObject();
			// Takes the version at the current index, or the last entry if the index is past the
			// end, and keeps the current version when the list is empty. Example: size 3 and index
			// 3 records entry 2.
			JniHelper.static_runningVersion =  m_newVersionList.size() > 0?m_newVersionList.get(m_newVersionList.size() > m_newVersionIndex?m_newVersionIndex:(m_newVersionList.size() -1)).version:JniHelper.static_runningVersion;
		    json.put("version",JniHelper.static_runningVersion );
		    json.put("Channel", m_channel);
		    json.put("versionCheckURL",m_versionCheckURL);
		    jsonArray.put(json);
		    // Removes every backslash from the JSON text, so a slash that the JSON writer escapes
		    // in the URL is written plainly.
		    byte [] bytes = jsonArray.toString().replace("\\", "").getBytes();
		    fout.write(bytes);
		    fout.close();
		}catch(Exception e){
			Log.i(VERSION_TAG,"写入版本信息失败：\n" + e.getMessage());
			Log.i(VERSION_TAG,"写入版本信息失败：\n" + e.getStackTrace());
			showFailureAlert(getResources().getString(R.string.versioncontroller_text38), getResources().getString(R.string.versioncontroller_text39));
		}
	}
	

    /**
     * Unpacks a zip stream entry by entry, copying one byte at a time. It returns false only on an
     * IOException, and progress is based on the expected file count passed in.
     */
    public  Boolean unzip(InputStream zipStream,int wholeFilesCount, String outputDirectory) {
    	Boolean complete = false;
            try {
                File folder = new File(outputDirectory);
                if (!folder.exists()) {
                	folder.mkdir();
                }

                ZipInputStream in = new ZipInputStream(zipStream);
                ZipEntry entry;
                int allFileCount = 0;
                // Sets the current entry name as the detail text and posts an update before the
                // entry is extracted.
                while((entry = in.getNextEntry())!= null){  
                	m_currentTaskInfo = entry.getName();                
                	m_versionCtrlHandler.sendEmptyMessage(kVersion_Handler_State_Update);
                	if(entry.isDirectory()){
                		Log.i(VERSION_TAG,"entry is Directory name = "+entry.getName());
                	}else{
                		Log.i(VERSION_TAG,"entry no Directory name = "+entry.getName());
                	}
                	
                	   if (!entry.isDirectory()) {                 	
                    	   File file;
                    	   // Takes the last three characters of the name, so any entry ending in
                    	   // ".so" goes to the libs folder under its full entry path, while
                    	   // everything else goes under the output folder.
                    	   String soString=entry.getName().subSequence(entry.getName().length()-3,entry.getName().length()).toString();
                    	   if (soString.equals(".so")) {
							//下载so文件
                    		   file = entryFile(m_libsPath, entry.getName());  
						} else {
							//解压zip资源包，包含资源、图片、音乐、文件等
							file = entryFile(outputDirectory, entry.getName());  
						}
                           // createNewFile and FileOutputStream need the parent folder to exist
                           // already; it is only created when a directory entry for it came
                           // earlier.
                           file.createNewFile();                        
                           FileOutputStream out = new FileOutputStream(file);                    
                           while (true) {                        
                               int readLength = in.read();                        
                               if (readLength == -1) break;                        
                               out.write(readLength);                    
                           }                    
                           out.close();                
                       }else {
                    	   String fileName = entry.getName();
                    	   // Removes the trailing slash of a directory entry name before making
                    	   // the folder.
                    	   fileName = fileName.substring(0, fileName.length() - 1);
                    	   File file = entryFile(outputDirectory, fileName);
                    	   file.mkdir();
                       }
        				allFileCount++;
        				// Directories count as files here. Progress stops at 99 once the count is
        				// reached, and with an expected count of 0 the first entry already shows
        				// 99.
        				if(allFileCount >= wholeFilesCount){
    						m_currentTaskPercent = 99;
    					}else{
    						m_currentTaskPercent = (int) (((float)allFileCount / wholeFilesCount) * 100f);                                      					
    					}
    					m_versionCtrlHandler.sendEmptyMessage(kVersion_Handler_State_Update);
    				}
                    
                    in.close();
                    complete = true;
                
            }catch (IOException e) {            	
            	Log.i(VERSION_TAG," unzip failure :");
            	complete = false;
            }
            return complete;    
        }
			
	/**
	 * Unpacks every entry of a zip file under folderPath, creating parent folders as needed and
	 * copying in 1 KB chunks. Unlike the instance unpackers, it gives no progress and does not
	 * redirect .so files.
	 */
	public static void upZipFile(File zipFile, String folderPath)
			throws ZipException, IOException {
		File desDir = new File(folderPath);
		if (!desDir.exists()) {
			desDir.mkdirs();
		}
		
		ZipFile zf = new ZipFile(zipFile);
		for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements();) {
			ZipEntry entry = ((ZipEntry) entries.nextElement());
			InputStream in = zf.getInputStream(entry);
			
			File desFile = entryFile(folderPath, entry.getName());
			
			// An existing file is opened and overwritten, so its old contents are replaced.
			if (!desFile.exists()) {
				File fileParentDir = desFile.getParentFile();
				if (!fileParentDir.exists()) {
					fileParentDir.mkdirs();
				}
				desFile.createNewFile();
			}
			
			OutputStream out = new FileOutputStream(desFile);
			byte[] buffer = new byte[1024];
			int realLength;
			while ((realLength = in.read(buffer)) > 0) {
				out.write(buffer, 0, realLength);
			}
			in.close();
			out.close();
	    }
	}
	
	/**
	 * Resolves both paths to their canonical form and accepts an entry only if it stays inside
	 * baseDir. Example: base /data/x with entry "../y" resolves to /data/y and throws IOException.
	 */
	private static File entryFile(String baseDir, String entryName) throws IOException {
		File file = new File(baseDir + File.separator + entryName);
		String basePath = new File(baseDir).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
			throw new IOException("Zip entry outside target folder: " + entryName);
		}
		return file;
	}
	
	/**
	 * Unpacks a downloaded archive into toPath and sends .so files for this CPU to the libs
	 * folder. It returns false on any exception, which skips the remaining entries and leaves the
	 * files already written in place.
	 */
	private boolean unZipFile(String zipFilePath, int wholeFilesCount, String toPath){
		try {  
            @SuppressWarnings("resource")  
			ZipFile zfile = new ZipFile(zipFilePath); 
            Enumeration<? extends ZipEntry> zList = zfile.entries();  
            ZipEntry ze = null;  
            byte[] buf = new byte[1024];  
            long readedFilsCount = 0;
            while (zList.hasMoreElements()) {  
                ze = zList.nextElement();       
                // The full entry path is kept in m_currentTaskInfo, and the CPU check below
                // matches against that path, not the file name.
                m_currentTaskInfo = ze.getName();            
                m_versionCtrlHandler.sendEmptyMessage(kVersion_Handler_State_Update);
                if (ze.isDirectory()) {  
                    // Directory entries are created with mkdir and are not counted for progress,
                    // so only files count towards wholeFilesCount.
                    File f = entryFile(toPath, ze.getName());  
                    if (!f.exists()) {   
                        f.mkdir();  
                    }  
                    continue;  
                }  

                //lib        
                int index = ze.getName().lastIndexOf("/");
                if (index < 0) {
					index=0;
				}else {
					index++;
				}
                String zeName=ze.getName().substring(index, ze.getName().length());

                File zeFile;
				if (zeName.length() >= 3 && zeName.substring(zeName.length() - 3, zeName.length()).equals(".so")) {
					// An ARM device takes libraries whose path contains "ARM", and any other
					// device takes those containing "x86", writing them flat into the libs folder.
					// Other .so entries are extracted under toPath at their full path and recorded
					// in soFiles for deletion. getCPUInfo rereads /proc/cpuinfo on each call.
					if ((getCPUInfo()==true && m_currentTaskInfo.contains("ARM")) || (getCPUInfo()==false && m_currentTaskInfo.contains("x86"))) {
						zeFile = entryFile(m_libsPath, zeName);
						Log.i("versioncontroller","so文件加载===="+m_currentTaskInfo);
					}else{
						//非本机CPU架构的so，记录下来稍后删除
						zeFile = entryFile(toPath, ze.getName());
						Log.i("versioncontroller","so文件不加载===="+m_currentTaskInfo);
						soFiles.add(zeFile);
					}
				}else {
					zeFile = entryFile(toPath, ze.getName());
				}
                // Needs the target's parent folder to exist, which depends on its directory entry
                // having come first in the archive.
                OutputStream os = new BufferedOutputStream(new FileOutputStream(zeFile));  
                InputStream is = new BufferedInputStream(zfile.getInputStream(ze));  
                int readLen = 0;  
                while ((readLen = is.read(buf, 0, 1024)) != -1) {  
                    os.write(buf, 0, readLen);  
                } 
				is.close();  
				os.close(); 
				readedFilsCount ++;
				// Same progress rule as in unzip: 99 once the expected count is reached, otherwise
				// the share of files done, so 3 of 12 gives 25.
				if(readedFilsCount >= wholeFilesCount){
					m_currentTaskPercent = 99;
				}else{
					m_currentTaskPercent = (int) (((float)readedFilsCount / wholeFilesCount) * 100f);		
				}
				m_versionCtrlHandler.sendEmptyMessage(kVersion_Handler_State_Update);
			} 
			zfile.close();  
			return true;
		} catch (Exception e) {  
			Log.e(VERSION_TAG,"解压资源包异常： \n" + e.getMessage());
			return false;  
		}
	}
	
	/**
	 * Returns true when the processor name on the first line of /proc/cpuinfo contains "ARM". If
	 * the file cannot be read the name stays empty and the result is false.
	 */
	public boolean getCPUInfo(){
		System.out.println(" -------------------------- getCPUInfo()");
		String cpuInfoPath = "/proc/cpuinfo";
		String[] cpuInformations = { "", "" };
		try {
			FileReader fr = new FileReader(cpuInfoPath);
			BufferedReader reader = new BufferedReader(fr, 8192);

			// Drops the first two whitespace-separated tokens, the field label and the colon.
			// Example: "Processor : ARMv7 rev 1" gives "ARMv7 rev 1 ", which contains "ARM".
			String[] data = reader.readLine().split("\\s+");
			int i = 2;
			for (; i < data.length; i++) {
				cpuInformations[0] = cpuInformations[0] + data[i] + " ";
			}

			// The third token of the second line is recorded only for the log line below and does
			// not affect the result.
			data = reader.readLine().split("\\s+");
			cpuInformations[1] += data[2];
			reader.close();
		} catch (IOException e) {
		}
		System.out.println(" -------------------------- "+"1-cpu型号:" + cpuInformations[0]
				+ "2-cpu频率:" + cpuInformations[1]);
		boolean CPUContains=cpuInformations[0].contains("ARM");
		Log.i("versionController","cpu判断类型CPUContains---->"+CPUContains);
		if (CPUContains) {
			Log.i("versionController","cpu判断类型---->包含ARM");
		}else {
			Log.i("versionController","cpu判断类型---->不包含ARM");
		}
		return CPUContains;
	}

}
