package it.telvelix.galileicrema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final ExternalResource standIn = AppHarness.standIn("src/test/resources/portal-test.txt");

    @Test
    public void loginShowsStudentAndUpcomingEventsByDate() {
        GalileiCrema activity = AppHarness.logIn("mario.rossi", "segreto");
        PreferenceManager prefs = new PreferenceManager(activity);
        // These run before any waiting, so the credentials are stored as part of pressing the
        // button.
        assertEquals("mario.rossi", prefs.getString(PreferenceManager.USERNAME_KEY));
        assertEquals("segreto", prefs.getString(PreferenceManager.PASSWORD_KEY));

        AppHarness.waitFor("home", () -> AppHarness.screen(activity).contains("Benvenuto ROSSI MARIO")
                && AppHarness.screen(activity).contains("Gita a Bergamo"));
        String screen = AppHarness.screen(activity);
        assertFalse("past event hidden", screen.contains("Consiglio di classe"));
        // The expected date is two days ahead. Both events of that date sit in one card, in this
        // order.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        String date = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(day.getTime());
        assertTrue("one card for both events of a date",
                screen.contains(date + "\nVerifica di matematica\nUscita anticipata\n"));

        AppHarness.findText(activity.getWindow().getDecorView(), "Verifica di matematica").performClick();
        AppHarness.idle();
        Dialog dialog = AppHarness.dialog(activity, "EventoDialog");
        assertNotNull(dialog);
        String text = AppHarness.texts(dialog.getWindow().getDecorView());
        // The heading adds the Italian weekday name to the date, so the same locale builds the
        // expected text.
        assertTrue(text, text.contains(new SimpleDateFormat("EEEE dd/MM/yyyy", Locale.ITALY).format(day.getTime())));
        assertTrue(text, text.contains("Verifica di matematica"));
    }

    @Test
    public void wrongPasswordShowsNoNameAndTheEventsError() {
        GalileiCrema activity = AppHarness.logIn("mario.rossi", "sbagliata");
        AppHarness.waitFor("events error", () -> activity.findViewById(R.id.galilei_event_error).getVisibility() == View.VISIBLE);
        // "Benvenuto" followed directly by a line break means no name was added.
        AppHarness.waitFor("name", () -> AppHarness.screen(activity).contains("Benvenuto\n"));
        assertFalse(AppHarness.screen(activity).contains("Gita a Bergamo"));
    }

    @Test
    public void emptyFieldIsRefused() {
        GalileiCrema activity = AppHarness.logIn("mario.rossi", "");

        // An empty password keeps the dialog shown and saves nothing, so the username still reads
        // NOT_SET.
        assertNotNull("dialog stays", AppHarness.dialog(activity, "login_form"));
        assertEquals("Inserisci nome utente e password", ShadowToast.getTextOfLatestToast());
        assertEquals(PreferenceManager.NOT_SET,
                new PreferenceManager(RuntimeEnvironment.getApplication()).getString(PreferenceManager.USERNAME_KEY));
    }

    @Test
    public void twoStudentAccountShowsTheFirstAndStoresBoth() {
        GalileiCrema activity = AppHarness.logIn("famiglia.bianchi", "segreto");
        AppHarness.waitFor("home", () -> AppHarness.screen(activity).contains("Benvenuto BIANCHI ANNA")
                && AppHarness.screen(activity).contains("Assemblea di istituto"));
        PreferenceManager prefs = new PreferenceManager(activity);
        // Codes and names are stored as "!"-joined lists in matching order, and the first entry is
        // the student shown.
        assertEquals("2001!2002", prefs.getString(PreferenceManager.CODICI_KEY));
        assertEquals("BIANCHI ANNA!BIANCHI LUCA", prefs.getString(PreferenceManager.NOMI_KEY));
    }
}
