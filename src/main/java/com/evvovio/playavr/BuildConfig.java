package com.evvovio.playavr;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evvovio.playavr";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 625;
  public static final String VERSION_NAME = "3.0.2";
}
