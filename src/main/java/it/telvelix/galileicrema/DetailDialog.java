/*
 * Shows one grade's details in an alert dialog and reports the user's "fa media" choice back to
 * the host activity. getInstance copies the fields of a Voto into the fragment's argument Bundle,
 * formatting the date as day/month/year and turning the type constant into a label. onCreateDialog
 * later reads only those arguments to fill the inflated layout. When the "Chiudi" button is
 * pressed, the grade's hash and the checkbox state go to the activity, which must implement
 * OnVotoChanged.
 */
package it.telvelix.galileicrema;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import it.telvelix.mastercom.registroconnection.Voto;

import java.text.SimpleDateFormat;

public class DetailDialog extends DialogFragment {
    /**
     * Bundle keys shared by getInstance, which writes the values, and onCreateDialog, which reads
     * them; each value must use the same constant on both sides.
     */
    public static final String VOTO_STRING_KEY = "votostringkey",
                                NOTE_KEY = "notekey",
                                MATERIA_KEY = "materiakey",
                                FAMEDIA_KEY = "famediakey",
                                MD5STRING_KEY = "MD5stringkey",
                                DATE_KEY = "datekey",
                                TYPE_KEY = "typekey",
                                MARK_KEY = "markkey";

    /**
     * md5String is the hash stored under MD5STRING_KEY and famedia is the checkbox state at the
     * moment the close button is pressed.
     */
    public interface OnVotoChanged {
        public void onVotoChanged(String md5String, boolean famedia);
    }

    /**
     * The data goes into arguments rather than fields, so the fragment can rebuild its view from
     * them when it is recreated.
     */
    public static DetailDialog getInstance(Voto voto) {
        DetailDialog newDialog = new DetailDialog();

        Bundle args = new Bundle();

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        args.putString(VOTO_STRING_KEY, voto.getVotoString());
        args.putString(NOTE_KEY, voto.getNote());
        args.putString(MATERIA_KEY, voto.getMateria());
        args.putFloat(MARK_KEY, voto.getMark());
        args.putBoolean(FAMEDIA_KEY, voto.isFamedia());
        args.putString(MD5STRING_KEY, voto.getHash());
        args.putString(DATE_KEY, sdf.format(voto.getData()));

        // A type matching none of the four constants leaves TYPE_KEY unset, so the type label
        // later receives null.
        if(voto.getType()==Voto.TYPE_ORALE)
            args.putString(TYPE_KEY, "Orale");
        else if(voto.getType()==Voto.TYPE_SCRITTO)
            args.putString(TYPE_KEY, "Scritto");
        else if(voto.getType() == Voto.TYPE_PRATICO)
            args.putString(TYPE_KEY, "Pratico");
        else if(voto.getType() == Voto.TYPE_UNKNOWN)
            args.putString(TYPE_KEY, "<?>");

        newDialog.setArguments(args);

        return newDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = (LayoutInflater.from(getActivity()).inflate(R.layout.dialog_detail_view, null));


        TextView voto = view.findViewById(R.id.dialogDetailVoto);
        TextView materia = view.findViewById(R.id.dialogDetailMateria);
        TextView tipo = view.findViewById(R.id.dialogDetailTipo);
        TextView data = view.findViewById(R.id.dialogDetailData);
        TextView note = view.findViewById(R.id.dialogDetailNote);
        final CheckBox famedia = view.findViewById(R.id.dialogDetailFamedia);

        voto.setText(getArguments().getString(VOTO_STRING_KEY));
        // With no note, the note view keeps whatever text the layout gives it.
        if(getArguments().getString(NOTE_KEY)!=null)
            note.setText(getArguments().getString(NOTE_KEY));

        // Marks below 6.0 turn the grade text red; for example, 5.5 is red, while 6.0 keeps the
        // layout's colour.
        if(getArguments().getFloat(MARK_KEY)<6.0)
            voto.setTextColor(Color.RED);

        materia.setText(getArguments().getString(MATERIA_KEY));
        data.setText("Risalente al " + getArguments().getString(DATE_KEY));
        tipo.setText(getArguments().getString(TYPE_KEY));
        // The default of true applies only when the key is absent; getInstance always stores it.
        famedia.setChecked(getArguments().getBoolean(FAMEDIA_KEY,true));

        builder.setView(view);

        builder.setNeutralButton("Chiudi", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // If the activity does not implement OnVotoChanged, the cast throws; the exception
                // is logged so that closing the dialog still works, and the choice is lost.
                try {
                    ((OnVotoChanged) getActivity()).onVotoChanged(getArguments().getString(MD5STRING_KEY), famedia.isChecked());
                } catch (Exception e) {
                    Log.e(getClass().getName(), "Impossibile fare il callback...", e);
                }
            }
        });

        builder.setTitle("Dettagli voto");
        // Cancelling with back or an outside touch does not run the button listener, so a checkbox
        // change made before that is not reported.
        builder.setCancelable(true);

        return builder.create();
    }
}
