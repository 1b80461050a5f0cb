/*
 * Collects the register credentials in an AlertDialog built in code. onCreateDialog creates the
 * two fields and an "Accedi" button with no listener. onStart then attaches the real handler to
 * that button, which checks both fields, commits them through PreferenceManager, dismisses the
 * dialog and calls initializeLogin on the GalileiCrema host.
 */
package it.telvelix.galileicrema;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

/**
 * Asks the register's username and password; "Accedi" stores them and starts the login.
 */
public class LoginDialog extends DialogFragment {

    private EditText username;
    private EditText password;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 16, 48, 0);

        username = new EditText(getActivity());
        username.setHint("Nome utente");
        username.setInputType(InputType.TYPE_CLASS_TEXT);
        layout.addView(username);

        password = new EditText(getActivity());
        password.setHint("Password");
        // The password variation masks the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(password);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Accesso al registro");
        builder.setView(layout);
        // Replaced in onStart, so that an empty field keeps the dialog open.
        builder.setPositiveButton("Accedi", (DialogInterface.OnClickListener) null);
        // With back presses and outside taps disabled, only a valid "Accedi" closes the dialog.
        setCancelable(false);
        return builder.create();
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, and getButton returns null before that, so the listener
        // must be attached after this call.
        super.onStart();
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the username is trimmed, so "  " counts as empty, while spaces in the
                // password are kept as typed.
                String user = username.getText().toString().trim();
                String pass = password.getText().toString();
                if (user.isEmpty() || pass.isEmpty()) {
                    Toast.makeText(getActivity(), "Inserisci nome utente e password", Toast.LENGTH_LONG).show();
                    return;
                }
                PreferenceManager preferenceManager = new PreferenceManager(getActivity());
                preferenceManager.putString(PreferenceManager.USERNAME_KEY, user);
                preferenceManager.putString(PreferenceManager.PASSWORD_KEY, pass);
                // Both values are already committed synchronously at this point, before the dialog
                // closes and the login starts.
                dismiss();
                ((GalileiCrema) getActivity()).initializeLogin();
            }
        });
    }
}
