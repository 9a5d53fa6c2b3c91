package com.bellemex.rider;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bellemex.rider";
  public static final String BUILD_TYPE = "sideload";
  public static final String VERSION_NAME = "0.15.6";
  public static final int VERSION_CODE = 24;
  public static final String API_BASE_URL = "https://bluecrest.example";
}
