/*
 * Forwards SDK events to a Unity game object as string messages, each built by a final callback
 * method and sent through one private sender. The target object name is stored by
 * setMessageObjName and must be set before any callback, or messages are only logged and dropped.
 * Subclasses supply the platform, visitor and version values by overriding getPlatform, getVisitor
 * and getSdkVersion. Static helpers read manifest meta-data, build query URLs, fire background GET
 * requests and compute MD5 hex strings.
 */
package com.lk.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 抽象类：统一向Unity发送回调消息，具体平台由子类实现。
 */
public abstract class  BasePlatformState {

	private final static String TAG = "BasePlatformState";
	private final static Boolean isLOG = true;

	private final String versionCode = "100001";
	/**
	 * Holds the music flag from the last onInitFinish call, "1" or "0", and is overwritten on each
	 * call.
	 */
	private String isMusicOn ="1";

	// 接收消息的Unity对象名
	private String m_gameObjectName;

	// 设置接收消息的Unity对象名
	public final void setMessageObjName(String name) {
		this.m_gameObjectName = name;
	}

	public final String getGameObjName() {
		return m_gameObjectName;
	}


	/*******************************
	 * Unity接收消息的方法名
	 *******************************
	 */
	private final static String ON_BIND_FINISH = "onIDBind";
	private final static String ON_LOGIN_FAILED = "onLoginFailed";
	private final static String ON_LOGIN_FINISH = "onLoginFinish";
	private final static String ON_PAY_FINISH = "onPayFinish";
	private final static String ON_PRE_PAY_FINISH = "onPrePayFinish";
	private final static String ON_SDK_INIT_FINISH = "onSdkInitFinish";
	private final static String ON_LOGOUT_FINISH = "onLogoutFinish";
	private final static String ON_REGISTER_FINISH = "onRegisterFinish";
	private final static String ON_LEAVE_PLATFORM_FINISH = "onLeavePlatform";
	private final static String ON_LOGIN_CANCEL = "onLoginCancel";
	private final static String ON_USERCENTER_FINISH = "onUserCenter";

	public enum MUSIC_STATUS {
			ON,
			OFF,
	}

	/**
	 * Placeholders are filled in order: status, platform, isregister, isMusic and sdkVersionCode.
	 * String.format writes a null platform as the text null.
	 */
	private final static String INIT_MSG = "{\"status\":\"%s\", \"platform\":\"%s\", \"isregister\":\"%s\", \"isMusic\":\"%s\", \"sdkVersionCode\":\"%s\"}";
	private final static String PAY_MSG = "{\"status\":\"%s\"}";


	/**
	 * 发送消息到unity
	 * @param method Unity端接收的方法名
	 * @param message 消息内容
     */
	private final void sendMessage2Unity(String method, String message) {

		// Null becomes "{}", so callbacks that pass getPlatform(), which returns null unless
		// overridden, still send a JSON object.
		if (message == null) {
			message = "{}";
		}

		if (isLOG) {
			Log.d(TAG, "m_gameObjectName =" + m_gameObjectName);
			Log.d(TAG, "func =" + method);
			// 登录消息含token，不写入日志
			if (ON_LOGIN_FINISH.equals(method)) {
				Log.d(TAG, "msg =<hidden>");
			} else {
				Log.d(TAG, "msg =" + message);
			}
		}
		// Without a name set through setMessageObjName, the message is not delivered and only a
		// log line records it.
		if (m_gameObjectName != null) {
			UnityPlayer.UnitySendMessage(m_gameObjectName, method, message);
		}else{
			Log.d(TAG, "game object is null, send message failed !");
		}
	}

	/**
	 * 初始化结束，通知Unity
	 */
	public final void onInitFinish() {
		onInitFinish(MUSIC_STATUS.ON);     // 默认音乐开启
	}

	public final  void onInitFinish( MUSIC_STATUS isMusic) {
		if (isLOG) {
			Log.d(TAG, "初始化开始");
		}

		String status = "0"; // 成功
		String isRegister = getVisitor();

		// A null status falls to the else branch, so anything other than OFF reports music as on.
		if(isMusic == MUSIC_STATUS.OFF) {
			isMusicOn = "0";
		} else {
			isMusicOn = "1";
		}

		String msg = String.format(INIT_MSG, status, getPlatform(), isRegister, isMusicOn, versionCode);
		sendMessage2Unity(ON_SDK_INIT_FINISH, msg);
	}

	/***
	 * 绑定帐号
	 * @param msg	Json数据
     */
	public final void onIDBind(String msg) {
		if (isLOG) {
			Log.d(TAG, "绑定帐号");
		}
		sendMessage2Unity(ON_BIND_FINISH,msg);
	}

	/********************************************************************************************
	 * 登录
	 ********************************************************************************************/

	@SuppressLint("DefaultLocale")
	public final void onLoginFinish(String userName,String token) {
		// Null inputs become empty strings, so the uid and token keys are still present in the
		// JSON.
		userName = userName == null ? "" : userName;
		token = token == null ? "" : token;
		/****
		 * 1.Uid
		 * 2.Token
		 * 3.TimeStamp
		 */

		JSONObject obj = new JSONObject();
		try {
			obj.put("uid", userName);
			obj.put("token", token);
			// This is seconds as text; for example, 12345678 ms gives "12345".
			obj.put("time_stamp",String.valueOf((int) (System.currentTimeMillis() / 1000)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		String json = obj.toString();
		if (isLOG) {
			Log.d(TAG, "onLoginFinish---uid=" + userName);
		}
		sendMessage2Unity(ON_LOGIN_FINISH, json);
	}

	/**
	 *	登录取消
	 */
	public final void onLoginCancel(){
		if (isLOG) {
			Log.d(TAG, "-----onLoginCancel---");
		}
		sendMessage2Unity(ON_LOGIN_CANCEL,getPlatform());
	}

	/**
	 *	登录失败
	 */
	public final void onLoginFailed(){
		if (isLOG) {
			Log.d(TAG, "-----onLoginFailed---");
		}
		sendMessage2Unity(ON_LOGIN_FAILED,getPlatform());
	}

	/**
	 * 发送注册
	 */
	public final  void onRegisterFinish() {
		if (isLOG) {
			Log.d(TAG, "发送注册账号信息");
		}
		// Unity receives the bare string "1", not JSON.
		sendMessage2Unity(ON_REGISTER_FINISH, "1");
	}

	/**
	 * 预支付结束，将订单信息发送给Unity
	 *
	 * @param info -准备充值的订单信息
	 */
	public final void onPrePayFinish(String info) {
		if (isLOG) {
			Log.d(TAG, "-----onProPayFinish-----" + info);
		}
		// The order info is passed on unchanged; a null value arrives in Unity as "{}".
		sendMessage2Unity(ON_PRE_PAY_FINISH, info);
	}

	/**
	 * Unity 回调充值完成
	 */
	public final void onPayFinish(PAY_STATUS status) {
		// {"status":"0"} 0-成功 , 1-失败 , -1 -取消
		String payStatus = "0"; // 默认成功
		// Only FAILED and CANCEL change the default, so SUCCESS and null both send "0". For
		// example, CANCEL yields {"status":"-1"}.
		if (status == PAY_STATUS.FAILED) {
			payStatus = "1";
		}else if ( status == PAY_STATUS.CANCEL){
			payStatus = "-1";
		}
		if (isLOG) {
            Log.d(TAG, "-----onPayFinish---" +payStatus);
		}

		String msg = String.format(PAY_MSG, payStatus);

		sendMessage2Unity(ON_PAY_FINISH, msg);

	}


	public enum PAY_STATUS {
		SUCCESS,
		FAILED,
		CANCEL,
	}


	/**
	 * 离开平台
	 */
	public final void onLeavePlatform() {
		if (isLOG) {
			Log.d(TAG, "-----onLeavePlatform---");
		}
		sendMessage2Unity(ON_LEAVE_PLATFORM_FINISH, getPlatform());
	}

	/**
	 * 用户中心
	 */
	public final void onUserCenter(){
		sendMessage2Unity(ON_USERCENTER_FINISH, getPlatform());
	}

	/**
	 * 注销结束
	 */
	public final void onLogoutFinish() {
		if (isLOG) {
			Log.d(TAG, "-----onLogoutFinish---");
		}
		sendMessage2Unity(ON_LOGOUT_FINISH, getPlatform());
	}

	/**
	 * 获取meta-data参数，找不到时返回空串
	 */
	public static String getMeteDataByKey(Context mContext,String metaKey) {
		String metaValue = "";
		try {
			// A NameNotFoundException is caught and keeps the empty default, and a missing bundle
			// or key also returns "".
			ApplicationInfo info =mContext.getApplicationContext().getPackageManager().getApplicationInfo(mContext.getPackageName(),PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				Object tmp = info.metaData.get(metaKey);
				if (tmp != null) {
					String v = tmp.toString();
					// A leading "<a>" is cut off, so "<a>123" becomes "123". Non-string meta-data
					// values such as numbers are turned into text by toString.
					if (v.startsWith("<a>")) {
						v = v.substring(3);
					}
					metaValue = v;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return metaValue;
	}

	@Deprecated
	public  String getPlatform() {
		// Subclasses override this method. The base null makes the cancel, failure, leave,
		// user-centre and logout messages arrive as "{}".
		return null;
	}

	/**
	 * 初始化消息中isregister字段的值，默认为1
	 */
	public String getVisitor() {
		return "1";
	}

	/**
	 * 获取sdk版本号
	 */
	public String getSdkVersion() {
		return null;
	}

	/**
	 * 在新线程中发送GET请求
	 */
	public static void getRequest(final String url) {
		Log.d(TAG, "url=" + url);
		// The request runs on a new thread and the method returns at once. Callers get no result,
		// because the body is only logged for a 200 status and errors are only printed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					/** 设置连接超时和 Socket 超时 */
					HttpParams httpParameters = httpClient.getParams();
					// Connecting and waiting for data are each limited to 15 seconds.
					HttpConnectionParams.setConnectionTimeout(httpParameters,15 * 1000);
					HttpConnectionParams.setSoTimeout(httpParameters, 15 * 1000);

					// 请求HttpRequest
					HttpGet getRequest = new HttpGet(url);
					// 取得HttpResponse
					HttpResponse httpResponse = httpClient.execute(getRequest);
					int stateCode = httpResponse.getStatusLine().getStatusCode();
					Log.d(TAG, "========" + stateCode + "=========");
					// 请求成功
					if (stateCode == HttpStatus.SC_OK) {
						String strResult = EntityUtils.toString(httpResponse.getEntity());
						Log.d(TAG, "result=" + strResult);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Each call creates its own client, and shutting it down here releases its
					// connections whether the request succeeded or threw.
					httpClient.getConnectionManager().shutdown();
				}

			}
		}).start();
	}

	/**
	 * 格式化url及参数
	 */
	public static String getUrl(String url, Hashtable<String, Object> params) {
		StringBuffer buf = new StringBuffer();
		// For example, url "api" with params {a=1} gives "api?a=1", while an empty table leaves
		// just "api?".
		if (url.contains("?")) {
			buf.append(url);
		} else {
			buf.append(url + "?");
		}
		buf.append(formatParams(params));
		return buf.toString();
	}


	/**
	 * 格式化参数键值对
	 */
	private static String formatParams(Hashtable<String, Object> params) {
		// Pairs follow Hashtable key order, not insertion order, and each value is joined using
		// its toString text as given.
		Iterator<String> keys = params.keySet().iterator();
		StringBuffer buffer = new StringBuffer();
		while (keys.hasNext()) {
			String key = keys.next();
			// The buffer is empty only before the first pair, so every later pair is prefixed with
			// "&".
			if (TextUtils.isEmpty(buffer)) {
				buffer.append(key + "=" + params.get(key));
			} else {
				buffer.append("&" + key + "=" + params.get(key));
			}
		}
		return buffer.toString();
	}

	/**
	 * Hashes a string with MD5 and renders the 16-byte digest as 32 lowercase hex characters.
	 */
	static class MD5{
		private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

		public static final String getMD5(String s) {
			return getHash(s);
		}

		public static String getHash(String uri) {
			try {
				MessageDigest mDigest = MessageDigest.getInstance("MD5");
				// getBytes uses the platform default charset, so non-ASCII input is hashed
				// according to that encoding.
				mDigest.update(uri.getBytes());
				byte[] d = mDigest.digest();
				// If MD5 is unavailable, the exception is printed and the input string is returned
				// unchanged.
				uri = toHexString(d);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			return uri;
		}

		public static String toHexString(byte[] b) {
			StringBuilder sb = new StringBuilder(b.length * 2);
			for (int i = 0; i<b.length;i++) {
				// Masking before the shift drops sign extension. For example, byte 0xAB (-85)
				// gives a high nibble of 10, which becomes 'a', and a low nibble of 11, which
				// becomes 'b'.
				sb.append(HEX_DIGITS[(b[i]&0xf0)>>>4]);
				sb.append(HEX_DIGITS[b[i]&0x0f]);
			}
			return sb.toString();
		}
	}
}
