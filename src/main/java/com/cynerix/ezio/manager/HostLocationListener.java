package com.cynerix.ezio.manager;

/**
 * Listener for location updates.
 */
public interface HostLocationListener {
    /**
     * Method is called when location was updated.
     */
    public void onLocationUpdated();
}
