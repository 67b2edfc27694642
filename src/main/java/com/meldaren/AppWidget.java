/*
 * Widget provider that asks AppWidgetUpdateService to refresh each placed widget. It does this for
 * the system's update calls and for the app's own WALLPAPERS_LOADED and CALENDAR_CHANGED
 * broadcasts, which App sends after wallpaper rotation and from its calendar observer.
 */
package com.meldaren;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.meldaren.service.AppWidgetUpdateService;

public class AppWidget extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Refresh the widgets when wallpapers were loaded or the calendar changed
        if (C.Broadcast.WALLPAPERS_LOADED.equals(intent.getAction())) {

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // The widget ids are looked up here because these custom broadcasts carry none.
            ComponentName cn = new ComponentName(context, AppWidget.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);

            if (appWidgetIds != null) {
                Debug.print("Updating widget(s) due to wallpapers loaded intent");
                for (int id : appWidgetIds) {
                    AppWidgetUpdateService.start(context, id);
                }
            }
        } else if (C.Broadcast.CALENDAR_CHANGED.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, AppWidget.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);

            if (appWidgetIds != null) {
                Debug.print("Updating widget(s) due to a calendar change intent");
                // Goes through onUpdate, which starts the same service for each id as the branch
                // above.
                onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
            }
        } else {
            // Other actions, including the standard widget update, go to the base class, which
            // dispatches them to onUpdate.
            super.onReceive(context, intent);
        }
    }

    /**
     * Starts one update service run for each widget id.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {
            AppWidgetUpdateService.start(context, appWidgetId);
        }
    }

}
