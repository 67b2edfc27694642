package com.meldaren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldaren.App;
import com.meldaren.R;
import com.meldaren.object.Instance;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class AddEventActivityTest {

    private App app;
    private DateTime tomorrowNoon;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        tomorrowNoon = DateTime.now().plusDays(1).withTime(12, 0, 0, 0);
    }

    private AddEventActivity open(Intent intent) throws Exception {
        AddEventActivity activity = Robolectric.buildActivity(AddEventActivity.class, intent).setup().get();
        Phone.idleUntil(() -> ((TextView) activity.findViewById(R.id.dialog_title)).length() > 0);
        return activity;
    }

    private void tap(Activity activity, String word) {
        Phone.withText(activity.getWindow().getDecorView(), word).performClick();
    }

    private Cursor provider(Uri uri) {
        return app.getContentResolver().query(uri, null, null, null, null);
    }

    @Test
    public void aNewEventLandsInTheCalendarAndShowsInTheDayAgenda() throws Exception {
        AddEventActivity add = open(new Intent(app, AddEventActivity.class).putExtra("DATE", tomorrowNoon));
        ((TextView) add.findViewById(R.id.scrollView).findViewById(R.id.title)).setText("Dentist");
        ((TextView) add.findViewById(R.id.location)).setText("Harbour street 1");
        ((Spinner) add.findViewById(R.id.calendar_picker)).setSelection(1);

        add.findViewById(R.id.iconChooser).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(IconChooser.class.getName(), chooser.intent.getComponent().getClassName());
        shadowOf(add).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("icon", 102));

        tap(add, "Add reminder");
        tap(add, "Add guest");
        ShadowActivity.IntentForResult picker = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(add).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
        tap(add, "Done");
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        Cursor event = provider(CalendarContract.Events.CONTENT_URI);
        assertEquals(1, event.getCount());
        event.moveToFirst();
        long id = event.getLong(event.getColumnIndex("_id"));
        assertEquals("Dentist", event.getString(event.getColumnIndex("title")));
        assertEquals(2, event.getLong(event.getColumnIndex("calendar_id")));
        assertEquals(tomorrowNoon.getMillis(), event.getLong(event.getColumnIndex("dtstart")));
        assertTrue(event.getString(event.getColumnIndex("description")).endsWith("#wowcal-icon-102.png"));
        Cursor reminder = provider(CalendarContract.Reminders.CONTENT_URI);
        reminder.moveToFirst();
        assertEquals(id, reminder.getLong(reminder.getColumnIndex("event_id")));
        assertEquals(10, reminder.getInt(reminder.getColumnIndex("minutes")));
        Cursor guest = provider(CalendarContract.Attendees.CONTENT_URI);
        guest.moveToFirst();
        assertEquals("anna@meldaren.example", guest.getString(guest.getColumnIndex("attendeeEmail")));

        AgendaDayActivity day = Robolectric.buildActivity(AgendaDayActivity.class,
                new Intent(app, AgendaDayActivity.class).putExtra("DATE", tomorrowNoon)).setup().get();
        ListView events = (ListView) day.findViewById(R.id.eventlist);
        Instance first = (Instance) events.getAdapter().getItem(0);
        assertEquals("Dentist", first.title);
        assertEquals(102, first.icon);
    }
}
