/*
 * Runs CallMonitorService the way the app starts it, then checks that destroying it stops
 * everything it started. The test clears the Session singleton, registers binders for
 * ProximityService and BLEService, and turns Bluetooth on with one bonded device whose address is
 * saved. That setup gives the reconnect poll a target. After creating the service, it drains every
 * recorded startService, destroys the monitor and waits ten seconds. No new start may then carry a
 * device address, and the SMS and app notification receivers must be gone.
 */
package com.cynerix.ezio.service;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cynerix.ezio.AppFixture;
import com.cynerix.ezio.ble.BLEService;
import com.cynerix.ezio.manager.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

import no.nordicsemi.android.nrftoolbox.proximity.ProximityService;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** CallMonitorService as MainActivity starts it, on a host that has no alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class CallMonitorServiceTest {

	@Test
	public void startsWithoutAnAlarmSoundAndReleasesItsReceiversAndPollWhenDestroyed() {
		Application app = RuntimeEnvironment.getApplication();
		// Clearing the static instance makes Session build a fresh object, instead of reusing one
		// that another test left in this JVM.
		ReflectionHelpers.setStaticField(Session.class, "instance", null);
		for (Class<? extends Service> service : asList(ProximityService.class, BLEService.class)) {
			// Each service's binder from onBind is handed to AppFixture, so the app's bindService
			// calls can be answered.
			AppFixture.register(service, Robolectric.setupService(service).onBind(null));
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		// The saved address is the bonded device's, so the reconnect poll would find something to
		// connect.
		app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putString("deviceAddress", device.getAddress()).commit();

		ServiceController<CallMonitorService> monitor = Robolectric.buildService(CallMonitorService.class).create();
		// create alone must already have put the service in the foreground with a notification
		// that has a small icon.
		assertNotNull(shadowOf(monitor.get()).getLastForegroundNotification().getSmallIcon());
		shadowOf(Looper.getMainLooper()).idle();
		// The empty loop discards every start recorded so far. The check after destroy then sees
		// only starts made afterwards.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		monitor.destroy();
		// Ten seconds of simulated time give a still-scheduled poll the chance to fire and queue a
		// start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			// A start carrying EXTRA_DEVICE_ADDRESS would show that the reconnect poll outlived
			// the service.
			assertFalse(started.hasExtra(ProximityService.EXTRA_DEVICE_ADDRESS));
		}
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("android.provider.Telephony.SMS_RECEIVED")));
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.cynerix.notification")));
	}
}
