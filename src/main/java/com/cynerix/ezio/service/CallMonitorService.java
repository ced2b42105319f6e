/*
 * Runs as a sticky foreground service that watches calls, SMS and relayed app notifications, and
 * keeps the saved Bluetooth device connected. onCreate prepares the session, registers the phone
 * and broadcast listeners, and starts a ten-second poll. The poll reconnects when Bluetooth is on
 * and the device manager reports no connection. A Bluetooth-on broadcast restarts the poll at
 * once. onDestroy removes every registration, and the alert dialog and alarm methods share the
 * ringtone field.
 */
package com.cynerix.ezio.service;

import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.cynerix.ezio.R;
import com.cynerix.ezio.listener.NotificationListener;
import com.cynerix.ezio.listener.PhoneListener;
import com.cynerix.ezio.listener.SMSListener;
import com.cynerix.ezio.manager.NDeviceManager;
import com.cynerix.ezio.manager.Session;
import com.cynerix.ezio.util.DLog;

import java.util.Set;

import no.nordicsemi.android.nrftoolbox.utility.DebugLogger;

public class CallMonitorService extends Service {

    public static final String TAG = "CallMonitorService";

    /**
     * Action of the system broadcast for incoming SMS, used as the filter for smsListener.
     */
    private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";

    protected Context context;
    protected PhoneListener phoneListener = new PhoneListener();
    protected SMSListener smsListener = new SMSListener();
    protected NotificationListener notificationListener = new NotificationListener();
    protected TelephonyManager telephonyManager;
    AlertDialog mDialog;
    private Ringtone mRingtoneAlarm;
    /**
     * A Handler built without arguments uses the looper of the thread that constructs the service,
     * so the polling runnable runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * The runnable reposts itself on every run, even when the adapter is missing or disabled.
     * Polling therefore continues until onDestroy removes it. A reconnect is tried only when the
     * adapter is enabled and no connection is reported.
     */
    public Runnable checkConnectionRunnable = new Runnable() {
        public void run() {
            BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            DLog.e(TAG, "checkConnectionRunnable(A)");
            if (mBtAdapter != null && mBtAdapter.isEnabled()) {
                DLog.e(TAG, "checkConnectionRunnable(B) is connected:" + NDeviceManager.getInstance().isConnected());
                if (NDeviceManager.getInstance().isConnected()) {
                    DLog.e(TAG, "OK");
                } else {
                    connectDevice();
                }
            }
            // 10 * 1000 ms gives one check every 10 seconds.
            handler.postDelayed(this, 10 * 1000);
        }
    };

    @Override
    public void onCreate() {
        DLog.e(TAG, "onCreate");
        super.onCreate();
        Session.getInstance().setUp(getApplicationContext());
        setUpTelephonyManager(getApplicationContext());
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getApplicationContext().registerReceiver(mBluetoothAdapterReceiver, filter);
        // Notification id 1 and an ongoing notification keep the service in the foreground.
        startForeground(1, buildForegroundNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DLog.e(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed. onCreate then
        // runs again and sets up all listeners anew.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        DLog.e(TAG, "onDestroy");
        // Removing the callbacks first stops the runnable from posting itself again after
        // teardown.
        handler.removeCallbacks(checkConnectionRunnable);
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        // These unregister calls use the application context. They match only because onCreate
        // passes the application context to setUpTelephonyManager for registration.
        getApplicationContext().unregisterReceiver(smsListener);
        getApplicationContext().unregisterReceiver(notificationListener);
        getApplicationContext().unregisterReceiver(mBluetoothAdapterReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // The service cannot be bound.
        return null;
    }

    /**
     * Registers the phone-state listener, the SMS receiver and the notification receiver on the
     * given context, then starts the connection poll. Calling it twice would register the
     * receivers twice and start a second poll loop.
     */
    protected void setUpTelephonyManager(Context context) {
        phoneListener.setUp(context);
        smsListener.setUp(context);

        DLog.e(TAG, "setUpTelephonyManager");
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Register our listener with TelephonyManager
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Register a receiver that listens for incoming SMS messages
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION);
        // Priority 1000 places this receiver early in the ordered SMS broadcast.
        filter.setPriority(1000);
        context.registerReceiver(smsListener, filter);

        // Matches the action that NotificationService sends for each posted notification.
        IntentFilter filter2 = new IntentFilter("com.cynerix.notification");
        context.registerReceiver(notificationListener, filter2);

        // The first check runs on the handler's next loop rather than after a delay.
        handler.post(checkConnectionRunnable);
    }


    /**
     * Reads the alert level from "MyPreferences", giving 2 when nothing is saved.
     */
    public int getPhoneAlertLevel() {
        SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("myPhoneAlertLevel", 2);
    }


    /**
     * Only one dialog exists at a time: while mDialog is set, further calls do nothing. OK and
     * Back both dismiss it, stop the alarm and clear mDialog, so the next call can build a new
     * dialog.
     */
    private void showDialog(CharSequence title) {
        if (mDialog == null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(title)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mDialog.dismiss();
                                    stopAlarm();
                                    mDialog = null;
                                }
                            }
                    );

            mDialog = builder.create();
            // A system window type lets the dialog appear from a service that has no activity.
            mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);

            mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        mDialog.dismiss();
                        stopAlarm();
                        mDialog = null;
                    }
                    // Returning true consumes every key, not only Back.
                    return true;
                }
            });

            mDialog.show();
        }

    }

    private android.app.Notification buildForegroundNotification() {

        android.app.Notification.Builder b = new android.app.Notification.Builder(this);
        b.setOngoing(true);

        b.setContentTitle(getString(R.string.app_name));
        b.setSmallIcon(R.drawable.state_connected);

        return b.build();

    }

    /**
     * Binding happens only when the saved address is non-null and matches a bonded device. An
     * address that is no longer bonded is skipped without a connection attempt.
     */
    private void connectDevice() {
        String deviceAddress = getDeviceAddress();
        if (deviceAddress != null) {
            BluetoothManager mBluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                if (device.getAddress().equals(deviceAddress)) {

                    // The loop stops at the first matching device, so bindService is called at
                    // most once per check.
                    NDeviceManager.getInstance().bindService(deviceAddress);
                    break;
                }
            }
        }
    }

    private String getDeviceAddress() {
        SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        return sharedPreferences.getString("deviceAddress", null);
    }

    /**
     * Other states are only logged. On STATE_ON, pending callbacks are removed before the runnable
     * is reposted with no delay. This gives an immediate reconnect check without starting a second
     * poll loop alongside the first.
     */
    private final BroadcastReceiver mBluetoothAdapterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.e(TAG, "Bluetooth off");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.e(TAG, "Turning Bluetooth off...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.e(TAG, "Bluetooth on");
                        handler.removeCallbacks(checkConnectionRunnable);
                        handler.postDelayed(checkConnectionRunnable, 0);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.e(TAG, "Turning Bluetooth on...");
                        break;
                }
            }
        }
    };


    /**
     * Does nothing when no ringtone is set. Otherwise it raises the alarm stream to its maximum
     * volume, with no sound or vibration for the change, before playing.
     */
    public void playAlarm() {
        DebugLogger.d("CallMonitorService", "playAlarm");
        if (mRingtoneAlarm != null) {

            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

            mRingtoneAlarm.play();

        }
    }

    /**
     * Does nothing when no ringtone is set.
     */
    public void stopAlarm() {
        DebugLogger.d("CallMonitorService", "stopAlarm");
        if (mRingtoneAlarm != null) {
            mRingtoneAlarm.stop();
        }
    }

}
