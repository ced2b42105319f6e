/*
 * Hosts a ProximityManager for the service's lifetime and offers its operations to bound clients
 * through ProximityBinder. The base BleProfileService calls onConnect and onDisconnect, which
 * forward to the manager, while the manager's results come back through the
 * ProximityManagerCallbacks methods of this service; the model number is turned into a local
 * broadcast. The manager exists from onCreate until onDestroy closes its connection.
 */
package no.nordicsemi.android.nrftoolbox.proximity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cynerix.ezio.util.DLog;

import no.nordicsemi.android.nrftoolbox.profile.BleProfileService;

/**
 * Holds the connection to the proximity device for the control screen, NDeviceManager and the
 * call and message alerts.
 */
public class ProximityService extends BleProfileService implements ProximityManagerCallbacks {
	private static final String TAG = "ProximityService";

	public static final String BROADCAST_MODEL_NO_READ = "com.cynerix.BROADCAST_MODEL_NO_READ";
	public static final String EXTRA_MODEL_NO_READ = "com.cynerix.EXTRA_MODEL_NO_READ";

	private ProximityManager mProximityManager;
	private final ProximityBinder mBinder = new ProximityBinder();

	public class ProximityBinder extends LocalBinder {
		/**
		 * categoryId 3 is a call, 5 a message.
		 */
		public void writeNewAlert(int categoryId) {
			mProximityManager.writeNewAlert(categoryId);
		}

		/**
		 * Reads the model number; it comes back as BROADCAST_MODEL_NO_READ.
		 */
		public void getDeviceInfo() {
			mProximityManager.readModelNumber();
		}

		public void readBatteryLevel() {
			mProximityManager.readBatteryLevel();
		}

		public void readRemoteRssi() {
			mProximityManager.readRssi();
		}

		public void startImmediateAlert() {
			mProximityManager.writeImmediateAlert(true);
		}

		public void stopImmediateAlert() {
			mProximityManager.writeImmediateAlert(false);
		}

		/**
		 * Writes the stored watch alert level to the device's link loss alert level.
		 */
		public void updateDeviceAlertLevel() {
			// The level is read from preferences at each call, so a changed preference reaches the
			// device only when this is called again.
			mProximityManager.writeLinklossAlertLevel(getAlertLevel());
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mProximityManager = new ProximityManager(this);
		// Registering this service routes every manager callback, including connection changes and
		// errors, to this object.
		mProximityManager.setGattCallbacks(this);
	}

	@Override
	public void onDestroy() {
		// Closing before super.onDestroy releases the GATT handle while the service is still
		// intact.
		mProximityManager.close();

		super.onDestroy();
	}

	@Override
	protected LocalBinder getBinder() {
		return mBinder;
	}

	@Override
	protected void onConnect(BluetoothDevice device) {
		mProximityManager.connect(device);
	}

	@Override
	protected void onDisconnect() {
		mProximityManager.disconnect();
	}

	/**
	 * 0 off, 1 low, 2 high, as the watch radio buttons store it. Defaults to 2.
	 */
	private int getAlertLevel() {
		SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);

		// An absent key gives 2, the highest level.
		return prefs.getInt("myAlertLevel", 2);
	}

	@Override
	public void onModelNoRead(String modelNo) {
		DLog.e(TAG, "onModelNoRead " + modelNo);

		Intent intent = new Intent(BROADCAST_MODEL_NO_READ);
		intent.putExtra(EXTRA_MODEL_NO_READ, modelNo);
		// A receiver of BROADCAST_MODEL_NO_READ reads the string from EXTRA_MODEL_NO_READ.
		sendLocalBroadcast(intent);
	}

	@Override
	public void onRssiReceived(int rssi) {
		DLog.e(TAG, "onRssiReceived " + rssi);
	}
}
