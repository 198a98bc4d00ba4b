package de.syririx.forward2me;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.syririx.forward2me";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "normal";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.40N";
  public static final String BUILD_VARIANT = "normal";
}
