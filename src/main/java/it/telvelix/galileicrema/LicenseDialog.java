/*
 * Shows the terms of use in an AlertDialog with a single "Accetto" button. The host decides what
 * acceptance does by calling setLicenseAccept before the user taps.
 */
package it.telvelix.galileicrema;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * The app's terms of use; its one button accepts them.
 */
public class LicenseDialog extends DialogFragment {

    private OnLicenseAccept licenseAccept;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Condizioni d'uso");
        builder.setMessage("Questa applicazione non è un prodotto ufficiale della scuola né del registro elettronico: " +
                "mostra i dati del registro così come il sito li fornisce, senza alcuna garanzia sulla loro " +
                "correttezza o disponibilità.\nLe credenziali sono salvate solo su questo dispositivo e inviate " +
                "solo al registro elettronico.\nUsando l'applicazione accetti queste condizioni.");
        builder.setPositiveButton("Accetto", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // With no listener set, the button only closes the dialog, as any AlertDialog
                // button does after its click handler runs.
                if (licenseAccept != null)
                    licenseAccept.onLicenseAccept();
            }
        });
        return builder.create();
    }

    /**
     * The listener is read at click time, not when the dialog is built, so it only has to be set
     * before the tap.
     */
    public void setLicenseAccept(OnLicenseAccept licenseAccept) {
        this.licenseAccept = licenseAccept;
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface OnLicenseAccept {
        void onLicenseAccept();
    }
}
