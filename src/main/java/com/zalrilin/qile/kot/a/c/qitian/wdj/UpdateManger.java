/*
 * Checks whether there is room for a remote APK, downloads it with a progress dialog, and then
 * opens it with the package installer. checkUpdateInfo splits the given address into base and file
 * name, and both background runnables join them again. The size check sets the static savePath,
 * the download builds saveFileName from it, and installApk reads that name. Network work runs on
 * new threads; dialogs go to the UI thread through baseKot.runOnUiThread, and progress reaches the
 * views through mHandler messages, so showDownloadDialog must create the views before the download
 * thread posts DOWN_UPDATE.
 */
package com.zalrilin.qile.kot.a.c.qitian.wdj;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrilin.qile.BaseKot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

@SuppressLint("UseValueOf")
public class UpdateManger {
	
	/**
	 * Read once when the class loads, so a card mounted or removed later does not change the
	 * branch taken by the size check.
	 */
	private static final boolean havaSD = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);  

	private Context mContext;
	private BaseKot baseKot;
	// 提示语
	private String updateMsg = "发现新版本，请下载更新！";
	// 返回的安装包url
	private String apkUrl = "http://203.0.113.10/game/resource/sdk/";
	/**
	 * Empty until checkUpdateInfo fills it from the part after the last slash.
	 */
	private String apkName = "";
	// 下载包保存路径
	private static String savePath;
	// 下载包文件路径
	private static String saveFileName;

	// 进度条
	private ProgressBar mProgress;
	// 显示下载数值
	private TextView precent;
	// 显示下载数值
	private TextView all;
	// 进度值
	private int progress;
	// 下载线程
	private Thread downLoadThread;
	// 终止标记
	private boolean interceptFlag = false;
	/**
	 * Running total of bytes read by the download loop; nothing in this class resets it.
	 */
	int count = 0;
	// 提示Dialog
	private Dialog noticeDialog;
	// 下载Dialog
	private Dialog downloadDialog;
	// 无法下载Dialog
	private Dialog undownDialog;
	/**
	 * Message codes handled by mHandler: DOWN_UPDATE refreshes the progress views and DOWN_OVER
	 * starts installation.
	 */
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	/**
	 * Whole megabytes from Content-Length by integer division, so 5,500,000 bytes shows as 5.
	 */
	private int alllength;
	/**
	 * Built without a Looper argument, so it binds to the looper of the thread that constructs
	 * this object, and handleMessage runs there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				// progress and alllength are written by the download thread just before each
				// DOWN_UPDATE is sent.
				mProgress.setProgress(progress);
				precent.setText(progress + "%");
				all.setText(alllength + "M");
				break;
			case DOWN_OVER:
				// 安装文件
				installApk();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * baseKot is used only to post work to the UI thread; context supplies dialogs, resources, the
	 * internal files directory and startActivity.
	 */
	public UpdateManger(BaseKot baseKot,Context context) {
		this.baseKot = baseKot;
		this.mContext = context;
	}

	// 外部接口让主Activity调用
	public void checkUpdateInfo(String name) {
		// 获得Apk包名
		System.out.println(name.length());
		int index = name.lastIndexOf("/") + 1;
		System.out.println(index);
		apkUrl = name.substring(0,index);
		System.out.println(apkUrl);
		apkName = name.substring(index, name.length());
		System.out.println(apkName);
		// Goes straight to the size check without showing the notice dialog first.
		Thread checkSizeThread = new Thread(checkApkSizeThread);
		checkSizeThread.start();
	}

	/**
	 * Asks the user to update; the positive button starts the same size check that checkUpdateInfo
	 * starts.
	 */
	private void showNoticeDialog() {
		// 构造对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getResources().getString(R.string.updatemanger_dialogTitle1));
		builder.setMessage(mContext.getResources().getString(R.string.updatemanger_dialogMessage1));
		// 更新
		builder.setPositiveButton(mContext.getResources().getString(R.string.updatemanger_dialogButton11), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				System.out.println("showNoticeDialog onClick");
				// 检查存储空间后显示对应对话框
				Thread checkSizeThread = new Thread(checkApkSizeThread);
				checkSizeThread.start();
			}
		});
		// 稍后更新
		builder.setNegativeButton(mContext.getResources().getString(R.string.updatemanger_dialogButton12), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		noticeDialog = builder.create();
		// Not cancelable, so Back does not close it, and the key listener returns true for the
		// search key so that key is consumed as well.
		noticeDialog.setCancelable(false);
		noticeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH)
					return true;
				else
					return false;
			}
		});
		noticeDialog.show();
	}
	
	  /**
	   * Connects only to read Content-Length, then picks a dialog; a failed connection returns
	   * without showing anything.
	   */
	  private Runnable checkApkSizeThread = new Runnable() {

			public void run() {
				System.out.println("checkMemorySize begin");
				URL url = null;
				try {
					url = new URL(apkUrl+apkName);
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
				System.out.println(url);
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) url.openConnection();
					conn.connect();
				} catch (IOException e1) {
					e1.printStackTrace();
					return;
				}
				System.out.println("after connect");
				// getContentLength returns -1 when the header is missing, and -1/1024 is 0, so any
				// positive free space then passes the check.
				int length = conn.getContentLength();
				if(havaSD){
					savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
					Log.d("run()","savePath="+savePath);
					String memName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
					File checkfile = new File(memName);
					File file = new File(savePath);
					if (!file.exists()) {
						file.mkdir();
					}
					
					StatFs statFs = new StatFs(checkfile.getPath());
					// Free space in KB with four blocks left out: 4096-byte blocks and 1004
					// available give (1004 - 4) * 4096 / 1024 = 4000.
					int availableSpare = (int) (statFs.getBlockSize()
							* ((long) statFs.getAvailableBlocks() - 4) / 1024);
					Log.i("check file size",
							Integer.toString(statFs.getBlockSize()));
					Log.i("check file blocks",
							Integer.toString(statFs.getAvailableBlocks() - 4));
					// Equal sizes count as too little; 4000 KB free against a 10,485,760-byte file
					// (10240 KB) shows the cannot-download dialog.
					if (availableSpare <= (length/1024)) {
						Log.i("run()",
								new Integer(availableSpare).toString() + "/"
										+ new Integer(length).toString());
						UpdateManger.this.baseKot.runOnUiThread(new Runnable()
						{
							public void run(){
								try {
									showUnDownDialog();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						});
					}else
					{
						UpdateManger.this.baseKot.runOnUiThread(new Runnable() {
							public void run() {
								// 显示下载对话框
								showDownloadDialog();
							}
						});
					}
					
				}else
				{
					// Without external storage the internal path is recorded, but the
					// cannot-download dialog is shown and no download starts.
					savePath = mContext.getFilesDir().getAbsolutePath()+"/download/";
					UpdateManger.this.baseKot.runOnUiThread(new Runnable()
					{
						public void run(){
							try {
								showUnDownDialog();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
				}

			}
		  
	  };

	/**
	 * Same space test as checkApkSizeThread, but it returns the result, measures the internal
	 * files directory when there is no card, and lets connection errors propagate.
	 */
	private boolean checkMemorySize() throws IOException {
		System.out.println("checkMemorySize begin");
		URL url = new URL(apkUrl+apkName);
		System.out.println(url);		
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		System.out.println("before connect");
		conn.connect();
		System.out.println("after connect");

		int length = conn.getContentLength();
		String memName;
		if(havaSD){
			savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			Log.d("run()","savePath="+savePath);
			memName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		}else
		{
			savePath = mContext.getFilesDir().getAbsolutePath()+"/download/";
			memName = mContext.getFilesDir().getAbsolutePath();
		}
		File checkfile = new File(memName);
		File file = new File(savePath);
		if (!file.exists()) {
			file.mkdir();
		}
		
		StatFs statFs = new StatFs(checkfile.getPath());
		int availableSpare = (int) (statFs.getBlockSize()
				* ((long) statFs.getAvailableBlocks() - 4) / 1024);
		Log.i("check file size",
				Integer.toString(statFs.getBlockSize()));
		Log.i("check file blocks",
				Integer.toString(statFs.getAvailableBlocks() - 4));
		// Returns false when free KB is at or below the file size in KB, true otherwise.
		if (availableSpare <= (length/1024)) {
			Log.i("run()",
					new Integer(availableSpare).toString() + "/"
							+ new Integer(length).toString());
			return false;
		}

		return true;
	}

	/**
	 * Must run on the UI thread; it fills mProgress, precent and all before downloadApk starts,
	 * because mHandler writes to them.
	 */
	private void showDownloadDialog() {

		System.out.println("showDownloadDialog begin");
		// 构造软件下载对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getResources().getString(R.string.updatemanger_dialogTitle2));
		View v = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		precent = (TextView) v.findViewById(R.id.percent);
		all = (TextView) v.findViewById(R.id.all);
		builder.setView(v);
		// 取消更新
		builder.setNegativeButton(mContext.getResources().getString(R.string.updatemanger_dialogButton2), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The download loop checks this flag after each chunk is written, so it stops
				// after the current chunk.
				interceptFlag = true;
			}
		});
		downloadDialog = builder.create();
		downloadDialog.setCancelable(false);
		downloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH)
					return true;
				else
					return false;
			}
		});
		downloadDialog.show();
		downloadApk();
	}

	/**
	 * Informational only; its single button just dismisses it.
	 */
	private void showUnDownDialog() throws IOException {
		System.out.println("showUnDownDialog begin");
		String b_Title = mContext.getResources().getString(R.string.updatemanger_dialogTitle3);
		String b_Message = mContext.getResources().getString(R.string.updatemanger_dialogMessage3);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(b_Title);
		builder.setMessage(b_Message);
		builder.setPositiveButton(mContext.getResources().getString(R.string.updatemanger_dialogButton3), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		undownDialog = builder.create();
		undownDialog.setCancelable(false);
		undownDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH)
					return true;
				else
					return false;
			}
		});
		undownDialog.show();
	}

	/**
	 * 下载apk
	 */
	private void downloadApk() {
		// Each call starts a new thread running the shared runnable.
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}
	
	private Runnable mdownApkRunnable = new Runnable() {
		public void run() {
			try {
				URL url = new URL(apkUrl+apkName);
				System.out.println(url);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();

				// The file name is fixed whatever apkName is; savePath comes from the last size
				// check.
				saveFileName = savePath+"/KingOfTower.apk";
				System.out.println("savePath :" + savePath);
				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdir();
				}
				System.out.println("saveFileName :" + saveFileName);
				File ApkFile = new File(saveFileName);
				FileOutputStream fos = new FileOutputStream(ApkFile);
				byte[] buf = new byte[1024];
				
				// read returns -1 at end of stream, so numread <= 0 sends DOWN_OVER and breaks
				// before any write.
				do {
					int numread = is.read(buf);
					count += numread;
					// 计算进度条位置
					progress = (int) (((float) count / length) * 100);
					alllength = conn.getContentLength()/1024/1024;
					// 更新进度
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					
					if (numread <= 0) {
						// 下载完成通知安装
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					// Only the bytes actually read in this chunk are written.
					fos.write(buf, 0, numread);
				} while (!interceptFlag);// 点击取消就停止下载.

				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	};

	// 安装apk
	private void installApk() {
		// Does nothing if no file exists at saveFileName.
		File apkfile = new File(saveFileName);
		if (!apkfile.exists()) {
			return;
		}
		System.out.println(saveFileName);
		Intent i = new Intent(Intent.ACTION_VIEW);
		// ACTION_VIEW with the APK MIME type asks the system to open the file in the package
		// installer.
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		mContext.startActivity(i);
	}
}
