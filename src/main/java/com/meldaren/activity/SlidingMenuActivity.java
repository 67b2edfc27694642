/*
 * Base activity for the app's screens: it builds a left sliding menu, keeps one menu button
 * selected, colours the menu buttons and sends analytics screen views. Subclasses give the id of
 * their own menu button. Menu taps either close the menu, when that screen is already showing, or
 * slide the content out, then start the target screen and finish this one. Each resume checks Play
 * Services and registers for GCM if no registration is stored for the current app version. A
 * background task then posts the ID to the backend, and only a success reply stores it in shared
 * preferences.
 */
package com.meldaren.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.StateSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.meldaren.App;
import com.meldaren.C;
import com.meldaren.Debug;
import com.meldaren.R;
import com.meldaren.fragment.LoginDialog;
import com.meldaren.object.FanCalResponse;
import com.meldaren.service.UpdateIntentService;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.IOException;

/**
 * Concrete subclasses must implement getMenuButtonId, and their layout must hold the menu item
 * views that setMenuButtonBackgrounds looks up.
 */
public abstract class SlidingMenuActivity extends FragmentActivity {

    protected SlidingMenu slidingMenu;
    protected App app;

    private View mMyButton;
    private View mCurrentButton;

    protected Gson gson;

    private GoogleCloudMessaging gcm;
    private String regId;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getApplication();
        gson = new Gson();

        // The menu is configured here but attached to the window only in onPostCreate, and only
        // when the layout has a menu button.
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.setBehindScrollScale(0.25f);
        slidingMenu.setMenu(R.layout.menu);
        slidingMenu.setShadowWidthRes(R.dimen.menu_shadow);
        slidingMenu.setShadowDrawable(R.drawable.menu_shadow);
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                sendScreen("menu");
            }
        });

        // Logged-out users cannot swipe the menu open; the menu button shows the login dialog for
        // them instead.
        setSlidingEnabled(app.isLoggedIn());
    }

    /**
     * Returns true only when Play Services reports SUCCESS. A recoverable error shows the Play
     * Services dialog, and an unrecoverable one finishes the activity; both return false so GCM
     * registration is skipped.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Debug.print("This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Called for every screen view, including each time the menu opens. It sets the screen name on
     * the tracker before sending, so the app view is recorded under that name.
     */
    protected void sendScreen(String name){
        GoogleAnalytics.getInstance(this).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

        Tracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.set("&cd", name);
        easyTracker.send(MapBuilder.createAppView().build());
    }

    public void setSlidingEnabled(boolean enable){
        slidingMenu.setSlidingEnabled(enable);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Screens without a menu button never have the sliding menu attached, so swipe and toggle
        // calls have no visible effect there.
        ImageButton menubtn = (ImageButton) findViewById(R.id.menubutton);
        if (menubtn != null) {
            slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
            menubtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!app.isLoggedIn()){
                        new LoginDialog().show(getSupportFragmentManager(), "loginDialog");
                    }else {
                        slidingMenu.toggle();
                    }
                }
            });
        }

        // May be null if the subclass id is not in this layout; setCurrentButton treats null as
        // "nothing selected".
        mMyButton = findViewById(getMenuButtonId());
    }

    public abstract int getMenuButtonId();

    /**
     * Each view gets its own drawable instance because a drawable holds its current state, so one
     * instance shared across views could show the wrong state.
     */
    protected void setMenuButtonBackgrounds(int appColor){
        findViewById(R.id.menu_calendar_day).setBackgroundDrawable(getMenuButtonBg(appColor));
        findViewById(R.id.menu_calendar_month).setBackgroundDrawable(getMenuButtonBg(appColor));
        findViewById(R.id.menu_fixtures).setBackgroundDrawable(getMenuButtonBg(appColor));
        findViewById(R.id.menu_calendars).setBackgroundDrawable(getMenuButtonBg(appColor));
        findViewById(R.id.menu_contact).setBackgroundDrawable(getMenuButtonBg(appColor));

        ImageButton topButton = (ImageButton) findViewById(R.id.menubutton);
        if(topButton != null){
            topButton.setBackgroundDrawable(getButtonBg(appColor));
        }
        topButton = (ImageButton) findViewById(R.id.addeventbutton);
        if(topButton != null){
            topButton.setBackgroundDrawable(getButtonBg(appColor));
        }
    }

    /**
     * StateListDrawable uses the first state that matches. Pressed is listed before selected, so
     * the current menu item flashes white while pressed. The wildcard entry comes last as the
     * fallback for every other state.
     */
    protected StateListDrawable getMenuButtonBg(int appColor){
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.WHITE));
        bg.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(appColor));
        bg.addState(StateSet.WILD_CARD, getResources().getDrawable(R.drawable.menu_item_bg));
        return bg;
    }

    /**
     * Top-bar buttons have no selected state: the app colour shows only while pressed, and the
     * menu item background shows otherwise.
     */
    protected StateListDrawable getButtonBg(int appColor){
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(appColor));
        bg.addState(StateSet.WILD_CARD, getResources().getDrawable(R.drawable.menu_item_bg));
        return bg;
    }

    /**
     * Keeps at most one view selected: the old view is deselected before the new one is selected.
     * Passing the current view again does nothing, and passing null clears the selection.
     */
    private void setCurrentButton(View button) {
        if (button != mCurrentButton) {
            if (mCurrentButton != null) {
                mCurrentButton.setSelected(false);
            }

            mCurrentButton = button;

            if (mCurrentButton != null) {
                mCurrentButton.setSelected(true);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so analytics can time each activity's visible span.
        EasyTracker.getInstance(this.getApplicationContext()).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this.getApplicationContext()).activityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resets the highlight to this screen's own button. A menu tap may have selected another
        // button before the content slid away.
        setCurrentButton(mMyButton);


        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
            // getRegistrationId returns "" both when nothing is stored and when the stored ID was
            // saved under another version code. Either case starts a new registration, so a failed
            // attempt is retried on the next resume.
            regId = getRegistrationId(getApplicationContext());

            if (regId.isEmpty()) {
                registerInBackground();
            }else{
                Debug.print("GCM registration id: " + regId);
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first; only with the menu closed does it leave the activity.
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent(true);
        } else {
            super.onBackPressed();
        }
    }

    public void openDayAgenda(View v) {
        setCurrentButton(v);
        // Tapping the item for the screen already shown only toggles the menu (closing it) instead
        // of restarting the activity.
        if (this instanceof AgendaDayActivity) {
            slidingMenu.toggle();
        } else {
            Intent intent = new Intent(this, AgendaDayActivity.class);
            startActivityFromMenu(intent);
        }
    }

    public void openMonthAgenda(View v) {
        setCurrentButton(v);
        if (this instanceof AgendaMonthActivity) {
            slidingMenu.toggle();
        } else {
            Intent intent = new Intent(this, AgendaMonthActivity.class);
            startActivityFromMenu(intent);
        }
    }

    public void openCalendarPicker(View v) {
        setCurrentButton(v);
        if (this instanceof CalendarsActivity) {
            slidingMenu.toggle();
        } else {
            Intent intent = new Intent(this, CalendarsActivity.class);
            startActivityFromMenu(intent);
        }
    }

    public void openChannelPicker(View v) {
        setCurrentButton(v);
        if (this instanceof ChannelsActivity) {
            slidingMenu.toggle();
        } else {
            Intent intent = new Intent(this, ChannelsActivity.class);
            startActivityFromMenu(intent);
            // The flag is set after startActivityFromMenu has already checked it, so the
            // subscription update runs on the next menu navigation. That is normally the one
            // leaving the channels screen, and it is handled by that screen's instance of this
            // class.
            app.setSubscriptionsNeedUpdate(true);
        }
    }

    public void openContactPage(View v) {
        setCurrentButton(v);
        if (this instanceof ContactActivity) {
            slidingMenu.toggle();
        } else {
            Intent intent = new Intent(this, ContactActivity.class);
            startActivityFromMenu(intent);
        }
    }

    public void openGameList(View v) {
        setCurrentButton(v);
        if (this instanceof GamesActivity) {
            slidingMenu.toggle();
        } else {
            Intent intent = new Intent(this, GamesActivity.class);
            startActivityFromMenu(intent);
        }
    }

    /**
     * Slides the current content out, and only when the animation ends does it start the target
     * and finish this activity. Fill-after keeps the content off-screen in the meantime instead of
     * snapping back.
     */
    private void startActivityFromMenu(final Intent intent) {
        overridePendingTransition(R.anim.activity_left_in, R.anim.activity_no_anim);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                SlidingMenuActivity.this.startActivity(intent);

                overridePendingTransition(R.anim.activity_left_in, R.anim.activity_no_anim);

                SlidingMenuActivity.this.finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        slidingMenu.getContent().startAnimation(anim);

        // The flag is app-wide, so it survives this activity finishing. Clearing it here makes one
        // menu navigation trigger a single subscription update.
        if (app.doSubscriptionsNeedUpdate()) {
            Debug.print("subscriptions to be refreshed");
            UpdateIntentService.startUpdate(this, UpdateIntentService.UPDATE.SUBSCRIPTIONS, true);
            app.setSubscriptionsNeedUpdate(false);
        }
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences();
        // An empty stored value counts as "not registered". The backend reply handler stores only
        // the ID it sent, after a success response.
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            Debug.print("Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Debug.print("App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return the {@code SharedPreferences} holding the GCM registration.
     */
    private SharedPreferences getGCMPreferences() {
        // The preferences file is named after this base class rather than the runtime subclass, so
        // every screen reads and writes the same registration.
        return getSharedPreferences(SlidingMenuActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is treated as impossible, so it surfaces as an unchecked
            // exception rather than a fallback version.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences once the backend has the ID.
     */
    private void registerInBackground() {
        // doInBackground runs the blocking register call off the main thread. onPostExecute runs
        // on the main thread and only logs the result or the error message.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    // Normally set in onResume, but it is re-fetched here in case the field is
                    // null when the task runs.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    // This runs on the background thread and writes the shared regId field.
                    // sendRegistrationIdToBackend takes that field when it creates the request, so
                    // the assignment must come before it.
                    regId = gcm.register(getString(R.string.gcm_sender_id));
                    msg = "Device registered, registration ID=" + regId;

                    Debug.print("Should send to backend by now.");
                    // The regID is persisted once the backend has it - no need to register again.
                    sendRegistrationIdToBackend();
                } catch (IOException ex) {
                    // A network failure is only logged. Nothing is stored, so the next onResume
                    // tries again.
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
               Debug.print(msg);
            }
        }.execute(null, null, null);
    }

    /**
     * Posts the registration ID to the backend so it can send messages to this device.
     */
    private void sendRegistrationIdToBackend() {

        // The URL is keyed by the app's UUID, so the backend ties this registration ID to that
        // identifier.
        String url = C.API.postRegistrationId(App.getUuid());
        Debug.print("Posting regid to : " + url);
        // Taken now, on the registering thread, as onResume may reset the field meanwhile.
        final String sentRegId = regId;

        // The request goes through the app's shared Volley queue, which sends it asynchronously.
        // The listeners then run after this method has returned.
        StringRequest sr = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Only a success response stores the ID. After a failed or unparsable
                        // response, or an error, the next resume registers again.
                        try {
                            FanCalResponse fanCalResponse = gson.fromJson(response, FanCalResponse.class);
                            if(FanCalResponse.isSuccess(fanCalResponse)) {
                                Debug.print("Sent registration to backend: " + response);
                                storeRegistrationId(getApplicationContext(), sentRegId);
                            }
                        } catch (JsonSyntaxException e) {
                            Debug.print("Unparsable regid response: " + response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
               // An error reply stores nothing, so the ID stays unsaved and registration repeats
               // on a later resume.
               Debug.print("Error sending regid: " + error.toString());
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // The JSON is built by string concatenation with the ID inserted as-is, the one
                // taken when the request was created.
                String json =
                        "{\"Device\":{\"android_regid\":\"" + sentRegId + "\"}}";
                // Uses the platform default charset.
                return json.getBytes();
            }
        };

        // Nothing here retries or times out beyond what the queue itself does; the request's
        // outcome reaches only the two listeners above.
        app.getRequestQueue().add(sr);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // The ID and the version code are written in one editor and committed together, so
        // getRegistrationId always compares against the version that was current when this ID was
        // accepted.
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion(context);
        Debug.print("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        // apply writes to disk asynchronously, but later reads in this process already see the new
        // values.
        editor.apply();
    }
}
