/*
 * Robolectric tests of the app's start-up and backend traffic, observed through the devices and
 * calls that Backend records and waited for with Phone's idle helpers. They check that start-up
 * registers the device, stores its uuid only after the backend answers, sends the language and
 * saves three fixtures. They also check that fixtures are found by day, by range and as the next
 * event, and that actions left unsent while the backend was down go out after a connectivity
 * broadcast.
 */
package com.meldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.meldaren.action.Action;
import com.meldaren.action.ActionHandler;
import com.meldaren.handler.CalendarHandler;
import com.meldaren.object.Fixture;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.Backend;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startRegistersTheDeviceSetsTheLanguageAndStoresTheFixtures() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(C.Preference.PREFERENCE_NAME, 0);
        String uuid = App.getUuid();
        // The uuid exists in memory at once but is written to preferences only after registration
        // succeeds, so right after start the key must still be missing.
        assertFalse("the uuid waits for the backend's answer", prefs.contains(C.Preference.KEY_UUID));

        Phone.idleUntil(() -> prefs.contains(C.Preference.KEY_UUID));
        assertEquals(uuid, prefs.getString(C.Preference.KEY_UUID, null));
        Phone.idleUntil(() -> Backend.devices.get(uuid).language != null);
        assertTrue(Backend.devices.get(uuid).language.contains("\"languages\""));

        // The fixtures arrive asynchronously after start-up, so the test waits until three are
        // stored before reading the first one's summary and category.
        Phone.idleUntil(() -> Database.getInstance(app).getEvents(false).size() == 3);
        List<Fixture> fixtures = Database.getInstance(app).getEvents(false);
        assertEquals("Meldaren - Rivals", fixtures.get(0).summary);
        assertEquals("TV 1", fixtures.get(0).category);
    }

    @Test
    public void theLoadedFixturesAreTheMatchesOfTheirDaysAndRangesAndTheNextEventOfTheWeek() throws Exception {
        DateTime today = DateTime.now();
        Phone.idleUntil(() -> App.getMatchCount(today.plusDays(1)) == 1);
        assertEquals("Meldaren - Rivals", App.getMatches(today.plusDays(1)).get(0).summary);
        assertEquals("the list's last fixture", "Meldaren - City", App.getMatches(today.plusDays(40)).get(0).summary);
        assertEquals(3, App.getMatches(today, today.plusDays(40)).size());

        assertEquals("Meldaren - Rivals", CalendarHandler.getInstance().getNextEvent().fixture.summary);
        // Pins Joda time 60 days ahead, past every fixture, so getNextEvent finds nothing within
        // the week. The finally block puts the system clock back so later tests see the real time.
        DateTimeUtils.setCurrentMillisFixed(today.plusDays(60).getMillis());
        try {
            assertNull("a week without events or fixtures", CalendarHandler.getInstance().getNextEvent());
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void aRegistrationTheBackendDidNotAnswerIsSentWithWhatWaitsBehindItOnTheNextConnectivityChange() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // With the backend stopped, both committed actions fail, and the events call stays queued
        // behind the registration.
        Backend.stop();
        ActionHandler handler = new ActionHandler(app);
        handler.commit(Action.makeRegisterDeviceAction("offline-device", 480, 800, null));
        handler.commit(Action.makeAction(C.API.getEventsCall("offline-device"), null));
        // Gives the handler a second to try and fail before the backend comes back.
        Phone.idle(1000);
        Backend.start();
        // Cleared so that the later check sees only traffic sent after the connectivity broadcast.
        Backend.calls.clear();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Phone.idleUntil(() -> Backend.calls.contains("extensions/get_events"));
        assertTrue(Backend.devices.containsKey("offline-device"));
        handler.destroy();
    }
}
