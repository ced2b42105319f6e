/*
 * Robolectric tests for what the app does when the proximity link drops. setUp declares GPS,
 * starts the app through AppFixture and sets the alarm stream to volume 1, so any change can be
 * seen. linkLoss sends the connection-state broadcast and then drains the main looper, so the
 * app's receivers have run before any assertion. The phone alert level stored in MyPreferences
 * decides whether a dialog appears and the alarm is raised. The map tests check that MapActivity
 * later shows either a marker at the phone's last known position or the no-link-loss text.
 */
package com.cynerix.ezio.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.cynerix.ezio.AppFixture;
import com.cynerix.ezio.MapActivity;
import com.cynerix.ezio.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinkLossTest {

	/**
	 * One application context serves both the preference writes and the system services, so the
	 * app under test sees the same values.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private AudioManager audio;

	@Before
	public void setUp() {
		// The GPS feature is declared before startApp, so the app finds it on the package manager
		// from its first lookup.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		AppFixture.startApp();
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Setting the volume to 1 gives a known low starting value. The full-volume test can then
		// see a raise, and the off test can see it unchanged.
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
	}

	private void setPhoneAlertLevel(int level) {
		// commit writes synchronously, so the level is stored before linkLoss makes the app read
		// it.
		app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putInt("myPhoneAlertLevel", level).commit();
	}

	/** What ProximityService broadcasts when the link is lost. */
	private void linkLoss() {
		Intent intent = new Intent("no.nordicsemi.android.nrftoolbox.proximity.BROADCAST_CONNECTION_STATE");
		// -1 is the connection-state value this test sends to stand for a lost link.
		intent.putExtra("no.nordicsemi.android.nrftoolbox.proximity.EXTRA_CONNECTION_STATE", -1);
		LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
		// LocalBroadcastManager delivers through a main-thread handler. Without idling, no
		// receiver would have run when the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void highPhoneLevelShowsTheDialogAndPlaysTheAlarmAtFullVolume() {
		setPhoneAlertLevel(2);
		linkLoss();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Link loss", shadowOf(dialog).getMessage().toString());
		// The expected value is read from getStreamMaxVolume rather than fixed, so the test holds
		// for any stream maximum the host reports.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
	}

	@Test
	public void offPhoneLevelShowsNothing() {
		setPhoneAlertLevel(0);
		linkLoss();

		// A null latest dialog means no AlertDialog was created at all, not just that one was
		// hidden.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The alarm volume is still the 1 set in setUp, so level 0 leaves the stream alone.
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
	}

	@Test
	public void mapShowsThePhonePositionAtTheLinkLoss() {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(37.5);
		location.setLongitude(127.25);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// The looper is idled so location listeners receive the fix before the link loss. The
		// position is only known if it arrives first.
		shadowOf(Looper.getMainLooper()).idle();
		linkLoss();

		// The activity is built after the link loss, so it reads the stored loss position during
		// setup.
		MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
		GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		MarkerOptions marker = map.getMarkers().get(0);
		assertEquals("Phone loss location", marker.getTitle());
		assertEquals(37.5, marker.getPosition().latitude, 0);
		assertEquals(127.25, marker.getPosition().longitude, 0);
		// A delta of 0 requires the exact zoom, 14, that the app passes to moveCamera.
		assertEquals(14f, map.getCameraPosition().zoom, 0);
		assertEquals(View.GONE, activity.findViewById(R.id.noLinkLossTextView).getVisibility());
	}

	@Test
	public void mapWithoutLinkLossShowsTheNoLinkLossText() {
		// Nothing sent linkLoss in this test, so the activity has no stored position.
		MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.noLinkLossTextView).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.map).getVisibility());
	}
}
