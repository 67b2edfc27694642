/*
 * Redraws one home-screen widget on a background worker, identified by the widget id that start()
 * puts in the intent. First it refreshes the wallpaper subscriptions if their "wallpapers_NU" time
 * has passed. Then it takes the first of the most recent wallpapers from the database. It loads
 * that image from the cached file, or falls back to a bundled drawable when no wallpaper exists,
 * or downloads it synchronously when decoding gives nothing. Finally it wires the click targets
 * and the list adapter and pushes the views to AppWidgetManager. IntentService handles one intent
 * at a time, so the blocking network calls here do not hold up the UI thread.
 */
package com.meldaren.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.meldaren.App;
import com.meldaren.Database;
import com.meldaren.Debug;
import com.meldaren.R;
import com.meldaren.activity.AddEventActivity;
import com.meldaren.activity.AgendaDayActivity;
import com.meldaren.object.Wallpaper;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.joda.time.format.DateTimeFormat;

public class AppWidgetUpdateService extends IntentService {
    private AQuery aq;
    private App app;

    /**
     * Entry point for callers; the id travels as the "id" extra that onHandleIntent reads.
     */
    public static void start(Context context, int appWidgetId) {
        context.startService(new Intent(context, AppWidgetUpdateService.class).putExtra("id", appWidgetId));
    }

    public AppWidgetUpdateService() {
        super("com.fancal.AppWidgetUpdateService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (App) getApplication();
        aq = new AQuery(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // -1 marks a missing id, and such intents are ignored without touching any widget.
        int id = intent.getIntExtra("id", -1);
        if (id != -1) {
            Debug.print("Update to update widget with id: " + id);

            try {
                // Subscription refresh failures are only logged; the widget is still drawn from
                // whatever the database holds. Fetched only when due, as the update service does:
                // a fetch announces WALLPAPERS_LOADED, which updates the widget again.
                if (PreferenceManager.getDefaultSharedPreferences(this).getLong("wallpapers_NU", 0) <= System.currentTimeMillis()) {
                    UpdateIntentService.getSubscriptions(this, App.getUuid());
                }
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Wallpaper w = null;
            List<Wallpaper> wallpapers = Database.getInstance(this).getMostRecentWallpapers();

            // A null or empty list both leave w null, which selects the bundled fallback image
            // below.
            if (wallpapers == null || wallpapers.size() == 0) {
                w = null;
            } else {
                w = wallpapers.get(0);
            }

            RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.app_widget);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

            Bitmap bitmap;
            if (w == null) {
                Debug.print("No wallpaper loaded for widget");
                int resid = getResources().getIdentifier("default_bg", "drawable", getPackageName());
                if (resid != 0) {
                    bitmap = BitmapFactory.decodeResource(getResources(), resid);
                } else {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.color.accentColor);
                }
            } else {
                // ORIENTATION_UNDEFINED is passed because the widget has no orientation of its
                // own.
                bitmap = BitmapFactory.decodeFile(w.getCachedWallpaper(this, Configuration.ORIENTATION_UNDEFINED).getAbsolutePath());
            }

            if (bitmap != null) {
                Debug.print("Got the cached wallpaper for the widget");
                updateViews.setImageViewBitmap(R.id.wallpaper, bitmap);
            } else {
                // With no wallpaper and no fallback bitmap, the image view keeps whatever it
                // showed before.
                if (w != null) {
                    AjaxCallback<Bitmap> cb = new AjaxCallback<Bitmap>();
                    cb.url(w.getFull_portrait()).type(Bitmap.class);
                    // Blocks this worker thread until the download ends, so the result is read
                    // right after.
                    aq.sync(cb);

                    Bitmap loadedWallpaper = cb.getResult();
                    if (loadedWallpaper != null) {
                        Debug.print("Got the wallpaper for the widget");
                        updateViews.setImageViewBitmap(R.id.wallpaper, loadedWallpaper);
                    } else {
                        Debug.print("Wallpaper for widget was not downloaded");
                    }
                }
            }

            Intent listIntent = new Intent(this, WidgetListService.class);
            listIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);

            // Intent.filterEquals ignores extras, so copying the intent into its own data URI
            // makes each widget's list intent distinct. Without it, several widgets could share
            // one remote views factory.
            listIntent.setData(Uri.parse(listIntent.toUri(Intent.URI_INTENT_SCHEME)));

            updateViews.setOnClickPendingIntent(R.id.addeventbutton, PendingIntent.getActivity(this, 0, new Intent(this, AddEventActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

            updateViews.setOnClickPendingIntent(
                    R.id.logo,
                    PendingIntent.getActivity(
                            this,
                            0,
                            new Intent(this, AgendaDayActivity.class),
                            PendingIntent.FLAG_UPDATE_CURRENT));
            // setRemoteAdapter with an Intent needs API 14. On older devices the agenda list is
            // never bound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                updateViews.setRemoteAdapter(R.id.list, listIntent);
                // The template is merged with each row's fill-in intent, so every row opens the
                // day agenda.
                updateViews.setPendingIntentTemplate(
                        R.id.list,
                        PendingIntent.getActivity(
                                this,
                                0,
                                new Intent(this, AgendaDayActivity.class),
                                PendingIntent.FLAG_UPDATE_CURRENT));
                // Forces the list factory to reload its rows even when the adapter intent has not
                // changed.
                appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.list);
            }
            // The pattern gives the day number, the full month name and the year, in the device's
            // locale.
            updateViews.setTextViewText(R.id.title, DateTimeFormat.forPattern("d MMMM y").print(System.currentTimeMillis()));
            updateViews.setOnClickPendingIntent(R.id.wallpaper, PendingIntent.getActivity(
                    this,
                    0,
                    getPackageManager().getLaunchIntentForPackage(getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT));
            appWidgetManager.updateAppWidget(id, updateViews);
        }
    }
}
