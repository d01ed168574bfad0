// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt): it keeps the current
// activity and logs each message sent to a Unity object under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static Activity currentActivity;

	/**
	 * Only logs, under tag "Unity", whereas Unity calls the named object's method.
	 */
	public static void UnitySendMessage(String obj, String method, String msg) {
		Log.i("Unity", obj + "." + method + "(" + msg + ")");
	}
}
