/*
 * Gives a device id and collects device facts for Unity. id prefers ANDROID_ID and otherwise
 * reads, or creates and saves, a random UUID in a private file, so the fallback id stays the same
 * across calls while that file survives. check builds a JSON object of device facts on a new
 * thread and hands it to a listener, or else sends it as onCheckFinish to the Unity object named
 * by an earlier init call.
 */
package com.lk.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工具类：设备ID与设备检测.
 */
public class Utils {

	private static final String TAG = "Utils";
	private static final String DEVICE_ID_FILE = "lk-device-id";
	private static final String ON_CHECK_FINISH = "onCheckFinish";

	// 接收检测结果的Unity对象名
	private static String mMessageObjName;

	/** 检测结果回调. */
	public interface CheckListener {
		void onFinish(String data);
	}

	public static void init(String messageObjName) {
		mMessageObjName = messageObjName;
	}

	/** 设备ID：ANDROID_ID，没有时为保存在私有文件中的随机UUID. */
	public static String id(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(id)) {
			return id;
		}
		File file = new File(context.getFilesDir(), DEVICE_ID_FILE);
		try {
			if (file.exists()) {
				try (FileInputStream in = new FileInputStream(file)) {
					// The stored text is returned as the id without any check of its content.
					return new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			id = UUID.randomUUID().toString();
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(id.getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			Log.d(TAG, "device id file: " + e);
			// When the write fails after a UUID was made, that unsaved UUID is returned, so a
			// later call makes a different one.
			if (id == null) {
				id = UUID.randomUUID().toString();
			}
		}
		return id;
	}

	/** 在新线程中收集设备信息，交给listener；没有listener时发送给Unity. */
	public static void check(final Activity activity, final int type, final String extra, final CheckListener listener) {
		// The result arrives later and on this new thread, not on the caller's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				try {
					json.put("deviceId", id(activity));
					json.put("model", Build.MODEL);
					json.put("manufacturer", Build.MANUFACTURER);
					json.put("osVersion", Build.VERSION.RELEASE);
					json.put("sdkInt", Build.VERSION.SDK_INT);
					json.put("package", activity.getPackageName());
					json.put("type", type);
					if (extra != null) {
						json.put("extra", extra);
					}
				} catch (JSONException e) {
					Log.d(TAG, "check json error: " + e.getMessage());
				}
				String data = json.toString();
				// A listener takes precedence over Unity; with neither, the result is only logged
				// and lost.
				if (listener != null) {
					listener.onFinish(data);
				} else if (mMessageObjName != null) {
					UnityPlayer.UnitySendMessage(mMessageObjName, ON_CHECK_FINISH, data);
				} else {
					Log.d(TAG, "game object is null, send check result failed !");
				}
			}
		}).start();
	}
}
