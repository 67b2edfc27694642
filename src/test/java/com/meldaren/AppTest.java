package com.meldaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.meldaren.object.Fixture;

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
        assertFalse("the uuid waits for the backend's answer", prefs.contains(C.Preference.KEY_UUID));

        Phone.idleUntil(() -> prefs.contains(C.Preference.KEY_UUID));
        assertEquals(uuid, prefs.getString(C.Preference.KEY_UUID, null));
        Phone.idleUntil(() -> Backend.devices.get(uuid).language != null);
        assertTrue(Backend.devices.get(uuid).language.contains("\"languages\""));

        Phone.idleUntil(() -> Database.getInstance(app).getEvents(false).size() == 3);
        List<Fixture> fixtures = Database.getInstance(app).getEvents(false);
        assertEquals("Meldaren - Rivals", fixtures.get(0).summary);
        assertEquals("TV 1", fixtures.get(0).category);
    }
}
