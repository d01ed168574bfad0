package com.lk.sdk;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import vn.soha.game.sdk.SohaSDK;

/**
 * Unity's part, played once: starts the game's activity and the game-server stand-in, then calls the
 * plug-in as Unity's C# does. Every message Unity receives shows in the log (tag "Unity").
 * Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void playAsUnity() throws Exception {
		// Prints every log line to the console, so each Unity message can be seen.
		ShadowLog.stream = System.out;
		Robolectric.buildActivity(MainActivity.class).setup();
		GameServer server = GameServer.start();
		SohaSDK.signInAs("player1");

		PluginInterface plugin = new PluginInterface();
		plugin.setMessageObjName("SdkReceiver");
		plugin.init("{\"gameId\":\"1001\"}");
		// Waits for the device check to reach the server before going on.
		server.take(10000);
		plugin.login(null);
		PlatformState.getInstance().enterGame("1", "{\"roleId\":\"1001\"}");
		// payNextOrder is not called, so this order answers unpaid and Unity gets status 1.
		plugin.pay("20000", "1:1001:player1", "S1", "1001", "Hero", "1", "10", "0", "c1");
		plugin.userCenter(null);
		plugin.logout(null);
		plugin.deinit();
	}
}
