/*
 * Shows an array of Calendar objects in a list or spinner through a caller-given layout that must
 * contain title and checkbox views. The main view shows each display name and ticks the box from
 * the visible flag, hiding it when hideCheckBox is set. Drop-down rows always hide the box and use
 * white text on the spinner_dropdown background. findPositionOf maps a calendar id back to its
 * position.
 */
package com.meldaren.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.meldaren.R;
import com.meldaren.object.Calendar;

public class CalendarsAdapter extends BaseAdapter implements SpinnerAdapter {

	private Context context;
	private LayoutInflater inflater;
	private Calendar[] calendars;
	private int layoutId;
	private boolean hideCheckBox;
	
	public CalendarsAdapter(Context context, Calendar[] calendars, boolean hideCheckBox, int layoutId) {
		this.context = context;
		this.hideCheckBox = hideCheckBox;
		inflater = LayoutInflater.from(context);
		this.calendars = calendars;
		this.layoutId = layoutId;
	}
	
	@Override
	public int getCount() {
		return calendars.length;
	}

	@Override
	public Calendar getItem(int position) {
		// Out-of-range positions give null, and getItemId then returns 0.
		if (position>=0 && position < calendars.length) {
			return calendars[position];
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		Calendar calendar = getItem(position);
		return calendar == null ? 0 : calendar.id;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, null);
		}
		Calendar cal = getItem(position);
		((TextView)convertView.findViewById(R.id.title)).setText(cal.displayName);
		
		CheckBox b = (CheckBox)convertView.findViewById(R.id.checkbox);
		b.setChecked(cal.visible);
		if (hideCheckBox) {
			b.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, null);
		}
		// Set on every bind, so a recycled view also gets the drop-down background.
		convertView.setBackgroundResource(R.drawable.spinner_dropdown);
		
		Calendar cal = getItem(position);
		TextView textView = (TextView)convertView.findViewById(R.id.title);
		textView.setText(cal.displayName);	
		textView.setTextColor(Color.WHITE);
		convertView.findViewById(R.id.checkbox).setVisibility(View.GONE);
		return convertView;
	}
	
	public int findPositionOf(long calendarId) {
		int position = 0;
		for (Calendar calendar : calendars) {
			if (calendar.id == calendarId) {
				return position;
			}
			position++;
		}
		// An unknown id also returns 0, so it cannot be told apart from a match at the first
		// position and selects the first calendar.
		return 0;
	}

}
