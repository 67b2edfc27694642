/*
 * Lists one day's entries: calendar instances from CalendarHandler plus Database fixtures wrapped
 * as Instance objects, sorted together by Instance.COMPARATOR. setDate loads the list, and the
 * overridden notifyDataSetChanged reloads it from both sources before redrawing, while
 * notifyDataSetChangedSoft only redraws. getView keeps a ViewHolder in each row's tag and fills it
 * from the fixture when the instance carries one, else from the instance. For instances, an
 * AlarmCountReceiver later shows the alarm icon once CalendarHandler reports the reminder count.
 */
package com.meldaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldaren.C;
import com.meldaren.Database;
import com.meldaren.R;
import com.meldaren.handler.CalendarHandler;
import com.meldaren.handler.CountReceiver;
import com.meldaren.object.Fixture;
import com.meldaren.object.Instance;
import com.meldaren.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class EventsAdapter extends BaseAdapter {

	public class ViewHolder {
		ImageView iconView;
		TextView titleView;
		TextView locationView;
		TextView dateView;
		ImageView alarmView;
		ImageView repeatsView;
		public Instance instance;
		String format = "HH:mm";

		/**
		 * Times are clipped to the adapter's date: a start before its midnight shows "...", an end
		 * after the next midnight shows "...", and both together show the all-day text. For the
		 * 5th, 22:00 on the 4th to 09:00 gives "... - 09:00", and an end at exactly midnight of
		 * the 6th is not after it, so it shows "00:00".
		 */
		protected void displayTime(long begin, long end) {
			DateTime startTime = new DateTime(begin);
			DateTime endTime = new DateTime(end);
			String startTimeString = startTime.toString(format);
			String endTimeString = endTime.toString(format);
			DateTime startofDay = new LocalDate(date).toDateTimeAtStartOfDay();
			if (startTime.isBefore(startofDay)) {
				startTimeString = "...";
			}
			DateTime nextDayStartOfDay = startofDay.plusDays(1);
			if (endTime.isAfter(nextDayStartOfDay)) {
				endTimeString = "...";
				if (startTimeString.equals("...")) {
					dateView.setText(R.string.all_day);
					return;
				}
			}
			dateView.setText(startTimeString + " - " + endTimeString);
		}

		public void populateEventView(Instance instance) {
			titleView.setText(instance.title);
			locationView.setText(instance.location);
			// Icon cleared and both markers hidden first, as the view may be recycled from another
			// row.
			iconView.setImageResource(0);
			displayTime(instance.begin, instance.end);
			repeatsView.setVisibility(View.INVISIBLE);
			alarmView.setVisibility(View.INVISIBLE);

			int iconResource = Utils.resourceForIcon(instance.icon);
			if (iconResource > 0) {
				iconView.setImageResource(iconResource);
				// Drops the grey filter a recycled row may still carry from the default icon
				// below.
				iconView.setColorFilter(null);
			} else {
				// defaultIcon is static and set in the constructor, so it holds the value looked
				// up by the last adapter built.
				iconView.setImageResource(defaultIcon);
				iconView.setColorFilter(0xFF707070);
			}

			if (instance.allDay) {
				dateView.setText(R.string.all_day);
			} else {
				displayTime(instance.begin, instance.end);
			}
			repeatsView.setVisibility(instance.isRecurring() ? View.VISIBLE
					: View.INVISIBLE);
			alarmView.setVisibility	(View.INVISIBLE);
			// The alarm stays hidden until the count arrives; the receiver keeps only this row's
			// ImageView.
			calendarHandler.getReminderCountAsync(instance.eventId,
					new AlarmCountReceiver(alarmView));
		}

		public void populateEventView(Fixture fixture) {
			titleView.setText(fixture.summary);
			// Fixtures put their category in the location field, always show the default match
			// icon and the alarm icon, and have no all-day case.
			locationView.setText(fixture.category);
			iconView.setImageResource(Utils
					.resourceForIcon(C.DEFAULT_MATCH_ICON));
			iconView.setColorFilter(null);
			dateView.setText(fixture.getStartDate().toString(format) + " - "
					+ fixture.getEndDate().toString(format));
			repeatsView.setVisibility(View.INVISIBLE);
			alarmView.setVisibility	(View.VISIBLE);
		}

		private String getTimeString(long millis) {
			return new DateTime(millis).toString(format);
		}
	}

	private List<Instance> instances;
	private CalendarHandler calendarHandler;
	private Context context;
	private LayoutInflater inflater;
	private DateTime date;

	private static int defaultIcon;

	public EventsAdapter(Context context) {
		this.context = context;
		calendarHandler = CalendarHandler.getInstance();
		inflater = LayoutInflater.from(context);
		defaultIcon = Utils.resourceForIcon(context.getResources().getInteger(
				R.integer.default_icon_not_set));

		setDate(null);
	}

	public void setDate(DateTime date) {
		this.date = date;
		if (this.date == null) {
			instances = new ArrayList<>();
		} else {
			instances = calendarHandler.getEvents(date);
			// Fixtures are appended after the calendar events and the whole list is then sorted,
			// so row order comes from the comparator, not from either source.
			List<Fixture> fixtures = Database.getInstance(context).getEvents(this.date);
			for (Fixture f: fixtures) {
				instances.add(new Instance(f));
			}
			Collections.sort(instances, Instance.COMPARATOR);
		}
	}

	public DateTime getDate() {
		return date;
	}

	@Override
	public int getCount() {
		return instances.size();
	}

	@Override
	public Instance getItem(int position) {
		return instances.get(position);
	}

	@Override
	public long getItemId(int position) {
		Instance instance = getItem(position);
		return instance != null ? instance.eventId : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder v;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_event, null);
			v = new ViewHolder();
			v.iconView = (ImageView) convertView.findViewById(R.id.icon);
			v.dateView = (TextView) convertView
					.findViewById(R.id.date_start_till_end);
			v.locationView = (TextView) convertView
					.findViewById(R.id.location);
			v.titleView = (TextView) convertView.findViewById(R.id.title);
			v.alarmView = (ImageView) convertView.findViewById(R.id.alarm);
			v.repeatsView = (ImageView) convertView.findViewById(R.id.repeats);
			convertView.setTag(v);
		} else {
			v = (ViewHolder) convertView.getTag();
			v.instance = null;
		}
		Instance instance = getItem(position);
		v.instance = instance;
		// A non-null fixture marks a row wrapped in setDate, which gets the fixture layout of the
		// holder instead of the calendar one.
		if (instance.fixture != null) {
			v.populateEventView(instance.fixture);
		} else {
			v.populateEventView(instance);
		}
		return convertView;
	}

	public class AlarmCountReceiver implements CountReceiver {
		View view;

		public AlarmCountReceiver(ImageView alarmView) {
			this.view = alarmView;
		}

		@Override
		public void onReceiveCount(int count) {
			// Any count above zero shows the alarm icon.
			view.setVisibility((count == 0) ? View.INVISIBLE : View.VISIBLE);
		}

		@Override
		public DateTime getDate() {
			return null;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Every full notify queries CalendarHandler and Database again for the current date; with
		// a null date the list is just reset to empty.
		setDate(date);
		super.notifyDataSetChanged();
	}

	public void notifyDataSetChangedSoft() {
		// Redraws from the list already held, without reloading.
		super.notifyDataSetChanged();
	}
	
}
