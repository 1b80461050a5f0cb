package it.telvelix.galileicrema;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog che offre la possibilità di scegliere un colore mescolando
 * RGB.
 */
public class ColorPickerDialog extends DialogFragment {

    private OnColorPicked callback = null;

    //Seek bar.
    private SeekBar redSlider;
    private SeekBar greenSlider;
    private SeekBar blueSlider;
    //TextView valore.
    private TextView colorTextView;
    private LinearLayout colorLayout; //Layout colorato.

    /**
     * The default is red. setInitialColor only has an effect if called before onCreateDialog.
     */
    private int color = Color.rgb(255, 0, 0);

    private SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // This fires for both user and programmatic changes.
            updateGraphics();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_select_color, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Scegli un colore");

        //Trovo componenti XML.
        redSlider = v.findViewById(R.id.dialog_color_red);
        greenSlider = v.findViewById(R.id.dialog_color_green);
        blueSlider = v.findViewById(R.id.dialog_color_blue);
        colorTextView = v.findViewById(R.id.dialog_color_text_color);
        colorLayout = v.findViewById(R.id.dialog_color_layout_color);

        //Imposto i valori già stabili.
        redSlider.setProgress(Color.red(color));
        greenSlider.setProgress(Color.green(color));
        blueSlider.setProgress(Color.blue(color));

        //Attacco callback movimento dei seekbar.
        redSlider.setOnSeekBarChangeListener(seekChangeListener);
        greenSlider.setOnSeekBarChangeListener(seekChangeListener);
        blueSlider.setOnSeekBarChangeListener(seekChangeListener);

        //Creo bottoni.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //Chiama onColorPicked se un listener è stato impostato.
                if (callback != null)
                    callback.onColorPicked(Color.rgb(redSlider.getProgress(),
                            greenSlider.getProgress(), blueSlider.getProgress()));
            }
        });
        builder.setNegativeButton("Annulla", null);

        builder.setView(v);

        // This explicit call is needed because the initial setProgress calls happened before any
        // listener was attached.
        updateGraphics();

        return builder.create();
    }

    /**
     * Imposta il colore di partenza.
     *
     * @param color Il colore iniziale.
     */
    public void setInitialColor(int color) {
        this.color = color;
    }

    /**
     * Aggiorna i background dei layout in base
     * ai seekbar impostati.
     */
    private void updateGraphics() {
        // For example, sliders at 255, 128 and 0 give the text "0xff8000".
        int c = Color.rgb(redSlider.getProgress(), greenSlider.getProgress(), blueSlider.getProgress());
        //Aggiorno il colore della linearlayout.
        colorLayout.setBackgroundColor(c);
        //Aggiorno il testo con codice colore.
        String text = "0x" +
                String.format("%02x", Color.red(c)) +
                String.format("%02x", Color.green(c)) +
                String.format("%02x", Color.blue(c));
        colorTextView.setText(text);
    }

    public void setOnColorPickedListener(OnColorPicked callback) {
        this.callback = callback;
    }

    /**
     * Interfaccia di comunicazione. Ogni volta che l'utente
     * clicca Ok, si avvisa chi ha impostato l'interfaccia.
     */
    public interface OnColorPicked {
        void onColorPicked(int color);
    }
}
