package proj.unions.general;

import android.util.Log;

/**
 * The game shell's debug log, under the tag "unions".
 */
public class L {
	public static final String TAG = "unions";

	public static void d(String msg) {
		// String.valueOf logs a null message as "null".
		Log.d(TAG, String.valueOf(msg));
	}
}
