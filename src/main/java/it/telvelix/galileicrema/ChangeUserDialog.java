/*
 * Builds a dialog that lists the stored students as buttons and lets the user choose the default
 * one. Codes and names come from two preference strings split on "!" and paired by index. Tapping
 * a button writes that code under DEFAULT_USER_KEY, closes the dialog and then notifies the
 * optional OnUserChanged callback.
 */
package it.telvelix.galileicrema;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

public class ChangeUserDialog extends DialogFragment {

    OnUserChanged userChangedInterface;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LinearLayout lay = new LinearLayout(getContext());
        lay.setOrientation(LinearLayout.VERTICAL);

        final PreferenceManager manager = new PreferenceManager(lay.getContext());

        String codici = manager.getString(PreferenceManager.CODICI_KEY);
        String nomi = manager.getString(PreferenceManager.NOMI_KEY);

        // nomiArray needs at least as many entries as codArray, or nomiArray[i] throws; extra
        // names are ignored.
        String[] codArray = codici.split("!");
        String[] nomiArray = nomi.split("!");

        for (int i = 0; i < codArray.length; i++) {
            Button button = new Button(lay.getContext());
            button.setText(nomiArray[i]);

            // Copied into a final local so each button's listener keeps its own code.
            final String id = codArray[i];

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    manager.putString(PreferenceManager.DEFAULT_USER_KEY, id);
                    ChangeUserDialog.this.dismiss();

                    if (userChangedInterface != null)
                        userChangedInterface.onUserChanged();
                }
            });
            lay.addView(button);
        }

        builder.setView(lay);
        // With a null listener, "Annulla" only closes the dialog and leaves the stored default
        // user unchanged.
        builder.setNeutralButton("Annulla", null);
        builder.setTitle("Seleziona studente");
        builder.setCancelable(false);

        return builder.create();
    }

    public void setUserChangedInterface(OnUserChanged userChangedInterface) {
        this.userChangedInterface = userChangedInterface;
    }


    interface OnUserChanged {
        void onUserChanged();
    }
}
