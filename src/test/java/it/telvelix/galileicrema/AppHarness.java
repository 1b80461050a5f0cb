package it.telvelix.galileicrema;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.PortalStandIn;

/**
 * Starts the app as Android does (application, ConnectionService created and bound, GalileiCrema
 * launched) and gives tests and the start command a way to look at its screen.
 */
public final class AppHarness {

    /** The stand-in that standIn() started for the running test. */
    public static PortalStandIn standIn;
    private static String standInData;

    private AppHarness() {
    }

    public static ActivityController<GalileiCrema> launch(Intent intent) {
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        ConnectionService service = Robolectric.setupService(ConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConnectionService.class), service.onBind(new Intent()));
        ActivityController<GalileiCrema> controller = Robolectric.buildActivity(GalileiCrema.class, intent);
        controller.setup();
        idle();
        return controller;
    }

    /** Drops the app's process-wide singletons and caches, as a new process would start without them. */
    private static void newProcess() {
        try {
            for (String[] field : new String[][]{{"db.VotiDatabaseHelper", "instance"}, {"db.CompitiDatabaseHelper", "instance"},
                    {"ComunicazioLoader", "cacheComunicazione"}, {"ComunicazioLoader", "threadComunicazio"}}) {
                Field f = Class.forName("it.telvelix.galileicrema." + field[0]).getDeclaredField(field[1]);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static ActivityController<GalileiCrema> launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), GalileiCrema.class));
    }

    /**
     * Serves the stand-in's data file around each test. Started inside the test, so that it uses
     * the same security providers as the app.
     */
    public static ExternalResource standIn(String dataFile) {
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                standInData = dataFile;
                restartStandIn();
            }

            @Override
            protected void after() {
                standIn.stop();
            }
        };
    }

    /** Starts the stand-in again (after a test stopped it) with the same data. */
    public static void restartStandIn() throws Exception {
        standIn = PortalStandIn.start(Paths.get(standInData));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Advancing the clock lets the frames lay out what background threads have posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                if (condition.getAsBoolean())
                    return;
            } catch (NullPointerException notShownYet) {
                // A view the condition reads is not there yet (a list still reloading).
            }
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The dialog of the showing DialogFragment with that tag, or null. */
    public static Dialog dialog(GalileiCrema activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (!(fragment instanceof DialogFragment))
            return null;
        Dialog dialog = ((DialogFragment) fragment).getDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    public static void acceptLicense(GalileiCrema activity) {
        click(dialog(activity, "LicenseDialog"), AlertDialog.BUTTON_POSITIVE);
    }

    /** Types the credentials in the login dialog and presses "Accedi". */
    public static void login(GalileiCrema activity, String user, String password) {
        Dialog dialog = dialog(activity, "login_form");
        ViewGroup fields = (ViewGroup) ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).getParent();
        ((EditText) fields.getChildAt(0)).setText(user);
        ((EditText) fields.getChildAt(1)).setText(password);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Starts the app, accepts the licence and logs in with those credentials. */
    public static GalileiCrema logIn(String user, String password) {
        GalileiCrema activity = launch().get();
        acceptLicense(activity);
        login(activity, user, password);
        return activity;
    }

    /** Logs in as the test data's one-student account and waits for Home. */
    public static GalileiCrema loggedIn() {
        GalileiCrema activity = logIn("mario.rossi", "segreto");
        waitFor("Home", () -> screen(activity).contains("Benvenuto ROSSI MARIO"));
        return activity;
    }

    /** Taps the drawer's entry at that position. */
    public static void openDrawerEntry(GalileiCrema activity, int position) {
        Fragment drawer = activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        ListView list = (ListView) find(drawer.getView(), ListView.class);
        list.performItemClick(null, position, position);
        idle();
    }

    /** The first view below root of that type, or null. */
    public static View find(View root, Class<?> type) {
        if (type.isInstance(root))
            return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The shown view below root whose text is exactly that, or null. */
    public static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public static String screen(GalileiCrema activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the shown views below root, one per line. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
