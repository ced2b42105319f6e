/*
 * Callback base for discovery, connection and link-loss events; every method is empty, so
 * subclasses override only what they need.
 */
package com.cynerix.ezio.manager;

import android.bluetooth.BluetoothDevice;

public class NDeviceManagerListener {
	
	public void onDeviceDiscover(boolean success, BluetoothDevice foundDevice )
	{
			
	}	
	public void onDeviceConnect(boolean success, BluetoothDevice foundDevice )
	{
	}
	public void onLinkLoss()
	{
		
	}
}
