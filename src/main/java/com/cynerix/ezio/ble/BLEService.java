/*
 * Runs the phone's Bluetooth LE work in one bound service: scanning, one GATT client connection
 * per device address, and a local GATT server. Callers reach it through LocalBinder and get
 * results as Handler messages. The GATT client callbacks send those messages and also drive a
 * single queue that runs reads, writes and descriptor writes one after another. The gatts map and
 * connectedAddresses are shared between callback and caller threads. The adapter-state receiver
 * keeps the GATT server open across Bluetooth off and on.
 */
package com.cynerix.ezio.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cynerix.ezio.util.DLog;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound service behind DeviceManager: LE scan, GATT connections to the device, and the phone's own
 * GATT server (Alert Notification). Results go to the two handlers DeviceManager installs:
 * device list 6 (device found); activity 1 connected, 2 disconnected, 3 ready, 4 value read or
 * notified, 5 value written, 7 / 8 / 9 authentication errors.
 */
public class BLEService extends Service {

	public static final String TAG = "BLEService";

	/**
	 * Tells which request a later reply belongs to; sendCommand stores one in the public command
	 * field before writing.
	 */
	public enum Command {
		LINK, UNLINK, GET_SETTINGS, GET_ALL_SETTINGS, SET_SETTINGS, SET_STRIDE, DELETE_DATA,
		GET_ALL_DAY, GET_ALL_SLEEP, GET_ALL_RUN, NO_COMMAND
	}

	// Standard (Bluetooth SIG) services and characteristics.
	public static final UUID BATT_SERVICE_UUID = uuid16(0x180F);
	public static final UUID BATT_CHAR_UUID = uuid16(0x2A19);
	public static final UUID LINK_LOSS_SERVICE_UUID = uuid16(0x1803);
	public static final UUID ALERT_LEVEL_CHAR_UUID = uuid16(0x2A06);
	public static final UUID ALERT_NOTIFICATION_SERVICE_UUID = uuid16(0x1811);
	public static final UUID NEW_ALERT_CHAR_UUID = uuid16(0x2A46);
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = uuid16(0x2902);

	// The device's own services and characteristics, fixed here once: the command service holds
	// the command characteristic (the 20-byte BLECommand packets are written to it) and
	// NORMAL_READ (the device's replies, notified); the telephone service holds the characteristic
	// the caller, message and weather frames are written to.
	public static final UUID COMMAND_SERVICE_UUID = UUID.fromString("25a90001-3de1-4b75-9ada-095a323f9145");
	public static final UUID COMMAND_CHAR_UUID = UUID.fromString("25a90002-3de1-4b75-9ada-095a323f9145");
	public static final UUID NORMAL_READ_CHAR_UUID = UUID.fromString("25a90003-3de1-4b75-9ada-095a323f9145");
	public static final UUID TELEPHONE_SERVICE_UUID = UUID.fromString("25a90010-3de1-4b75-9ada-095a323f9145");
	public static final UUID TELEPHONE_CHAR_UUID = UUID.fromString("25a90011-3de1-4b75-9ada-095a323f9145");

	/**
	 * Bundle keys for messages 4 and 5. The UUID string is always present; message 4 adds one
	 * value key, chosen by the characteristic the value came from.
	 */
	private static final String EXTRA_UUID = "com.cynerix.ble.BLEService.uuidval";
	private static final String EXTRA_BATTERY = "com.cynerix.ble.BLEService.battval";
	private static final String EXTRA_ALERT_LEVEL = "com.cynerix.ble.BLEService.alertlevel";
	private static final String EXTRA_NORMAL_READ = "com.cynerix.ble.BLEService.normcomm";

	/** The command in progress; DeviceManager sets it back to NO_COMMAND when its reply arrives. */
	public Command command = Command.NO_COMMAND;

	/**
	 * Every bind returns this one binder, so all clients share the same service object.
	 */
	private final IBinder binder = new LocalBinder();
	/**
	 * Set by DeviceManager; while a handler is null, sendMessage drops the messages meant for it.
	 */
	private Handler activityHandler;
	private Handler deviceListHandler;

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter btAdapter;
	private BluetoothGattServer gattServer;
	// GATT callbacks arrive on a binder thread, DeviceManager's calls on the main thread.
	private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
	private final Set<String> connectedAddresses = ConcurrentHashMap.newKeySet();
	// Android runs one GATT read or write at a time: the others wait here for its callback
	// (enqueue, nextOperation and clearOperations hold the service's lock).
	private final Queue<Runnable> operations = new LinkedList<>();
	/**
	 * True from the start of an operation until nextOperation finds the queue empty; enqueue
	 * starts work only when it is false.
	 */
	private boolean operationPending = false;
	/**
	 * Set only by restartBluetoothAdatper, so a STATE_OFF caused elsewhere does not switch the
	 * adapter back on.
	 */
	private boolean restarting = false;

	/**
	 * In-process binder: the bound client casts it and calls getService to use this object
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public BLEService getService() {
			return BLEService.this;
		}
	}

	/**
	 * Expands a 16-bit id into the Bluetooth base UUID: 0x180F becomes
	 * 0000180f-0000-1000-8000-00805f9b34fb, since %04x pads to four lower-case hex digits.
	 */
	private static UUID uuid16(int id) {
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		btAdapter = bluetoothManager.getAdapter();
		// If no server is returned now, gattServer stays null and the STATE_ON broadcast opens it
		// later through the receiver registered next.
		openGattServer();
		registerReceiver(adapterStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(adapterStateReceiver);
		if (gattServer != null) {
			gattServer.close();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void setActivityHandler(Handler handler) {
		activityHandler = handler;
	}

	public void setDeviceListHandler(Handler handler) {
		deviceListHandler = handler;
	}

	/**
	 * Starts or stops an unfiltered scan. The same callback object is used both ways because
	 * stopScan finds the running scan by its callback.
	 */
	public void scan(boolean enable) {
		BluetoothLeScanner scanner = btAdapter.getBluetoothLeScanner();
		// null while Bluetooth is off: no scan runs then.
		if (scanner == null) {
			return;
		}
		if (enable) {
			scanner.startScan(scanCallback);
		} else {
			scanner.stopScan(scanCallback);
		}
	}

	public Set<BluetoothDevice> getBondedDevices() {
		return btAdapter.getBondedDevices();
	}

	public boolean isBluetoothEnabled() {
		return btAdapter != null && btAdapter.isEnabled();
	}

	/**
	 * Reflects the last connection callbacks, not a live query: an address is added on
	 * STATE_CONNECTED and removed on STATE_DISCONNECTED.
	 */
	public boolean isDeviceConnected(BluetoothDevice device) {
		return connectedAddresses.contains(device.getAddress());
	}

	/**
	 * Reuses an existing BluetoothGatt for the address by calling connect on it; otherwise opens a
	 * new one keyed by address. autoConnect applies only when a new object is made.
	 */
	public void connect(BluetoothDevice device, boolean autoConnect) {
		BluetoothGatt gatt = gatts.get(device.getAddress());
		if (gatt != null) {
			gatt.connect();
		} else {
			gatts.put(device.getAddress(), device.connectGatt(this, autoConnect, gattCallback));
		}
	}

	public void disconnect(BluetoothDevice device) {
		// The connection is closed and forgotten once it is down; DeviceManager calls this again
		// on message 2.
		BluetoothGatt gatt = gatts.get(device.getAddress());
		// With no entry there is no open connection, and nothing is done.
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	/**
	 * Switches the adapter off; adapterStateReceiver switches it on again once it reports
	 * STATE_OFF.
	 */
	public void restartBluetoothAdatper() {
		DLog.e(TAG, "restartBluetoothAdatper");
		restarting = true;
		btAdapter.disable();
	}

	public void sendCommand(BluetoothDevice device, byte[] packet, Command command) {
		// The command is recorded before the write is even queued, so a reply notified later can
		// be matched to it. A second sendCommand before that reply overwrites it.
		this.command = command;
		writeValue(device, packet, COMMAND_SERVICE_UUID, COMMAND_CHAR_UUID);
	}

	public void writeValue(BluetoothDevice device, final byte[] value, UUID serviceUuid, UUID charUuid) {
		// Connection and characteristic are looked up at call time. With no open connection, an
		// undiscovered service or a missing characteristic, the write is dropped without any
		// handler message and never queued.
		final BluetoothGatt gatt = gatts.get(device.getAddress());
		final BluetoothGattCharacteristic ch = findCharacteristic(gatt, serviceUuid, charUuid);
		if (ch == null) {
			return;
		}
		// The value is set when the write runs, as queued writes may share the characteristic.
		enqueue(() -> {
			ch.setValue(value);
			// A write the stack refuses to start gives no callback. The queue is advanced here, or
			// it would stall with operationPending still true.
			if (!gatt.writeCharacteristic(ch)) {
				nextOperation();
			}
		});
	}

	/**
	 * Sets the value of the phone's own characteristic and notifies the device of it.
	 */
	public void writeServerValue(BluetoothDevice device, byte[] value, UUID serviceUuid, UUID charUuid) {
		// Needs the server to be open and to hold the service. openGattServer adds only Alert
		// Notification, and the notification is sent without confirmation.
		BluetoothGattCharacteristic ch = gattServer.getService(serviceUuid).getCharacteristic(charUuid);
		ch.setValue(value);
		gattServer.notifyCharacteristicChanged(device, ch, false);
	}

	public void readCharacteristics(BluetoothDevice device, UUID serviceUuid, UUID charUuid) {
		final BluetoothGatt gatt = gatts.get(device.getAddress());
		final BluetoothGattCharacteristic ch = findCharacteristic(gatt, serviceUuid, charUuid);
		if (ch == null) {
			return;
		}
		// Queued like writes; the value comes back through onCharacteristicRead as message 4.
		enqueue(() -> {
			if (!gatt.readCharacteristic(ch)) {
				nextOperation();
			}
		});
	}

	//========================== private ===================================//

	private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID charUuid) {
		// A null gatt, meaning never connected or already closed, is treated like a missing
		// service.
		BluetoothGattService gattService = gatt == null ? null : gatt.getService(serviceUuid);
		if (gattService == null) {
			DLog.e(TAG, "no service " + serviceUuid);
			return null;
		}
		// May still return null when the service lacks the characteristic; every caller checks.
		return gattService.getCharacteristic(charUuid);
	}

	/**
	 * Appends to the tail and starts at once only when nothing is running. Otherwise the running
	 * operation's completion callback polls the queue later.
	 */
	private synchronized void enqueue(Runnable operation) {
		operations.add(operation);
		if (!operationPending) {
			nextOperation();
		}
	}

	/**
	 * Called by enqueue and by every completion callback. An empty queue clears operationPending,
	 * so the next enqueue starts immediately. The operation runs while holding the lock, and a
	 * refused start calls back in here re-entrantly, as Java monitors allow, to try the next one.
	 */
	private synchronized void nextOperation() {
		Runnable operation = operations.poll();
		operationPending = operation != null;
		if (operation != null) {
			operation.run();
		}
	}

	/**
	 * Empties the queue shared by all devices, because its pending operation will never complete
	 * once a connection is down.
	 */
	private synchronized void clearOperations() {
		operations.clear();
		operationPending = false;
	}

	private void openGattServer() {
		// A previous server is closed first, so the call on each STATE_ON does not leave two open.
		if (gattServer != null) {
			gattServer.close();
		}
		gattServer = bluetoothManager.openGattServer(this, serverCallback);
		if (gattServer == null) {
			return;
		}
		BluetoothGattService alertService = new BluetoothGattService(ALERT_NOTIFICATION_SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		// New Alert is notify-only; its client configuration descriptor is the one serverCallback
		// accepts writes to.
		BluetoothGattCharacteristic newAlert = new BluetoothGattCharacteristic(NEW_ALERT_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		newAlert.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		alertService.addCharacteristic(newAlert);
		gattServer.addService(alertService);
	}

	private static Bundle deviceBundle(BluetoothDevice device) {
		Bundle data = new Bundle();
		data.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
		return data;
	}

	/**
	 * A null handler drops the message; obtainMessage draws from the Message pool.
	 */
	private static void sendMessage(Handler handler, int what, Bundle data) {
		if (handler == null) {
			return;
		}
		Message msg = handler.obtainMessage(what);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	private void sendValue(BluetoothGattCharacteristic ch) {
		UUID uuid = ch.getUuid();
		Bundle data = new Bundle();
		data.putString(EXTRA_UUID, uuid.toString());
		// Only battery, alert-level and NORMAL_READ values are copied. Any other characteristic
		// still sends message 4, with its UUID alone.
		if (uuid.equals(BATT_CHAR_UUID)) {
			data.putByteArray(EXTRA_BATTERY, ch.getValue());
		} else if (uuid.equals(ALERT_LEVEL_CHAR_UUID)) {
			data.putByteArray(EXTRA_ALERT_LEVEL, ch.getValue());
		} else if (uuid.equals(NORMAL_READ_CHAR_UUID)) {
			data.putByteArray(EXTRA_NORMAL_READ, ch.getValue());
		}
		sendMessage(activityHandler, 4, data);
	}

	/**
	 * GATT status to message: GATT_INSUFFICIENT_AUTHENTICATION (5) -> 7,
	 * GATT_INSUFFICIENT_ENCRYPTION (15) -> 8, GATT_INSUFFICIENT_AUTHORIZATION (8) -> 9; any other
	 * status is no authentication error and sends nothing.
	 */
	private void reportAuthError(BluetoothGatt gatt, int status) {
		// Trace: status 15 fails the first test and matches the second, giving 8. Status 0
		// (GATT_SUCCESS) falls through to 0, and nothing is sent.
		int what = status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION ? 7
				: status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION ? 8
				: status == BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION ? 9 : 0;
		if (what != 0) {
			DLog.e(TAG, "auth error " + status);
			sendMessage(activityHandler, what, deviceBundle(gatt.getDevice()));
		}
	}

	/**
	 * Forwards every advertisement, so the same device can arrive many times, each with its
	 * current RSSI under "RSSI".
	 */
	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			Bundle data = deviceBundle(result.getDevice());
			data.putInt("RSSI", result.getRssi());
			sendMessage(deviceListHandler, 6, data);
		}
	};

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			BluetoothDevice device = gatt.getDevice();
			DLog.e(TAG, "onConnectionStateChange " + status + " " + newState);
			// Connected: the address is recorded and reported as 1, then discovery starts; message
			// 3 follows from onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connectedAddresses.add(device.getAddress());
				sendMessage(activityHandler, 1, deviceBundle(device));
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				connectedAddresses.remove(device.getAddress());
				gatts.remove(device.getAddress());
				gatt.close();
				clearOperations();
				sendMessage(activityHandler, 2, deviceBundle(device));
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			// When discovery fails, nothing is sent, not even message 3.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				return;
			}
			BluetoothGattCharacteristic normalRead = findCharacteristic(gatt, COMMAND_SERVICE_UUID, NORMAL_READ_CHAR_UUID);
			if (normalRead != null) {
				// Notifications need both the local switch and the descriptor write. The device
				// sends only once its descriptor holds ENABLE_NOTIFICATION_VALUE, and
				// onDescriptorWrite advances the queue when that write completes.
				gatt.setCharacteristicNotification(normalRead, true);
				final BluetoothGattDescriptor cccd = normalRead.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
				if (cccd != null) {
					enqueue(() -> {
						cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						if (!gatt.writeDescriptor(cccd)) {
							nextOperation();
						}
					});
				}
			}
			// Sent right after the descriptor write is queued, before it completes, so commands
			// issued on message 3 queue behind it.
			sendMessage(activityHandler, 3, deviceBundle(gatt.getDevice()));
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
			// Auth errors are reported first. The queue advances whatever the status, so a failed
			// read does not stall later operations.
			reportAuthError(gatt, status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendValue(ch);
			}
			nextOperation();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
			// Message 5 carries only the characteristic's UUID, not the value written.
			reportAuthError(gatt, status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Bundle data = new Bundle();
				data.putString(EXTRA_UUID, ch.getUuid().toString());
				sendMessage(activityHandler, 5, data);
			}
			nextOperation();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			reportAuthError(gatt, status);
			nextOperation();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
			// Notifications are not queued operations and never touch the queue.
			sendValue(ch);
		}
	};

	private final BluetoothGattServerCallback serverCallback = new BluetoothGattServerCallback() {
		@Override
		public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
				boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
			// The device subscribes to New Alert through its client configuration descriptor.
			descriptor.setValue(value);
			// The written bytes are kept as sent and echoed in the success response whenever the
			// device asked for one.
			if (responseNeeded) {
				gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
			}
		}
	};

	/**
	 * Re-opens the GATT server when the adapter comes on (switching it off drops the server), and
	 * finishes restartBluetoothAdatper when it goes off.
	 */
	private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives ERROR and matches neither branch; the turning-on and
			// turning-off states are ignored.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			if (state == BluetoothAdapter.STATE_OFF && restarting) {
				restarting = false;
				btAdapter.enable();
			} else if (state == BluetoothAdapter.STATE_ON) {
				openGattServer();
			}
		}
	};
}
