/*
 * Shows a daily agenda: in portrait, a scrolling list of days beside the events of the selected
 * day. A layout without the event list is treated as landscape, and then no lists or ribbons are
 * set up. The starting date comes from saved state, then the DATE extra, then today. Every
 * selection goes through setDate, which clears the selection when the same day is chosen twice.
 * Two today ribbons, pinned at the top and bottom, appear while today's row is scrolled out of
 * view and select today when tapped. Wallpaper broadcasts and OK results from add or edit screens
 * refresh the adapters and ribbons.
 */
package com.meldaren.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldaren.C;
import com.meldaren.Debug;
import com.meldaren.R;
import com.meldaren.adapter.DaysAdapter;
import com.meldaren.adapter.EventsAdapter;
import com.meldaren.object.Instance;
import com.meldaren.service.UpdateIntentService;
import com.meldaren.util.Utils;
import com.meldaren.view.DayRibbonView;
import com.meldaren.view.ListViewWithLayoutListener;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;

public class AgendaDayActivity extends BetterWallpaperActivity 
								implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	private static final String TAG = "AgendaDayActivity";
	private ListViewWithLayoutListener dayListView;
	private ListView eventListView;
	private TextView dayTitle;
	private TextView daySubTitle;
	/**
	 * True when the layout has no event list; initLists, initTodayViews, setDate, onScroll and the
	 * wallpaper receiver then skip their view work.
	 */
	private boolean isLandscapeMode;
	private DaysAdapter daysAdapter;
	private EventsAdapter eventsAdapter;
	private DayRibbonView todayTop;
	private DayRibbonView todayBottom;
	private DateTime today;
	/**
	 * Null while no day is selected; saved under the DATE state key.
	 */
	private DateTime currentSelectedDate;
	private BroadcastReceiver wallpaperReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.agenda_day_activity);

		today = DateTime.now();

		// initViews must run first because it sets isLandscapeMode, which the following init
		// methods check.
		initViews();
		initTodayViews();
		initLists();
		initWallpaperReceiver();

		// Saved state takes precedence over the DATE intent extra, and today is used when neither
		// is present.
		DateTime date = today;
		if (savedInstanceState != null) {
			date = (DateTime) savedInstanceState.getSerializable("DATE");
		} else if (getIntent().hasExtra("DATE")) {
			date = (DateTime) getIntent().getSerializableExtra("DATE");
		}
		setDate(date);

		UpdateIntentService.startUpdate(this, UpdateIntentService.UPDATE.ALL);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The position extra opens that event on first display and is then removed from the
		// intent, so it is not acted on again.
		if (!isLandscapeMode && getIntent().getExtras() != null && getIntent().getExtras().containsKey("position")) {
			int pos = getIntent().getExtras().getInt("position", 0);
			openEvent(pos);
			getIntent().removeExtra("position");
		}
		if (getIntent().getBooleanExtra("start_with_wallpaper", false)) {
			// Posted on the window, which landscape mode has too.
			getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					showFullWallpaper(true);
					showInfo(true);
				}
			});
			getIntent().removeExtra("start_with_wallpaper");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		sendScreen("daily_calendar");
	}

	protected void initLists() {
		if (!isLandscapeMode) {
			eventsAdapter = new EventsAdapter(this);
			daysAdapter = new DaysAdapter(this);
			dayListView.setOnItemClickListener(this);
			dayListView.setOnLayoutListener(new ListViewWithLayoutListener.OnLayoutChangedListener() {
				@Override
				public void onLayoutChanged(int width, int height) {
					// Seven rows fill the list height, so a 1400 px list gives 200 px day rows,
					// and both ribbons get the same height.
					int itemHeight = height/7;
					daysAdapter.setItemHeight(itemHeight);
					if (todayTop != null) {
						AgendaDayActivity.this.todayTop.setVisibility(View.INVISIBLE);
						AgendaDayActivity.this.todayBottom.setVisibility(View.INVISIBLE);
						Utils.setViewHeight(todayTop, itemHeight);
						Utils.setViewHeight(todayBottom, itemHeight);
						Utils.setGravityBottom(todayBottom);
						
						dayListView.post(new Runnable() {
							@Override
							public void run() {
								AgendaDayActivity.this.todayTop.setVisibility(View.VISIBLE);
								AgendaDayActivity.this.todayBottom.setVisibility(View.VISIBLE);
								AgendaDayActivity.this.dayListView.requestLayout();
							}
						});
					}
					DateTime firstDay = daysAdapter.getItem(0);
					// The selected day's row index is its whole-day distance from the adapter's
					// first item, so after every layout change the list puts that row at the top.
					long pos = new Duration(firstDay, currentSelectedDate).getStandardDays();
					dayListView.setSelectionFromTop((int) pos, 0);
				}
			});

			dayListView.setAdapter(daysAdapter);
			dayListView.setOnScrollListener(this);
			dayListView.setSelection(DaysAdapter.DATE_WINDOW);

			eventListView.setFadingEdgeLength(getResources().getDimensionPixelSize(R.dimen.listFadingEdge));
			eventListView.setVerticalFadingEdgeEnabled(true);
			eventListView.setHeaderDividersEnabled(true);
			eventListView.setAdapter(eventsAdapter);
			eventListView.setOnItemClickListener(this);
		}
	}

	protected void initViews() {
		dayListView = (ListViewWithLayoutListener) findViewById(R.id.daylistview);
		dayTitle = (TextView) findViewById(R.id.daytitle);
		daySubTitle = (TextView) findViewById(R.id.daysubtitle);
		todayTop = (DayRibbonView) findViewById(R.id.today_top);
		todayBottom = (DayRibbonView) findViewById(R.id.today_bottom);
		eventListView = (ListView) findViewById(R.id.eventlist);
		isLandscapeMode = (eventListView == null);
	}

	protected void initTodayViews() {
		if (!isLandscapeMode) {
			todayTop.setVisibility(View.GONE);
			todayTop.setOnClickListener(this);
			todayBottom.setVisibility(View.GONE);
			todayBottom.setOnClickListener(this);
			todayTop.setDay(today, true, true);
			todayBottom.setDay(today, true, true);
		}
	}
	
	protected void initWallpaperReceiver() {
		wallpaperReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Debug.print("Wallpapers loaded intent!");
				if (!isLandscapeMode) {
					daysAdapter.notifyDataSetChanged();
					// Today counts as selected only when the selected date falls on the same
					// calendar day; a null selection leaves it unselected.
					boolean todaySelected = currentSelectedDate != null
							&& today.withTimeAtStartOfDay().equals(currentSelectedDate.withTimeAtStartOfDay());
					todayTop.setDay(today, true, todaySelected);
					todayBottom.setDay(today, true, todaySelected);
				}
			}
		};
		registerReceiver(wallpaperReceiver, new IntentFilter("WALLPAPERS_LOADED"));
	}

	@Override
	public int getMenuButtonId() {
		return R.id.menu_calendar_day;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (wallpaperReceiver != null) unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (!isLandscapeMode) {
			// show the today ribbons while today's row (position 730) is scrolled out of view
			if (firstVisibleItem+1 > DaysAdapter.DATE_WINDOW) { 
				todayTop.setVisibility(View.VISIBLE);
			} else {
				todayTop.setVisibility(View.GONE);
			}
			// The bottom ribbon shows while the last visible index is at most DATE_WINDOW; with
			// eight rows visible, that holds while firstVisibleItem is at most DATE_WINDOW minus
			// 7.
			if (firstVisibleItem+visibleItemCount-2 < DaysAdapter.DATE_WINDOW) { 
				todayBottom.setVisibility(View.VISIBLE);
			} else {
				todayBottom.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Selecting the day that is already selected clears the selection: the event list gets a null
	 * date, the titles are emptied and no day is marked.
	 */
	private void setDate(DateTime date) {
		boolean unselectDate = Utils.isSameDay(date, currentSelectedDate);
		boolean isToday = Utils.isSameDay(DateTime.now(), date);
		if (!isLandscapeMode) {
			if (!unselectDate) {
				eventsAdapter.setDate(date);
				dayTitle.setText(date.toString(DateTimeFormat.forPattern("d MMMM y")));
				String weekPattern = getString(R.string.week_header);
				daySubTitle.setText(date.toString(DateTimeFormat.forPattern("'"+weekPattern+"' w")));
			} else {
				eventsAdapter.setDate(null);
				dayTitle.setText("");
				daySubTitle.setText("");
			}
			eventsAdapter.notifyDataSetChangedSoft();
			
			if (daysAdapter!=null) {
				daysAdapter.setSelectedDate(unselectDate?null:date);
				DateTime firstDay = daysAdapter.getItem(0);
				// The scroll target is the number of whole 24-hour periods from the first listed
				// day. A first day at midnight and a date ten days later at 15:00 give position
				// 10.
				long pos = new Duration(firstDay, date).getStandardDays();
				dayListView.smoothScrollToPosition((int) pos);
			}
			// The today ribbons are highlighted only when today is the date being selected, not
			// when it is being cleared.
			todayTop.setDay(today, true, isToday && !unselectDate);
			todayBottom.setDay(today, true, !unselectDate && isToday);
		}
		if (unselectDate) {
			currentSelectedDate = null;
		} else {
			currentSelectedDate = date;
		}
	}
	
	private void openEvent(int pos) {
		Instance instance = eventsAdapter.getItem(pos);
		// Instances with a fixture open nothing; for recurring ones the edit intent also carries
		// that occurrence's begin and end.
		if (instance.fixture == null) {
			Intent i;
			if (instance.isRecurring()) {
				i = AddEventActivity.getEditIntent(this, instance.eventId, instance.begin, instance.end);
			} else {
				i = AddEventActivity.getEditIntent(this, instance.eventId);
			}
			startActivityForResult(i, C.Request.EDIT_EVENT);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> list, View clickedView, int pos, long id) {
		if (clickedView instanceof DayRibbonView) {
			// A day row's id is taken as a day offset from today, keeping the current time of day;
			// any other clicked row is an event, opened by its position.
			setDate(new LocalDate().toDateTimeAtCurrentTime().plusDays((int) id));
		} else {
			openEvent(pos);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (todayTop == v || todayBottom == v) {
			// Both ribbons select the current moment, and through setDate this clears the
			// selection when today is already selected.
			setDate(DateTime.now());
		} else {
			super.onClick(v);
		}
	}
	
	public void addEvent(View v) {
		Intent i = new Intent(this, AddEventActivity.class);
		if (currentSelectedDate != today) {
			MutableDateTime momentWanted = new MutableDateTime(currentSelectedDate);
			momentWanted.setHourOfDay(12);
			i.putExtra("DATE", momentWanted);
		}
		startActivityForResult(i, C.Request.ADD_EVENT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After an add or edit screen returns OK, both lists and the today ribbons are refreshed;
		// landscape layouts skip this.
		if (resultCode == RESULT_OK && !isLandscapeMode) {
			daysAdapter.notifyDataSetChanged();
			eventsAdapter.notifyDataSetChanged();
			todayTop.setDay(today, true, Utils.isSameDay(today, currentSelectedDate));
			todayBottom.setDay(today, true, Utils.isSameDay(today, currentSelectedDate));
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("DATE", currentSelectedDate);
	}
}
