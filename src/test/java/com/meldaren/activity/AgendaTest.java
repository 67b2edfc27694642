/*
 * Drives the day and month agenda screens against a database that setup fills with three fixtures,
 * plus two events on tomorrow at 9:00 and 22:00. The day tests scroll the day list to a position
 * and wait for that row's count label. They then click the row and read the title and the event
 * list. The month tests walk the grid or the pager to the cells for given dates. Each test builds
 * its own activity after setup has run, so the two added events are in place before any screen is
 * drawn.
 */
package com.meldaren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldaren.App;
import com.meldaren.Database;
import com.meldaren.R;
import com.meldaren.handler.CalendarHandler;
import com.meldaren.object.Event;
import com.meldaren.object.Fixture;
import com.meldaren.object.Instance;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;

import org.joda.time.DateTime;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Phone;

/** The day and month agendas over the calendar's events and the partner's fixtures. */
@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

    private App app;
    /**
     * Start of tomorrow in the default zone; the events, the midnight fixture and the month cells
     * are all placed relative to it.
     */
    private DateTime tomorrow;

    @Before
    public void eventsAndFixtures() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // Waits for the three fixtures to reach the database before anything is added, so later
        // row counts and list positions include them.
        Phone.idleUntil(() -> Database.getInstance(app).getEvents(false).size() == 3);
        tomorrow = DateTime.now().plusDays(1).withTimeAtStartOfDay();
        add("Breakfast", tomorrow.withHourOfDay(9));
        add("Late show", tomorrow.withHourOfDay(22));
    }

    /**
     * Stores an event with only a title and a start time set, through CalendarHandler rather than
     * the database directly.
     */
    private void add(String title, DateTime start) {
        Event event = new Event();
        event.title = title;
        event.setTimeHalfHour(start);
        CalendarHandler.getInstance().createEvent(event);
    }

    /**
     * Selects the position, gives the list 100 ms to lay out, then turns the adapter position into
     * a child index by subtracting the first visible position, because a ListView only holds views
     * for rows on screen; the result is null if the row is still not laid out.
     */
    private View dayRow(ListView days, int position) throws Exception {
        days.setSelection(position);
        Phone.idle(100);
        return days.getChildAt(position - days.getFirstVisiblePosition());
    }

    /**
     * Text of the header above the event list; the last step of the first test shows it is empty
     * when no day is picked.
     */
    private String title(AgendaDayActivity day) {
        return ((TextView) day.findViewById(R.id.daytitle)).getText().toString();
    }

    @Test
    public void pickingADayListsItsEventsAndFixturesInTimeOrderWithTheirCount() throws Exception {
        AgendaDayActivity day = Robolectric.buildActivity(AgendaDayActivity.class).setup().get();
        ListView days = (ListView) day.findViewById(R.id.daylistview);
        ListView events = (ListView) day.findViewById(R.id.eventlist);
        // The title check below ties position 731 to tomorrow. The count label is filled in after
        // the row appears, so the test waits for it to read 3: the two events plus the one fixture
        // on that day.
        View row = dayRow(days, 731);
        Phone.idleUntil(() -> ((TextView) row.findViewById(R.id.number_of_events)).getText().toString().equals("3"));

        // Clicking picks the day and fills the event list in start-time order, which puts the
        // fixture between the 9:00 and 22:00 events.
        days.performItemClick(row, 731, 1);
        assertEquals(tomorrow.toString(DateTimeFormat.forPattern("d MMMM y")), title(day));
        assertEquals(3, events.getAdapter().getCount());
        assertEquals("Breakfast", ((Instance) events.getAdapter().getItem(0)).title);
        assertEquals("Meldaren - Rivals", ((Instance) events.getAdapter().getItem(1)).fixture.summary);
        assertEquals("Late show", ((Instance) events.getAdapter().getItem(2)).title);

        // The add button passes the picked day at noon: the DATE extra's start of day is tomorrow
        // and its hour is 12.
        day.findViewById(R.id.addeventbutton).performClick();
        Intent add = shadowOf(day).getNextStartedActivity();
        assertEquals(AddEventActivity.class.getName(), add.getComponent().getClassName());
        // Rebuilding from millis gives a DateTime in the default zone and chronology, so equals
        // with tomorrow compares like with like whatever instant type came through the intent.
        DateTime noon = new DateTime(((ReadableInstant) add.getSerializableExtra("DATE")).getMillis());
        assertEquals(tomorrow, noon.withTimeAtStartOfDay());
        assertEquals(12, noon.getHourOfDay());

        // An event row opens the edit screen with that event's id in event_id; position 1 is the
        // fixture.
        events.performItemClick(null, 0, 0);
        Intent edit = shadowOf(day).getNextStartedActivity();
        assertEquals(AddEventActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(((Instance) events.getAdapter().getItem(0)).eventId, edit.getLongExtra("event_id", 0));
        events.performItemClick(null, 1, 0);
        assertNull("a fixture doesn't open for editing", shadowOf(day).getNextStartedActivity());

        // A second click on the picked row clears the pick: the title becomes empty and the list
        // has no items.
        days.performItemClick(row, 731, 1);
        assertEquals("", title(day));
        assertEquals(0, events.getAdapter().getCount());
    }

    @Test
    public void aFixtureAtMidnightIsCountedAndListedOnItsDay() throws Exception {
        // tomorrow.plusDays(1) is the midnight that starts the day after tomorrow, so a start
        // exactly on the day boundary must count on row 732, not on tomorrow's row 731.
        Fixture night = new Fixture("Night race", tomorrow.plusDays(1), "TV 1");
        night.id = 104;
        night.uid = "fixture-104";
        night.calendar_icon = "300";
        // Written straight into the database, so it joins the three fixtures from setup.
        Database.getInstance(app).updateEvent(night, System.currentTimeMillis());
        AgendaDayActivity day = Robolectric.buildActivity(AgendaDayActivity.class).setup().get();
        ListView days = (ListView) day.findViewById(R.id.daylistview);
        View row = dayRow(days, 732);
        Phone.idleUntil(() -> ((TextView) row.findViewById(R.id.number_of_events)).getText().toString().equals("1"));
        days.performItemClick(row, 732, 2);
        ListView events = (ListView) day.findViewById(R.id.eventlist);
        assertEquals("Night race", ((Instance) events.getAdapter().getItem(0)).fixture.summary);
    }

    @Test
    public void theTodayRibbonsShowWhileTodayIsOutOfViewAndJumpBackToToday() throws Exception {
        AgendaDayActivity day = Robolectric.buildActivity(AgendaDayActivity.class).setup().get();
        ListView days = (ListView) day.findViewById(R.id.daylistview);
        View top = day.findViewById(R.id.today_top);
        View bottom = day.findViewById(R.id.today_bottom);
        // Picks tomorrow first, then scrolls. At 760 today's row is above the visible rows and
        // only the top ribbon shows; at 700 it is below them and only the bottom ribbon shows.
        days.performItemClick(dayRow(days, 731), 731, 1);
        dayRow(days, 760);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());
        dayRow(days, 700);
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());

        // After the bottom ribbon's click the title is today's date.
        bottom.performClick();
        assertEquals(DateTime.now().toString(DateTimeFormat.forPattern("d MMMM y")), title(day));
    }

    @Test
    public void theMonthMarksDaysWithEventsAndOpensOrAddsOnADay() throws Exception {
        AgendaMonthActivity month = Robolectric.buildActivity(AgendaMonthActivity.class).setup().get();
        // Gives the grid 500 ms to bind its cells before they are read.
        Phone.idle(500);
        GridView grid = (GridView) month.findViewById(R.id.monthgrid);
        assertNotNull(grid);
        int tomorrowCell = -1, emptyCell = -1;
        // Grid items are DateTime values equal to the start of their day, so equals finds
        // tomorrow's cell and the next one; an index stays -1 when its date is not in the grid.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            DateTime date = (DateTime) grid.getAdapter().getItem(i);
            if (date.equals(tomorrow)) {
                tomorrowCell = i;
            } else if (date.equals(tomorrow.plusDays(1))) {
                emptyCell = i;
            }
        }
        // The adapter position is used as the child index, which matches while the grid lays out
        // its cells from the first one.
        TextView withEvents = (TextView) grid.getChildAt(tomorrowCell);
        TextView without = (TextView) grid.getChildAt(emptyCell);
        // Index 3 of getCompoundDrawables is the bottom drawable, the mark for a day with events;
        // the test waits for it on tomorrow, while the day after tomorrow has none.
        Phone.idleUntil(() -> withEvents.getCompoundDrawables()[3] != null);
        assertNull(without.getCompoundDrawables()[3]);

        // A click opens that day's agenda and a long click opens the add screen. Both pass the
        // cell's date at start of day, unlike the day screen's add button, which passes noon.
        grid.performItemClick(withEvents, tomorrowCell, tomorrowCell);
        Intent open = shadowOf(month).getNextStartedActivity();
        assertEquals(AgendaDayActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(tomorrow, open.getSerializableExtra("DATE"));

        grid.getOnItemLongClickListener().onItemLongClick(grid, withEvents, tomorrowCell, tomorrowCell);
        Intent add = shadowOf(month).getNextStartedActivity();
        assertEquals(AddEventActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(tomorrow, add.getSerializableExtra("DATE"));
    }

    @Test
    public void eachWeekNumberOfTheMonthIsTheWeekOfTheYearOfItsRow() throws Exception {
        AgendaMonthActivity month = Robolectric.buildActivity(AgendaMonthActivity.class).setup().get();
        Phone.idle(500);
        ViewPager pager = (ViewPager) month.findViewById(R.id.pager);
        // December of this year and January of next year, so the check crosses the year change,
        // where ISO week numbers restart.
        LocalDate december = LocalDate.now().withMonth(12).withDayOfMonth(1);
        for (LocalDate first : new LocalDate[] {december, december.plusMonths(1)}) {
            // The pager index is 24 plus the months from the current month to first: in March,
            // December is 24 + 12 - 3 = 33 and the next January is 24 + 1 - 3 + 12 = 34.
            pager.setCurrentItem(24 + first.getMonthValue() - LocalDate.now().getMonthValue()
                    + 12 * (first.getYear() - LocalDate.now().getYear()));
            Phone.idle(500);
            View page = null;
            // The pager keeps neighbouring pages as children too, so the page is found by its
            // month title rather than by index.
            for (int i = 0; i < pager.getChildCount(); i++) {
                TextView title = (TextView) pager.getChildAt(i).findViewById(R.id.monthdate);
                if (title.getText().toString().equals(first.format(DateTimeFormatter.ofPattern("MMMM yyyy")))) {
                    page = pager.getChildAt(i);
                }
            }
            StringBuilder shown = new StringBuilder(), rows = new StringBuilder();
            // The first row holds the Monday on or before the 1st, and each of the five following
            // rows adds a week.
            LocalDate monday = first.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            int[] labels = {R.id.weeknum1, R.id.weeknum2, R.id.weeknum3, R.id.weeknum4, R.id.weeknum5, R.id.weeknum6};
            for (int row = 0; row < 6; row++) {
                shown.append(((TextView) page.findViewById(labels[row])).getText()).append(' ');
                // ISO week of the week-based year: when the 1st of January is a Friday, Saturday
                // or Sunday, its row's Monday lies in the old year, so January's first label must
                // read 52 or 53, not 1.
                rows.append(monday.plusWeeks(row).get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)).append(' ');
            }
            // Compares the six labels as one space-joined string, with the month's first day as
            // the failure message.
            assertEquals(first.toString(), rows.toString(), shown.toString());
        }
    }
}
