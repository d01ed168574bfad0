/*
 * Checks under Robolectric that MainActivity becomes Unity's current activity, creates the static
 * Soha SDK object, and forwards pause, new intent, resume, activity result and destroy to it in
 * order, as read back from the SohaSDK log tag.
 */
package com.lk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** The launcher starts Unity's activity, makes the Soha SDK and forwards its lifecycle to it. */
	@Test
	public void startsAndForwardsLifecycleToSohaSdk() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		assertSame(activity, UnityPlayer.currentActivity);
		assertNotNull(MainActivity.mSohaSDK);

		// Clearing here drops the calls logged during setup, so the expected list starts at the
		// first pause.
		ShadowLog.clear();
		controller.pause();
		controller.newIntent(new Intent().putExtra("vcc.com.sohagame.EXTRA_TOKEN", "token"));
		controller.resume();
		activity.onActivityResult(7, Activity.RESULT_OK, null);
		controller.pause().stop().destroy();

		// Each pause is followed by hiding the Mysoha button, and -1 is Activity.RESULT_OK as the
		// stub logs it.
		assertEquals(Arrays.asList("onPause", "hideMysohaButton", "onNewIntent", "onResume",
				"onActivityResult 7 -1", "onPause", "hideMysohaButton", "onDestroy"), sdkCalls());
		assertEquals("accesstoken received=true", ShadowLog.getLogsForTag("stk").get(0).msg);
	}

	private static List<String> sdkCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SohaSDK")) {
			// The logged intent text varies, so only its prefix is compared.
			calls.add(item.msg.startsWith("onNewIntent") ? "onNewIntent" : item.msg);
		}
		return calls;
	}
}
