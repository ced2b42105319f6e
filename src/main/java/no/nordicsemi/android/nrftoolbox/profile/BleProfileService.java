/*
 * Base of a connection service. A subclass supplies the binder and the actual connect and
 * disconnect, while this class keeps the device address and connected flag and turns every event
 * into a local broadcast. A start command or the binder's connectDevice resolves the address
 * through the adapter, announces CONNECTING and calls onConnect. The subclass then reports back
 * through the BleManagerCallbacks methods, which update mConnected before broadcasting. A system
 * bond-state receiver, registered for the service's lifetime, adds bonding events for the same
 * device.
 */
package no.nordicsemi.android.nrftoolbox.profile;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.cynerix.ezio.util.DLog;

/**
 * Keeps one device connection outside the activities. Started with EXTRA_DEVICE_ADDRESS it connects
 * to that device. Every BleManagerCallbacks event is sent on as a local broadcast, which
 * NDeviceManager and BleProfileServiceReadyActivity receive.
 */
public abstract class BleProfileService extends Service implements BleManagerCallbacks {
	private static final String TAG = "BleProfileService";

	/**
	 * Actions and extras must match what BleProfileServiceReadyActivity filters and reads;
	 * receivers compare them as exact strings.
	 */
	public static final String BROADCAST_CONNECTION_STATE = "no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_CONNECTION_STATE";
	public static final String BROADCAST_SERVICES_DISCOVERED = "no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_SERVICES_DISCOVERED";
	public static final String BROADCAST_BOND_STATE = "no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_BOND_STATE";
	public static final String BROADCAST_BATTERY_LEVEL = "no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_BATTERY_LEVEL";
	public static final String BROADCAST_ERROR = "no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_ERROR";

	public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.nrftoolbox.proximity.EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_CONNECTION_STATE = "no.nordicsemi.android.nrftoolbox.proximity.EXTRA_CONNECTION_STATE";
	public static final String EXTRA_OPTIONAL_SERVICES_FOUND = "no.nordicsemi.android.nrftoolbox.proximity.EXTRA_OPTIONAL_SERVICES_FOUND";
	public static final String EXTRA_BOND_STATE = "no.nordicsemi.android.nrftoolbox.proximity.EXTRA_BOND_STATE";
	public static final String EXTRA_BATTERY_LEVEL = "no.nordicsemi.android.nrftoolbox.proximity.EXTRA_BATTERY_LEVEL";
	public static final String EXTRA_ERROR_MESSAGE = "no.nordicsemi.android.nrftoolbox.proximity.EXTRA_ERROR_MESSAGE";
	public static final String EXTRA_ERROR_CODE = "no.nordicsemi.android.nrftoolbox.proximity.EXTRA_ERROR_CODE";

	/**
	 * Values of EXTRA_CONNECTION_STATE, as NDeviceManager switches on them.
	 */
	public static final int STATE_LINK_LOSS = -1;
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTED = 1;
	public static final int STATE_CONNECTING = 2;
	/**
	 * CONNECTING and DISCONNECTING are broadcast before the subclass acts; mConnected changes only
	 * through the callbacks.
	 */
	public static final int STATE_DISCONNECTING = 3;

	/**
	 * True only between onDeviceConnected and a following onDeviceDisconnected or onLinklossOccur;
	 * read through LocalBinder.isConnected.
	 */
	private boolean mConnected;
	/**
	 * Last address given to connectDevice; the bond receiver ignores every other device.
	 */
	private String mDeviceAddress;

	public class LocalBinder extends Binder {
		/**
		 * Takes the same path as a start command, but without the intent being redelivered.
		 */
		public void connectDevice(String address) {
			BleProfileService.this.connectDevice(address);
		}

		public void disconnect() {
			// Only DISCONNECTING is broadcast here; DISCONNECTED follows when the subclass reports
			// onDeviceDisconnected.
			sendConnectionState(STATE_DISCONNECTING);
			onDisconnect();
		}

		public boolean isConnected() {
			return mConnected;
		}
	}

	/**
	 * Called on every bind, so the subclass decides which binder the clients get.
	 */
	protected abstract LocalBinder getBinder();

	/**
	 * Starts the connection to the device.
	 */
	protected abstract void onConnect(BluetoothDevice device);

	/**
	 * Ends the connection because the user asked for it.
	 */
	protected abstract void onDisconnect();

	@Override
	public void onCreate() {
		super.onCreate();

		// Registered with the system rather than the local broadcast manager, because bond changes
		// come from the Bluetooth stack.
		registerReceiver(mBondStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mBondStateReceiver);

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return getBinder();
	}

	/**
	 * The intent is redelivered when the system restarts the service, so it connects to the same
	 * device again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start connects again, including a repeated start for the same device.
		connectDevice(intent.getStringExtra(EXTRA_DEVICE_ADDRESS));

		return START_REDELIVER_INTENT;
	}

	private void connectDevice(String address) {
		DLog.e(TAG, "connectDevice " + address);

		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		// getRemoteDevice throws IllegalArgumentException for a malformed address, and nothing
		// here catches it.
		BluetoothDevice device = bluetoothManager.getAdapter().getRemoteDevice(address);

		mDeviceAddress = address;
		// Broadcast before onConnect, so receivers see CONNECTING before any CONNECTED the
		// subclass reports.
		sendConnectionState(STATE_CONNECTING);
		onConnect(device);
	}

	@Override
	public void onDeviceConnected() {
		mConnected = true;
		sendConnectionState(STATE_CONNECTED);
	}

	@Override
	public void onDeviceDisconnected() {
		// Both this and onLinklossOccur clear the flag; only the broadcast state tells receivers
		// whether the drop was asked for.
		mConnected = false;
		sendConnectionState(STATE_DISCONNECTED);
	}

	@Override
	public void onLinklossOccur() {
		mConnected = false;
		sendConnectionState(STATE_LINK_LOSS);
	}

	@Override
	public void onServicesDiscovered(boolean optionalServicesFound) {
		Intent intent = new Intent(BROADCAST_SERVICES_DISCOVERED);
		intent.putExtra(EXTRA_OPTIONAL_SERVICES_FOUND, optionalServicesFound);
		sendLocalBroadcast(intent);
	}

	@Override
	public void onBondingRequired() {
		sendBondState(BluetoothDevice.BOND_BONDING);
	}

	@Override
	public void onBonded() {
		sendBondState(BluetoothDevice.BOND_BONDED);
	}

	@Override
	public void onBatteryValueReceived(int value) {
		Intent intent = new Intent(BROADCAST_BATTERY_LEVEL);
		intent.putExtra(EXTRA_BATTERY_LEVEL, value);
		sendLocalBroadcast(intent);
	}

	@Override
	public void onError(String message, int errorCode) {
		DLog.e(TAG, "onError " + message + " " + errorCode);

		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_ERROR_CODE, errorCode);
		sendLocalBroadcast(intent);
	}

	private void sendConnectionState(int state) {
		// Every connection-state change passes through here, including the binder's DISCONNECTING.
		DLog.e(TAG, "connection state " + state);

		Intent intent = new Intent(BROADCAST_CONNECTION_STATE);
		intent.putExtra(EXTRA_CONNECTION_STATE, state);
		sendLocalBroadcast(intent);
	}

	private void sendBondState(int state) {
		Intent intent = new Intent(BROADCAST_BOND_STATE);
		intent.putExtra(EXTRA_BOND_STATE, state);
		sendLocalBroadcast(intent);
	}

	/**
	 * Protected so subclasses can send their own broadcasts; LocalBroadcastManager delivers only
	 * inside this app's process.
	 */
	protected void sendLocalBroadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * The system bonds the device when it asks for an encrypted link; only the device this service
	 * connects to is reported.
	 */
	private final BroadcastReceiver mBondStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (!device.getAddress().equals(mDeviceAddress)) {
				return;
			}

			// The ERROR default and BOND_NONE match neither branch, so a lost bond is never
			// reported.
			int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
			if (bondState == BluetoothDevice.BOND_BONDING) {
				onBondingRequired();
			} else if (bondState == BluetoothDevice.BOND_BONDED) {
				onBonded();
			}
		}
	};
}
