package co.dalralor.tribe;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "co.dalralor.tribe";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final int VERSION_CODE = 161;
  // Field from default config.
  public static final String VERSION_NAME = "1.6.1";
}
