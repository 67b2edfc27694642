/*
 * Backs a long list of days centred on today, each row a DayRibbonView told its date, whether it
 * is today and whether it matches the selected date. The colours and badge drawable are static, so
 * each new adapter overwrites them for every reader of the class. Row height comes from
 * setItemHeight.
 */
package com.meldaren.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meldaren.App;
import com.meldaren.R;
import com.meldaren.handler.CalendarHandler;
import com.meldaren.util.Utils;
import com.meldaren.view.DayRibbonView;

import org.joda.time.DateTime;

public class DaysAdapter extends BaseAdapter {
	
	public static final int DATE_WINDOW = 730;

	public static LayerDrawable sBadgeDrawable;
	public static int sBgColor;
	public static int sAccentColor;
	public static int sTextColor;
	private LayoutInflater inflater;
	private Context context;
	private CalendarHandler calendarHandler;
	private int itemHeight;

	private DateTime selectedDate;

	public DaysAdapter(Context context) {
		this.context = context;
		sBgColor = context.getResources().getColor(R.color.transparent_black);
		sAccentColor = App.getColorcode();
		sTextColor = context.getResources().getColor(R.color.white);

		inflater = LayoutInflater.from(context);
		calendarHandler = CalendarHandler.getInstance();

		sBadgeDrawable = (LayerDrawable) context.getResources().getDrawable(R.drawable.day_badge_bg);
		fixBadgeAccentColor();
	}

	private void fixBadgeAccentColor() {
		// mutate gives this drawable its own state, so recolouring it leaves the copy other users
		// load from the same resource unchanged.
		sBadgeDrawable = (LayerDrawable) sBadgeDrawable.mutate();
		// The last layer is taken as the badge and put back under the accent id, so the layer list
		// needs the accent layer last and as a GradientDrawable.
		int badgeIndex = sBadgeDrawable.getNumberOfLayers() - 1;
		GradientDrawable badge = (GradientDrawable) sBadgeDrawable.getDrawable(badgeIndex);
		GradientDrawable mutable = (GradientDrawable) badge.mutate();
		mutable.setColor(sAccentColor);
		sBadgeDrawable.setDrawableByLayerId(R.id.accent, mutable);
	}

	public void setSelectedDate(DateTime date) {
		if (date == null) {
			this.selectedDate = null;
		} else {
			// Cut to midnight so the stored value does not carry the caller's time of day; null
			// clears the selection.
			this.selectedDate = date.withTimeAtStartOfDay();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// 730 days each side of today gives 1461 rows.
		return DATE_WINDOW * 2 + 1;
	}

	@Override
	public DateTime getItem(int position) {
		// Recomputed from the current time on each call, so after midnight every position moves a
		// day on; position 0 is 730 days ago and position 730 is today.
		return DateTime.now().withTimeAtStartOfDay().plusDays((int) getItemId(position));
	}

	@Override
	public long getItemId(int position) {
		// Signed day offset from today, -730 to 730; getView treats 0 as today.
		return position - DATE_WINDOW;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DateTime date = getItem(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_date_list, null);
		}
		DayRibbonView v = (DayRibbonView) convertView;
		v.setDay(date, getItemId(position) == 0, selectedDate != null && Utils.isSameDay(date, selectedDate));
		// Stays 0 until setItemHeight is called.
		convertView.setMinimumHeight(itemHeight);
		return convertView;
	}

	public void setItemHeight(int itemHeight) {
		this.itemHeight = itemHeight;
		notifyDataSetChanged();
	}

	public int getItemHeight() {
		return itemHeight;
	}
}
