package org.calbenex.nowhere.tweet2gif;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "org.calbenex.nowhere.tweet2gif.plus";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "paid_arm";
    public static final int VERSION_CODE = 156;
    public static final String VERSION_NAME = "1.5.1";
    public static final boolean PAID_VERSION = true;
}
