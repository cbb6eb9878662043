/*
 * Posts a reminder notification that reopens Splash, and schedules this receiver to fire first at
 * the next 12:00 and then every 24 hours through AlarmManager. registAlarmService arms the
 * repeating alarm, whose explicit broadcast comes back to onReceive. onReceive posts the
 * notification before anything else, and a boot broadcast also asks PullService to check and
 * start.
 */
package com.zalrilin.qile.kot.a.c.qitian.wdj;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.Time;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        notifyOne(context);
        
        System.out.println(" ---------- kot AlarmReceiver::onReceive");
        // The alarm's own intent sets no action, so an alarm delivery posts the notification above
        // and then returns here.
        if ( intent == null || intent.getAction() == null) return ;
        
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
        	PullService.checkAndStartPullService(context);
            System.out.println(" ---------- kot AlarmReceiver::Intent.ACTION_BOOT_COMPLETED");
        }else if (intent.getAction().equals(Intent.ACTION_TIME_TICK)){
            System.out.println(" ---------- kot AlarmReceiver::Intent.ACTION_TIME_TICK");
        }
    }
    
	public static void registAlarmService(Context context)
	{
    	System.out.println(" ---------- kot AlarmReceiver::AlarmReceiver");
        //发给系统
        Intent intentAlarm = new Intent(context, AlarmReceiver.class);
        // Request code 0 and flags 0 give back the same PendingIntent on every call, so
        // registering again replaces the earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentAlarm, 0);
        
        long firstTime = SystemClock.elapsedRealtime();
        
        Time  timeNow = new Time();
        timeNow.setToNow();
        int sleepTimeSeconds = 0;
        int year = timeNow.year;
        int month = timeNow.month;
        int day = timeNow.monthDay;
        int hours = timeNow.hour;
        int minutes = timeNow.minute;
        int seconds = timeNow.second;
        
        
        System.out.println(" ------------ kot AlarmReceiver time now " + year + "-" + (month+1) + "-" + day + " :" + hours + ":" + minutes + ":" + seconds);
        
        int resetTimeSeconds = 12*3600;// 12:00
        int timeNowSeconds = timeNow.hour * 3600 + (timeNow.minute * 60)+ timeNow.second;
        // Seconds until the next 12:00. At 09:30:00 (34200 s) the wait is 43200 - 34200 = 9000 s.
        // At 15:00:00 (54000 s) it is 36*3600 - 54000 = 75600 s, which lands on noon tomorrow.
        // Exactly 12:00:00 takes the else branch and waits a full 86400 s.
        if ( resetTimeSeconds > timeNowSeconds )
        	sleepTimeSeconds = resetTimeSeconds - timeNowSeconds;
        else
        	sleepTimeSeconds = 36*3600 - timeNowSeconds;
        
        System.out.println(" ------------ kot AlarmReceiver:need to sleep :" + (sleepTimeSeconds/3600) + ":" + ((sleepTimeSeconds%3600)/60) + ":" +  (sleepTimeSeconds%60));
        
        // The wait is converted to milliseconds and added to elapsed real time, the clock that
        // ELAPSED_REALTIME_WAKEUP uses. The largest wait, 86400 s, is still 86,400,000 after
        // multiplying by 1000, which fits in an int.
        firstTime += (sleepTimeSeconds)*1000;
        
        // 每隔一段时间执行一次onReceive方法
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
        // Fires first at the computed noon and then every 24 hours, waking the device if it is
        // asleep.
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 24*3600*1000, pendingIntent);
        System.out.println("AlarmManager come here");
	}
	
    public static void notifyOne(Context context)
    {
        System.out.println(" ---------- kot AlarmReceiver::notifyOne");
        //取得系统服务接口
        NotificationManager mNManager= (NotificationManager)context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        //描述需要提示的通知对象
        Notification notification = new Notification(R.drawable.icon,
                new StringBuilder( context.getResources().getString(R.string.app_name)).append(context.getResources().getText(R.string.alarmreceiver_title)).toString(),
                System.currentTimeMillis());
        
        // The notification is dismissed when tapped, and the intent flags bring an existing Splash
        // to the front instead of stacking a new one.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        Intent intent = new Intent(context,  Splash.class); 
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT| Intent.FLAG_ACTIVITY_SINGLE_TOP);

        //描述需要通知的事件
        PendingIntent pendingIntent= PendingIntent.getActivity(//pendingintent 对应与 intent 
        		context,R.string.app_name,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context,
        		new StringBuilder( context.getResources().getString(R.string.app_name)).append(
                        context.getResources().getText(R.string.alarmreceiver_title)).toString(),
                        context.getResources().getText(R.string.alarmreceiver_content),
                        		pendingIntent);
        
        // The fixed id R.string.app_name makes each new post replace the previous notification
        // rather than add another.
        mNManager.notify(R.string.app_name, notification);
    }
}
