/*
 * Asks the user to rate the app on the store and reports the outcome through OnFiveStarDismiss. It
 * reports true when the store opens or the user says it is already done, and false for "later".
 * The listener is a plain field set with setFiveStarsDone, not an argument, so it is absent unless
 * set on this instance. Each callback therefore checks it for null.
 */
package it.telvelix.galileicrema;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

public class FiveStarDialog extends DialogFragment {
    OnFiveStarDismiss fiveStarsDone;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage("Ciao! Ho visto che utilizzi spesso questa applicazione!\nL'app è gratuita, che ne dici di supportarmi lasciando 5 stelle sul PlayStore?\nGrazie! :)");
        builder.setTitle("Informazione");

        builder.setPositiveButton("Subito!", new DialogInterface.OnClickListener() {

            public void onClick(
                    DialogInterface dialog, int which) {

                // The market URI is handled by an installed store app. Without one, startActivity
                // throws, a toast asks the user to rate manually, and no callback is sent.
                Uri uri = Uri.parse("market://details?id="
                        + getActivity().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                    // The store opened: the prompt has done its job, as with "Già fatto".
                    if(fiveStarsDone!=null)
                        fiveStarsDone.onFiveStarDismiss(true);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "Impossibile avviare il PlayStore, per favore mettile manualmente! :)", Toast.LENGTH_LONG).show();
                }

            }
        });


        builder.setNegativeButton("Già fatto", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int what) {
                Toast.makeText(getActivity(),
                        "Grazie per il supporto! :D", Toast.LENGTH_LONG)
                        .show();
                if(fiveStarsDone!=null)
                    fiveStarsDone.onFiveStarDismiss(true);
            }
        });

        builder.setNeutralButton("Più tardi", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int what) {
                Toast.makeText(getActivity(),
                        "Va bene, te lo ricordo tra un po'! :)", Toast.LENGTH_LONG).show();
                // false tells the listener that the user has not rated the app yet.
                if(fiveStarsDone!=null)
                    fiveStarsDone.onFiveStarDismiss(false);
            }
        });

        return builder.create();
    }

    public void setFiveStarsDone(OnFiveStarDismiss fiveStarsDone) {
        this.fiveStarsDone = fiveStarsDone;
    }

    interface OnFiveStarDismiss {
        /**
         * done is true for both outcomes that end the request and false only for "Più tardi".
         */
        void onFiveStarDismiss(boolean done);
    }
}
