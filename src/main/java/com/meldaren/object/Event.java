/*
 * Models a calendar event that is read from a cursor, copied, seeded from a Fixture or Instance,
 * or created fresh at the next half hour, and turns it into ContentValues. The icon number travels
 * inside the description as a tag: the cursor constructor strips it using
 * C.Const.WOWCAL_ICON_MATCHER, and getValues appends it again. Recurring events are written with
 * an RRULE and an ISO duration but no end. RULES and getRRIndex map recurrence strings to
 * positions 0 through 6.
 */
package com.meldaren.object;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import com.meldaren.App;
import com.meldaren.C;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;
import org.joda.time.ReadableInstant;

/**
 * Describes an event.
 *
 */
@SuppressLint("InlinedApi")
public class Event implements Serializable {

	public static final String TAG = "event";

	private static final long serialVersionUID = -5069685811218833560L;

	/**
	 * Ordinals are column positions in FIELDS and in cursors queried with FIELDS. EXDATE and
	 * EXRULE are read but never written by getValues.
	 */
	public static enum Index {
		ID, CALENDAR, TITLE, LOCATION, START, END, ALLDAY, TIMEZONE, DESCRIPTION,
		RRULE, AVAILABILITY, ACCESSLEVEL, EXDATE, EXRULE
	}

	/**
	 * Positions match getRRIndex's results. Position 0 is a rule that isRecurring treats as no
	 * recurrence.
	 */
	private static final String[] RULES = new String[]{
		"", "FREQ=DAILY", "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR", "FREQ=WEEKLY", "FREQ=WEEKLY;INTERVAL=2",
		"FREQ=MONTHLY", "FREQ=YEARLY"
	};

	public static Uri URI;
	public static String[] FIELDS;
	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			URI = CalendarContract.Events.CONTENT_URI;
			FIELDS = new String[]{
					CalendarContract.Events._ID, CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.TITLE,
					CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
					CalendarContract.Events.ALL_DAY, CalendarContract.Events.EVENT_TIMEZONE, CalendarContract.Events.DESCRIPTION,
					CalendarContract.Events.RRULE, CalendarContract.Events.AVAILABILITY, CalendarContract.Events.ACCESS_LEVEL,
					CalendarContract.Events.EXDATE, CalendarContract.Events.EXRULE
			};
		}
		else {
			URI = Uri.parse("content://com.android.calendar/events");
			FIELDS = new String[]{"_id", "calendar_id", "title", "eventLocation", "dtstart", "dtend", "allDay",
					"eventTimezone", "description", "rrule", "transparency", "visibility", "exdate", "exrule"};
		}
	}

	public long id, calendarId;
	public String title, description, location, timezone, rrule, rdate;
	public long start, end;
	public boolean allDay;
	public List<Reminder> reminders = new ArrayList<Reminder>();
	public List<Attendee> attendees = new ArrayList<Attendee>();
	/**
	 * -1 means no icon. getValues appends the tag only above -1.
	 */
	public int iconNumber = -1;
	public int availability;
	public int accessLevel;
	public String exdate;
	public String exrule;


	/**
	 * id stays -1 until createEvent assigns the inserted row id. Start is rounded to the half hour
	 * and end falls one hour later.
	 */
	public Event() {
		this.id = -1;
		this.calendarId = App.getLastUsedCalendar();
		setTimeHalfHour(new DateTime());
		this.location = "";
		this.description = "";
		this.title = "";
		this.timezone = TimeZone.getDefault().getID();
		iconNumber = -1;
	}

	/**
	 * Reads columns by Index ordinal, so the cursor must be queried with FIELDS.
	 */
	public Event(Cursor c) {
		id = c.getInt(Index.ID.ordinal());
		calendarId = c.getInt(Index.CALENDAR.ordinal());
		title = c.getString(Index.TITLE.ordinal());
		location = c.getString(Index.LOCATION.ordinal());
		start = c.getLong(Index.START.ordinal());
		end = c.getLong(Index.END.ordinal());
		allDay = c.getInt(Index.ALLDAY.ordinal()) == 1;
		timezone = c.getString(Index.TIMEZONE.ordinal());
		description = c.getString(Index.DESCRIPTION.ordinal());
		rrule = c.getString(Index.RRULE.ordinal());
		availability = c.getInt(Index.AVAILABILITY.ordinal());
		accessLevel = c.getInt(Index.ACCESSLEVEL.ordinal());

		if (description != null) {
			// Points the shared matcher at this description before find.
			C.Const.WOWCAL_ICON_MATCHER.reset(description);

			if (C.Const.WOWCAL_ICON_MATCHER.find()) {
				// Everything from the tag onward is cut off, and group 1 is parsed as the icon
				// number.
				description = description.substring(0, C.Const.WOWCAL_ICON_MATCHER.start());
				iconNumber = Integer.parseInt(C.Const.WOWCAL_ICON_MATCHER.group(1));
			}
		}
		exdate = c.getString(Index.EXDATE.ordinal());
		exrule = c.getString(Index.EXRULE.ordinal());
	}

	/**
	 * Copies content only. id stays 0, the reminder and attendee lists start empty, and exdate and
	 * exrule stay null.
	 */
	public Event(Event event) {
		this.calendarId = event.calendarId;
		this.title = event.title;
		this.location = event.location;
		this.start = event.start;
		this.end = event.end;
		this.allDay = event.allDay;
		this.timezone = event.timezone;
		this.description = event.description;
		this.rrule = event.rrule;
		this.availability = event.availability;
		this.accessLevel = event.accessLevel;

		this.iconNumber = event.iconNumber;
	}

	/**
	 * Fills title, times and description from a match and sets the default match icon. All other
	 * fields keep their values.
	 */
	public void init(Fixture fixture) {
		title = fixture.summary;
		start = fixture.getStartDate().getMillis();
		end = fixture.getEndDate().getMillis();
		description = fixture.category;
		iconNumber = C.DEFAULT_MATCH_ICON;
	}

	/**
	 * The id is never written, since updates address the row through the URI.
	 */
	public ContentValues getValues(ContentValues contentValues) {
		contentValues.put(FIELDS[Index.START.ordinal()], start);
		contentValues.put(FIELDS[Index.TITLE.ordinal()], title);
		// The icon tag is added to a copy, so the event's own description keeps no tag and each
		// call stores one; description must not be null here.
		String description = this.description;
		if (iconNumber > -1) {
			if (description.length() == 0) {
				description = String.format("#wowcal-icon-%d.png", iconNumber);
			}
			else {
				description = description.concat("\n" + String.format("#wowcal-icon-%d.png", iconNumber));
			}
		}
		contentValues.put(FIELDS[Index.DESCRIPTION.ordinal()], description);
		contentValues.put(FIELDS[Index.LOCATION.ordinal()], location);
		contentValues.put(FIELDS[Index.ALLDAY.ordinal()], (allDay ? 1 : 0));
		contentValues.put(FIELDS[Index.CALENDAR.ordinal()], calendarId);
		contentValues.put(FIELDS[Index.TIMEZONE.ordinal()], timezone);

		contentValues.put(FIELDS[Index.AVAILABILITY.ordinal()], availability);
		contentValues.put(FIELDS[Index.ACCESSLEVEL.ordinal()], accessLevel);

		// Example: start 9:00 and end 10:30 give a difference of 5,400,000 ms, which divided by
		// 1000 is 5400, stored as "P5400S".
		if (rrule != null && rrule.length() > 0) {
			contentValues.put(FIELDS[Index.RRULE.ordinal()], rrule);

			// recurring events store a duration instead of an end time
			long lngDuration = (end - start) / 1000;
			contentValues.put("duration", "P" + lngDuration + "S");
			contentValues.putNull(FIELDS[Index.END.ordinal()]);
		}
		else {
			// Clears duration and rrule explicitly, so an update that turns recurrence off removes
			// them from the row.
			contentValues.putNull("duration");
			contentValues.putNull(FIELDS[Index.RRULE.ordinal()]);
			contentValues.put(FIELDS[Index.END.ordinal()], end);
		}

		return contentValues;
	}

	public ContentValues getValues() {
		return getValues(new ContentValues());
	}

	@Override
	public String toString() {
		return id+": "+title;
	}

	public static String getIdSelectionString() {
		return FIELDS[Index.ID.ordinal()]+" is ?";
	}

	/**
	 * index must be 0 to 6, or the array lookup throws.
	 */
	public static String getRRule(int index) {
		return RULES[index];
	}

	/**
	 * Checks run from most to least specific, because interval and weekday rules also contain
	 * WEEKLY. For example, FREQ=WEEKLY;INTERVAL=2 gives 4, FREQ=WEEKLY gives 3, and
	 * FREQ=MONTHLY;INTERVAL=2 gives 5. Unmatched text gives 0.
	 */
	public static int getRRIndex(String rrule) {
		int i = 0;

		if (rrule == null || rrule.length() == 0) {
			return 0;
		}

		if (rrule.contains("YEARLY")) {
			i = 6;
		} else if (rrule.contains("MONTHLY")) {
			i = 5;
		} else if (rrule.contains("INTERVAL")) {
			i = 4;
		} else if (rrule.contains("MO,TU,WE,TH,FR")) {
			i = 2;
		} else if (rrule.contains("WEEKLY")) {
			i = 3;
		} else if (rrule.contains("DAILY")) {
			i = 1;
		}
		return i;
	}

	public boolean isRecurring() {
		return (rrule != null && rrule.length() > 0);
	}

	/**
	 * Clears seconds and milliseconds, then rounds minutes up. 10:00 stays, 10:01 through 10:30
	 * become 10:30, and 10:31 becomes 11:00. End is one hour after the rounded start.
	 */
	public void setTimeHalfHour(ReadableInstant date) {
		MutableDateTime startDate = new MutableDateTime(date);
		startDate.setSecondOfMinute(0);
		startDate.setMillisOfSecond(0);

		// round start date
		int minute = startDate.getMinuteOfHour();

		if (minute > 30) {
			startDate.setMinuteOfHour(0);
			startDate.addHours(1);
		}
		else if (minute > 0) {
			startDate.setMinuteOfHour(30);
		}

		start = startDate.getMillis();
		startDate.addHours(1);
		end = startDate.getMillis();
	}

	/**
	 * Compares calendar, title, location, times, all-day flag, icon, timezone and description. id,
	 * recurrence, availability and access level are ignored.
	 */
	public boolean sameAs(Event event) {
		return calendarId == event.calendarId && title.equals(event.title) && location.equals(event.location)
				&& start == event.start && end == event.end && allDay == event.allDay && iconNumber == event.iconNumber
				&& timezone.equals(event.timezone) && description.equals(event.description);
	}

	/**
	 * Starts from a fresh event, so description stays empty and timezone stays the device default.
	 * The other listed fields are taken from the instance.
	 */
	public static Event fromInstance(Instance instance) {
		Event e = new Event();

		e.rrule = instance.rrule;
		e.exrule = instance.exrule;
		e.iconNumber = instance.icon;
		e.id = instance.eventId;
		e.allDay = instance.allDay;
		e.start = instance.dtStart;
		e.end = instance.dtEnd;
		e.location = instance.location;
		e.title = instance.title;
		e.calendarId = instance.calendarId;
		e.availability = instance.availability;
		e.exdate = instance.exdate;

		return e;
	}
}
