package com.allalix.moves;

import java.util.regex.Pattern;

/**
 * The app's debug switch and the form of its own deep links (moves://host/...).
 */
public final class DeepLinks {

    /**
     * Debug switch read by the whole app: turns on debug logging branches and extra checks. It
     * follows the build configuration (AppConfig, setting moves.debug).
     */
    public static final boolean debugMode = AppConfig.DEFAULT.isDebugBuild();

    /**
     * Matches a whole deep link such as moves://terms, moves://privacy, moves://account or
     * moves://app/authorize?...; group(1) is the host.
     */
    public static final Pattern deepLinkPattern = Pattern.compile("moves://([^/?#]+)(?:[/?#].*)?");

    private DeepLinks() {
    }

}
