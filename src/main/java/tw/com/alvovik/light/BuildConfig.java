package tw.com.alvovik.light;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "tw.com.hep";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "BltcBtLight";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.4";
}
