/*
 * Holds one attendee of an event (event id, name, email), built from a cursor row, from contact
 * data, or empty, and turned into ContentValues for insert. The URI and column names come from
 * CalendarContract on API 14 and later and from literal names before that. Index ordinals give
 * each column's position in both FIELDS and cursors queried with getProjection.
 */
package com.meldaren.object;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import java.io.Serializable;

/**
 * Represents an attendee of an event.
 *
 */
@SuppressLint({"InlinedApi", "NewApi"})
public class Attendee implements Serializable {

	private static final long serialVersionUID = 1328559067322869504L;

	public static Uri URI;
	// Order must match Index, because both the cursor constructor and getValues look columns up by
	// ordinal.
	private static String[] FIELDS;
	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			URI = CalendarContract.Attendees.CONTENT_URI;
			FIELDS = new String[]{CalendarContract.Attendees.EVENT_ID, CalendarContract.Attendees.ATTENDEE_NAME, CalendarContract.Attendees.ATTENDEE_EMAIL};
		}
		else {
			URI = Uri.parse("content://com.android.calendar/attendees");
			FIELDS = new String[]{"event_id", "attendeeName", "attendeeEmail"};
		}
	}

	public static enum Index {
		EVENT_ID, NAME, EMAIL
	}

	public long eventId;
	public String name, email;

	public Attendee() {

	}

	// Expects columns in getProjection order.
	public Attendee(Cursor c) {
		eventId = c.getLong(Index.EVENT_ID.ordinal());
		name = c.getString(Index.NAME.ordinal());
		email = c.getString(Index.EMAIL.ordinal());
	}

	public Attendee(Event event, String name, String email) {
		this.eventId = event.id;
		this.name = name;
		this.email = email;
	}

	@Override
	public String toString() {
		return String.format("[attendee name=%s email=%s]", name, email);
	}

	// Writes all three columns, keyed by FIELDS name.
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put(FIELDS[Index.EVENT_ID.ordinal()], eventId);
		values.put(FIELDS[Index.NAME.ordinal()], name);
		values.put(FIELDS[Index.EMAIL.ordinal()], email);
		return values;
	}

	public static String[] getProjection() {
		return FIELDS;
	}

	// Returns the reminder selection, which is bound to an event id.
	public static String getSelection() {
		return Reminder.getSelection();
	}

	public static String getSortBy() {
		return FIELDS[Index.NAME.ordinal()];
	}
}
