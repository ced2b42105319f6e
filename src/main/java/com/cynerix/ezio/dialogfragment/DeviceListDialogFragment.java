/*
 * Shows a dialog listing the Bluetooth devices held by the DeviceManager singleton and reports the
 * index of the tapped row to one registered listener. The names are gathered when the dialog is
 * created, so devices added later don't appear until the dialog is built again.
 */
package com.cynerix.ezio.dialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;

import com.cynerix.ezio.R;
import com.cynerix.ezio.manager.DeviceManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceListDialogFragment extends DialogFragment {

	public interface DeviceListDialogFragmentListener {
		void onDeviceSelected(int position);
	}

	public DeviceListDialogFragmentListener listener;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// The list is built in deviceList order, so the position passed to onDeviceSelected
		// indexes straight back into deviceList.
		List<String> deviceNameList = new ArrayList<String>();
		for(BluetoothDevice device : DeviceManager.getInstance().deviceList) {
			// getName() can return null for a device without a cached name; its address stands in.
			deviceNameList.add(device.getName() != null ? device.getName() : device.getAddress());
		}
		CharSequence[] items = deviceNameList.toArray(new CharSequence[deviceNameList.size()]);
		
		builder.setTitle(R.string.choose_your_device).setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// If no listener was set through addListener, a tap only closes the dialog.
				if(listener != null)
					listener.onDeviceSelected(which);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
			
		});
		
		// Create the AlertDialog object and return it
		return builder.create();
	}
	
	/**
	 * Only one listener is held; a later call replaces the earlier one.
	 */
	public void addListener(DeviceListDialogFragmentListener listener) {
		this.listener = listener;
	}
}
