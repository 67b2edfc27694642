/*
 * Runs the fixtures screen from first launch. The instructions dialog comes up, and its OK button
 * records that it was shown. A fixture's checkbox then toggles both the fixture's visible flag in
 * the database and an alarm five minutes before its start. The AlarmManager shadow is read after
 * each toggle to see the alarm set and then gone.
 */
package com.meldaren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.meldaren.App;
import com.meldaren.Database;
import com.meldaren.R;
import com.meldaren.object.Fixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class GamesActivityTest {

    @Test
    public void checkingAFixtureShowsItAndSetsItsAlarmFiveMinutesBeforeAndUncheckingCancelsIt() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // The list needs the three fixtures in the database before the screen is built.
        Phone.idleUntil(() -> Database.getInstance(app).getEvents(false).size() == 3);
        GamesActivity games = Robolectric.buildActivity(GamesActivity.class).setup().get();

        AlertDialog instructions = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.programs_instructions_title), shadowOf(instructions).getTitle().toString());
        instructions.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's pending work run before the preference is read.
        Phone.idle(0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("program_instructions_shown", false));

        ListView list = (ListView) games.findViewById(R.id.eventlist);
        // Item 0 is a header with id -1, so the first fixture is in child 1, and its checkbox is
        // tagged with the fixture's id.
        assertEquals("a month header, then the fixture", -1, list.getAdapter().getItemId(0));
        Fixture first = Database.getInstance(app).getEvents(false).get(0);
        CheckBox box = (CheckBox) list.getChildAt(1).findViewById(R.id.checkbox);
        assertEquals(first.id, box.getTag());
        assertFalse(box.isChecked());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        box.performClick();
        assertTrue(Database.getInstance(app).getEvents(true).get(0).id == first.id);
        // 5 * 60 * 1000 = 300000 ms, so a fixture starting at 20:00 is alarmed at 19:55;
        // getNextScheduledAlarm takes that alarm off the shadow's list.
        assertEquals(first.getStartDate().getMillis() - 5 * 60 * 1000, alarms.getNextScheduledAlarm().triggerAtTime);
        // getView is called with the existing row as convertView, to check that rebinding reads
        // the stored state rather than resetting the box.
        list.getAdapter().getView(1, list.getChildAt(1), list);
        assertTrue("a redrawn row shows the change", box.isChecked());

        // Unchecking makes the fixture invisible, so getEvents(true) is empty, and no alarm is
        // left scheduled.
        box.performClick();
        assertEquals(0, Database.getInstance(app).getEvents(true).size());
        assertNull(alarms.getNextScheduledAlarm());
    }
}
