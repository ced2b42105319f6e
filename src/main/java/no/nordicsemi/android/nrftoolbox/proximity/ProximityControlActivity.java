/*
 * Drives the proximity screen: it names ProximityService as the service for its BLE base class,
 * shows connection state, and lets the user pair or disconnect, toggle an immediate alert on the
 * device, pick device and phone alert levels, rename the device and choose which app notifications
 * are forwarded. User choices live in the private preferences file "MyPreferences", read and
 * written synchronously by the small getters and setters. A main-thread Handler runs two
 * self-reposting loops: a 500 ms UI refresh bounded by onResume and onPause, and a five-minute
 * battery read started on service discovery and stopped in onDestroy. Connection callbacks from
 * the base class redraw the lock image and find-me button through runOnUiThread.
 */
package no.nordicsemi.android.nrftoolbox.proximity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cynerix.ezio.GuideActivity;
import com.cynerix.ezio.MapActivity;
import com.cynerix.ezio.R;
import com.cynerix.ezio.UIUtils;
import com.cynerix.ezio.manager.DeviceManager;
import com.cynerix.ezio.manager.NDeviceManager;
import com.cynerix.ezio.manager.NotificationManager;
import com.cynerix.ezio.manager.Session;
import com.cynerix.ezio.model.Notification;
import com.cynerix.ezio.util.DLog;

import java.util.Set;
import java.util.UUID;

import no.nordicsemi.android.nrftoolbox.profile.BleProfileService;
import no.nordicsemi.android.nrftoolbox.profile.BleProfileServiceReadyActivity;
import no.nordicsemi.android.nrftoolbox.utility.DebugLogger;

public class ProximityControlActivity extends BleProfileServiceReadyActivity<ProximityService.ProximityBinder> {
    /**
     * Log tag passed to DLog and DebugLogger.
     */
    private static final String TAG = "ProximityControlActivity";

    /**
     * Bundle key under which isImmediateAlertOn survives activity recreation.
     */
    private static final String IMMEDIATE_ALERT_STATUS = "immediate_alert_status";

    private Button mFindMeButton;
    private ImageView mHelpButton;
    private ImageView mLockImage;
    private EditText mNameField;
    private RadioButton mOffButton;
    private RadioButton mLowButton;
    private RadioButton mHighButton;
    private RadioButton mPhoneOffButton;
    private RadioButton mPhoneLowButton;
    private RadioButton mPhoneHighButton;
    private Button mNotificationSettingsButton;
    
    private Button mPairButton;
    private ImageView mStateImage;
	/**
	 * True while the find-me alert runs on the device; toggled by onFindMeClicked, cleared on link
	 * loss and restored from the saved instance state.
	 */
	private boolean isImmediateAlertOn = false;

    private TextView versionTextView;

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * every runnable posted here runs on the UI thread and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Set by the connect, disconnect and link-loss callbacks.
     */
    private boolean isConnected  = false;

    /**
     * Defaults to true until the Pair button is first pressed; onResume uses it to choose between
     * the instruction dialog and a battery read.
     */
    private boolean getIsFirstTime() {
        SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        return prefs.getBoolean("isFirstTime", true);
    }

    private void setIsFirstTime(boolean isFirstTime) {
        SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putBoolean("isFirstTime", isFirstTime);
        // commit writes synchronously, so a read right after this call already sees the new value.
        edit.commit();
    }

    /**
     * Builds a two-frame animation that swaps the arrow images every 500 ms; it is started only
     * after the first-run instruction dialog is confirmed, to point at the Pair button.
     */
    private void setUpAnimation() {
        int arrowDownInterval = 500;
        ImageView arrowDown = findViewById(R.id.arrowDown);

        Drawable drawable1 = getResources().getDrawable(R.drawable.arrow_down1);
        Drawable drawable2 = getResources().getDrawable(R.drawable.arrow_down2);

        AnimationDrawable frameAnimation = new AnimationDrawable();
        // Not one-shot, so the arrow keeps cycling until hideAnimation hides the view.
        frameAnimation.setOneShot(false);
        frameAnimation.addFrame(drawable1, arrowDownInterval);
        frameAnimation.addFrame(drawable2, arrowDownInterval);

        arrowDown.setImageDrawable(frameAnimation);

        frameAnimation.start();
    }

    /**
     * INVISIBLE rather than GONE keeps the arrow's space in the layout so nothing around it
     * shifts.
     */
    private void hideAnimation() {
        ImageView arrowDown = findViewById(R.id.arrowDown);

        arrowDown.setVisibility(View.INVISIBLE);
    }

    public void setMyDeviceName(String name) {
        SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString("myDeviceName", name);
        edit.commit();
    }

    /**
     * Falls back to a fixed default name when the user has never saved one; setGUI shows this
     * value in the name field.
     */
    public String getMyDeviceName() {
        SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        return prefs.getString("myDeviceName", "EZIO Techwear");
    }

    /**
     * Levels are 0 off, 1 low, 2 high, as mapped by the radio buttons in setGUI; the default 2
     * makes High checked on a fresh install.
     */
    public int getAlertLevel() {
        SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);

        return prefs.getInt("myAlertLevel", 2);
    }

    public void setAlertLevel(int alertLevel) {
        DLog.e(TAG, "setAlertLevel:" + alertLevel);

        SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putInt("myAlertLevel", alertLevel);
        edit.commit();
    }

    public int getPhoneAlertLevel() {
        SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);

        return prefs.getInt("myPhoneAlertLevel", 2);
    }

    /**
     * Same 0 to 2 scale as the watch level, but within this class it is only stored, never sent to
     * the device.
     */
    public void setPhoneAlertLevel(int alertLevel) {
        DLog.e(TAG, "setPhoneAlertLevel:" + alertLevel);

        SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putInt("myPhoneAlertLevel", alertLevel);
        edit.commit();
    }

    /**
     * Hides the soft keyboard, then moves focus to the root sc_control view so the name field
     * loses focus and its cursor.
     */
    private void focusDummyAndHideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mNameField.getWindowToken(), 0);
        View dummy = findViewById(R.id.sc_control);
        dummy.requestFocus();
    }

    public Set<BluetoothDevice> getBondedDevices() {
        BluetoothManager btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = btManager.getAdapter();

        return btAdapter.getBondedDevices();
    }

    /**
     * Asks the system for the GATT connection state of the given device; only STATE_CONNECTED
     * counts, so connecting or disconnecting states return false.
     */
    public boolean isDeviceConnected(BluetoothDevice d) {
        BluetoothManager btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);

        if (btManager.getConnectionState(d, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Run every 500 ms by updateRunnable; the NDeviceManager connection state picks the Pair or
     * Disconnect label, the state image, and whether the off/high and notification controls are
     * enabled, while the low buttons are left as they are.
     */
    private void update() {
        boolean isConnnected = isDeviceConnected();
        if (isConnnected && !this.isConnected) {
        }

        if (NDeviceManager.getInstance().isConnected()) {
            mPairButton.setText("Disconnect");
            mStateImage.setBackgroundResource(R.drawable.state_connected);

            mPhoneHighButton.setEnabled(true);
            mPhoneOffButton.setEnabled(true);
            mOffButton.setEnabled(true);
            mHighButton.setEnabled(true);
            mNotificationSettingsButton.setEnabled(true);
        } else {
            mPairButton.setText("Pair");
            mStateImage.setBackgroundResource(R.drawable.state_disconnected);

            mPhoneHighButton.setEnabled(false);
            mPhoneOffButton.setEnabled(false);
            mOffButton.setEnabled(false);
            mHighButton.setEnabled(false);
            mNotificationSettingsButton.setEnabled(false);
        }

        String bleVersion = Session.getInstance().bleVersion;
        // Shows only the last four characters of the version: "v1.0.12" has length 7, so
        // substring(3, 7) gives "0.12". A version of four characters or fewer, or null, leaves the
        // previous text.
        if (versionTextView != null && bleVersion != null && bleVersion.length() > 4) {
            bleVersion = bleVersion.substring(bleVersion.length() - 4, bleVersion.length());
            versionTextView.setText(bleVersion);
        }
    }

    /**
     * Toggles pairing from the NDeviceManager state; every press also hides the arrow and clears
     * the first-time flag so the instruction dialog does not return.
     */
    private View.OnClickListener pairButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideAnimation();
            setIsFirstTime(false);

            boolean isPaired = NDeviceManager.getInstance().isConnected();
            if (isPaired == true) {
                performDisconnect();
                // Putting null into SharedPreferences removes the key, so no device address stays
                // saved after a user disconnect.
                setDeviceAddress(null);
            } else {
                performConnect();
            }
        }
    };

    private View.OnClickListener helpButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ProximityControlActivity.this, GuideActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Sends the call-category alert straight through the binder, without the BLE and connection
     * checks that sendTelephoneAlert performs.
     */
    private View.OnClickListener tempButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          getService().writeNewAlert(DeviceManager.CATEGORY_ID_CALL);
        }
    };

    /**
     * One-shot RSSI read: it first removes any pending copies of itself and does not re-post, so
     * each post yields at most one read, and only while a device is connected and the binder is
     * available.
     */
    private Runnable getRssiRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);

            if (isDeviceConnected()) {
                ProximityService.ProximityBinder s = getService();
                if (s != null) {
                    s.readRemoteRssi();
                }
            }
        }
    };

    /**
     * Re-posts itself every 300 * 1000 ms (five minutes) whether or not a device is connected.
     * Once started, it keeps polling battery level and device info until the screen is destroyed.
     */
    private Runnable getBatteryRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDeviceConnected()) {
                ProximityService.ProximityBinder s = getService();
                if (s != null) {
                    s.readBatteryLevel();
                    NDeviceManager.getInstance().getDeviceInfo();
                }
            }
            handler.postDelayed(this, 300 * 1000);
        }
    };

    /**
     * Posted from onResume and removed in onPause. It re-posts itself every 500 ms to refresh the
     * connection UI.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            update();
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Tags the pair button with 1 before handing it to the inherited onConnectClicked as the
     * clicked view.
     */
    void performConnect() {
        mPairButton.setTag(1);
        onConnectClicked(mPairButton);
    }

    /**
     * Disconnects through the NDeviceManager singleton rather than the service binder.
     */
    void performDisconnect() {
        NDeviceManager.getInstance().disconnect();
    }

    @Override
    protected void onCreateView(final Bundle savedInstanceState) {
        DLog.e(TAG, "onCreateView");

    	// The layout must be set before setGUI, because setGUI looks up every view in it.
    	setContentView(R.layout.sc_control);
        setGUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts the UI refresh at once on each resume; removal in onPause keeps a single loop per
        // visible period.
        handler.post(updateRunnable);

        DLog.e(TAG, "onResume");

        // On first run the instruction dialog appears and the arrow animation starts only when OK
        // is tapped; on later runs the arrow is hidden and one battery read is attempted, which
        // shows the BLE dialog if Bluetooth is off.
        if (getIsFirstTime() == true) {
            String title = "Instruction";
            String message = "Press Pair to link your device";

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setTitle(title);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setUpAnimation();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            hideAnimation();

            readBatteryLevel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        DLog.e(TAG, "");
        // Stops the UI refresh while hidden; the battery loop keeps running until onDestroy.
        handler.removeCallbacks(updateRunnable);
    }

    @Override
    protected void onDestroy() {
        // Removes the battery loop before destruction so the handler does not re-post it against a
        // destroyed activity.
        handler.removeCallbacks(getBatteryRunnable);
        super.onDestroy();
    }

    /**
     * Looks up views, wires listeners, and restores the saved name and both alert levels into
     * their radio groups; a stored level outside 0 to 2 leaves its group unchecked.
     */
    private void setGUI() {
    	mFindMeButton = findViewById(R.id.action_findme);
    	mLockImage = findViewById(R.id.imageLock);
    	mPairButton = findViewById(R.id.pairButton);
        mPairButton.setOnClickListener(pairButtonClickListener);

        mHelpButton = findViewById(R.id.helpButton);
        mHelpButton.setOnClickListener(helpButtonClickListener);
        mStateImage = findViewById(R.id.stateImage);

        mNameField = findViewById(R.id.nameField);
        mNotificationSettingsButton = findViewById(R.id.notificationSettingsButton);
        mNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The name is saved only on the keyboard Done action; other edits are not
                // persisted.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    focusDummyAndHideKeyboard();
                    setMyDeviceName(v.getText().toString());
                }

                // Returning false marks the action as not consumed, so the default editor handling
                // still runs after the name is saved.
                return false;
            }
        });

        mNameField.setText(getMyDeviceName());

        mOffButton = findViewById(R.id.offButton);
        mLowButton = findViewById(R.id.lowButton);
        mHighButton = findViewById(R.id.highButton);

        // For example, a stored level of 1 checks only the Low button.
        switch (getAlertLevel()) {

        case 0:
            mOffButton.setChecked(true);
            break;

        case 1:
            mLowButton.setChecked(true);
            break;

        case 2:
            mHighButton.setChecked(true);
            break;

        default:
            break;
        }

        mPhoneOffButton = findViewById(R.id.phoneOffButton);
        mPhoneLowButton = findViewById(R.id.phoneLowButton);
        mPhoneHighButton = findViewById(R.id.phoneHighButton);

        DLog.e(TAG, "getAlertLevel " + getAlertLevel());
        DLog.e(TAG, "getPhoneAlertLevel" + getPhoneAlertLevel());

        switch (getPhoneAlertLevel()) {

        case 0:
            mPhoneOffButton.setChecked(true);
            break;

        case 1:
            mPhoneLowButton.setChecked(true);
            break;

        case 2:
            mPhoneHighButton.setChecked(true);
            break;

        default:
            break;
        }

        TextView helpTextView = findViewById(R.id.helpTextView);
        // OR-ing the underline flag into the current flags keeps any paint flags already set.
        helpTextView.setPaintFlags(helpTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        helpTextView.setOnClickListener(notificationHelpButtonClickListener);

        versionTextView = findViewById(R.id.versionTextView);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the find-me state is saved; everything else is reread from preferences or the
        // services.
        outState.putBoolean(IMMEDIATE_ALERT_STATUS, isImmediateAlertOn);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the flag, and when a device is connected reopens the lock and puts back the
        // silent label if the alert was running; the alert itself is not restarted here.
        isImmediateAlertOn = savedInstanceState.getBoolean(IMMEDIATE_ALERT_STATUS);
        if (isDeviceConnected()) {
            showOpenLock();
            if (isImmediateAlertOn) {
                showSilentMeOnButton();
            }
        }

    }

    @Override
    protected void onServiceBinded(ProximityService.ProximityBinder binder) {
    	// do nothing
    }

    @Override
    protected void onServiceUnbinded() {
        // do nothing
    }

    @Override
    protected Class<? extends BleProfileService> getServiceClass() {
        return ProximityService.class;
    }

    @Override
    protected int getAboutTextId() {
        return R.string.proximity_about_text;
    }

    @Override
    protected int getDefaultDeviceName() {
        return R.string.proximity_default_name;
    }

    @Override
    protected UUID getFilterUUID() {
        // Device scanning is filtered on the link loss service UUID.
        return ProximityManager.LINKLOSS_SERVICE_UUID;
    }

    /**
     * Toggles the immediate alert: the first tap switches the label to silent and starts the
     * alert, the next tap reverses both. With BLE on but no device connected a tap does nothing;
     * with BLE off it shows the enable dialog.
     */
    public void onFindMeClicked(View view) {
        if (isBLEEnabled()) {
            if (isDeviceConnected()) {
                if (isImmediateAlertOn == false) {
                    showSilentMeOnButton();
                    getService().startImmediateAlert();
                    isImmediateAlertOn = true;
                } else {
                    showFindMeOnButton();
                    getService().stopImmediateAlert();
                    isImmediateAlertOn = false;
                }
            }
        } else {
            showBLEDialog();
        }
    }

    /**
     * Writes the call alert only when connected. With BLE off it shows the enable dialog instead.
     */
    public void sendTelephoneAlert() {
        if (isBLEEnabled()) {
            if (isDeviceConnected()) {
                getService().writeNewAlert(DeviceManager.CATEGORY_ID_CALL);
            }
        } else {
            showBLEDialog();
        }
    }

    /**
     * Requests one battery read, guarded like sendTelephoneAlert; the repeating reads come from
     * getBatteryRunnable.
     */
    public void readBatteryLevel() {
        if (isBLEEnabled()) {
            if (isDeviceConnected()) {
                getService().readBatteryLevel();
            }
        } else {
            showBLEDialog();
        }
    }

    public void onGuideButton(View v) {
        Intent intent = new Intent(this, GuideActivity.class);

        startActivity(intent);
    }
  

    @Override
    protected void setDefaultUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
 
    /**
     * This callback may arrive off the UI thread, so the post is routed through runOnUiThread. The
     * first battery read happens immediately, then every five minutes. A pending loop is removed
     * first, so a new discovery leaves only one.
     */
    @Override
    public void onServicesDiscovered(final boolean optionalServicesFound) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(getBatteryRunnable);
                handler.post(getBatteryRunnable);
            }
        });
    }
 
    @Override
    public void onDeviceConnected() {
        // The base handling runs first, then the lock opens through the UI thread and the local
        // flag is set.
        super.onDeviceConnected();

        showOpenLock();

        DLog.e(TAG, "onDeviceConnected");
        this.isConnected = true;
    }

    @Override
    public void onDeviceDisconnected() {
        // Closes the lock and clears the local flag after the base handling.
        super.onDeviceDisconnected();

        showClosedLock();
        this.isConnected = false;
    }
 
    @Override
    public void onBondingRequired() {
        // Bonding pending keeps the find-me button disabled; onBonded below enables it again.
        showClosedLock();
    }
 
    @Override
    public void onBonded() {
        showOpenLock();
    }
 
    /**
     * On link loss the local flag is cleared, the lock closes, the find-me state resets, and a
     * dialog is requested naming the device.
     */
    @Override
    public void onLinklossOccur() {
        super.onLinklossOccur();

        this.isConnected = false;
        showClosedLock();
        resetForLinkloss();

        DebugLogger.w(TAG, "Linkloss occur");

        String deviceName = getDeviceName();
        // Uses the default name resource when the base class has no device name.
        if (deviceName == null) {
            deviceName = getString(getDefaultDeviceName());
        }

        showLinklossDialog(deviceName);
    }
 
    /**
     * Clears the find-me flag so the next tap after reconnecting starts the alert instead of
     * stopping it.
     */
    private void resetForLinkloss() {
    	isImmediateAlertOn = false;
    	setDefaultUI();
    }

    private void showFindMeOnButton() {
    	mFindMeButton.setText(R.string.proximity_action_findme);
    }

    private void showSilentMeOnButton() {
    	mFindMeButton.setText(R.string.proximity_action_silentme);
    }

    /**
     * Wrapped in runOnUiThread so connection callbacks can call it from any thread before touching
     * views.
     */
    private void showOpenLock() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFindMeButton.setEnabled(true);
                mLockImage.setImageResource(R.drawable.proximity_lock_open);
            }
        });
    }

    private void showClosedLock() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	mFindMeButton.setEnabled(false);
            	mLockImage.setImageResource(R.drawable.proximity_lock_closed);
            }
        });
    }
    
    
    private void showLinklossDialog(final String deviceName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void onGoMap(View view) {
        Intent intent = new Intent(this, MapActivity.class);
        startActivity(intent);
    }

    /**
     * Persists the device address; passing null, as the pair listener does, deletes it.
     */
    private void setDeviceAddress(String address) {
        SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString("deviceAddress", address);
        edit.commit();
    }

    /**
     * Each watch radio stores level 0, 1 or 2 only when it ends up checked, then the level is
     * pushed to the device whichever button was tapped; tapping Low stores 1 and then calls
     * updateDeviceAlertLevel when connected.
     */
    public void onWatchRadioButtonClicked(View view) {

        boolean checked = ((RadioButton) view).isChecked();

        switch (view.getId()) {
	        case R.id.offButton:
	            if (checked) {
	                setAlertLevel(0);
                }

                break;
	        case R.id.lowButton:
	            if (checked) {
	                setAlertLevel(1);
                }

	            break;
	        case R.id.highButton:
	            if (checked) {
                    setAlertLevel(2);
                }
	            
	            break;
	    }

        updateWatchAlertLevel();
    }

    /**
     * Skipped when nothing is connected or the binder is missing, so the new level is only stored
     * until a later push.
     */
    private void updateWatchAlertLevel() {
        if (isDeviceConnected() && getService() != null) {
            getService().updateDeviceAlertLevel();
        }
    }

    /**
     * Phone levels follow the same 0 to 2 mapping but are only persisted, with no write to the
     * device.
     */
    public void onPhoneRadioButtonClicked(View view) {

        boolean checked = ((RadioButton) view).isChecked();

        switch (view.getId()) {
            case R.id.phoneOffButton:
                if (checked) {
                    setPhoneAlertLevel(0);
                }

                break;
            case R.id.phoneLowButton:
                if (checked) {
                    setPhoneAlertLevel(1);
                }

                break;
            case R.id.phoneHighButton:
                if (checked) {
                    setPhoneAlertLevel(2);
                }

                break;
        }
    }

    /**
     * Opens the notification help alert from the underlined help text set up in setGUI.
     */
    private View.OnClickListener notificationHelpButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UIUtils.showAlert(R.string.help, R.string.notification_help, ProximityControlActivity.this);
        }
    };

    /**
     * Builds a dialog of nine checkboxes preset from NotificationManager, one per notification
     * type. Only the OK button writes all nine back and saves once; dismissing the dialog any
     * other way leaves the settings unchanged.
     */
    public void onNotificationSettings(View view) {
        AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
        helpBuilder.setTitle("Notification Settings");

        LayoutInflater inflater = getLayoutInflater();

        // Inflated with a null parent because the dialog supplies the container through setView.
        View v = inflater.inflate(R.layout.lay_notification, null);

        final CheckBox checkBox0 = v.findViewById(R.id.checkBox0);

        boolean isSet = NotificationManager.getInstance().getIsOnByType(Notification.NotificationType.WHATS_APP);
        checkBox0.setChecked(isSet);

        final CheckBox checkBox1 = v.findViewById(R.id.checkBox1);

        isSet = NotificationManager.getInstance().getIsOnByType(Notification.NotificationType.WE_CHAT);

        checkBox1.setChecked(isSet);

        final CheckBox checkBox2 = v.findViewById(R.id.checkBox2);

        isSet = NotificationManager.getInstance().getIsOnByType(Notification.NotificationType.LINE);
        checkBox2.setChecked(isSet);

        final CheckBox checkBox3 = v.findViewById(R.id.checkBox3);

        isSet = NotificationManager.getInstance().getIsOnByType(Notification.NotificationType.QQ);

        checkBox3.setChecked(isSet);

        final CheckBox checkBox4 = v.findViewById(R.id.checkBox4);

        isSet = NotificationManager.getInstance().getIsOnByType(Notification.NotificationType.EMAIL);
        checkBox4.setChecked(isSet);

        final CheckBox checkBox5 = v.findViewById(R.id.checkBox5);

        isSet = NotificationManager.getInstance().getIsOnByType(Notification.NotificationType.GMAIL);

        checkBox5.setChecked(isSet);

        final CheckBox checkBox6 = v.findViewById(R.id.checkBox6);

        isSet = NotificationManager.getInstance().getIsOnByType(Notification.NotificationType.TWITTER);
        checkBox6.setChecked(isSet);

        final CheckBox checkBox7 = v.findViewById(R.id.checkBox7);

        isSet = NotificationManager.getInstance().getIsOnByType(Notification.NotificationType.FACEBOOK);

        checkBox7.setChecked(isSet);

        final CheckBox checkBox8 = v.findViewById(R.id.checkBox8);

        isSet = NotificationManager.getInstance().getIsOnByType(Notification.NotificationType.SKYPE);

        checkBox8.setChecked(isSet);

        helpBuilder.setView(v);
            
        helpBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Box indexes map to types in the same order used when presetting them; changing
                // one list without the other would swap settings between apps.
                NotificationManager.getInstance().setIsOnByType(Notification.NotificationType.WHATS_APP, checkBox0.isChecked());
                NotificationManager.getInstance().setIsOnByType(Notification.NotificationType.WE_CHAT, checkBox1.isChecked());
                NotificationManager.getInstance().setIsOnByType(Notification.NotificationType.LINE, checkBox2.isChecked());
                NotificationManager.getInstance().setIsOnByType(Notification.NotificationType.QQ, checkBox3.isChecked());
                NotificationManager.getInstance().setIsOnByType(Notification.NotificationType.EMAIL, checkBox4.isChecked());
                NotificationManager.getInstance().setIsOnByType(Notification.NotificationType.GMAIL, checkBox5.isChecked());
                NotificationManager.getInstance().setIsOnByType(Notification.NotificationType.TWITTER, checkBox6.isChecked());
                NotificationManager.getInstance().setIsOnByType(Notification.NotificationType.FACEBOOK, checkBox7.isChecked());
                NotificationManager.getInstance().setIsOnByType(Notification.NotificationType.SKYPE, checkBox8.isChecked());

                // A single save after all nine setters persists the whole batch at once.
                NotificationManager.getInstance().save();
            }
        });

        AlertDialog helpDialog = helpBuilder.create();
        helpDialog.show();

    }
}
