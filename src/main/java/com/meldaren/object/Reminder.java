/*
 * Represents one alert on a calendar event, storing the lead time and method as indexes into TIMES
 * and TYPES so they can back a picker, and converting them to and from rows of the calendar
 * reminders table. FIELDS, the projection, is ordered like Index, which the cursor constructor
 * relies on when reading columns by position.
 */
package com.meldaren.object;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Reminders;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressLint("NewApi") public class Reminder implements Serializable {
    private static final long serialVersionUID = -2307016386797917013L;
    public static final List<Integer> TIMES = Arrays.asList(0, 1, 5, 10, 15, 20, 25, 30, 45, 60, 120, 180, 720, 1440, 2880, 10080);
	/**
	 * Labels are parallel to METHODS: index 0 is an alert, index 1 an email.
	 */
	public static final String[] TYPES = {"notification", "email"};
	public static Uri URI;

	private static String[] FIELDS;
	private static int[] METHODS;

    static {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            URI = Reminders.CONTENT_URI;
            FIELDS = new String[]{Reminders.EVENT_ID, Reminders.MINUTES, Reminders.METHOD};
            METHODS = new int[]{Reminders.METHOD_ALERT, Reminders.METHOD_EMAIL};
        } else {
            URI = Uri.parse("content://com.android.calendar/reminders");
            FIELDS = new String[] {"event_id", Reminders.MINUTES, Reminders.METHOD};
            METHODS = new int[]{Reminders.METHOD_ALERT, Reminders.METHOD_EMAIL};
        }
    }
    public static enum Index {
		EVENT_ID,
		TIME,
        TYPE
	}
    public long eventId;
	public int timeIndex;
    public int typeIndex;

    @Override
    public String toString() {
        return String.format("[reminder minutes=%d type=%s]", TIMES.get(timeIndex), TYPES[typeIndex]);
    }

    public Reminder() {
        // Index 3 of TIMES, so a new reminder fires 10 minutes ahead as a notification.
        timeIndex = 3;
    }

    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put(FIELDS[Index.EVENT_ID.ordinal()], eventId);
        // Stored values are the real minutes and method constant, for example timeIndex 5 writes
        // 20 minutes.
        values.put(FIELDS[Index.TIME.ordinal()], TIMES.get(timeIndex));
        values.put(FIELDS[Index.TYPE.ordinal()], METHODS[typeIndex]);
        return values;
    }
	public Reminder(Cursor c) {
		eventId = c.getLong(Index.EVENT_ID.ordinal());
		int time = c.getInt(Index.TIME.ordinal());
		int type = c.getInt(Index.TYPE.ordinal());
		// TIMES is sorted, so minutes not in it take the largest listed time below them (index 0
		// below the first), and timeIndex stays a valid index.
		int found = Collections.binarySearch(TIMES, time);
		// For 7 minutes binarySearch returns -4, giving Math.max(0, 2) = 2, the 5-minute entry.
		timeIndex = found >= 0 ? found : Math.max(0, -found - 2);
		typeIndex = type == METHODS[1] ? 1 : 0; // default alert
	}
	public static String getSortBy() {
		return FIELDS[Index.TIME.ordinal()];
	}
	public static String getSelection() {
		// The single placeholder takes the event id as its selection argument.
		return FIELDS[Index.EVENT_ID.ordinal()] + " = ?";
	}
	public static String[] getProjection() {
		return FIELDS;
	}
}
