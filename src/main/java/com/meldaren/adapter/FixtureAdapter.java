/*
 * Turns a list of fixtures into rows, inserting a month header before each fixture whose start
 * month differs from the one before it. Each row is a ViewItem that inflates and fills its own
 * view: headers show the month name. Fixture rows show weekday, day, start time, category, summary
 * and a checkbox tied to fixture.isVisible, with changes forwarded to the listener given to
 * setOnCheckedChangeListener. The two view types keep header and fixture views in separate
 * recycling pools.
 */
package com.meldaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.meldaren.R;
import com.meldaren.object.Fixture;
import com.meldaren.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class FixtureAdapter extends BaseAdapter {
    public class FixtureViewHolder {

        /**
         * Sets every field on each bind, so a recycled row keeps no text or check state from the
         * fixture it showed before.
         */
        public void populateEventView(final Fixture fixture) {
            summary.setText(fixture.summary);
            category.setText(fixture.category);
            DateTime start = fixture.getStartDate();
            weekDay.setText(Utils.twoLetterDayName(context, start.dayOfWeek()));
            dayOfMonth.setText(start.toString(DAY_WRITER));
            time.setText(start.toString(TIME_WRITER));
            // The listener goes on after the state, so showing a row doesn't count as a change.
            // A change is kept in the fixture too, so a redrawn row shows it.
            checkbox.setOnCheckedChangeListener(null);
            // The fixture id in the tag lets the forwarded listener find which fixture a button
            // belongs to via getTag.
            checkbox.setTag(fixture.id);
            checkbox.setChecked(fixture.isVisible);
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    fixture.isVisible = checked;
                    // Called without a null check, so setOnCheckedChangeListener must be set
                    // before any box can be toggled.
                    onCheckedChangeListener.onCheckedChanged(button, checked);
                }
            });
        }

        public TextView weekDay;
        public TextView dayOfMonth;
        public TextView time;
        public TextView category;
        public TextView summary;
        public CheckBox checkbox;
    }

    public class HeaderItem implements ViewItem {

        private String title;

        HeaderItem(DateTime date) {
            // Month name only, with no year.
            this.title = date.toString(HEADER_MONTH_WRITER);
        }

        public boolean isHeader() {
            return true;
        }

        public View getView(View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated against the parent without attaching, so its layout params apply; a
                // recycled convertView here is a header view because of getItemViewType.
                convertView = inflater.inflate(R.layout.row_month_header,
                        parent, false);
            }
            ((TextView) convertView).setText(title);
            return convertView;
        }

        /**
         * Headers have id -1 and no fixture, so getFixture(position) returns null for header rows.
         */
        public int getId() {
            return -1;
        }

        public Fixture getFixture() {
            return null;
        }
    }

    /**
     * Shared by every adapter: DAY_WRITER gives for example "5 Mar" in an English locale, and
     * TIME_WRITER uses the locale's short time style.
     */
    private static final DateTimeFormatter DAY_WRITER = DateTimeFormat
            .forPattern("d MMM");
    private static final DateTimeFormatter TIME_WRITER = DateTimeFormat
            .shortTime();
    private static final DateTimeFormatter HEADER_MONTH_WRITER = DateTimeFormat
            .forPattern("MMMM");
    private static final DateTimeFormatter HEADER_DAY_WRITER = DateTimeFormat
            .forPattern("EEEE dd MMMM");

    /**
     * Headers and fixtures in display order, built in the constructor.
     */
    List<ViewItem> items = new ArrayList<>();
    private Context context;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    private LayoutInflater inflater;

    private class FixtureItem implements ViewItem {
        private Fixture fixture;

        FixtureItem(Fixture fixture) {
            this.fixture = fixture;
        }

        public boolean isHeader() {
            return false;
        }

        public View getView(View convertView, ViewGroup parent) {
            FixtureViewHolder v;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_fixture, parent,
                        false);
                v = new FixtureViewHolder();
                v.weekDay = (TextView) convertView
                        .findViewById(R.id.date_weekday);
                v.dayOfMonth = (TextView) convertView
                        .findViewById(R.id.date_dayofmonth);
                v.time = (TextView) convertView.findViewById(R.id.date_time);
                v.category = (TextView) convertView
                        .findViewById(R.id.category);
                v.summary = (TextView) convertView
                        .findViewById(R.id.summary);
                v.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(v);
            } else {
                // The cast holds because getItemViewType keeps header views out of fixture rows.
                v = (FixtureViewHolder) convertView.getTag();
            }
            v.populateEventView(fixture);
            return convertView;
        }

        public int getId() {
            return fixture.id;
        }

        public Fixture getFixture() {
            return fixture;
        }
    }

    public FixtureAdapter(List<Fixture> fixtures, Context context) {
        this.context = context;

        DateTime date;
        int month = -1;
        for (Fixture fixture : fixtures) {
            date = fixture.getStartDate();
            // Only the month number is compared, so input is expected in start order: March,
            // March, April gives headers before the first March and before April, while March,
            // April, March gives three headers.
            if (date.getMonthOfYear() != month) {
                items.add(new HeaderItem(date));
                month = date.getMonthOfYear();
            }
            items.add(new FixtureItem(fixture));
        }

        inflater = LayoutInflater.from(context);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ViewItem getItem(int position) {
        return items.get(position);
    }

    public Fixture getFixture(int position) {
        return getItem(position).getFixture();
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // 1 for headers and 0 for fixtures, both below the 2 from getViewTypeCount, as ListView
        // requires.
        return getItem(position).isHeader() ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(convertView, parent);
    }

    private interface ViewItem {
        View getView(View convertView, ViewGroup parent);

        boolean isHeader();

        int getId();

        Fixture getFixture();
    }
}
