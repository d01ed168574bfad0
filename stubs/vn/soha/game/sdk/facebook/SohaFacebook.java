// Stand-in for the Soha game SDK's Facebook share (not rebuilt): each share and the invite is
// answered at once through the listener it is given, and logged.
package vn.soha.game.sdk.facebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

public class SohaFacebook {

	private static final String TAG = "SohaFacebook";

	private static SohaFacebook instance;
	private int postCount;

	public interface OnPublishListener {
		void onRunning();

		void onException(Throwable e);

		void onFail(String reason);

		void onComplete(String postId);
	}

	public static SohaFacebook getInstance(Activity activity) {
		if (instance == null) {
			instance = new SohaFacebook();
		}
		return instance;
	}

	public void shareText(Activity activity, String message, OnPublishListener listener) {
		publish("text " + message, message == null || message.isEmpty() ? "empty message" : null, listener);
	}

	public void sharePhoto(Activity activity, Bitmap photo, String caption, OnPublishListener listener) {
		publish("photo " + caption, photo == null ? "no photo" : null, listener);
	}

	public void shareScreenshot(Activity activity, String gameId, OnPublishListener listener) {
		publish("screenshot of game " + gameId, null, listener);
	}

	public void inviteFriends(OnInviteListener listener) {
		Log.d(TAG, "inviteFriends");
		listener.onComplete(0);
	}

	private void publish(String what, String failure, OnPublishListener listener) {
		Log.d(TAG, "share " + what);
		listener.onRunning();
		if (failure != null) {
			listener.onFail(failure);
		} else {
			listener.onComplete("post-" + (++postCount));
		}
	}
}
