package com.quabero.quabero_livechat;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.quabero.quabero_livechat";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "2.3.1";
    public static final int VERSION_CODE = 52;
}
