/*
 * Turns each SMS_RECEIVED broadcast into a message alert on the device through the NDeviceManager
 * singleton. The intent's contents are never read, so every message gives the same alert.
 */
package com.cynerix.ezio.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cynerix.ezio.manager.NDeviceManager;
import com.cynerix.ezio.util.DLog;

/**
 * Registered by CallMonitorService for SMS_RECEIVED: every incoming SMS writes the message alert.
 */
public class SMSListener extends BroadcastReceiver {

	public static final String TAG = "SMSListener";
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		DLog.e(TAG, "onReceive");
		NDeviceManager.getInstance().writeMessageAlert();
	}

	public void setUp(Context context) {
		this.context = context;
	}
}
