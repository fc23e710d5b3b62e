package com.oh1.dummy;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.contacttilesplus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ctiles";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "4.0p";
}
