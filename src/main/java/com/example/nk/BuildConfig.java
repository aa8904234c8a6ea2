package com.example.nk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.example.nk";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 12;

  public static final String VERSION_NAME = "7.2.1 global";
}
