package com.meldavan.container;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dafacp.container";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dafacp";
  public static final int VERSION_CODE = 5139;
  public static final String VERSION_NAME = "5.0.10.2.202506201609";
}
