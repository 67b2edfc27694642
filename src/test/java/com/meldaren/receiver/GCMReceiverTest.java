/*
 * Drives the app's push receiver with Robolectric broadcasts shaped like GCM messages and checks
 * what each one leads to. A wallpaper push should fetch the wallpaper and post a notification
 * whose content intent opens AgendaDayActivity on it. Error, deletion and wallpaper-less messages
 * should post nothing. Setup registers the device with Backend and subscribes it to extension 2
 * before any push, and every push goes through one helper that also checks the wake lock.
 */
package com.meldaren.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.meldaren.App;
import com.meldaren.R;
import com.meldaren.activity.AgendaDayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import standin.Backend;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class GCMReceiverTest {

    private App app;
    private NotificationManager notifications;

    @Before
    public void subscribedToBothChannels() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // The next line calls get on Backend.devices for this uuid, so the app's devices/add call
        // must have reached Backend first; idleUntil is given exactly that condition.
        Phone.idleUntil(() -> Backend.devices.containsKey(App.getUuid()));
        // Backend subscribes a new device only to the extensions its data file marks subscribed;
        // adding extension 2 here makes pushes that name extension 2 concern a subscribed channel.
        Backend.devices.get(App.getUuid()).subscriptions.add("2");
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Phone.runStartedServices();
    }

    private void push(Intent message) throws Exception {
        // The GCM receive action, with the app's package as the category, is what lets the app's
        // receiver pick this broadcast up.
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
        Phone.idle(0);
        Phone.runStartedServices();
        // Checked after every push, including those that post nothing, so each path through the
        // receiver must release its wake lock.
        assertFalse("the wake lock is let go", ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aPushFetchesTheWallpaperAndItsNotificationOpensTheAgendaOnIt() throws Exception {
        push(new Intent().putExtra("extension_id", "2").putExtra("wallpaper_id", "21").putExtra("message", "New wallpaper"));

        assertEquals(1, app.getWallpaperIndex());
        // Reads the notification posted under id 0, the only one this push should produce.
        Notification posted = shadowOf(notifications).getNotification(0);
        assertEquals("New wallpaper", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra("start_with_wallpaper", false));

        // setup() takes the activity through create, start and resume with the notification's
        // saved intent, as tapping the notification would.
        AgendaDayActivity day = Robolectric.buildActivity(AgendaDayActivity.class, open).setup().get();
        Phone.idle(100);
        assertEquals(View.GONE, day.findViewById(R.id.root).getVisibility());
        assertEquals(View.VISIBLE, day.findViewById(R.id.infoview).getVisibility());
        assertEquals("Full house", ((TextView) day.findViewById(R.id.info_title)).getText().toString());
    }

    @Test
    public void sendErrorsDeletedMessagesAndAMessageWithoutAWallpaperPostNothing() throws Exception {
        push(new Intent().putExtra("message_type", "send_error").putExtra("wallpaper_id", "21"));
        push(new Intent().putExtra("message_type", "deleted_messages").putExtra("wallpaper_id", "21"));
        push(new Intent().putExtra("extension_id", "2").putExtra("message", "New wallpaper"));
        // All three pushes above must leave the notification manager empty, not just the last one.
        assertEquals(0, shadowOf(notifications).size());
    }
}
