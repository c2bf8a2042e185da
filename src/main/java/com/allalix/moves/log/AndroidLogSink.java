/*
 * Forwards each LogSink level to android.util.Log after passing the message through
 * Logger.passthrough, which returns it unchanged.
 */
package com.allalix.moves.log;

import android.util.Log;

public class AndroidLogSink implements LogSink {

    @Override
    public void debug(String tag, String message) {
        Log.d(tag, Logger.passthrough(message));
    }

    @Override
    public void debug(String tag, String msg, Throwable t) {
        Log.d(tag, Logger.passthrough(msg), t);
    }

    @Override
    public void warn(String tag, String message) {
        Log.w(tag, Logger.passthrough(message));
    }

    /**
     * The Logger methods shown pass a throwable to error, and it may be null.
     */
    @Override
    public void error(String tag, String msg, Throwable t) {
        Log.e(tag, Logger.passthrough(msg), t);
    }

    @Override
    public void warn(String tag, String msg, Throwable t) {
        Log.w(tag, Logger.passthrough(msg), t);
    }
}
