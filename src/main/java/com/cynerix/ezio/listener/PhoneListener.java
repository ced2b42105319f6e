/*
 * Reacts to telephony call-state changes: when a call starts ringing, it asks NDeviceManager to
 * send a call alert, and other states are ignored. It also holds a ServiceConnection that, on
 * binding to ProximityService, keeps the binder, then after one second writes a call-category
 * alert and unbinds. That path uses the shared handler and context fields, so setUp must run
 * before a bind completes.
 */
package com.cynerix.ezio.listener;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.cynerix.ezio.manager.DeviceManager;
import com.cynerix.ezio.manager.NDeviceManager;
import com.cynerix.ezio.util.DLog;

import no.nordicsemi.android.nrftoolbox.proximity.ProximityService;

public class PhoneListener extends PhoneStateListener {
	public static final String TAG = "PhoneListener";
	    
    private Context context;
    private boolean isPhoneCalling = false;
    
    public ProximityService mService = null;
	
    public ProximityService.ProximityBinder binder;   
   
    /**
     * The handler is created on the thread that constructs the listener, so that thread needs a
     * Looper, and the delayed alert runs there.
     */
    private Handler handler = new Handler();
    
    public void setUp(Context context) {
    	this.context = context;
	}
 
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        DLog.e(TAG, "onCallStateChanged(A)");

        switch (state) {
        //Call waiting
        case TelephonyManager.CALL_STATE_RINGING:
        	DLog.e(TAG, "onCallStateChanged(B)");
        	DLog.e(TAG, "incomingNumber" + incomingNumber);
        	
        	// Only the ringing state triggers an alert; idle and off-hook fall through the switch
        	// untouched.
        	NDeviceManager.getInstance().writeCallAlert();
        	
            break;
        }
    }
    
    /**
     * Each bind gives one alert. The binder is cast, writeNewAlert(CATEGORY_ID_CALL) runs after
     * 1000 ms, and then the service is unbound.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {

                DLog.e(TAG, "onServiceConnected(A)");
                
                // The cast assumes the bound service is ProximityService, whose binder exposes
                // writeNewAlert.
                binder = (ProximityService.ProximityBinder) rawBinder;
                
                //wait for it..
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    	DLog.e(TAG, "onServiceConnected(B)");
                    	
                    	binder.writeNewAlert(DeviceManager.CATEGORY_ID_CALL);
                    	context.unbindService(mServiceConnection);
                    }
                }, 1000);               
        }

        public void onServiceDisconnected(ComponentName classname) {
        	
        	DLog.e(TAG, "onServiceDisconnected(A)");
                binder = null;
        }
	};
}
