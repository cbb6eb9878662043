/*
 * Runs a background service that polls a message URL once an hour and turns the first returned
 * message into a status-bar notification. The URL is read from the bundled sdk.txt asset on each
 * start command. One worker thread, tracked in the volatile m_pullThread, fetches it, sleeps until
 * ten minutes past the next hour and repeats. onDestroy clears m_pullThread, which ends the loop
 * after its current sleep, and a repeated start creates no second thread while one is tracked.
 * Static helpers let an activity start the service only when the system does not already list it
 * as running.
 */
package com.zalrilin.qile.kot.a.c.qitian.wdj;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PullService extends Service { 	
	public final static String Pull_Tag = "kot_coco_java_pull";
	/**
	 * Built from the asset config by initPushURL; an empty string means the config could not be
	 * read, and the loop then retries reading it instead of fetching.
	 */
	private String m_pushURL;
	/**
	 * Volatile so the worker sees onDestroy clearing it; the worker keeps looping only while this
	 * still refers to itself.
	 */
	private volatile Thread m_pullThread;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(Pull_Tag, " ------------------ PullService : onCreate");
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(Pull_Tag, " ------------------ PullService : onStartCommand");
		// The URL is reloaded on every start command, and a worker that is already running picks
		// up the new value on its next pass.
		initPushURL();
		startPullService();
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(Pull_Tag, " ------------------ PullService : onDestroy");
		// Does not interrupt the worker: it notices on waking from its sleep and exits without
		// another fetch.
		m_pullThread = null;
	}
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(Pull_Tag, " ------------------ PullService : onBind");
		// Binding returns no interface; the service is used only through startService.
		return null;
	}

	private void parseJSON(InputStream inStream)
			throws Exception {
		try {
			byte[] data = read(inStream);

			// Decoded with the platform default charset.
			String json = new String(data);
			Log.i(Pull_Tag, " ---------- php json is : " +json);
			JSONArray array = new JSONArray(json);
			Log.i(Pull_Tag, " ---------- php JSONArray count is : " +array.length());
			// Only the first element is used; an empty array produces no notification.
			if(array.length()>0)
			{
				JSONObject info = array.getJSONObject(0);
				Log.i(Pull_Tag, " ----- php json title : " +info.getString("title"));
				Log.i(Pull_Tag, " ----- php json content : " +info.getString("content"));
				String title = info.getString("title");
				String content = info.getString("content");
				Log.i(Pull_Tag, " -------------- kot pull title = " + title + " , content = " + content);
				Log.i(Pull_Tag, " -------------- kot title.trim() = " + title + " ,  content.trim() = " + content);
				Log.i(Pull_Tag, " -------------- kot title  is " + (!title.trim().equals("")) + " ,  content.trim() is " + (!content.trim().equals("")));
				Log.i(Pull_Tag, " -------------- kot title.length = " + title.trim().length() + " ,  content.length = " + content.trim().length());
				// A title or content that is blank or whitespace only suppresses the notification.
				if(title.trim().length() >0 && content.trim().length() >0)
				{
					notifyPushMsg(title,content);
				}
			}
		} catch (Exception e) {
			// Parse and notification errors are logged here and not rethrown, so one bad reply
			// does not stop the poll loop.
			Log.i(Pull_Tag, " --- kot push.notifyPushMsg exception");
			e.printStackTrace();
		}
	}
	
	
	public byte[] read(InputStream inStream) throws Exception{  
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();   
	    try 
	    {
	    	// Copies in 1024-byte chunks until read returns -1, then closes the stream; on failure
	    	// the stream is closed and the exception rethrown.
	    	byte[] buffer = new byte[1024];
	    	int len;
	    	while((len = inStream.read(buffer)) != -1)
	    	{
	    		outputStream.write(buffer, 0, len);
	    	}
			inStream.close();	
		} catch (Exception e) {
			Log.i(Pull_Tag, " --- kot push.notifyPushMsg exception");
			e.printStackTrace();
			inStream.close();
			throw e;
		}	    
	    return outputStream.toByteArray();   
	}  
	
	public void startPullService(){
		Log.i(Pull_Tag, " --- kot pullService : startPullService");
		// Prevents a second worker when onStartCommand runs again while one is tracked.
		if(m_pullThread != null){
			return;
		}
		Runnable getJSonRunnable = new Runnable() {
			@Override
			public void run() {
				Log.i(Pull_Tag, " --- kot pullService : startPullService -> Runnable");
				do{
					Log.i(Pull_Tag, " --- kot pullService : startPullService -> Runnable : m_pushURL: " + m_pushURL);
					// The first pass fetches right after start; each later pass follows the sleep.
					if (m_pushURL.length() > 0) {
						try {	
							URL url = new URL(m_pushURL);
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							// Five-second connect and read timeouts keep an unresponsive server
							// from holding the loop for long; only a 200 response is parsed.
							conn.setConnectTimeout(5 * 1000);
							conn.setReadTimeout(5 * 1000);
							conn.setRequestMethod("GET");
							if (conn.getResponseCode() == 200) {
								InputStream inStream = conn.getInputStream();
								parseJSON(inStream);
							}
							conn.disconnect();
						} catch (Exception e) {
							System.out.println(" kot exception --- get push msg error : ");
							e.printStackTrace();
						}
					}else{
						// Retries loading the URL, and the fetch waits for the next pass after the
						// sleep.
						initPushURL();
					}
					SystemClock.sleep(splitTime());
				}while(m_pullThread == Thread.currentThread());
				
			}
		};
		m_pullThread = new Thread(getJSonRunnable);
		m_pullThread.start();
	}
	public long splitTime(){
		Log.i(Pull_Tag, " ---------- kot PullService::AlarmReceiver");
	    Time t = new Time();
	    t.setToNow();

	    int year = t.year;
	    int month= t.month;
	    int date = t.monthDay;
	    int hour = t.hour;
	    int minute = t.minute;
	    int second = t.second;
	    Log.i(Pull_Tag, " ------------ kot PullService time now " + year + "-"+(month+1)+"-"+date+" :" +hour+":" +minute+":"+second);
	    //距下一个整点再过10分钟的秒数 --- 给服务器点空间
	    long secondNow = t.hour*3600 + t.minute*60 + t.second;
	    // Sleeps until ten minutes past the next hour: at 14:30:00 it is 15*3600+600-52200 = 2400
	    // s, waking at 15:10; at 14:05:00 it is 3900 s, also waking at 15:10.
	    long sleepTime = (t.hour+1)*3600 +600 - secondNow;
		Log.i(Pull_Tag, " ------------ kot PullService splitTime :" + sleepTime/3600 + ":" + (sleepTime%3600)/60 + ":" + sleepTime%60);
	    return sleepTime*1000;// 返回毫秒数
	}
	public void notifyPushMsg(final String title,final String msg) {
		try{
			Log.i(Pull_Tag, " ---------- kot PullService::notifyPushMsg");
				NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(R.drawable.icon,
						title, System.currentTimeMillis());
				// Auto-cancel removes the notification once it is tapped.
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				
				Intent msgIntent = new Intent(this, Splash.class);
				// Tapping brings an existing Splash activity to the front rather than stacking a
				// new one.
				msgIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);  
				// The app_name resource id is also the request code, and FLAG_UPDATE_CURRENT makes
				// a later message update the same pending intent.
				PendingIntent contentIntent = PendingIntent.getActivity(this,
						R.string.app_name, msgIntent,PendingIntent.FLAG_UPDATE_CURRENT);

				notification.setLatestEventInfo(PullService.this, title, msg,contentIntent);
				// The same id is used each time, so a new message replaces the previous
				// notification instead of adding another.
				notificationManager.notify(R.string.app_name, notification);
		} catch (Exception e) {
			Log.i(Pull_Tag, " --- kot push.notifyPushMsg exception");
			e.printStackTrace();
		}
	}
	public void initPushURL()
	{
		Log.i(Pull_Tag, " ---------- kot PullService::getPlatformInfo");
		InputStream in;
	    byte[] sdkByte;
		try {
			in = getResources().getAssets().open("sdk.txt");
			// Reads the bundled sdk.txt asset, which must hold a JSON object with an info object.
			sdkByte = read(in);
			String sdkJsonStr = new String(sdkByte);
			Log.i(Pull_Tag, " ---------- sdk.json json is : " + sdkJsonStr);
			JSONObject sdkJsonObject = new JSONObject(sdkJsonStr);
			
			// An empty config object leaves m_pushURL as it was.
			if(sdkJsonObject.length() > 0)
			{
				
				JSONObject info = sdkJsonObject.getJSONObject("info");
				Log.i(Pull_Tag, " ----- php json pushUrl : " +info.getString("pushUrl"));
				Log.i(Pull_Tag, " ----- php json UserType : " +info.getString("UserType"));
					
				// pushUrl and UserType are joined with nothing in between, e.g. a pushUrl ending
				// in "type=" and UserType "2" give a URL ending in "type=2".
				m_pushURL = info.getString("pushUrl") + info.getString("UserType");
				Log.i(Pull_Tag, " ---- kot php Pull msg Url : " + m_pushURL);

			}
		} catch (Exception e1) {
			Log.i(Pull_Tag, " --- kot push.initPushURL exception");
			e1.printStackTrace();
			// A missing asset, bad JSON or missing key leaves an empty URL, which the poll loop
			// treats as a cue to retry.
			m_pushURL = "";
		}
	}
	
	public static void checkAndStartPullService(Context contxt) {
    	// Skips startService when the service is already listed, so onStartCommand and its URL
    	// reload are not triggered again.
    	if(!isPullServiceRunning(contxt)){
	    	Log.i(Pull_Tag, " ------------------ Splash :  PullService will start");
			Intent pullServiceIntent = new Intent(contxt, PullService.class);
			contxt.startService(pullServiceIntent);
    	}
    }
	public static boolean isPullServiceRunning(Context contxt)
	{
	    boolean isRunning = false;   
	    ActivityManager activityManager= (ActivityManager)contxt.getSystemService(Context.ACTIVITY_SERVICE);
	    // Only the first 30 running services reported by the system are checked; an empty list
	    // counts as not running.
	    List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);
	    if(serviceList.size()<=0)
	    {
	        return false;
	    }
	    Log.i(Pull_Tag, "------------ kot splash com.zalrilin.qile.KingOfTower.PullService  check ");
	    for(int i = 0; i<serviceList.size(); i++)
	    {
	        // Matched by fully qualified class name.
	        if(serviceList.get(i).service.getClassName().equals(PullService.class.getName()))
	        {
	            isRunning = true;
	            System.out.println("------------ kot splash com.zalrilin.qile.KingOfTower.PullService  is running  ");
	            break;
	        }
	    }
	    Log.i(Pull_Tag, "------------ kot splash com.zalrilin.qile.KingOfTower.PullService  state is   " + isRunning);
	    return isRunning;
	}
}
