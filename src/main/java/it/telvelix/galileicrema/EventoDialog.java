/*
 * Shows an event's text in an alert dialog titled with its date, both read from the arguments
 * under TEXT_KEY and DATE_KEY. The caller must set both before showing it.
 */
package it.telvelix.galileicrema;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class EventoDialog extends DialogFragment {

    public static final String DATE_KEY = "datekey",
                                TEXT_KEY = "textkey";
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getArguments().getString(TEXT_KEY));
        builder.setTitle(getArguments().getString(DATE_KEY));

        // The listener is empty because the alert dialog dismisses itself when a button is
        // pressed.
        builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        return builder.create();
    }
}
