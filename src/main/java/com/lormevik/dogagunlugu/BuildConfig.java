package com.lormevik.dogagunlugu;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.lormevik.dogagunlugu";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "2.2-beta";
    public static final String APP_STAGE = "BETA";
}
