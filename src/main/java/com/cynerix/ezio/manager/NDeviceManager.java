/*
 * Binds to the proximity BLE service, listens to its local broadcasts, and reacts to a link loss
 * by alerting the user and storing the phone's position. setUp must run first. It stores the
 * context, binds without creating the service, registers the receiver and loads the alarm
 * ringtone. The connection callback keeps the binder that the device methods use, and each of
 * those methods does nothing while no binder is held. On link loss, a dialog and an optional alarm
 * are posted to the handler according to a saved alert level, and HostLocationManager's last fix
 * is written to shared preferences.
 */
package com.cynerix.ezio.manager;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.cynerix.ezio.util.DLog;

import no.nordicsemi.android.log.LogSession;
import no.nordicsemi.android.log.Logger;
import no.nordicsemi.android.nrftoolbox.profile.BleProfileService;
import no.nordicsemi.android.nrftoolbox.proximity.ProximityService;

public class NDeviceManager {
	
	public static final String TAG = "NDeviceManager";
	private static NDeviceManager instance;

	private Context context = null;

	public static synchronized NDeviceManager getInstance() {
		if (instance == null) {
			instance = new NDeviceManager();
		}
		return instance;
	}

	public void setUp(Context context) {
		this.context = context;

		Intent bindIntent = new Intent(context, ProximityService.class);
		// Flag 0 does not create the service. The connection only completes once the service is
		// started elsewhere, for example by bindService below.
		context.bindService(bindIntent, mServiceConnection, 0);

		LocalBroadcastManager.getInstance(context).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());

		initializeAlarm(context);
	}

	/**
	 * A Handler built without a looper argument uses the looper of the thread that constructs
	 * NDeviceManager. That thread must have a looper, and all posted work runs on it.
	 */
	Handler handler = new Handler();
	private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			DLog.e(TAG, "onReceive(A)" + action);
			if (BleProfileService.BROADCAST_CONNECTION_STATE.equals(action)) {

				DLog.e(TAG, "onReceive(B)");

				// A missing extra falls back to STATE_DISCONNECTED.
				final int state = intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, BleProfileService.STATE_DISCONNECTED);
				// Only STATE_LINK_LOSS triggers any action; the other states are only logged.
				switch (state) {
				case BleProfileService.STATE_LINK_LOSS:
					DLog.e(TAG, "STATE_LINK_LOSS");
					playNotificationPaul();
					saveLinkLossLocation();
					break;
				case BleProfileService.STATE_CONNECTING:
					DLog.e(TAG, "STATE_CONNECTING");
					break;
				case BleProfileService.STATE_CONNECTED:
					DLog.e(TAG, "STATE_CONNECTED");

					break;
				case BleProfileService.STATE_DISCONNECTING:
					DLog.e(TAG, "STATE_DISCONNECTING");
					break;
				case BleProfileService.STATE_DISCONNECTED:
					DLog.e(TAG, "STATE_DISCONNECTED");
					break;
				default:
					// there should be no other actions
					break;
				}

			} else if (ProximityService.BROADCAST_MODEL_NO_READ.equals(action)) {
				DLog.e(TAG, "BROADCAST_MODEL_NO_READ");
				// The version string is read here, but Session is written later on the handler's
				// thread.
				final String bleVersion = intent.getStringExtra(ProximityService.EXTRA_MODEL_NO_READ);

				handler.post(new Runnable() {
					public void run() {
						DLog.e(TAG, "onReceiveBLEVersion");
						Session.getInstance().bleVersion = bleVersion;
					}
				});

			}

		}
	};

	private Ringtone mRingtoneAlarm;

	private void initializeAlarm(Context context) {
		final Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		mRingtoneAlarm = RingtoneManager.getRingtone(context, alarm);
		// getRingtone can return null when no default alarm sound resolves, so playAlarm and
		// stopAlarm both check for null.
		if (mRingtoneAlarm != null) {
			mRingtoneAlarm.setStreamType(AudioManager.STREAM_ALARM);
		}
	}

	@SuppressWarnings("static-method")
	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BleProfileService.BROADCAST_CONNECTION_STATE);
		intentFilter.addAction(BleProfileService.BROADCAST_SERVICES_DISCOVERED);
		intentFilter.addAction(BleProfileService.BROADCAST_BOND_STATE);
		intentFilter.addAction(BleProfileService.BROADCAST_BATTERY_LEVEL);
		intentFilter.addAction(BleProfileService.BROADCAST_ERROR);
		intentFilter.addAction(ProximityService.BROADCAST_MODEL_NO_READ);
	
		return intentFilter;
	}

	public void getDeviceInfo() {
		if (mBinder != null) {
			mBinder.getDeviceInfo();
		}
	}

	public void writeCallAlert() {
		if (mBinder != null) {
			mBinder.writeNewAlert(DeviceManager.CATEGORY_ID_CALL);
		}
	}

	public void writeMessageAlert() {
		if (mBinder != null) {
			mBinder.writeNewAlert(DeviceManager.CATEGORY_ID_SMS);
		}
	}

	public void connectDevice(String deviceAddress) {
		if (mBinder != null) {
			mBinder.connectDevice(deviceAddress);
		}
	}

	public boolean isConnected() {
		boolean connected = false;
		if (mBinder != null) {
			connected = mBinder.isConnected();
		}
		return connected;
	}

	public void disconnect() {
		if (mBinder != null) {
			mBinder.disconnect();
		}
	}

	public void bindIfNeeded() {

	}

	public void bindService(String devicePreviousAddress) {

		Intent bindIntent = new Intent(context, ProximityService.class);
		bindIntent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, devicePreviousAddress);

		// startService keeps the service running beyond this binding and passes it the address as
		// EXTRA_DEVICE_ADDRESS. The flag-0 bind then attaches to that running service.
		context.startService(bindIntent);
		context.bindService(bindIntent, mServiceConnection, 0);
	}

	private ProximityService.ProximityBinder mBinder;
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBinder = (ProximityService.ProximityBinder) service;

			onServiceBinded();
			DLog.e(TAG, "onServiceConnected(A)");
			if (mBinder.isConnected()) {
				DLog.e(TAG, "mServiceConnection(B)");
				// 연결상태
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			DLog.e(TAG, "onServiceDisconnected(A)");

			Logger.i(mLogSession, "Activity disconnected from the service");
			// With mBinder cleared, every device method is a no-op until the service reconnects.
			mBinder = null;
			mLogSession = null;

			onServiceUnbinded();
		}

	};

	/**
	 * Does nothing once onServiceDisconnected or an earlier unbind has cleared mBinder.
	 */
	public void unbindService() {
		if (mBinder != null) {
			// The platform does not call onServiceDisconnected for a deliberate unbind, so mBinder
			// is cleared here by hand.
			context.unbindService(mServiceConnection);
			mBinder = null;
		}
	}

	AlertDialog mDialog;
	private LogSession mLogSession;

	public int getPhoneAlertLevel() {
		SharedPreferences sp = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		// The default is 2. Level 0 shows nothing, level 2 shows the dialog and plays the alarm,
		// and any other nonzero level shows the dialog only.
		return sp.getInt("myPhoneAlertLevel", 2);
	}

	private void showDialog(CharSequence text) {
		// Only one dialog exists at a time. While mDialog is set, further calls are ignored until
		// OK or back clears it.
		if (mDialog == null) {
			mDialog = new AlertDialog.Builder(context).setMessage(text).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int whichButton) {
					mDialog.dismiss();
					stopAlarm();
					mDialog = null;
				}
			}).create();
			// A system window type lets the dialog appear without an activity window, since the
			// context here need not be an activity.
			mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);

			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						mDialog.dismiss();
						stopAlarm();
						mDialog = null;
					}
					// Returning true for every key consumes all key events, so only back and OK
					// close the dialog.
					return true;
				}
			});
			mDialog.show();
		}
	}

	public void playAlarm() {
		DLog.e(TAG, "playAlarm");

		if (mRingtoneAlarm != null) {

			final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			// The alarm stream is raised to its maximum before playing.
			// FLAG_REMOVE_SOUND_AND_VIBRATE suppresses the volume-change feedback.
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			mRingtoneAlarm.play();

		}
	}

	public void stopAlarm() {

		DLog.e(TAG, "stopAlarm");
		if (mRingtoneAlarm != null) {
			mRingtoneAlarm.stop();
		}
	}

	private void playNotificationPaul() {
		DLog.e(TAG, "is main thread" + (Looper.myLooper() == Looper.getMainLooper()));
		// The level is read again inside the runnable. If it changes before the post runs, the
		// later value decides whether the alarm plays.
		if (getPhoneAlertLevel() != 0)
			handler.post(new Runnable() {
				@Override
				public void run() {
					showDialog("Link loss");
					// For example, level 1 reaches this check, shows "Link loss" and skips the
					// alarm, while level 2 also plays it.
					if (getPhoneAlertLevel() == 2) {
						playAlarm();
					}
				}
			});
	}

	/**
	 * Keeps the phone's last known position for MapActivity: latitude in locationX and longitude
	 * in locationY, as the bits of the doubles. Nothing is written before the first fix.
	 */
	private void saveLinkLossLocation() {
		HostLocationManager location = HostLocationManager.getInstance();
		if (location.hasXY()) {
			// "MyPreferences" is the same file that getPhoneAlertLevel and NotificationManager
			// use.
			SharedPreferences.Editor editor = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit();
			editor.putLong("locationX", Double.doubleToLongBits(location.getX()));
			editor.putLong("locationY", Double.doubleToLongBits(location.getY()));
			editor.commit();
		}
	}

	public void onServiceBinded() {
		DLog.e(TAG, "onServiceBinded");
	}

	public void onServiceUnbinded() {

		DLog.e(TAG, "onServiceUnbinded");
		Intent bindIntent = new Intent(context, ProximityService.class);
		// The rebind uses flag 0, so it waits until the service is started again;
		// onServiceConnected then restores mBinder.
		context.bindService(bindIntent, mServiceConnection, 0);
	}

	private NDeviceManagerListener listener;

}
