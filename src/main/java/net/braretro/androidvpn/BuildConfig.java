package net.braretro.androidvpn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "org.examplevpn.androidvpn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "examplevpn";
  public static final int VERSION_CODE = 1056;
  public static final String VERSION_NAME = "1.2.9";
}
