/*
 * Output target for Logger. Debug and warn come with and without a throwable, and error only with
 * one.
 */
package com.allalix.moves.log;

public interface LogSink {

    void debug(String tag, String message);

    void debug(String tag, String message, Throwable throwable);

    void warn(String tag, String message);

    void error(String tag, String message, Throwable throwable);

    void warn(String tag, String message, Throwable throwable);
}
