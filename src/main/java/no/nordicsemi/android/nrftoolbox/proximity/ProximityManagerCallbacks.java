/*
 * Adds model-number and RSSI result callbacks to the base BLE manager callbacks.
 */
package no.nordicsemi.android.nrftoolbox.proximity;

import no.nordicsemi.android.nrftoolbox.profile.BleManagerCallbacks;

public interface ProximityManagerCallbacks extends BleManagerCallbacks {
	void onModelNoRead(String modelNo);
	void onRssiReceived(int rssi);
}
