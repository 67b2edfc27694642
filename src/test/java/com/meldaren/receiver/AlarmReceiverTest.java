/*
 * Checks the alarm path for fixtures marked visible. After the boot broadcast, the receiver
 * schedules an alarm five minutes before a visible fixture's start. Firing an alarm's saved intent
 * posts a notification keyed by that fixture's id. Setup waits for the three fixtures and makes
 * the first two visible, and the test fires one alarm for each.
 */
package com.meldaren.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.meldaren.App;
import com.meldaren.Database;
import com.meldaren.object.Fixture;

import org.joda.time.format.DateTimeFormat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private App app;
    private Fixture fixture, second;
    private ShadowAlarmManager alarms;

    @Before
    public void aVisibleFixture() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        Phone.idleUntil(() -> Database.getInstance(app).getEvents(false).size() == 3);
        fixture = Database.getInstance(app).getEvents(false).get(0);
        second = Database.getInstance(app).getEvents(false).get(1);
        Database.getInstance(app).setEventVisible(fixture.id, true);
        Database.getInstance(app).setEventVisible(second.id, true);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void afterABootTheAlarmsAreSetAgainAndTheAlarmPostsTheFixturesNotification() throws Exception {
        // setPackage limits the boot broadcast to this app's receivers; the idle then lets them
        // run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        Phone.idle(0);
        // The first alarm listed is the first fixture's; getNextScheduledAlarm takes it off the
        // shadow's list, so the second call below returns the second fixture's alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(fixture.getStartDate().getMillis() - 5 * 60 * 1000, alarm.triggerAtTime);

        // Broadcasting each alarm's saved intent delivers it to the receiver as the alarm itself
        // would.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        app.sendBroadcast(shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
        Phone.idle(0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getNotification(fixture.id);
        assertEquals(fixture.summary, posted.extras.getString(Notification.EXTRA_TITLE));
        // The text is the category, a dash, the start in the default locale's short time, a colon
        // and the summary; for category Football at 20:00 in a 24-hour locale it reads Football -
        // 20:00: summary.
        assertEquals(fixture.category + " - " + DateTimeFormat.shortTime().print(fixture.getStartDate()) + ": " + fixture.summary,
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, posted.actions.length);
        assertEquals("Share", posted.actions[0].title.toString());
        // Each action's PendingIntent is read back through its saved intent to check what it
        // sends.
        Intent share = shadowOf(posted.actions[0].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("each notification shares its own fixture", "I'm watching Meldaren - Rivals on TV 1", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Join the conversation", posted.actions[1].title.toString());
        // The second notification's share text names its own fixture and channel, with its own
        // verb.
        Notification other = shadowOf(notifications).getNotification(second.id);
        assertEquals("I'm listening to Harbour - Meldaren on Radio 2",
                shadowOf(other.actions[0].actionIntent).getSavedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }
}
