package com.evvotix.time4bus;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.evvotix.time4bus";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 165;
    public static final String VERSION_NAME = "1.25.5";
}
