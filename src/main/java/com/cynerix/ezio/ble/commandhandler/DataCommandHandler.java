/*
 * Accumulates the packet stream of one data-download command in the state inherited from
 * CommandHandler, so the caller can read the bytes once finished is set.
 */
package com.cynerix.ezio.ble.commandhandler;

import com.cynerix.ezio.ble.BLECommand;
import com.cynerix.ezio.ble.BLEService;

import java.util.Arrays;

/**
 * A data download: keeps each data packet in tempData (tempID counts them) until End_Code_Read or
 * the command's own "no data" packet arrives.
 */
public class DataCommandHandler extends CommandHandler {

	private final byte[] nonePacket;

	public DataCommandHandler(BLEService.Command command, byte[] nonePacket) {
		this.command = command;
		this.nonePacket = nonePacket;
		reset();
	}

	@Override
	public void handleData(byte[] data, String deviceId) {
		// Matches the whole array exactly. The end and no-data packets are never stored or
		// counted, so an empty download adds nothing to tempID.
		if (Arrays.equals(data, BLECommand.End_Code_Read) || Arrays.equals(data, nonePacket)) {
			finished = true;
			return;
		}
		for (byte b : data) {
			tempData.add(b);
		}
		tempID++;
	}
}
