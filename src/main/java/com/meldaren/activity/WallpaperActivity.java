/*
 * Draws the most recent wallpaper, chosen by the app's wallpaper index, behind the screen and
 * colours the menu buttons with the app's colour code. Between onResume and onPause it redraws on
 * the wallpapers-loaded broadcast and runs a self-rescheduling rotation that asks the app when the
 * next change is due. onPause undoes both, so no rotation is posted and no broadcast is received
 * while the screen is hidden.
 */
package com.meldaren.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.meldaren.App;
import com.meldaren.C;
import com.meldaren.Database;
import com.meldaren.R;
import com.meldaren.object.Wallpaper;

import java.io.File;
import java.util.List;

/**
 * A menu screen drawn over the current wallpaper from the cache, whose colour becomes the accent.
 * While the screen is shown the wallpaper rotates when App.nextWallpaper says it is due.
 */
public abstract class WallpaperActivity extends SlidingMenuActivity {

    protected Wallpaper wallpaper;
    /**
     * Created with the activity on the UI thread, so posted rotations run on the thread that may
     * touch views.
     */
    private final Handler rotationHandler = new Handler();
    private final Runnable rotation = new Runnable() {
        @Override
        public void run() {
            // nextWallpaper returns the time in millis of the next change, and only a future time
            // reschedules. For example, now + 60000 posts this runnable again in 60 s, while a
            // time already past ends the loop until the next onResume.
            long next = app.nextWallpaper();
            if (next > System.currentTimeMillis()) {
                rotationHandler.postDelayed(this, next - System.currentTimeMillis());
            }
        }
    };
    private final BroadcastReceiver wallpapersLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showWallpaper();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before showWallpaper, so a load that finishes during this resume still
        // triggers a redraw.
        registerReceiver(wallpapersLoaded, new IntentFilter(C.Broadcast.WALLPAPERS_LOADED));
        showWallpaper();
        // Run directly rather than posted, so rotation is checked at once on resume and
        // reschedules itself from there.
        rotation.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops any pending rotation; without this it would keep firing while paused, and the next
        // resume would start a second loop beside it.
        rotationHandler.removeCallbacks(rotation);
        unregisterReceiver(wallpapersLoaded);
    }

    /**
     * Shows the wallpaper at the app's wallpaper index among the most recent ones.
     */
    protected void showWallpaper() {
        List<Wallpaper> wallpapers = Database.getInstance(this).getMostRecentWallpapers();
        if (wallpapers != null) {
            // The modulo wraps any index into range: index 7 over 3 wallpapers picks position 1.
            wallpaper = wallpapers.get(app.getWallpaperIndex() % wallpapers.size());
            app.setCurrentWallpaper(wallpaper);
            File file = wallpaper.getCachedWallpaper(this, getResources().getConfiguration().orientation);
            ImageView view = (ImageView) findViewById(R.id.wallpaper);
            // When the layout has no wallpaper view or the cached file for this orientation is not
            // there, the view keeps its previous image.
            if (view != null && file.exists()) {
                view.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
            }
        }
        // Runs even when no wallpapers are stored, so the menu buttons are coloured either way.
        setMenuButtonBackgrounds(App.getColorcode());
    }
}
