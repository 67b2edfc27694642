/*
 * Models one occurrence of a calendar event, filled either from a row of the platform calendar's
 * instances table or from an app Fixture, and builds the provider URIs used to query that table.
 * Rows are read by Index ordinals, so a query must use FIELDS as its projection for the
 * constructor to find each column; getOrderBy and COMPARATOR both sort by the occurrence's begin
 * time. The URI builders use the public CalendarContract constants on Ice Cream Sandwich and later
 * and literal provider paths before it.
 */
package com.meldaren.object;

import static com.meldaren.object.Instance.Index.*;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;

import com.meldaren.C;
import com.meldaren.util.Utils;

import java.util.Comparator;

import org.joda.time.DateTime;

@SuppressLint("InlinedApi") public class Instance {
	public static final Comparator<Instance> COMPARATOR = new Comparator<Instance>() {
		@Override
		public int compare(Instance lhs, Instance rhs) {
			// Compares with < and == rather than subtracting, because the difference of two
			// millisecond longs could overflow the int result.
			return lhs.begin < rhs.begin ? -1 : (lhs.begin == rhs.begin ? 0 : 1);
		}
	};
	public static final String TAG = "eventInstance";
    /**
     * Entries must stay in the same order as Index, since each column is read at its enum ordinal;
     * before Ice Cream Sandwich the AVAILABILITY slot is filled from the transparency column.
     */
    public static String[] FIELDS;
    static {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            FIELDS = new String[] { "event_id", Instances.BEGIN, Instances.END,
                    Instances._ID, Instances.TITLE, Events.EVENT_LOCATION, Events.DESCRIPTION, Instances.ALL_DAY, Events.RRULE,
                    Events.EXDATE, Events.EXRULE, Events.CALENDAR_ID, Events.AVAILABILITY, Events.DTSTART, Events.DTEND };
        } else {
            FIELDS = new String[] { "event_id", Instances.BEGIN, Instances.END, Instances._ID, Instances.TITLE,
                    "eventLocation", "description", Instances.ALL_DAY, "rrule", "exdate", "exrule", "calendar_id",
                    "transparency", "dtstart", "dtend" };
        }
    }

	public enum Index {
		EVENT_ID,
		BEGIN, END,
        ID,
		TITLE, LOCATION, DESCRIPTION,
        ALL_DAY, RECURRING_RULE, EX_DATE, EX_RULE,
		CALENDAR_ID,
        AVAILABILITY,
		DTSTART, DTEND
	}
    public Event event;
    public Fixture fixture;
	public long eventId;
	public long begin;
	public long end;
	public String title;
	public String location;
	public int icon = -1;
    public long id;
    public boolean allDay = false;
    public String rrule;
    public String exdate;
    public String exrule;
	public long calendarId;
	public long dtStart;
	public long dtEnd;
	public int availability;

	public Instance() {
		eventId = -1;
	}
	public Instance(Cursor c) {
		eventId = c.getLong(EVENT_ID.ordinal());
		begin = c.getLong(BEGIN.ordinal());
		end = c.getLong(END.ordinal());
        id = c.getLong(ID.ordinal());
		title = c.getString(TITLE.ordinal());
		location = c.getString(LOCATION.ordinal());

		String description = c.getString(DESCRIPTION.ordinal());
		if(description != null) {
			// The matcher is a shared static object, so it is reset onto this description before
			// searching; the first capture group is parsed as the icon number, and icon stays -1
			// when there is no match.
			C.Const.WOWCAL_ICON_MATCHER.reset(description);
			if(C.Const.WOWCAL_ICON_MATCHER.find()) {
				icon = Integer.parseInt(C.Const.WOWCAL_ICON_MATCHER.group(1));
			}
		}

        allDay = (c.getInt(ALL_DAY.ordinal()) == 1);
        rrule = c.getString(RECURRING_RULE.ordinal());
        exdate = c.getString(EX_DATE.ordinal());
        exrule = c.getString(EX_RULE.ordinal());
		calendarId = c.getLong(CALENDAR_ID.ordinal());
        availability = c.getInt(AVAILABILITY.ordinal());
        dtStart = c.getLong(DTSTART.ordinal());
        dtEnd = c.getLong(DTEND.ordinal());
	}
    public Instance(Fixture f) {
        eventId = f.id;
        begin = f.getStartDate().getMillis();
        end = f.getEndDate().getMillis();
        try {
            // A null or non-numeric calendar_icon throws NumberFormatException, which leaves icon
            // at -1.
            icon = Integer.parseInt(f.calendar_icon);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            icon = -1;
        }
        fixture = f;
    }
    public boolean isRecurring() {
        return rrule != null && rrule.length() > 0;
    }
	public int getIconResourceId(Context c) {
		// Looks up a drawable named icon_ followed by the number; getIdentifier returns 0 when no
		// such drawable exists, as for the default -1.
		return c.getResources().getIdentifier("icon_" + icon, "drawable", c.getPackageName());
	}

	@SuppressLint("NewApi")
	public static Uri getUri(DateTime day) {
        Uri base;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            base = Instances.CONTENT_BY_DAY_URI;
        } else {
            base = Uri.parse("content://com.android.calendar/instances/whenbyday");
        }

		Uri.Builder builder = base.buildUpon();
		// The same Julian day number is appended as both start and end day, so the URI selects
		// occurrences on that single day only.
		long julian = Utils.getJulianDayNumberForDate(day);
		ContentUris.appendId(builder, julian);
		ContentUris.appendId(builder, julian);

		return builder.build();
	}
    public static Uri getByDayUri() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Instances.CONTENT_BY_DAY_URI : Uri.parse("content://com.android.calendar/instances/whenbyday");
    }
	public static Uri getUri() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Instances.CONTENT_URI : Uri.parse("content://com.android.calendar/instances");
    }
	public static Uri getUri(DateTime from, DateTime to) {
        Uri base;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            base = Instances.CONTENT_URI;
        } else {
            base = Uri.parse("content://com.android.calendar/instances/when");
        }
		Uri.Builder builder = base.buildUpon();
		// The range runs from midnight at the start of from to midnight after to, so every
		// occurrence on the last day is included.
		builder.appendPath(String.valueOf(from.withTimeAtStartOfDay().getMillis()));
		builder.appendPath(String.valueOf(to.plusDays(1).withTimeAtStartOfDay().getMillis()));
		return builder.build();
	}
    public static String getOrderBy() {
        return FIELDS[BEGIN.ordinal()];
    }

    @Override
    public String toString() {
        String type = "empty";
        String summ = "";
        if(fixture != null) {
            type = "fixture";
            summ = fixture.summary;
        } else if(event != null) {
            type = "event";
            summ = event.title;
        }
        // A fixture takes precedence over an event when both are set.
        return String.format("[instance type=%s %s start=%s]", type, summ, new DateTime(begin).toString());
    }
}
