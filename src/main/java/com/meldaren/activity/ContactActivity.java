/*
 * A contact screen of link buttons. Each handler reads a link from string resources, sends an
 * analytics event in the "contact" category and opens the link through open().
 */
package com.meldaren.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.meldaren.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class ContactActivity extends WallpaperActivity {
    
    private ListView calendarListView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_activity);
    
    }
        
    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen view each time the activity comes to the front, not only on creation.
        sendScreen("contact");
    }
    
    @Override
    public int getMenuButtonId() {
        return R.id.menu_contact;
    }
    
    /**
     * Takes the View only to fit the click-handler signature; the argument is not used.
     */
    public void openFeedback(View v) {
        String link = getResources().getString(R.string.contact_feedback_link);
        EasyTracker.getInstance(this).send(MapBuilder
                .createEvent("contact", "select", "developer_feedback", null)
              .build());
        open(link);
    }
    
    public void openClubTwitter(View v) {
        String link = getResources().getString(R.string.contact_twitter_link);
        EasyTracker.getInstance(this).send(MapBuilder
                .createEvent("contact", "select", "follow_twitter", null)
              .build());
        open(link);
    }
    
    public void openClubFacebook(View v) {
        String link = getResources().getString(R.string.contact_facebook_link);
        EasyTracker.getInstance(this).send(MapBuilder
                .createEvent("contact", "select", "like_facebook", null)
              .build());
        open(link);
    }
    
    public void openReview(View v) {
        String link = getResources().getString(R.string.contact_review_link);
        EasyTracker.getInstance(this).send(MapBuilder
                .createEvent("contact", "select", "app_store_review", null)
              .build());
        open(link);
    }
    
    public void downloadApp(View v) {
        String link = getResources().getString(R.string.contact_download_link);
        EasyTracker.getInstance(this).send(MapBuilder
                .createEvent("contact", "select", "view_campaign", null)
              .build());
        open(link);
    }
    
    /**
     * ACTION_VIEW lets the system choose an app for the URI; startActivity throws
     * ActivityNotFoundException if no installed app can handle it.
     */
    private void open(String link) {
        // start the default browser with the given link
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(link));
        startActivity(i);
    }

}
