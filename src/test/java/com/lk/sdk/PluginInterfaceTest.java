package com.lk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lk.sdk.exception.CrashHandler;

import gameserver.GameServer;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import vn.soha.game.sdk.SohaSDK;

/** The plug-in's jobs as Unity calls them: through PluginInterface and PlatformState. */
@RunWith(RobolectricTestRunner.class)
public class PluginInterfaceTest {

	private static final String RECEIVER = "SdkReceiver";

	private Activity activity;
	private GameServer server;
	private PluginInterface plugin;

	@Before
	public void startGame() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		server = GameServer.start();
		server.clear();
		SohaSDK.signInAs(null);
		plugin = new PluginInterface();
		plugin.setMessageObjName(RECEIVER);
		plugin.onInit(null);
		ShadowLog.clear();
	}

	/** Messages Unity's receiver got, as "method(message)". */
	private static List<String> unity() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			assertTrue(item.msg, item.msg.startsWith(RECEIVER + "."));
			messages.add(item.msg.substring(RECEIVER.length() + 1));
		}
		return messages;
	}

	private static JSONObject body(String message) throws Exception {
		return new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
	}

	private static boolean logged(String tag, String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void setMessageObjNameNamesReceiverAndInstallsCrashHandlerOnce() throws Exception {
		assertEquals(RECEIVER, PlatformState.getInstance().getGameObjName());
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

		Thread.UncaughtExceptionHandler other = (thread, e) -> { };
		Thread.setDefaultUncaughtExceptionHandler(other);
		plugin.setMessageObjName("Other");
		assertEquals("Other", PlatformState.getInstance().getGameObjName());
		assertSame(other, Thread.getDefaultUncaughtExceptionHandler());
		Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance());
	}

	@Test
	public void initPostsDeviceCheckOnceThenReportsInitFinish() throws Exception {
		plugin.init("{\"gameId\":\"1001\"}");

		GameServer.Request check = server.take(10000);
		assertEquals("POST /tempSdkApi/activation.php", check.method + " " + check.uri);
		JSONObject device = new JSONObject(check.body);
		assertEquals("1001", device.getString("gameid"));
		assertEquals(Utils.id(activity), device.getString("deviceId"));
		for (int i = 0; i < 100 && !activity.getFileStreamPath("lk-check-config").exists(); i++) {
			Thread.sleep(50);
		}
		assertTrue(activity.getFileStreamPath("lk-check-config").exists());
		JSONObject init = body(unity().get(0));
		assertTrue(unity().get(0).startsWith("onSdkInitFinish("));
		assertEquals("0", init.getString("status"));
		assertEquals("100001", init.getString("sdkVersionCode"));

		plugin.init("{\"gameId\":\"1001\"}");
		assertNull(server.take(1000));
		assertEquals(2, unity().size());
	}

	@Test
	public void initTakesBareGameIdAndLogsOtherText() throws Exception {
		plugin.init("1002");
		assertEquals("1002", new JSONObject(server.take(10000).body).getString("gameid"));

		PluginInterface other = new PluginInterface();
		other.setMessageObjName(RECEIVER);
		other.init("game");
		assertTrue(logged("BasePluginInterface", "Game id format error.game"));
		assertTrue(unity().get(unity().size() - 1).startsWith("onSdkInitFinish("));
	}

	@Test
	public void loginReportsSignedInAccountOrFailure() throws Exception {
		SohaSDK.signInAs("player1");
		plugin.login(null);
		JSONObject login = body(unity().get(0));
		assertEquals("player1", login.getString("uid"));
		assertEquals(36, login.getString("token").length());
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - login.getLong("time_stamp")) < 60);
		assertTrue(logged("SohaSDK", "showMysohaButton"));

		SohaSDK.signInAs(null);
		plugin.login(null);
		assertEquals("onLoginFailed({})", unity().get(1));
	}

	@Test
	public void logoutReportsThenLogsInAgain() {
		SohaSDK.signInAs("player1");
		plugin.logout(null);
		assertEquals("onLogoutFinish({})", unity().get(0));
		assertTrue(unity().get(1).startsWith("onLoginFinish("));
	}

	@Test
	public void payReportsUnpaidAndFinishesPaidOrderAtServer() throws Exception {
		plugin.pay("10", "s1:r1:user1", "S1", "r1", "Hero", "z1", "5", "0", "c1");
		assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());
		assertEquals("onPayFinish({\"status\":\"1\"})", unity().get(0));
		assertNull(server.take(500));

		SohaSDK.payNextOrder();
		plugin.pay("20", "s1:r1:user1", "S1", "r1", "Hero", "z1", "5", "0", "c2");
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith("Payment successful; orderId="));
		String orderId = toast.substring(toast.indexOf('=') + 1);
		assertEquals("onPayFinish({\"status\":\"0\"})", unity().get(1));

		GameServer.Request finish = server.take(10000);
		assertEquals("POST /payFinish", finish.method + " " + finish.uri);
		String data = URLDecoder.decode(finish.body.substring("data=".length()), "UTF-8");
		JSONObject order = new JSONObject(new String(Base64.getMimeDecoder().decode(data), "UTF-8"));
		assertEquals("user1", order.getString("userName"));
		assertEquals(orderId, order.getString("orderidClient"));
		assertEquals("s1:r1:user1", order.getString("requestId"));
		assertEquals("20", order.getString("chargeMoney"));

		assertFalse(logged("SohaSDK", "order finished " + orderId));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(logged("SohaSDK", "order finished " + orderId));
	}

	@Test
	public void enterGameSetsSohaUserConfigAndSkipsBadJson() {
		PlatformState.getInstance().enterGame("s1", "{\"roleId\":\"r9\"}");
		PlatformState.getInstance().enterGame("s2", "no json");
		assertEquals(1, ShadowLog.getLogsForTag("SohaSDK").size());
		assertTrue(logged("SohaSDK", "setUserConfig serverId=s1 roleId=r9"));
	}

	@Test
	public void userCenterReportsToUnityAndDeinitLogs() {
		plugin.userCenter(null);
		assertEquals("onUserCenter({})", unity().get(0));
		plugin.deinit();
		assertTrue(logged("PluginInterface", "call deinit method"));
	}
}
