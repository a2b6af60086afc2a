/*
 * Passes messages to android.util.Log at verbose or debug level.
 */
package valrarix._engine30;

import android.util.Log;

import java.util.Locale;

/** The engine's log, written under one tag. */
public class SysLog {
	public static final String TAG = "Engine";

	public static void writeV(String message) {
		Log.v(TAG, message);
	}

	public static void writeD(String message) {
		Log.d(TAG, message);
	}

	/**
	 * The US locale keeps decimal points the same whatever the device's language.
	 */
	public static void writeD(String format, Object... args) {
		Log.d(TAG, String.format(Locale.US, format, args));
	}
}
