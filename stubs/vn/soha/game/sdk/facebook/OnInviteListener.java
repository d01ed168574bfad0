// Stand-in for the Soha game SDK's Facebook invite listener (not rebuilt).
package vn.soha.game.sdk.facebook;

public interface OnInviteListener {
	void onCancel();

	void onComplete(int countInviteSuccess);

	void onException(Throwable throwable);

	void onFail(String reason);
}
