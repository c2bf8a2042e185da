/*
 * Static logging facade. Each method compares its level with minLevel and forwards to the Android
 * sink, so debug output is dropped while warnings and errors are written. Tags get a prefix taken
 * from the app environment, and logError also throws when failOnError is true.
 */
package com.allalix.moves.log;

import android.util.Log;

import com.allalix.moves.AppConfig;

/**
 * Logging wrapper to trace errors and debug code.
 */
public class Logger {

    /**
     * With environment X, tag("Foo") becomes "MovesX.Foo".
     */
    private final static String TAG_PREFIX = "Moves" + AppConfig.DEFAULT.getEnvironment() + ".";

    private static LogSink sink = new AndroidLogSink();

    /**
     * Log priorities rise from VERBOSE to ASSERT, so a message passes when minLevel is at or below
     * its level.
     */
    private static int minLevel = Log.WARN;

    private static boolean failOnError = false;

    public static String tag(String tag) {
        return TAG_PREFIX + tag;
    }


    /**
     * Set fail on error flag. If set, error events raise an exception after logging.
     * Turning the flag on is refused.
     */
    public static void setFailOnError(boolean failOnError) {
        // Passing true only logs an error and leaves the flag as it was. Passing false stores it
        // and logs at debug level, which the WARN minimum suppresses.
        if (failOnError) {
            logError(TAG_PREFIX + "Logger", "refusing to turn on failOnError in non debug build");
        } else {
            Logger.failOnError = failOnError;
            logDebug(TAG_PREFIX +"Logger", "failOnError is "+ failOnError);
        }
    }

    public static boolean isFailOnError() {
        return failOnError;
    }

    public static String tagFor(Class ... classes) {
        // gather class names separated by dots (example "profile.event.Managed")
        int len = classes.length;
        StringBuilder ret = new StringBuilder();
        // Example: tagFor(Profile.class, Event.class) builds "Profile.Event" and then prefixes it.
        // With no classes it returns only the prefix.
        for (int i = 0; i < len; i++) {
            ret.append(classes[i].getSimpleName());
            if (i < len -1) {
                ret.append(".");
            }
        }
        return Logger.tag(ret.toString());
    }

    @SuppressWarnings("UnusedDeclaration")
    static String passthrough(String s) {
        return s;
    }

    public static void logError(String tag, String message, Throwable throwable) {
        if (minLevel <= Log.ERROR) {
            sink.error(tag, message, throwable);
        }
        // The throw comes after the sink call and does not depend on minLevel.
        if (failOnError) {
            // on failOnError throw here as well
            throw new RuntimeException(tag +":"+ message, throwable);
        }
    }

    public static void logError(String tag, String message) {
        logError(tag, message, null);
    }

    public static void logDebug(String tag, String message) {
        if (minLevel <= Log.DEBUG) {
            sink.debug(tag, message);
        }
    }

    public static void logDebug(String tag, String message, Throwable throwable) {
        if (minLevel <= Log.DEBUG) {
            sink.debug(tag, message, throwable);
        }
    }

    public static void logWarning(String tag, String message) {
        if (minLevel <= Log.WARN) {
            sink.warn(tag, message);
        }
    }


    public static void logWarning(String tag, String message, Throwable throwable) {
        if (minLevel <= Log.WARN) {
            sink.warn(tag, message, throwable);
        }
    }
}
