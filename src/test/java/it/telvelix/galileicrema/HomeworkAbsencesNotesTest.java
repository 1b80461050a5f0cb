package it.telvelix.galileicrema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HomeworkAbsencesNotesTest {

    @Rule
    public final ExternalResource standIn = AppHarness.standIn("src/test/resources/portal-test.txt");

    /**
     * Calendar.add shifts by calendar days, so offsets roll over month and year ends correctly.
     */
    private static String day(int offset, String pattern) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat(pattern, Locale.ITALY).format(day.getTime());
    }

    private static GalileiCrema openHomework(GalileiCrema activity) {
        // Drawer position 3 opens homework, and the wait ends when a known entry is shown.
        AppHarness.openDrawerEntry(activity, 3);
        AppHarness.waitFor("homework", () -> AppHarness.screen(activity).contains("Leggere il capitolo 3"));
        return activity;
    }

    @Test
    public void homeworkCardsExpandAndStoreDone() {
        GalileiCrema activity = openHomework(AppHarness.loggedIn());
        View root = activity.getWindow().getDecorView();
        String screen = AppHarness.screen(activity);
        // Each card shows its subject with a leading space, followed by its entries.
        assertTrue(screen, screen.contains(" MATEMATICA\nEsercizi 1-5 pagina 40\n"));
        assertFalse("sixth entry waits for expand", screen.contains("Ripasso capitolo 4"));
        assertFalse("cell without br skipped", screen.contains("Cella senza materia"));
        // Homework not yet done is drawn red, and done homework dark grey.
        assertEquals(Color.RED, AppHarness.findText(root, "Leggere il capitolo 3").getCurrentTextColor());

        // Each card has its own expand control, so it is looked up inside the card holding the
        // MATEMATICA title.
        View expand = ((View) AppHarness.findText(root, " MATEMATICA").getParent()).findViewById(R.id.compiti_card_expand);
        expand.performClick();
        AppHarness.waitFor("expanded", () -> AppHarness.screen(activity).contains("Ripasso capitolo 4"));
        // A second click on the same control collapses the card again.
        expand.performClick();
        AppHarness.waitFor("collapsed", () -> !AppHarness.screen(activity).contains("Ripasso capitolo 4"));

        AppHarness.findText(root, "Leggere il capitolo 3").performClick();
        AppHarness.idle();
        Dialog dialog = AppHarness.dialog(activity, "dialogDetailsCompitoGeneral");
        String text = AppHarness.texts(dialog.getWindow().getDecorView());
        // The dialog shows the due date with dashes, two days ahead of today.
        assertTrue(text, text.contains(" ITALIANO\nLeggere il capitolo 3\nDa fare per il " + day(2, "dd-MM-yyyy")));
        ((CheckBox) dialog.findViewById(R.id.compitodialog_check)).setChecked(true);
        AppHarness.click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Confirming with the box checked stores the entry as done and repaints it grey.
        AppHarness.waitFor("done", () -> AppHarness.findText(root, "Leggere il capitolo 3").getCurrentTextColor() == Color.DKGRAY);

        // After the relaunch, the entry marked done stays grey while the untouched one stays red.
        GalileiCrema again = openHomework(AppHarness.launch().get());
        View againRoot = again.getWindow().getDecorView();
        assertEquals(Color.DKGRAY, AppHarness.findText(againRoot, "Leggere il capitolo 3").getCurrentTextColor());
        assertEquals(Color.RED, AppHarness.findText(againRoot, "Esercizi 1-5 pagina 40").getCurrentTextColor());

        // This menu action marks every entry done at once.
        shadowOf(again).clickMenuItem(R.id.compiti_action_all);
        AppHarness.waitFor("all done", () -> AppHarness.findText(againRoot, "Esercizi 1-5 pagina 40").getCurrentTextColor() == Color.DKGRAY);
    }

    @Test
    public void absencesListRedUnjustifiedAndOpenDetail() {
        GalileiCrema activity = AppHarness.loggedIn();
        // Drawer position 9 opens absences.
        AppHarness.openDrawerEntry(activity, 9);
        AppHarness.waitFor("absences", () -> AppHarness.screen(activity).contains("Assenza giustificata"));
        View root = activity.getWindow().getDecorView();
        String screen = AppHarness.screen(activity);
        assertTrue(screen, screen.contains(day(-25, "dd/MM/yyyy") + "\nAssenza da giustificare\n"));
        // Absences still to justify are drawn opaque red, and justified ones grey.
        assertEquals(0xFFFF0000, AppHarness.findText(root, "Assenza da giustificare").getCurrentTextColor());
        assertEquals(0xFF444444, AppHarness.findText(root, "Assenza giustificata").getCurrentTextColor());

        ListView list = activity.findViewById(R.id.assenze_listView);
        // Row 0 is the absence from 25 days ago still to justify, and its dialog repeats the date
        // and status.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHarness.idle();
        String text = AppHarness.texts(AppHarness.dialog(activity, "assenzeDetailsDialog").getWindow().getDecorView());
        assertTrue(text, text.contains(day(-25, "dd/MM/yyyy") + "\nA*\nAssenza da giustificare"));
    }

    @Test
    public void notesListSkipsShortRowsAndOpenDetail() {
        GalileiCrema activity = AppHarness.loggedIn();
        // Drawer position 10 opens the notes.
        AppHarness.openDrawerEntry(activity, 10);
        AppHarness.waitFor("notes", () -> AppHarness.screen(activity).contains("Compiti non svolti"));
        String screen = AppHarness.screen(activity);
        assertTrue(screen, screen.contains(day(-7, "dd/MM/yyyy") + "\nMATEMATICA\nCompiti non svolti\n"));
        assertFalse("row of three cells skipped", screen.contains("Riga di tre celle"));

        ListView list = activity.findViewById(R.id.annotazioni_listView);
        // The first note's dialog adds a further text below the subject and title.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHarness.idle();
        String text = AppHarness.texts(AppHarness.dialog(activity, "annotazioneDetailsDialog").getWindow().getDecorView());
        assertTrue(text, text.contains("MATEMATICA\nCompiti non svolti\nAvvisare la famiglia"));
    }
}
