/*
 * Robolectric tests of the meetings screens of GalileiCrema, driven through AppHarness. Each test
 * logs in and opens drawer entry 11 to reach the list of booked meetings, then presses that list's
 * fab for the week of slots. It reads the screen as text, the slot dots as drawable resource ids
 * and dialogs by their tag. The open helpers chain, openWeek on openBooked on a logged-in
 * activity, and each waits for a header text before it returns, so every test starts from a loaded
 * screen. Expected names, times and counts come from the data file the rule names, and dates are
 * built relative to today by day.
 */
package it.telvelix.galileicrema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import it.telvelix.mastercom.registroconnection.MastercomRegisterConnection;

@RunWith(RobolectricTestRunner.class)
public class MeetingsTest {

    /**
     * JUnit creates this rule anew for each test method. The tests expect the same two starting
     * bookings every time, and the booking test's count of 3 depends on that.
     */
    @Rule
    public final ExternalResource standIn = AppHarness.standIn("src/test/resources/portal-test.txt");

    private static String day(int offset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, offset);
        // The dd/MM/yyyy form matches what the screens print, so day(0) is today's date and
        // day(-1) yesterday. Calendar.add rolls months and years over as needed.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(day.getTime());
    }

    private static GalileiCrema openBooked() {
        return openBooked(AppHarness.loggedIn());
    }

    private static GalileiCrema openBooked(GalileiCrema activity) {
        AppHarness.openDrawerEntry(activity, 11);
        // Returning only after the header text appears keeps callers from acting on a list that
        // has not loaded yet.
        AppHarness.waitFor("booked list", () -> AppHarness.screen(activity).contains("Colloqui prenotati: "));
        return activity;
    }

    private static GalileiCrema openWeek() {
        return openWeek(openBooked());
    }

    private static GalileiCrema openWeek(GalileiCrema activity) {
        activity.findViewById(R.id.colloquiprenotati_fab).performClick();
        // The week header "Prof. Verdi - " shows that the week view, not the list, is on screen.
        AppHarness.waitFor("week", () -> AppHarness.screen(activity).contains("Prof. Verdi - "));
        return activity;
    }

    /** The dot of the slot row with that label. */
    private static int dot(GalileiCrema activity, String label) {
        View row = (View) AppHarness.findText(activity.getWindow().getDecorView(), label).getParent();
        ImageView dot = row.findViewById(R.id.colloquio_adapter_dot);
        // Robolectric records which resource a drawable was created from, so slot states are
        // compared as resource ids rather than as images.
        return shadowOf(dot.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void bookedListDeletesOnlyFutureBookings() {
        GalileiCrema activity = openBooked();
        View root = activity.getWindow().getDecorView();
        String screen = AppHarness.screen(activity);
        assertTrue(screen, screen.contains("Colloqui prenotati: 2\n"));
        assertTrue(screen, screen.contains(day(0) + " 15:30\nProf. Verdi\n"));
        TextView past = AppHarness.findText(root, "Prof. Gialli (non eliminabile)");
        // Two getParent calls climb from the label to its row, so this is the delete icon of that
        // row only. INVISIBLE keeps the icon's space in the row, unlike GONE.
        View pastDelete = ((View) past.getParent().getParent()).findViewById(R.id.colloquiprenotati_adapter_delete_image);
        assertEquals(View.INVISIBLE, pastDelete.getVisibility());

        View row = (View) AppHarness.findText(root, "Prof. Verdi").getParent().getParent();
        row.findViewById(R.id.colloquiprenotati_adapter_delete_image).performClick();
        // Lets the click's work finish so the confirm dialog exists before it is read.
        AppHarness.idle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Eliminare la prenotazione?", shadowOf(confirm).getTitle().toString());
        AppHarness.click(confirm, AlertDialog.BUTTON_POSITIVE);
        // Both the new count and the success message must appear, so the wait does not stop after
        // only one of the two updates.
        AppHarness.waitFor("deleted", () -> AppHarness.screen(activity).contains("Colloqui prenotati: 1\n")
                && AppHarness.screen(activity).contains("Prenotazione eliminata con successo"));
        assertFalse(AppHarness.screen(activity).contains("Prof. Verdi"));
    }

    @Test
    public void weekViewShowsSlotStatesAndNavigates() {
        GalileiCrema activity = openWeek();
        String screen = AppHarness.screen(activity);
        assertTrue(screen, screen.contains("Prof. Verdi - "));
        assertTrue(screen, screen.contains(day(0) + "\nMatematica e Fisica\n15:00 - 16:00\n"));
        // Free slots show green, taken ones red and disabled ones grey, with the disabled row
        // labelled Disabilitato instead of a time. 15:30 is this account's own booking, listed in
        // the booked list, so it shows the user icon.
        assertEquals(R.drawable.colloquio_state_verde, dot(activity, "15:00"));
        assertEquals(R.drawable.colloquio_state_rosso, dot(activity, "15:10"));
        assertEquals(R.drawable.colloquio_state_grigio, dot(activity, "Disabilitato"));
        assertEquals(R.drawable.generic_user, dot(activity, "15:30"));

        // Next must reach the week with Neri's meeting and drop Verdi's. Back and today must each
        // bring Verdi's week back, so today is pressed from a week other than the current one.
        activity.findViewById(R.id.colloqui_fab_next).performClick();
        AppHarness.waitFor("next week", () -> AppHarness.screen(activity).contains("Prof.ssa Neri - "));
        assertFalse(AppHarness.screen(activity).contains("Prof. Verdi"));
        activity.findViewById(R.id.colloqui_fab_back).performClick();
        AppHarness.waitFor("this week again", () -> AppHarness.screen(activity).contains("Prof. Verdi - "));
        activity.findViewById(R.id.colloqui_fab_next).performClick();
        AppHarness.waitFor("next week", () -> AppHarness.screen(activity).contains("Prof.ssa Neri - "));
        activity.findViewById(R.id.colloqui_fab_today).performClick();
        AppHarness.waitFor("today", () -> AppHarness.screen(activity).contains("Prof. Verdi - "));

        ((View) AppHarness.findText(activity.getWindow().getDecorView(), "15:10").getParent()).performClick();
        // Tapping a taken slot gives a message instead of the booking dialog.
        AppHarness.waitFor("taken", () -> AppHarness.screen(activity).contains("Slot non disponibile."));
    }

    @Test
    public void bookingAFreeSlotShowsItBookedHereAndInTheList() {
        GalileiCrema activity = openWeek();
        ((View) AppHarness.findText(activity.getWindow().getDecorView(), "15:00").getParent()).performClick();
        AppHarness.idle();
        Dialog dialog = AppHarness.dialog(activity, "ColloquioDialog");
        String text = AppHarness.texts(dialog.getWindow().getDecorView());
        assertTrue(text, text.contains("Prof. Verdi\n15:00\nOra: 15:00 - 16:00\nData: "));
        AppHarness.click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The dot check keeps waiting until the week is redrawn with 15:00 as this user's slot;
        // the success message alone is not enough.
        AppHarness.waitFor("booked", () -> AppHarness.screen(activity).contains("Prenotato con successo.")
                && dot(activity, "15:00") == R.drawable.generic_user);

        activity.getSupportFragmentManager().popBackStackImmediate();
        // Popping the week returns to the booked list, which must show the new booking. The two
        // starting bookings plus this one give 3.
        AppHarness.waitFor("booked list", () -> AppHarness.screen(activity).contains("Colloqui prenotati: 3\n"));
        assertTrue(AppHarness.screen(activity).contains(day(0) + " 15:00\nProf. Verdi\n"));
    }

    @Test
    public void leavingTheBookedListWhileItWaitsForTheServiceIsSafe() throws Exception {
        GalileiCrema activity = AppHarness.loggedIn();
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        List<Thread> tasks = new CopyOnWriteArrayList<>();
        // Each task runs on a real thread instead of Robolectric's paused scheduler, so it can
        // still be running after its screen is gone. Any throwable it raises is kept for the final
        // check.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(() -> {
                try {
                    task.run();
                } catch (Throwable e) {
                    failures.add(e);
                }
            });
            tasks.add(thread);
            thread.start();
        });
        activity.mBound = false;
        AppHarness.openDrawerEntry(activity, 11);
        AppHarness.openDrawerEntry(activity, 0);
        activity.mBound = true;
        // join returns after five seconds even if the thread is still alive. A task that hangs
        // therefore fails the test only if it has already recorded a throwable.
        for (Thread task : tasks)
            task.join(5_000);
        assertTrue(failures.toString(), failures.isEmpty());
    }

    @Test
    public void bookingDialogClosesWhenTheActivityIsRecreated() {
        // The controller is kept because recreate goes through it, and controller.get() then
        // returns the new activity.
        ActivityController<GalileiCrema> controller = AppHarness.launch();
        AppHarness.acceptLicense(controller.get());
        AppHarness.login(controller.get(), "mario.rossi", "segreto");
        GalileiCrema activity = openWeek(openBooked(controller.get()));
        ((View) AppHarness.findText(activity.getWindow().getDecorView(), "15:00").getParent()).performClick();
        AppHarness.idle();
        assertNotNull(AppHarness.dialog(activity, "ColloquioDialog"));

        // Rotated: the new activity shows Home, where nothing could book the slot.
        controller.recreate();
        AppHarness.waitFor("home", () -> AppHarness.screen(controller.get()).contains("Benvenuto ROSSI MARIO"));
        assertNull(AppHarness.dialog(controller.get(), "ColloquioDialog"));
    }

    @Test
    public void bookingRefusedByThePortalSaysSo() {
        GalileiCrema activity = openWeek();
        ((View) AppHarness.findText(activity.getWindow().getDecorView(), "16:00").getParent()).performClick();
        AppHarness.idle();
        Dialog dialog = AppHarness.dialog(activity, "ColloquioDialog");
        // Meanwhile the slot is taken, so the portal refuses the booking.
        assertTrue(activity.mService.prenotaColloquio("15", MastercomRegisterConnection.ColloquioAction.PRENOTA));
        AppHarness.click(dialog, AlertDialog.BUTTON_POSITIVE);
        AppHarness.waitFor("refused", () -> AppHarness.screen(activity).contains("Errore durante la prenotazione!"));
    }
}
