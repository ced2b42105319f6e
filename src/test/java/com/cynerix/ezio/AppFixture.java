/*
 * Prepares a Robolectric test to run the app's services together. startApp clears the static
 * singletons, gives the alarm ringtone playable media info, creates ProximityService and
 * BLEService and registers their binders, then creates CallMonitorService, so any bindService it
 * makes finds both. register maps an explicit Intent for a service class to a binder on the shadow
 * application, so a later bindService for that class connects to the given instance.
 */
package com.cynerix.ezio;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.cynerix.ezio.ble.BLEService;
import com.cynerix.ezio.manager.DeviceManager;
import com.cynerix.ezio.manager.HostLocationManager;
import com.cynerix.ezio.manager.NDeviceManager;
import com.cynerix.ezio.manager.NewDeviceManager;
import com.cynerix.ezio.manager.NotificationManager;
import com.cynerix.ezio.manager.Session;
import com.cynerix.ezio.service.CallMonitorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import no.nordicsemi.android.nrftoolbox.proximity.ProximityService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app's background part as MainActivity does, with the host's part that Robolectric
 * leaves out: it creates no service for bindService, has no alarm sound, and the singletons
 * (LocalBroadcastManager's too) outlive a test.
 */
public class AppFixture {

	/** Returns the ProximityService that bindService finds. */
	public static ProximityService startApp() {
		for (Class<?> c : new Class<?>[] {Session.class, NDeviceManager.class, NewDeviceManager.class, DeviceManager.class,
				NotificationManager.class, HostLocationManager.class}) {
			// Each of these classes keeps its singleton in a static field named instance; nulling
			// it means the test starts without an object left by an earlier one.
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
		// mInstance is the support library's own field; reset so broadcasts of this test reach
		// only receivers registered in this test.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		Application app = RuntimeEnvironment.getApplication();
		// Media info of 1000 ms duration and no preparation delay lets a MediaPlayer opened on the
		// default alarm URI prepare and play instead of failing on an unknown source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		ProximityService proximity = Robolectric.setupService(ProximityService.class);
		// onBind(null) yields the binder a bound client would receive, which register then hands
		// to every bindService for this class.
		register(ProximityService.class, proximity.onBind(null));
		register(BLEService.class, Robolectric.setupService(BLEService.class).onBind(null));
		Robolectric.setupService(CallMonitorService.class);
		return proximity;
	}

	public static void register(Class<? extends Service> service, IBinder binder) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
	}
}
