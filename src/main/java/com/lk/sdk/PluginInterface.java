/*
 * Hands each Unity call on to the PlatformState singleton; init, login, logout and userCenter
 * ignore their info argument, and pay passes on only the amount and the info string.
 */
package com.lk.sdk;

import android.util.Log;

/**
 * Unity调用的接口实现，将各个方法转交给PlatformState.
 */
public class PluginInterface extends BasePluginInterface<PlatformState> {

	private static final String TAG = "PluginInterface";

	@Override
	public void onInit(String info) {
		PlatformState.getInstance().init();
	}

	@Override
	public void login(String info) {
		PlatformState.getInstance().login();
	}

	@Override
	public void logout(String info) {
		PlatformState.getInstance().logout();
	}

	@Override
	public void pay(String money, String info, String serverName, String roleId, String rolename,
			String zoneId, String rolelevel, String remainGold, String orderId) {
		// The server, role, zone, level, gold and order arguments go no further than this method.
		PlatformState.getInstance().pay(money, info);
	}

	@Override
	public void userCenter(String info) {
		PlatformState.getInstance().onUserCenter();
	}

	/** SohaSDK由MainActivity.onDestroy释放. */
	@Override
	public void deinit() {
		Log.d(TAG, "call deinit method");
	}
}
