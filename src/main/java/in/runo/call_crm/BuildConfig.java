package in.runo.call_crm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "in.runo.call_crm";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 286;
  public static final String VERSION_NAME = "5.2.9";
}
