/*
 * Logs at error level through android.util.Log only when BuildConfig.DEBUG is true, so release
 * builds write nothing.
 */
package com.cynerix.ezio.util;

import android.util.Log;

import com.cynerix.ezio.BuildConfig;

/**
 * Debug log: writes to the error log only in debug builds.
 */
public class DLog {

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, msg);
		}
	}
}
