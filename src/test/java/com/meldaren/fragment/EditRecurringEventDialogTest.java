/*
 * Shows the recurring-event choice dialog three times in one activity, clicking list positions 0,
 * 1 and 2 in turn. The listener collects each reported TYPE in a list. The final assertion fixes
 * which TYPE each list position stands for.
 */
package com.meldaren.fragment;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class EditRecurringEventDialogTest {

    @Test
    public void eachOfTheThreeChoicesIsReportedToTheListener() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<EditRecurringEventDialog.TYPE> reported = new ArrayList<>();
        for (int choice = 0; choice < 3; choice++) {
            EditRecurringEventDialog dialog = new EditRecurringEventDialog();
            dialog.setListener(reported::add);
            // DialogFragment.show commits a fragment transaction, so the idle lets it run before
            // getDialog is read.
            dialog.show(activity.getSupportFragmentManager(), "recurring");
            Phone.idle(0);
            AlertDialog shown = (AlertDialog) dialog.getDialog();
            // The child view at choice is passed along with the position, so the list's click
            // listener gets a real row.
            shown.getListView().performItemClick(shown.getListView().getChildAt(choice), choice, choice);
            Phone.idle(0);
        }
        assertEquals(Arrays.asList(EditRecurringEventDialog.TYPE.JUST_THIS_ONE, EditRecurringEventDialog.TYPE.FROM_THE_BEGINNING,
                EditRecurringEventDialog.TYPE.THIS_ONE_AND_FUTURE), reported);
    }
}
