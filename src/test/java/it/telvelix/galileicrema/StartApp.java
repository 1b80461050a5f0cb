package it.telvelix.galileicrema;

import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not part of the test run): starts the app under Robolectric as
 * Android starts it and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        GalileiCrema activity = AppHarness.launch().get();
        print(activity);
    }

    static void print(GalileiCrema activity) {
        StringBuilder out = new StringBuilder("\n===== Screen =====\n");
        out.append(AppHarness.texts(activity.getWindow().getDecorView()));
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
