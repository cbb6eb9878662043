/*
 * Covers the daily reminder and the push poll, which work outside the game. AlarmReceiver is
 * checked through the alarm it schedules and the notification it posts. PullService runs against a
 * throwaway socket server on port 8090 that answers one request and then holds the next open, so
 * each service run makes one full poll before it is destroyed.
 */
package com.zalrilin.qile.kot.a.c.qitian.wdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderAndPushTest {
	/** Push requests held open, so that each PullService loop waits at its second request, and then ends, its service being destroyed. */
	private static final List<Socket> held = new ArrayList<Socket>();
	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = app.getSystemService(NotificationManager.class);
	}

	/**
	 * Moves the clock to the given hour on a fixed day and registers. Exactly one alarm must then
	 * exist, even after an earlier registration, and it must wake the device and repeat every 24
	 * hours.
	 */
	private ScheduledAlarm registerAt(int hour) {
		Calendar at = Calendar.getInstance();
		at.set(2026, Calendar.DECEMBER, 12, hour, 0, 0);
		SystemClock.setCurrentTimeMillis(at.getTimeInMillis());
		AlarmReceiver.registAlarmService(app);
		List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms.get(0).getType());
		assertEquals(24 * 3600 * 1000L, alarms.get(0).getIntervalMs());
		return alarms.get(0);
	}

	private void assertReminderShown() {
		// Both the reminder and the push notifications are posted under the id R.string.app_name.
		Notification reminder = shadowOf(notifications).getNotification(R.string.app_name);
		assertEquals(app.getString(R.string.app_name) + app.getString(R.string.alarmreceiver_title), reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.alarmreceiver_content), reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Splash.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void dailyReminderIsSetForNextNoonAndShowsNotification() throws Exception {
		ScheduledAlarm alarm = registerAt(9);
		// At 9:00 the next noon is 3 hours away. At 15:00 it is the following day's noon, 21 hours
		// away.
		assertEquals(SystemClock.elapsedRealtime() + 3 * 3600 * 1000L, alarm.getTriggerAtMs());
		alarm = registerAt(15);
		assertEquals(SystemClock.elapsedRealtime() + 21 * 3600 * 1000L, alarm.getTriggerAtMs());

		// Firing the alarm's PendingIntent runs AlarmReceiver, which posts the reminder.
		alarm.operation.send();
		Device.waitFor(() -> shadowOf(notifications).size() == 1);
		assertReminderShown();
	}

	@Test
	public void bootShowsReminderAndStartsPullService() {
		// A boot broadcast must show the reminder and start PullService.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Device.waitFor(() -> shadowOf(notifications).size() == 1);
		assertReminderShown();
		assertEquals(PullService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void runningPullServiceIsNotStartedAgain() {
		// Reports PullService as already running, so the check must not start it.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, PullService.class);
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
		PullService.checkAndStartPullService(app);
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** Starts PullService against a push server that answers its first request with that body (none: drops it) and holds the next. */
	private void pull(String body) throws Exception {
		ServerSocket listener = new ServerSocket();
		// Address reuse lets each call bind port 8090 again right after the previous listener
		// closed.
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress("127.0.0.1", 8090));
		Thread server = new Thread(() -> {
			// The try closes the listener after the second accept, which frees the port for the
			// next pull.
			try (ServerSocket closing = listener; Socket first = listener.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(first.getInputStream()));
				// Reads the request headers up to the blank line that ends them.
				while (!request.readLine().isEmpty()) {
				}
				// A null body closes the connection without any response.
				if (body != null) {
					byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
					OutputStream out = first.getOutputStream();
					out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					out.write(bytes);
				}
				first.close();
				synchronized (held) {
					// The second request is accepted and kept in held, never answered or closed,
					// so the service's loop blocks there.
					held.add(listener.accept());
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		server.start();
		ServiceController<PullService> service = Robolectric.buildService(PullService.class).create().startCommand(0, 1);
		// The join returns once the second request arrives, which means the first answer has been
		// handled.
		server.join(30000);
		service.destroy();
	}

	@Test
	public void pushMessageIsShownAsNotification() throws Exception {
		pull("[{\"title\": \"新活动\", \"content\": \"今晚开启攻城战\"}]");
		Notification push = shadowOf(notifications).getNotification(R.string.app_name);
		assertEquals("新活动", push.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("今晚开启攻城战", push.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Splash.class.getName(), shadowOf(push.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void blankMessageOrUnreachableServerShowsNothing() throws Exception {
		// A title of only a space and an empty content both count as blank.
		pull("[{\"title\": \" \", \"content\": \"今晚开启攻城战\"}]");
		pull("[{\"title\": \"新活动\", \"content\": \"\"}]");
		pull(null);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void startedAgainPullServicePollsOnceUntilDestroyed() throws Exception {
		List<Socket> requests = Collections.synchronizedList(new ArrayList<Socket>());
		try (ServerSocket listener = new ServerSocket()) {
			listener.setReuseAddress(true);
			listener.bind(new InetSocketAddress("127.0.0.1", 8090));
			new Thread(() -> {
				try {
					while (true) {
						requests.add(listener.accept());
					}
				} catch (IOException closed) {
				}
			}).start();
			// Two start commands on one service must still run a single poll loop, so only one
			// request is seen after a second's wait.
			ServiceController<PullService> service = Robolectric.buildService(PullService.class).create().startCommand(0, 1).startCommand(0, 2);
			Device.waitFor(() -> requests.size() > 0);
			Thread.sleep(1000);
			assertEquals(1, requests.size());

			service.destroy();
			// After destroy, closing the pending request must not lead to another poll.
			requests.get(0).close();
			Thread.sleep(1000);
			assertEquals(1, requests.size());
		}
	}
}
