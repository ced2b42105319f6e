/*
 * Base screen for a BleProfileService subclass. On create it registers for the service's local
 * broadcasts and binds without starting the service. Each broadcast is dispatched to the matching
 * BleManagerCallbacks method, which subclasses override. A device is chosen through
 * DeviceManager's scan and a list dialog; its address is saved to preferences and the service is
 * started with it, which lets the earlier bind complete. mService holds the typed binder only from
 * onServiceConnected until onServiceDisconnected or onDestroy.
 */
package no.nordicsemi.android.nrftoolbox.profile;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.cynerix.ezio.dialogfragment.DeviceListDialogFragment;
import com.cynerix.ezio.manager.DeviceManager;
import com.cynerix.ezio.manager.DeviceManagerListener;
import com.cynerix.ezio.util.DLog;

import java.util.UUID;

/**
 * Base of a screen that works with a BleProfileService: binds it, turns its broadcasts into
 * BleManagerCallbacks and lets the user choose the device it connects to.
 */
public abstract class BleProfileServiceReadyActivity<E extends BleProfileService.LocalBinder> extends Activity implements BleManagerCallbacks {
	private static final String TAG = "BleProfileServiceReadyActivity";

	/**
	 * Request code passed with the system prompt that asks to switch Bluetooth on.
	 */
	private static final int REQUEST_ENABLE_BT = 2;

	private E mService;
	/**
	 * Set only by onDeviceChosen, so it is null on a screen that bound to a service started
	 * elsewhere.
	 */
	private String mDeviceName;

	/**
	 * onCreateView runs inside onCreate, after the receiver is registered and before the bind.
	 */
	protected abstract void onCreateView(Bundle savedInstanceState);
	protected abstract void onServiceBinded(E binder);
	protected abstract void onServiceUnbinded();
	protected abstract Class<? extends BleProfileService> getServiceClass();
	protected abstract int getAboutTextId();
	protected abstract int getDefaultDeviceName();
	protected abstract UUID getFilterUUID();
	protected abstract void setDefaultUI();

	private final BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (BleProfileService.BROADCAST_CONNECTION_STATE.equals(action)) {
				// A missing state extra defaults to DISCONNECTED; CONNECTING and DISCONNECTING
				// fall to default and are ignored.
				switch (intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, BleProfileService.STATE_DISCONNECTED)) {
				case BleProfileService.STATE_CONNECTED:
					onDeviceConnected();
					break;
				case BleProfileService.STATE_DISCONNECTED:
					onDeviceDisconnected();
					break;
				case BleProfileService.STATE_LINK_LOSS:
					onLinklossOccur();
					break;
				default:
					break;
				}
			} else if (BleProfileService.BROADCAST_SERVICES_DISCOVERED.equals(action)) {
				onServicesDiscovered(intent.getBooleanExtra(BleProfileService.EXTRA_OPTIONAL_SERVICES_FOUND, false));
			} else if (BleProfileService.BROADCAST_BOND_STATE.equals(action)) {
				// A bond broadcast without a state defaults to BOND_NONE and does nothing.
				int state = intent.getIntExtra(BleProfileService.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
				if (state == BluetoothDevice.BOND_BONDING) {
					onBondingRequired();
				} else if (state == BluetoothDevice.BOND_BONDED) {
					onBonded();
				}
			} else if (BleProfileService.BROADCAST_BATTERY_LEVEL.equals(action)) {
				// A missing level extra is reported as 0.
				onBatteryValueReceived(intent.getIntExtra(BleProfileService.EXTRA_BATTERY_LEVEL, 0));
			} else if (BleProfileService.BROADCAST_ERROR.equals(action)) {
				onError(intent.getStringExtra(BleProfileService.EXTRA_ERROR_MESSAGE), intent.getIntExtra(BleProfileService.EXTRA_ERROR_CODE, 0));
			}
		}
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@SuppressWarnings("unchecked")
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			DLog.e(TAG, "onServiceConnected");
			// Unchecked cast: the subclass's getServiceClass must return a service whose getBinder
			// gives type E, or the later calls fail.
			mService = (E) service;
			onServiceBinded(mService);

			// The screen may open while the service already holds a connection.
			if (mService.isConnected()) {
				onDeviceConnected();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			DLog.e(TAG, "onServiceDisconnected");
			// Runs when the service's process dies, not on unbind; getService returns null
			// afterwards.
			mService = null;
			onServiceUnbinded();
		}
	};

	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BleProfileService.BROADCAST_CONNECTION_STATE);
		intentFilter.addAction(BleProfileService.BROADCAST_SERVICES_DISCOVERED);
		intentFilter.addAction(BleProfileService.BROADCAST_BOND_STATE);
		intentFilter.addAction(BleProfileService.BROADCAST_BATTERY_LEVEL);
		intentFilter.addAction(BleProfileService.BROADCAST_ERROR);
		return intentFilter;
	}

	/**
	 * The bind uses flag 0: it attaches once the service runs, which it does after a device has
	 * been chosen here or by CallMonitorService's reconnect.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered before binding, so the receiver is in place by the time onServiceConnected
		// can run.
		LocalBroadcastManager.getInstance(this).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());

		onCreateView(savedInstanceState);

		bindService(new Intent(this, getServiceClass()), mServiceConnection, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unbinding does not stop a service started with startService, so the device connection
		// outlives the screen.
		unbindService(mServiceConnection);
		mService = null;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommonBroadcastReceiver);
	}

	/**
	 * Null while the service is not bound.
	 */
	protected E getService() {
		return mService;
	}

	protected boolean isDeviceConnected() {
		// False while unbound, even if the service itself holds a connection.
		return mService != null && mService.isConnected();
	}

	protected boolean isBLEEnabled() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = bluetoothManager.getAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * Asks the user to switch Bluetooth on.
	 */
	protected void showBLEDialog() {
		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	}

	/**
	 * The name of the device chosen on this screen; null until one is chosen.
	 */
	protected String getDeviceName() {
		return mDeviceName;
	}

	/**
	 * Scans with DeviceManager; when its scan ends the user chooses one of the devices found.
	 */
	public void onConnectClicked(View view) {
		if (isBLEEnabled()) {
			final DeviceManager deviceManager = DeviceManager.getInstance();
			// Only the end-of-scan call matters here; the calls for single devices found are
			// ignored.
			deviceManager.setListener(new DeviceManagerListener() {
				@Override
				public void onDeviceDiscover(boolean success, BluetoothDevice device) {
					// (false, null) ends the scan.
					if (!success && !deviceManager.deviceList.isEmpty()) {
						showDeviceList();
					}
				}
			});
			deviceManager.discoverAll();
		} else {
			showBLEDialog();
		}
	}

	private void showDeviceList() {
		DeviceListDialogFragment dialog = new DeviceListDialogFragment();
		dialog.addListener(new DeviceListDialogFragment.DeviceListDialogFragmentListener() {
			@Override
			public void onDeviceSelected(int position) {
				// position indexes DeviceManager's deviceList as it stands at the time of the tap.
				onDeviceChosen(DeviceManager.getInstance().deviceList.get(position));
			}
		});
		dialog.show(getFragmentManager(), "device_list");
	}

	/**
	 * Saves the address for CallMonitorService's reconnect, then starts the service for the device;
	 * the bind made in onCreate attaches to it.
	 */
	private void onDeviceChosen(BluetoothDevice device) {
		DLog.e(TAG, "onDeviceChosen " + device.getAddress());
		// getName may be null for a device that reported no name.
		mDeviceName = device.getName();

		SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("deviceAddress", device.getAddress());
		// commit writes synchronously, so the address is stored before the service starts.
		edit.commit();

		Intent service = new Intent(this, getServiceClass());
		service.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, device.getAddress());
		// Starting the service, not only binding it, keeps it alive after this screen is
		// destroyed, and START_REDELIVER_INTENT reconnects to this address after a restart.
		startService(service);
	}

	@Override
	public void onDeviceConnected() {
		// These default handlers only log; subclasses override the ones they need.
		DLog.e(TAG, "onDeviceConnected");
	}

	@Override
	public void onDeviceDisconnected() {
		DLog.e(TAG, "onDeviceDisconnected");
	}

	@Override
	public void onLinklossOccur() {
		DLog.e(TAG, "onLinklossOccur");
	}

	@Override
	public void onBatteryValueReceived(int value) {
		DLog.e(TAG, "battery " + value);
	}

	@Override
	public void onError(String message, int errorCode) {
		DLog.e(TAG, "onError " + message + " " + errorCode);
	}
}
