/*
 * Callback base class for DeviceManager: every method has an empty body, so a subclass overrides
 * only the events it needs. Success is false for scan end and connect timeout, and true for found
 * devices and completions in handleData.
 */
package com.cynerix.ezio.manager;

import android.bluetooth.BluetoothDevice;

public class DeviceManagerListener {


    public void onDeviceDiscover(boolean success, BluetoothDevice device) {
    }

    public void onDeviceConnect(boolean success, BluetoothDevice device) {
    }

    public void onDeviceLink(boolean success, BluetoothDevice device) {
    }

    public void onDataSync(boolean success) {
    }

    public void onDataDelete(boolean success) {
    }

    public void onSettingsSync(boolean success) {
    }

    public void onAllSettingsGet(boolean success) {
    }

    /**
     * bat is the first byte of a battery or alert-level read, widened to int.
     */
    public void onBatteryLevelUpdate(int bat) {
    }

    public void onCalibrationSync(boolean success) {
    }

    public void onStrideSucessSet(boolean success) {
    }

    public void onServiceConnect() {};

    public void onServiceDisconnect() {};

    public void onDeviceDisconected()
    {
    }

    public void onDeviceUnlink(boolean success)
    {
    }

    /**
     * authError is the handler message code that triggered it: 7, 8 or 9.
     */
    public void onDeviceAuthError(int authError, BluetoothDevice device){
    };
}
