package com.example.garage_mobile_pro;

/**
 * Automatic build config used by the app.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.workshop.app";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "website";

  public static final int VERSION_CODE = 55;

  public static final String VERSION_NAME = "1.0.45";
}
