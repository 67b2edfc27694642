/*
 * Checks that the launcher intent opens AgendaDayActivity and that it starts on today. The day
 * list has 1461 entries and is scrolled to the middle, its first visible row is labelled with the
 * today string, the screen title shows today's date, and the menu button is visible.
 */
package com.meldaren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meldaren.R;
import com.meldaren.view.DayRibbonView;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgendaDayActivityTest {

    @Test
    public void launcherOpensTheDayAgendaOnToday() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AgendaDayActivity.class.getName(), launch.getComponent().getClassName());

        AgendaDayActivity activity = Robolectric.buildActivity(AgendaDayActivity.class, launch).setup().get();

        ListView days = (ListView) activity.findViewById(R.id.daylistview);
        // 1461 = 730 + 1 + 730, so today sits at position 730 and is the first visible row after
        // setup.
        assertEquals("730 days each side of today", 1461, days.getAdapter().getCount());
        assertEquals(730, days.getFirstVisiblePosition());
        DayRibbonView today = (DayRibbonView) days.getChildAt(0);
        assertEquals(app.getString(R.string.today), ((TextView) today.findViewById(R.id.date)).getText().toString());
        // The title uses the "d MMMM y" pattern, the same one the widget test checks for its date.
        assertEquals(DateTime.now().toString(DateTimeFormat.forPattern("d MMMM y")),
                ((TextView) activity.findViewById(R.id.daytitle)).getText().toString());
        assertTrue(activity.findViewById(R.id.menubutton).getVisibility() == View.VISIBLE);
    }
}
