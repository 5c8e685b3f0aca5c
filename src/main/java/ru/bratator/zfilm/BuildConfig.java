package ru.bratator.zfilm;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.bratator.zfilm";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 125;
    public static final String VERSION_NAME = "1.0.23";
    public static final String UPDATE_BASE = "https://updates.example";
}
