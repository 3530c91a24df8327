package app.galbetia.tv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.galbetia.mobile.direct";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10101;
    public static final String VERSION_NAME = "1.1.1";
}
