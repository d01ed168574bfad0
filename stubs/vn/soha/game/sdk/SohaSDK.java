// Stand-in for the Soha game SDK (sign-in, billing and the Mysoha button; not rebuilt): only the
// members the project calls. Sign-in fails unless signInAs has named the account first; payment
// answers unpaid unless payNextOrder has set the next order paid. Everything else is logged.
package vn.soha.game.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

public class SohaSDK {

	private static final String TAG = "SohaSDK";

	private static String signedInAccount;
	private static boolean nextOrderPaid;
	private static int orderCount;

	public SohaSDK(Activity activity) {
		Log.d(TAG, "created for " + activity.getClass().getName());
	}

	/** Names the account that the next sign-ins succeed with; null makes them fail. */
	public static void signInAs(String userId) {
		signedInAccount = userId;
	}

	/** Makes the next order paid; every other order stays unpaid. */
	public static void payNextOrder() {
		nextOrderPaid = true;
	}

	public void login(DialogLogin.OnLoginListener listener) {
		Log.d(TAG, "login");
		if (signedInAccount == null) {
			listener.onLoginFailed();
		} else {
			listener.onLoginSuccessful(signedInAccount, UUID.randomUUID().toString());
		}
	}

	public void logout(DialogLogin.OnLogoutListener listener) {
		Log.d(TAG, "logout");
		listener.onLogoutSuccessful();
	}

	public void pay(DialogPayment.OnPayServerSideListener listener) {
		boolean paid = nextOrderPaid;
		nextOrderPaid = false;
		Log.d(TAG, "pay paid=" + paid);
		if (!paid) {
			listener.onPayFailed();
			return;
		}
		final String orderId = "order-" + (++orderCount);
		listener.onPaySuccessful(orderId, new DialogPayment.OnTransactInGameListener() {
			@Override
			public void onFinished(String finishedOrderId) {
				Log.d(TAG, "order finished " + finishedOrderId);
			}
		});
	}

	public void setUserConfig(String serverId, String roleId) {
		Log.d(TAG, "setUserConfig serverId=" + serverId + " roleId=" + roleId);
	}

	public static void showMysohaButton(Activity activity) {
		Log.d(TAG, "showMysohaButton");
	}

	public static void hideMysohaButton() {
		Log.d(TAG, "hideMysohaButton");
	}

	public void onResume() {
		Log.d(TAG, "onResume");
	}

	public void onPause() {
		Log.d(TAG, "onPause");
	}

	public void onDestroy() {
		Log.d(TAG, "onDestroy");
	}

	public void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent " + intent);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
	}
}
