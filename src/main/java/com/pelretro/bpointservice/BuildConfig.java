package com.pelretro.bpointservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelretro.bpointservice";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ormatek";
  public static final String DEVICE_SERVICE = "ormatek";
  public static final boolean SCAN_SERVICE = true;
  public static final boolean STICKY_SERVICE = true;
  public static final boolean SAVE_SERVICE = true;
  public static final int SECOND_DELAY_RECONNECT_LESS_23 = 2;
  public static final int SECOND_DELAY_RECONNECT_GREATER_23 = 5;
  public static final int SECOND_DELAY_RECONNECT_133_LESS_23 = 30;
  public static final int SECOND_DELAY_RECONNECT_133_GREATER_23 = 30;
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "022";
}
