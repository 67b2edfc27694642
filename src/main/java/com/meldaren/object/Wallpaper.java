/*
 * Describes one wallpaper, filled by Gson through its field names inside FanCalResponse or from a
 * local database row, and locates its cached image file. The cache path derives from the publish
 * date's Julian day and the wallpaper's id, modified value and orientation, so a changed modified
 * value yields a new file name rather than reusing the old one.
 */
package com.meldaren.object;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;

public class Wallpaper {
    private int id;
    private int link_type_id;
    private String url;
    private String full_landscape;
    private String thumbnail;
    private String full_portrait;
    private String publishdate;
    private String modified;
    private String title;
    private String description;
    private String url_android;
    private String colorcode;
    private String linktitle;
    private String extension_id;

    public Wallpaper() {}

    /**
     * Columns are looked up by name, not position; thumbnail and url_android are not read, so for
     * a row-built wallpaper getThumbnail returns null and getUrl falls back to url.
     */
    public Wallpaper(Cursor c) {
        id = c.getInt(c.getColumnIndex("_id"));
        link_type_id = c.getInt(c.getColumnIndex("link_type_id"));
        url = c.getString(c.getColumnIndex("url"));
        full_landscape = c.getString(c.getColumnIndex("full_landscape"));
        full_portrait = c.getString(c.getColumnIndex("full_portrait"));
        publishdate = c.getString(c.getColumnIndex("publish_date"));
        modified = c.getString(c.getColumnIndex("modified"));
        title = c.getString(c.getColumnIndex("title"));
        description = c.getString(c.getColumnIndex("description"));
        colorcode = c.getString(c.getColumnIndex("colorcode"));
        extension_id = c.getString(c.getColumnIndex("extension_id"));
        linktitle = c.getString(c.getColumnIndex("link_title"));
    }

    public int getId() {
        return id;
    }

    public int getLink_type_id() {
        return link_type_id;
    }

    public String getExtension_id() {
        return extension_id;
    }

    public String getLinktitle() {
        return linktitle;
    }

    public String getPublishdate() {
        return publishdate;
    }

    public String getUrl() {
        return url_android != null && url_android.length() != 0 ? url_android : url;
    }

    public String getModified() {
        return modified;
    }

    public String getFull_portrait() {
        return full_portrait;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getFull_landscape() {
        return full_landscape;
    }

    public String getDescription() {
        return description;
    }

    public String getColorcode() {
        return colorcode;
    }

    public long getJulianDay() {
        // publishdate must be a bare date for this string to parse. Noon UTC is used because
        // Julian days begin at noon, so the instant maps to that date's day number, whereas
        // midnight, halfway through a Julian day, would floor to the number of the day before.
        long timestamp = DateTime.parse(publishdate + "T12:00:00.000+00:00").getMillis();
        return DateTimeUtils.toJulianDayNumber(timestamp);
    }

    public File getCacheDir(Context context) {
        return new File(context.getCacheDir(), String.format("fc-%d", getJulianDay()));
    }

    public File getCachedWallpaper(Context context, int orientation) {
        // Any orientation other than portrait, including undefined, maps to the landscape name; id
        // 7 in portrait gives 7-, the modified value, then -portrait.jpg.
        return new File(getCacheDir(context), String.format("%1$d-%2$s-%3$s.jpg", id, modified, orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape"));
    }
}
