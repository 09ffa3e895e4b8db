package org.alvotia.sportszonetv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "org.alvotia.sportszonetv";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 102640205;
    public static final String VERSION_NAME = "4.2.5";
}
