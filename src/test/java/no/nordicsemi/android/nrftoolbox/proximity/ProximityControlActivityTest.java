/*
 * Robolectric tests for the proximity screen, ProximityService and the managers against shadowed
 * Bluetooth. setUp names one device and starts the app. connect() then hands the queued
 * startService intent to the service and builds the GATT services the watch would offer: Link
 * Loss, Immediate Alert, Alert Notification, Battery and Device Information. Finally it reports
 * the connection. A start must be queued first, by bindService, the pair chooser or the reconnect
 * poll, because connect consumes it. The tests then press buttons or raise phone events, and they
 * read back the bytes written to the characteristics, the stored preferences and the views.
 */
package no.nordicsemi.android.nrftoolbox.proximity;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynerix.ezio.AppFixture;
import com.cynerix.ezio.R;
import com.cynerix.ezio.GuideActivity;
import com.cynerix.ezio.manager.NDeviceManager;
import com.cynerix.ezio.manager.NewDeviceManager;
import com.cynerix.ezio.manager.NotificationManager;
import com.cynerix.ezio.manager.Session;
import com.cynerix.ezio.model.Notification.NotificationType;
import com.cynerix.ezio.service.NotificationService;
import com.cynerix.ezio.service.CallMonitorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProximityControlActivityTest {
	/**
	 * ADDRESS is the device that gets a name. UNNAMED never gets one, so the chooser shows its
	 * address instead.
	 */
	private static final String ADDRESS = "00:11:22:33:AA:BB";
	private static final String UNNAMED = "00:11:22:33:CC:DD";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the same preferences file the app writes deviceAddress, alert levels and
	 * notification switches to.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
	private BluetoothAdapter adapter;
	private BluetoothDevice device;
	private ProximityService service;
	private BluetoothGatt gatt;
	/**
	 * The characteristics are kept so tests can read back the values the app writes into them.
	 */
	private BluetoothGattCharacteristic linkLoss, immediate, newAlert;

	/** The app as MainActivity starts it (CallMonitorService), with the services bindService finds. */
	@Before
	public void setUp() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(ADDRESS);
		// This name is what the pair chooser lists and what the name field shows by default.
		shadowOf(device).setName("EZIO Techwear");
		// startApp returns the ProximityService instance. Tests call onStartCommand on it by hand,
		// because a recorded startService is not delivered by itself.
		service = AppFixture.startApp();
		// Duration.ZERO runs tasks that are due now without moving the clock.
		idle(Duration.ZERO);
	}

	private static void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/** The next startService of ProximityService for a device (Robolectric also lists bindService intents). */
	private Intent nextProximityStart() {
		Intent intent;
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (intent != null && !intent.hasExtra(ProximityService.EXTRA_DEVICE_ADDRESS));
		return intent;
	}

	/** Android delivers the start to ProximityService; the device answers its connection. */
	private void connect() {
		// The start must already be queued. flags 0 and startId 1 are passed as fixed values.
		service.onStartCommand(nextProximityStart(), 0, 1);
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		// The newest gatt is the one this start opened. After a reconnect, older ones remain
		// earlier in the list.
		gatt = gatts.get(gatts.size() - 1);
		// These are Bluetooth assigned numbers: Link Loss and Immediate Alert share the Alert
		// Level characteristic 0x2A06, and 0x1811/0x2A46 are Alert Notification's New Alert.
		linkLoss = addService(0x1803, 0x2A06, PROPERTY_READ | PROPERTY_WRITE, null);
		immediate = addService(0x1802, 0x2A06, PROPERTY_WRITE_NO_RESPONSE, null);
		newAlert = addService(0x1811, 0x2A46, PROPERTY_WRITE, null);
		// The battery level reads as 87, and the model number is "EZ-1.0.0042". The screen shows
		// the last four characters of the model number, "0042".
		addService(0x180F, 0x2A19, PROPERTY_READ, new byte[] {87});
		addService(0x180A, 0x2A24, PROPERTY_READ, "EZ-1.0.0042".getBytes());
		// Services are added before the connection is reported, so the app's service discovery
		// finds them all.
		shadowOf(gatt).notifyConnection(ADDRESS);
		idle(Duration.ZERO);
	}

	private BluetoothGattCharacteristic addService(int serviceId, int characteristicId, int properties, byte[] value) {
		BluetoothGattService gattService = new BluetoothGattService(uuid(serviceId), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(characteristicId), properties, PERMISSION_READ | PERMISSION_WRITE);
		// A null start value lets tests assert that the app has not written yet, as with
		// assertNull(newAlert.getValue()).
		characteristic.setValue(value);
		gattService.addCharacteristic(characteristic);
		shadowOf(gatt).addDiscoverableService(gattService);
		return characteristic;
	}

	private static UUID uuid(int id) {
		// %04x pads to four hex digits in the Bluetooth base UUID, so 0x1803 becomes
		// "00001803-0000-1000-8000-00805f9b34fb".
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
	}

	/** The control screen with the device connected through the app's own reconnect path. */
	private ProximityControlActivity openConnected() {
		// The activity is set up before the connection, so it is already listening when connect
		// reports the device.
		ProximityControlActivity activity = Robolectric.setupActivity(ProximityControlActivity.class);
		NDeviceManager.getInstance().bindService(ADDRESS);
		connect();
		return activity;
	}

	private static String text(ProximityControlActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int lockImage(ProximityControlActivity activity) {
		// getCreatedFromResId gives the drawable's resource id, so the lock state is compared as a
		// resource rather than as pixels.
		return shadowOf(((ImageView) activity.findViewById(R.id.imageLock)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void pairChoosesAScannedDeviceConnectsItAndDisconnectClearsTheAddress() {
		// The named device is queued before the scan starts. The unnamed one is fed to the live
		// callbacks after the pair click.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
		ProximityControlActivity activity = Robolectric.setupActivity(ProximityControlActivity.class);

		activity.findViewById(R.id.pairButton).performClick();
		for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(UNNAMED), null, -60, 0));
		}
		// Ten simulated seconds let the scan's scheduled work run, so the chooser dialog exists
		// when it is read.
		idle(Duration.ofSeconds(10));
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("EZIO Techwear", chooser.getListView().getAdapter().getItem(0));
		assertEquals(UNNAMED, chooser.getListView().getAdapter().getItem(1));
		// Choosing item 0 queues the start for ADDRESS that connect then consumes.
		shadowOf(chooser).clickOnItem(0);
		connect();
		idle(Duration.ofMillis(500));

		assertEquals("Disconnect", text(activity, R.id.pairButton));
		assertEquals(R.drawable.proximity_lock_open, lockImage(activity));
		assertEquals(ADDRESS, prefs.getString("deviceAddress", null));

		activity.findViewById(R.id.pairButton).performClick();
		idle(Duration.ofMillis(500));

		assertEquals("Pair", text(activity, R.id.pairButton));
		assertEquals(R.drawable.proximity_lock_closed, lockImage(activity));
		assertNull(prefs.getString("deviceAddress", null));
		assertTrue(shadowOf(gatt).isClosed());
		// The chooser is still the latest dialog, so a disconnect the user asks for shows no
		// alert.
		assertSame(chooser, ShadowAlertDialog.getLatestAlertDialog()); // no "Link loss"
	}

	@Test
	public void pairWithBluetoothOffAsksToSwitchItOn() {
		ProximityControlActivity activity = Robolectric.setupActivity(ProximityControlActivity.class);
		// Bluetooth is switched off only after setup, so just the pair click sees it off.
		shadowOf(adapter).setEnabled(false);

		activity.findViewById(R.id.pairButton).performClick();

		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void findMeStartsAndStopsTheImmediateAlert() {
		ProximityControlActivity activity = openConnected();
		Button findMe = (Button) activity.findViewById(R.id.action_findme);
		assertTrue(findMe.isEnabled());

		findMe.performClick();
		// Alert Level 2 is High Alert, and the second press writes 0, No Alert. The button text
		// toggles with it.
		assertArrayEquals(new byte[] {2}, immediate.getValue());
		assertEquals("silent me", findMe.getText().toString());

		findMe.performClick();
		assertArrayEquals(new byte[] {0}, immediate.getValue());
		assertEquals("find me", findMe.getText().toString());
	}

	@Test
	public void watchAlertRadioWritesTheLinkLossLevel() {
		ProximityControlActivity activity = openConnected();

		activity.findViewById(R.id.lowButton).performClick();

		// The default of 2 in getInt makes a missing key fail, so the app must have stored 1.
		assertEquals(1, prefs.getInt("myAlertLevel", 2));
		assertArrayEquals(new byte[] {1}, linkLoss.getValue());
		// getLatestWrittenBytes shows the value went out through the gatt, not only into the local
		// characteristic.
		assertArrayEquals(new byte[] {1}, shadowOf(gatt).getLatestWrittenBytes());
	}

	@Test
	public void incomingCallWritesNewAlertThree() {
		NDeviceManager.getInstance().bindService(ADDRESS);
		connect();

		// No idle follows, so the app writes during the call-state change itself.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");

		// In New Alert, the first byte is the category (3, incoming call) and the second is the
		// count of new alerts.
		assertArrayEquals(new byte[] {3, 1}, newAlert.getValue());
		assertArrayEquals(new byte[] {3, 1}, shadowOf(gatt).getLatestWrittenBytes());
	}

	@Test
	public void sendMessageBindsWritesNewAlertFiveAfterOneSecondAndUnbinds() {
		NDeviceManager.getInstance().bindService(ADDRESS);
		connect();
		// setUp must run before sendMessage.
		NewDeviceManager.getInstance().setUp(app);

		NewDeviceManager.getInstance().sendMessage("1");
		idle(Duration.ZERO);
		// Right after sending, nothing is written yet. The write waits one second of simulated
		// time.
		assertNull(newAlert.getValue());
		idle(Duration.ofSeconds(1));

		assertArrayEquals(new byte[] {5, 1}, newAlert.getValue());
		// Exactly one unbound connection shows that sendMessage released the binding it made.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void servicesDiscoveredReadsTheBatteryAndTheModelNumberShowsItsLastFourCharacters() {
		// The one-element array lets the anonymous receiver store a value. -1 means no broadcast
		// arrived.
		final int[] battery = {-1};
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				battery[0] = intent.getIntExtra(ProximityService.EXTRA_BATTERY_LEVEL, -1);
			}
		}, new IntentFilter(ProximityService.BROADCAST_BATTERY_LEVEL));

		ProximityControlActivity activity = openConnected();
		// 500 ms give the reads queued after discovery time to finish.
		idle(Duration.ofMillis(500));

		assertEquals(87, battery[0]);
		assertEquals("EZ-1.0.0042", Session.getInstance().bleVersion);
		// "EZ-1.0.0042" minus all but its last four characters gives "0042".
		assertEquals("0042", text(activity, R.id.versionTextView));
	}

	@Test
	public void oneBatteryLoopRunsAcrossReconnects() {
		final int[] reads = {0};
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reads[0]++;
			}
		}, new IntentFilter(ProximityService.BROADCAST_BATTERY_LEVEL));
		openConnected();
		// Disconnecting, binding again and connecting gives a second service discovery on a new
		// gatt.
		shadowOf(gatt).notifyDisconnection(ADDRESS);
		NDeviceManager.getInstance().bindService(ADDRESS);
		connect();

		idle(Duration.ofMinutes(5));
		// Two discoveries give two reads, and one timed read follows after five minutes. A loop
		// per connection would have produced more reads.
		assertEquals(3, reads[0]); // at each discovery, then once five minutes on
	}

	@Test
	public void pausedScreenStopsRefreshingUntilItResumes() {
		ActivityController<ProximityControlActivity> controller = Robolectric.buildActivity(ProximityControlActivity.class).setup();
		TextView pair = (TextView) controller.get().findViewById(R.id.pairButton);
		controller.pause();
		// The text is cleared while paused. If a refresh ran during the next 500 ms, it would
		// restore "Pair".
		pair.setText("");
		idle(Duration.ofMillis(500));
		assertEquals("", pair.getText().toString());

		controller.resume();
		idle(Duration.ZERO);
		// Resuming refreshes at once, with no time passing.
		assertEquals("Pair", pair.getText().toString());
	}

	@Test
	public void linkLossClosesTheLockResetsFindMeAndReachesNDeviceManager() {
		ProximityControlActivity activity = openConnected();
		Button findMe = (Button) activity.findViewById(R.id.action_findme);
		// The alert is started so that the reset after link loss can be seen.
		findMe.performClick();

		shadowOf(gatt).notifyDisconnection(ADDRESS);
		idle(Duration.ZERO);

		assertEquals(R.drawable.proximity_lock_closed, lockImage(activity));
		assertFalse(findMe.isEnabled());
		assertEquals("Link loss", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(NDeviceManager.getInstance().isConnected());

		// Reset: after a reconnect the first press starts the alert again.
		NDeviceManager.getInstance().bindService(ADDRESS);
		connect();
		findMe.performClick();
		// The first press after reconnect writes 2 rather than 0, which shows the find-me state
		// was reset.
		assertArrayEquals(new byte[] {2}, immediate.getValue());
	}

	@Test
	public void screenOpenedWhileConnectedShowsTheOpenLock() {
		NDeviceManager.getInstance().bindService(ADDRESS);
		connect();

		// This activity starts after the device is already connected, so it must read the current
		// state during setup.
		ProximityControlActivity activity = Robolectric.setupActivity(ProximityControlActivity.class);
		idle(Duration.ZERO);

		assertEquals(R.drawable.proximity_lock_open, lockImage(activity));
		assertTrue(activity.findViewById(R.id.action_findme).isEnabled());
	}

	@Test
	public void failedConnectionAttemptIsNoLinkLoss() {
		NDeviceManager.getInstance().bindService(ADDRESS);
		service.onStartCommand(nextProximityStart(), 0, 1);
		// The only gatt so far is this attempt, and connect is never called for it.
		BluetoothGatt attempt = shadowOf(device).getBluetoothGatts().get(0);

		// An error status with STATE_DISCONNECTED before any connection stands for a failed
		// attempt. The service closes the gatt and raises no link-loss dialog.
		shadowOf(attempt).getGattCallback().onConnectionStateChange(attempt, 133, BluetoothProfile.STATE_DISCONNECTED);
		idle(Duration.ZERO);

		assertTrue(shadowOf(attempt).isClosed());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void reconnectPollConnectsTheSavedBondedDevice() {
		prefs.edit().putString("deviceAddress", ADDRESS).commit();
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		// Ten seconds let the reconnect poll run and queue a start for the saved bonded device.
		idle(Duration.ofSeconds(10));

		connect();

		assertTrue(NDeviceManager.getInstance().isConnected());
	}

	@Test
	public void reconnectPollDoesNothingWithBluetoothOff() {
		prefs.edit().putString("deviceAddress", ADDRESS).commit();
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		// With Bluetooth off, the poll must neither queue a start nor open a gatt.
		shadowOf(adapter).setEnabled(false);
		idle(Duration.ofSeconds(10));

		assertNull(nextProximityStart());
		assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
	}

	@Test
	public void nameIsSavedOnDoneAndShownNextTimeAndHelpOpensTheGuide() {
		ProximityControlActivity activity = Robolectric.setupActivity(ProximityControlActivity.class);
		EditText name = (EditText) activity.findViewById(R.id.nameField);
		assertEquals("EZIO Techwear", name.getText().toString());
		name.setText("My watch");
		// The DONE editor action is what saves the name. The name is then read from a second
		// activity.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);

		assertEquals("My watch", text(Robolectric.setupActivity(ProximityControlActivity.class), R.id.nameField));

		activity.findViewById(R.id.helpButton).performClick();
		assertEquals(GuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notificationSettingsSaveTheirSwitchesOnOk() {
		ProximityControlActivity activity = Robolectric.setupActivity(ProximityControlActivity.class);
		activity.findViewById(R.id.notificationSettingsButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// checkBox8 starts checked, and the asserts below tie it to NotificationType.SKYPE.
		CheckBox skype = (CheckBox) dialog.findViewById(R.id.checkBox8);
		assertTrue(skype.isChecked());

		skype.setChecked(false);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(Duration.ZERO);

		assertFalse(NotificationManager.getInstance().getIsOnByType(NotificationType.SKYPE));
		assertTrue(NotificationManager.getInstance().getIsOnByType(NotificationType.WHATS_APP));
		// The default of true makes the check pass only if false was really stored.
		assertFalse(prefs.getBoolean("skype_notification", true));
	}

	/** NotificationService's broadcast for a notification the phone shows. */
	private void postNotification(String packageName) {
		android.app.Notification notification = new android.app.Notification();
		notification.tickerText = "hello";
		// A fresh NotificationService receives the notification. Its broadcast is handled when the
		// looper idles.
		Robolectric.setupService(NotificationService.class).onNotificationPosted(
				new StatusBarNotification(packageName, packageName, 1, null, 0, 0, 0, notification, Process.myUserHandle(), 0));
		idle(Duration.ZERO);
	}

	@Test
	public void appNotificationWritesTheMessageAlertOnlyWhenThatAppIsOn() {
		NDeviceManager.getInstance().bindService(ADDRESS);
		connect();
		// Only Skype is switched off here, so WhatsApp still writes.
		NotificationManager.getInstance().setIsOnByType(NotificationType.SKYPE, false);

		postNotification("com.skype.raider");
		assertNull(newAlert.getValue());
		postNotification("com.google.android.gms"); // Play services, not Gmail
		assertNull(newAlert.getValue());

		postNotification("com.whatsapp");
		// WhatsApp writes the same category 5, one alert, as an SMS.
		assertArrayEquals(new byte[] {5, 1}, newAlert.getValue());
	}

	@Test
	public void incomingSmsWritesTheMessageAlert() {
		NDeviceManager.getInstance().bindService(ADDRESS);
		connect();

		// The SMS action goes through the context's sendBroadcast, not LocalBroadcastManager,
		// because the app registers that receiver on the context.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		idle(Duration.ZERO);

		assertArrayEquals(new byte[] {5, 1}, newAlert.getValue());
	}
}
