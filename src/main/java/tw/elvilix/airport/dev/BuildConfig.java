package tw.elvilix.airport.dev;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tw.airport.connect";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 257;
  public static final String VERSION_NAME = "0.1.256";
  public static final boolean NATIVE_TRANSPORT_MAP_CONFIGURED = true;
}
