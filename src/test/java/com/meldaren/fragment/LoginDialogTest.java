/*
 * Tests the login dialog that the menu button opens for a user who is not logged in. Setup waits
 * for the device's Backend registration, opens the day screen and finds the dialog by its fragment
 * tag. logIn types a code, clicks login and waits for either an error message or the logged-in
 * state. It returns the message, or an empty string on success. The Backend can be held with its
 * gate latch or stopped, and it is started again after each test.
 */
package com.meldaren.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.meldaren.App;
import com.meldaren.R;
import com.meldaren.activity.AgendaDayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

import standin.Backend;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    private App app;
    private AgendaDayActivity activity;
    private Dialog dialog;

    @Before
    public void openLoginFromTheMenuButton() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        Phone.idleUntil(() -> Backend.devices.containsKey(App.getUuid()));
        activity = Robolectric.buildActivity(AgendaDayActivity.class).setup().get();
        activity.findViewById(R.id.menubutton).performClick();
        // The click adds the dialog through a fragment transaction, so it can be found by tag only
        // after this idle.
        Phone.idle(0);
        dialog = ((LoginDialog) activity.getSupportFragmentManager().findFragmentByTag("loginDialog")).getDialog();
    }

    @After
    public void backendRuns() throws Exception {
        // Restarts the Backend in case a test stopped it, so later tests find it answering.
        Backend.start();
    }

    private String logIn(String code) throws Exception {
        TextView error = (TextView) dialog.findViewById(R.id.error_msg);
        // The error text is cleared first; otherwise a message from an earlier attempt would end
        // the wait at once.
        error.setText("");
        ((TextView) dialog.findViewById(R.id.login_edit)).setText(code);
        dialog.findViewById(R.id.login).performClick();
        // Ends on whichever outcome comes first; a successful login leaves the error empty, so the
        // method returns an empty string.
        Phone.idleUntil(() -> error.length() > 0 || app.isLoggedIn());
        return error.getText().toString();
    }

    @Test
    public void aGoodCodeLogsInEnablesTheMenuAndStartsAFullUpdate() throws Exception {
        SlidingMenu menu = (SlidingMenu) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Logged out, the sliding menu cannot be dragged open.
        assertFalse(menu.isSlidingEnabled());

        // The code is typed in lower case here and in upper case in the next test, and both log
        // in.
        assertEquals("", logIn("gold2026"));
        assertTrue(app.isLoggedIn());
        assertTrue(menu.isSlidingEnabled());
        assertTrue(Backend.devices.get(App.getUuid()).loggedIn);
        boolean forcedUpdate = false;
        Intent started;
        // Drains every started service; the |= keeps a match once found, since other services can
        // be started in the same run.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            forcedUpdate |= "com.fancal.action.update.ALL".equals(started.getAction()) && started.getBooleanExtra("force_update", false);
        }
        assertTrue(forcedUpdate);
    }

    @Test
    public void aLoginAnsweredAfterTheDialogWasClosedStillCounts() throws Exception {
        // The gate holds the login request while the dialog is cancelled; once released, its
        // answer must still log the app in.
        Backend.gate = new CountDownLatch(1);
        ((TextView) dialog.findViewById(R.id.login_edit)).setText("GOLD2026");
        dialog.findViewById(R.id.login).performClick();
        dialog.cancel();
        Phone.idle(0);
        Backend.gate.countDown();
        Backend.gate = null;
        Phone.idleUntil(() -> app.isLoggedIn());
        assertTrue(Backend.devices.get(App.getUuid()).loggedIn);
    }

    @Test
    public void aRefusedCodeShowsTheBackendsMessageNoConnectionShowsTheConnectionErrorAndJoinOpensItsLink() throws Exception {
        // A refused code shows the Backend's message, then its error code in brackets on a new
        // line.
        assertEquals("Unknown code\n(" + Backend.UNKNOWN_CODE + ")", logIn("nope"));
        // With the Backend stopped the request fails, and the dialog shows the generic connection
        // error instead of a Backend message.
        Backend.stop();
        assertEquals(app.getString(R.string.error_check_connection), logIn("GOLD2026"));
        assertFalse(app.isLoggedIn());

        dialog.findViewById(R.id.join).performClick();
        Intent join = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, join.getAction());
        assertEquals(app.getString(R.string.join_link), join.getDataString());
    }
}
