/*
 * Supplies a 42-cell month grid of dates, each drawn as a TextView with its day number and styled
 * by whether it is today, in the shown month or in a neighbouring month. getItemId reorders cell
 * positions into day offsets, and getItem counts those offsets from startOfMonth. getView then
 * adds a dot when Database reports events for the date or its key is in the list passed to
 * setDaysWithEventsList.
 */
package com.meldaren.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldaren.App;
import com.meldaren.Database;
import com.meldaren.R;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AgendaMonthViewAdapter extends BaseAdapter {

	private final DateTime startOfMonth;
	private Context context;
	private LayoutInflater inflater;
	private int firstDayOffset;
	private long todayMillis;
	private int[] itemHeights;
	private ArrayList<String> daysWithEventsList; // "yyyy-MM-dd" representations of dates
	private DateTimeFormatter dateTimeFormatter;

	/**
	 * itemHeights is indexed by position / 6, which runs 0 to 6 over the 42 cells, so it needs at
	 * least seven entries.
	 */
	public AgendaMonthViewAdapter(Context context, DateTime startOfMonth, int[] itemHeights) {
		this.context = context;
		this.startOfMonth = startOfMonth;
		this.itemHeights = itemHeights;
		this.inflater = LayoutInflater.from(context);
		// Joda numbers Monday 1 to Sunday 7, so this gives 0 to 6 leading cells before the 1st; a
		// month starting on Wednesday gets 2.
		this.firstDayOffset = startOfMonth.getDayOfWeek() - DateTimeConstants.MONDAY;
		// getView compares this by exact millis, so today is flagged only when startOfMonth sits
		// at the start of a day, since getItem keeps its time of day.
		this.todayMillis = DateTime.now().withTimeAtStartOfDay().getMillis();
		dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
	}

	@Override
	public int getCount() {
		return 42;
	}

	@Override
	public DateTime getItem(int position) {
		// compute the date of this item by int offset
		int day = (int) getItemId(position) - firstDayOffset;
		// With firstDayOffset 2, position 0 gives id 0 and day -2, two days before the 1st, while
		// position 1 gives id 7 and day 5.
		return startOfMonth.plusDays(day);
	}

	@Override
	public long getItemId(int position) {
		// switch columns/rows: grid is filled column wise, but date should be
		// displayed row wise
		int horizontalPos = (position % 6) * 7;
		// Positions 0 to 5 give 0, 7, 14, 21, 28 and 35, and position 6 gives 1, so each run of
		// six positions is one weekday stepping a week at a time.
		return horizontalPos + (position / 6);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.date_grid_item, null);
		}
		// Set on every call, so a recycled view takes the height of the row it lands in.
		convertView.setMinimumHeight(itemHeights[position / 6]);
		DateTime date = getItem(position);
		String dateKey = dateTimeFormatter.print(date);
		boolean today = (date.getMillis() == todayMillis);
		boolean thisMonth = ((date.getMonthOfYear() == startOfMonth
				.getMonthOfYear()) && date.getYear() == startOfMonth.getYear());

		Resources resources = context.getResources();
		GradientDrawable dotResource = (GradientDrawable) resources
				.getDrawable(R.drawable.month_grid_dot);
		// Only this first dot is coloured; today and out-of-month cells swap in
		// month_grid_dot_other below, which is not recoloured here.
		dotResource.setColor(App.getColorcode());

		TextView text = (TextView) convertView;
		if (today) {
			text.setBackgroundColor(App.getColorcode());
			text.setTextColor(Color.WHITE);
			dotResource = (GradientDrawable) resources
					.getDrawable(R.drawable.month_grid_dot_other);
		} else if (thisMonth) {
			text.setBackgroundColor(Color.argb(200, 255, 255, 255));
			text.setTextColor(Color.BLACK);
		} else {
			text.setBackgroundColor(Color.TRANSPARENT);
			text.setTextColor(Color.WHITE);
			dotResource = (GradientDrawable) resources
					.getDrawable(R.drawable.month_grid_dot_other);
		}

		Database database = Database.getInstance(context);
		// The database is asked on every bind and the list can only add days; a null list leaves
		// the database as the sole source.
		if ((database.getEventCount(date) > 0)
				|| ((daysWithEventsList != null) && daysWithEventsList
				.contains(dateKey))) {
			text.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					dotResource);
		} else {
			// Resource id 0 means no drawable, which clears a dot left on a recycled cell.
			text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		text.setText(date.toString("d", Locale.getDefault()));
		return convertView;
	}

	public void setDaysWithEventsList(ArrayList<String> daysWithEventsList) {
		this.daysWithEventsList = daysWithEventsList;
		notifyDataSetChanged();
	}

}
