/*
 * Shows a month calendar as a pager of month pages in portrait orientation; in other orientations
 * only the layout is set. After the first layout pass, the weekday labels get two-letter names and
 * their heights are stored. The pager then gets its adapter and opens the current month. Each
 * layout of the weekday ribbon adds horizontal grid lines at the tops of the Tuesday to Sunday
 * labels.
 */
package com.meldaren.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldaren.C;
import com.meldaren.R;
import com.meldaren.fragment.MonthViewFragment;
import com.meldaren.util.Utils;
import com.meldaren.view.LinearLayoutWithLayoutListener;

import org.joda.time.DateTime;

public class AgendaMonthActivity extends BetterWallpaperActivity {
	private FrameLayout grid;
	private LinearLayoutWithLayoutListener weeklist;
	/**
	 * Heights of the seven weekday labels, Monday first. All are zero until the posted runnable
	 * measures them, and getItemHeights returns this same array.
	 */
	private int[] itemHeights = new int[7];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agenda_month_activity);

		grid = (FrameLayout) findViewById(R.id.grid_container);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			final ViewPager pager = (ViewPager) findViewById(R.id.pager);
			pager.post(new Runnable() {
				@Override
				public void run() {
					final int[] ids = new int[] {R.id._monday, R.id._tuesday, R.id._wednesday, R.id._thursday, 
							R.id._friday, R.id._saturday, R.id._sunday};
					DateTime dt = DateTime.now();
					for (int i=0; i<7; i++) {
						TextView tv = (TextView) findViewById(ids[i]);
						itemHeights[i] = tv.getHeight();
						// Joda numbers weekdays from 1 for Monday to 7 for Sunday, matching the
						// order of ids.
						tv.setText(Utils.twoLetterDayName(AgendaMonthActivity.this, 
										dt.withDayOfWeek(i+1).dayOfWeek()));
					}
					// The adapter is set only after the heights are stored, so no page is created
					// before the measurements exist.
					pager.setAdapter(new MonthViewFragmentAdapter(getSupportFragmentManager()));
					pager.setCurrentItem(24);
				}
			});
			weeklist = (LinearLayoutWithLayoutListener) findViewById(R.id.weekdayribbon);
			weeklist.setOnLayoutListener(new LinearLayoutWithLayoutListener.OnLayoutChangedListener() {
				@Override
				public void onLayoutChanged(int width, int height) {
					placeGridLines(R.id._tuesday, R.id._wednesday, R.id._thursday, 
							R.id._friday, R.id._saturday, R.id._sunday);
				}
			});
		}
	}
	
	protected void placeGridLines(int ...ids) {
		for (int id: ids) {
			View v = findViewById(id);
			// A label's top is relative to the ribbon, so the ribbon's own top is added to place
			// the line on the grid's vertical scale.
			int top = v.getTop() + weeklist.getTop();
			placeGridLine(top);
		}
	}
	
	private void placeGridLine(int y) {
		View line = LayoutInflater.from(this).inflate(R.layout.grid_line_h, grid, false);
		Utils.setViewY(line, y);
		grid.addView(line);
	}



	@Override
	protected void onResume() {
		super.onResume();
		sendScreen("monthly_calendar");
	}

	public class MonthViewFragmentAdapter extends FragmentStatePagerAdapter {
		public MonthViewFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 48;
		}

		@Override
		public Fragment getItem(int position) {
			// position 24 is the current month
			DateTime today = new DateTime().withTimeAtStartOfDay();
			// Position 24 maps to this month, 0 to 24 months back and 47 to 23 months ahead.
			// plusMonths keeps a valid day (31 January plus one month gives the last day of
			// February) before withDayOfMonth(1) moves to the first.
			DateTime thisMonth = today.plusMonths(position-24);
			return MonthViewFragment.create(thisMonth.withDayOfMonth(1));
		}
	}

	@Override
	public int getMenuButtonId() {
		return R.id.menu_calendar_month;
	}

	public void addEvent(View v) {
		Intent i = new Intent(this, AddEventActivity.class);
		startActivityForResult(i, C.Request.ADD_EVENT);
	}

	public int[] getItemHeights() {
		return itemHeights;
	}
}
