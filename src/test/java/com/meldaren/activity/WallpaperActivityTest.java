/*
 * Follows the wallpaper through a full update and one rotation. Subscribing channel 2 at the
 * Backend and running the full update gives the app its wallpapers. The next rotation time is
 * first set twenty minutes ahead, so opening the screen keeps the current wallpaper. It is then
 * moved into the past, so the next resume rotates.
 */
package com.meldaren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.widget.ImageView;

import com.meldaren.App;
import com.meldaren.C;
import com.meldaren.R;
import com.meldaren.service.UpdateIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Backend;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class WallpaperActivityTest {

    @Test
    public void aScreenShowsTheCachedWallpaperInItsColourAndTheNextOneTwentyMinutesLater() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Phone.idleUntil(() -> Backend.devices.containsKey(App.getUuid()));
        Backend.devices.get(App.getUuid()).subscriptions.add("2");
        Phone.runService(new Intent(app, UpdateIntentService.class).setAction("com.fancal.action.update.ALL"));
        // 20 * 60 * 1000 = 1200000 ms ahead, so no rotation is due when the screen opens.
        app.setNextWallpaperRotateTime(System.currentTimeMillis() + 20 * 60 * 1000);

        ActivityController<ChannelsActivity> controller = Robolectric.buildActivity(ChannelsActivity.class).setup();
        ChannelsActivity screen = controller.get();
        assertEquals(11, App.getCurrentWallpaper().getId());
        assertEquals(Color.parseColor("#FFD32F2F"), App.getColorcode());
        assertNotNull(((ImageView) screen.findViewById(R.id.wallpaper)).getDrawable());

        // twenty minutes on, the stored rotation time has passed
        app.setNextWallpaperRotateTime(System.currentTimeMillis() - 1);
        // A pause and resume on the same controller lets the screen see the passed time without
        // being rebuilt.
        controller.pause().resume();
        Phone.idleUntil(() -> App.getCurrentWallpaper().getId() == 21);
        assertEquals(Color.parseColor("#FF1976D2"), App.getColorcode());
        long next = app.getSharedPreferences(C.Preference.PREFERENCE_NAME, 0).getLong(C.Preference.NEXT_WALLPAPER_ROTATION, 0);
        // The new rotation time must again be about twenty minutes ahead; checking against 19
        // minutes leaves a minute for the test's own run time.
        assertTrue(next > System.currentTimeMillis() + 19 * 60 * 1000);
    }
}
