/*
 * Drives a full start against a local GameServer and prints each screen, each alert and the saved
 * version file, so the run can be followed in the console.
 */
package com.zalrilin.qile.kot.a.c.qitian.wdj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the game as a player would: mvn -q test -Dtest=StartGame [-Dserver.folder=stubs/www].
 * It does the device's part, sends the launcher intent, follows each Activity that is started and
 * presses the update dialog's positive button, until the game Activity is there or a failure
 * alert shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() throws Exception {
		String folder = System.getProperty("server.folder", "");
		// Without server.folder, the server gets an empty temporary folder.
		GameServer server = new GameServer(folder.isEmpty() ? Files.createTempDirectory("www").toFile() : new File(folder));
		try {
			Application app = RuntimeEnvironment.getApplication();
			Device.install();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			app.startActivity(launch);
			Set<Dialog> seen = new HashSet<Dialog>();
			// The loop gives up after two minutes.
			long end = System.currentTimeMillis() + 120000;
			boolean running = true;
			while (running && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (shadowOf(app).peekNextStartedActivity() != null) {
					Activity activity = Device.startNext();
					System.out.println("screen: " + activity.getClass().getSimpleName());
					// Reaching KingOfTower ends the loop once that screen is printed.
					running = !(activity instanceof KingOfTower);
				}
				for (Dialog dialog : ShadowDialog.getShownDialogs()) {
					// getShownDialogs keeps every dialog shown so far, so the seen set makes sure
					// each one is handled once.
					if (seen.add(dialog) && dialog instanceof AlertDialog) {
						System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage());
						// Only the update prompt, titled versioncontroller_text12, is accepted.
						// Any other alert ends the run.
						if (dialog == Device.dialog(R.string.versioncontroller_text12)) {
							((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
						} else {
							running = false;
						}
					}
				}
				// The short sleep lets downloads and other background work progress between looper
				// passes.
				Thread.sleep(50);
			}
			// Prints version/version.json from the app's data folder if it was written.
			File version = new File(app.getFilesDir().getParentFile(), "version/version.json");
			System.out.println("version/version.json: " + (version.exists() ? new String(Files.readAllBytes(version.toPath()), "UTF-8") : "(none)"));
		} finally {
			server.stop();
		}
	}
}
