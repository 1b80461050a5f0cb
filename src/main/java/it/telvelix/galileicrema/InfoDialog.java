/*
 * A plain Fragment, not a dialog, whose whole view is one centred TextView. It shows the app name
 * and, on the next line, the version name with the version code in brackets.
 */
package it.telvelix.galileicrema;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The Info screen: the app's name and version.
 */
public class InfoDialog extends Fragment {

    public static InfoDialog getInstance(Context context) {
        return new InfoDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView info = new TextView(inflater.getContext());
        info.setGravity(Gravity.CENTER);
        info.setTextAppearance(inflater.getContext(), android.R.style.TextAppearance_Medium);
        // getString needs the fragment to be attached, which holds inside onCreateView.
        info.setText(getString(R.string.app_name) + "\nVersione " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
        return info;
    }
}
