/*
 * Provides a wait dialog that the user can't dismiss: a non-cancelable ProgressDialog with
 * indeterminate progress and a fixed Italian title and message, created whenever the fragment is
 * shown.
 */
package it.telvelix.galileicrema;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class WaitDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog pd = new ProgressDialog(getContext());
        pd.setMessage("Attendere prego...");
        pd.setTitle("Elaborazione");
        pd.setCancelable(false);
        pd.setIndeterminate(true);

        return pd;
    }
}
