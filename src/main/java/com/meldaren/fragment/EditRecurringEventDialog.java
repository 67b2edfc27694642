/*
 * Offers three ways to apply an edit to a recurring event in a list dialog, and passes the picked
 * scope, as a TYPE, to whichever listener was set through setListener.
 */
package com.meldaren.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;

public class EditRecurringEventDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private RecurringEventListener listener;

    /**
     * onClick sends only the last three values; UNDETERMINED is never produced here.
     */
    public enum TYPE {UNDETERMINED, JUST_THIS_ONE, THIS_ONE_AND_FUTURE, FROM_THE_BEGINNING}

    public interface RecurringEventListener {
        public abstract void editRecurring(TYPE type);
    }

    public void setListener(RecurringEventListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Details");
        builder.setAdapter(
                new ArrayAdapter<String>(
                        getActivity(), android.R.layout.simple_list_item_1,
                        new String[]{
                                "Alleen deze afspraak wijzigen",
                                "Alle afspraken in de reeks wijzigen",
                                "Deze en alle toekomstige afspraken wijzigen"
                        }
                ), this
        );

        return builder.create();
    }

    /**
     * The row index maps to a scope out of list order: row 1 sends FROM_THE_BEGINNING and row 2
     * sends THIS_ONE_AND_FUTURE. With no listener set, a tap only closes the dialog.
     */
    public void onClick(DialogInterface dialog, int which) {
        if(listener != null) {
            if(which == 0) {
                listener.editRecurring(TYPE.JUST_THIS_ONE);
            } else if(which == 1) {
                listener.editRecurring(TYPE.FROM_THE_BEGINNING);
            } else if(which == 2) {
                listener.editRecurring(TYPE.THIS_ONE_AND_FUTURE);
            }
        }
    }
}
