/*
 * Holds a calendar's id, display name and visibility, with the provider URI and column names
 * chosen by API level, and builds ContentValues and a selection that keeps only visible calendars.
 */
package com.meldaren.object;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

@SuppressLint({"NewApi", "InlinedApi"})
public class Calendar {

	public static Uri URI;
	// Order matches the *_INDEX constants, and getCalendars reads cursor columns by those
	// positions.
	public static String[] FIELDS;

	public static final int ID_INDEX = 0;
	public static final int DISPLAY_NAME_INDEX = 1;
	public static final int VISIBLE_INDEX = 2;

	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			URI = CalendarContract.Calendars.CONTENT_URI;
			FIELDS = new String[]{
					CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.VISIBLE
			};
		}
		else {
			URI = Uri.parse("content://com.android.calendar/calendars");
			FIELDS = new String[]{"_id", "displayName", "selected"};
		}
	}

	public int id;
	public String displayName;
	public boolean visible;

	public Calendar(int id, String displayName, boolean visible) {
		this.id = id;
		this.displayName = displayName;
		this.visible = visible;
	}

	@Override
	public String toString() {
		return id+": "+displayName;
	}

	// Adds only name and visibility, because the id addresses the row in the update URI. Entries
	// already in the passed object are kept.
	public ContentValues getValues(ContentValues contentValues) {

		contentValues.put(FIELDS[DISPLAY_NAME_INDEX], displayName);
		contentValues.put(FIELDS[VISIBLE_INDEX], visible);

		return contentValues;
	}

	public ContentValues getValues() {
		return getValues(new ContentValues());
	}

	// Selection that keeps rows whose visibility column equals 1. Before API 14 that is
	// "selected=1".
	public static String filterString() {
		return FIELDS[VISIBLE_INDEX]+"=1";
	}
}
