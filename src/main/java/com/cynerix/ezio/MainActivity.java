/*
 * Acts as the launch gate. It starts CallMonitorService, then reads the isFirstTime preference. On
 * later runs it shows a splash with the version and, after three seconds, opens the proximity
 * control screen; on the first run it opens FirstTimeActivity. Either screen is started for a
 * result, and this activity finishes when a result arrives.
 */
package com.cynerix.ezio;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.cynerix.ezio.service.CallMonitorService;
import com.cynerix.ezio.util.DLog;

import java.util.Set;

import no.nordicsemi.android.nrftoolbox.proximity.ProximityControlActivity;

public class MainActivity extends Activity {
	
	static String TAG = "MainActivity";
	private TextView versionTextView;
	/**
	 * Created on the thread that constructs the activity, so posted tasks run on the main thread.
	 */
	private Handler handler = new Handler();
	
	private void setUpTextViews() {
		versionTextView = findViewById(R.id.versionTextView);
		PackageManager pm = this.getPackageManager();
		String packageName = this.getPackageName();
		String myVersionName = "not available";
		try {
		    myVersionName = pm.getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		// Unlike the first-time screen, this has no null check, so sc_main must contain
		// versionTextView.
		versionTextView.setText("Version:"+myVersionName);
	}
	
    /**
     * Looks up the Bluetooth adapter on each call and returns its set of bonded devices.
     */
    public Set<BluetoothDevice> getBondedDevices() {
		BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter.getBondedDevices();
    }	
    
    public boolean isDeviceConnected(BluetoothDevice device) {
    	BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
    	// Returns true only for the GATT state STATE_CONNECTED; connecting or disconnecting states
    	// give false.
    	return bluetoothManager.getConnectionState(device, BluetoothGatt.GATT) == BluetoothGatt.STATE_CONNECTED;
    }	
	
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DLog.e( TAG, "onCreate ");
		// The service is started on every launch, first run or not, through the application
		// context.
		Intent callIntent = new Intent(this.getApplicationContext(), CallMonitorService.class);
		this.getApplicationContext().startService(callIntent);

		if(!getIsFirstTime()) {
			setContentView(R.layout.sc_main);
			setUpTextViews();
			
			/*
			 * Not the first run: show this screen briefly, then forward to the control activity.
			 * On the first run, forward to FirstTimeActivity instead.
			 */
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {

					MainActivity.this.goControlActivity();
				}
				
			}, 3000);

		} else {
			Intent intent = new Intent(MainActivity.this, FirstTimeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			// Uses request code 1, the same code as the control screen; onActivityResult does not
			// check it.
			startActivityForResult(intent, 1);
		}
		
		
	}
	
    /**
     * A splash left before its three seconds are up opens nothing.
     */
    @Override
    protected void onDestroy() {
    	handler.removeCallbacksAndMessages(null);
    	super.onDestroy();
    }

    private void goControlActivity() {
    	Intent intent = new Intent(MainActivity.this, ProximityControlActivity.class);
		// When the control screen returns, onActivityResult finishes this activity, so back does
		// not land on the splash.
		startActivityForResult(intent, 1);
    }
    
    private void setIsFirstTime(boolean isFirstTime) {
    	SharedPreferences sp = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sp.edit();      
    	editor.putBoolean("isFirstTime", isFirstTime);   
    	// commit writes the value synchronously before returning.
    	editor.commit();
    }
    
    private boolean getIsFirstTime() {

        SharedPreferences prefs = this.getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        // Defaults to true, so a missing key counts as a first run.
        return prefs.getBoolean("isFirstTime", true);
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	Log.e( TAG, "onActivityResult" );
        // Finishes for any request code and any result code, including a cancellation.
        finish();
    }    
}
