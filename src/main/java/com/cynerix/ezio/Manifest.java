package com.cynerix.ezio;

/**
 * Holds the app's custom MAPS_RECEIVE permission name as a constant.
 */
public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE="com.cynerix.ezio.permission.MAPS_RECEIVE";
  }
}
