/*
 * Stores wallpapers, extensions and calendar events in a local SQLite database behind one shared
 * instance. Data methods call openDatabase before touching db, and it opens the database through
 * the LocalStorage helper using the Context from the latest getInstance call. Wallpaper reads and
 * purges choose rows by Julian day relative to today, and they widen or shift that window when the
 * extension table holds exactly one row. Batch writers wrap per-row writes in one transaction.
 * Events are upserted with a shared batch timestamp, and rows that batch did not touch are deleted
 * afterwards.
 */
package com.meldaren;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldaren.object.FanCalResponse;
import com.meldaren.object.Fixture;
import com.meldaren.object.Wallpaper;
import com.meldaren.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class Database {

    /**
     * Created on the first getInstance call and shared by all later callers.
     */
    private static Database instance;
    /**
     * Overwritten on every getInstance call; it is only read when openDatabase has to create the
     * connection.
     */
    private Context context;
    /**
     * Kept open across calls; openDatabase replaces it only when it is null or has been closed.
     */
    private SQLiteDatabase db;

    public static Database getInstance(Context context) {
        if (instance == null) {
            instance = new Database();
        }
        instance.context = context;
        return instance;
    }

    /**
     * Synchronized, so two callers cannot both see a missing connection and each open one.
     */
    public synchronized void openDatabase() {
        if (db == null || !db.isOpen()) {
            db = new LocalStorage(this.context).getWritableDatabase();
        }
    }

    /**
     * replace acts as INSERT OR REPLACE on the integer _id key, so an existing row with the same
     * id is removed and written again in full. A null in any NOT NULL column makes the write fail,
     * and SQLiteDatabase.replace reports this by returning -1 rather than throwing.
     */
    public void updateWallpaper(Wallpaper wallpaper) {
        openDatabase();
        ContentValues values = new ContentValues();
        values.put("_id", wallpaper.getId());
        values.put("title", wallpaper.getTitle());
        values.put("description", wallpaper.getDescription());
        values.put("colorcode", wallpaper.getColorcode());
        values.put("link_type_id", wallpaper.getLink_type_id());
        values.put("link_title", wallpaper.getLinktitle());
        values.put("publish_date", wallpaper.getPublishdate());
        values.put("julian_day", wallpaper.getJulianDay());
        values.put("extension_id", wallpaper.getExtension_id());
        values.put("url", wallpaper.getUrl());
        values.put("modified", wallpaper.getModified());
        values.put("full_landscape", wallpaper.getFull_landscape());
        values.put("full_portrait", wallpaper.getFull_portrait());
        values.put("thumbnail", wallpaper.getThumbnail());
        db.replace("wallpaper", null, values);
    }

    public void updateWallpapers(Wallpaper[] wallpapers) {
        openDatabase();
        // Holding one transaction around the loop turns the batch into a single commit; the
        // openDatabase inside updateWallpaper does nothing here because db is already open.
        db.beginTransaction();
        for (Wallpaper wallpaper : wallpapers) {
            updateWallpaper(wallpaper);
        }
        // Without this mark, endTransaction rolls back every row written in the loop.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns null, not an empty list, when nothing matches. Normally it returns only the newest
     * day that is not after today: with days 100, 101 and 103 stored and today at 102, the
     * subquery picks 101. When exactly one extension exists it returns every day up to today,
     * which here is 100 and 101.
     */
    public List<Wallpaper> getMostRecentWallpapers() {
        openDatabase();
        List<Wallpaper> wallpapers = null;

        long todayJulian = Utils.getJulianDayNumberForDate(DateTime.now());
        String julianDayQuery = "julian_day = (SELECT MAX(julian_day) FROM wallpaper WHERE julian_day<=?)";

        if (this.getExtensionCount() == 1) {
            julianDayQuery = "julian_day <= ?";
        }

        // Newest day first, then by ascending _id within a day.
        Cursor c = db.query("wallpaper", null, julianDayQuery, new String[] { String.valueOf(todayJulian) }, null, null, "julian_day DESC, _id ASC");

        if (c.moveToFirst()) {
            wallpapers = new ArrayList<Wallpaper>();
            do {
                wallpapers.add(new Wallpaper(c));
            } while (c.moveToNext());
        }
        c.close();
        return wallpapers;
    }

    /**
     * Uses the same selection and order as getMostRecentWallpapers but hands back the open cursor,
     * which the caller must close.
     */
    public Cursor getMostRecentWallpapersCursor() {
        openDatabase();

        long todayJulian = Utils.getJulianDayNumberForDate(DateTime.now());
        String julianDayQuery = "julian_day = (SELECT MAX(julian_day) FROM wallpaper WHERE julian_day<=?)";

        if (this.getExtensionCount() == 1) {
            julianDayQuery = "julian_day <= ?";
        }

        return db.query("wallpaper", null, julianDayQuery, new String[] { String.valueOf(todayJulian) }, null, null, "julian_day DESC, _id ASC");
    }

    /**
     * Finds the latest julian_day at or before a cutoff. The cutoff is today, or today minus
     * C.Const.MAX_HISTORY_IN_DAYS when exactly one extension exists.
     */
    public long getMaxJulian() {
        openDatabase();

        long todayJulian = Utils.getJulianDayNumberForDate(DateTime.now());

        if (this.getExtensionCount() == 1) {
            todayJulian = Utils.getJulianDayNumberForDate(DateTime.now().minusDays(C.Const.MAX_HISTORY_IN_DAYS));
        }

        long maxJulian = 0;

        Cursor c = db.query("wallpaper", new String[] { "MAX(julian_day)" }, "julian_day<=?", new String[] { String.valueOf(todayJulian) }, null, null, null);
        if (c.moveToFirst()) {
            maxJulian = c.getLong(0);
        }
        c.close();

        return maxJulian;
    }

    /**
     * Counts with the same filter as getMostRecentWallpapers, so the result equals that list's
     * size, or 0 when the list is null.
     */
    public int getWallpaperCount() {
        openDatabase();

        int count = 0;

        long todayJulian = Utils.getJulianDayNumberForDate(DateTime.now());
        String julianDayQuery = "julian_day = (SELECT MAX(julian_day) FROM wallpaper WHERE julian_day<=?)";

        if (this.getExtensionCount() == 1) {
            julianDayQuery = "julian_day <= ?";
        }

        Cursor c = db.query("wallpaper", new String[] { "COUNT(_id)" }, julianDayQuery, new String[] { String.valueOf(todayJulian) }, null, null, null);
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        c.close();

        return count;
    }

    /**
     * Deletes wallpapers older than the newest day at or before the cutoff. For example, with a
     * cutoff of 200 and days 195, 198 and 201 stored, 198 is the newest qualifying day, so only
     * 195 is deleted. If no day qualifies, the subquery is NULL, the comparison is never true and
     * nothing is deleted.
     */
    public void purgeOldWallpapers() {
        openDatabase();

        long todayJulian = Utils.getJulianDayNumberForDate(DateTime.now());

        if (this.getExtensionCount() == 1) {
            todayJulian = Utils.getJulianDayNumberForDate(DateTime.now().minusDays(C.Const.MAX_HISTORY_IN_DAYS));
        }

        int deleteCount = db.delete("wallpaper", "julian_day<(SELECT MAX(julian_day) FROM wallpaper WHERE julian_day<=?)", new String[] { String.valueOf(todayJulian) });

        // Debug.print has an empty body, so this produces no output.
        Debug.print("Purged " + deleteCount + " wallpapers.");
    }

    /**
     * Returns null for an empty table; the query has no ORDER BY.
     */
    public List<Wallpaper> getAllWallpapers() {
        openDatabase();
        ArrayList<Wallpaper> wallpapers = null;

        Cursor c = db.query("wallpaper", null, null, null, null, null, null);
        if (c.moveToFirst()) {
            wallpapers = new ArrayList<Wallpaper>();
            do {
                wallpapers.add(new Wallpaper(c));
            } while (c.moveToNext());
        }
        c.close();
        return wallpapers;
    }

    /**
     * Without an ORDER BY, the last row is whichever one SQLite returns last; returns null for an
     * empty table.
     */
    public Wallpaper getWallpaper() {
        openDatabase();
        Wallpaper wp = null;

        Cursor c = db.query("wallpaper", null, null, null, null, null, null);
        if (c.moveToLast()) {
            wp = new Wallpaper(c);
        }
        c.close();

        return wp;
    }

    /**
     * Upserts by the text _id. The server's order is stored as sort_order and is_subscribed as
     * is_added.
     */
    public void replaceExtension(FanCalResponse.Body.Device.Subscription.Extension extension) {
        openDatabase();
        ContentValues values = new ContentValues();
        values.put("_id", extension.id);
        values.put("title", extension.title);
        values.put("thumbnail", extension.thumbnail);
        values.put("highlight_id", extension.highlight_id);
        values.put("logo_id", extension.logo_id);
        values.put("suggested", extension.suggested);
        values.put("description", extension.description);
        values.put("sort_order", extension.order);
        values.put("is_added", extension.is_subscribed);
        db.replace("extension", null, values);
    }

    /**
     * Turning an extension off also deletes its wallpapers, and turning it back on does not
     * restore them. An unknown id updates nothing, but the wallpaper delete still runs.
     */
    public void toggleExtension(String ext_id, boolean add) {
        openDatabase();
        ContentValues values = new ContentValues();
        values.put("is_added", add ? 1 : 0);
        db.update("extension", values, "_id=?", new String[] { ext_id });
        if (!add) {
            int deleteCount = db.delete("wallpaper", "extension_id=?", new String[] { ext_id });
            Debug.print("Deleted " + deleteCount + " wallpapers because of disabling: " + ext_id);
        }
    }

    /**
     * Counts every extension row whatever its is_added value; the wallpaper methods read this to
     * choose their day window.
     */
    public int getExtensionCount() {
        openDatabase();
        int count = 1;
        Cursor c = db.query("extension", new String[] { "COUNT(_id)" }, null, null, null, null, null);
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        c.close();
        return count;
    }

    /**
     * A null array leaves the table as it is. An empty array clears it. Otherwise the table is
     * rebuilt, so only the given extensions remain.
     */
    public void replaceExtensions(FanCalResponse.Body.Device.Subscription.Extension[] extensions) {
        if (extensions == null) {
            // no extensions to add
            return;
        }
        openDatabase();
        db.beginTransaction();
        db.delete("extension", null, null);
        for (int i = 0; i < extensions.length; i++) {
            FanCalResponse.Body.Device.Subscription.Extension ext = extensions[i];
            // sort_order becomes the array position, and this overwrites the order field on the
            // caller's object.
            ext.order = i;
            replaceExtension(ext);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns an open cursor sorted by sort_order; the caller must close it.
     */
    public Cursor getExtensions() {
        openDatabase();
        return db.query("extension", new String[] { "*" }, null, null, null, null, "sort_order ASC");
    }

    public List<Fixture> getEvents(boolean onlySelected) {
        openDatabase();
        // is_visible is only ever 0 or 1, so "> -1" matches every row and "> 0" matches the
        // visible ones.
        Cursor c = db.query("event", null, "is_visible>?", new String[] { (onlySelected ? "0" : "-1") }, null, null, "dtstart");

        // Unlike the wallpaper lists, this returns an empty list when no row matches.
        ArrayList<Fixture> events = new ArrayList<Fixture>();
        if (c.moveToFirst()) {
            do {
                events.add(new Fixture(c));
            } while (c.moveToNext());
        }
        c.close();

        return events;
    }

    /**
     * Updates or inserts by hand instead of calling replace, so an existing row keeps its
     * is_visible value across refreshes. A new row starts with the column default of 0.
     */
    public void updateEvent(Fixture event, long currentTimeMillis) {
        ContentValues values = new ContentValues();
        values.put("_id", event.id);
        values.put("uid", event.uid);
        values.put("dtstart", event.getStartDate().getMillis());
        values.put("dtend", event.getEndDate().getMillis());
        values.put("summary", event.summary);
        values.put("category", event.category);
        values.put("calendar_icon", event.calendar_icon);
        values.put("last_update", currentTimeMillis);

        this.openDatabase();

        Cursor c = db.query("event", new String[] { "_id" }, "_id=?", new String[] { String.valueOf(event.id) }, null, null, null);
        if (c.moveToFirst()) {
            db.update("event", values, "_id=?", new String[] { String.valueOf(event.id) });
        } else {
            db.insert("event", null, values);
        }
        c.close();
    }

    /**
     * One timestamp covers the whole batch. With a previous batch stamped 1000 and this one at
     * 2000, events sent again move to 2000, and those not sent stay at 1000 and are deleted. An
     * empty array therefore deletes every stored event.
     */
    public void updateEvents(Fixture[] events) {
        openDatabase();

        long currentTimeMillis = System.currentTimeMillis();

        db.beginTransaction();
        for (Fixture event : events) {
            updateEvent(event, currentTimeMillis);
        }

        // Delete all events from previous updates
        db.delete("event", "last_update<?", new String[] { String.valueOf(currentTimeMillis) });

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Midnight is taken in the time zone of the given DateTime, and dtstart holds epoch
     * milliseconds.
     */
    public List<Fixture> getEvents(DateTime date) {
        openDatabase();
        // The day runs from its midnight, included, to the next midnight, left out.
        Cursor c = db.query("event", null, "dtstart>=? AND dtstart<?", new String[] { String.valueOf(date.withTimeAtStartOfDay().getMillis()), String.valueOf(date.withTimeAtStartOfDay().plusDays(1).getMillis()) }, null, null, "dtstart ASC");

        ArrayList<Fixture> events = new ArrayList<Fixture>();
        if (c.moveToFirst()) {
            do {
                events.add(new Fixture(c));
            } while (c.moveToNext());
        }
        c.close();

        return events;
    }

    public int getEventCount(DateTime date) {
        openDatabase();
        int count = 0;
        // Uses the same day window as getEvents(DateTime) so the count matches its list.
        Cursor c = db.query("event", new String[] { "count(*)" }, "dtstart>=? AND dtstart<?", new String[] { String.valueOf(date.withTimeAtStartOfDay().getMillis()), String.valueOf(date.withTimeAtStartOfDay().plusDays(1).getMillis()) }, null, null, null);
        if (c.moveToFirst()) {
            count = c.getInt(0);
        }
        c.close();
        return count;
    }

    /**
     * Visible events that start after the current time, in no set order; the caller must close the
     * cursor.
     */
    public Cursor getScheduledEvents() {
        openDatabase();
        return db.query("event", null, "is_visible=1 AND dtstart>?", new String[] { String.valueOf(System.currentTimeMillis()) }, null, null, null);
    }

    /**
     * The id is turned into a string to match the TEXT _id column; a missing id updates no rows.
     */
    public void setEventVisible(int id, boolean visible) {
        openDatabase();
        ContentValues values = new ContentValues();
        values.put("is_visible", visible ? 1 : 0);
        db.update("event", values, "_id=?", new String[] { String.valueOf(id) });
    }

    /**
     * Returns midnight one day before the earliest stored publish_date, parsed as yyyy-MM-dd in
     * the default time zone. If the table is empty or the date does not parse, it falls back to
     * the current time.
     */
    public long getHistoryOffset() {
        this.openDatabase();
        long time = System.currentTimeMillis();
        Cursor c = db.query("wallpaper", new String[] { "publish_date" }, null, null, null, null, "julian_day ASC", "1");
        if (c.moveToFirst()) {
            String date = c.getString(0);
            try {
                time = DateTimeFormat.forPattern("yyyy-MM-dd").parseDateTime(date).minusDays(1).getMillis();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        c.close();
        return time;
    }

    private static class LocalStorage extends SQLiteOpenHelper {

        private final static String DB_NAME = "fancal.db";

        /**
         * Raising this value makes the helper call onUpgrade on existing databases.
         */
        private static final int DB_VERSION = 2;

        public LocalStorage(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * Fresh installs get the full current schema, including is_added, so onUpgrade does not
         * run for them.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            String sql = "CREATE TABLE \"wallpaper\" ("
                    + "\"_id\" INTEGER PRIMARY KEY  NOT NULL , "
                    + "\"title\" TEXT NOT NULL , "
                    + "\"description\" TEXT NOT NULL , "
                    + "\"colorcode\" VARCHAR(9) NOT NULL , "
                    + "\"link_type_id\" INTEGER NOT NULL , "
                    + "\"link_title\" STRING NOT NULL , "
                    + "\"url\" TEXT NOT NULL , "
                    + "\"publish_date\" VARCHAR(10) NOT NULL , "
                    + "\"julian_day\" INTEGER NOT NULL , "
                    + "\"extension_id\" TEXT NOT NULL , "
                    + "\"modified\" VARCHAR(19) NOT NULL , "
                    + "\"full_landscape\" TEXT NOT NULL , "
                    + "\"full_portrait\" TEXT NOT NULL , "
                    + "\"thumbnail\" TEXT NOT NULL )";
            db.execSQL(sql);

            sql = "CREATE TABLE \"extension\" ("
                    + "\"_id\" TEXT PRIMARY KEY  NOT NULL , "
                    + "\"title\" TEXT NOT NULL , "
                    + "\"description\" TEXT NOT NULL , "
                    + "\"suggested\" TEXT NOT NULL , "
                    + "\"logo_id\" TEXT NULL , "
                    + "\"highlight_id\" TEXT NULL , "
                    + "\"sort_order\" INTEGER NOT NULL , "
                    + "\"thumbnail\" TEXT NULL ,"
                    + "\"is_added\" INTEGER NOT NULL DEFAULT 0)";
            db.execSQL(sql);

            // is_visible holds the user's choice and last_update the batch timestamp that
            // updateEvents uses to drop stale rows.
            sql = "CREATE TABLE \"event\" ("
                    + "\"_id\" TEXT PRIMARY KEY  NOT NULL , "
                    + "\"uid\" TEXT NOT NULL , "
                    + "\"dtstart\" REAL NOT NULL , "
                    + "\"dtend\" REAL NOT NULL , "
                    + "\"summary\" TEXT NOT NULL , "
                    + "\"category\" TEXT NOT NULL , "
                    + "\"calendar_icon\" TEXT NOT NULL , "
                    + "\"is_visible\" INTEGER NOT NULL DEFAULT 0 , "
                    + "\"last_update\" REAL NOT NULL DEFAULT 0 )";
            db.execSQL(sql);
        }

        /**
         * Only version 1 needs a step: it lacks is_added, and the DEFAULT 0 marks existing
         * extensions as not added. Other old versions do nothing.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            switch (oldVersion) {
                case 1: {
                    String sql = "ALTER TABLE extension ADD COLUMN is_added INTEGER NOT NULL DEFAULT 0;";
                    db.execSQL(sql);
                }
            }
        }
    }
}
