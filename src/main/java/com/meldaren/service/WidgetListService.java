/*
 * Supplies the rows of a home-screen collection widget that lists calendar event instances fetched
 * from CalendarHandler for the current time. The service creates one factory per request and
 * passes on the widget id from the intent. The factory loads the events in onCreate and reloads
 * them on each data-set change, and the host then asks for a count and one RemoteViews per
 * position. Each row shows the title, location, an icon, a time range and a recurrence marker, and
 * carries its position in a fill-in intent for the widget's click template.
 */
package com.meldaren.service;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.meldaren.Debug;
import com.meldaren.R;
import com.meldaren.handler.CalendarHandler;
import com.meldaren.object.Instance;
import com.meldaren.util.Utils;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WidgetListService extends RemoteViewsService {

    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new CalendarRemoteViewsFactory(getApplicationContext(), intent);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    class CalendarRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

        Context context;
        /**
         * Taken from the intent, or INVALID_APPWIDGET_ID when the extra is absent. It is used only
         * in the log message.
         */
        int appWidgetId;

        CalendarHandler calendarHandler;

        List<Instance> instances;
        /**
         * Built once in onCreate and reused for every row whose instance has no icon resource.
         */
        Bitmap defaultIcon;

        public CalendarRemoteViewsFactory(Context context, Intent intent) {
            this.context = context;
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);


        }

        public void onCreate() {
            calendarHandler = CalendarHandler.getInstance();
            instances = calendarHandler.getEvents(DateTime.now());
            int resourceForIcon = Utils.resourceForIcon(context.getResources().getInteger(R.integer.default_icon_not_set));
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resourceForIcon);
            // Copies the default icon into a new mutable ARGB bitmap. Drawing with SRC_ATOP and
            // opaque grey replaces the colour of each visible pixel while keeping its alpha, which
            // gives a grey silhouette.
            defaultIcon = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(defaultIcon);
            Paint p = new Paint();
            p.setColorFilter(new PorterDuffColorFilter(0xFF707070, PorterDuff.Mode.SRC_ATOP));
            canvas.drawBitmap(bmp, 0, 0, p);
        }

        public void onDataSetChanged() {
            Debug.print("AppWidget Dataset changed, update list of events: "+appWidgetId);
            // Replaces the whole list, so later calls to getCount and getViewAt read the reloaded
            // events.
            instances = calendarHandler.getEvents(DateTime.now());

        }

        @Override
        public void onDestroy() {

        }

        @Override
        public int getCount() {
            // A null list reports zero rows, so the host asks for no views.
            return instances == null ? 0 : instances.size();
        }

        public RemoteViews getViewAt(int position) {

            Instance instance = instances.get(position);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.row_app_widget);

            remoteViews.setTextViewText(R.id.title, instance.title);
            remoteViews.setTextViewText(R.id.location, instance.location);

            int resourceForIcon = Utils.resourceForIcon(instance.icon);
            // A non-positive resource means no icon is mapped for this instance, so the grey
            // default is shown.
            if (resourceForIcon > 0) {
                remoteViews.setImageViewResource(R.id.icon, resourceForIcon);
            } else {
                remoteViews.setImageViewBitmap(R.id.icon, defaultIcon);
            }

            remoteViews.setTextViewText(R.id.date_start_till_end, getDisplayTime(instance));

            // Set after the time range so that it replaces the range for all-day instances.
            if (instance.allDay) {
                remoteViews.setTextViewText(R.id.date_start_till_end, getString(R.string.all_day));
            }

            // Show the recurring icon if this event is recurring
            remoteViews.setViewVisibility(R.id.repeats, instance.isRecurring() ? View.VISIBLE : View.INVISIBLE);

            //Next, we set a fill-intent which will be used to fill-in the pending intent template
            //which is set on the collection view.
            Intent fillInIntent = new Intent()
            .putExtra("position", position);
            // The host merges this intent into the collection's pending-intent template, so a
            // click delivers the row's position.
            remoteViews.setOnClickFillInIntent(R.id.row, fillInIntent);

            return remoteViews;
        }

        public RemoteViews getLoadingView() {
            // You can create a custom loading view (for instance when getViewAt() is slow.) If you
            // return null here, you will get the default loading view.
            return null;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public long getItemId(int position) {
            // The ids are positions and hasStableIds returns false, so the host cannot assume a
            // row keeps its identity across reloads.
            return position;
        }

        public boolean hasStableIds() {
            return false;
        }

        /**
         * Formats begin and end as HH:mm in the default time zone and shows "..." for a side that
         * crosses today's boundary. Example: 22:00 yesterday to 10:00 today gives "... - 10:00".
         * An end exactly at the next midnight is not after it, so it shows "00:00". An event
         * crossing both boundaries is shown as all day.
         */
        protected String getDisplayTime(Instance instance) {
            DateTime start = new DateTime(instance.begin);
            DateTime end = new DateTime(instance.end);
            String startString = start.toString("HH:mm");
            String endString = end.toString("HH:mm");

            // An event starting before the start of the day shows "..." as start time
            // The day is today, the one that the rows are loaded for.
            final DateTime startofDay = new LocalDate().toDateTimeAtStartOfDay();
            if (start.isBefore(startofDay)) {
                startString = "...";
            }

            // An event running past the end of the day shows "..." as end time
            final DateTime next = startofDay.plusDays(1);

            if (end.isAfter(next)) {
                endString = "...";
                if (startString.equals("...")) {
                    return getString(R.string.all_day);
                }
            }

            return startString + " - " + endString;
        }
    }

}
