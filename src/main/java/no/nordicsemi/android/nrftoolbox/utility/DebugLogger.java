/*
 * Static d and w pass tag and text to android.util.Log.d and Log.w, each guarded by the app's
 * BuildConfig.DEBUG flag.
 */
package no.nordicsemi.android.nrftoolbox.utility;

import android.util.Log;

import com.cynerix.ezio.BuildConfig;

/**
 * Logs only in debug builds.
 */
public class DebugLogger {

	public static void d(String tag, String text) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, text);
		}
	}

	public static void w(String tag, String text) {
		if (BuildConfig.DEBUG) {
			Log.w(tag, text);
		}
	}
}
