// Stand-in for the Soha game SDK's payment dialog (billing, not rebuilt): its listener types only.
package vn.soha.game.sdk;

public class DialogPayment {

	public interface OnPayServerSideListener {
		void onPaySuccessful(String orderId, OnTransactInGameListener transactListener);

		void onPayFailed();

		void onDismissDialog();
	}

	public interface OnTransactInGameListener {
		void onFinished(String orderId);
	}
}
