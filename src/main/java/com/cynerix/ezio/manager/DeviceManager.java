/*
 * Keeps one shared controller between app code and a bound BLEService. It starts and binds the
 * service, scans for and connects to a device, sends vendor commands and fixed-size frames, and
 * turns the service's Handler messages into DeviceManagerListener callbacks. Calls need an order:
 * setUp stores the context and handler table, then startBleService and bindService start and bind
 * the service, and only after onServiceConnected sets service may scanning, connecting or sending
 * run. The device field is the target of every send, and service.command tells which command an
 * incoming reply belongs to. Replies reach handleData, which picks a CommandHandler by that
 * command and, when it finishes, either notifies the listener or sends the next command.
 */
package com.cynerix.ezio.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.SparseArray;

import com.cynerix.ezio.ble.BLECommand;
import com.cynerix.ezio.ble.BLEService;
import com.cynerix.ezio.ble.commandhandler.CommandHandler;
import com.cynerix.ezio.ble.commandhandler.DataCommandHandler;
import com.cynerix.ezio.ble.commandhandler.ReplyCommandHandler;
import com.cynerix.ezio.model.DeviceInfo;
import com.cynerix.ezio.util.AndUtils;
import com.cynerix.ezio.util.DLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceManager {

    public static final String TAG = "DeviceManager";

    private static DeviceManager instance;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; most methods below
     * use it without a check, so they require a bound service.
     */
    public BLEService service = null; // Bluetooth Low Energy service

    private Context context = null;
    /**
     * Keyed by BLEService.Command ordinal; null until setUp runs.
     */
    private SparseArray<CommandHandler> commandHandlers;

    // device related objects
    public BluetoothDevice device = null;
    public BluetoothAdapter btAdapter = null;

    // device related data
    public List<BluetoothDevice> deviceList;
    /**
     * Latest RSSI per device address, kept alongside deviceList; discoverAll recreates both, and
     * they stay null before the first scan.
     */
    Map<String, Integer> devRssiValues;

    public DeviceInfo deviceInfo = null;

    private static final int STATE_OFF = 10;
    private static final int STATE_READY = 10;

    private static final int BLE_PROFILE_CONNECTED = 20;
    private static final int BLE_PROFILE_DISCONNECTED = 21;

    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    public static final int CATEGORY_ID_CALL = 3;
    public static final int CATEGORY_ID_SMS = 5;

    /**
     * Creates the single instance lazily; synchronized so concurrent first calls still build only
     * one. The Handler fields are created with the instance and bind to the calling thread's
     * Looper, so the first call must come from a thread that has one, such as the main thread.
     */
    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    /**
     * Initializes command handler.
     */
    private void setUpCommandHandlers() {
        // handleData looks handlers up by BLEService.Command ordinal: one for each command sent
        // here (SET_SETTINGS and SET_STRIDE are never sent). Each setUp call replaces the table.
        commandHandlers = new SparseArray<>();
        // Reply handlers cover the one-shot commands, and data handlers cover the three bulk
        // downloads that handleData chains together after syncData.
        commandHandlers.put(BLEService.Command.LINK.ordinal(), new ReplyCommandHandler(BLEService.Command.LINK, BLECommand.Link_Command_Read));
        commandHandlers.put(BLEService.Command.UNLINK.ordinal(), new ReplyCommandHandler(BLEService.Command.UNLINK, BLECommand.End_Connect_BLE_Read));
        commandHandlers.put(BLEService.Command.DELETE_DATA.ordinal(), new ReplyCommandHandler(BLEService.Command.DELETE_DATA, BLECommand.Delete_All_Data_Read));
        commandHandlers.put(BLEService.Command.GET_SETTINGS.ordinal(), new ReplyCommandHandler(BLEService.Command.GET_SETTINGS, null));
        commandHandlers.put(BLEService.Command.GET_ALL_SETTINGS.ordinal(), new ReplyCommandHandler(BLEService.Command.GET_ALL_SETTINGS, null));
        commandHandlers.put(BLEService.Command.GET_ALL_DAY.ordinal(), new DataCommandHandler(BLEService.Command.GET_ALL_DAY, BLECommand.Get_None_Date_Data_Read));
        commandHandlers.put(BLEService.Command.GET_ALL_SLEEP.ordinal(), new DataCommandHandler(BLEService.Command.GET_ALL_SLEEP, BLECommand.Get_None_Sleep_Data_Read));
        commandHandlers.put(BLEService.Command.GET_ALL_RUN.ordinal(), new DataCommandHandler(BLEService.Command.GET_ALL_RUN, BLECommand.Get_None_Run_Data_Read));
    }

    /**
     * Stores the context and sets up the command handlers.
     *
     * @param context
     */
    public void setUp(Context context) {
        // Must run before startBleService or bindService, which build their intents from this
        // context. Calling it again replaces the handler table and drops any half-finished handler
        // state.
        this.context = context;
        setUpCommandHandlers();
    }

    DeviceManagerListener listener;

    public void setListener(DeviceManagerListener deviceManagerListener) {
        listener = deviceManagerListener;
    }

    /**
     * True only when a device is chosen, the service is bound and the service reports that device
     * connected; before binding it returns false instead of failing.
     */
    public boolean isConnected() {
        boolean isConnected = false;
        if(device != null && service != null && service.isDeviceConnected(device)) {
            isConnected = true;
        }
        DLog.e(TAG,"isConnected(A)"+isConnected);
        return isConnected;
    }


    /**
     * Scans and collect device data for 10 seconds.
     */
    public void discoverAll() {
        // Each scan starts with a fresh list and map, so results from an earlier scan are dropped;
        // addDevice fills them from deviceListHandler.
        deviceList = new ArrayList<>();
        devRssiValues = new HashMap<>();
        service.scan(true);
        // After 10 s, discoverTimeoutRunnable stops the scan and reports onDeviceDiscover(false,
        // null); stopDiscover and connectDevice cancel it.
        handler.postDelayed(discoverTimeoutRunnable, 10000);
    }

    public Set<BluetoothDevice> getBondedDevices() {
        return service.getBondedDevices();
    }

    public void stopDiscover() {
        // Removes the pending timeout first so it cannot report a discovery end after the caller
        // has already stopped the scan.
        handler.removeCallbacks(discoverTimeoutRunnable);
        service.scan(false);
    }

    public void connectDevice(BluetoothDevice device) {

        // Cancels the scan timeout so onDeviceDiscover(false, null) does not fire while the
        // connection is being made.
        handler.removeCallbacks(discoverTimeoutRunnable);

        // set connection timeout handler
        handler.postDelayed(connectTimeoutRunnable, 20000);

        // The 20 s timeout posted above is removed only when the service sends message 3 (ready);
        // otherwise connectTimeoutRunnable reports onDeviceConnect(false, null).
        service.connect(device, false);
        // Set after the connect call; every later send and isConnected use this field.
        this.device = device;
    }

    /**
     * Connects with the flag set to true and, unlike connectDevice, posts no connect timeout and
     * leaves any scan timeout in place.
     */
    public void setDevice(BluetoothDevice device)
    {
        service.connect(device, true);
        this.device = device;
    }

    public void disconnectCurrentDevice() {
        // Does nothing if no service is bound or no device is chosen; the device field is kept
        // either way.
        if (service != null && device != null) {
            service.disconnect(device);
        }
    }

    /**
     * Starts the service so it outlives bindings, and registers deviceStateListener for bond and
     * adapter changes. stopBleService undoes both, and Android throws IllegalArgumentException if
     * it unregisters a receiver that was never registered.
     */
    public void startBleService() {
        Intent bindIntent = new Intent(context, BLEService.class);
        context.startService(bindIntent);

        // register for bond state and adapter state changes
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(deviceStateListener, filter);
    }

    public void bindService() {
        DLog.e(TAG, "bindService");
        Intent bindIntent = new Intent(context, BLEService.class);
        // Binding is asynchronous: service stays null until serviceConnection.onServiceConnected
        // runs and calls listener.onServiceConnect, the point from which commands may be sent.
        context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService() {
        DLog.e(TAG, "unbindService");
        // Must match an earlier bindService, since Android throws IllegalArgumentException for a
        // connection that is not bound. onServiceDisconnected does not run on a normal unbind, so
        // service keeps its reference.
        context.unbindService(serviceConnection);
    }

    public void stopBleService() {
        context.unregisterReceiver(deviceStateListener);
        context.stopService(new Intent(context, BLEService.class));
    }

    /**
     * Sends the link command to the current device.
     */

    public void makeDataLink() {
        DLog.e(TAG, "makeDataLink(A)");
        // The reply is routed by the LINK tag to its ReplyCommandHandler, and handleData calls
        // onDeviceLink(true, device) once that handler finishes.
        service.sendCommand(device, BLECommand.Link_Command_Write, BLEService.Command.LINK);

        DLog.e(TAG, "makeDataLink(B)");
    }

    /**
     * Sends the end-link command and disconnects at once, without waiting for the UNLINK reply
     * that handleData would report through onDeviceUnlink.
     */
    public void closeDataLink() {
        service.sendCommand(device, BLECommand.End_Connect_BLE_Write, BLEService.Command.UNLINK);
        service.disconnect(device);
    }

    public void closeDataLinkIfNeeded() {
    }

    /**
     * Uses the same write as getAllSettings but tags it GET_SETTINGS, so on completion handleData
     * calls setSettings(0) instead of onAllSettingsGet.
     */
    public void syncSettings() {
        service.sendCommand(device, BLECommand.Get_Setting_Write, BLEService.Command.GET_SETTINGS);
    }

    public void syncCalibration() {
    }

    /**
     * Writes a two-byte frame, the category id followed by a count of 1, to the alert
     * characteristic through writeServerValue rather than writeValue. The cast keeps only the low
     * 8 bits of categoryID.
     */
    public void sendAlert(int categoryID) {
        DLog.e(TAG, "sendAlert(A)");
        List<Byte> bytes = new ArrayList<>();
        bytes.add((byte)categoryID);//categoryid
        bytes.add((byte)1);//categorycnt

        DLog.e(TAG, "sendAlert(B)");

        byte[] data = AndUtils.toByteArray(bytes);

        DLog.e(TAG, "sendAlert(C)");
        service.writeServerValue(device, data, BLEService.ALERT_NOTIFICATION_SERVICE_UUID, BLEService.NEW_ALERT_CHAR_UUID);
    }

    public void getAllSettings() {
        // Tagged GET_ALL_SETTINGS, so completion is reported as onAllSettingsGet(true).
        service.sendCommand(device, BLECommand.Get_Setting_Write, BLEService.Command.GET_ALL_SETTINGS);
    }

    public void clearDeviceData() {
        // Completion of the DELETE_DATA reply is reported as onDataDelete(true).
        service.sendCommand(device, BLECommand.Delete_All_Data_Write, BLEService.Command.DELETE_DATA);
    }

    public void setSettings(int index) {

    }

    public boolean isBluetoothEnabled(){
        boolean enabled = false;
        if(service != null){
            enabled = service.isBluetoothEnabled();
        }
        return enabled;
    }

    public boolean isDeviceConnected(BluetoothDevice device){
        // Unlike isConnected, this needs a bound service and checks the given device rather than
        // the current one.
        return service.isDeviceConnected(device);
    }

    //===================================-------------Device data and notifications------------------=====================================================//

    public void syncData() {
        // Starts a three-step download. When the GET_ALL_DAY handler finishes, handleData sends
        // getSleep; after sleep it sends getRun; only the finished run download reports
        // onDataSync(true).
        service.sendCommand(device, BLECommand.Get_All_Daily_Data_Write, BLEService.Command.GET_ALL_DAY);
    }

    public void getRun()
    {
        // Normally sent by handleData after the sleep download; called alone it still ends with
        // onDataSync(true) once its handler finishes.
        service.sendCommand(device, BLECommand.Get_All_Run_Data_Write, BLEService.Command.GET_ALL_RUN);
    }

    public void getSleep() {
        service.sendCommand(device, BLECommand.Get_All_Sleep_Data_Write, BLEService.Command.GET_ALL_SLEEP);
    }

    public void getBatteryLevel() {
        // The result arrives later as handler message 4 carrying the battery UUID, and its first
        // byte is passed to onBatteryLevelUpdate.
        service.readCharacteristics(device, BLEService.BATT_SERVICE_UUID, BLEService.BATT_CHAR_UUID);
    }

    public void getLinkLossAlertLevel() {
        // The value comes back through the alert-level branch of handler message 4, which also
        // reports through onBatteryLevelUpdate.
        service.readCharacteristics(device, BLEService.LINK_LOSS_SERVICE_UUID, BLEService.ALERT_LEVEL_CHAR_UUID);
    }

    /**
     * Builds one fixed 20-byte frame: 0xB5, a length byte, 16 text bytes padded with zeros, 0x00
     * and 0xB4. Text past 16 bytes is dropped. Example: "ann" becomes "ANN", the length byte is 4
     * (3 + 1), then come A, N, N and 13 zeros.
     */
    public void sendTelephone1(String callerInfo)
    {
        String s = callerInfo.toUpperCase();

        List<Byte> bytes = new ArrayList<>();
        bytes.add((byte) 0xB5);
        try {
            // String.getBytes with US-ASCII turns each non-ASCII character into '?'.
            byte[] b = s.getBytes("US-ASCII");
            int noOfBytes = b.length;
            if(noOfBytes > 16)
            {
                noOfBytes = 16;
            }
            // The capped count plus one, so this byte ranges from 1 to 17.
            bytes.add((byte)(noOfBytes+1));
            // Always 16 slots, so the frame stays 20 bytes whatever the input length.
            for (int i = 0; i < 16; i++)
            {
                if(i < b.length)
                {
                    bytes.add(b[i]);
                }
                else
                {
                    bytes.add((byte) 0x0);
                }
            }
            bytes.add((byte) 0x0);
            bytes.add((byte)0xB4);

            byte[] data = AndUtils.toByteArray(bytes);
            service.writeValue(device, data, BLEService.TELEPHONE_SERVICE_UUID, BLEService.TELEPHONE_CHAR_UUID);
        }catch (UnsupportedEncodingException e) {
            // US-ASCII is a charset every Java platform must support, so this branch is not
            // expected to run.
            e.printStackTrace();
        }
    }

    /**
     * Splits the text into 20-byte packets written in order to the same characteristic. The first
     * packet starts with 0xB5 and the text length, text bytes continue across packets, and the
     * last packet is padded with zeros and ends with 0xB4.
     */
    public void sendTelephone(String s)
    {
        try {

            byte[] b = s.toUpperCase().getBytes("US-ASCII");
            // Three framing bytes (start, length, end) plus the text, rounded up to whole 20-byte
            // packets. Example: 3 characters give 6 bytes and one packet, and 17 give exactly 20.
            // 18 give 21, so two packets, the second holding 19 zeros and 0xB4.
            int noOfBytes = b.length +3;
            int noOfPackets = noOfBytes / 20;
            if (noOfBytes % 20 != 0)
            {
                noOfPackets = noOfPackets +1;
            }
            int index = 0;
            for (int i = 0; i < noOfPackets; i++)
            {
                List<Byte> bytes = new ArrayList<>();
                for (int j = 0; j < 20; j++)
                {
                    // This j++ plus the loop's own step use up two slots, which keeps the first
                    // packet at 20 bytes.
                    if((i == 0) && (j == 0))
                    {
                        bytes.add((byte)0xB5);
                        // Only the low 8 bits of the length are sent, so a 300-byte text sends 44.
                        bytes.add((byte)(b.length & 0xFF));
                        j++;
                    }
                    else
                    if(index < b.length)
                    {
                        bytes.add(b[index]);
                        index++;
                    }
                    else
                    if(j < 19)
                    {
                        bytes.add((byte) 0x0);
                    }
                    else
                    {
                        // The end marker lands only in slot 19 of a packet where the text has run
                        // out, and the packet count makes that the last packet.
                        bytes.add((byte)0xB4);
                    }
                }
                byte[] data = AndUtils.toByteArray(bytes);
                service.writeValue(device, data, BLEService.TELEPHONE_SERVICE_UUID, BLEService.TELEPHONE_CHAR_UUID);
            }
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same packet layout and characteristic as sendTelephone, with 0xA5 and 0xA4 as the start and
     * end markers.
     */
    public void sendMessage(String s)
    {
        try {

            byte[] b = s.toUpperCase().getBytes("US-ASCII");
            int noOfBytes = b.length +3;
            int noOfPackets = noOfBytes / 20;
            if (noOfBytes % 20 != 0)
            {
                noOfPackets = noOfPackets +1;
            }
            int index = 0;
            for (int i = 0; i < noOfPackets; i++)
            {
                List<Byte> bytes = new ArrayList<>();
                for (int j = 0; j < 20; j++)
                {
                    if((i == 0) && (j == 0))
                    {
                        bytes.add((byte)0xA5);
                        bytes.add((byte)(b.length & 0xFF));
                        j++;
                    }
                    else
                    if(index < b.length)
                    {
                        bytes.add(b[index]);
                        index++;
                    }
                    else
                    if(j < 19)
                    {
                        bytes.add((byte) 0x0);
                    }
                    else
                    {
                        bytes.add((byte)0xA4);
                    }
                }
                byte[] data = AndUtils.toByteArray(bytes);
                service.writeValue(device, data, BLEService.TELEPHONE_SERVICE_UUID, BLEService.TELEPHONE_CHAR_UUID);
            }
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * One 20-byte frame: 0xD5, i_no, temp, 16 zeros and 0xD4. Both ints keep only their low 8
     * bits, so a temp of -5 goes out as 0xFB in two's complement.
     */
    public void sendWeather(int i_no, int temp)
    {
        List<Byte> bytes = new ArrayList<>();
        bytes.add((byte)0xD5);
        bytes.add((byte)i_no);
        bytes.add((byte)temp);
        for(int i=0;i<16;i++)
            bytes.add((byte)0x0);
        bytes.add((byte)0xD4);
        byte[] data = AndUtils.toByteArray(bytes);
        service.writeValue(device, data, BLEService.TELEPHONE_SERVICE_UUID, BLEService.TELEPHONE_CHAR_UUID);
    }


    //===================================-------------BLEService and handlers ------------------=====================================================//

    /**
     * Handlers for Handle some event for device: discover, connect, disconnect, account error, read, write
     */
    public Runnable closeDataLinkRunnable = new Runnable() {
        public DeviceInfo deleteDeviceInfo;

        @Override
        public void run() {
        }
    };

    /**
     * Posted by discoverAll on handler. It stops the scan and reports the end of discovery as
     * (false, null) whether or not devices were found.
     */
    public Runnable discoverTimeoutRunnable = new Runnable() {

        @Override
        public void run() {

            service.scan(false);

            if (listener != null) {
                listener.onDeviceDiscover(false, null);
            }
        }
    };

    /**
     * Posted for 20 s by connectDevice and removed on message 3; it only reports failure and
     * neither disconnects nor cancels the pending connect.
     */
    public Runnable connectTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            if (listener != null) {
                listener.onDeviceConnect(false, null);
            }
        }
    };

    /**
     * Given to the service in onServiceConnected. Message 6 carries a found device and its RSSI
     * under the keys read here, and feeds addDevice on the Looper of the thread that created this
     * manager.
     */
    public Handler deviceListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6: // device found
                    Bundle data = msg.getData();
                    BluetoothDevice device = data.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    int rssi = data.getInt("RSSI");
                    DLog.e(TAG, "device:" + device + " rssi:" + rssi);
                    addDevice(device, rssi);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Given to the service through setActivityHandler in onServiceConnected; it receives
     * connection, error and read/write messages, and the codes follow the case comments below.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 6: // device found
                    DLog.e(TAG, "GATT_DEVICE_FOUND_MSG isMainThread" + AndUtils.isMainThread());
                    DLog.e(TAG, "GATT_DEVICE_FOUND_MSG");
                    break;
                case 7:  // authentication errors
                case 8:
                case 9:
                    // The adapter restart happens even when no listener is set; the listener gets
                    // msg.what as the error code.
                    service.restartBluetoothAdatper();
                    if (listener != null) {
                        Bundle data0 = msg.getData();
                        BluetoothDevice device0 = data0.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        listener.onDeviceAuthError(msg.what, device0);
                    }
                    break;
                case 1: // connected
                    DLog.e(TAG, "BLE_CONNECT_MSG");
                    break;
                case 2: // disconnected
                    DLog.e(TAG, "BLE_DISCONNECT_MSG(A)");
                    // Also closes the connection on this side through the service; the device
                    // field keeps its value.
                    disconnectCurrentDevice();

                    if (listener != null) {
                        DLog.e(TAG, "BLE_DISCONNECT_MSG(B)");
                        listener.onDeviceDisconected();
                    }
                    break;
                case 3: // ready
                    DLog.e(TAG, "BLE_READY_MSG");
                    Bundle b = msg.getData();
                    BluetoothDevice device = b.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    if (listener != null) {
                        listener.onDeviceConnect(true, device);
                    }
                    // A ready message ends the 20 s connect timeout.
                    handler.removeCallbacks(connectTimeoutRunnable);
                    break;
                case 4: // value read
                    Bundle data = msg.getData();
                    String uuidval = data.getString("com.cynerix.ble.BLEService.uuidval");
                    DLog.e(TAG, "BLE_VALUE_MSG(A):" + uuidval);
                    byte[] battval = data.getByteArray("com.cynerix.ble.BLEService.battval");
                    byte[] alertValue = data.getByteArray("com.cynerix.ble.BLEService.alertlevel");
                    DLog.e(TAG, "BLE_VALUE_MSG(B):" + alertValue);
                    // Chooses a branch by the characteristic UUID sent with the value, compared
                    // case-insensitively with UUID.toString, which is lower case.
                    if (uuidval != null && uuidval.equalsIgnoreCase(BLEService.BATT_CHAR_UUID.toString()) && battval != null) {
                        DLog.e(TAG, "battery:" + AndUtils.stringFromBytes(battval));

                        if(battval.length > 0 && listener != null) {
                            listener.onBatteryLevelUpdate(battval[0]);
                        }
                    } else if (uuidval != null && uuidval.equalsIgnoreCase(BLEService.ALERT_LEVEL_CHAR_UUID.toString()) && alertValue != null) {
                        DLog.e(TAG, "alert level:" + AndUtils.stringFromBytes(alertValue));
                        if(alertValue.length > 0 && listener != null) {
                            listener.onBatteryLevelUpdate(alertValue[0]);
                        }
                    } else if (uuidval != null && uuidval.equalsIgnoreCase(BLEService.NORMAL_READ_CHAR_UUID.toString())){
                        // Stored in the comm_data field first because handleData builds its hex
                        // string from comm_data rather than from its argument.
                        comm_data = data.getByteArray("com.cynerix.ble.BLEService.normcomm");
                        handleData(comm_data);
                    }
                    break;
                case 5: // value written
                    DLog.e(TAG, "BLE_WRITE_MSG");
                    break;
                default:
                    DLog.e(TAG, "default");
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Holds the last bytes read from the normal-read characteristic; replaced on each message 4
     * that carries that UUID.
     */
    byte[] comm_data = new byte[20];
    int retry_count=0;
    int retry_times=0;
    private Handler sync_handler = new Handler();


    /**
     * Reposts itself on sync_handler every 1000 ms. Every 33rd run resets retry_count and adds one
     * to retry_times, and the third such rollover returns without reposting, so one start runs 99
     * times.
     */
    Runnable run_ic_sync = new Runnable() {
        @Override
        public void run() {

            retry_count++;
            if (retry_count > 32){
                retry_count = 0;
                retry_times++;
                if(retry_times>2){
                    return;
                }
            }
            sync_handler.postDelayed(run_ic_sync, 1000);
        }
    };

    /**
     * Code to manage BLEService life cycle
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cast to LocalBinder works only for an in-process binding. Both Handlers are
            // handed over before listener.onServiceConnect, so every message from then on reaches
            // this manager.
            service = ((BLEService.LocalBinder) rawBinder).getService();
            DLog.e(TAG, "  onServiceConnected mService= " + service);
            service.setActivityHandler(handler);
            service.setDeviceListHandler(deviceListHandler);

            if (listener != null) {
                listener.onServiceConnect();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            // Runs only when the service is lost unexpectedly, not on unbindService; the listener
            // is not told.
            service = null;
        }
    };


    /**
     * Registered by startBleService; for both bond and adapter state broadcasts it reads the
     * extras and only logs them.
     */
    public BroadcastReceiver deviceStateListener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice btDev = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bondstate = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                DLog.e(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED");
            }

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                DLog.e(TAG, "BluetoothAdapter.ACTION_STATE_CHANGEDstate is" + state);
            }

        }
    };

    //========================== LOWER LEVEL LOGIC FUNCTIONS [ private] ===================================//

    /**
     * Adds a discovered device to the list if it is new and records its RSSI.
     */

    private void addDevice(BluetoothDevice device, int rssi) {
        // Requires discoverAll to have created deviceList and devRssiValues. Devices match by
        // hardware address in a linear scan; the RSSI is refreshed on every sighting, but the
        // listener hears only the first.
        boolean deviceFound = false;
        DLog.e(TAG, "addDevice(A)");
        for (BluetoothDevice listDev : deviceList) {
            DLog.e(TAG, "addDevice(B)");
            if (listDev.getAddress().equals(device.getAddress())) {
                DLog.e(TAG, "addDevice(C)");
                deviceFound = true;
                break;
            }
        }
        devRssiValues.put(device.getAddress(), rssi);
        if (!deviceFound) {
            deviceList.add(device);
            if (listener != null) {
                listener.onDeviceDiscover(true, device);
            }
        }
    }

    /**
     * Method is called when server writes some data to client device.
     *
     * @param data The bytes received.
     */
    private void handleData(byte[] data) {

        // Routes a reply by service.command, the tag of the request in flight; a null command,
        // NO_COMMAND or any command without a table entry leaves the bytes unhandled.
        String hex = AndUtils.stringFromBytes(comm_data);
        DLog.e(TAG, "handleData(A)"+hex);
        if(service.command!=null) {
            DLog.e(TAG, "handleData(B)"+service.command);
            CommandHandler commandHandler = commandHandlers.get(service.command.ordinal());

            if (commandHandler != null) {
                DLog.e(TAG, "handleData(C)");
                commandHandler.handleData(data, hex);

                // A handler may take several packets before finished is set. The finished command
                // is copied to a local, then the handler is reset and service.command set to
                // NO_COMMAND before the switch, so the switch and any follow-up send see no
                // command in progress.
                if (commandHandler.finished) {
                    DLog.e(TAG, "handleData(D)");
                    BLEService.Command command = service.command;
                    commandHandler.reset();
                    service.command = BLEService.Command.NO_COMMAND;

                    // The follow-up sends after GET_ALL_DAY and GET_ALL_SLEEP also sit inside this
                    // check, so the sync chain advances only when a listener is set.
                    if(listener != null) {

                        switch (command) {
                            case LINK:
                                listener.onDeviceLink(true, device);
                                break;
                            case UNLINK:
                                listener.onDeviceUnlink(true);
                                break;
                            case GET_ALL_RUN:
                                listener.onDataSync(true);
                                break;
                            case GET_ALL_DAY:
                                DLog.e(TAG, "GET_ALL_DAY");
                                getSleep();
                                break;
                            case GET_ALL_SLEEP:
                                DLog.e(TAG, "GET_ALL_SLEEP");
                                getRun();
                                break;
                            case SET_SETTINGS:
                                listener.onSettingsSync(true);
                                break;
                            case GET_SETTINGS:
                                setSettings(0);
                                break;
                            case SET_STRIDE:
                                listener.onCalibrationSync(true);
                                break;
                            case GET_ALL_SETTINGS:
                                listener.onAllSettingsGet(true);
                                break;
                            case DELETE_DATA:
                                listener.onDataDelete(true);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }
}
