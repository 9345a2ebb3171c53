package cn.zalrinix.eco;

public final class BuildConfig {
  public static final String APPLICATION_ID = "cn.zalrinix.eco";
  public static final String ECO_ORIGIN = System.getProperty("eco.origin", "https://app-server.example");
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "3.32.4";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final boolean TRIAL_START = false;
}
