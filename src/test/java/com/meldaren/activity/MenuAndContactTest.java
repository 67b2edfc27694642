/*
 * Covers the sliding menu for a logged-in user and the links on the contact screen. entries and
 * screens are parallel arrays: the menu entry at index i must start the activity at index i. Each
 * contact link is found by its shown text and must fire a view intent whose data is the string
 * resource named beside it.
 */
package com.meldaren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.meldaren.App;
import com.meldaren.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class MenuAndContactTest {

    @Test
    public void loggedInTheMenuButtonOpensTheMenuWhoseEntriesOpenEachScreen() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Logged in, the menu button opens the sliding menu; logged out, it opens the login dialog
        // instead.
        app.setLoggedIn(true);
        int[] entries = {R.id.menu_calendar_month, R.id.menu_fixtures, R.id.menu_calendars, R.id.menu_channels, R.id.menu_contact};
        Class<?>[] screens = {AgendaMonthActivity.class, GamesActivity.class, CalendarsActivity.class, ChannelsActivity.class,
                ContactActivity.class};
        for (int i = 0; i < entries.length; i++) {
            // A new day screen is built each round because choosing an entry finishes the screen
            // it was chosen on; waiting on isFinishing makes sure the start intent has gone out.
            AgendaDayActivity day = Robolectric.buildActivity(AgendaDayActivity.class).setup().get();
            // SlidingMenu wraps the content, so it is the content view's first child.
            SlidingMenu menu = (SlidingMenu) ((ViewGroup) day.findViewById(android.R.id.content)).getChildAt(0);
            assertTrue(menu.isSlidingEnabled());
            day.findViewById(R.id.menubutton).performClick();
            assertTrue(menu.isMenuShowing());
            day.findViewById(entries[i]).performClick();
            Phone.idleUntil(day::isFinishing);
            assertEquals(screens[i].getName(), shadowOf(day).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void eachContactLinkOpensItsAddress() throws Exception {
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        String[][] links = {{"Send feedback", "contact_feedback_link"}, {"Follow on Twitter", "contact_twitter_link"},
                {"Like on Facebook", "contact_facebook_link"}, {"Review the app", "contact_review_link"},
                {"Download", "contact_download_link"}};
        for (String[] link : links) {
            Phone.withText(contact.getWindow().getDecorView(), link[0]).performClick();
            Intent view = shadowOf(contact).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // The expected address is looked up by resource name at run time, so the table holds
            // names rather than ids.
            int id = contact.getResources().getIdentifier(link[1], "string", contact.getPackageName());
            assertEquals(contact.getString(id), view.getDataString());
        }
    }
}
