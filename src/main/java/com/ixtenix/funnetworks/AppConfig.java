package com.ixtenix.funnetworks;

import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;

/**
 * This class is used to pass app configuration and resources.
 */
public abstract class AppConfig {

    /** Store group. */
    public static String STORE_GROUP = "googleplay";

    /** Remote Config Id */
    public static String REMOTE_CONFIG_ID = "";

    /** Build vendor. */
    public static String BUILD_VENDOR = "unknown";

    /** Debug mode flag. */
    public static boolean DEBUG;

    public static boolean RC = true;

    public static boolean isFreeVersion = true;

    /**
     * O7_BUILD_TYPE options <BR>
     * DEVEL - for internal development <BR>
     * PROD - production ready <BR>
     * RELEASE - release builds <BR>
     */
    private static final int UNKNOWN = -1;
    public static final int DEVEL = 0;
    public static final int PROD = 1;
    public static final int RELEASE = 2;
    private static int O7_BUILD_TYPE = UNKNOWN;

    private static final String BUILD_TYPE_NAME_UNKNOWN = "unknown";
    private static final String BUILD_TYPE_NAME_PROD = "prod";
    private static final String BUILD_TYPE_NAME_RELEASE = "release";
    private static final String BUILD_TYPE_NAME_DEVEL = "devel";

    /**
     * Sabretooth version.
     */
    private static final String SABRETOOTH_VERSION_NAME = "12.15.32-China";

    public static String getStoreGroup() {
        return STORE_GROUP;
    }

    public static String getRemoteConfigId() {
        return REMOTE_CONFIG_ID;
    }

    public static int getO7BuildType() {
        return O7_BUILD_TYPE;
    }

    public static String getO7BuildTypeName() {
        switch (O7_BUILD_TYPE) {
            case DEVEL:
                return BUILD_TYPE_NAME_DEVEL;
            case PROD:
                return BUILD_TYPE_NAME_PROD;
            case RELEASE:
                return BUILD_TYPE_NAME_RELEASE;
            default:
                return BUILD_TYPE_NAME_UNKNOWN;
        }
    }

    /**
     * When app is created, one can call this function.
     * Fails if the build type was already set to a different value.
     */
    public static void setO7BuildType(String type) {
        // Only "debug", "prod" and "release" are accepted; this default is always overwritten or
        // the method throws. Note that "devel" itself is rejected, and a null type throws a
        // NullPointerException.
        int parsedBuildType = PROD;

        if (type.equals("debug")) {
            parsedBuildType = DEVEL;
        }
        else if (type.equals(BUILD_TYPE_NAME_PROD)) {
            parsedBuildType = PROD;
        }
        else if (type.equals(BUILD_TYPE_NAME_RELEASE)) {
            parsedBuildType = RELEASE;
        }
        else {
            throw new RuntimeException(String.format("Unrecognized build type: %s", type));
        }

        // The build type may be set once and then repeated with the same value; any change after
        // the first call throws IllegalArgumentException.
        Preconditions.checkArgument(
                (O7_BUILD_TYPE == UNKNOWN) || (O7_BUILD_TYPE == parsedBuildType),
                "O7_BUILD_TYPE was already set to %s",
                getO7BuildTypeName());

        O7_BUILD_TYPE = parsedBuildType;
    }

    public static String getSabretoothVersion() {
        // Strips a "-SNAPSHOT" suffix so snapshot builds report the plain version, e.g.
        // "1.2-SNAPSHOT" becomes "1.2".
        return SABRETOOTH_VERSION_NAME.replace("-SNAPSHOT", "");
    }
}
