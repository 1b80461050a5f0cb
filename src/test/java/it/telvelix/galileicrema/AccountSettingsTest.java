/*
 * Robolectric tests of the account and settings flows, driven through AppHarness. Each test gets a
 * GalileiCrema activity from AppHarness and opens drawer entries by position. It then checks
 * screen text, stored preferences, files, or dialogs found by tag. The positions follow
 * NavigationDrawerFragment's list: 1 Voti, 5 Info, 6 Cambia studente, 7 Logout, 8 Impostazioni.
 * The crash-report test also runs ACRA's pending sender jobs by hand and counts the reports held
 * by AppHarness.standIn.
 */
package it.telvelix.galileicrema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.acra.ACRA;
import org.acra.sender.JobSenderService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    @Rule
    public final ExternalResource standIn = AppHarness.standIn("src/test/resources/portal-test.txt");

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void changeStudentWithoutSiblingsShowsTheToast() {
        GalileiCrema activity = AppHarness.loggedIn();
        // With a single student on the account, entry 6 shows a toast instead of a chooser.
        AppHarness.openDrawerEntry(activity, 6);
        assertEquals("Spiacente, sembra che tu non abbia alcun fratello collegato all'account!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeStudentLogsInAsTheChosenOne() {
        GalileiCrema activity = AppHarness.logIn("famiglia.bianchi", "segreto");
        // Anna is the student shown right after login, so the switch to Luca below can be
        // observed.
        AppHarness.waitFor("first student", () -> AppHarness.screen(activity).contains("Benvenuto BIANCHI ANNA"));

        AppHarness.openDrawerEntry(activity, 6);
        // The student chooser is shown under the LogoutWarning tag. Each student, the current one
        // included, is a Button labelled with the name.
        Dialog dialog = AppHarness.dialog(activity, "LogoutWarning");
        View decor = dialog.getWindow().getDecorView();
        assertTrue(AppHarness.findText(decor, "BIANCHI ANNA") instanceof Button);
        AppHarness.findText(decor, "BIANCHI LUCA").performClick();
        AppHarness.idle();

        // Choosing Luca stores his code, 2002, as the default user.
        assertEquals("2002", new PreferenceManager(app).getString(PreferenceManager.DEFAULT_USER_KEY));
        AppHarness.waitFor("second student", () -> AppHarness.screen(activity).contains("Benvenuto BIANCHI LUCA")
                && AppHarness.screen(activity).contains("Verifica di fisica"));
        AppHarness.openDrawerEntry(activity, 1);
        AppHarness.waitFor("second student's grades", () -> AppHarness.screen(activity).contains("4 \nFISICA"));
        // The absence of MATEMATICA shows that Anna's grades were not carried over into Luca's
        // list.
        assertFalse(AppHarness.screen(activity).contains("MATEMATICA"));
    }

    @Test
    public void logoutBlanksCredentialsAndDataAndAsksLoginAgain() {
        GalileiCrema activity = AppHarness.loggedIn();
        AppHarness.openDrawerEntry(activity, 1);
        AppHarness.waitFor("grades", () -> AppHarness.screen(activity).contains("Ultimo aggiornamento"));
        PreferenceManager prefs = new PreferenceManager(app);
        // A setting is changed before logout so the test can check below that logout leaves it
        // alone.
        prefs.putBoolean(PreferenceManager.VOTIROSSI_KEY, false);

        AppHarness.openDrawerEntry(activity, 7);
        AppHarness.click(AppHarness.dialog(activity, "LogoutWarning"), AlertDialog.BUTTON_POSITIVE);

        // Credentials are blanked to "" rather than removed, because a removed key would read as
        // NOT_SET, as the grade date and legal name do.
        assertEquals("", prefs.getString(PreferenceManager.USERNAME_KEY));
        assertEquals("", prefs.getString(PreferenceManager.PASSWORD_KEY));
        assertEquals(PreferenceManager.NOT_SET, prefs.getString(PreferenceManager.VOTIDATE_KEY));
        assertEquals(PreferenceManager.NOT_SET, prefs.getString(PreferenceManager.LEGALNAME_KEY));
        // The saved grades file is deleted as well.
        assertFalse(app.getFileStreamPath("file_voti").exists());
        assertTrue("licence kept", prefs.getBoolean(PreferenceManager.LICENSE_AGREED_KEY, false));
        assertFalse("settings kept", prefs.getBoolean(PreferenceManager.VOTIROSSI_KEY, true));
        // Logout ends on the login form.
        assertNotNull(AppHarness.dialog(activity, "login_form"));
    }

    @Test
    public void settingsStoreEachChoice() {
        GalileiCrema activity = AppHarness.loggedIn();
        PreferenceManager prefs = new PreferenceManager(app);
        AppHarness.openDrawerEntry(activity, 8);
        SwitchCompat grades = activity.findViewById(R.id.settings_notification_voto_switch);
        // Grade notifications start on. Each click flips a switch and stores false at once;
        // reading with default true makes a missing key fail the check.
        assertTrue(grades.isChecked());
        grades.performClick();
        assertFalse(prefs.getBoolean(PreferenceManager.NOTIFICA_VOTI_KEY, true));
        ((SwitchCompat) activity.findViewById(R.id.settings_notification_circolare_switch)).performClick();
        assertFalse(prefs.getBoolean(PreferenceManager.NOTIFICA_CIRCOLARI_KEY, true));
        ((SwitchCompat) activity.findViewById(R.id.settings_acra)).performClick();
        assertFalse(prefs.getBoolean(PreferenceManager.ACRA_KEY, true));

        activity.findViewById(R.id.settings_led_color_layout).performClick();
        AppHarness.idle();
        Fragment settings = activity.getSupportFragmentManager().findFragmentByTag("HOME");
        // The colour picker is a child of the settings fragment, which sits under the HOME tag.
        Dialog picker = ((DialogFragment) settings.getChildFragmentManager().findFragmentByTag("ColorDialog")).getDialog();
        assertEquals(255, ((SeekBar) picker.findViewById(R.id.dialog_color_red)).getProgress());
        ((SeekBar) picker.findViewById(R.id.dialog_color_green)).setProgress(128);
        // Red starts at 255. With green 128 and blue 0 the label reads ff 80 00, that is 0xff8000,
        // and the preview matches rgb(255, 128, 0).
        assertEquals("0xff8000", AppHarness.texts(picker.findViewById(R.id.dialog_color_text_color)).trim());
        assertEquals(Color.rgb(255, 128, 0), ((ColorDrawable) picker.findViewById(R.id.dialog_color_layout_color).getBackground()).getColor());
        AppHarness.click(picker, AlertDialog.BUTTON_POSITIVE);
        assertEquals(128, prefs.getInt(PreferenceManager.NOTIFICA_G, 0));
        assertEquals(255, prefs.getInt(PreferenceManager.NOTIFICA_R, 0));
        // The settings row shows the saved colour as soon as the picker closes.
        assertEquals(Color.rgb(255, 128, 0), ((ColorDrawable) activity.findViewById(R.id.settings_led_color_fill).getBackground()).getColor());

        ImageView avatar = (ImageView) AppHarness.find(activity.findViewById(R.id.navigation_drawer), ImageView.class);
        assertNull(avatar.getColorFilter());
        ((SwitchCompat) activity.findViewById(R.id.settings_girl)).performClick();
        assertTrue(prefs.getBoolean(PreferenceManager.GIRL_KEY, false));
        // The switch tints the drawer avatar at once, without waiting for the drawer's onResume.
        assertNotNull(avatar.getColorFilter());

        ((SwitchCompat) activity.findViewById(R.id.settings_redmark_switch)).performClick();
        assertFalse(prefs.getBoolean(PreferenceManager.VOTIROSSI_KEY, true));
        AppHarness.openDrawerEntry(activity, 1);
        AppHarness.waitFor("grades", () -> AppHarness.findText(activity.getWindow().getDecorView(), "5 ") != null);
        // With red marks off, a 5 is drawn in black.
        assertEquals(Color.BLACK, AppHarness.findText(activity.getWindow().getDecorView(), "5 ").getCurrentTextColor());
    }

    @Test
    public void infoShowsNameAndVersion() {
        GalileiCrema activity = AppHarness.loggedIn();
        AppHarness.openDrawerEntry(activity, 5);
        // The Info text is the app name, a newline, then the version name with the version code in
        // brackets.
        assertTrue(AppHarness.screen(activity).contains("GalileiCrema\nVersione 2.34 (74)"));
    }

    @Test
    public void ratingPromptOnTheTwelfthResume() {
        ActivityController<GalileiCrema> controller = AppHarness.launch();
        // The launch is resume 1, so this loop covers resumes 2 to 11, and the prompt first
        // appears on the 12th.
        AppHarness.acceptLicense(controller.get());
        for (int resume = 2; resume <= 11; resume++) {
            controller.pause().resume();
            AppHarness.idle();
            assertNull("resume " + resume, AppHarness.dialog(controller.get(), "FiveStarDialog"));
        }
        controller.pause().resume();
        AppHarness.idle();
        // "Più tardi" starts the count again.
        AppHarness.click(AppHarness.dialog(controller.get(), "FiveStarDialog"), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, new PreferenceManager(app).getInt(PreferenceManager.USED_TIMES_KEY, -1));
        // From 0, the next 11 resumes stay silent and the 12th shows the prompt again.
        for (int resume = 1; resume <= 11; resume++) {
            controller.pause().resume();
            AppHarness.idle();
            assertNull("resume " + resume, AppHarness.dialog(controller.get(), "FiveStarDialog"));
        }
        controller.pause().resume();
        AppHarness.idle();
        AppHarness.click(AppHarness.dialog(controller.get(), "FiveStarDialog"), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=it.telvelix.galileicrema"), store.getData());
        // Opening the store ends it for good.
        for (int resume = 1; resume <= 13; resume++) {
            controller.pause().resume();
            AppHarness.idle();
            assertNull(AppHarness.dialog(controller.get(), "FiveStarDialog"));
        }
    }

    /**
     * Reports an exception through ACRA on a thread of its own: ACRA waits there for its crash
     * toast, whose time passes as the test thread idles.
     */
    private static Thread report(String message) {
        Thread thread = new Thread(() -> ACRA.getErrorReporter().handleException(new IllegalStateException(message)));
        thread.start();
        return thread;
    }

    /** Runs ACRA's sender job as the system would. */
    private void runAcraJobs() {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : jobs.getAllPendingJobs()) {
            // Only jobs for ACRA's JobSenderService are run; other pending jobs are left alone.
            if (job.getService().getClassName().equals(JobSenderService.class.getName())) {
                JobSenderService sender = Robolectric.setupService(JobSenderService.class);
                // Only the job id and extras are taken from the pending JobInfo; the other fields
                // are null, false or 0.
                sender.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                        false, false, false, null, null, null));
                // Sending may continue after onStartJob returns, so the test polls until the
                // service marks the job finished.
                AppHarness.waitFor("report sent", () -> shadowOf(sender).getIsJobFinished());
            }
        }
    }

    @Test
    public void crashReportReachesTheReceiverUnlessSwitchedOff() {
        GalileiCrema activity = AppHarness.loggedIn();
        Thread report = report("prova di crash");
        // The report thread ends only after its toast has shown, so both waits are needed before
        // the sender job is run.
        AppHarness.waitFor("crash toast", () -> app.getString(R.string.crash_toast_text).equals(ShadowToast.getTextOfLatestToast()));
        AppHarness.waitFor("report written", () -> !report.isAlive());
        runAcraJobs();
        // Exactly one report has arrived. Its body is URL-encoded, so it is decoded before
        // searching for the stack trace line.
        assertEquals(1, AppHarness.standIn.crashReports().size());
        String sent = URLDecoder.decode(AppHarness.standIn.crashReports().get(0), StandardCharsets.UTF_8);
        assertTrue(sent, sent.contains("STACK_TRACE=java.lang.IllegalStateException: prova di crash"));

        AppHarness.openDrawerEntry(activity, 8);
        ((SwitchCompat) activity.findViewById(R.id.settings_acra)).performClick();
        // The switch has just stored false under ACRA_KEY, and this second report still runs to
        // completion.
        Thread second = report("seconda prova");
        AppHarness.waitFor("second report handled", () -> !second.isAlive());
        runAcraJobs();
        // The count is still one: the second exception was handled, but no further report arrived.
        assertEquals(1, AppHarness.standIn.crashReports().size());
    }
}
