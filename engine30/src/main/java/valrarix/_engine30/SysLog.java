/*
 * Sends debug and verbose messages to the Android log under one fixed tag, so all engine output
 * filters together.
 */
package valrarix._engine30;

import android.util.Log;

//============================================================================================================
// SysLog
//============================================================================================================
public final class SysLog {
	private static final String TAG = "engine30";

	public static void writeD(String message) {
		Log.d(TAG, message);
	}

	public static void writeV(String message) {
		Log.v(TAG, message);
	}
}
