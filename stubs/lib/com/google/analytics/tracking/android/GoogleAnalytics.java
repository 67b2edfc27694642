/*
 * Plain stand-in for Google Analytics v3 (an analytics service, not rebuilt here): it lets the
 * app's tracking calls run and keeps the hits in memory; nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();
    private Logger.LogLevel level = Logger.LogLevel.WARNING;
    private final Logger logger = new Logger() {
        @Override
        public void setLogLevel(LogLevel logLevel) {
            level = logLevel;
        }
    };

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public Logger getLogger() {
        return logger;
    }
}
