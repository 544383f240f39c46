package com.fenvabex.march;

public final class BuildConfig {
  public static final String APP_SCREEN_ORIENTATION = "portrait";
  public static final String APPLICATION_ID = "com.fenvabex.march";
  public static final String BUILD_TYPE = "release";
  public static final java.lang.Long BUILD_TIME = 1789114855854L;

  public static final boolean DEBUG = false;
public static final String FLAVOR = "299_pure";
  public static final int VERSION_CODE = 86;
  public static final String VERSION_NAME = "3.6.0";
}
