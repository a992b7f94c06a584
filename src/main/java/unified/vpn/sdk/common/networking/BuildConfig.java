package unified.vpn.sdk.common.networking;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "unified.vpn.sdk.common.networking";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 50005003;
  public static final String VERSION_NAME = "5.0.5-RC3";
}
