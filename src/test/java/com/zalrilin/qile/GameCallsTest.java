package com.zalrilin.qile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zalrilin.qile.kot.a.c.qitian.wdj.Device;
import com.zalrilin.qile.kot.a.c.qitian.wdj.KingOfTower;
import com.zalrilin.qile.kot.a.c.qitian.wdj.R;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {
	@Rule
	public TemporaryFolder www = new TemporaryFolder();
	private GameServer server;
	private KingOfTower game;

	@Before
	public void setUp() throws Exception {
		// The device's storage, read once when UpdateManger is loaded.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new GameServer(www.getRoot());
		// startGame also installs the native library and runs Splash and VersionController first.
		game = Device.startGame();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static File downloads() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	@Test
	public void appUpdateDownloadsApkAndStartsInstall() throws Exception {
		byte[] apk = new byte[300000];
		Files.write(new File(www.getRoot(), "KingOfTower.apk").toPath(), apk);
		// Registers room for the downloads folder so the 300000-byte file fits. The next test
		// leaves it unregistered and so gets the cannot-download dialog.
		ShadowStatFs.registerStats(downloads(), 1 << 20, 1 << 20, 1 << 20);
		JniHelper.updateVersion("http://127.0.0.1:8090/KingOfTower.apk");
		Device.waitFor(() -> Device.dialog(R.string.updatemanger_dialogTitle2) != null);
		ProgressBar progress = Device.dialog(R.string.updatemanger_dialogTitle2).findViewById(R.id.progress);
		// Waits for the install intent. By then the progress dialog's bar must have moved above
		// zero.
		Device.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertTrue(progress.getProgress() > 0);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + new File(downloads(), "KingOfTower.apk"), install.getData().toString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.length, new File(downloads(), "KingOfTower.apk").length());
	}

	@Test
	public void appUpdateWithoutRoomShowsCannotDownload() throws Exception {
		Files.write(new File(www.getRoot(), "KingOfTower.apk").toPath(), new byte[300000]);
		JniHelper.updateVersion("http://127.0.0.1:8090/KingOfTower.apk");
		Device.waitFor(() -> Device.dialog(R.string.updatemanger_dialogTitle3) != null);
		// Without room, the download dialog must never appear.
		assertNull(Device.dialog(R.string.updatemanger_dialogTitle2));
	}

	@Test
	public void webViewOpensOverGameMovesOnAndIsRemoved() {
		// Removing when no web view is open must leave nothing behind.
		JniHelper.removeWebView();
		assertNull(game.m_webView);

		JniHelper.openWebView("http://127.0.0.1:8090/notice.html", 10, 20, 300, 200);
		WebView webView = game.m_webView;
		assertEquals("http://127.0.0.1:8090/notice.html", shadowOf(webView).getLastLoadedUrl());
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);
		assertEquals(300, params.width);
		assertEquals(200, params.height);

		// A second open reuses the same WebView and only loads the new URL, so its width stays
		// 300.
		JniHelper.openWebView("http://127.0.0.1:8090/other.html", 0, 0, 50, 50);
		assertSame(webView, game.m_webView);
		assertEquals("http://127.0.0.1:8090/other.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals(300, webView.getLayoutParams().width);

		JniHelper.removeWebView();
		assertNull(game.m_webView);
		assertEquals(0, game.m_webLayout.getChildCount());
	}

	@Test
	public void videoPlaysOverGamePausesWithItAndCallsGameBack() throws Exception {
		// The device's decoder: the asset plays for one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Collects each MediaPlayer the video view creates, so its playing state can be checked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ByteArrayOutputStream out = Device.captureOutput();

		JniHelper.playVideo("sdk.txt");
		assertSame(game.m_group, game.m_videoView.getParent());
		assertTrue(players.get(0).isPlaying());
		// Pausing and resuming the Activity must pause and restart the video.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(game);
		assertFalse(players.get(0).isPlaying());
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(game);
		assertTrue(players.get(0).isPlaying());

		// Two seconds is past the one-second length, so the player completes, the view is removed
		// and the game is called back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(game.m_videoView);
		assertTrue(out.toString().contains("cocos2dcpp playVideoCallback()"));
	}

	@Test
	public void videoThatCannotBeOpenedLeavesEmptyView() {
		// An asset that cannot be opened still leaves the video view attached to the game.
		JniHelper.playVideo("missing.mp4");
		assertNotNull(game.m_videoView.getParent());
	}

	@Test
	public void crashAndErrorsShowTheirDialogs() throws Exception {
		JniHelper.KOTCrash("崩溃信息");
		AlertDialog crash = Device.dialog(R.string.kingoftower_dialogTitle3);
		assertEquals("崩溃信息", shadowOf(crash).getMessage());

		BaseKot.throwException("异常信息");
		assertNotNull(Device.dialog(R.string.kingoftower_dialogTitle2));

		// Clears the shown dialogs so that the wait below can only be met by the dialog the crash
		// handler posts.
		ShadowDialog.reset();
		// The uncaught exception reaches CrashHandler on this thread, which posts
		// BaseKot.ExceptionAndExit to the UI thread. The wait idles the main looper until that
		// dialog shows.
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("线程异常");
		});
		thread.start();
		thread.join();
		Device.waitFor(() -> Device.dialog(R.string.kingoftower_dialogTitle2) != null);
	}

	@Test
	public void waitingDialogShowsAndCloses() {
		game.showWaitingDialog();
		assertTrue(game.m_waitingDialog.isShowing());
		game.closeWaitingDialog();
		assertFalse(game.m_waitingDialog.isShowing());
	}

	@Test
	public void diagnosticsLog() {
		JniHelper.gameGC();
		game.printMemoryInfo();
		game.getCPUInfo();
		// gameGC's log line arrives later, so the test waits for it, and it must appear exactly
		// once.
		Device.waitFor(() -> ShadowLog.getLogsForTag(BaseKot.kot_Tag).stream().filter(log -> log.msg.contains("after gameGC")).count() == 1);
		assertTrue(ShadowLog.getLogsForTag(BaseKot.kot_Tag).stream().anyMatch(log -> log.msg.startsWith(" pagename ==== ")));
	}

	@Test
	public void deviceAndAppQueries() {
		assertEquals(1, JniHelper.getPlatformVersionCode());
		assertEquals("1.0", JniHelper.getPlatformVersionName());
		assertEquals(1, BaseKot.getVersionCode());
		assertEquals("1.0", BaseKot.getVersionName());
		// With the running version set to zero, the current version code must equal the app's own
		// code, 1.
		JniHelper.static_runningVersion = 0;
		assertEquals(1, JniHelper.getCurrentVersionCode());
		assertEquals(new File(game.getFilesDir().getParentFile(), "Resource").getPath(), JniHelper.getDiffResourcePath());
		assertEquals(BaseKot.getMac(), JniHelper.GetDeviceMac());
		assertTrue(JniHelper.isNetworkAvailable());
		assertTrue(JniHelper.isWifiAvailable());

		// With no active network, isNetworkAvailable must be false.
		shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(JniHelper.isNetworkAvailable());
	}
}
