/*
 * Robolectric tests of the home-screen widget and its event list. add stores events through
 * CalendarHandler. rows builds WidgetListService's factory for a widget id and flattens each row
 * into "title: times" text, marking repeating rows, so a whole list compares as one string. The
 * tests check the open start shown for events that began before today, the widget's date,
 * wallpaper and ordered rows, and that the wallpapers-loaded and calendar-changed broadcasts start
 * an update service for that widget.
 */
package com.meldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.meldaren.handler.CalendarHandler;
import com.meldaren.object.Event;
import com.meldaren.service.UpdateIntentService;
import com.meldaren.service.WidgetListService;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.Backend;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetTest {

    /**
     * Start and end are stored as epoch millis. A null rrule leaves the event without a recurrence
     * rule.
     */
    private void add(String title, DateTime start, DateTime end, boolean allDay, String rrule) {
        Event event = new Event();
        event.title = title;
        event.start = start.getMillis();
        event.end = end.getMillis();
        event.allDay = allDay;
        event.rrule = rrule;
        CalendarHandler.getInstance().createEvent(event);
    }

    private String rows(int id) {
        App app = (App) RuntimeEnvironment.getApplication();
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetListService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        rows.onCreate();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            // apply inflates the RemoteViews into a real view under a throwaway parent so that its
            // TextViews can be read.
            View row = rows.getViewAt(i).apply(app, new FrameLayout(app));
            // A row carries the repeat marker only as a shown or hidden view, so it is read from
            // visibility.
            boolean repeats = row.findViewById(R.id.repeats).getVisibility() == View.VISIBLE;
            shown.append(((TextView) row.findViewById(R.id.title)).getText()).append(": ")
                    .append(((TextView) row.findViewById(R.id.date_start_till_end)).getText()).append(repeats ? " repeats; " : "; ");
        }
        return shown.toString();
    }

    @Test
    public void eventsThatBeganBeforeTodayShowAnOpenStart() {
        DateTime today = DateTime.now().withTimeAtStartOfDay();
        // Training camp runs from yesterday 10:00 to tomorrow 10:00 and covers all of today, so it
        // reads All day. Night shift starts yesterday at 22:00 and ends today at 01:00, so its
        // start shows as "...". Talk lies within today and shows both times.
        add("Training camp", today.minusDays(1).withHourOfDay(10), today.plusDays(1).withHourOfDay(10), false, null);
        add("Night shift", today.minusDays(1).withHourOfDay(22), today.withHourOfDay(1), false, null);
        add("Talk", today.withHourOfDay(18), today.withHourOfDay(18).withMinuteOfHour(30), false, null);
        assertEquals("Training camp: All day; Night shift: ... - 01:00; Talk: 18:00 - 18:30; ", rows(0));
    }

    @Test
    public void theWidgetShowsTheWallpaperTodaysDateAndTodaysEventsAndRefreshesOnChanges() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Waits until the backend has registered this device's uuid before running the update.
        Phone.idleUntil(() -> Backend.devices.containsKey(App.getUuid()));
        Phone.runService(new Intent(app, UpdateIntentService.class).setAction("com.fancal.action.update.ALL"));
        DateTime today = DateTime.now().withTimeAtStartOfDay();
        add("Lunch", today.withHourOfDay(12), today.withHourOfDay(13), false, null);
        // The all-day Holiday spans one UTC day, from UTC midnight to the next.
        DateTime utcDay = new DateTime(DateTimeZone.UTC).withTimeAtStartOfDay();
        add("Holiday", utcDay, utcDay.plusDays(1), true, null);
        // Stand-up began two days ago and repeats daily, so today's occurrence is listed at 07:00
        // and marked as repeating.
        add("Stand-up", today.minusDays(2).withHourOfDay(7), today.minusDays(2).withHourOfDay(7).withMinuteOfHour(45), false, "FREQ=DAILY");
        Phone.runStartedServices();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(AppWidget.class, R.layout.app_widget);
        Phone.runStartedServices();
        View widget = widgets.getViewFor(id);
        assertEquals(DateTimeFormat.forPattern("d MMMM y").print(System.currentTimeMillis()),
                ((TextView) widget.findViewById(R.id.title)).getText().toString());
        assertNotNull(((ImageView) widget.findViewById(R.id.wallpaper)).getDrawable());

        // The rows come in start order: the all-day Holiday first, then 07:00, then 12:00.
        assertEquals("Holiday: All day; Stand-up: 07:00 - 07:45 repeats; Lunch: 12:00 - 13:00; ", rows(id));

        for (String change : new String[] {C.Broadcast.WALLPAPERS_LOADED, C.Broadcast.CALENDAR_CHANGED}) {
            // Drains the services already started, so the next one read is the one this broadcast
            // causes.
            while (shadowOf(app).getNextStartedService() != null) {
            }
            app.sendBroadcast(new Intent(change));
            Phone.idle(0);
            Intent refresh = shadowOf(app).getNextStartedService();
            // The broadcast is the assertion message, so a failure names the change that did not
            // trigger the update. The service must also carry this widget's id in its "id" extra.
            assertEquals(change, "com.meldaren.service.AppWidgetUpdateService", refresh.getComponent().getClassName());
            assertEquals(id, refresh.getIntExtra("id", -1));
        }
    }
}
