/*
 * Defines the events one device connection reports. BleProfileService implements them by
 * broadcasting each one, and BleProfileServiceReadyActivity implements them as handlers for those
 * broadcasts, so one set of methods serves both ends.
 */
package no.nordicsemi.android.nrftoolbox.profile;

/**
 * Events of one GATT connection. The manager reports them to its service, and
 * BleProfileServiceReadyActivity rebuilds them from the service's broadcasts.
 */
public interface BleManagerCallbacks {
	void onDeviceConnected();

	/**
	 * The connection ended because the user asked for it, or a connection attempt failed.
	 */
	void onDeviceDisconnected();

	/**
	 * The connection was lost without the user asking for it.
	 */
	void onLinklossOccur();

	void onServicesDiscovered(boolean optionalServicesFound);
	void onBondingRequired();
	void onBonded();
	void onBatteryValueReceived(int value);
	void onError(String message, int errorCode);
}
