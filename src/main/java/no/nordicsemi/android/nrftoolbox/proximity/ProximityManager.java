/*
 * Drives one GATT connection to the proximity device and turns reads and writes of its
 * characteristics into operations that run one after another. connect opens the link; the callback
 * object then marks it connected, starts service discovery and caches the characteristics it
 * finds, which the public read and write methods wrap as Request objects. enqueue starts a request
 * only when none is in flight, and every read, write or RSSI answer calls nextRequest, so mQueue
 * and mBusy keep at most one operation outstanding. close resets the cache, queue and flags; until
 * discovery fills the cache again, only an RSSI read gets queued.
 */
package no.nordicsemi.android.nrftoolbox.proximity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.cynerix.ezio.util.DLog;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * The GATT side of the proximity device: Link Loss and Immediate Alert levels, New Alert of the
 * Alert Notification service, battery level and model number. Android runs one GATT operation at a
 * time, so operations wait in a queue until the previous one is answered.
 */
public class ProximityManager {
	private static final String TAG = "ProximityManager";

	public static final UUID LINKLOSS_SERVICE_UUID = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
	private static final UUID IMMEDIATE_ALERT_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
	private static final UUID ALERT_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
	private static final UUID ALERT_NOTIFICATION_SERVICE_UUID = UUID.fromString("00001811-0000-1000-8000-00805f9b34fb");
	private static final UUID NEW_ALERT_CHARACTERISTIC_UUID = UUID.fromString("00002a46-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	private static final UUID DEVICE_INFORMATION_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	private static final UUID MODEL_NUMBER_CHARACTERISTIC_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

	/**
	 * Single-byte values written by writeImmediateAlert; no path here writes level 1.
	 */
	private static final byte ALERT_LEVEL_NONE = 0;
	private static final byte ALERT_LEVEL_HIGH = 2;

	private final Context mContext;
	/**
	 * Must be set through setGattCallbacks before connect, since every GATT callback below calls
	 * it without a null check.
	 */
	private ProximityManagerCallbacks mCallbacks;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Set on STATE_CONNECTED and cleared by close; it decides whether readRssi queues anything and
	 * whether a later disconnection counts as a link loss.
	 */
	private boolean mConnected;
	/**
	 * Reset by connect and set by disconnect; onConnectionStateChange reads it to tell a requested
	 * disconnection from a lost link.
	 */
	private boolean mUserDisconnected;

	/**
	 * Filled by onServicesDiscovered and nulled by close; a null entry means the device lacks it
	 * or is not discovered yet, and the matching public method then queues nothing.
	 */
	private BluetoothGattCharacteristic mLinklossCharacteristic;
	private BluetoothGattCharacteristic mAlertLevelCharacteristic;
	private BluetoothGattCharacteristic mNewAlertCharacteristic;
	private BluetoothGattCharacteristic mBatteryLevelCharacteristic;
	private BluetoothGattCharacteristic mModelNumberCharacteristic;

	/**
	 * Pending operations in call order, guarded by this object's monitor through the synchronized
	 * enqueue, nextRequest and close.
	 */
	private final Queue<Request> mQueue = new LinkedList<>();
	/**
	 * True while a polled request awaits its answer; false once the queue runs dry, so the next
	 * enqueue starts work at once.
	 */
	private boolean mBusy;

	/**
	 * A write when value is set, else a read; no characteristic reads the RSSI.
	 */
	private static final class Request {
		final BluetoothGattCharacteristic characteristic;
		final byte[] value;

		Request(BluetoothGattCharacteristic characteristic, byte[] value) {
			this.characteristic = characteristic;
			this.value = value;
		}
	}

	public ProximityManager(Context context) {
		mContext = context;
	}

	public void setGattCallbacks(ProximityManagerCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	/**
	 * A connection attempt still pending is given up for the new one.
	 */
	public void connect(BluetoothDevice device) {
		// Closing first means the new connection starts with no old handle, no cached
		// characteristics and an empty queue.
		close();

		mUserDisconnected = false;
		// autoConnect false asks for a direct connection; the returned handle is kept for every
		// later operation and for close, and all results arrive in mGattCallback.
		mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
	}

	/**
	 * Marks the coming disconnection as asked for, so it is not reported as a link loss.
	 */
	public void disconnect() {
		if (mBluetoothGatt != null) {
			// Set before the call because the disconnection callback reads it to choose between
			// onLinklossOccur and onDeviceDisconnected.
			mUserDisconnected = true;
			mBluetoothGatt.disconnect();
		}
	}

	/**
	 * Also called from the disconnection callback; synchronized with enqueue and nextRequest so
	 * the queue is not cleared while one of them is polling it.
	 */
	public synchronized void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mConnected = false;
		mLinklossCharacteristic = null;
		mAlertLevelCharacteristic = null;
		mNewAlertCharacteristic = null;
		mBatteryLevelCharacteristic = null;
		mModelNumberCharacteristic = null;
		mQueue.clear();
		// Without this reset, enqueue after a reconnect would see mBusy still true and wait for an
		// answer that never comes.
		mBusy = false;
	}

	public void writeLinklossAlertLevel(int alertLevel) {
		// Only the low eight bits are written; for example 2 becomes the single byte 0x02.
		write(mLinklossCharacteristic, new byte[] { (byte) alertLevel });
	}

	public void writeImmediateAlert(boolean on) {
		write(mAlertLevelCharacteristic, new byte[] { on ? ALERT_LEVEL_HIGH : ALERT_LEVEL_NONE });
	}

	/**
	 * New Alert: the category id and a count of one.
	 */
	public void writeNewAlert(int categoryId) {
		// For categoryId 5 the written value is {5, 1}.
		write(mNewAlertCharacteristic, new byte[] { (byte) categoryId, 1 });
	}

	public void readBatteryLevel() {
		read(mBatteryLevelCharacteristic);
	}

	public void readModelNumber() {
		read(mModelNumberCharacteristic);
	}

	public void readRssi() {
		// Unlike reads and writes this needs no discovered characteristic, only a live connection.
		if (mConnected) {
			enqueue(new Request(null, null));
		}
	}

	/**
	 * Does nothing while the device is not connected or lacks the characteristic.
	 */
	private void write(BluetoothGattCharacteristic characteristic, byte[] value) {
		if (characteristic != null) {
			enqueue(new Request(characteristic, value));
		}
	}

	private void read(BluetoothGattCharacteristic characteristic) {
		if (characteristic != null) {
			enqueue(new Request(characteristic, null));
		}
	}

	private synchronized void enqueue(Request request) {
		// Only an idle manager starts work here; otherwise the request waits until an answer
		// callback calls nextRequest.
		mQueue.add(request);
		if (!mBusy) {
			nextRequest();
		}
	}

	/**
	 * Answers may come back inside the call that started the operation, which then runs the next
	 * one before returning.
	 */
	private synchronized void nextRequest() {
		Request request = mQueue.poll();
		// With an empty queue this drops to false, which is how the chain of answer callbacks
		// comes to an end.
		mBusy = request != null;
		// An operation Android refuses to start never gets an answer, so the next request is tried
		// at once instead of leaving mBusy stuck true; the recursion is as deep as the run of
		// refused requests.
		if (request != null && !execute(request)) {
			DLog.e(TAG, "request not started");
			nextRequest();
		}
	}

	private boolean execute(Request request) {
		if (request.characteristic == null) {
			return mBluetoothGatt.readRemoteRssi();
		}
		if (request.value == null) {
			return mBluetoothGatt.readCharacteristic(request.characteristic);
		}
		// The value is put on the shared characteristic object only when its turn comes, so two
		// queued writes to the same characteristic each send their own bytes.
		request.characteristic.setValue(request.value);
		return mBluetoothGatt.writeCharacteristic(request.characteristic);
	}

	/**
	 * Returns null when either the service or the characteristic is missing, which the caller
	 * stores as not supported.
	 */
	private static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
		BluetoothGattService service = gatt.getService(serviceUuid);
		if (service == null) {
			return null;
		}
		return service.getCharacteristic(characteristicUuid);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			DLog.e(TAG, "onConnectionStateChange status:" + status + " state:" + newState);

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// Connected is reported before discovery finishes, so reads and writes asked for
				// inside onDeviceConnected are dropped while the characteristics are still null.
				mConnected = true;
				mCallbacks.onDeviceConnected();
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Lost by a connection that was up and that the user did not end. A failed
				// connection attempt is a plain disconnection.
				boolean linkloss = mConnected && !mUserDisconnected;
				// close runs before the listener is told, so the listener sees the manager already
				// reset and can call connect again.
				close();

				if (linkloss) {
					mCallbacks.onLinklossOccur();
				} else {
					mCallbacks.onDeviceDisconnected();
				}
			}
		}

		/**
		 * Link Loss is the profile's own service; Immediate Alert is the optional one (Find me).
		 */
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// On failure the characteristics stay null from the earlier close, so every read and
			// write is ignored on this connection.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				mCallbacks.onError("Service discovery failed", status);
				return;
			}

			mLinklossCharacteristic = getCharacteristic(gatt, LINKLOSS_SERVICE_UUID, ALERT_LEVEL_CHARACTERISTIC_UUID);
			mAlertLevelCharacteristic = getCharacteristic(gatt, IMMEDIATE_ALERT_SERVICE_UUID, ALERT_LEVEL_CHARACTERISTIC_UUID);
			mNewAlertCharacteristic = getCharacteristic(gatt, ALERT_NOTIFICATION_SERVICE_UUID, NEW_ALERT_CHARACTERISTIC_UUID);
			mBatteryLevelCharacteristic = getCharacteristic(gatt, BATTERY_SERVICE_UUID, BATTERY_LEVEL_CHARACTERISTIC_UUID);
			mModelNumberCharacteristic = getCharacteristic(gatt, DEVICE_INFORMATION_SERVICE_UUID, MODEL_NUMBER_CHARACTERISTIC_UUID);

			// The flag tells the listener whether Immediate Alert writes will reach the device.
			mCallbacks.onServicesDiscovered(mAlertLevelCharacteristic != null);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Identity comparison works because the characteristic passed back is the same object
			// cached at discovery and used for the read.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				mCallbacks.onError("Reading " + characteristic.getUuid() + " failed", status);
			} else if (characteristic == mBatteryLevelCharacteristic) {
				// The first byte is taken as unsigned, so a raw 0xFF gives 255 instead of -1.
				mCallbacks.onBatteryValueReceived(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
			} else if (characteristic == mModelNumberCharacteristic) {
				mCallbacks.onModelNoRead(characteristic.getStringValue(0));
			}
			// Runs after success and failure alike, so a failed read does not stall the queue.
			nextRequest();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				mCallbacks.onError("Writing " + characteristic.getUuid() + " failed", status);
			}
			// Reached for failed writes too, so the queue always moves on.
			nextRequest();
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// A failed RSSI read is only skipped, not passed to onError.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mCallbacks.onRssiReceived(rssi);
			}
			nextRequest();
		}
	};
}
