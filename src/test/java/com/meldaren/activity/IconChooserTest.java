/*
 * Opens the icon chooser with icon 101 preset and works it as a user would. There are six tabs
 * over a pager, and the first page lists recent icons four to a row. A tab click moves the pager,
 * then a click on an icon cell picks it. The chosen icon comes back as the activity result and
 * goes to the front of the recent_icons preference list.
 */
package com.meldaren.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.meldaren.App;
import com.meldaren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class IconChooserTest {

    @Test
    public void tabsOfIconRowsReturnThePickedIconAndRememberItFirstAmongTheRecentOnes() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        IconChooser chooser = Robolectric.buildActivity(IconChooser.class,
                new Intent(app, IconChooser.class).putExtra("icon", 101)).setup().get();
        ViewPager pager = (ViewPager) chooser.findViewById(R.id.pager);
        ViewGroup tabs = (ViewGroup) chooser.findViewById(R.id.tabs);
        assertEquals(6, tabs.getChildCount());
        ListView recent = (ListView) pager.getChildAt(0).findViewById(R.id.list);
        assertEquals("eight recent icons, four a row", 2, recent.getAdapter().getCount());

        tabs.getChildAt(2).performClick();
        Phone.idle(500);
        assertEquals(2, pager.getCurrentItem());
        ViewGroup row = null;
        // The pager holds more than one page as children, so the page is found by its first row,
        // whose second cell carries tag 100 under R.id.icon.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup first = (ViewGroup) ((ListView) pager.getChildAt(i).findViewById(R.id.list)).getChildAt(0);
            if (Integer.valueOf(100).equals(first.getChildAt(1).getTag(R.id.icon))) {
                row = first;
            }
        }
        // The next cell holds the preset icon 101, so it starts selected, and clicking it returns
        // 101.
        assertEquals(true, row.getChildAt(2).isSelected());
        row.getChildAt(2).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(101, shadowOf(chooser).getResultIntent().getIntExtra("icon", -1));
        // 101 now leads the recent list, which still holds eight icons.
        assertEquals(Arrays.asList(101, 0, 100, 200, 300, 1, 201, 301), App.loadIntegersFromPrefs("recent_icons"));
    }
}
