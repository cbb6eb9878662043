/*
 * Checks that building Splash starts PullService, sets one alarm and opens VersionController. It
 * also checks that, once KingOfTower exists, JniHelper's static calls reach it.
 */
package com.zalrilin.qile.kot.a.c.qitian.wdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.zalrilin.qile.BaseKot;
import com.zalrilin.qile.JniHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void splashLeadsToGameThatJniHelperReaches() {
		Robolectric.buildActivity(Splash.class).setup();
		Application app = RuntimeEnvironment.getApplication();
		// Each assertion reads what Splash left with the shadow application: the next started
		// service and activity, and the scheduled alarms.
		assertEquals(PullService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(VersionController.class.getName(), next.getComponent().getClassName());

		// KingOfTower is built directly here, without going through VersionController.
		Robolectric.buildActivity(KingOfTower.class).setup();
		assertEquals(1, JniHelper.getPlatformVersionCode());
		assertTrue(JniHelper.userSDK());
		// getResroucesID gives a nonzero id for a known string resource and 0 for an unknown name.
		assertNotEquals(0, BaseKot.getResroucesID("string", "kingoftower_dialogTitle1"));
		assertEquals(0, BaseKot.getResroucesID("string", "no_such_string"));
	}
}
