/*
 * Drives the plug-in through PluginInterface and PlatformState the way Unity does, under
 * Robolectric, and checks what reaches Unity, the local game server and the SDK stubs. Each test
 * starts MainActivity, reuses the one GameServer with its queue emptied, signs the stub out, and
 * names SdkReceiver as Unity's object before onInit. Unity messages are read back from the Unity
 * log tag, server requests from the server's queue, and SDK calls from their own log tags.
 */
package com.lk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.lk.sdk.exception.CrashHandler;

import gameserver.GameServer;

import java.io.File;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import vn.soha.game.sdk.SohaSDK;

/** The plug-in's calls as Unity makes them: through PluginInterface and PlatformState. */
@RunWith(RobolectricTestRunner.class)
public class PluginInterfaceTest {

	private static final String RECEIVER = "SdkReceiver";

	private Activity activity;
	private GameServer server;
	private PluginInterface plugin;

	@Before
	public void startGame() throws Exception {
		// The started MainActivity is also UnityPlayer.currentActivity, as MainActivityTest
		// checks.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		server = GameServer.start();
		// The server is shared by all tests, so requests left by an earlier test are dropped here.
		server.clear();
		// The stub's sign-in state is static, so each test starts with sign-in failing.
		SohaSDK.signInAs(null);
		plugin = new PluginInterface();
		plugin.setMessageObjName(RECEIVER);
		plugin.onInit(null);
		// Cleared after init so unity() and logged() see only the test's own calls.
		ShadowLog.clear();
	}

	/** Messages Unity's receiver got, as "method(message)". */
	private static List<String> unity() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			// Every Unity message must go to RECEIVER; SdkReceiver.onUserCenter({}) is kept as
			// onUserCenter({}).
			assertTrue(item.msg, item.msg.startsWith(RECEIVER + "."));
			messages.add(item.msg.substring(RECEIVER.length() + 1));
		}
		return messages;
	}

	/** Waits up to 10 s for work on another thread. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// 200 tries of 50 ms give the 10 s limit; the final assert fails the test if the condition
		// is still false.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	private static JSONObject body(String message) throws Exception {
		// Takes the text between the first '(' and the last character, so
		// onPayFinish({"status":"0"}) gives {"status":"0"}.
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
		// The setMessageObjName call in startGame already installed CrashHandler as the default
		// handler.
		assertEquals(RECEIVER, PlatformState.getInstance().getGameObjName());
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

		Thread.UncaughtExceptionHandler other = (thread, e) -> { };
		Thread.setDefaultUncaughtExceptionHandler(other);
		plugin.setMessageObjName("Other");
		assertEquals("Other", PlatformState.getInstance().getGameObjName());
		// Once another handler has replaced it, a later setMessageObjName does not put
		// CrashHandler back; the next line restores it for later tests.
		assertSame(other, Thread.getDefaultUncaughtExceptionHandler());
		Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance());
	}

	@Test
	public void initPostsDeviceCheckOnceThenReportsInitFinish() throws Exception {
		plugin.init("{\"gameId\":\"1001\"}");

		// The device check goes to the activation endpoint, with the game id under the lowercase
		// key gameid.
		GameServer.Request check = server.take(10000);
		assertEquals("POST /tempSdkApi/activation.php", check.method + " " + check.uri);
		JSONObject device = new JSONObject(check.body);
		assertEquals("1001", device.getString("gameid"));
		assertEquals(Utils.id(activity), device.getString("deviceId"));
		// The check finishes on another thread; the config file appearing is what the test waits
		// for.
		await(() -> activity.getFileStreamPath("lk-check-config").exists());
		JSONObject init = body(unity().get(0));
		assertTrue(unity().get(0).startsWith("onSdkInitFinish("));
		assertEquals("0", init.getString("status"));
		assertEquals("100001", init.getString("sdkVersionCode"));

		// A second init sends no new request within 1 s, yet Unity still gets a second message,
		// making two in all.
		plugin.init("{\"gameId\":\"1001\"}");
		assertNull(server.take(1000));
		assertEquals(2, unity().size());
	}

	@Test
	public void initTakesBareGameIdAndLogsOtherText() throws Exception {
		// A bare number is accepted as the game id.
		plugin.init("1002");
		assertEquals("1002", new JSONObject(server.take(10000).body).getString("gameid"));

		PluginInterface other = new PluginInterface();
		other.setMessageObjName(RECEIVER);
		// Text that is not a number is only logged as a format error; init still reports
		// onSdkInitFinish.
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
		// The stub signs in with a random UUID string as token, which is 36 characters long.
		assertEquals(36, login.getString("token").length());
		// time_stamp is in seconds and must be within a minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - login.getLong("time_stamp")) < 60);
		assertTrue(logged("SohaSDK", "showMysohaButton"));

		SohaSDK.signInAs(null);
		plugin.login(null);
		// With the stub signed out, Unity gets onLoginFailed with an empty JSON object.
		assertEquals("onLoginFailed({})", unity().get(1));
	}

	@Test
	public void logoutReportsThenLogsInAgain() {
		SohaSDK.signInAs("player1");
		plugin.logout(null);
		assertEquals("onLogoutFinish({})", unity().get(0));
		// A logout is followed at once by a login that reports onLoginFinish.
		assertTrue(unity().get(1).startsWith("onLoginFinish("));
	}

	@Test
	public void payReportsUnpaidAndFinishesPaidOrderAtServer() throws Exception {
		plugin.pay("10", "s1:r1:user1", "S1", "r1", "Hero", "z1", "5", "0", "c1");
		// Without payNextOrder the stub answers unpaid: a failure toast, status 1 to Unity, and no
		// server request within 500 ms.
		assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());
		assertEquals("onPayFinish({\"status\":\"1\"})", unity().get(0));
		assertNull(server.take(500));

		// Only the next order becomes paid; the stub resets the flag on each pay.
		SohaSDK.payNextOrder();
		plugin.pay("20", "s1:r1:user1", "S1", "r1", "Hero", "z1", "5", "0", "c2");
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith("Payment successful; orderId="));
		// The order id is read from the toast text after '='.
		String orderId = toast.substring(toast.indexOf('=') + 1);
		assertEquals("onPayFinish({\"status\":\"0\"})", unity().get(1));

		GameServer.Request finish = server.take(10000);
		assertEquals("POST /payFinish", finish.method + " " + finish.uri);
		// The body is form-encoded data= holding Base64 JSON; the MIME decoder skips any line
		// breaks in the Base64 text.
		String data = URLDecoder.decode(finish.body.substring("data=".length()), "UTF-8");
		JSONObject order = new JSONObject(new String(Base64.getMimeDecoder().decode(data), "UTF-8"));
		assertEquals("user1", order.getString("userName"));
		assertEquals(orderId, order.getString("orderidClient"));
		// requestId carries the info string unchanged, while userName here is user1, its last
		// colon-separated part.
		assertEquals("s1:r1:user1", order.getString("requestId"));
		assertEquals("20", order.getString("chargeMoney"));

		// The order-finished log appears only after the main looper runs for 3 s, so it is absent
		// before the idle and present after.
		assertFalse(logged("SohaSDK", "order finished " + orderId));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(logged("SohaSDK", "order finished " + orderId));
	}

	@Test
	public void enterGameSetsSohaUserConfigAndSkipsBadJson() {
		PlatformState.getInstance().enterGame("s1", "{\"roleId\":\"r9\"}");
		PlatformState.getInstance().enterGame("s2", "no json");
		// Only the call with valid JSON reaches the SDK; the bad one logs nothing under SohaSDK.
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

	@Test
	public void facebookSharesAndInviteAnswerThroughListeners() {
		PlatformState platform = PlatformState.getInstance();
		platform.fackbookShareText("hello");
		platform.fackbookShareLine("http://game.example/t3");
		platform.fackbookShareImage();
		platform.facebookShareScreenshot("1001");
		// Four shares log one line each; the link share is logged as a text share, and the image
		// share carries the caption share image..
		assertEquals(4, ShadowLog.getLogsForTag("SohaFacebook").size());
		assertTrue(logged("SohaFacebook", "share text http://game.example/t3"));
		assertTrue(logged("SohaFacebook", "share photo share image.."));
		// The four shares raised eight toasts in all, the last one showing success.
		assertEquals(8, ShadowToast.shownToastCount());
		assertEquals("success", ShadowToast.getTextOfLatestToast());

		platform.facebookInviteFriends();
		// The stub invite completes at once, and PlatformState logs the completion under its own
		// TAG.
		assertTrue(logged(PlatformState.TAG, "inviteFriends onComplete !"));
	}

	@Test
	public void eventNodeCollectionSendsSignedEventInBothForms() throws Exception {
		String deviceId = Utils.id(activity);
		// This form takes an Activity and uses Utils.id for the device id; eventDesc arrives
		// URL-encoded, so its space becomes +.
		plugin.eventNodeCollection(activity, "login", "p1", "first login", "1001", "s1", "u1", "r1", "10", null);
		Map<String, String> event = query(server.take(10000));
		assertEquals("1001", event.get("gameId"));
		assertEquals("10", event.get("roleLevel"));
		assertEquals("first+login", event.get("eventDesc"));
		assertEquals("u1", event.get("userId"));
		assertEquals(deviceId, event.get("deviceId"));
		// key is the MD5 of event name, device id, game id and a fixed salt joined with no
		// separators, here login, the device id and 1001.
		assertEquals(md5("login" + deviceId + "1001EVENT_KEY_SALT_PLACEHOLDER"), event.get("key"));

		// This form has no Activity; a deviceId in the extra JSON replaces the device id in both
		// the query and the key.
		plugin.eventNodeCollection("pay", "p2", "d", "1001", "s1", "u1", "r1", "10", "{\"deviceId\":\"dev-9\"}");
		event = query(server.take(10000));
		assertEquals("dev-9", event.get("deviceId"));
		assertEquals(md5("paydev-91001EVENT_KEY_SALT_PLACEHOLDER"), event.get("key"));

		plugin.eventNodeCollection("pay", "p2", "d", "T3", "s1", "u1", "r1", "10", null);
		// A gameId that is not an int is refused with only a log line and no request.
		assertTrue(logged("BasePluginInterface", "Please make sure gameId and roleLevel are int type!"));
	}

	private static Map<String, String> query(GameServer.Request request) {
		// Only GET requests to /eventServlet pass; the query is split on & and each pair at its
		// first =, without decoding, which keeps eventDesc as first+login.
		assertTrue(request.uri, request.method.equals("GET") && request.uri.startsWith("/eventServlet?"));
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : request.uri.substring("/eventServlet?".length()).split("&")) {
			params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		return params;
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		// %032x prints the digest as unsigned lowercase hex padded to 32 digits, so leading zero
		// bytes are kept.
		return String.format("%032x", new BigInteger(1, digest));
	}

	@Test
	public void getAdIdReadsAssetOrGivesEmpty() {
		assertEquals("t3vn", BasePluginInterface.getAdId(activity));
		assertEquals("", BasePluginInterface.getAdId(null));
	}

	@Test
	public void checkSendsDeviceFactsToUnity() throws Exception {
		plugin.init("1001");
		// Taking init's request lets init finish; its onSdkInitFinish is Unity message 0, so the
		// check result is message 1.
		server.take(10000);
		plugin.check(5, "boot");
		// check answers on a new thread, so the test waits for the second message.
		await(() -> unity().size() == 2);
		assertTrue(unity().get(1).startsWith("onCheckFinish("));
		JSONObject device = body(unity().get(1));
		assertEquals(5, device.getInt("type"));
		assertEquals("boot", device.getString("extra"));
		assertEquals(Utils.id(activity), device.getString("deviceId"));
	}

	@Test
	public void getMeteDataByKeyGivesTextWithoutLeadingTag() {
		Bundle metaData = new Bundle();
		metaData.putString("LK_CHANNEL", "<a>123");
		metaData.putInt("LK_LEVEL", 7);
		// Robolectric's package info is edited in place to give the app this meta-data.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData = metaData;
		// A leading tag such as <a> is stripped, so <a>123 gives 123; an int comes back as text,
		// and a missing key as an empty string.
		assertEquals("123", BasePlatformState.getMeteDataByKey(activity, "LK_CHANNEL"));
		assertEquals("7", BasePlatformState.getMeteDataByKey(activity, "LK_LEVEL"));
		assertEquals("", BasePlatformState.getMeteDataByKey(activity, "LK_NONE"));
	}

	@Test
	public void uncaughtExceptionWritesReportThenGoesToPreviousHandler() throws Exception {
		List<Throwable> previous = new ArrayList<Throwable>();
		// Installed first, so the setMessageObjName call below puts CrashHandler in front of it
		// and keeps it as the previous handler.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.add(e));
		new PluginInterface().setMessageObjName(RECEIVER);
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		crashing.start();
		// join returns only after the handler chain has finished with the thread's exception.
		crashing.join();

		assertEquals("boom", previous.get(0).getMessage());
		File[] reports = activity.getFilesDir().listFiles((dir, name) -> name.startsWith("crash-"));
		String report = new String(Files.readAllBytes(reports[0].toPath()), "UTF-8");
		// No version was given, so it prints as null; Robolectric reports manufacturer and model
		// as robolectric, with release 15.
		assertTrue(report, report.startsWith("version=null\ndevice=robolectric robolectric Android 15"));
		assertTrue(report, report.contains("IllegalStateException: boom"));
	}

	@Test
	public void unityCallbacksReachReceiverAndAreDroppedWithoutOne() {
		PlatformState platform = PlatformState.getInstance();
		platform.onIDBind("{\"bind\":1}");
		platform.onRegisterFinish();
		platform.onPrePayFinish("{\"money\":10}");
		platform.onLoginCancel();
		platform.onLeavePlatform();
		// onRegisterFinish sends 1, and the callbacks without an argument send {}.
		assertEquals(List.of("onIDBind({\"bind\":1})", "onRegisterFinish(1)", "onPrePayFinish({\"money\":10})",
				"onLoginCancel({})", "onLeavePlatform({})"), unity());

		// With no receiver named, the message is dropped and only logged.
		platform.setMessageObjName(null);
		platform.onLeavePlatform();
		assertEquals(5, unity().size());
		assertTrue(logged("BasePlatformState", "game object is null, send message failed !"));
	}
}
