/*
 * Sends one SMS-category new alert to the proximity service through a short-lived binding. setUp
 * must supply the context before sendMessage is called. sendMessage binds, and onServiceConnected
 * keeps the binder. A second later, the handler writes the alert and releases the binding.
 */
package com.cynerix.ezio.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.cynerix.ezio.util.DLog;

import no.nordicsemi.android.nrftoolbox.proximity.ProximityService;

public class NewDeviceManager {

	public static final String TAG = "DeviceManager";
	private static NewDeviceManager instance;

	public static synchronized NewDeviceManager getInstance() {
		if (instance == null) {
			instance = new NewDeviceManager();
		}
		return instance;
	}

	private Context context = null;

	public void setUp(Context context) {
		this.context = context;
	}

	private Handler handler = new Handler();

	public void sendMessage(String messageCode) {
		Intent bindIntent = new Intent(context, ProximityService.class);
		// BIND_AUTO_CREATE creates the service if it is not running. NDeviceManager's flag-0 binds
		// only attach to a service that is already running.
		context.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);				
	}

	public ProximityService.ProximityBinder binder;
	
	public ProximityService mService = null;
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			DLog.e(TAG, "onServiceConnected(A)");
			binder = (ProximityService.ProximityBinder) rawBinder;
			// The write and the unbind wait 1000 ms on the handler, which runs on the looper of
			// the thread that built this singleton.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					DLog.e(TAG, "onServiceConnected(B)");						
					binder.writeNewAlert(DeviceManager.CATEGORY_ID_SMS);//메세지 on
					// An explicit unbind does not trigger onServiceDisconnected, so binder keeps
					// its last value after this.
					context.unbindService(mServiceConnection);
				}
			}, 1000);
			
		}

		public void onServiceDisconnected(ComponentName classname) {
			DLog.e(TAG, "onServiceDisconnected(A)");			
			binder = null;
		}

	};

}
