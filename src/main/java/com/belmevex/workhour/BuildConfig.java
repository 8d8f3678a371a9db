package com.belmevex.workhour;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belmevex.workhourid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "id";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "4.0.0";
}
