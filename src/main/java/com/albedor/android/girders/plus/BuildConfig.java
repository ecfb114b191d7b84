package com.albedor.android.girders.plus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.albedor.android.girders.plus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1490006413;
  public static final String VERSION_NAME = "1.2.0.11-epolice";
}
