/*
 * Schedules, builds and cancels the wake-up alarms that announce stored events.
 * scheduleNotifications walks the database's scheduled events and registers one alarm for each.
 * getEventPendingIntent builds the broadcast to AlarmReceiver keyed by the fixture id, and
 * cancelNotification rebuilds that same intent so the AlarmManager can match and drop the alarm.
 */
package com.meldaren.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.meldaren.C;
import com.meldaren.Database;
import com.meldaren.object.Fixture;
import com.meldaren.receiver.AlarmReceiver;

public class NotificationHelper {
	public static void scheduleNotifications(final Context context){
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Database db = Database.getInstance(context);
		Cursor c = db.getScheduledEvents();
		if (c.moveToFirst()){
			do {
				// Each alarm fires five minutes before the event start. A cursor with no rows
				// schedules nothing but is still closed.
				mgr.set(AlarmManager.RTC_WAKEUP, c.getLong(c.getColumnIndex("dtstart")) - C.Const.NOTIFICATION_OFFSET, getEventPendingIntent(context, new Fixture(c)));
			} while(c.moveToNext());
		}
		c.close();
	}

	/**
	 * The request code is the fixture id and FLAG_UPDATE_CURRENT is set, so a second call for the
	 * same id refreshes the extras of the existing PendingIntent instead of adding another one.
	 */
	public static PendingIntent getEventPendingIntent(final Context context, final Fixture f) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("id", f.id);
		// Without a summary only the id is attached, which is enough for cancelling because intent
		// matching ignores extras.
		if (f.summary != null){
			intent.putExtra("title", f.summary);
			intent.putExtra("starttime",f.getStartDate().getMillis());
			intent.putExtra("icon","icon_"+f.calendar_icon+"_white");
			intent.putExtra("channel",f.category);
		}
		return PendingIntent.getBroadcast(context, f.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static void cancelNotification(Context context, Fixture f){
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(getEventPendingIntent(context, f));
	}

}
