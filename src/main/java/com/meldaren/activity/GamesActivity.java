/*
 * Lists fixtures from the database, each with a checkbox that decides whether the event is
 * visible. Changing a checkbox saves that choice and then reschedules notifications. On every
 * resume a help dialog appears until the user confirms it once, which is recorded in default
 * shared preferences.
 */
package com.meldaren.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.meldaren.C;
import com.meldaren.Database;
import com.meldaren.R;
import com.meldaren.adapter.FixtureAdapter;
import com.meldaren.object.Fixture;
import com.meldaren.util.NotificationHelper;
import com.meldaren.view.ListViewWithLayoutListener;

public class GamesActivity extends WallpaperActivity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    private ListViewWithLayoutListener listView;
    private FixtureAdapter adapter;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.fixtures_activity);
        
        // Set up the list view
        listView = (ListViewWithLayoutListener) findViewById(R.id.eventlist);
        listView.setFadingEdgeLength(
                getResources().getDimensionPixelSize(R.dimen.listFadingEdge));
        listView.setVerticalFadingEdgeEnabled(true);
        listView.setCacheColorHint(Color.TRANSPARENT);
        // The cursor comes from getEvents(false). The adapter forwards each row's checkbox changes
        // to onCheckedChanged below.
        adapter = new FixtureAdapter(Database.getInstance(this).getEvents(false), this);
        adapter.setOnCheckedChangeListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }   

    @Override
    protected void onResume() {
        super.onResume();
        sendScreen("partner_events");
        
        // The flag becomes true only when the positive button is pressed, so leaving the dialog
        // any other way brings it back on the next resume.
        if (!prefs.getBoolean("program_instructions_shown", C.Const.DEFAULT_INSTRUCTIONS_SHOWN)) {
            new AlertDialog.Builder(this)
            .setTitle(R.string.programs_instructions_title)
            .setMessage(R.string.programs_instructions_message)
            .setPositiveButton(R.string.programs_instructions_confirm,
                   new DialogInterface.OnClickListener() {
                       @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // apply() writes the flag in the background without blocking the click.
                        prefs.edit().putBoolean("program_instructions_shown", true).apply();
                    }
            })
            .show();
        }
    }
    
    @Override
    public int getMenuButtonId() {
        return R.id.menu_fixtures;
    }

    @Override
    public void onItemClick(AdapterView<?> parentView, View item, int position, long id) {
    }

    @Override
    public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
        // The fixture id is read from the checkbox tag; a checkbox with no tag is ignored.
        Integer id = (Integer) checkbox.getTag();
        
        if (id != null) {
            // Toggle event visibility
            Database.getInstance(this).setEventVisible(id, checked);
            
            // Re-schedule notifications
            NotificationHelper.scheduleNotifications(this);
            // Unchecking also cancels that fixture's notification, using a Fixture built from the
            // id alone.
            if (!checked) {
                NotificationHelper.cancelNotification(this, new Fixture(id));
            }
        }
    }

}
