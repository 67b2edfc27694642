/*
 * Reads and writes calendars, events, reminders and attendees through the one ContentResolver kept
 * by a singleton, which stays null until initInstance runs. Synchronous reads walk their cursors
 * directly. Asynchronous loads pass a receiver or view holder as the query cookie, and
 * onQueryComplete chooses what to do from the cookie's type. Per-day instance lists and per-day
 * counts are cached by Julian day number. The create, update and delete methods never evict these
 * caches, so cached days can show old data until clearCaches runs.
 */
package com.meldaren.handler;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.util.LruCache;

import com.meldaren.App;
import com.meldaren.Debug;
import com.meldaren.adapter.EventsAdapter;
import com.meldaren.object.Attendee;
import com.meldaren.object.Calendar;
import com.meldaren.object.Event;
import com.meldaren.object.Fixture;
import com.meldaren.object.Instance;
import com.meldaren.object.Reminder;
import com.meldaren.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Singleton that reads and writes calendars, events, reminders and attendees
 * through the content resolver, with some queries run asynchronously and
 * per-day results cached.
 *
 */
public class CalendarHandler extends AsyncQueryHandler {

	private static final String TAG = "calendar handler";
	/**
	 * Set by initInstance. Each call replaces it.
	 */
	private static CalendarHandler instance;

	/**
	 * Ensure that instance is initialised.
	 */
	public static void initInstance(Context context) {
		// Only the resolver is kept from the context.
		instance = new CalendarHandler(context.getContentResolver());
	}

	/**
	 * Get the instantiated singleton.
	 */
	public static CalendarHandler getInstance() {
		return instance;
	}

	/**
	 * Keyed by the Julian day number from Utils and holds up to 10 days. Lists go in and come out
	 * as copies, but the Instance objects inside them are shared.
	 */
	LruCache<Long, List<Instance>> eventCache = new LruCache<Long, List<Instance>>(10);
	/**
	 * Holds up to 30 day counts. Only onQueryComplete fills it, and only for receivers whose
	 * getDate() is non-null.
	 */
	LruCache<Long, Integer> countCache = new LruCache<Long, Integer>(30);

	private ContentResolver cr;

	private CalendarHandler(ContentResolver cr) {
		super(cr);
		this.cr = cr;
	}

	/**
	 * Columns are read by position in Calendar.FIELDS: 0 is the id, 1 is the display name, and 2
	 * is the visible flag, where any value above 0 means true. A null cursor yields an empty
	 * array.
	 */
	public Calendar[] getCalendars() {
		Cursor c = cr.query(Calendar.URI, Calendar.FIELDS, null, null, null);
		Calendar[] calendars;
		if (c == null) {
			calendars = new Calendar[0];
		}
		else {
			calendars = new Calendar[c.getCount()];
			int i = 0;
			while (c.moveToNext()) {
				calendars[i] = new Calendar(c.getInt(0), c.getString(1), c.getInt(2) > 0);
				i++;
			}
			c.close();
		}
		return calendars;
	}

	/**
	 * Writes only the display name and visibility to the row whose id is appended to the calendars
	 * URI.
	 */
	public void updateCalendar(Calendar cal) {
		ContentValues values = cal.getValues();
		Debug.print("about to update cal: " + values);
		Uri updateUri = ContentUris.withAppendedId(Calendar.URI, cal.id);
		cr.update(updateUri, values, null, null);
	}

	/**
	 * Always returns a fresh list. Empty results and null cursors are not cached, so an empty day
	 * is queried again on every call.
	 */
	public List<Instance> getEvents(DateTime day) {
		List<Instance> cachedList = eventCache.get(Utils.getJulianDayNumberForDate(day));
		List<Instance> instances;
		if (cachedList != null) {
			instances = new ArrayList<Instance>(cachedList);
		}
		else {
			// Only instances from calendars whose visible column is 1 are fetched, in
			// Instance.getOrderBy order.
			Cursor c = cr.query(Instance.getUri(day), Instance.FIELDS, Calendar.filterString(), null, Instance.getOrderBy());
			instances = new ArrayList<Instance>();
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						instances.add(new Instance(c));
					} while (c.moveToNext());
				}
				c.close();
				if (instances.size() > 0) {
					eventCache.put(Utils.getJulianDayNumberForDate(day), new ArrayList<Instance>(instances));
				}
			}
		}
		return instances;
	}

	/**
	 * Merges this week's calendar instances with this week's matches, both turned into Instance
	 * objects so one comparator can order them.
	 */
	public Instance getNextEvent() {
		//first, get all of the events during the next week
		Cursor c = cr.query(Instance.getUri(DateTime.now(), DateTime.now().plusDays(7)), 
				Instance.FIELDS, Calendar.filterString(), null, Instance.getOrderBy());
		List<Instance> instances = new ArrayList<Instance>();
		// As in getEvents, a missing cursor counts as no events.
		if (c != null && c.moveToFirst()) {
			do {
				instances.add(new Instance(c));
			} while (c.moveToNext());
		}
		if (c != null) c.close();

		//then get all of the matches between now and the next week
		List<Fixture> fixtures = App.getMatches(DateTime.now(), DateTime.now().plusDays(7));
		if (fixtures != null) {
			for (Fixture fixture : fixtures) {
				instances.add(new Instance(fixture));
			}
		}

		//then, sort that list
		if (instances.size() > 1) {
			Collections.sort(instances, Instance.COMPARATOR);
		}

		//and finally return the next instance, or null when the week has none
		return instances.isEmpty() ? null : instances.get(0);
	}

	/**
	 * The event row must be inserted first, because its new id, the last path segment of the
	 * returned URI, is stamped onto every reminder and attendee before they are inserted. The
	 * event's own id is overwritten.
	 */
	public void createEvent(Event event) {
		ContentValues values = event.getValues();
		Debug.print("About to insert values: " + values);
		Uri newUri = cr.insert(Event.URI, values);
		event.id = Long.parseLong(newUri.getLastPathSegment());
		createReminders(event);
		createAttendees(event);
	}

	/**
	 * Child rows are replaced rather than merged: every reminder and attendee stored for the id is
	 * deleted, then the event's lists are inserted. The lists must therefore hold the full set.
	 */
	public void updateEvent(Event event) {
		ContentValues values = event.getValues();
		Debug.print("about to update value: " + values);
		Uri updateUri = ContentUris.withAppendedId(Event.URI, event.id);
		cr.update(updateUri, values, null, null);
		deleteReminders(event);
		deleteAttendees(event);
		createReminders(event);
		createAttendees(event);
	}

	/**
	 * Deletes by event id: the event row first, then its reminders and attendees.
	 */
	public void delete(Event event) {
		Uri deleteUri = ContentUris.withAppendedId(Event.URI, event.id);
		cr.delete(deleteUri, null, null);
		deleteReminders(event);
		deleteAttendees(event);
	}

	public void clearCaches() {
		eventCache.evictAll();
		countCache.evictAll();
	}

	/**
	 * Reminder.getSelection takes one argument, bound here to the event id as a string.
	 */
	private void deleteReminders(Event e) {
		cr.delete(Reminder.URI, Reminder.getSelection(), new String[]{""+e.id});
	}

	/**
	 * Attendees use the same event-id selection as reminders.
	 */
	private void deleteAttendees(Event e) {
		cr.delete(Attendee.URI, Attendee.getSelection(), new String[]{""+e.id});
	}

	/**
	 * Each reminder gets the event id here, so callers need not set it.
	 */
	private void createReminders(Event e) {
		for (Reminder r : e.reminders) {
			r.eventId = e.id;
			createReminder(r);
		}
	}

	private void createReminder(Reminder r) {
		ContentValues values = r.getValues();
		cr.insert(Reminder.URI, values);
	}

	/**
	 * Each attendee gets the event id here, so callers need not set it.
	 */
	private void createAttendees(Event e) {
		for (Attendee a : e.attendees) {
			a.eventId = e.id;
			createAttendee(a);
		}
	}

	private void createAttendee(Attendee a) {
		ContentValues values = a.getValues();
		cr.insert(Attendee.URI, values);
	}

	/**
	 * A cached day is answered at once, on the caller's thread. Otherwise the count arrives later
	 * through onQueryComplete.
	 */
	public void getEventCountAsync(DateTime day, CountReceiver receiver) {
		Integer count = countCache.get(Utils.getJulianDayNumberForDate(day));
		if (count != null) {
			receiver.onReceiveCount(count);
		}
		else {
			// Every query uses token 0. onQueryComplete tells them apart only by the cookie.
			startQuery(0, receiver, Instance.getUri(day), new String[]{"count(*) AS count"}, Calendar.filterString(), null, null);
		}
	}

	/**
	 * Results arrive as onStartReceiveReminders, then one onReceiveReminder per row, then
	 * onStopReceiveReminders.
	 */
	public void loadRemindersAsync(long id, ReminderReceiver receiver) {
		startQuery(0, receiver, Reminder.URI, Reminder.getProjection(), Reminder.getSelection(),
				new String[]{(id + "")}, Reminder.getSortBy());
	}

	/**
	 * The result goes through the same CountReceiver branch as day counts. A non-null getDate()
	 * therefore caches it as that day's event count.
	 */
	public void getReminderCountAsync(long id, CountReceiver receiver) {
		startQuery(0, receiver, Reminder.URI, new String[]{"count(*) AS count"}, Reminder.getSelection(),
				new String[]{"" + id}, null);
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		super.onQueryComplete(token, cookie, cursor);
		if (cursor != null) {
			// Positions the cursor on row 0 for getInt and for the isAfterLast loops. On an empty
			// cursor isAfterLast is already true, so a receiver gets only its start and stop
			// calls.
			cursor.moveToFirst();
			if (cookie instanceof CountReceiver) {
				CountReceiver receiver = (CountReceiver)cookie;
				// Column 0 is the count(*) column.
				int count = cursor.getInt(0);
				receiver.onReceiveCount(count);
				DateTime date = receiver.getDate();
				if (date != null) {
					countCache.put(Utils.getJulianDayNumberForDate(date), count);
				}
			}
			else if (cookie instanceof ReminderReceiver) {
				ReminderReceiver receiver = (ReminderReceiver)cookie;
				receiver.onStartReceiveReminders();
				while (!cursor.isAfterLast()) {
					receiver.onReceiveReminder(new Reminder(cursor));
					cursor.moveToNext();
				}
				receiver.onStopReceiveReminders();
			}
			else if (cookie instanceof AttendeeReceiver) {
				AttendeeReceiver receiver = (AttendeeReceiver)cookie;
				receiver.onStartReceiveAttendees();
				while (!cursor.isAfterLast()) {
					receiver.onReceiveAttendee(new Attendee(cursor));
					cursor.moveToNext();
				}
				receiver.onStopReceiveAttendees();
			}
			else if (cookie instanceof EventsAdapter.ViewHolder) {
				EventsAdapter.ViewHolder v = (EventsAdapter.ViewHolder)cookie;
				// The event is attached only if the holder still points at an instance with the
				// same event id. This skips results for a holder that now shows another instance.
				Event e = new Event(cursor);
				if (v.instance != null && v.instance.eventId == e.id) {
					v.instance.event = e;
					// An end of 0, which recurring events have because Event.getValues stores
					// their end as null, is replaced by this instance's begin and end.
					if (v.instance.event.end == 0) {
						v.instance.event.start = v.instance.begin;
						v.instance.event.end = v.instance.end;
					}
				}
			}
			cursor.close();
		}
	}

	/**
	 * Uses only the first email row of the contact. Returns null when there is no row or the query
	 * yields no cursor.
	 */
	public Attendee getAttendee(String contactId, Event event) {
		Attendee attendee = null;
		Cursor c = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID+"=?", new String[]{contactId}, null);
		if (c != null) {
			int nameIdx = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			int emailIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
			if (c.moveToFirst()) {
				String email = c.getString(emailIdx);
				String name = c.getString(nameIdx);
				attendee = new Attendee(event, name, email);
			}
			c.close();
		}
		return attendee;
	}

	/**
	 * Delivered through the AttendeeReceiver branch, sorted by attendee name.
	 */
	public void loadAttendeesAsync(long id, AttendeeReceiver receiver) {
		startQuery(0, receiver, Attendee.URI, Attendee.getProjection(), Attendee.getSelection(),
				new String[]{(id + "")}, Attendee.getSortBy());
	}

	/**
	 * Queries only when the holder's instance has no event loaded or holds one whose id differs.
	 * The row then lands in onQueryComplete's ViewHolder branch.
	 */
	public void getEventAsync(Instance instance, EventsAdapter.ViewHolder v) {
		if (v.instance == null || v.instance.event == null || v.instance.eventId != v.instance.event.id) {
			Uri eventUri = ContentUris.withAppendedId(Event.URI, instance.eventId);
			startQuery(0, v, eventUri, Event.FIELDS, null, null, null);
		}
	}

	/**
	 * Blocking query that also stores the result on instance.event. Returns null when the row is
	 * missing.
	 */
	public Event getEvent(Instance instance) {
		Event e = null;
		Uri eventUri = ContentUris.withAppendedId(Event.URI, instance.eventId);
		Cursor c = cr.query(eventUri, Event.FIELDS, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				e = new Event(c);
				instance.event = e;
			}
			c.close();
		}
		return e;
	}

}
