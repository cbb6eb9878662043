/*
 * Runs the platform SDK's splash setup, starts PullService if it is not running and sets the daily
 * reminder alarm. It then opens VersionController and finishes itself.
 */
package com.zalrilin.qile.kot.a.c.qitian.wdj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class Splash extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("kot_coco_java_kot", " ---------------------------------------- Splash onCreate");
		PlatformSDK.getInstance().SDKSplashInit(this);
		PullService.checkAndStartPullService(this);
		AlarmReceiver.registAlarmService(this);
		startActivity(new Intent(this, VersionController.class));
		finish();
	}
}
