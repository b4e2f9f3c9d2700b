package com.miviza.v2programmer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.miviza.v2programmer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "aws";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
  public static final String BASE_URL = "https://mobilekey.example";
}
