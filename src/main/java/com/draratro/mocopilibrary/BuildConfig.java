package com.draratro.mocopilibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String LIBRARY_PACKAGE_NAME = "com.draratro.mocopilibrary";
  public static final String MOCOPI_CONFIG_VERSION = "0.0.1";
  public static final boolean IS_DEBUG = false;
}
