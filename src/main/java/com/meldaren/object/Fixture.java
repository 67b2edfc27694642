/*
 * Represents one extension calendar entry, built from JSON, a database row or in code, whose start
 * and end are kept as compact ISO strings in the yyyyMMdd'T'HHmmssZ pattern. The date getters and
 * formatDate parse those strings back with the same formatter, so any value assigned to dtstart or
 * dtend must use that pattern.
 */
package com.meldaren.object;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class Fixture implements Serializable {
	private static final long serialVersionUID = 4805448766236136592L;
	private static final DateTimeFormatter ISO_PARSER = ISODateTimeFormat.basicDateTimeNoMillis();
	private static final DateTimeFormatter DATE_WRITER = DateTimeFormat.mediumDateTime();

	public int id;
	public String uid;
	public String dtstart;
	public String dtend;
	public String summary;
	public String category;
	public String calendar_icon;
	public boolean isVisible = false;
	
	public Fixture() {
	}
	
	public Fixture(int id) {
		this.id = id;
	}

	/**
	 * Columns are read by position, so the query must select id, uid, start millis, end millis,
	 * summary, category, icon and a visibility flag in that order; only the value 1 marks the
	 * fixture visible.
	 */
	public Fixture(Cursor c) {
		id = c.getInt(0);
		uid = c.getString(1);
		dtstart = ISO_PARSER.print(c.getLong(2));
		dtend = ISO_PARSER.print(c.getLong(3));
		summary = c.getString(4);
		category = c.getString(5);
		calendar_icon = c.getString(6);
		isVisible = c.getInt(7) == 1;
	}

	public Fixture(String summary, DateTime start, String category) {
		this.summary = summary;
		this.category = category;
		// Start and end get the same instant, so such a fixture has zero length.
		dtstart = dtend = start.toString(ISO_PARSER);
	}

	public int	getResourceId(Context c) {
		return c.getResources().getIdentifier("icon_" + calendar_icon, "drawable", c.getPackageName());
	}

    @Override
    public String toString() {
        String start = formatDate(dtstart);
        String summ = summary;
        if(summ.length() > 15) {
            summ = summ.substring(0, 15);
        }
        return String.format("[fixture start=%s summ=%s]", start, summ);
    }

	public String formatDate(String isoTime) {
		DateTime dt = ISO_PARSER.parseDateTime(isoTime);
		return dt.toString(DATE_WRITER);
	}

	public DateTime getStartDate() {
		return ISO_PARSER.parseDateTime(dtstart);
	}

	public BaseDateTime getEndDate() {
		return ISO_PARSER.parseDateTime(dtend);
	}
}
