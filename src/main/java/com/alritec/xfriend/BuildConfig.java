package com.alritec.xfriend;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME = "com.alritec.xfriend";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "yingyonghui";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "";
  // Fields from build type: release
  // Fields from product flavor: yingyonghui
  public static final String CHANNEL = "yingyonghui";
}
