package com.allalix.moves;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Build and environment configuration: the backend and web addresses, push sender ids, the
 * demo-data and logging modes, and the namespacing of intent action and extra names.
 *
 * Each value is a setting read from a system property (moves.*), so a run can point the app at a
 * backend on this machine; the defaults are a local server. The static initialiser must not use
 * Logger: Logger reads DEFAULT while it is being initialised itself.
 */
public final class AppConfig {

    /** The application package; action and extra names are namespaced with it. */
    public static final String BASE_PACKAGE = "com.allalix.moves";

    private static final String DEFAULT_API_URL = "http://localhost:8080";
    private static final String DEFAULT_WEB_URL = "http://localhost:8080/apps";
    private static final String DEFAULT_USER_ASSET = "moves.db";

    public static final AppConfig DEFAULT = new AppConfig(System.getProperties());

    private final String environment;
    private final String apiUrl;
    private final String webUrl;
    private final String[] senderIds;
    private final boolean debugBuild;
    private final boolean demoDataMode;
    private final boolean loggingEnabled;
    private final String defaultUser;
    private final Date expiryDate;

    /**
     * Reads the settings: moves.environment (log tag infix, empty for production), moves.api.url,
     * moves.web.url, moves.gcm.senders (comma separated), moves.debug, moves.demo, moves.logging,
     * moves.default.user (asset path of the demo database) and moves.expiry (yyyyMMdd).
     */
    public AppConfig(Properties settings) {
        environment = settings.getProperty("moves.environment", "");
        apiUrl = settings.getProperty("moves.api.url", DEFAULT_API_URL);
        webUrl = settings.getProperty("moves.web.url", DEFAULT_WEB_URL);
        senderIds = splitList(settings.getProperty("moves.gcm.senders", ""));
        debugBuild = Boolean.parseBoolean(settings.getProperty("moves.debug", "false"));
        demoDataMode = Boolean.parseBoolean(settings.getProperty("moves.demo", "false"));
        loggingEnabled = Boolean.parseBoolean(settings.getProperty("moves.logging", "false"));
        defaultUser = settings.getProperty("moves.default.user", DEFAULT_USER_ASSET);
        expiryDate = parseDay(settings.getProperty("moves.expiry"));
    }

    /**
     * Namespaced intent action name, e.g. "ACTION_SIGN_OUT" gives "com.allalix.moves.ACTION_SIGN_OUT".
     */
    public static String actionKey(String name) {
        return BASE_PACKAGE + "." + name;
    }

    /**
     * Namespaced intent extra name, e.g. "EXTRA_URL" gives "com.allalix.moves.EXTRA_URL".
     */
    public static String extraKey(String name) {
        return BASE_PACKAGE + "." + name;
    }

    public String getEnvironment() {
        return environment;
    }

    /**
     * Base URL of the backend (scheme, host and port); request paths such as /api/v1/... follow it.
     */
    public String getApiUrl() {
        return apiUrl;
    }

    /**
     * Start page of the web site (the catalogue of connected apps).
     */
    public String getWebUrl() {
        return webUrl;
    }

    public String[] getSenderIds() {
        return senderIds.clone();
    }

    public boolean isDebugBuild() {
        return debugBuild;
    }

    public boolean isDemoDataMode() {
        return demoDataMode;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * Asset path of the database copied in on the first start in demo-data mode.
     */
    public String getDefaultUser() {
        return defaultUser;
    }

    public String getBasePackage() {
        return BASE_PACKAGE;
    }

    /**
     * The configured expiry date, or null when the setting is absent.
     */
    public Date getExpiryDate() {
        return expiryDate != null ? new Date(expiryDate.getTime()) : null;
    }

    private static String[] splitList(String list) {
        String trimmed = list.trim();
        if (trimmed.length() == 0) {
            return new String[0];
        }
        return trimmed.split("\\s*,\\s*");
    }

    private static Date parseDay(String day) {
        if (day == null || day.trim().length() == 0) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setLenient(false);
        try {
            return format.parse(day.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("moves.expiry must be yyyyMMdd, was: " + day, e);
        }
    }

}
