/*
 * Tests the channels screen's add and remove buttons against the Backend. Setup waits for this
 * device to be registered and runs the extensions update so the database holds the channel rows,
 * then opens the list. Each click must change three things the test reads: the row's visible
 * button, the device's subscription set at the Backend and the is_added column in the local
 * database.
 */
package com.meldaren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.meldaren.App;
import com.meldaren.Database;
import com.meldaren.R;
import com.meldaren.service.UpdateIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

import standin.Backend;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class ChannelsActivityTest {

    private App app;
    private ListView list;
    /**
     * This device's subscriptions as held in Backend.devices; the tests read it and also edit it
     * to set up a case.
     */
    private Set<String> subscribed;

    @Before
    public void openChannels() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        Phone.idleUntil(() -> Backend.devices.containsKey(App.getUuid()));
        subscribed = Backend.devices.get(App.getUuid()).subscriptions;
        Phone.runService(new Intent(app, UpdateIntentService.class).setAction("com.fancal.action.update.EXTENSIONS"));
        list = (ListView) Robolectric.buildActivity(ChannelsActivity.class).setup().get().findViewById(R.id.list);
    }

    /**
     * Returns false while the row has no view, so it is usable in a wait condition before the list
     * has laid out.
     */
    private boolean shows(int row, int button) {
        View view = list.getChildAt(row);
        return view != null && view.findViewById(button).getVisibility() == View.VISIBLE;
    }

    /**
     * Scans every extension row and returns is_added for the one whose first column equals
     * extension, or -1 when none does; the cursor is closed before returning.
     */
    private int localFlag(String extension) {
        Cursor c = Database.getInstance(app).getExtensions();
        int flag = -1;
        while (c.moveToNext()) {
            if (extension.equals(c.getString(0))) {
                flag = c.getInt(c.getColumnIndex("is_added"));
            }
        }
        c.close();
        return flag;
    }

    @Test
    public void addingAndRemovingAChannelChangesTheBackendAndTheRow() throws Exception {
        // Channel 1 in row 0 starts subscribed, channel 2 in row 1 does not.
        assertTrue(shows(0, R.id.remove));
        assertTrue(shows(1, R.id.add));

        // The latch is set before the click and released only after the busy check, so the busy
        // state is seen while the request is outstanding; setting it back to null lets the later
        // remove go through unheld.
        Backend.gate = new CountDownLatch(1);
        list.getChildAt(1).findViewById(R.id.add).performClick();
        Phone.idle(100);
        assertTrue("busy while the request runs", shows(1, R.id.busy));
        assertTrue(!shows(1, R.id.add) && !shows(1, R.id.remove));
        Backend.gate.countDown();
        Backend.gate = null;

        Phone.idleUntil(() -> shows(1, R.id.remove));
        assertTrue(subscribed.contains("2"));
        assertEquals(1, localFlag("2"));

        list.getChildAt(1).findViewById(R.id.remove).performClick();
        Phone.idleUntil(() -> shows(1, R.id.add));
        assertTrue(!subscribed.contains("2"));
        assertEquals(0, localFlag("2"));
    }

    @Test
    public void errorCode1012StillSetsTheLocalFlag() throws Exception {
        // Channel 1 is first dropped from the Backend's set, so the remove request asks for a
        // subscription the device no longer has; the row must still switch to add and the local
        // flag must still fall to 0.
        subscribed.remove("1");
        list.getChildAt(0).findViewById(R.id.remove).performClick();
        Phone.idleUntil(() -> shows(0, R.id.add));
        assertEquals(0, localFlag("1"));
    }
}
