/*
 * Runs UpdateIntentService against Backend and checks what it stores in the app's Database and how
 * often it calls the server. A full update should keep the subscribed channel's recent wallpapers
 * plus history. It should also keep both image files of the newest wallpaper and the extension
 * list with its subscription flags. Repeating a subscriptions or extensions update should skip the
 * server unless force_update is set.
 */
package com.meldaren.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;

import com.meldaren.App;
import com.meldaren.Database;
import com.meldaren.object.Wallpaper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import standin.Backend;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class UpdateIntentServiceTest {

    private App app;
    private Database db;

    @Before
    public void registered() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        db = Database.getInstance(app);
        // Idles until Backend knows the app's uuid; otherwise every update call below would get
        // the 1001 unknown-device error instead of data.
        Phone.idleUntil(() -> Backend.devices.containsKey(App.getUuid()));
    }

    private void update(String action, boolean force) throws Exception {
        // Each update builds an explicit intent for the service with the given action, and
        // force_update is always set, to false as well as to true.
        Phone.runService(new Intent(app, UpdateIntentService.class).setAction(action).putExtra("force_update", force));
    }

    @Test
    public void fullUpdateStoresSubscribedWallpapersWithTheirFilesExtensionsAndHistory() throws Exception {
        update("com.fancal.action.update.ALL", false);

        // A TreeSet sorts the ids, so the string comparison below does not depend on the order
        // getAllWallpapers returns them in.
        TreeSet<Integer> ids = new TreeSet<>();
        for (Wallpaper w : db.getAllWallpapers()) {
            ids.add(w.getId());
        }
        // today's and yesterday's of the subscribed channel, and history's older one; none unpublished
        assertEquals("[11, 12, 13]", ids.toString());
        Wallpaper today = db.getMostRecentWallpapers().get(0);
        assertEquals(11, today.getId());
        // Both orientations must be cached on disk, because Backend gives each wallpaper a
        // separate -portrait.jpg and -landscape.jpg file.
        assertTrue(today.getCachedWallpaper(app, Configuration.ORIENTATION_PORTRAIT).length() > 0);
        assertTrue(today.getCachedWallpaper(app, Configuration.ORIENTATION_LANDSCAPE).length() > 0);

        Cursor extensions = db.getExtensions();
        assertEquals(2, extensions.getCount());
        // The first row is expected to be the added extension and the second the one the device is
        // not subscribed to.
        extensions.moveToFirst();
        assertEquals(1, extensions.getInt(extensions.getColumnIndex("is_added")));
        extensions.moveToNext();
        assertEquals(0, extensions.getInt(extensions.getColumnIndex("is_added")));
        extensions.close();
    }

    @Test
    public void subscriptionsAndExtensionsAreSkippedInsideTheirThrottleUnlessForced() throws Exception {
        update("com.fancal.action.update.SUBSCRIPTIONS", false);
        update("com.fancal.action.update.EXTENSIONS", false);
        // The counts are taken after a first run instead of assuming zero, since registration and
        // those first updates may already have made these calls.
        int subscriptions = Collections.frequency(Backend.calls, "devices/get_subscriptions");
        int extensions = Collections.frequency(Backend.calls, "extensions/get_list");

        update("com.fancal.action.update.SUBSCRIPTIONS", false);
        update("com.fancal.action.update.EXTENSIONS", false);
        // Backend.calls records each answered request by its first two path parts, so an unchanged
        // count means the repeated update never reached the server.
        assertEquals(subscriptions, Collections.frequency(Backend.calls, "devices/get_subscriptions"));
        assertEquals(extensions, Collections.frequency(Backend.calls, "extensions/get_list"));

        update("com.fancal.action.update.SUBSCRIPTIONS", true);
        update("com.fancal.action.update.EXTENSIONS", true);
        // With force_update the throttle is bypassed, and each update makes exactly one more call.
        assertEquals(subscriptions + 1, Collections.frequency(Backend.calls, "devices/get_subscriptions"));
        assertEquals(extensions + 1, Collections.frequency(Backend.calls, "extensions/get_list"));
    }
}
