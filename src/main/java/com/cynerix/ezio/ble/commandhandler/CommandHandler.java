/*
 * Abstract base for handlers that are fed incoming byte arrays with a device id; subclasses
 * implement handleData, and reset clears finished, tempID and the tempData buffer.
 */
package com.cynerix.ezio.ble.commandhandler;

import com.cynerix.ezio.ble.BLEService;

import java.util.ArrayList;
import java.util.List;

public abstract class CommandHandler{
	public BLEService.Command command;
	public List<Byte> tempData;
	public boolean finished = false;
	public int tempID = 0;
	public byte[] sendData;
	
	public void reset() {
		this.finished = false;
		this.tempID = 0;
		this.tempData = new ArrayList<Byte>();
	}
	
	public abstract void handleData(byte[] data, String deviceId);
}
