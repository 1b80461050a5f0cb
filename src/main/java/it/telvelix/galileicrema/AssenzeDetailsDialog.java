/*
 * Shows a modal alert whose title is read from the arguments under COD_KEY and whose message is
 * read under DESCR_KEY. The caller must call setArguments before show; otherwise getArguments()
 * returns null and onCreateDialog throws.
 */
package it.telvelix.galileicrema;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class AssenzeDetailsDialog extends DialogFragment {

    public static final String COD_KEY = "codkey";
    public static final String DESCR_KEY = "decrkey";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getArguments().getString(DESCR_KEY));
        builder.setTitle(getArguments().getString(COD_KEY));

        // The listener is empty because AlertDialog dismisses itself after a button tap, so
        // "Chiudi" only closes the dialog.
        builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        return builder.create();
    }

}
