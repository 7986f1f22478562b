package kr.co.sysavan.wordpower_android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "kr.co.sysavan.wordpower_android_googlemarket";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1400;
  public static final String VERSION_NAME = "14";
}
