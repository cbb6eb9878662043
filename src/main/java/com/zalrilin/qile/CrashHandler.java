package com.zalrilin.qile;

import android.util.Log;

/**
 * The process's default uncaught exception handler. While the game Activity is there it shows
 * BaseKot.ExceptionAndExit on its UI thread; before that a thread's exception goes on to the
 * handler that was the default before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
	private static final String crash_Tag = "kot_coco_java_crash";
	private static CrashHandler m_crashHandler = null;
	private Thread.UncaughtExceptionHandler m_defaultHandler = null;
	
	public static CrashHandler getInstance()
	{
		if (m_crashHandler == null)
			m_crashHandler = new CrashHandler();
		return m_crashHandler;
	}
	
	public void init()
	{
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Skipping itself keeps a second init() from saving this handler as the earlier one, which
		// would send an exception back here in a loop.
		if (handler != this)
		{
			m_defaultHandler = handler;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		Log.e(crash_Tag, " ---------------------------------------- uncaughtException", ex);
		// With no game Activity there is no UI thread to show the exit on, so the exception goes
		// to the earlier default handler, if there was one.
		if (BaseKot.static_BaseKot == null)
		{
			if (thread != null && m_defaultHandler != null)
			{
				m_defaultHandler.uncaughtException(thread, ex);
			}
			return;
		}
		BaseKot.static_BaseKot.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				BaseKot.ExceptionAndExit();
			}
		});
	}
}
