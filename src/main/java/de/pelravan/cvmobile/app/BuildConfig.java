package de.pelravan.cvmobile.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean("false");
  public final static String APPLICATION_ID = "de.pelravan.cvmobile.app";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "x86";
  public final static int VERSION_CODE = 1001904;
  public final static String VERSION_NAME = "1.0.19";
}
