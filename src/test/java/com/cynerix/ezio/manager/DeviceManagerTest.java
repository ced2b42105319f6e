/*
 * setUp enables the adapter, binds a fresh DeviceManager to a BLEService and records every
 * listener callback as a short string in events. connect gives the shadow GATT the services the
 * manager uses, wraps its callback in Recorder so each characteristic write is logged to writes,
 * and completes the connection; reply then feeds a NORMAL_READ notification as the device's
 * answer. Tests compare the ordered events and writes, idling the main looper where the code posts
 * work and advancing time for its timeouts.
 */
package com.cynerix.ezio.manager;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cynerix.ezio.ble.BLECommand;
import com.cynerix.ezio.ble.BLEService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DeviceManager on the real BLEService, the device played by Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    /**
     * Two fixed addresses: A is the device connected in most tests, B a second device seen in the
     * scan and used for the connection that never answers.
     */
    private static final String A = "00:11:22:33:44:55";
    private static final String B = "66:77:88:99:AA:BB";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Listener callbacks in firing order, e.g. "connect true 00:11:22:33:44:55".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Characteristic writes as the UUID followed by Arrays.toString of the value, filled by
     * Recorder.
     */
    private final List<String> writes = new ArrayList<>();
    private BluetoothAdapter adapter;
    private DeviceManager dm;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    /**
     * The notify characteristic that reply writes to; created in connect, so reply only works
     * after connect.
     */
    private BluetoothGattCharacteristic normalRead;

    @Before
    public void setUp() {
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Cleared so this test does not reuse a DeviceManager, listener or connection from an
        // earlier one.
        ReflectionHelpers.setStaticField(DeviceManager.class, "instance", null);
        // Registered before bindService so the bind that dm.bindService makes reaches this
        // BLEService instance.
        shadowOf((Application) app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
                Robolectric.setupService(BLEService.class).onBind(null));
        dm = DeviceManager.getInstance();
        dm.setUp(app); // as Session.setUp does
        dm.startBleService();
        dm.bindService();
        // Lets the posted service connection arrive before the listener is set and the test
        // starts.
        idle();
        dm.setListener(new DeviceManagerListener() {
            public void onDeviceDiscover(boolean success, BluetoothDevice d) { events.add("discover " + success + " " + addr(d)); }
            public void onDeviceConnect(boolean success, BluetoothDevice d) { events.add("connect " + success + " " + addr(d)); }
            public void onDeviceLink(boolean success, BluetoothDevice d) { events.add("link"); }
            public void onDeviceUnlink(boolean success) { events.add("unlink"); }
            public void onDataSync(boolean success) { events.add("sync " + success); }
            public void onDataDelete(boolean success) { events.add("delete"); }
            public void onAllSettingsGet(boolean success) { events.add("settings"); }
            public void onBatteryLevelUpdate(int bat) { events.add("level " + bat); }
            public void onDeviceDisconected() { events.add("disconnected"); }
            public void onDeviceAuthError(int authError, BluetoothDevice d) { events.add("auth " + authError + " " + addr(d)); }
        });
        device = ShadowBluetoothDevice.newInstance(A);
    }

    private static String addr(BluetoothDevice d) {
        return d == null ? null : d.getAddress();
    }

    private static void idle() {
        // Runs main-looper tasks that are already due; delayed ones such as the scan and connect
        // timeouts need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connects to the device, which offers the services DeviceManager uses. */
    private ShadowBluetoothGatt connect() {
        dm.connectDevice(device);
        // The first GATT opened on the device is this connection; its callback is swapped for a
        // Recorder before any write, so no write goes unrecorded.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt sg = shadowOf(gatt);
        sg.setGattCallback(new Recorder(sg.getGattCallback()));
        normalRead = ch(BLEService.NORMAL_READ_CHAR_UUID, PROPERTY_NOTIFY, 0);
        // Gives NORMAL_READ a client configuration descriptor, so the manager can write to it to
        // switch notifications on.
        normalRead.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        sg.addDiscoverableService(service(BLEService.COMMAND_SERVICE_UUID, ch(BLEService.COMMAND_CHAR_UUID, PROPERTY_WRITE, 0), normalRead));
        sg.addDiscoverableService(service(BLEService.TELEPHONE_SERVICE_UUID, ch(BLEService.TELEPHONE_CHAR_UUID, PROPERTY_WRITE, 0)));
        // 77 and 2 are the values the read test expects back as "level 77" and "level 2".
        sg.addDiscoverableService(service(BLEService.BATT_SERVICE_UUID, ch(BLEService.BATT_CHAR_UUID, PROPERTY_READ, 77)));
        sg.addDiscoverableService(service(BLEService.LINK_LOSS_SERVICE_UUID, ch(BLEService.ALERT_LEVEL_CHAR_UUID, PROPERTY_READ, 2)));
        // notifyConnection delivers the connected state to the callback; idle then runs what the
        // manager posts in answer, so connect returns with it ready.
        sg.notifyConnection(A);
        idle();
        return sg;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... chs) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : chs) {
            s.addCharacteristic(c);
        }
        return s;
    }

    private static BluetoothGattCharacteristic ch(UUID uuid, int properties, int value) {
        // No permissions and a one-byte value; e.g. value 77 stores {77}.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        c.setValue(new byte[] {(byte) value});
        return c;
    }

    /** The device notifies a packet on NORMAL_READ. */
    private void reply(byte[] packet) {
        normalRead.setValue(packet);
        // Called directly, as Android would on a notification; idle then runs whatever the manager
        // posts in response.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, normalRead);
        idle();
    }

    private static String w(UUID uuid, byte[] value) {
        return uuid + Arrays.toString(value);
    }

    private static String cmd(byte[] packet) {
        return w(BLEService.COMMAND_CHAR_UUID, packet);
    }

    private static String tel(byte[] frame) {
        return w(BLEService.TELEPHONE_CHAR_UUID, frame);
    }

    /** A 20-byte frame: first, second, text from index 2, and last at 19 unless the text reaches it. */
    private static byte[] frame(int first, int second, String text, int last) {
        byte[] b = new byte[20];
        // Set before the text, so text of 18 bytes, which ends at index 19, replaces it; text
        // longer than 18 bytes makes arraycopy throw.
        b[19] = (byte) last;
        b[0] = (byte) first;
        b[1] = (byte) second;
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(t, 0, b, 2, t.length);
        return b;
    }

    /** Keeps every characteristic write the device receives, in order, and passes all on. */
    private class Recorder extends BluetoothGattCallback {
        final BluetoothGattCallback real;

        Recorder(BluetoothGattCallback real) { this.real = real; }

        /**
         * Only these callbacks are forwarded; any other one, such as an RSSI answer, reaches the
         * base class's empty method instead of the manager.
         */
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) { real.onConnectionStateChange(g, status, state); }
        public void onServicesDiscovered(BluetoothGatt g, int status) { real.onServicesDiscovered(g, status); }
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { real.onDescriptorWrite(g, d, status); }
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { real.onCharacteristicRead(g, c, status); }
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { real.onCharacteristicChanged(g, c); }
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Recorded before forwarding, so writes keeps the order the device received them even
            // if the manager writes again inside the callback.
            writes.add(w(c.getUuid(), c.getValue()));
            real.onCharacteristicWrite(g, c, status);
        }
    }

    @Test
    public void scanReportsEachAddressOnceKeepsRssiAndEndsAfter10s() {
        dm.discoverAll();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        ScanCallback callback = scanner.getScanCallbacks().iterator().next();
        // A is reported twice, at -70 and then at -40: only one discover event is expected for it,
        // while the stored RSSI takes the later -40.
        callback.onScanResult(1, new ScanResult(device, null, -70, 0));
        callback.onScanResult(1, new ScanResult(ShadowBluetoothDevice.newInstance(B), null, -60, 0));
        callback.onScanResult(1, new ScanResult(device, null, -40, 0));
        idle();
        assertEquals(asList("discover true " + A, "discover true " + B), events);
        assertEquals(-40, (int) dm.devRssiValues.get(A));

        // After 10 s the scan must stop on its own, with its callback removed, and report discover
        // false with no device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("discover false null", events.get(2));
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void connectIsReadyOrFailsAfter20sAndDisconnectIsReported() {
        ShadowBluetoothGatt sg = connect();
        assertTrue(dm.isConnected());
        // notifications switched on for NORMAL_READ
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, sg.getLatestWrittenBytes());

        sg.notifyDisconnection(A);
        idle();
        assertFalse(dm.isConnected());

        // Nothing completes B's connection, so only the 20 s timeout ends it, reported as connect
        // false with no device.
        dm.connectDevice(ShadowBluetoothDevice.newInstance(B)); // never answers
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(asList("connect true " + A, "disconnected", "connect false null"), events);
    }

    @Test
    public void commandsCompleteOnTheirReplies() {
        connect();
        dm.clearDeviceData();
        reply(BLECommand.End_Code_Read); // not the delete reply
        assertEquals(asList("connect true " + A), events);
        reply(BLECommand.Delete_All_Data_Read);
        dm.getAllSettings();
        reply(frame(1, 2, "", 3)); // the settings reply: the first packet after the request
        dm.makeDataLink();
        reply(BLECommand.Link_Command_Read);
        dm.closeDataLink();
        // End_Connect_BLE_Read must produce both "disconnected" and "unlink", in that order, after
        // the four commands were written in call order.
        reply(BLECommand.End_Connect_BLE_Read);

        assertEquals(asList(cmd(BLECommand.Delete_All_Data_Write), cmd(BLECommand.Get_Setting_Write), cmd(BLECommand.Link_Command_Write),
                cmd(BLECommand.End_Connect_BLE_Write)), writes);
        assertEquals(asList("connect true " + A, "delete", "settings", "link", "disconnected", "unlink"), events);
    }

    @Test
    public void syncDataRunsDaySleepRunThenReports() {
        connect();
        dm.syncData();
        // Each phase-ending reply makes the manager write the next request: End_Code_Read moves
        // from daily data to sleep data, Get_None_Sleep_Data_Read to run data, and only
        // Get_None_Run_Data_Read completes the sync.
        reply(frame('D', 1, "DATA", 7)); // a daily data packet
        reply(BLECommand.End_Code_Read);
        reply(BLECommand.Get_None_Sleep_Data_Read);
        assertEquals(asList("connect true " + A), events);
        reply(BLECommand.Get_None_Run_Data_Read);

        assertEquals(asList(cmd(BLECommand.Get_All_Daily_Data_Write), cmd(BLECommand.Get_All_Sleep_Data_Write),
                cmd(BLECommand.Get_All_Run_Data_Write)), writes);
        assertEquals(asList("connect true " + A, "sync true"), events);
    }

    @Test
    public void framesAndAlertAreWritten() {
        connect();
        dm.sendTelephone("abcdefghijklmnopqr");
        dm.sendTelephone1("ann");
        dm.sendMessage("hi");
        // frame only places text from index 2, so the signed byte -5 is put there afterwards.
        dm.sendWeather(3, -5);
        byte[] weather = frame(0xD5, 3, "", 0xD4);
        weather[2] = -5;
        // The expected text is upper case although the calls pass lower case; the 18-letter number
        // fills its first frame up to index 19, so a second frame carries only 0xB4 at index 19.
        assertEquals(asList(tel(frame(0xB5, 18, "ABCDEFGHIJKLMNOPQR", 0)), tel(frame(0, 0, "", 0xB4)),
                tel(frame(0xB5, 4, "ANN", 0xB4)), tel(frame(0xA5, 2, "HI", 0xA4)), tel(weather)), writes);

        // The alert does not go through writes: it becomes the value of New Alert on BLEService's
        // own GATT server, read here by reflection and expected as {5, 1}.
        dm.sendAlert(DeviceManager.CATEGORY_ID_SMS);
        BluetoothGattServer server = ReflectionHelpers.getField(dm.service, "gattServer");
        assertArrayEquals(new byte[] {5, 1}, server.getService(BLEService.ALERT_NOTIFICATION_SERVICE_UUID)
                .getCharacteristic(BLEService.NEW_ALERT_CHAR_UUID).getValue());
    }

    @Test
    public void batteryAndAlertLevelReadsReachTheListener() {
        connect();
        // Both reads are asked for before idle; the listener must receive them in request order,
        // battery first, both through onBatteryLevelUpdate.
        dm.getBatteryLevel();
        dm.getLinkLossAlertLevel();
        idle();
        assertEquals(asList("connect true " + A, "level 77", "level 2"), events);
    }

    @Test
    public void authErrorRestartsAdapterAndIsReported() {
        connect();
        // The callback is now the Recorder from connect, which forwards this failed write to the
        // manager.
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, normalRead, BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION);
        idle();
        assertEquals("auth 8 " + A, events.get(1));
        // The manager is expected to switch the adapter off on this error.
        assertFalse(adapter.isEnabled());

        // The STATE_OFF broadcast plays the adapter's report that it is off, after which the
        // manager must switch it back on.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertTrue(adapter.isEnabled());
    }
}
