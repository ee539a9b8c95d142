package com.evvovio.playavr.plugin;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.evvovio.playavr.plugin";

  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String BUILD_TYPE = "debug";
}
