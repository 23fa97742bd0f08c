package cn.raldetia.pdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.raldetia.pdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "byd_auto";
  public static final int VERSION_CODE = 556;
  public static final String VERSION_NAME = "5.5.6";
}
