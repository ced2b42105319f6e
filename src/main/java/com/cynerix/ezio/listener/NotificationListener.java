/*
 * Receives broadcasts whose "application" extra names an app package, and has NDeviceManager send
 * a message alert to the device when NotificationManager has that package switched on.
 */
package com.cynerix.ezio.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cynerix.ezio.manager.NDeviceManager;
import com.cynerix.ezio.manager.NotificationManager;

public class NotificationListener extends BroadcastReceiver {

	public static final String TAG = "NotificationListener";
	private Context context;

    @Override
	public void onReceive(Context context, Intent intent) {
    	// This is null if the broadcast lacks the extra.
    	String appName = intent.getStringExtra("application");
    	
    	boolean isOn = NotificationManager.getInstance().getIsOnByPackageName(appName); 
    	
    	if(isOn)
    		NDeviceManager.getInstance().writeMessageAlert();
    }

	public void setUp(Context context) {
		this.context = context;		
	}
}
