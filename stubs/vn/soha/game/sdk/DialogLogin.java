// Stand-in for the Soha game SDK's sign-in dialog (not rebuilt): its listener types only.
package vn.soha.game.sdk;

public class DialogLogin {

	public interface OnLoginListener {
		void onLoginSuccessful(String userId, String accessToken);

		void onLoginFailed();
	}

	public interface OnLogoutListener {
		void onLogoutSuccessful();
	}
}
