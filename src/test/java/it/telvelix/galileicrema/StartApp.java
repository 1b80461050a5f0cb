package it.telvelix.galileicrema;

import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not part of the test run): serves stubs/sample-portal.txt from the
 * stand-in, starts the app under Robolectric as Android starts it and prints what its screen
 * shows; then accepts the licence, logs in as the sample's first account and prints Home.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Rule
    public final ExternalResource standIn = AppHarness.standIn("stubs/sample-portal.txt");

    @Test
    public void start() {
        GalileiCrema activity = AppHarness.launch().get();
        print(activity);
        AppHarness.acceptLicense(activity);
        AppHarness.login(activity, "mario.rossi", "segreto");
        AppHarness.waitFor("Home", () -> activity.findViewById(R.id.galilei_event_list).getVisibility() == View.VISIBLE
                && !AppHarness.screen(activity).contains("Benvenuto\n"));
        print(activity);
    }

    static void print(GalileiCrema activity) {
        StringBuilder out = new StringBuilder("\n===== Screen =====\n");
        out.append(AppHarness.screen(activity));
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            if (dialog != null && dialog.isShowing()) {
                View decor = dialog.getWindow().getDecorView();
                out.append("----- Dialog -----\n").append(AppHarness.texts(decor));
            }
        }
        System.out.println(out.append("==================\n"));
    }
}
