/*
 * Shows the app settings screen and keeps it in step with the values stored through
 * PreferenceManager. onCreateView inflates the layout and reads each stored flag into its switch
 * and the stored notification color into a swatch. It then attaches listeners that write every
 * change straight back. The color row opens a ColorPickerDialog seeded with the stored color; the
 * dialog calls back onColorPicked on this fragment, which repaints the swatch and stores the color
 * as three separate red, green and blue ints. The preference manager is created in onCreateView,
 * so the listeners and onColorPicked rely on that having run first.
 */
package it.telvelix.galileicrema;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

/**
 * Implementing the picker's callback lets the click handler on the color row pass this fragment as
 * the dialog's listener, so the chosen color comes back through onColorPicked.
 */
public class SettingsFragment extends Fragment implements ColorPickerDialog.OnColorPicked{

    /**
     * Created in onCreateView from the inflated view's context and used by every listener and by
     * onColorPicked.
     */
    private PreferenceManager preferenceManager;

    private SwitchCompat comunicazioNotificationSwitch;
    private SwitchCompat votiNotificationSwitch;
    private SwitchCompat redMarkSwitch;
    private SwitchCompat girlSwitch;
    private SwitchCompat acraSwitch;
    private LinearLayout setColorLayout;
    private LinearLayout colorLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Recupero la main view e preparo la gestione delle preferenze
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        preferenceManager = new PreferenceManager(view.getContext());

        //Recupero i componenti
        votiNotificationSwitch = view.findViewById(R.id.settings_notification_voto_switch);
        comunicazioNotificationSwitch = view.findViewById(R.id.settings_notification_circolare_switch);
        setColorLayout = view.findViewById(R.id.settings_led_color_layout);
        colorLayout = view.findViewById(R.id.settings_led_color_fill);
        redMarkSwitch = view.findViewById(R.id.settings_redmark_switch);
        acraSwitch = view.findViewById(R.id.settings_acra);
        girlSwitch = view.findViewById(R.id.settings_girl);

        //Imposto lo stato dei componenti dalle preferenze
        votiNotificationSwitch.setChecked(preferenceManager.getBoolean(PreferenceManager.NOTIFICA_VOTI_KEY, true));
        comunicazioNotificationSwitch.setChecked(preferenceManager.getBoolean(PreferenceManager.NOTIFICA_CIRCOLARI_KEY, true));
        // The color is stored as three ints with defaults 255, 0 and 0, so with nothing saved the
        // swatch shows pure red; the click handler below repeats the same defaults, and the two
        // places must stay in step.
        colorLayout.setBackgroundColor(Color.rgb(preferenceManager.getInt(PreferenceManager.NOTIFICA_R, 255),
                preferenceManager.getInt(PreferenceManager.NOTIFICA_G, 0),
                preferenceManager.getInt(PreferenceManager.NOTIFICA_B, 0)));
        redMarkSwitch.setChecked(preferenceManager.getBoolean(PreferenceManager.VOTIROSSI_KEY, true));
        acraSwitch.setChecked(preferenceManager.getBoolean(PreferenceManager.ACRA_KEY, true));
        girlSwitch.setChecked(preferenceManager.getBoolean(PreferenceManager.GIRL_KEY, false));

        //Comportamenti dello switch
        votiNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                preferenceManager.putBoolean(PreferenceManager.NOTIFICA_VOTI_KEY, isChecked); //Aggiorno le preferenze

            }
        });

        acraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                preferenceManager.putBoolean(PreferenceManager.ACRA_KEY, isChecked); //Aggiorno le preferenze

            }
        });

        comunicazioNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceManager.putBoolean(PreferenceManager.NOTIFICA_CIRCOLARI_KEY, isChecked); //Aggiorno le preferenze
            }
        });

        // Unlike the other switches, this one also notifies the hosting activity, cast to
        // GalileiCrema, so a different host activity makes the cast throw ClassCastException on
        // the first toggle.
        girlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                preferenceManager.putBoolean(PreferenceManager.GIRL_KEY, isChecked); //Aggiorno le preferenze
                ((GalileiCrema)getActivity()).genderChanged(isChecked); //Cambio il genere attuale dell'app

            }
        });

        //Comportamenti del selettore di colore
        setColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh dialog is built on each click and shown through the child fragment
                // manager under the tag "ColorDialog". Its initial color is rebuilt from the three
                // stored components; for example, stored 0, 128 and 255 give Color.rgb(0, 128,
                // 255).
                ColorPickerDialog cpd = new ColorPickerDialog();
                cpd.setOnColorPickedListener(SettingsFragment.this);
                cpd.setInitialColor(Color.rgb(preferenceManager.getInt(PreferenceManager.NOTIFICA_R, 255),
                        preferenceManager.getInt(PreferenceManager.NOTIFICA_G, 0),
                        preferenceManager.getInt(PreferenceManager.NOTIFICA_B, 0)));
                cpd.show(getChildFragmentManager(), "ColorDialog");
            }
        });

        //Comportamenti dello switch
        redMarkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceManager.putBoolean(PreferenceManager.VOTIROSSI_KEY, isChecked); //Aggiorno le preferenze
            }
        });


        return view;
    }

    /**
     * Splits the picked ARGB int into its red, green and blue bytes and drops the alpha byte, so
     * the next time the screen opens the color is rebuilt with Color.rgb as fully opaque.
     */
    @Override
    public void onColorPicked(int color) {
        //Aggiorno colore e preferenze al nuovo colore
        colorLayout.setBackgroundColor(color);
        preferenceManager.putInt(PreferenceManager.NOTIFICA_R, Color.red(color));
        preferenceManager.putInt(PreferenceManager.NOTIFICA_G, Color.green(color));
        preferenceManager.putInt(PreferenceManager.NOTIFICA_B, Color.blue(color));
    }
}
