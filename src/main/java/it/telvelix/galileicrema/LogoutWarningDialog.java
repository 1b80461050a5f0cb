/*
 * Confirms a logout in an AlertDialog. "Sì" runs the listener given through setOnLogoutConfirm,
 * and "No" only closes the dialog.
 */
package it.telvelix.galileicrema;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Asks to confirm the logout; "Sì" calls back.
 */
public class LogoutWarningDialog extends DialogFragment {

    private OnLogoutConfirm onLogoutConfirm;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Logout");
        builder.setMessage("Vuoi davvero uscire? Le credenziali e i dati salvati verranno cancellati.");
        builder.setPositiveButton("Sì", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // If no listener is set, "Sì" just closes the dialog.
                if (onLogoutConfirm != null)
                    onLogoutConfirm.onLogoutConfirm();
            }
        });
        builder.setNegativeButton("No", null);
        return builder.create();
    }

    /**
     * Read when "Sì" is tapped, so it can be set at any time before that.
     */
    public void setOnLogoutConfirm(OnLogoutConfirm onLogoutConfirm) {
        this.onLogoutConfirm = onLogoutConfirm;
    }

    interface OnLogoutConfirm {
        void onLogoutConfirm();
    }
}
