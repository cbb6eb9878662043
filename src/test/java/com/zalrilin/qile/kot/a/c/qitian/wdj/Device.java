package com.zalrilin.qile.kot.a.c.qitian.wdj;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The device's part under Robolectric, for the tests and the start. */
public class Device {
	/**
	 * Saved before any redirect, so captured text can still reach the real console.
	 */
	private static final PrintStream console = System.out;

	/** Captures what is printed from now on, the game library's calls among it, and still shows it. */
	public static ByteArrayOutputStream captureOutput() {
		// Each chunk written is kept and also copied to the console. Autoflush on the PrintStream
		// below makes every println arrive here at once.
		ByteArrayOutputStream captured = new ByteArrayOutputStream() {
			@Override
			public synchronized void write(byte[] b, int off, int len) {
				super.write(b, off, len);
				console.write(b, off, len);
			}
		};
		System.setOut(new PrintStream(captured, true));
		return captured;
	}

	/** Copies the game library where the installer puts an app's native libraries and gives the data folder free space. */
	public static void install() throws IOException {
		File dataDir = RuntimeEnvironment.getApplication().getFilesDir().getParentFile();
		File lib = new File(dataDir, "lib");
		lib.mkdirs();
		// The path is relative to the working directory, so this must run from the project root
		// once target/lib holds the library.
		Files.copy(new File("target/lib/libcocos2dcpp.so").toPath(), new File(lib, "libcocos2dcpp.so").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// 1 << 20 = 1048576 blocks for total, free and available, so space checks on the data
		// folder pass.
		ShadowStatFs.registerStats(dataDir, 1 << 20, 1 << 20, 1 << 20);
	}

	/** Launches the game as a player would, through Splash and VersionController, and returns it. */
	public static KingOfTower startGame() throws Exception {
		install();
		Robolectric.buildActivity(Splash.class).setup();
		// This first startNext builds VersionController. The game is started only after its
		// checks, which is why the next line waits.
		startNext();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return (KingOfTower) startNext();
	}

	/** Runs the main looper until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		// Capped at 30000 ms. After that the assert fails the test with "timed out".
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// The looper is idled before the check, so waitFor(() -> true) runs pending
			// main-thread work once.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The shown alert whose title is that string resource, or null. */
	public static AlertDialog dialog(int titleId) {
		String title = RuntimeEnvironment.getApplication().getString(titleId);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// The first match is returned, so an older dialog with the same title wins over a
			// newer one.
			if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	/** Builds the Activity that the last one started, as Android would. */
	@SuppressWarnings("unchecked")
	public static Activity startNext() throws ClassNotFoundException {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The Activity class comes from the intent's component, and the same intent is passed on,
		// as Android would do.
		Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(activity, intent).setup().get();
	}
}
