/*
 * Keeps one shared latest phone position, fed by platform location updates, and notifies
 * registered listeners each time it changes. setApplicationContext must be called before start,
 * because start reads the context to find the location service. start requests GPS updates only
 * when the device has that feature, and requests network updates in every case. Both listeners
 * write through setXY on the shared instance, so whichever fix arrives last wins. The coordinates
 * stay NaN until the first fix, which hasXY checks.
 */
package com.cynerix.ezio.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HostLocationManager implements Serializable {

	private static final long serialVersionUID = -4632560358179063765L;
	private static HostLocationManager instance;
	private static final String FILE_PATH = "/hostLocationManager.txt";
	
	private Context context;

	/**
	 * The listeners store latitude in x and longitude in y. NaN means no fix yet.
	 */
	private double x = Double.NaN;
	private double y = Double.NaN;

	LocationListener gpsLocationListener = new GpsLocationListener();
	LocationListener networkLocationListener = new NetworkLocationListener();

	public static synchronized HostLocationManager getInstance() {
		if (instance == null) {
			instance = new HostLocationManager();
		}
		return instance;
	}

	/**
	 * Listeners are notified only after both values are stored, so a listener that reads getX and
	 * getY sees the new pair. A listener must not add or remove listeners inside
	 * onLocationUpdated, because the ArrayList iterator would throw
	 * ConcurrentModificationException.
	 */
	public void setXY(double x, double y) {
		this.x = x;
		this.y = y;

		for (HostLocationListener listener : listeners) {
			listener.onLocationUpdated();
		}
	}

	public double getX() {
		return this.x;
	}

	public double getY() {
		return this.y;
	}

	public void setApplicationContext(Context context) {
		this.context = context;
	}

	public void load(Context context) {

	}

	public void save() {
	}

	public void start() {

		final boolean hasGps = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);

		Log.e("", "hasGps? :"+hasGps);		
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);			
		if (hasGps) {
			// A minimum time of 0 and a minimum distance of 0 ask for every update the provider
			// emits.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
		}
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);

	}

	public boolean hasXY() {
		// Returns true only when both coordinates hold a real fix, since one NaN is enough to make
		// it false.
		return !Double.isNaN(this.x) && !Double.isNaN(this.y);
	}

	private List<HostLocationListener> listeners = new ArrayList<HostLocationListener>();

	public void addListener(HostLocationListener listener) {
		listeners.add(listener);
	}

	public void removeListener(HostLocationListener listener) {
		listeners.remove(listener);
	}

	private final class GpsLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			// Latitude goes to x and longitude to y, then save is called after every fix.
			HostLocationManager.getInstance().setXY(location.getLatitude(), location.getLongitude());
			HostLocationManager.getInstance().save();
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	private final class NetworkLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			HostLocationManager.getInstance().setXY(location.getLatitude(), location.getLongitude());
			HostLocationManager.getInstance().save();
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

}
