package com.zalverel.android.vrfitness;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vrfitness.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 20191204;
  public static final String VERSION_NAME = "1.4";
  public static final boolean ENABLE_TEST_FACEBOOK_ADS = false;
}
