/*
 * Starts the app's managers once with a context: the proximity device manager, the BLE device
 * service (started, then bound), the notification switches and location updates.
 */
package com.cynerix.ezio.manager;

import android.content.Context;

public class Session {

	public static final String TAG = "Session";
	private static Session instance;

	public static synchronized Session getInstance() {
		if (instance == null) {
			instance = new Session();
		}
		return instance;
	}

	public String bleVersion;
	Context context;

	public void setUp(Context context) {

		// Because context stays set, later calls with another context do nothing.
		if (this.context == null) {
			this.context = context;

			//여기서 초기화  항목 
			
			NDeviceManager.getInstance().setUp(context);

			DeviceManager.getInstance().setUp(context);
			DeviceManager.getInstance().startBleService();
			DeviceManager.getInstance().bindService();

			NotificationManager.getInstance().setUp(context);

			HostLocationManager.getInstance().setApplicationContext(context);
			HostLocationManager.getInstance().start();
		}
	}

}
