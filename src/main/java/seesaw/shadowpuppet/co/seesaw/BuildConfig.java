package seesaw.shadowpuppet.co.seesaw;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "seesaw.shadowpuppet.co.seesaw";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "parent";
  public static final int VERSION_CODE = 165960;
  public static final String VERSION_NAME = "7.4.0";
}
