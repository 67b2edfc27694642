/*
 * Checks that opening a menu screen sends the push registration id to the Backend. Once the device
 * is registered, building AgendaDayActivity runs it through resume. The id stored in the
 * SlidingMenuActivity preferences must then equal the device's pushId.
 */
package com.meldaren.activity;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.meldaren.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class SlidingMenuActivityTest {

    @Test
    public void thePushRegistrationIdReachesTheBackendOnResume() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Phone.idleUntil(() -> Backend.devices.containsKey(App.getUuid()));
        Backend.Device device = Backend.devices.get(App.getUuid());

        Robolectric.buildActivity(AgendaDayActivity.class).setup();
        SharedPreferences stored = app.getSharedPreferences("SlidingMenuActivity", 0);
        // Waits until both are set, so neither value is compared before it exists.
        Phone.idleUntil(() -> device.pushId != null && stored.contains("registration_id"));
        assertEquals(stored.getString("registration_id", null), device.pushId);
    }
}
