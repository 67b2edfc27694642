/*
 * Lists the calendars that CalendarHandler held when the screen was created, one row each with a
 * visibility checkbox. A tap flips that calendar's visible flag, stores it through
 * CalendarHandler.updateCalendar and redraws the list so the checkbox follows. The adapter is
 * built once in onCreate, and the click handler reads the tapped calendar from it.
 */
package com.meldaren.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meldaren.R;
import com.meldaren.adapter.CalendarsAdapter;
import com.meldaren.handler.CalendarHandler;
import com.meldaren.object.Calendar;

/**
 * The phone's calendars, each with a visibility checkbox; tapping a row flips it and writes the
 * change back, so hidden calendars' events leave the agendas.
 */
public class CalendarsActivity extends WallpaperActivity implements AdapterView.OnItemClickListener {

    private CalendarsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calenders_activity);
        adapter = new CalendarsAdapter(this, CalendarHandler.getInstance().getCalendars(), false, R.layout.row_calender_spinner_item);
        ListView list = (ListView) findViewById(R.id.calenders_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public int getMenuButtonId() {
        return R.id.menu_calendars;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Calendar calendar = adapter.getItem(position);
        // The flag is flipped before updateCalendar so that the stored value is the new one, and
        // notifyDataSetChanged then redraws the rows.
        calendar.visible = !calendar.visible;
        CalendarHandler.getInstance().updateCalendar(calendar);
        adapter.notifyDataSetChanged();
    }
}
