/*
 * Tests the update check that VersionController runs on launch, under Robolectric, against a local
 * GameServer that serves zip packs from a temporary folder. Each test prepares packs or files,
 * calls Device.install where needed, builds the activity, and then waits for either an alert
 * dialog or a started KingOfTower intent. The cases cover accepting an update (packs unpacked into
 * the app data folder and the version saved), starting with no server or with a server error, a
 * pack that is not a zip, a zip entry that climbs out of the data folder, and a game library that
 * is missing or broken. The server field is shared with tearDown, which stops it so the next test
 * can bind the same port.
 */
package com.zalrilin.qile.kot.a.c.qitian.wdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.zalrilin.qile.JniHelper;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VersionControllerTest {
	/**
	 * Root folder served by GameServer; pack writes under its "wdj" folder, so the server lists
	 * the packs for that channel.
	 */
	@Rule
	public TemporaryFolder www = new TemporaryFolder();
	private Application app;
	/**
	 * Parent of getFilesDir, the app's data folder, where the test looks for the Resource files,
	 * version/version.json and lib/libcocos2dcpp.so.
	 */
	private File dataDir;
	private GameServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		dataDir = app.getFilesDir().getParentFile();
	}

	@After
	public void tearDown() {
		// The server stays null in tests that start none. Stopping it frees GameServer.PORT, which
		// the next test binds again.
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Writes wdj/<version>.zip, with each entry's name used as its content. Names ending in "/"
	 * become empty directory entries; for example, pack(2, "Resource/", "Resource/pack2.txt")
	 * makes wdj/2.zip with one directory and one file.
	 */
	private void pack(int version, String... entries) throws IOException {
		new File(www.getRoot(), "wdj").mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(www.getRoot(), "wdj/" + version + ".zip")))) {
			for (String entry : entries) {
				zip.putNextEntry(new ZipEntry(entry));
				zip.write(entry.endsWith("/") ? new byte[0] : entry.getBytes());
				zip.closeEntry();
			}
		}
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so callers peek first to wait and then
	 * call this once. It gives null when the intent opens any activity other than KingOfTower.
	 */
	private Intent startedGame() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent != null && intent.getComponent().getClassName().equals(KingOfTower.class.getName()) ? intent : null;
	}

	private void acceptUpdate() {
		Device.waitFor(() -> Device.dialog(R.string.versioncontroller_text12) != null);
		Device.dialog(R.string.versioncontroller_text12).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void updateDownloadsUnzipsSavesAndStartsGame() throws Exception {
		pack(2, "Resource/", "Resource/pack2.txt");
		pack(3, "Resource/", "Resource/pack3.txt");
		server = new GameServer(www.getRoot());
		Device.install();
		Robolectric.buildActivity(VersionController.class).setup();
		// Both packs are above the packaged version 1, so both must be applied before the game
		// starts.
		acceptUpdate();
		Device.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertNotNull(startedGame());
		assertTrue(new File(dataDir, "Resource/pack2.txt").exists());
		assertTrue(new File(dataDir, "Resource/pack3.txt").exists());
		String saved = new String(Files.readAllBytes(new File(dataDir, "version/version.json").toPath()));
		assertTrue(saved, saved.contains("\"version\":3"));

		// On the second launch the saved version is 3 and the server has no pack above it, so no
		// new update dialog may appear.
		Robolectric.buildActivity(VersionController.class).setup();
		Device.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertNotNull(startedGame());
		assertEquals(3, JniHelper.static_runningVersion);
		// The only dialog shown is the update offer from the first launch.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void withoutServerOrOnServerErrorGameStartsOnPackagedVersion() throws Exception {
		// No GameServer is started here, so the version request cannot connect.
		Device.install();
		Robolectric.buildActivity(VersionController.class).setup();
		Device.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertNotNull(startedGame());
		assertEquals(1, JniHelper.static_runningVersion);

		// Binds the same fixed port and answers 500 with no body on every path.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", GameServer.PORT), 0);
		failing.createContext("/", exchange -> exchange.sendResponseHeaders(500, -1));
		failing.start();
		try {
			Robolectric.buildActivity(VersionController.class).setup();
			Device.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
			assertNotNull(startedGame());
		} finally {
			failing.stop(0);
		}
	}

	@Test
	public void packThatIsNotZipShowsUnzipAlert() throws Exception {
		new File(www.getRoot(), "wdj").mkdirs();
		Files.write(new File(www.getRoot(), "wdj/2.zip").toPath(), "not a zip".getBytes());
		server = new GameServer(www.getRoot());
		Device.install();
		Robolectric.buildActivity(VersionController.class).setup();
		acceptUpdate();
		Device.waitFor(() -> Device.dialog(R.string.versioncontroller_text34) != null);
		assertNull(startedGame());
	}

	@Test
	public void entryOutsideDataFolderIsRefused() throws Exception {
		// This entry would resolve to the folder above dataDir; the test checks that no file lands
		// there.
		pack(2, "../outside.txt");
		server = new GameServer(www.getRoot());
		Device.install();
		Robolectric.buildActivity(VersionController.class).setup();
		acceptUpdate();
		Device.waitFor(() -> Device.dialog(R.string.versioncontroller_text34) != null);
		assertFalse(new File(dataDir.getParentFile(), "outside.txt").exists());
		assertNull(startedGame());
	}

	@Test
	public void missingOrBrokenGameLibraryShowsItsAlert() throws Exception {
		// Runs without Device.install, and the text20 alert is expected.
		Robolectric.buildActivity(VersionController.class).setup();
		Device.waitFor(() -> Device.dialog(R.string.versioncontroller_text20) != null);
		assertNull(startedGame());

		File lib = new File(dataDir, "lib/libcocos2dcpp.so");
		lib.getParentFile().mkdirs();
		Files.write(lib.toPath(), "not a library".getBytes());
		// Clears Robolectric's record of shown dialogs so that the text20 alert from the first
		// launch is gone before the second launch.
		ShadowDialog.reset();
		Robolectric.buildActivity(VersionController.class).setup();
		Device.waitFor(() -> Device.dialog(R.string.versioncontroller_text24) != null);
		// A library file that exists but is not a valid library must show the text24 dialog with
		// the text25 message.
		assertEquals(app.getString(R.string.versioncontroller_text25), shadowOf(Device.dialog(R.string.versioncontroller_text24)).getMessage());
		assertNull(startedGame());
	}
}
