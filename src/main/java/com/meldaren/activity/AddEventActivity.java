/*
 * Shows a form for creating or editing one calendar event, or one occurrence of a recurring event,
 * and saves it through CalendarHandler. onCreate reads the event id, and for an occurrence its
 * begin and end, from the intent, then starts one of two cursor loaders. onLoadFinished builds the
 * Event (plus an Instance for an occurrence) and sets mMode, and only then calls initViews()
 * followed by populateViews(), because the second writes into widgets the first looks up. Picker
 * dialogs edit the shared start and end fields, reminders and attendees arrive asynchronously into
 * their row lists, and done() copies everything back into event and saves it by mode.
 */
package com.meldaren.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.meldaren.App;
import com.meldaren.C;
import com.meldaren.R;
import com.meldaren.adapter.CalendarsAdapter;
import com.meldaren.handler.AttendeeReceiver;
import com.meldaren.handler.CalendarHandler;
import com.meldaren.handler.ReminderReceiver;
import com.meldaren.object.Attendee;
import com.meldaren.object.Calendar;
import com.meldaren.object.Event;
import com.meldaren.object.Fixture;
import com.meldaren.object.Instance;
import com.meldaren.object.Reminder;
import com.meldaren.util.Utils;
import com.meldaren.view.ReminderView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.MutableDateTime;
import org.joda.time.ReadableInstant;

import uk.co.belrevan.edgeeffectoverride.EdgeEffectScrollView;

/**
 * Acts as the click listener for the four date and time fields and as the callback for both
 * loaders.
 */
public class AddEventActivity extends FragmentActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Loader used when the intent marks the event as recurring; LOADER_EVENT is used otherwise.
	 */
	private static final int LOADER_INSTANCE = 0;
	private static final int LOADER_EVENT = 1;
	private static final String TAG = "add event";
	private EditText title;
	private ImageButton icon;
	private EditText location;
	private Spinner calendarPicker;
	private EditText startdate;
	private EditText starttime;
	private EditText enddate;
	private EditText endtime;
	private CheckBox allday;
	private ViewGroup attendeeList;
	private EditText description;
	private Spinner repetition;
	private ViewGroup reminderList;
	private int defaultIcon;
	private boolean isAllDay;
	private Spinner availability;
	private Spinner privacy;
	/**
	 * Working start and end in millis, changed by the pickers and written into event by done();
	 * while all-day, end holds the last day, one day before the stored end.
	 */
	private long start;
	private long end;
	private Event event;
	private long eventId;
	/**
	 * Set only when the occurrence loader finds a row; a non-null instance makes done() keep the
	 * series' start date and take only the edited time.
	 */
	private long instanceBegin;
	private long instanceEnd;
	private Instance instance;
	private View calendarPickerLayout;
	/**
	 * Set in onLoadFinished before initViews(); it picks the title text, whether the action bar
	 * shows and whether done() creates or updates.
	 */
	private Mode mMode;
	private EdgeEffectScrollView scrollView;

	/**
	 * Marks the event as not recurring, so onCreate picks the event loader.
	 */
	public static Intent getEditIntent(Context c, long eventId) {
		Intent i = new Intent(c, AddEventActivity.class);
		i.putExtra("event_id", eventId);
		i.putExtra("is_recurring", false);
		return i;
	}
	
	/**
	 * begin and end become path segments of the occurrence query in onCreateLoader.
	 */
	public static Intent getEditIntent(Context c, long eventId, long begin, long end) {
		Intent i = getEditIntent(c, eventId);
		i.putExtra("is_recurring", true);
		i.putExtra("begin", begin);
		i.putExtra("end", end);
		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_event_activity);
		defaultIcon = Utils.resourceForIcon(getResources().getInteger(R.integer.default_icon_not_set));
		// With no extra the id is 0; if no row has that id, the event loader path opens a new
		// event.
		eventId = getIntent().getLongExtra("event_id", 0l);
		Bundle b = new Bundle();
		// Sent as a string because the loaders use it as a selection argument and a path segment.
		b.putString("event_id", String.valueOf(eventId));
		if(getIntent().getBooleanExtra("is_recurring", false)) {
			// Missing bounds fall back to the current time.
			instanceBegin = getIntent().getLongExtra("begin", System.currentTimeMillis());
			instanceEnd = getIntent().getLongExtra("end", System.currentTimeMillis());
			b.putLong("begin", instanceBegin);
			b.putLong("end", instanceEnd);
			getSupportLoaderManager().initLoader(LOADER_INSTANCE, b, this);
		}
		else {
			getSupportLoaderManager().initLoader(LOADER_EVENT, b, this);
		}
		
		// Edge Effect Colors
		scrollView = (EdgeEffectScrollView) findViewById(R.id.scrollView);
		scrollView.setEdgeEffectColor(C.ACCENT_COLOR);
	}
	
	/**
	 * Needs a non-null event and the widgets from initViews(); the calendar and date fields are
	 * filled before the rest.
	 */
	private void populateViews() {
		populateCalendarChooser();
		populateDateTime();

		// A negative icon number shows the default icon tinted gray; onActivityResult clears that
		// tint once an icon is chosen.
		if(event.iconNumber >= 0)
			icon.setImageResource(Utils.resourceForIcon(event.iconNumber));
		else {
			icon.setImageResource(defaultIcon);
			icon.setColorFilter(getResources().getColor(R.color.gray));
		}
		title.setText(event.title);
		location.setText(event.location);		
		allday.setChecked(event.allDay);
		populateGuests();
		
		description.setText(event.description);
		populateReminders();
		availability.setSelection(event.availability);
		int accessLevel = event.accessLevel;
		// Levels above 0 move down one spinner position, e.g. level 2 shows at position 1 and
		// level 3 at position 2; levels 0 and 1 both show at position 0. done() maps positions
		// back the other way.
		if(accessLevel > 0) accessLevel--;
		privacy.setSelection(accessLevel);
		repetition.setSelection(Event.getRRIndex(event.rrule));
	}

	private void populateReminders() {
		// Only events with an id of 0 or more load reminders; mReminderReceiver clears the list
		// and then adds a row for each reminder received.
		if(event.id >= 0)
			CalendarHandler.getInstance().loadRemindersAsync(event.id, mReminderReceiver);
	}
	
	private void populateGuests() {
		// Attendees load the same way, through mGuestReceiver.
		if(event.id >= 0)
			CalendarHandler.getInstance().loadAttendeesAsync(event.id, mGuestReceiver);
	}

	protected void populateDateTime() {
		start = event.start;
		end = event.end;
		// For an occurrence, its own begin and end are shown instead of the series' first times.
		if(instance != null) {
			start = instance.begin;
			end = instance.end;
		}
		
		if(event.allDay) {
			// E.g. a stored end of 4 May 00:00 shows as 3 May.
			end = new DateTime(end).minusDays(1).getMillis();
		}
		
		// The fields show start and end, so an all-day end shows its last day, not the stored
		// exclusive one.
		showDate(start, startdate);
		showTime(start, starttime);
		showDate(end, enddate);
		showTime(end, endtime);
	}

	protected void populateCalendarChooser() {
		CalendarHandler ch = CalendarHandler.getInstance();
		Calendar[] calendars = ch.getCalendars();
		CalendarsAdapter calendarsAdapter = new CalendarsAdapter(this, calendars , true, R.layout.row_calender_spinner_item);
		calendarPicker.setAdapter(calendarsAdapter);
		// Selects the spinner row whose item matches the event's calendar id.
		calendarPicker.setSelection(calendarsAdapter.findPositionOf(event.calendarId));
	}

	public void chooseIcon(View v) {
		Intent i = new Intent(this, IconChooser.class);
		// The tag holds an icon picked earlier in this session; otherwise the event's own icon is
		// offered as the current choice.
		Object oIconSelected = icon.getTag(R.id.icon);
		if (oIconSelected instanceof Integer) {
			int iconSelected = (Integer) oIconSelected;
			i.putExtra("icon", iconSelected);
		} else {
			i.putExtra("icon", event.iconNumber);
		}
		startActivityForResult(i, C.Request.ICON);
	}

	private void showDate(long dateTimeMillis, EditText view) {
		// Day, short month name and four-digit year in the default locale; the field also gets the
		// click listener so a tap opens the date picker.
		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
		view.setText(sdf.format(new Date(dateTimeMillis)));
		view.setOnClickListener(this);
	}

	private void showTime(long dateTimeMillis, EditText view) {
		// The field shows 24-hour time, while the time picker follows the device's 12/24-hour
		// setting.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		view.setText(sdf.format(new Date(dateTimeMillis)));
		view.setOnClickListener(this);
	}

	/**
	 * mMode must already be set, since the title text and the action bar depend on it.
	 */
	protected void initViews() {
		((TextView) findViewById(R.id.dialog_title)).setText(mMode.mTitleId);

		// Edge Effect Colors
		EdgeEffectScrollView scrollView = (EdgeEffectScrollView) findViewById(R.id.scrollView);
		scrollView.setEdgeEffectColor(C.ACCENT_COLOR);

		calendarPickerLayout = findViewById(R.id.calendar_picker_layout);
		calendarPickerLayout.setBackgroundColor(C.ACCENT_COLOR);
		calendarPicker = (Spinner) findViewById(R.id.calendar_picker);

		icon = (ImageButton) findViewById(R.id.iconChooser);
		title = (EditText) findViewById(R.id.title);
		location = (EditText) findViewById(R.id.location);
		View row = findViewById(R.id.start);
		startdate = (EditText) row.findViewById(R.id.date);
		starttime = (EditText) row.findViewById(R.id.time);

		row = findViewById(R.id.end);
		enddate = (EditText) row.findViewById(R.id.date);
		endtime = (EditText) row.findViewById(R.id.time);
		allday = (CheckBox) findViewById(R.id.allday);
		allday.setOnCheckedChangeListener(new AllDayListener());

		attendeeList = (ViewGroup) findViewById(R.id.attendees);
		description = (EditText) findViewById(R.id.description);
		repetition = (Spinner) findViewById(R.id.repetition);
		reminderList = (ViewGroup) findViewById(R.id.reminders);
		availability = (Spinner) findViewById(R.id.availability);
		privacy = (Spinner) findViewById(R.id.privacy);
		// A new event hides the action bar.
		if(mMode == Mode.NEW) {
			findViewById(R.id.action_bar).setVisibility(View.GONE);
		}
		
		fixFocusColor(C.ACCENT_COLOR, title, location, description);
	}

	/**
	 * Each view gets a state list that shows the tinted patch when focused or activated and the
	 * default field otherwise; all views share one tinted drawable.
	 */
	private void fixFocusColor(int color, EditText... views) {
		Resources res = getResources();
		NinePatchDrawable original = (NinePatchDrawable) res.getDrawable(R.drawable.textfield_activated_holo_light);
		NinePatchDrawable patch = tintNinePatch(color, res, original);
		for (EditText view : views) {
			StateListDrawable bg = new StateListDrawable();
			bg.addState(new int[] { android.R.attr.state_focused }, patch);
			bg.addState(new int[] { android.R.attr.state_activated }, patch);
			bg.addState(new int[] {}, res.getDrawable(R.drawable.textfield_default_holo_light));
			view.setBackgroundDrawable(bg);
		}
	}

	/**
	 * Draws the decoded bitmap onto a mutable copy through a SRC_ATOP filter, so the color
	 * replaces the pixels but keeps their alpha; the original chunk and padding keep the
	 * stretching and text insets.
	 */
	protected NinePatchDrawable tintNinePatch(int color, Resources res, NinePatchDrawable original) {
		Rect padding = new Rect();
		original.getPadding(padding);
		Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.textfield_activated_holo_light);
		Paint p = new Paint();
		ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		p.setColorFilter(filter);
		Bitmap tinted = bmp.copy(bmp.getConfig(), true);
		Canvas canvas = new Canvas(tinted);
		canvas.drawBitmap(bmp, 0, 0, p);

		return new NinePatchDrawable(res, tinted, bmp.getNinePatchChunk(), padding, null);
	}

	/**
	 * The event is deleted and the screen closed with RESULT_OK only after OK is pressed; cancel
	 * just closes the dialog.
	 */
	public void confirmDelete(View v) {
		new AlertDialog.Builder(this).setMessage(R.string.confirmDeleteMessage)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CalendarHandler.getInstance().delete(event);
					setResult(RESULT_OK);
					finish();
				}
			})
			.setNegativeButton(android.R.string.cancel, null).show();
		
	}

	/**
	 * An "event" extra means edit mode with that event; otherwise a new event, seeded from a
	 * "DATE" extra if present, else from a "fixture" extra.
	 */
	protected Event eventFromIntent() {
		Intent intent = getIntent();
		Event e;
		if (intent.hasExtra("event")) {
			mMode = Mode.EDIT;
			e = (Event) intent.getSerializableExtra("event");
		} else {
			mMode = Mode.NEW;
			e = new Event();
			if (intent.hasExtra("DATE")) {
				ReadableInstant date = (ReadableInstant) intent.getSerializableExtra("DATE");
				e.setTimeHalfHour(date);
			}
			else if(intent.hasExtra("fixture")) {
				Fixture fixture = (Fixture) intent.getSerializableExtra("fixture");
				e.init(fixture);
			}
		}
		return e;
	}

	@Override
	public void onClick(View v) {
		// A fresh listener per tap records whether the start or the end pair is edited.
		boolean isStart = v == startdate || v == starttime;
		OnEventDateSetListener listener = new OnEventDateSetListener(isStart);
		// The picker opens at the values already edited in this session.
		LocalDateTime time = new LocalDateTime(isStart? start : end);

		if (v == startdate) {
			showDateDialog(time, listener);
		} else if (v == starttime) {
			showTimeDialog(time, listener);
		} else if (v == enddate) {
			showDateDialog(time, listener);
		} else if (v == endtime) {
			showTimeDialog(time, listener);
		}
	}

	@SuppressLint("NewApi")
	protected void showTimeDialog(LocalDateTime time, OnEventDateSetListener listener) {
		int hour = time.getHourOfDay();
		int minute = time.getMinuteOfHour();
		boolean is24HourFormat = DateFormat.is24HourFormat(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			TimePickerDialog picker = TimePickerDialog.newInstance(listener, hour, minute, is24HourFormat);
			picker.show(getFragmentManager(), "timepicker");
		} else {
			android.app.TimePickerDialog picker = new android.app.TimePickerDialog(this, listener, hour, minute, is24HourFormat);
			picker.show();
		}
	}

	@SuppressLint("NewApi")
	protected void showDateDialog(LocalDateTime time, OnEventDateSetListener listener) {
		int year = time.getYear();
		// Joda months run 1 to 12 and the dialogs take 0 to 11, e.g. May is 5 here and 4 in the
		// dialog; setDate adds the 1 back.
		int monthOfYear = time.getMonthOfYear() - 1;
		int dayOfMonth = time.getDayOfMonth();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			com.android.datetimepicker.date.DatePickerDialog datePickerDialog = com.android.datetimepicker.date.DatePickerDialog
				.newInstance(listener, year, monthOfYear, dayOfMonth);
			// Limits the years the library picker offers.
			datePickerDialog.setYearRange(1985, 2028);
			datePickerDialog.show(getFragmentManager(), "datepicker");
		} else {
			android.app.DatePickerDialog picker = new android.app.DatePickerDialog(this, listener, year, monthOfYear, dayOfMonth);
			picker.show();
		}

	}

	public void addReminderWith(Reminder r) {
		// Inflated without attaching so the row gets the list's layout params, then added; done()
		// reads each row's Reminder back.
		ReminderView row = (ReminderView) LayoutInflater.from(this).inflate(R.layout.row_reminder, reminderList, false);
		row.setDataObject(r);
		reminderList.addView(row);
		
	}

	public void addReminder(View v) {
		addReminderWith(new Reminder());
	}

	/**
	 * The picked contact comes back to onActivityResult under the ATTENDEE request code.
	 */
	public void openContactPicker(View v) {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(contactPickerIntent, C.Request.ATTENDEE);
	}
	
	public void addAttendee(String contactId) {
		// Looks up an attendee for the contact and this event; if none is found, it is only logged
		// and no row is added.
		Attendee attendee = CalendarHandler.getInstance().getAttendee(contactId, event);
		if(attendee == null) {
			Log.w(TAG, "attendee not found, id = " + contactId);
		}
		else {
			addAttendee(attendee);
		}
	}
	
	public void addAttendee(Attendee attendee) {
		View row = LayoutInflater.from(this).inflate(R.layout.row_attendee, attendeeList, false);
		((TextView) row.findViewById(R.id.attendee_name)).setText(attendee.name);
		// The tag lets done() read the attendee back from the row.
		row.setTag(R.id.attendees, attendee);
		attendeeList.addView(row);
	}
	
	public void removeReminder(View v) {
		// v is a button inside the row, so its parent is the row that is removed.
		reminderList.removeView((View) v.getParent());
	}
	
	public void removeAttendee(View v) {
		attendeeList.removeView((View) v.getParent());
	}
	
	public void cancel(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void done(View v) {
		// Copy taken before the fields are read, so a new event can be checked for changes at the
		// end.
		Event original = new Event(event);
		
		event.description = description.getText().toString();
		event.location = location.getText().toString();
		event.title = title.getText().toString();
		event.availability = availability.getSelectedItemPosition();
		// Without an occurrence, the edited times are saved directly.
		if(instance == null) {
			event.start = start;
			event.end = end;
		}
		else {
			DateTime newTime = new DateTime(start);  // next occurrence begin as provided by the user
			DateTime oldTime = new DateTime(instance.dtStart);
			oldTime = oldTime.withTime(newTime.getHourOfDay(), newTime.getMinuteOfHour(), 0, 0); // set H:mm to the same as the occurrence
			event.start = oldTime.getMillis();
			// The edited length is kept, e.g. occurrence 10:30 to 11:30 gives a series end one
			// hour after the new series start.
			long duration = end - start;
			event.end = event.start + duration;
		}
		event.allDay = isAllDay;
		// All-day events are stored as midnight boundaries in UTC; the end becomes the midnight
		// after the kept end, undoing the day taken off when loading.
		if(isAllDay) {
			event.start = midnightBefore(start);
			event.end = midnightAfter(end);
			event.timezone = "UTC";
		}
			
		// Reverses the mapping in populateViews(): position 0 gives 0, position 1 gives 2,
		// position 2 gives 3.
		int accessLevel = privacy.getSelectedItemPosition();
		if(accessLevel > 0)
			accessLevel++;
		event.accessLevel = accessLevel;
		event.rrule = Event.getRRule(repetition.getSelectedItemPosition());
		// The tag is set only after an icon is chosen, so otherwise the event's icon stays as
		// loaded.
		Object oIconSelected = icon.getTag(R.id.icon);
		if(oIconSelected instanceof Integer) {
			int iconSelected = (Integer) oIconSelected;
			if(event.iconNumber != iconSelected)
				event.iconNumber = iconSelected ;
		}
		
		HashSet<String> existingReminders = new HashSet<String>();
		// Reminders are rebuilt from the rows in list order, replacing the loaded list.
		event.reminders.clear();
		for(int i = 0; i < reminderList.getChildCount(); i++) {
			Reminder reminder = ((ReminderView)reminderList.getChildAt(i)).getDataObject();
			if(!existingReminders.contains(reminder)) {
				event.reminders.add(reminder);
			}
		}
		
		HashSet<String> existingAttendees = new HashSet<String>();
		// Attendees are rebuilt the same way; rows without an attendee tag are skipped.
		event.attendees.clear();
		for(int i = 0; i < attendeeList.getChildCount(); i++) {
		
			View attendeeView = attendeeList.getChildAt(i);
			Attendee a = (Attendee) attendeeView.getTag(R.id.attendees);
			if(a != null) {
				if(!existingAttendees.contains(a)) {
					event.attendees.add(a);
				}
			}
		}
		
		// A calendar change is also stored as the last used calendar.
		long calendarId = calendarPicker.getSelectedItemId();
		if(calendarId != event.calendarId) {
			event.calendarId = calendarId;
			App.setLastUsedCalendar(calendarId);
		}
		
		// A new event with no changes is not saved; a warning shows and the result is
		// RESULT_CANCELED. Otherwise the mode saves it and the event is returned in the result.
		if(mMode == Mode.NEW && event.sameAs(original)) {
			Toast.makeText(this, R.string.warning_empty_event, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}
		else {
			Intent intent = new Intent();
			mMode.saveEvent(event);
			intent.putExtra("event", event);
			setResult(RESULT_OK, intent);
			finish();
		}
		
	}
	
	/**
	 * Returns the UTC midnight that begins the given time's local day, e.g. any time on 3 May
	 * gives 3 May 00:00 UTC.
	 */
	private long midnightBefore(long time) {
		return new LocalDate(time).toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis();
	}
	
	/**
	 * Returns the UTC midnight after the given time's local day, e.g. any time on 3 May gives
	 * 4 May 00:00 UTC.
	 */
	private long midnightAfter(long time) {
		return new LocalDate(time).plusDays(1).toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis();
	}
	
	/**
	 * isAllDay changes only here; populateViews() sets it through allday.setChecked, which calls
	 * this listener only when the checked state changes.
	 */
	private class AllDayListener implements CompoundButton.OnCheckedChangeListener {
		
		private static final int ATTENDEE = 0;

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			starttime.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			endtime.setVisibility(isChecked ? View.GONE : View.VISIBLE);			
			isAllDay = isChecked;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled pickers change nothing.
		if(resultCode != RESULT_OK)
			return;
		
		// The icon request comes from chooseIcon(); -1 is used if no icon extra is returned. The
		// gray filter used for the unset icon is cleared.
		if(requestCode == C.Request.ICON && data != null) {
			int iconNumber = data.getIntExtra("icon", -1);
			icon.setImageResource(Utils.resourceForIcon(iconNumber));
			icon.setTag(R.id.icon, iconNumber);
			icon.setColorFilter(null);
		}
		else if(requestCode == C.Request.ATTENDEE) {
			// The last segment of the picked contact's URI is its contact id.
			String contactId = data.getData().getLastPathSegment();
			addAttendee(contactId);
		}
	}

	/**
	 * Implements both the library and the platform picker interfaces, so either dialog can report
	 * to it.
	 */
	class OnEventDateSetListener implements com.android.datetimepicker.date.DatePickerDialog.OnDateSetListener,
		android.app.DatePickerDialog.OnDateSetListener, android.app.TimePickerDialog.OnTimeSetListener, com.android.datetimepicker.time.TimePickerDialog.OnTimeSetListener {

		boolean mIsStartDate;

		OnEventDateSetListener(boolean isStartDate) {
			mIsStartDate = isStartDate;
		}

		/**
		 * Sets the date and keeps the time of day. A new start moves the end by the same amount,
		 * e.g. 9:00 to 10:00 moved a day later ends a day later at 10:00; a negative length
		 * becomes 0, so the end equals the start.
		 */
		private void setDate(int year, int month, int day) {
			MutableDateTime time = new MutableDateTime(mIsStartDate ? start : end);
			time.setYear(year);
			time.setMonthOfYear(month+1);
			time.setDayOfMonth(day);
			long millis = time.getMillis();
			if (mIsStartDate) {
				long duration = end - start;
				start = millis;
				end = start + (duration > 0 ? duration : 0);
				showDate(start, startdate);
			} else {
				// A new end is taken as given, without being checked against the start.
				end = millis;
			}
			// The end field is refreshed in both branches, since moving the start also moves the
			// end.
			showDate(end, enddate);
		}

		/**
		 * Sets hour and minute on the date already chosen and keeps the length the same way as
		 * setDate().
		 */
		private void setTime(int hour, int minute) {
			MutableDateTime time = new MutableDateTime(mIsStartDate ? start : end);
			time.setHourOfDay(hour);
			time.setMinuteOfHour(minute);
			long millis = time.getMillis();
			if (mIsStartDate) {
				long duration = end - start;
				start = millis;
				end = start + (duration > 0 ? duration : 0);
				showTime(start, starttime);
			} else {
				end = millis;
			}
			showTime(end, endtime);
		}

		@Override
		public void onDateSet(com.android.datetimepicker.date.DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
			setDate(year, monthOfYear, dayOfMonth);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			setDate(year, monthOfYear, dayOfMonth);
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			setTime(hourOfDay, minute);
		}

		@Override
		public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
			setTime(hourOfDay, minute);
		}
	}
	
	/**
	 * Each mode supplies the dialog title and how done() saves the event.
	 */
	enum Mode {
		NEW(R.string.add_event_title) {
			@Override
			public void saveEvent(Event event) {
				CalendarHandler.getInstance().createEvent(event);
			}
		},
		EDIT(R.string.editevent) {
			@Override
			public void saveEvent(Event event) {
				CalendarHandler.getInstance().updateEvent(event);
			}
		};
		
		public final int mTitleId;

		Mode(int titleId) {
			mTitleId = titleId;
		}

		public abstract void saveEvent(Event event);

	}
	
	private ReminderReceiver mReminderReceiver = new ReminderReceiver() {

		@Override
		public void onStopReceiveReminders() {

		}

		@Override
		public void onStartReceiveReminders() {
			// Clearing on start keeps rows from being doubled when the list is loaded again.
			reminderList.removeAllViews();
		}

		@Override
		public void onReceiveReminder(Reminder r) {
			addReminderWith(r);
		}	
	};
	
	private AttendeeReceiver mGuestReceiver = new AttendeeReceiver() {

		@Override
		public void onStopReceiveAttendees() {

		}

		@Override
		public void onStartReceiveAttendees() {
			// Clears the guest rows before the loaded attendees are added.
			attendeeList.removeAllViews();
		}

		@Override
		public void onReceiveAttendee(Attendee a) {
			addAttendee(a);
		}	
	};

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Stays null for an unknown loader id.
		Loader<Cursor> cl = null;
		
		String eventId = args.getString("event_id");
		
		if(id == LOADER_INSTANCE) {
			long begin = args.getLong("begin");
			long end = args.getLong("end");
			// Begin and end are appended as path segments, and the rows are filtered to this event
			// id.
			Uri uri = Instance.getUri().buildUpon().appendPath(String.valueOf(begin)).appendPath(String.valueOf(end)).build();
			cl = new CursorLoader(this, uri, Instance.FIELDS,
				Instance.FIELDS[Instance.Index.EVENT_ID.ordinal()] + "=?",
				new String[] {eventId}, null);
		}
		else if(id == LOADER_EVENT) {
			// The event id is appended to the event URI, so the query returns at most that event.
			Uri uri = Uri.withAppendedPath(Event.URI, eventId);
			cl = new CursorLoader(this, uri, Event.FIELDS,
				null, null, null);
		}
		
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Views are built only after loading finishes because populateViews() needs event.
		if(loader.getId() == LOADER_INSTANCE) {
			// Only the first matching row is used.
			if(cursor.moveToFirst()) {
				instance = new Instance(cursor);
				event = Event.fromInstance(instance);
				// An instance holds neither the description nor the privacy, so both come from the
				// series itself.
				Event series = CalendarHandler.getInstance().getEvent(instance);
				event.description = series.description;
				event.accessLevel = series.accessLevel;
				mMode = Mode.EDIT;
				// Reports the edit screen to analytics; the new-event path below reports
				// "event_new".
				EasyTracker.getInstance(this.getApplicationContext()).send(MapBuilder.createAppView().set("&cd", "event_edit").build());
				
				
			}
			else {
				// No occurrence matched, e.g. it was deleted, so the screen creates a new event, as
				// for an event id with no row.
				event = new Event();
				mMode = Mode.NEW;
			}
			// Closed here because nothing is read from the cursor after this.
			cursor.close();
			initViews();
			populateViews();
		}
		else if(loader.getId() == LOADER_EVENT) {
			if(cursor.moveToFirst()) {
				event = new Event(cursor);
				mMode = Mode.EDIT;
				EasyTracker.getInstance(this.getApplicationContext()).send(MapBuilder.createAppView().set("&cd", "event_edit").build());
			}
			else {
				event = new Event();
				mMode = Mode.NEW;
				EasyTracker.getInstance(this.getApplicationContext()).send(MapBuilder.createAppView().set("&cd", "event_new").build());
				// A "DATE" extra seeds the new event's time.
				if (getIntent().hasExtra("DATE")) {
					ReadableInstant date = (ReadableInstant) getIntent().getSerializableExtra("DATE");
					event.setTimeHalfHour(date);
				}
			}
			cursor.close();
			
			initViews();
			populateViews();
		}
	}

	/**
	 * Nothing keeps the cursor after loading, so there is nothing to release.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}


	
}
