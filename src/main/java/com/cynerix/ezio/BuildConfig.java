package com.cynerix.ezio;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
