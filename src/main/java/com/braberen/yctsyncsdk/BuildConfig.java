package com.braberen.yctsyncsdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.braberen.yctsyncsdk";
  public static final String BUILD_TYPE = "release";
}
