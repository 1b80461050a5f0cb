package it.telvelix.galileicrema;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import it.telvelix.mastercom.registroconnection.Colloquio;

/**
 * Dialog per prenotare uno slot del colloquio con i docenti.
 */
public class ColloquioDialog extends DialogFragment {

    //Key bundle.
    public final static String TEXT_KEY = "textkey";
    public final static String DATE_KEY = "datekey";
    public final static String PROF_KEY = "profkey";
    public final static String HOUR_KEY = "hourkey";

    /**
     * slot and the interface are plain fields, not arguments. A dialog recreated from saved state
     * has neither, so it closes (see onCreate).
     */
    private Colloquio.Slot slot; //Slot selezionato dall'utente.
    //Interfaccia del dialog. Deve essere impostata all'istanziazione di questo fragment.
    private ColloquioDialogInterface colloquioDialogInterface;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated from saved state, the setters have not run, and the recreated activity shows
        // Home, not the meetings screen that books the slot: the dialog closes.
        if (slot == null)
            dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Prenotazione coloquio");
        // setArguments must be called before showing. A missing key prints as "null" in the
        // message.
        String messaggio = getArguments().getString(PROF_KEY) + "\n" +
                getArguments().getString(TEXT_KEY) + "\n" +
                "Ora: " + getArguments().getString(HOUR_KEY) + "\n" +
                "Data: " + getArguments().getString(DATE_KEY);
        builder.setMessage(messaggio);
        builder.setPositiveButton("Prenota", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // setSlot and setColloquioDialogInterface must both be called before the dialog is
                // shown.
                if (slot != null) {
                    if (colloquioDialogInterface != null)
                        colloquioDialogInterface.onPrenota(slot);
                    else
                        throw new IllegalStateException("Azione effettuata ma nessuna interaccia " +
                                "impostata.");
                } else
                    throw new IllegalStateException("Azione effettuata ma nessuno slot " +
                            "selezionato.");
            }
        });
        builder.setNegativeButton("Annulla", null);

        return builder.create();
    }

    /**
     * Imposta lo slot da prenotare.
     *
     * @param slot Lo slot da prenotare.
     */
    public void setSlot(Colloquio.Slot slot) {
        this.slot = slot;
    }

    public void setColloquioDialogInterface(ColloquioDialogInterface interfaccia) {
        this.colloquioDialogInterface = interfaccia;
    }

    /**
     * Interfaccia per comunicare il click di "Prenota" nel dialog.
     */
    public interface ColloquioDialogInterface {
        void onPrenota(Colloquio.Slot slot);
    }
}
