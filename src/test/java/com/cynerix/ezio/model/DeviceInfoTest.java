/*
 * Checks that DeviceInfo picks its type by exact, case-sensitive name ("led watch" and null are
 * UNKNOWN) and that hasThreeSettingsPackets depends on name and version together.
 */
package com.cynerix.ezio.model;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DeviceInfoTest {

	private static DeviceInfo device(String name, int version) {
		// Only the name and version vary. The other constructor fields are fixed, and the fifth is
		// left null.
		return new DeviceInfo("id", name, "model", version, null, "serial");
	}

	@Test
	public void typeFollowsTheExactName() {
		assertEquals(DeviceInfo.DeviceType.SMART_GEAR, device("Newco watch", 0).getDeviceType());
		assertEquals(DeviceInfo.DeviceType.CRACKER, device("Body sensor", 0).getDeviceType());
		assertEquals(DeviceInfo.DeviceType.UNKNOWN, device("led watch", 0).getDeviceType());
		assertEquals(DeviceInfo.DeviceType.UNKNOWN, device(null, 0).getDeviceType());
	}

	@Test
	public void threeSettingsPacketsFromTheTypesFirstVersionOn() {
		// True at versions 54 and 125 and false at 53 and 124. A "Cracker" device stays false even
		// at 500.
		assertTrue(device("Led watch", 54).hasThreeSettingsPackets());
		assertFalse(device("Fit Gear", 53).hasThreeSettingsPackets());
		assertTrue(device("Smart Gear", 125).hasThreeSettingsPackets());
		assertFalse(device("Newco watch", 124).hasThreeSettingsPackets());
		assertFalse(device("Cracker", 500).hasThreeSettingsPackets());
	}
}
