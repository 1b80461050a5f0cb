/*
 * Shows one homework item in a dialog that cannot be cancelled, built from its fragment arguments,
 * with a checkbox preloaded from the done flag stored for the item's hash. The single button hands
 * the hash and the checkbox state to the host activity through OnCompitoChanged, which is where
 * the change gets persisted.
 */
package it.telvelix.galileicrema;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import it.telvelix.galileicrema.db.CompitiDatabaseAdapter;

public class CompitiDetailsDialog extends DialogFragment {

    /**
     * The caller must fill these argument keys before show(). The hash serves both to look up the
     * stored flag and to identify the item in the callback.
     */
    public static final String MATER_KEY = "materkey";
    public static final String DESCR_KEY = "decrkey";
    public static final String DATE_KEY = "datekey";
    public static final String MD5_KEY = "MD5";

    public interface OnCompitoChanged {
        void onCompitoChanged(String MD5String, boolean isChecked);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        CompitiDatabaseAdapter db = new CompitiDatabaseAdapter(getActivity());
        db.open();
        Cursor dbcursor = db.fetchCompito(getArguments().getString(MD5_KEY));

        boolean done;

        // Column 1 of the fetched row holds the done flag as text. Only a case-insensitive "true"
        // counts as done, and an item with no stored row starts unchecked.
        if (dbcursor.getCount() > 0) {
            dbcursor.moveToNext();
            done = dbcursor.getString(1).equalsIgnoreCase("true");
        } else {
            done = false;
        }
        dbcursor.close();

        builder.setTitle(getArguments().getString(MATER_KEY));

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_compito, null, false);
        final TextView descrText = (TextView) dialogView.findViewById(R.id.compitodialog_text);
        final TextView date = (TextView) dialogView.findViewById(R.id.compitodialog_data);
        final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.compitodialog_check);

        descrText.setText(getArguments().getString(DESCR_KEY));
        date.setText("Da fare per il " + getArguments().getString(DATE_KEY));
        checkBox.setChecked(done);

        builder.setView(dialogView);
        // Both the builder and the fragment are set non-cancelable, so back presses and outside
        // taps cannot bypass the button callback.
        builder.setCancelable(false);
        setCancelable(false);
        builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The host activity must implement OnCompitoChanged; if the cast or the callback
                // throws, the change is only logged and is not saved.
                try {
                    ((OnCompitoChanged) getActivity()).onCompitoChanged(getArguments().getString(MD5_KEY), checkBox.isChecked());
                } catch (Exception e) {
                    Log.e(getClass().getName(), "Impossibile fare il callback...");
                }
            }
        });

        return builder.create();
    }

}
