/*
 * Application subclass that sets up app-wide state at startup and keeps shared values in static
 * fields that other classes read. onCreate has to run before anything else: it reads the app
 * version, registers a calendar content observer, initializes C and the preferences file, and
 * loads the saved color. It then creates and registers a new device id or reads the stored one,
 * and queues language, fixture and cache-update work. Fixtures fetched from the server go into the
 * Database and are mirrored into an in-memory list and a per-day count map, which the static
 * getMatches and getMatchCount methods query. It also rotates a wallpaper index on a timer and
 * stores integer lists in preferences.
 */
package com.meldaren;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.meldaren.action.Action;
import com.meldaren.action.ActionHandler;
import com.meldaren.handler.CalendarHandler;
import com.meldaren.object.Calendar;
import com.meldaren.object.Event;
import com.meldaren.object.FanCalResponse;
import com.meldaren.object.Fixture;
import com.meldaren.object.Wallpaper;
import com.meldaren.service.UpdateIntentService;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {

    /**
     * Produces the keys of sGamesPerDay. shortDate has no time part, so fixtures at any hour of
     * the same day share one key. Its text follows the default locale, so the map and its lookups
     * must use this same formatter.
     */
    protected static final DateTimeFormatter DATE_INDEX_FORMATTER = DateTimeFormat.shortDate();

    /**
     * Set in onCreate. Every preference helper here, the static ones included, depends on it and
     * must not be called before that.
     */
    private static SharedPreferences sPrefs;

    private static String sVersion;
    private static String sUuid;
    private static int sColorCode;
    private static Wallpaper sCurrentWallpaper;
    /**
     * -1 means no calendar has been chosen yet. getLastUsedCalendar then falls back to the first
     * phone calendar.
     */
    private static long sLastUsedCalendar = -1;
    private static boolean hasLoggedView = false;

    /**
     * This flag is static but is read and set through instance methods. It is not persisted, so it
     * starts as false again in every new process.
     */
    private static boolean subscriptionsNeedUpdate = false;
    public boolean doSubscriptionsNeedUpdate() {
        return subscriptionsNeedUpdate;
    }
    public void setSubscriptionsNeedUpdate(boolean value) {
        subscriptionsNeedUpdate = value;
    }

    /**
     * Created in onCreate and destroyed in onTerminate. All server Actions built in this class are
     * handed to it through commit.
     */
    ActionHandler actionHandler;
    private ContentObserver calendarChangeObserver;
    static App sInstance;

    /**
     * Both fields start empty, so getMatches and getMatchCount find nothing until a fixture load
     * succeeds. loadFixturesData replaces each one with a new object instead of changing it in
     * place.
     */
    private static List<Fixture> sFixtures = new ArrayList<Fixture>();
    private static Map<String, Integer> sGamesPerDay = new HashMap<String, Integer>();

    /**
     * currentWallpaper must not be null. Its color code is also parsed and persisted through
     * saveCurrentColor, and a null code leaves the current color as it is.
     */
    public void setCurrentWallpaper(Wallpaper currentWallpaper){
        this.sCurrentWallpaper = currentWallpaper;
        saveCurrentColor(sCurrentWallpaper.getColorcode());
    }

    /**
     * Returns an empty string until a wallpaper is set; after that it returns the wallpaper's
     * extension id as text.
     */
    public static String getExtensionId() {
        return (sCurrentWallpaper !=null) ? "" + sCurrentWallpaper.getExtension_id() : "";
    }

    private RequestQueue requestQueue;

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }



    /**
     * The order of these steps matters: C.init and sPrefs have to exist before the color, uuid and
     * URL-building steps that use them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        requestQueue = Volley.newRequestQueue(this);
        sInstance = this;

        // A missing package entry does not stop startup; the version is just set to "?".
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            sVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            sVersion = "?";
        }

        initCalendarChangeDetector();

        Resources resources = getResources();

        // This has to come before any C.API URL is built. It fills the extension identifier that
        // loadFixturesData inserts into its URL.
        C.init(this);

        sPrefs = getSharedPreferences(C.Preference.PREFERENCE_NAME, MODE_PRIVATE);

        CalendarHandler.initInstance(getApplicationContext());
        // The default "#00000000" parses to 0. The next check treats 0 as no saved color and uses
        // the accentColor resource instead, and a saved fully transparent black is treated the
        // same way.
        sColorCode = Color.parseColor(App.sPrefs.getString(C.Preference.COLOR_CODE, "#00000000"));
        if (sColorCode == 0) {
            sColorCode = resources.getColor(R.color.accentColor);
        }

        actionHandler = new ActionHandler(this);

        // The uuid is written to prefs only inside registerNewDevice's success callback. Until a
        // registration succeeds, each start generates a fresh id and registers again.
        if (!sPrefs.contains(C.Preference.KEY_UUID)) {
            sUuid = generateUuid();
            registerNewDevice();
        } else {
            sUuid = sPrefs.getString(C.Preference.KEY_UUID, null);
        }

        Action action = Action.makeSetLanguageAction();
        actionHandler.commit(action);
        // This has to follow the uuid step, because the events URL includes sUuid.
        loadFixturesData();

        UpdateIntentService.startUpdate(this, UpdateIntentService.UPDATE.CACHE);
    }

    /**
     * Watches Event.URI and everything below it, because notifyForDescendants is true. The Handler
     * is bound to the calling thread's looper, so onChange runs on the thread that ran onCreate.
     */
    protected void initCalendarChangeDetector() {
        calendarChangeObserver = new ContentObserver(new Handler()) {
            @Override
            public boolean deliverSelfNotifications() {
                // Returning true means calendar changes the app makes itself also clear caches and
                // trigger the broadcast.
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                Log.i("app", "calendar changed");
                // Caches are cleared before the broadcast, so receivers such as AppWidget re-read
                // fresh calendar data.
                CalendarHandler.getInstance().clearCaches();
                App.this.sendBroadcast(new Intent(C.Broadcast.CALENDAR_CHANGED));
            }
        };

        getContentResolver().registerContentObserver(Event.URI, true, calendarChangeObserver);
    }

    public void setLoggedIn(boolean isLoggedIn) {
        sPrefs.edit().putBoolean(C.Preference.LOGGED_IN, isLoggedIn).apply();
    }

    public boolean isLoggedIn() {
        // When nothing is stored, the default comes from C.Const.DEFAULT_LOGGED_IN, which C.init
        // loads from resources.
        return sPrefs.getBoolean(C.Preference.LOGGED_IN, C.Const.DEFAULT_LOGGED_IN);
    }

    /**
     * Hashes a random UUID with MD5 and writes the digest as unsigned hexadecimal. Returns "0" if
     * MD5 is unavailable.
     */
    private String generateUuid() {
        String uuid = UUID.randomUUID().toString();

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] utf8_bytes = uuid.getBytes();
            digest.update(utf8_bytes, 0, utf8_bytes.length);
            // BigInteger.toString drops leading zeros. For example, a digest whose first byte is
            // 0x0a gives 31 hex characters instead of 32, so ids can vary in length.
            return new BigInteger(1, digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "0";
    }

    /**
     * Reports the usable screen size. The width is sent unchanged and the status bar height is
     * subtracted from the height; for example, 1080x1920 with a 63-pixel status bar sends
     * 1080x1857.
     */
    private void registerNewDevice() {
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels - getStatusBarHeight();

        Runnable successRunnable = new Runnable() {
            @Override
            public void run() {
                // commit writes synchronously. The uuid is saved only when the server accepted the
                // registration.
                sPrefs.edit().putString(C.Preference.KEY_UUID, sUuid).commit();
            }
        };

        Action action = Action.makeRegisterDeviceAction(sUuid, width, height, successRunnable);
        actionHandler.commit(action);
    }

    public void loadFixturesData() {
        String url = C.API.getEventsCall(sUuid);

        Action.OnSuccess successRunnable = new Action.OnSuccess() {
            @Override
            public void onSuccess(JSONObject response) {

                Gson gson = new Gson();
                try {
                    // A missing "body" or "ExtensionEvent" key throws JSONException here, which
                    // skips the database update.
                    Fixture[] allFixtures = gson.fromJson(response.getJSONObject("body").getJSONArray("ExtensionEvent").toString(), Fixture[].class);
                    // The same response is parsed again as a FanCalResponse. Its success flag
                    // decides whether anything is stored, and its body.events are what reach the
                    // database.
                    FanCalResponse resp = gson.fromJson(response.toString(), FanCalResponse.class);
                    if (FanCalResponse.isSuccess(resp)) {
                        Debug.print("parsing events succeeded: " + resp.body.events.length);

                        Database db = Database.getInstance(App.this);
                        db.updateEvents(resp.body.events);
                        // The stored fixtures, sorted by start, are kept in memory too, with their
                        // count per day, for getMatches and getMatchCount.
                        sFixtures = db.getEvents(false);
                        // The counts are built in a local map and swapped in at the end, so
                        // getMatchCount never reads a half-filled map.
                        Map<String, Integer> gamesPerDay = new HashMap<String, Integer>();
                        for (Fixture fixture : sFixtures) {
                            String day = fixture.getStartDate().toString(DATE_INDEX_FORMATTER);
                            // The first fixture on a day stores 1 and each later one adds 1; three
                            // fixtures on the same date leave 3 under that date's key.
                            gamesPerDay.put(day, gamesPerDay.containsKey(day) ? gamesPerDay.get(day) + 1 : 1);
                        }
                        sGamesPerDay = gamesPerDay;
                    } else {
                        Debug.print("Parsing events failed");
                    }
                } catch (JSONException e) {
                    Debug.print("ERROR parsing wallpaper response");
                    e.printStackTrace();
                }
            }
        };

        Action action = Action.makeAction(url, successRunnable);
        actionHandler.commit(action);
    }



    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when the resource
     * id is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void saveCurrentColor(String colorcode) {
        // Color.parseColor throws IllegalArgumentException on an unparseable code before anything
        // is written, so neither the field nor the preference changes.
        if (colorcode != null) {
            sColorCode = Color.parseColor(colorcode);
            sPrefs.edit().putString(C.Preference.COLOR_CODE, colorcode).commit();
        }
    }


    public static int getColorcode() {
        return sColorCode;
    }

    public static String getUuid() {
        return sUuid;
    }

    public static Wallpaper getCurrentWallpaper() {
        return sCurrentWallpaper;
    }

    /**
     * Picks the first phone calendar on the first call and caches its id. With no calendars it
     * throws IllegalStateException on every call until a calendar exists or setLastUsedCalendar is
     * called.
     */
    public static long getLastUsedCalendar() {
        if (sLastUsedCalendar < 0) {
            Calendar[] phoneCalendars = CalendarHandler.getInstance().getCalendars();
            if (phoneCalendars.length < 1) {
                throw new IllegalStateException("no calendars available");
            }
            sLastUsedCalendar = phoneCalendars[0].id;
        }

        return sLastUsedCalendar;
    }

    public static void setLastUsedCalendar(long lastUsedCalendar) {
        sLastUsedCalendar = lastUsedCalendar;
    }

    /**
     * Stores the integers as one space-separated string; for example, [3, 17, 5] becomes "3 17 5",
     * and an empty list stores "".
     */
    public static void storeToPrefs(String key, ArrayList<Integer> icons) {
        StringBuilder iconsString = new StringBuilder();

        for (Integer icon : icons) {
            if (iconsString.length() > 0) {
                iconsString.append(" ");
            }
            iconsString.append(icon);
        }

        String iconsToStore = iconsString.toString();
        sPrefs.edit().putString(key, iconsToStore).commit();
    }

    /**
     * Returns null if any token fails to parse. An empty list or an absent key gives an empty
     * list.
     */
    public static ArrayList<Integer> loadIntegersFromPrefs(String key) {
        String icons = sPrefs.getString(key, "");
        // Splitting "" would give one empty token that fails to parse, so an empty string is
        // treated as zero tokens.
        String[] iconsArray = icons.isEmpty() ? new String[0] : icons.split(" ");

        ArrayList<Integer> iconsList = new ArrayList<Integer>();
        try {
            for (String icon : iconsArray) {
                iconsList.add(Integer.parseInt(icon));
            }
        } catch (Exception e) {
            iconsList = null;
        }

        return iconsList;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Releases the handler created in onCreate and the observer registered in
        // initCalendarChangeDetector.
        actionHandler.destroy();
        getContentResolver().unregisterContentObserver(calendarChangeObserver);
    }

    /**
     * Copies the fancal.db database file byte for byte into the app's external Downloads files
     * directory, replacing any earlier copy. An IOException reaches the caller only after every
     * opened channel is closed.
     */
    public static void copyDatabase(Context context) throws IOException {
        File dbFile = context.getDatabasePath("fancal.db");
        File exportDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        File file = new File(exportDir, "fancal.db");
        FileChannel src = null;
        FileChannel dst = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            src = new FileInputStream(dbFile).getChannel();
            dst = new FileOutputStream(file).getChannel();
            dst.transferFrom(src, 0, src.size());
        } finally {
            if (src != null) {
                src.close();
            }

            if (dst != null) {
                dst.close();
            }
        }
    }

    public int getWallpaperIndex() {
        return sPrefs.getInt(C.Preference.WALLPAPER_INDEX, 0);
    }

    public void setWallpaperIndex(int index) {
        sPrefs.edit().putInt(C.Preference.WALLPAPER_INDEX, index).apply();
    }

    public void setNextWallpaperRotateTime(long time) {
        sPrefs.edit().putLong(C.Preference.NEXT_WALLPAPER_ROTATION, time).apply();
    }

    public long nextWallpaper() {
        // When no rotation time is stored, the default is the current time, so a first call is
        // treated as due.
        long rotateTime = sPrefs.getLong(C.Preference.NEXT_WALLPAPER_ROTATION, System.currentTimeMillis());

        if(System.currentTimeMillis() < rotateTime ){
            return rotateTime;
        } else {
            //current time is bigger or equal to last rotated time + rotation interval

            if (Database.getInstance(this).getExtensionCount() == 1) {
                //only one extension active so there is no need to change wallpaper

                setWallpaperIndex(0);
                // The stored rotation time is not moved here. The returned time therefore stays in
                // the past, and each later call runs this check again.
                sendBroadcast(new Intent(C.Broadcast.WALLPAPERS_LOADED));

            } else {
                //not exactly one extension active: change wallpaper and reset rotation timer
                rotateTime = System.currentTimeMillis() + C.Const.WALLPAPER_ROTATION_INTERVAL; //20 mins


                // The next rotation is due after WALLPAPER_ROTATION_INTERVAL, and that new time is
                // what the method returns.
                setNextWallpaperRotateTime(rotateTime);

                //do actual wallpaper switching
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int nextIndex = getWallpaperIndex();

                        int count = Database.getInstance(App.this).getWallpaperCount();
                        // A count of 0 is treated as 1 so the modulo below never divides by zero;
                        // the index then stays 0.
                        count = count > 0 ? count : 1;

                        // Wraps around the wallpaper count: with 3 wallpapers, index 0 becomes 1
                        // and index 2 becomes 0.
                        nextIndex = ( nextIndex + 1 ) % count;

                        setWallpaperIndex(nextIndex);

                        try {
                            int wallpaperId = Database.getInstance(App.this).getMostRecentWallpapers().get(nextIndex).getId();

                            // Sends an analytics impression event that carries the wallpaper id as
                            // text in custom dimension 2.
                            EasyTracker.getInstance(App.this).send(MapBuilder.createEvent("wallpaper", "automatic", "impression", null)
                                    .set(Fields.customDimension(2), String.valueOf(wallpaperId))
                                    .build()
                            );
                        } catch (Exception e) {
                            //no wallpapers available for this extension, so this can't be sent anyways
                            e.printStackTrace();
                        }
                        // Sent whether or not the analytics event went out; AppWidget reacts to it
                        // by refreshing each widget.
                        App.this.sendBroadcast(new Intent(C.Broadcast.WALLPAPERS_LOADED));
                    }
                }).start();
            }

            return rotateTime;
        }
    }

    /**
     * Gets the number of fixtures for this day
     *
     * @param date the day
     * @return the number of fixtures for this day
     */
    public static int getMatchCount(DateTime date) {
        // Uses the same formatter as loadFixturesData, so the time of day of date has no effect on
        // the lookup.
        Integer count = sGamesPerDay.get(date.toString(DATE_INDEX_FORMATTER));
        if (count == null) {
            return 0;
        }
        return count.intValue();
    }

    /**
     * Gets a list of fixtures for the specified day
     *
     * @param date the day
     * @return a list of fixtures for the specified day
     */
    public static List<Fixture> getMatches(DateTime date) {
        // Snaps date to midnight, so the window runs from the start of that day up to, but not
        // including, the start of the next.
        date = date.withTimeAtStartOfDay();

        List<Fixture> results = new ArrayList<Fixture>();

        // The count map lets days without fixtures return at once, without scanning the list.
        if (getMatchCount(date) != 0) {

            DateTime tomorrow = date.plusDays(1);

            // Skips fixtures that start before the day. For example, with fixtures on Mon 18:00,
            // Tue 15:00, Tue 20:00 and Wed 12:00, a call for Tue 09:30 stops at Tue 15:00, adds
            // both Tuesday fixtures and stops at Wednesday.
            Iterator<Fixture> iter = sFixtures.iterator();
            Fixture fixture = null;
            while (iter.hasNext()) {
                fixture = iter.next();
                if (!fixture.getStartDate().isBefore(date))
                    break;
            }

            // Adds fixtures up to the first one on a later day, the last of the list included. If
            // no fixture starts on or after the date, fixture holds an earlier one, which is left
            // out.
            while (fixture != null && !fixture.getStartDate().isBefore(date) && fixture.getStartDate().isBefore(tomorrow)) {
                results.add(fixture);
                fixture = iter.hasNext() ? iter.next() : null;
            }
        }

        return results;
    }

    /**
     * Gets a list of fixtures in a specified date range
     *
     * @param start start of the range
     * @param end   end of the range
     * @return a list of fixtures in a specified range
     */
    public static List<Fixture> getMatches(DateTime start, DateTime end) {
        // Widens the range to whole days, from start's midnight up to, but not including, the
        // midnight after end. For example, start Mon 14:00 and end Wed 09:00 covers Mon 00:00 to
        // Thu 00:00, so end's own day is included.
        start = start.withTimeAtStartOfDay();

        List<Fixture> results = new ArrayList<Fixture>();
        end = end.plusDays(1).withTimeAtStartOfDay();
        Iterator<Fixture> iter = sFixtures.iterator();
        Fixture fixture = null;

        // There is no count shortcut here, so the list is always scanned. If every fixture is
        // before start, fixture keeps the last one and the next loop adds nothing.
        while (iter.hasNext()) {
            fixture = iter.next();
            if (!fixture.getStartDate().isBefore(start))
                break;
        }

        // An empty list leaves fixture null, and an end that falls before start fails the second
        // test, so both cases return an empty list.
        while (fixture != null && !fixture.getStartDate().isBefore(start) && fixture.getStartDate().isBefore(end)) {
            results.add(fixture);
            fixture = iter.hasNext() ? iter.next() : null;
        }


        return results;
    }

}
