/*
 * Installs CrashHandler as the process's default handler when the application starts, then creates
 * the one WandouGamesApi that getWandouGamesApi hands to the rest of the app.
 */
package com.zalrilin.qile.kot.a.c.qitian.wdj;

import android.app.Application;

import com.wandoujia.mariosdk.plugin.api.api.WandouGamesApi;
import com.zalrilin.qile.CrashHandler;

public class CrashApplication extends Application {
	private static WandouGamesApi wandouGamesApi;

	@Override
	public void onCreate() {
		super.onCreate();
		CrashHandler.getInstance().init();
		wandouGamesApi = new WandouGamesApi(this);
	}

	public static WandouGamesApi getWandouGamesApi() {
		return wandouGamesApi;
	}
}
