package com.lannora.hanping.app.dict;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lannora.hanping.app.lite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cmnliteGoogle";
  public static final int VERSION_CODE = 1006120790;
  public static final String VERSION_NAME = "6.12.7";
  public static final Long BUILD_TIME_MILLIS = 1722666186832L;
  public static final String FLAVOR_app = "cmnlite";
  public static final String FLAVOR_market = "google";
}
