/*
 * Checks that the checkbox on the calendars screen filters the agenda. An event made for tomorrow
 * is counted by CalendarHandler.getEvents, vanishes when the first calendar is unchecked and
 * returns when it is checked again. The drop to 0 shows the new event lands in that first
 * calendar.
 */
package com.meldaren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListView;

import com.meldaren.R;
import com.meldaren.handler.CalendarHandler;
import com.meldaren.object.Event;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class CalendarsActivityTest {

    @Test
    public void hidingACalendarTakesItsEventsOutOfTheAgendaAndShowingItBringsThemBack() throws Exception {
        DateTime tomorrow = DateTime.now().plusDays(1).withHourOfDay(12);
        Event event = new Event();
        event.title = "Dentist";
        event.setTimeHalfHour(tomorrow);
        CalendarHandler.getInstance().createEvent(event);
        assertEquals(1, CalendarHandler.getInstance().getEvents(tomorrow).size());

        ListView calendars = (ListView) Robolectric.buildActivity(CalendarsActivity.class).setup().get()
                .findViewById(R.id.calenders_list);
        // Two calendars are listed, the first checked from the start.
        assertEquals(2, calendars.getAdapter().getCount());
        CheckBox personal = (CheckBox) calendars.getChildAt(0).findViewById(R.id.checkbox);
        assertTrue(personal.isChecked());

        calendars.performItemClick(calendars.getChildAt(0), 0, 1);
        Phone.idle(100);
        // The checkbox is looked up again after the click, since the row view may have been
        // rebound; both the box and calendars[0].visible must read false.
        assertEquals(false, ((CheckBox) calendars.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
        assertEquals(false, CalendarHandler.getInstance().getCalendars()[0].visible);
        assertEquals(0, CalendarHandler.getInstance().getEvents(tomorrow).size());

        calendars.performItemClick(calendars.getChildAt(0), 0, 1);
        Phone.idle(100);
        assertEquals(1, CalendarHandler.getInstance().getEvents(tomorrow).size());
    }
}
