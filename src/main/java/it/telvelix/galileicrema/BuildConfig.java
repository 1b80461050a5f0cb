package it.telvelix.galileicrema;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "it.telvelix.galileicrema";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.34";
    public static final int VERSION_CODE = 74;
}
