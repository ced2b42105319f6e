/*
 * Shows a modal alert built from string resources, with one OK button whose null listener only
 * dismisses it.
 */
package com.cynerix.ezio;

import android.app.AlertDialog;
import android.content.Context;

public class UIUtils {

	public static void showAlert(int titleId, int messageId, Context context) {
		new AlertDialog.Builder(context).setTitle(titleId).setMessage(messageId)
				.setPositiveButton(R.string.ok, null).show();
	}
}
