/*
 * Robolectric tests that drive AddEventActivity as a user would: filling the form, picking an
 * icon, a reminder, a guest, times and dates, and tapping buttons by their text. They then check
 * what reached the calendar provider and the day agenda. Helpers open the activity and wait for
 * its title, query provider rows, reload a saved Event by id, and create events through
 * CalendarHandler. inZone sets both the Java and the Joda default zone, and restoreZone puts the
 * machine's zone back after each test so that a test's zone change stays in that test.
 */
package com.meldaren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldaren.App;
import com.meldaren.R;
import com.meldaren.handler.CalendarHandler;
import com.meldaren.object.Event;
import com.meldaren.object.Instance;
import com.meldaren.object.Reminder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class AddEventActivityTest {

    /**
     * Read when the test instance is built, before any test changes the default, so restoreZone
     * can return to it.
     */
    private final TimeZone machine = TimeZone.getDefault();
    private App app;
    private DateTime tomorrowNoon;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        tomorrowNoon = DateTime.now().plusDays(1).withTime(12, 0, 0, 0);
    }

    @After
    public void restoreZone() {
        inZone(machine.getID());
    }

    private void inZone(String zone) {
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        // Joda keeps its own default zone apart from java.util's, so both are set to make
        // local-day arithmetic agree.
        DateTimeZone.setDefault(DateTimeZone.forID(zone));
    }

    private AddEventActivity open(Intent intent) throws Exception {
        AddEventActivity activity = Robolectric.buildActivity(AddEventActivity.class, intent).setup().get();
        // The dialog title may still be empty when setup returns, so the form counts as ready once
        // the title has text.
        Phone.idleUntil(() -> ((TextView) activity.findViewById(R.id.dialog_title)).length() > 0);
        return activity;
    }

    private void tap(Activity activity, String word) {
        // Finds a view anywhere in the window by its visible text and clicks it.
        Phone.withText(activity.getWindow().getDecorView(), word).performClick();
    }

    private Cursor provider(Uri uri) {
        return app.getContentResolver().query(uri, null, null, null, null);
    }

    private Event saved(long id) {
        Cursor c = app.getContentResolver().query(Uri.withAppendedPath(Event.URI, "" + id), Event.FIELDS, null, null, null);
        // Returns null when the provider has no row for the id; the delete test relies on this.
        Event event = c.moveToFirst() ? new Event(c) : null;
        c.close();
        return event;
    }

    private Event created(String title, DateTime start, String rrule) {
        Event event = new Event();
        event.title = title;
        event.setTimeHalfHour(start);
        event.rrule = rrule;
        event.reminders.add(new Reminder());
        CalendarHandler.getInstance().createEvent(event);
        return event;
    }

    @Test
    public void aNewEventLandsInTheCalendarAndShowsInTheDayAgenda() throws Exception {
        AddEventActivity add = open(new Intent(app, AddEventActivity.class).putExtra("DATE", tomorrowNoon));
        ((TextView) add.findViewById(R.id.scrollView).findViewById(R.id.title)).setText("Dentist");
        ((TextView) add.findViewById(R.id.location)).setText("Harbour street 1");
        ((Spinner) add.findViewById(R.id.calendar_picker)).setSelection(1);

        // The icon chooser is started for a result, and icon 102 is fed back as the choice.
        add.findViewById(R.id.iconChooser).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(IconChooser.class.getName(), chooser.intent.getComponent().getClassName());
        shadowOf(add).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("icon", 102));

        // Adds one reminder row with its default time, which is stored below as 10 minutes.
        tap(add, "Add reminder");
        tap(add, "Add guest");
        ShadowActivity.IntentForResult picker = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // A contact uri is returned from the picker, and the guest's email is looked up from that
        // contact.
        shadowOf(add).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
        tap(add, "Done");
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        Cursor event = provider(CalendarContract.Events.CONTENT_URI);
        assertEquals(1, event.getCount());
        event.moveToFirst();
        long id = event.getLong(event.getColumnIndex("_id"));
        assertEquals("Dentist", event.getString(event.getColumnIndex("title")));
        // Spinner position 1 selects the calendar with id 2.
        assertEquals(2, event.getLong(event.getColumnIndex("calendar_id")));
        // The start equals the DATE extra to the millisecond: tomorrow at 12:00.
        assertEquals(tomorrowNoon.getMillis(), event.getLong(event.getColumnIndex("dtstart")));
        // The icon is kept as a tag at the end of the description, "#wowcal-icon-102.png" for icon
        // 102.
        assertTrue(event.getString(event.getColumnIndex("description")).endsWith("#wowcal-icon-102.png"));
        Cursor reminder = provider(CalendarContract.Reminders.CONTENT_URI);
        reminder.moveToFirst();
        assertEquals(id, reminder.getLong(reminder.getColumnIndex("event_id")));
        assertEquals(10, reminder.getInt(reminder.getColumnIndex("minutes")));
        Cursor guest = provider(CalendarContract.Attendees.CONTENT_URI);
        guest.moveToFirst();
        assertEquals("anna@meldaren.example", guest.getString(guest.getColumnIndex("attendeeEmail")));

        // The day agenda for the same date lists the event first, with its icon read back as 102.
        AgendaDayActivity day = Robolectric.buildActivity(AgendaDayActivity.class,
                new Intent(app, AgendaDayActivity.class).putExtra("DATE", tomorrowNoon)).setup().get();
        ListView events = (ListView) day.findViewById(R.id.eventlist);
        Instance first = (Instance) events.getAdapter().getItem(0);
        assertEquals("Dentist", first.title);
        assertEquals(102, first.icon);
    }

    @Test
    public void anUntouchedNewEventIsRefusedWithAWarning() throws Exception {
        AddEventActivity add = open(new Intent(app, AddEventActivity.class).putExtra("DATE", tomorrowNoon));
        // Nothing was entered, so Done refuses: the result stays canceled, a toast warns, and no
        // event row is written.
        tap(add, "Done");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
        assertEquals(app.getString(R.string.warning_empty_event), ShadowToast.getTextOfLatestToast());
        assertEquals(0, provider(CalendarContract.Events.CONTENT_URI).getCount());
    }

    @Test
    public void editingChangesTheEventAndDeletingAsksFirst() throws Exception {
        Event event = created("Dentist", tomorrowNoon, null);
        // A 7-minute reminder is inserted straight into the provider, as another app could, to
        // give the form a time it does not list.
        ContentValues byAnotherApp = new ContentValues();
        byAnotherApp.put("event_id", event.id);
        byAnotherApp.put("minutes", 7);
        byAnotherApp.put("method", 1);
        app.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, byAnotherApp);
        AddEventActivity edit = open(AddEventActivity.getEditIntent(app, event.id));
        assertEquals(app.getString(R.string.editevent), ((TextView) edit.findViewById(R.id.dialog_title)).getText().toString());
        TextView title = (TextView) edit.findViewById(R.id.scrollView).findViewById(R.id.title);
        assertEquals("Dentist", title.getText().toString());
        title.setText("Orthodontist");
        // The form shows the event's own reminder plus the inserted one, two rows in all, but may
        // fill them after opening, hence the wait.
        Phone.idleUntil(() -> ((ViewGroup) edit.findViewById(R.id.reminders)).getChildCount() == 2);
        tap(edit, "Done");
        assertEquals("Orthodontist", saved(event.id).title);
        Cursor reminders = app.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, new String[] {"minutes"}, null, null, "minutes");
        reminders.moveToFirst();
        assertEquals("7 minutes, not a listed time, takes the listed one below", 5, reminders.getInt(0));

        AddEventActivity delete = open(AddEventActivity.getEditIntent(app, event.id));
        tap(delete, "Delete");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.confirmDeleteMessage), shadowOf(confirm).getMessage().toString());
        assertEquals("nothing goes before the confirmation", "Orthodontist", saved(event.id).title);
        // Confirming deletes the event, and as checked below its reminders with it.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        assertNull(saved(event.id));
        assertEquals(0, provider(CalendarContract.Reminders.CONTENT_URI).getCount());
    }

    @Test
    public void savingOneEventTwiceStoresItsIconTagOnce() throws Exception {
        Event event = new Event();
        event.title = "Dentist";
        event.iconNumber = 102;
        CalendarHandler.getInstance().createEvent(event);
        // Updating after creating must not add a second icon tag, so the description keeps exactly
        // one.
        CalendarHandler.getInstance().updateEvent(event);
        Cursor stored = provider(CalendarContract.Events.CONTENT_URI);
        stored.moveToFirst();
        assertEquals("#wowcal-icon-102.png", stored.getString(stored.getColumnIndex("description")));
    }

    @Test
    public void anOccurrenceThatIsGoneOpensAsANewEvent() throws Exception {
        // No event 999 exists, so editing that occurrence opens the form with the add-event title.
        AddEventActivity edit = open(AddEventActivity.getEditIntent(app, 999, tomorrowNoon.getMillis(), tomorrowNoon.plusHours(1).getMillis()));
        assertEquals(app.getString(R.string.add_event_title), ((TextView) edit.findViewById(R.id.dialog_title)).getText().toString());
    }

    @Test
    public void editingOneOccurrenceMovesTheSeriesToItsNewTimeAndKeepsTheSeriesDate() throws Exception {
        // The series starts three days before tomorrow at 09:00 and repeats daily through
        // getRRule(1), so tomorrow has an occurrence at 09:00.
        DateTime firstDay = tomorrowNoon.minusDays(3).withHourOfDay(9);
        Event daily = new Event();
        daily.title = "Stand-up";
        daily.setTimeHalfHour(firstDay);
        daily.rrule = Event.getRRule(1);
        daily.description = "Bring a mat";
        // accessLevel 3 shows as privacy spinner position 2 once the form opens.
        daily.accessLevel = 3;
        CalendarHandler.getInstance().createEvent(daily);
        Instance tomorrows = CalendarHandler.getInstance().getEvents(tomorrowNoon).get(0);
        assertEquals(tomorrowNoon.withHourOfDay(9).getMillis(), tomorrows.begin);

        // Opens one occurrence by its begin and end rather than the series itself.
        AddEventActivity edit = open(AddEventActivity.getEditIntent(app, daily.id, tomorrows.begin, tomorrows.end));
        assertEquals("Bring a mat", ((TextView) edit.findViewById(R.id.description)).getText().toString());
        assertEquals(2, ((Spinner) edit.findViewById(R.id.privacy)).getSelectedItemPosition());
        edit.findViewById(R.id.start).findViewById(R.id.time).performClick();
        Phone.idle(0);
        // The time picker is the dialog of the fragment tagged "timepicker", and its positive
        // button applies 10:15.
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog)
                ((android.app.DialogFragment) edit.getFragmentManager().findFragmentByTag("timepicker")).getDialog();
        picker.updateTime(10, 15);
        picker.getButton(android.app.TimePickerDialog.BUTTON_POSITIVE).performClick();
        tap(edit, "Done");

        // Saving moves the whole series: the first day keeps its date but now starts at 10:15, the
        // rule, description and access level stay, and tomorrow's occurrence follows to 10:15.
        Event series = saved(daily.id);
        assertEquals(firstDay.withTime(10, 15, 0, 0).getMillis(), series.start);
        assertEquals(Event.getRRule(1), series.rrule);
        assertEquals("Bring a mat", series.description);
        assertEquals(3, series.accessLevel);
        assertEquals(tomorrowNoon.withTime(10, 15, 0, 0).getMillis(), CalendarHandler.getInstance().getEvents(tomorrowNoon).get(0).begin);
    }

    /**
     * Clicks the date field inside the given start or end group. Idling lets the fragment show
     * before the dialog of the fragment tagged "datepicker" is returned.
     */
    private android.app.DatePickerDialog tapDate(AddEventActivity activity, int field) throws Exception {
        activity.findViewById(field).findViewById(R.id.date).performClick();
        Phone.idle(0);
        return (android.app.DatePickerDialog) ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("datepicker")).getDialog();
    }

    @Test
    public void theDateFieldsAndPickersShowTheDaysBeingEdited() throws Exception {
        // In UTC, local midnight and the stored all-day midnight are the same instant.
        inZone("UTC");
        LocalDate first = LocalDate.now().plusDays(5);
        Event weekend = new Event();
        weekend.title = "Sailing weekend";
        weekend.allDay = true;
        // All-day times are UTC midnights with an exclusive end, so this range covers two days,
        // the last being first + 1, which is the date the end field and its picker show.
        weekend.start = first.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis();
        weekend.end = first.plusDays(2).toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis();
        CalendarHandler.getInstance().createEvent(weekend);
        AddEventActivity edit = open(AddEventActivity.getEditIntent(app, weekend.id));
        String format = "d MMM yyyy";
        assertEquals(first.toString(format), ((TextView) edit.findViewById(R.id.start).findViewById(R.id.date)).getText().toString());
        assertEquals(first.plusDays(1).toString(format), ((TextView) edit.findViewById(R.id.end).findViewById(R.id.date)).getText().toString());
        assertEquals(first.plusDays(1).getDayOfMonth(), tapDate(edit, R.id.end).getDatePicker().getDayOfMonth());

        LocalDate moved = first.plusDays(10);
        android.app.DatePickerDialog picker = tapDate(edit, R.id.start);
        // DatePicker counts months from 0 and Joda from 1, hence the minus one.
        picker.updateDate(moved.getYear(), moved.getMonthOfYear() - 1, moved.getDayOfMonth());
        picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
        Phone.idle(0);
        // Reopening the start picker shows the moved day, so the form kept the choice.
        assertEquals(moved.getDayOfMonth(), tapDate(edit, R.id.start).getDatePicker().getDayOfMonth());
    }

    @Test
    public void anAllDayEventIsStoredOnTheChosenDaysAndASaveWithoutChangesLeavesIt() throws Exception {
        // Run in UTC and in a zone off UTC, so storing local midnight instead of UTC midnight
        // would show up as a shift.
        for (String zone : new String[] {"UTC", "Europe/Amsterdam"}) {
            inZone(zone);
            LocalDate day = LocalDate.now().plusDays(1);
            AddEventActivity add = open(new Intent(app, AddEventActivity.class).putExtra("DATE", day.toDateTimeAtStartOfDay().withHourOfDay(12)));
            ((TextView) add.findViewById(R.id.scrollView).findViewById(R.id.title)).setText("Holiday");
            ((CompoundButton) add.findViewById(R.id.allday)).setChecked(true);
            tap(add, "Done");
            // The saved event comes back in the result intent's "event" extra, carrying its new
            // id.
            long id = ((Event) shadowOf(add).getResultIntent().getSerializableExtra("event")).id;
            // In either zone an all-day event is stored at that date's UTC midnight and ends
            // 86,400,000 ms, or 24 h, later.
            long midnight = day.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis();
            // The first pass checks the initial save. The second checks the event after it was
            // reopened and saved unchanged, so a save without changes must not move the day.
            for (int save = 0; save < 2; save++) {
                Event stored = saved(id);
                assertEquals(zone + " save " + save, midnight, stored.start);
                assertEquals(zone + " save " + save, midnight + 86_400_000L, stored.end);
                tap(open(AddEventActivity.getEditIntent(app, id)), "Done");
            }
        }
    }
}
