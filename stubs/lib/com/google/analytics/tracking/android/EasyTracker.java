/*
 * Plain stand-in for Google Analytics v3 (an analytics service, not rebuilt here): it lets the
 * app's tracking calls run and keeps the hits in memory; nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {

    private static EasyTracker instance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        set("&cd", activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
    }
}
