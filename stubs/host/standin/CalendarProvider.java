/*
 * Host side, not part of the app: a small working replacement for the phone's calendar provider
 * (authority com.android.calendar), which Robolectric doesn't have. SQLite keeps calendars, events,
 * reminders and attendees, so the app's own projections and selections run as written. Instances,
 * by time range and by Julian day, are expanded from the events for each query: one for a plain
 * event, the occurrences for a repeating one (the rules the app writes, with the duration it
 * stores). All-day events are kept as the platform keeps them, at midnight UTC. Every change
 * notifies the events uri.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.calendar";
    private static final long DAY = 86_400_000L;
    private static final int EPOCH_JULIAN_DAY = 2440588;
    private static final int CALENDARS = 1, CALENDAR = 2, EVENTS = 3, EVENT = 4, INSTANCES = 5, INSTANCES_BY_DAY = 6,
            REMINDERS = 7, ATTENDEES = 8;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(AUTHORITY, "calendars/#", CALENDAR);
        MATCHER.addURI(AUTHORITY, "events", EVENTS);
        MATCHER.addURI(AUTHORITY, "events/#", EVENT);
        MATCHER.addURI(AUTHORITY, "instances/when/#/#", INSTANCES);
        MATCHER.addURI(AUTHORITY, "instances/whenbyday/#/#", INSTANCES_BY_DAY);
        MATCHER.addURI(AUTHORITY, "reminders", REMINDERS);
        MATCHER.addURI(AUTHORITY, "attendees", ATTENDEES);
    }
    private static final String[] TABLES = {null, "Calendars", "Calendars", "Events", "Events", "Instances", "Instances",
            "Reminders", "Attendees"};
    /**
     * Only these event columns exist here, so a projection or selection naming another column the
     * platform's Events table has, such as hasAlarm or organizer, fails in this stub but works on
     * a device.
     */
    private static final String EVENT_COLUMNS = "calendar_id INTEGER, title TEXT, eventLocation TEXT, description TEXT, "
            + "dtstart INTEGER, dtend INTEGER, allDay INTEGER NOT NULL DEFAULT 0, eventTimezone TEXT, rrule TEXT, "
            + "exdate TEXT, exrule TEXT, availability INTEGER NOT NULL DEFAULT 0, accessLevel INTEGER NOT NULL DEFAULT 0";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT, "
                + "visible INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, duration TEXT, " + EVENT_COLUMNS + ")");
        db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER)");
        db.execSQL("CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT)");
        db.execSQL("CREATE TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, begin INTEGER, "
                + "end INTEGER, startDay INTEGER, endDay INTEGER, visible INTEGER, " + EVENT_COLUMNS + ")");
        for (String name : new String[] {"Personal", "Work"}) {
            ContentValues calendar = new ContentValues();
            calendar.put("calendar_displayName", name);
            db.insert("Calendars", null, calendar);
        }
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        if (match == CALENDAR || match == EVENT) {
            selection = and("_id=" + ContentUris.parseId(uri), selection);
        } else if (match == INSTANCES || match == INSTANCES_BY_DAY) {
            List<String> range = uri.getPathSegments();
            expand(Long.parseLong(range.get(2)), Long.parseLong(range.get(3)), match == INSTANCES_BY_DAY);
        }
        Cursor cursor = db.query(TABLES[match], projection, selection, selectionArgs, null, null, sortOrder);
        // Reads the rows now, before another instance query refills the table.
        cursor.getCount();
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (match == EVENTS) {
            allDayAtMidnightUtc(values);
        }
        long id = db.insertOrThrow(TABLES[match], null, values);
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match == CALENDAR || match == EVENT) {
            selection = and("_id=" + ContentUris.parseId(uri), selection);
        }
        if (match == EVENT) {
            allDayAtMidnightUtc(values);
        }
        int count = db.update(TABLES[match], values, selection, selectionArgs);
        changed();
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match == CALENDAR || match == EVENT) {
            selection = and("_id=" + ContentUris.parseId(uri), selection);
        }
        int count = db.delete(TABLES[match], selection, selectionArgs);
        changed();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("unknown calendar uri " + uri);
        }
        return match;
    }

    private static String and(String condition, String selection) {
        return selection == null || selection.isEmpty() ? condition : condition + " AND (" + selection + ")";
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(CalendarContract.Events.CONTENT_URI, null);
    }

    /** The platform keeps an all-day event's start and end at midnight UTC of their day. */
    private static void allDayAtMidnightUtc(ContentValues values) {
        Integer allDay = values.getAsInteger("allDay");
        if (allDay != null && allDay == 1) {
            for (String key : new String[] {"dtstart", "dtend"}) {
                Long time = values.getAsLong(key);
                if (time != null) {
                    values.put(key, Math.floorDiv(time, DAY) * DAY);
                }
            }
            values.put("eventTimezone", "UTC");
        }
    }

    private static int julianDay(long millis, ZoneId zone) {
        return (int) Math.floorDiv(millis + zone.getRules().getOffset(Instant.ofEpochMilli(millis)).getTotalSeconds() * 1000L, DAY)
                + EPOCH_JULIAN_DAY;
    }

    /** Fills the Instances table with the occurrences that fall in the range (millis, or Julian days). */
    private void expand(long from, long to, boolean byDay) {
        ZoneId local = ZoneId.systemDefault();
        long fromMillis = byDay ? (from - EPOCH_JULIAN_DAY - 1) * DAY : from;
        long toMillis = byDay ? (to + 1 - EPOCH_JULIAN_DAY + 1) * DAY : to;
        db.delete("Instances", null, null);
        Cursor events = db.rawQuery("SELECT Events.*, Calendars.visible FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id", null);
        while (events.moveToNext()) {
            ContentValues event = new ContentValues();
            for (String column : new String[] {"calendar_id", "title", "eventLocation", "description", "dtstart", "dtend",
                    "allDay", "eventTimezone", "rrule", "exdate", "exrule", "availability", "accessLevel", "visible"}) {
                event.put(column, events.getString(events.getColumnIndexOrThrow(column)));
            }
            boolean allDay = events.getInt(events.getColumnIndexOrThrow("allDay")) == 1;
            ZoneId zone = allDay ? ZoneOffset.UTC : local;
            for (long[] occurrence : occurrences(events, zone, fromMillis, toMillis)) {
                int startDay = julianDay(occurrence[0], zone);
                int endDay = occurrence[1] > occurrence[0] ? julianDay(occurrence[1] - 1, zone) : startDay;
                boolean inRange = byDay ? startDay <= to && endDay >= from
                        : occurrence[0] < to && (occurrence[1] > from || occurrence[0] >= from);
                if (inRange) {
                    ContentValues instance = new ContentValues(event);
                    instance.put("event_id", events.getLong(events.getColumnIndexOrThrow("_id")));
                    instance.put("begin", occurrence[0]);
                    instance.put("end", occurrence[1]);
                    instance.put("startDay", startDay);
                    instance.put("endDay", endDay);
                    db.insert("Instances", null, instance);
                }
            }
        }
        events.close();
    }

    private static final Pattern SECONDS = Pattern.compile("P(\\d+)S");

    /** Begin and end of each occurrence that starts before the range's end. */
    private static List<long[]> occurrences(Cursor event, ZoneId zone, long from, long to) {
        long start = event.getLong(event.getColumnIndexOrThrow("dtstart"));
        String rrule = event.getString(event.getColumnIndexOrThrow("rrule"));
        int dtend = event.getColumnIndexOrThrow("dtend");
        long length;
        if (!event.isNull(dtend)) {
            length = event.getLong(dtend) - start;
        } else {
            String duration = event.getString(event.getColumnIndexOrThrow("duration"));
            Matcher seconds = SECONDS.matcher(duration == null ? "" : duration);
            length = seconds.matches() ? Long.parseLong(seconds.group(1)) * 1000 : java.time.Duration.parse(duration).toMillis();
        }
        List<long[]> list = new ArrayList<>();
        if (rrule == null || rrule.isEmpty()) {
            list.add(new long[] {start, start + length});
            return list;
        }
        String freq = null;
        int interval = 1;
        List<DayOfWeek> byDay = new ArrayList<>();
        // Only FREQ, INTERVAL and BYDAY are read here. COUNT and UNTIL are ignored, as are the
        // exdate and exrule columns, so a repeating event runs to the range's end or 20,000 steps.
        // The platform's provider stops at the rule's end and leaves out excluded dates.
        for (String part : rrule.split(";")) {
            String[] pair = part.split("=");
            if (pair[0].equals("FREQ")) {
                freq = pair[1];
            } else if (pair[0].equals("INTERVAL")) {
                interval = Integer.parseInt(pair[1]);
            } else if (pair[0].equals("BYDAY")) {
                for (String day : pair[1].split(",")) {
                    for (DayOfWeek d : DayOfWeek.values()) {
                        if (d.name().startsWith(day)) {
                            byDay.add(d);
                        }
                    }
                }
            }
        }
        ZonedDateTime first = Instant.ofEpochMilli(start).atZone(zone);
        for (int n = 0; n < 20_000; n++) {
            ZonedDateTime t;
            switch (freq) {
                case "DAILY": t = first.plusDays((long) n * interval); break;
                // With BYDAY the weekly rule steps one day at a time and ignores INTERVAL, so
                // every listed weekday of every week occurs. The platform's provider skips the
                // weeks between intervals.
                case "WEEKLY": t = byDay.isEmpty() ? first.plusWeeks((long) n * interval) : first.plusDays(n); break;
                case "MONTHLY": t = first.plusMonths((long) n * interval); break;
                case "YEARLY": t = first.plusYears((long) n * interval); break;
                default: throw new IllegalArgumentException("unsupported rule " + rrule);
            }
            long begin = t.toInstant().toEpochMilli();
            if (begin >= to) {
                break;
            }
            if (begin + length >= from && (byDay.isEmpty() || byDay.contains(t.getDayOfWeek()))) {
                list.add(new long[] {begin, begin + length});
            }
        }
        return list;
    }
}
