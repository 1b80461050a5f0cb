package it.telvelix.galileicrema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.github.mikephil.charting.charts.LineChart;

import it.telvelix.galileicrema.db.VotiDatabaseAdapter;
import it.telvelix.mastercom.registroconnection.Voto;

@RunWith(RobolectricTestRunner.class)
public class GradesTest {

    @Rule
    public final ExternalResource standIn = AppHarness.standIn("src/test/resources/portal-test.txt");

    private static GalileiCrema openGrades() {
        GalileiCrema activity = AppHarness.loggedIn();
        AppHarness.openDrawerEntry(activity, 1);
        AppHarness.waitFor("grades", () -> AppHarness.screen(activity).contains("Ultimo aggiornamento"));
        return activity;
    }

    @Test
    public void gradesListShowsMarksAndRefreshesAndRetries() throws Exception {
        GalileiCrema activity = openGrades();
        String screen = AppHarness.screen(activity);
        // Each mark is followed by its subject on the next line. Marks without a modifier carry a
        // trailing space, so "5 " is matched, not "5".
        for (String mark : new String[]{"7+\nMATEMATICA", "5 \nMATEMATICA", "8 \nITALIANO", "6-\nMATEMATICA", "6 \nINGLESE"})
            assertTrue(mark, screen.contains(mark));
        assertFalse("absence skipped", screen.contains("STORIA"));
        assertFalse("row of three cells skipped", screen.contains("FISICA"));
        // The last-update line shows today's date, so the expected text is built at run time in
        // the same pattern.
        assertTrue(screen.contains("Ultimo aggiornamento: " + new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(new Date())));
        View root = activity.getWindow().getDecorView();
        // A failing mark (5) is drawn red and a passing one (6) black.
        assertEquals(Color.RED, AppHarness.findText(root, "5 ").getCurrentTextColor());
        assertEquals(Color.BLACK, AppHarness.findText(root, "6 ").getCurrentTextColor());

        // Pulling to refresh downloads again: with the portal down, the error view shows.
        AppHarness.standIn.stop();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.dettagliovoti_refresh_layout);
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection and called as a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        View error = activity.findViewById(R.id.dettaglivoti_error);
        AppHarness.waitFor("error view", () -> error.getVisibility() == View.VISIBLE);
        // After the failure the list itself is emptied, so no subject text remains behind the
        // error view.
        assertFalse(AppHarness.screen(activity).contains("MATEMATICA"));

        // Tapping the error view retries.
        AppHarness.restartStandIn();
        error.performClick();
        AppHarness.waitFor("grades again", () -> AppHarness.screen(activity).contains("7+\nMATEMATICA"));
        // Once a retry succeeds, the error view is hidden as INVISIBLE.
        assertEquals(View.INVISIBLE, error.getVisibility());
    }

    @Test
    public void detailDialogStoresFaMediaPerMark() {
        GalileiCrema activity = openGrades();
        View root = activity.getWindow().getDecorView();
        ((View) AppHarness.findText(root, "5 ").getParent().getParent()).performClick();
        AppHarness.idle();
        Dialog dialog = AppHarness.dialog(activity, "dialogDetailsVotiGeneral");
        String text = AppHarness.texts(dialog.getWindow().getDecorView());
        for (String part : new String[]{"5 ", "MATEMATICA", "Orale", "Risalente al 20/11/2025", "Interrogazione"})
            assertTrue(part, text.contains(part));
        // A checked box means the mark counts in the averages. Unchecking it and pressing the
        // neutral button stores the change, and the list then marks the grade with a star.
        CheckBox famedia = dialog.findViewById(R.id.dialogDetailFamedia);
        assertTrue(famedia.isChecked());
        famedia.setChecked(false);
        AppHarness.click(dialog, AlertDialog.BUTTON_NEUTRAL);
        AppHarness.waitFor("starred mark", () -> AppHarness.findText(root, "5 *") != null);

        // The stored row is keyed by the hash of date, mark, subject and description, and its
        // column 1 holds the flag as text.
        String hash = new Voto("20-11-2025", "5 (Orale)", "MATEMATICA", "Interrogazione").getHash();
        VotiDatabaseAdapter db = new VotiDatabaseAdapter(activity);
        db.open();
        Cursor cursor = db.fetchVoto(hash);
        assertTrue(cursor.moveToFirst());
        assertEquals("false", cursor.getString(1));
        cursor.close();

        // The averages leave it out.
        AppHarness.openDrawerEntry(activity, 2);
        // With the 5 left out, MATEMATICA keeps only the 7+, which counts 7.25.
        AppHarness.waitFor("averages", () -> AppHarness.screen(activity).contains("MATEMATICA\n1 voto, media del " + String.format("%.2f", 7.25f)));

        // Opened again, the app still shows the mark as not counted.
        GalileiCrema again = AppHarness.launch().get();
        // launch clears the database helper singletons, so the star shown here comes from storage
        // and not from memory.
        AppHarness.openDrawerEntry(again, 1);
        AppHarness.waitFor("starred mark after restart", () -> AppHarness.findText(again.getWindow().getDecorView(), "5 *") != null);
    }

    @Test
    public void averagesSplitTermsCountModifiersAndLeaveReligionOut() {
        GalileiCrema activity = AppHarness.loggedIn();
        AppHarness.openDrawerEntry(activity, 2);
        AppHarness.waitFor("averages", () -> AppHarness.screen(activity).contains("Media totale"));
        // The test waits until both term pages exist and the second has laid out its total before
        // reading either one.
        Fragment graphs = activity.getSupportFragmentManager().findFragmentByTag("HOME");
        AppHarness.waitFor("both pages", () -> graphs.getChildFragmentManager().getFragments().size() == 2
                && AppHarness.texts(graphs.getChildFragmentManager().getFragments().get(1).getView()).contains("Media totale"));
        String first = AppHarness.texts(graphs.getChildFragmentManager().getFragments().get(0).getView());
        String second = AppHarness.texts(graphs.getChildFragmentManager().getFragments().get(1).getView());

        // 7+ counts 7.25; the mark of 29 January is still first term; religion is left out.
        assertTrue(first, first.contains("MATEMATICA\n2 voti, media del " + String.format("%.2f", 6.125f) + "\n7+\n15/10/2025\n5 \n20/11/2025"));
        assertTrue(first, first.contains("INGLESE\n1 voto, media del " + String.format("%.2f", 6f)));
        assertTrue(first, first.contains("RELIGIONE\n1 voto, media del " + String.format("%.2f", 9f)));
        // The total is the plain mean of the subject averages without religion: (6 + 8 + 6.125) /
        // 3 ≈ 6.71.
        assertTrue(first, first.contains("Media totale: " + String.format("%.2f", (6f + 8f + 6.125f) / 3)));
        assertFalse(first, first.contains("6-"));
        // For the second term, the 6- counts 5.75, so the total is (5.75 + 7) / 2 = 6.375.
        assertTrue(second, second.contains("MATEMATICA\n1 voto, media del " + String.format("%.2f", 5.75f)));
        assertTrue(second, second.contains("Media totale: " + String.format("%.2f", (5.75f + 7f) / 2)));

        LineChart chart = (LineChart) AppHarness.find(graphs.getChildFragmentManager().getFragments().get(0).getView(), LineChart.class);
        // The first term page's chart starts its first data set at 6.
        assertEquals(6f, chart.getLineData().getDataSets().get(0).getEntries().get(0).getY(), 0f);
    }
}
