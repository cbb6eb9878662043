/*
 * Exercises the Wandoujia platform calls through JniHelper, using the fake WandouGamesApi from
 * CrashApplication: login, account change, the login-server report and recharge. The game's side
 * is read from captured output, where each native callback prints as a cocos2dcpp line. The
 * platform's side is read from the log and from toasts.
 */
package com.zalrilin.qile.kot.a.c.qitian.wdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import com.wandoujia.mariosdk.plugin.api.api.WandouGamesApi;
import com.wandoujia.mariosdk.plugin.api.model.model.UnverifiedPlayer;
import com.zalrilin.qile.JniHelper;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
	/**
	 * A recharge order as the game sends it: the allParams object with store name, server id,
	 * channel and price.
	 */
	private static final String ORDER = "{\"allParams\": {\"STORE_NAME\": \"60钻石\", \"SERVER_ID\": \"1\", \"CHANNEL\": \"wdj\", \"STORE_PRICE\": \"6\"}}";
	private GameServer server;
	private WandouGamesApi api;
	private ByteArrayOutputStream game;

	@Before
	public void setUp() throws Exception {
		server = new GameServer(Files.createTempDirectory("www").toFile());
		Device.startGame();
		api = CrashApplication.getWandouGamesApi();
		game = Device.captureOutput();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Sets the player the fake SDK will hand back, then waits until the game receives
	 * saveLoginInfo.
	 */
	private void login() {
		api.setPlayer(new UnverifiedPlayer("player1", "token1"));
		JniHelper.PlatformLogin(false);
		Device.waitFor(() -> game.toString().contains("saveLoginInfo"));
	}

	private boolean logged(String text) {
		return ShadowLog.getLogsForTag(PlatformSDK.platform_Tag).stream().anyMatch(log -> log.msg.contains(text));
	}

	@Test
	public void loginGivesGameThePlayersIdsAndCancelChangesNothing() {
		login();
		assertEquals("player1", JniHelper.getOpenID());
		assertEquals("token1", JniHelper.getToken());
		assertEquals("", JniHelper.getTimeStamp());
		assertTrue(game.toString().contains("cocos2dcpp saveLoginInfo(player1, token1, , false)"));

		game.reset();
		// A null player stands for a cancelled login, which must keep the ids and send nothing to
		// the game.
		api.setPlayer(null);
		JniHelper.PlatformLogin(true);
		Device.waitFor(() -> true);
		assertEquals("player1", JniHelper.getOpenID());
		assertFalse(game.toString().contains("saveLoginInfo"));
	}

	@Test
	public void changeAccountAndSdkLogoutClearTheIds() {
		login();
		game.reset();
		JniHelper.changeAccount();
		Device.waitFor(() -> game.toString().contains("saveLoginInfo"));
		assertEquals("", JniHelper.getOpenID());
		assertEquals("", JniHelper.getToken());
		String calls = game.toString();
		// The game must be sent back to login before the empty ids are saved.
		assertTrue(calls.indexOf("cocos2dcpp returnLogin()") < calls.indexOf("cocos2dcpp saveLoginInfo(, , , false)"));

		login();
		game.reset();
		// A logout started from the SDK side must clear the ids the same way.
		api.logout(type -> { });
		Device.waitFor(() -> game.toString().contains("saveLoginInfo(, , , false)"));
		assertEquals("", JniHelper.getOpenID());
	}

	@Test
	public void loginServerReportLogsParamsAndBadParamsShowToast() {
		JniHelper.PlatformLoginServer(ORDER);
		Device.waitFor(() -> true);
		assertTrue(logged("SERVER_ID : 1"));

		// Input that is not JSON shows the parse-error toast.
		JniHelper.PlatformLoginServer("not json");
		Device.waitFor(() -> true);
		assertEquals("充值接口解析数据异常", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rechargeAsksPayServerForOrderThenSdkPays() {
		login();
		JniHelper.rechargeFixedGem(ORDER);
		ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(waiting.isShowing());
		// The fake SDK is not paying, so the attempt fails. By then the waiting dialog is closed,
		// and the first platform log holds the order number from the pay server, beginning with
		// the channel.
		Device.waitFor(() -> logged("支付失败"));
		assertFalse(waiting.isShowing());
		assertTrue(ShadowLog.getLogsForTag("platform").get(0).msg.startsWith("充值订单号m_order = wdj"));

		// Once the fake SDK pays, a success toast follows.
		api.setPaying(true);
		JniHelper.rechargeFixedGem(ORDER);
		Device.waitFor(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void rechargeErrorsShowTheirToasts() {
		JniHelper.rechargeFixedGem("{\"allParams\": {\"STORE_NAME\": \"60钻石\"}}");
		Device.waitFor(() -> true);
		assertEquals("充值接口解析数据异常", ShadowToast.getTextOfLatestToast());

		// After changeAccount clears the ids, asking for an order number fails with its own toast.
		JniHelper.changeAccount();
		JniHelper.rechargeFixedGem(ORDER);
		Device.waitFor(() -> "获取订单号异常".equals(ShadowToast.getTextOfLatestToast()));
	}
}
