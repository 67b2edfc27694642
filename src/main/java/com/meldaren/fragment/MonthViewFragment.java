/*
 * Shows one month as a grid of day cells with a title and six week-number labels, and marks the
 * days that have calendar events. create stores the month start in the arguments, and onCreate
 * reads it back. onAttach captures the Context and, when the host is AgendaMonthActivity, the row
 * heights that go to the adapter. Each onResume queries six weeks of calendar instances on a
 * background thread and hands the resulting day list to the adapter on the main thread. A tap
 * opens the day view and a long press starts a new event, both for the tapped cell's date.
 */
package com.meldaren.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Instances;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.meldaren.Debug;
import com.meldaren.R;
import com.meldaren.activity.AddEventActivity;
import com.meldaren.activity.AgendaDayActivity;
import com.meldaren.activity.AgendaMonthActivity;
import com.meldaren.adapter.AgendaMonthViewAdapter;
import com.meldaren.object.Calendar;
import com.meldaren.object.Instance;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeUtils;
import org.joda.time.format.DateTimeFormat;

public class MonthViewFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private DateTime startOfMonth;
    private Context context;
    /**
     * Stays null unless the host is AgendaMonthActivity; the adapter receives it either way.
     */
    private int itemHeights[];
    private AgendaMonthViewAdapter adapter;

    private GridView monthGrid;
    private TextView monthDateView, weekNum1, weekNum2, weekNum3, weekNum4, weekNum5, weekNum6;

    /**
     * The date goes in as a Serializable under DATE, the key onCreate reads, so it survives when
     * the fragment is recreated.
     */
    public static MonthViewFragment create(DateTime date) {
        MonthViewFragment fragment = new MonthViewFragment();
        Bundle args = new Bundle();
        args.putSerializable("DATE", date);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            startOfMonth = (DateTime) args.getSerializable("DATE");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        if(activity instanceof AgendaMonthActivity) {
            itemHeights = ((AgendaMonthActivity) activity).getItemHeights();
        }
    }

    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.agenda_month_grid, null);

        // Without an attached Context the bare layout is returned, and adapter and monthGrid stay
        // null.
        if(context != null) {
            adapter = new AgendaMonthViewAdapter(context, startOfMonth, itemHeights);

            monthGrid = (GridView) view.findViewById(R.id.monthgrid);
            monthGrid.setAdapter(adapter);
            monthGrid.setOnItemClickListener(this);
            monthGrid.setOnItemLongClickListener(this);

            monthDateView = (TextView) view.findViewById(R.id.monthdate);
            monthDateView.setText(startOfMonth.toString("MMMM yyyy", Locale.getDefault()));

            weekNum1 = (TextView) view.findViewById(R.id.weeknum1);
            weekNum2 = (TextView) view.findViewById(R.id.weeknum2);
            weekNum3 = (TextView) view.findViewById(R.id.weeknum3);
            weekNum4 = (TextView) view.findViewById(R.id.weeknum4);
            weekNum5 = (TextView) view.findViewById(R.id.weeknum5);
            weekNum6 = (TextView) view.findViewById(R.id.weeknum6);

            // Each label is the week of the year of its own row, so week 53 is followed by week 1.
            TextView[] weekNums = {weekNum1, weekNum2, weekNum3, weekNum4, weekNum5, weekNum6};
            for (int row = 0; row < weekNums.length; row++) {
                // Row 0 uses the start date itself, and each later row adds seven days, up to 35
                // days for row 5.
                weekNums[row].setText("" + startOfMonth.plusWeeks(row).getWeekOfWeekyear());
            }
        }

        return view;
    }

    /**
     * Runs on every resume, so the event days are queried again each time the fragment comes back.
     */
    public void onResume() {
        super.onResume();

        // retrieve the days with events, through the resolver taken while the fragment is attached
        final ContentResolver resolver = getActivity().getContentResolver();
        new Thread(new Runnable() {
            public void run() {
                long startTime = System.currentTimeMillis();
                // The range starts at the Monday of the start date's week, which may fall in the
                // previous month, and ends 42 Julian days later, six rows of seven days. The
                // by-day URI takes both ends as path segments.
                long julianDay = DateTimeUtils.toJulianDayNumber(startOfMonth.withDayOfWeek(DateTimeConstants.MONDAY).getMillis());
                Uri instances = Instance.getByDayUri().buildUpon()
                		.appendPath(String.valueOf(julianDay))
                		.appendPath(String.valueOf(julianDay + 42))
                		.build();
                String selection = Calendar.filterString();
                // Runs on a background thread, where the fragment may have detached already.
                Cursor cursor = resolver.query(
                		instances,
                		new String[] { "DISTINCT date(begin/1000, 'unixepoch') AS day", "date(end/1000, 'unixepoch') AS day_end", Instances.BEGIN, Instances.END, Instances.ALL_DAY },
                		selection,
                		null,
                		null);
                // Collects each day touched by an instance as a yyyy-MM-dd string, in the order
                // found and without repeats.
                final ArrayList<String> days = new ArrayList<String>();
                if(cursor.moveToFirst()) {
                	DateTime instance = new DateTime();
                	DateTime instanceEnd = new DateTime();
                	do {
                		// Columns 2 to 4 of the projection are BEGIN, END and ALL_DAY; the two
                		// SQLite date columns before them are not read here.
                		instance = instance.withMillis(cursor.getLong(2));
                		instanceEnd = instanceEnd.withMillis(cursor.getLong(3));
                		String s;
                		// Adds the start day, then one more day per step while still before the
                		// end. A timed event from Monday 10:00 to Wednesday 09:00 adds Monday and
                		// Tuesday here, and Wednesday below. An all-day event from Monday 00:00 to
                		// Tuesday 00:00 adds only Monday.
                		do {
                			s = instance.toString("yyyy-MM-dd");
                			instance = instance.plusDays(1);
                			if(!days.contains(s)) {
                    			days.add(s);
                    		}
                		} while(instance.isBefore(instanceEnd));
                		// ALL_DAY 0 marks a timed event, whose end day holds part of the event and
                		// so is added. An all-day event ends at the next midnight, so its end day
                		// is skipped.
                		if(cursor.getInt(4) == 0) {
                			s = instanceEnd.toString("yyyy-MM-dd");
                			if(!days.contains(s)) {
                    			days.add(s);
                    		}
                		}
                	} while(cursor.moveToNext());
                } else {
                	Debug.print("No instances found");
                }
                cursor.close();
                Debug.print("Calculating counts took " + (System.currentTimeMillis()-startTime) + "ms for " + DateTimeFormat.shortDate().print(startOfMonth));
                // monthGrid is null when no view was set up; post moves the update to the main
                // thread, where the adapter is touched.
                if(monthGrid != null) {
					monthGrid.post(new Runnable() {
						public void run() {
							adapter.setDaysWithEventsList(days);
						}
					});
				}
            }
        }).start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // open day activity
        DateTime date = adapter.getItem(position);
        // The cell's DateTime goes to the day view as a Serializable extra under DATE.
        Intent intent = new Intent(getActivity(), AgendaDayActivity.class);
        intent.putExtra("DATE", date);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // open add new activity
        DateTime date = adapter.getItem(position);
        Intent intent = new Intent(getActivity(), AddEventActivity.class);
        intent.putExtra("DATE", date);
        startActivity(intent);
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }
}
