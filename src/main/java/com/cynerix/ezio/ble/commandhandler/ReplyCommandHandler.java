/*
 * Takes the single-packet reply of one command, using the inherited tempData and finished fields.
 */
package com.cynerix.ezio.ble.commandhandler;

import com.cynerix.ezio.ble.BLEService;

import java.util.Arrays;

/**
 * A command answered by one packet: finishes on the reply it is given, or, given none, on the
 * first packet received after the request. The reply is kept in tempData.
 */
public class ReplyCommandHandler extends CommandHandler {

	private final byte[] reply;

	public ReplyCommandHandler(BLEService.Command command, byte[] reply) {
		this.command = command;
		this.reply = reply;
		reset();
	}

	@Override
	public void handleData(byte[] data, String deviceId) {
		// A packet that differs from the expected reply is ignored and leaves finished false. With
		// a null reply, the first packet of any content is taken.
		if (reply == null || Arrays.equals(data, reply)) {
			for (byte b : data) {
				tempData.add(b);
			}
			finished = true;
		}
	}
}
