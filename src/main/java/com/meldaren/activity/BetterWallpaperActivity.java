/*
 * Lets a wallpaper screen hide its content root to reveal the whole wallpaper, and show an info
 * panel with the current wallpaper's title and description. One click handler serves two buttons:
 * the fullscreen button turns both on and the info-close button turns both off. The wallpaper
 * field it reads is loaded by WallpaperActivity.
 */
package com.meldaren.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meldaren.R;

/**
 * A wallpaper screen that can hide its content to show the whole wallpaper, with the wallpaper's
 * title and description.
 */
public abstract class BetterWallpaperActivity extends WallpaperActivity implements View.OnClickListener {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Listeners are attached in onPostCreate, which runs after onCreate, where subclasses set
        // their content view, so both buttons can be found by now.
        findViewById(R.id.fullscreen).setOnClickListener(this);
        findViewById(R.id.info_close).setOnClickListener(this);
    }

    public void showFullWallpaper(boolean show) {
        findViewById(R.id.root).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    public void showInfo(boolean show) {
        // With no wallpaper loaded yet the two texts keep what they held, but the panel is still
        // shown.
        if (show && wallpaper != null) {
            ((TextView) findViewById(R.id.info_title)).setText(wallpaper.getTitle());
            ((TextView) findViewById(R.id.info_description)).setText(wallpaper.getDescription());
        }
        findViewById(R.id.infoview).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Any click other than the fullscreen button counts as closing: full is false, so the
        // content comes back and the panel hides.
        boolean full = v.getId() == R.id.fullscreen;
        showFullWallpaper(full);
        showInfo(full);
    }
}
