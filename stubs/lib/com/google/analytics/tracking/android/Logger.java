/*
 * Plain stand-in for Google Analytics v3 (an analytics service, not rebuilt here): it lets the
 * app's tracking calls run and keeps the hits in memory; nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

public interface Logger {

    enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

    void setLogLevel(LogLevel level);
}
