package software.amazon.awssdk.core.util;

/**
 * General version information about loaded packages.
 */
public final class VersionInfo {

    /**
     * SDK version
     */
    public static final String SDK_VERSION = "2.17.99";

}
