/*
 * Keeps the locally stored wallpapers, extensions and their image cache in step with the remote
 * API, running as a background service that is started with one of five actions. startUpdate maps
 * an UPDATE value to an action string and a force flag, and onHandleIntent reads that action and
 * calls the matching static worker. Subscription and extension fetches are throttled by
 * next-update timestamps in the default shared preferences: the workers write them after a
 * successful response, and the handler compares them with the clock. Every network call is
 * synchronous, so the workers block their caller, and the handler processes its intents one after
 * another on the service's worker thread.
 */
package com.meldaren.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.meldaren.App;
import com.meldaren.C;
import com.meldaren.Database;
import com.meldaren.Debug;
import com.meldaren.object.FanCalResponse;
import com.meldaren.object.Wallpaper;
import com.meldaren.util.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;

public class UpdateIntentService extends IntentService {

    /**
     * Selects which work startUpdate requests. ALL runs subscriptions, extensions, history and the
     * cache check in that order, while CACHE runs only the cache check.
     */
    public enum UPDATE {
        ALL,
        SUBSCRIPTIONS,
        EXTENSIONS,
        HISTORY,
        CACHE
    }

    /**
     * Assigned in onCreate, which the framework runs before any intent reaches onHandleIntent, so
     * the handler can read it without a null check.
     */
    private SharedPreferences prefs;

    /**
     * The digits captured here are read as a julian day. find() matches anywhere in the name, so a
     * name such as "xfc-12" also counts.
     */
    private static final Pattern CACHE_DIR_PATTERN = Pattern.compile("fc-(\\d+)");


    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    public UpdateIntentService() {
        // The string names the worker thread that IntentService creates.
        super("com.fancal.UpdateIntentService");
    }

    public static void startUpdate(Context context, UPDATE what) {
        startUpdate(context, what, false);
    }

    /**
     * Each case sets a distinct action string that onHandleIntent compares against. The
     * force_update extra lets the subscription and extension branches ignore their stored
     * next-update times, while the history and cache branches never read it.
     */
    public static void startUpdate(Context context, UPDATE what, boolean forceUpdate) {
        switch (what) {
            case ALL:
                context.startService(new Intent(context, UpdateIntentService.class)
                        .setAction("com.fancal.action.update.ALL")
                        .putExtra("force_update", forceUpdate));
                break;
            case SUBSCRIPTIONS:
                context.startService(new Intent(context, UpdateIntentService.class)
                        .setAction("com.fancal.action.update.SUBSCRIPTIONS")
                        .putExtra("force_update", forceUpdate));
                break;
            case EXTENSIONS:
                context.startService(new Intent(context, UpdateIntentService.class)
                        .setAction("com.fancal.action.update.EXTENSIONS")
                        .putExtra("force_update", forceUpdate));
                break;
            case HISTORY:
                context.startService(new Intent(context, UpdateIntentService.class)
                        .setAction("com.fancal.action.update.HISTORY")
                        .putExtra("force_update", forceUpdate));
                break;
            case CACHE:
                context.startService(new Intent(context, UpdateIntentService.class)
                        .setAction("com.fancal.action.cache.CHECK")
                        .putExtra("force_update", forceUpdate));
                break;
        }

    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if ("com.fancal.action.update.ALL".equals(intent.getAction())) {

            try { // get both the subscriptions and the available extensions
                // The default is the current time, and the later currentTimeMillis call reads the
                // same or a later time, so a missing wallpapers_NU key lets the fetch run. A
                // stored time in the future skips the fetch unless it is forced. Example: a stored
                // value of now plus ten minutes skips it, and a stored value of now minus 1 ms
                // runs it.
                if (prefs.getLong("wallpapers_NU", System.currentTimeMillis()) <= System.currentTimeMillis() || intent.getBooleanExtra("force_update", false)) {
                    getSubscriptions(this, App.getUuid());
                }else{
                    Debug.print("Not updating subscriptions.");
                }

                // Update the extensions
                if (prefs.getLong("extensions_NU", System.currentTimeMillis()) <= System.currentTimeMillis() || intent.getBooleanExtra("force_update", false)) {
                    getExtensions(this);
                }else{
                    Debug.print("Not updating extensions.");
                }
                // History is fetched on every ALL request with no next-update check. The cache
                // check runs last so it sees the wallpapers the earlier steps stored.
                getHistory(this);

                checkCachedWallpaperEntries();

            } catch (ExecutionException e) {
                Debug.print("Error updating: " + e.getMessage());
                e.printStackTrace();
            } catch (InterruptedException e) {
                Debug.print("Error updating: " + e.getMessage());
                e.printStackTrace();
            }

        } else if ("com.fancal.action.update.SUBSCRIPTIONS".equals(intent.getAction())) {

            try {
                if (prefs.getLong("wallpapers_NU", System.currentTimeMillis()) <= System.currentTimeMillis() || intent.getBooleanExtra("force_update", false)) {
                    getSubscriptions(this, App.getUuid());
                }else{
                    Debug.print("Not updating subscriptions.");
                }
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } else if ("com.fancal.action.update.EXTENSIONS".equals(intent.getAction())) {

            if (prefs.getLong("extensions_NU", System.currentTimeMillis()) <= System.currentTimeMillis() || intent.getBooleanExtra("force_update", false)) {
                getExtensions(this);
            }else{
                Debug.print("Not updating extensions.");
            }

        } else if ("com.fancal.action.update.HISTORY".equals(intent.getAction())) {

            Debug.print("Updating history.");

            getHistory(this);

        } else if ("com.fancal.action.cache.CHECK".equals(intent.getAction())) {
            // This action fetches no metadata. It only downloads images that are missing for
            // wallpapers already in the database.
            checkCachedWallpaperEntries();
        }
    }


    /**
     * Fetches the subscriptions for the given uuid, stores each subscription's wallpapers, then
     * downloads images for every wallpaper in the database, not only the new ones. A failed
     * download for one wallpaper is logged and the loop moves on to the next.
     */
    public static void getSubscriptions(Context ctx, String uuid) throws ExecutionException, InterruptedException {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        String url = C.API.getSubscriptionsCall(uuid);
        Database db = Database.getInstance(ctx);

        Debug.print("Loading subscriptions: " + url);
        Debug.print("Today = julian day: " + Utils.getJulianDayNumberForDate(DateTime.now()));

        AQuery aq = new AQuery(ctx);
        AjaxCallback<String> cb = new AjaxCallback<>();
        cb.url(url).type(String.class);

        long start = System.currentTimeMillis();
        // Blocks until the request completes. The elapsed time is then reported to analytics as an
        // api timing.
        aq.sync(cb);
        long duration = System.currentTimeMillis() - start;

        Debug.print("get subscriptions took " + duration + "ms");

        EasyTracker.getInstance(ctx).send(MapBuilder.createTiming("api", duration, "v03/devices/get_subscriptions", null).build());

        String result = cb.getResult();
        Gson gson = new Gson();
        // Stays null when the JSON cannot be parsed, and that null is what isSuccess then
        // receives.
        FanCalResponse fanCalResponse = null;

        try {
            fanCalResponse = gson.fromJson(result, FanCalResponse.class);
        } catch (JsonSyntaxException e) {
            Debug.print("Parsing response failed.");
            e.printStackTrace();
        }
        if (FanCalResponse.isSuccess(fanCalResponse)) {
            for (FanCalResponse.Body.Device.Subscription subscription : fanCalResponse.body.device.subscriptions) {
                db.updateWallpapers(subscription.extension.wallpapers);
            }

            // Next subscription fetch is allowed 30 minutes later.
            prefs.edit().putLong("wallpapers_NU", System.currentTimeMillis() + C.Const.SUBSCRIPTIONS_UPDATE_INTERVAL).apply();

            start = System.currentTimeMillis();

            List<Wallpaper> wallpapers = db.getAllWallpapers();
            if (wallpapers != null && wallpapers.size() > 0) {
                for (Wallpaper wallpaper : wallpapers) {
                    Debug.print("Julian day for " + wallpaper.getPublishdate() + " = " + wallpaper.getJulianDay());
                    try {
                        downloadWallpapers(ctx, wallpaper);
                        // Sent once for each wallpaper whose download call returned without an
                        // exception.
                        ctx.sendBroadcast(new Intent("WALLPAPERS_LOADED"));
                    } catch (ExecutionException e) {
                        Debug.print("Error downloading " + wallpaper.getId() + ": " + e.getMessage());
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        Debug.print("Error downloading " + wallpaper.getId() + ": " + e.getMessage());
                        e.printStackTrace();
                    } catch (IOException e) {
                        Debug.print("Error downloading " + wallpaper.getId() + ": " + e.getMessage());
                        e.printStackTrace();
                    } catch (TimeoutException e) {
                        Debug.print("Error downloading " + wallpaper.getId() + ": " + e.getMessage());
                        e.printStackTrace();
                    }

                }
            }

            Debug.print("Caching the wallpapers took " + (System.currentTimeMillis() - start) + "ms");
        }

        // clean up old wallpapers AFTER parsing them
        db.purgeOldWallpapers();

        clearOldCacheEntries(ctx); // also clean up all wallpapers we have cleared from the db.

    }

    /**
     * Ensures the wallpaper's cache directory exists, then fetches the portrait and landscape
     * images into their cache files. Any file already present is skipped, so a second call for a
     * fully cached wallpaper makes no requests.
     */
    public static void downloadWallpapers(Context ctx, Wallpaper wallpaper) throws ExecutionException, InterruptedException, IOException, TimeoutException {
        File cache = wallpaper.getCacheDir(ctx);

        if (!cache.exists()) {
            FileUtils.forceMkdir(cache);
        }

        File fileLandscape;
        File filePortrait;

        fileLandscape = wallpaper.getCachedWallpaper(ctx, Configuration.ORIENTATION_LANDSCAPE);
        filePortrait = wallpaper.getCachedWallpaper(ctx, Configuration.ORIENTATION_PORTRAIT);

        AQuery aq = new AQuery(ctx);


        if (!filePortrait.exists()) {
            AjaxCallback<File> cb = new AjaxCallback<>();
            cb.url(wallpaper.getFull_portrait()).type(File.class).targetFile(filePortrait);
            // The synchronous call writes the response body to the target file.
            aq.sync(cb);
        } else {
            Debug.print("Portrait file already exists");
        }

        if (!fileLandscape.exists()) {
            AjaxCallback<File> cb = new AjaxCallback<>();
            cb.url(wallpaper.getFull_landscape()).type(File.class).targetFile(fileLandscape);
            aq.sync(cb);
        } else {
            Debug.print("Landscape file already exists");
        }
    }


    /**
     * Deletes cache subdirectories whose parsed julian day is below the database's maximum julian
     * day. Directories for that day or later, and directories that do not match the pattern, are
     * kept. Example: with maxJulian 2456500, fc-2456499 is removed and fc-2456500 stays.
     */
    public static void clearOldCacheEntries(Context ctx) {
        long maxJulian = Database.getInstance(ctx).getMaxJulian();

        File cacheDir = ctx.getCacheDir();


        if (cacheDir != null) {
            File[] dirs = cacheDir.listFiles(new FileFilter() {
                @Override public boolean accept(File pathname) {

                    boolean result = false;

                    if (pathname != null) {
                        Matcher m = CACHE_DIR_PATTERN.matcher(pathname.getName());
                        if (m.find()) {
                            try {
                                long julianDay = Long.parseLong(m.group(1));
                                if (julianDay < maxJulian) {
                                    result = true;
                                } else {
                                    result = false;
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return result;
                }
            });

            for (File f : dirs) {
                try {
                    // The directory is emptied first because File.delete removes only empty
                    // directories. The delete result is logged and nothing else.
                    FileUtils.cleanDirectory(f);
                    boolean deleted = f.delete();

                    Debug.print("delete cache dir: "+f.toString() + " deleted: " + deleted);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * Fetches the extension list, replaces the stored extensions with it and broadcasts
     * EXTENSIONS_LOADED. A parse failure leaves both the database and the next-update time
     * unchanged.
     */
    public static void getExtensions(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        AjaxCallback<String> cb = new AjaxCallback<>();
        cb.url(C.API.getExtensions(App.getUuid())).type(String.class);
        AQuery aq = new AQuery(ctx);
        aq.sync(cb);

        String result = cb.getResult();
        Gson gson = new Gson();
        FanCalResponse fanCalResponse;
        try {
            fanCalResponse = gson.fromJson(result, FanCalResponse.class);

            if (FanCalResponse.isSuccess(fanCalResponse)) {

                if (fanCalResponse.body != null) {
                    Database.getInstance(ctx).replaceExtensions(fanCalResponse.body.extensions);
                    ctx.sendBroadcast(new Intent("EXTENSIONS_LOADED"));
                }

                // Stored on any successful response, even one without a body, so such a response
                // still postpones the next extension fetch.
                prefs.edit().putLong("extensions_NU", System.currentTimeMillis() + C.Const.EXTENSIONS_UPDATE_INTERVAL).apply();
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

    }

    /**
     * True while getHistory runs, so code outside the method can see that a history download is in
     * progress. It is a plain static field, written from whichever thread calls getHistory.
     */
    public static boolean IS_HISTORY_UPDATING = false;

    public static void getHistory(Context ctx) {

        IS_HISTORY_UPDATING = true;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);

        AjaxCallback<String> cb = new AjaxCallback<>();

        // The request carries a timestamp one day before now, given in epoch milliseconds.
        String url = C.API.getHistory(App.getUuid(), DateTime.now().minusDays(1).getMillis());

        Debug.print("Downloading historic wallpapers: " + url);

        cb.url(url).type(String.class);
        AQuery aq = new AQuery(ctx);
        aq.sync(cb);

        String response = cb.getResult();
        Gson gson = new Gson();
        FanCalResponse fanCalResponse;
        try {
            fanCalResponse = gson.fromJson(response, FanCalResponse.class);

            // Each level of the response is null-checked before use, so a partial body stores
            // nothing and leaves history_updated unchanged.
            if (FanCalResponse.isSuccess(fanCalResponse) && fanCalResponse.body != null && fanCalResponse.body.history != null && fanCalResponse.body.history.wallpapers != null) {
                Database.getInstance(ctx).updateWallpapers(fanCalResponse.body.history.wallpapers);
                preferences.edit().putBoolean("history_updated", true).apply();
                for (Wallpaper wallpaper : fanCalResponse.body.history.wallpapers) {
                    try {
                        downloadWallpapers(ctx, wallpaper);
                        // The extra named id carries the path of the cached portrait file, not a
                        // wallpaper id.
                        ctx.sendBroadcast(new Intent("HISTORIC_WALLPAPER_LOADED").putExtra("id", wallpaper.getCachedWallpaper(ctx, Configuration.ORIENTATION_PORTRAIT).getPath()));
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    }
                }

            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        IS_HISTORY_UPDATING = false;
    }


    /**
     * Walks the database's most recent wallpapers and downloads any whose image for the current
     * screen orientation is missing. downloadWallpapers then also fetches the other orientation if
     * that file is absent.
     */
    private void checkCachedWallpaperEntries() {
        Cursor c = Database.getInstance(this).getMostRecentWallpapersCursor();

        if (c.moveToFirst()) {
            do {
                Wallpaper wallpaper = new Wallpaper(c);
                File file = wallpaper.getCachedWallpaper(this, getResources().getConfiguration().orientation);
                if (!file.exists()) {
                    try {
                        downloadWallpapers(this, wallpaper);
                        // Rows at cursor positions 0 and 1 always send WALLPAPERS_LOADED. From
                        // position 2 on, when exactly one extension is stored, the row is
                        // announced with its portrait path instead.
                        if(Database.getInstance(this).getExtensionCount() == 1 && c.getPosition() > 1){ // with a single extension, older entries are announced as historic wallpapers
                            sendBroadcast(new Intent("HISTORIC_WALLPAPER_LOADED")
                                    .putExtra("id", wallpaper.getCachedWallpaper(this, Configuration.ORIENTATION_PORTRAIT).getPath()));
                        }else{
                            sendBroadcast(new Intent("WALLPAPERS_LOADED"));
                        }
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    }
                } else {
                    Debug.print("Wallpaper already cached.");
                }
            } while (c.moveToNext());
        }
        // Closed after the loop, and also when the cursor had no rows.
        c.close();

    }
}
