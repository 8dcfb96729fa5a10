package br.com.quametia.geofusion;

public final class BuildConfig {
    public static final String APPLICATION_ID = "br.com.quametia.geofusion";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 245600;
    public static final String VERSION_NAME = "2.45.6";
}
