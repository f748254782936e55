package cz.jaldenix.bulbsqlite;

public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = true;
    public static final String LIBRARY_PACKAGE_NAME = "cz.jaldenix.bulbsqlite";
    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "1.0.8";
}
