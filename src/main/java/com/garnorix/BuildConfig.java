package com.garnorix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.garnorix";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 32105;
  public static final String VERSION_NAME = "Ver 3.21 Notifications";
}
