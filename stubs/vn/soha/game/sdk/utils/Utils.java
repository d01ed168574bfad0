// Stand-in for the Soha game SDK's utils (not rebuilt): toast shows a real Android toast.
package vn.soha.game.sdk.utils;

import android.content.Context;
import android.widget.Toast;

public class Utils {

	public static void toast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
