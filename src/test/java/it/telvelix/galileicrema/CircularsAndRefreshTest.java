package it.telvelix.galileicrema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;


@RunWith(RobolectricTestRunner.class)
public class CircularsAndRefreshTest {

    /**
     * Every opened circular's viewer URL is this prefix plus the document's path and an embedded
     * flag, so the tests compare whole strings built from it.
     */
    private static final String VIEWER = "https://docs.google.com/gview?url=https://www.galileicrema.gov.it/documenti/comunicazioni/";

    @Rule
    public final ExternalResource standIn = AppHarness.standIn("src/test/resources/portal-test.txt");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Notifications the job posts are read back through this manager's shadow.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Drawer position 4 is the circulars entry. The wait ends on either a known circular title or
     * the visible error text, so both success and failure tests can use this helper.
     */
    private static GalileiCrema openCirculars(GalileiCrema activity) {
        AppHarness.openDrawerEntry(activity, 4);
        AppHarness.waitFor("circulars", () -> AppHarness.screen(activity).contains("Vacanze di Natale")
                || activity.findViewById(R.id.comunicazio_error_text).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Returns null until the viewer's WebView has been asked to load something.
     */
    private static String loadedUrl(GalileiCrema activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webpdf_webview)).getLastLoadedUrl();
    }

    @Test
    public void circularsListSearchAndOpen() {
        GalileiCrema activity = openCirculars(AppHarness.loggedIn());
        String screen = AppHarness.screen(activity);
        // Each list row shows its title, subtitle and number, one text per line, as
        // AppHarness.texts collects them.
        assertTrue(screen, screen.contains("Sciopero del personale\nSciopero del 20 dicembre\n120\n"));
        assertFalse("the feed stops at a malformed entry", screen.contains("Circolare malformata"));

        Toolbar toolbar = activity.findViewById(R.id.my_awesome_toolbar);
        // Expanding the action view first makes the SearchView exist and attach its suggestions
        // adapter.
        toolbar.getMenu().findItem(R.id.circolari_action_search).expandActionView();
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.circolari_action_search).getActionView();
        // Passing false sets the query without submitting it, so only the suggestion filtering
        // runs; exactly one circular matches this word.
        search.setQuery("sospensione", false);
        CursorAdapter suggestions = search.getSuggestionsAdapter();
        assertEquals(1, suggestions.getCount());
        View suggestion = suggestions.getView(0, null, new FrameLayout(activity));
        assertEquals("Vacanze di Natale\nSospensione delle lezioni\n", AppHarness.texts(suggestion));
        // Clicking the suggestion opens the viewer for that circular, so the test waits until the
        // WebView exists and has loaded a URL.
        suggestion.performClick();
        AppHarness.waitFor("viewer", () -> activity.findViewById(R.id.webpdf_webview) != null && loadedUrl(activity) != null);
        assertEquals(VIEWER + "2026/circ121.pdf&embedded=true", loadedUrl(activity));

        // Popping the back stack returns to the list, which reloads; the wait covers the reload
        // before the row is tapped.
        activity.getSupportFragmentManager().popBackStackImmediate();
        AppHarness.waitFor("list again", () -> AppHarness.screen(activity).contains("Sciopero del personale"));
        ListView list = activity.findViewById(R.id.comunicazio_list);
        // Row 0 is a different circular from the one picked through search, so the second URL
        // check separates the list path from the search path.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHarness.waitFor("viewer", () -> activity.findViewById(R.id.webpdf_webview) != null && loadedUrl(activity) != null);
        assertEquals(VIEWER + "2026/circ120.pdf&embedded=true", loadedUrl(activity));
    }

    @Test
    public void unreachableFeedShowsTheError() {
        GalileiCrema activity = AppHarness.loggedIn();
        AppHarness.standIn.stop();
        openCirculars(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.comunicazio_error_text).getVisibility());
    }

    /**
     * Runs BackgroundService's job as the system would; its circulars task runs within it, and
     * that task's result is handled at the next idle.
     */
    private static void runJob() {
        // AsyncTask work runs directly on the calling thread, so the circulars task's background
        // part finishes inside onHandleWork.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setupService creates the service, and calling onHandleWork runs the job body on the test
        // thread without a scheduler.
        Robolectric.setupService(BackgroundService.class).onHandleWork(new Intent());
    }

    @Test
    public void bootAlarmJobNotifiesNewGradesAndCirculars() throws Exception {
        // Logging in stores the credentials the job needs to fetch grades.
        AppHarness.loggedIn();
        PreferenceManager prefs = new PreferenceManager(app);
        // The LED colour is set to pure green so that ledARGB can be compared with rgb(0, 255, 0).
        prefs.putInt(PreferenceManager.NOTIFICA_R, 0);
        prefs.putInt(PreferenceManager.NOTIFICA_G, 255);
        prefs.putInt(PreferenceManager.NOTIFICA_B, 0);

        // The receiver schedules an hourly repeating alarm. Sending its PendingIntent and idling
        // must enqueue exactly one job.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        alarm.operation.send();
        AppHarness.idle();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, jobs.getAllPendingJobs().size());

        // The job finds seven grades it had not stored, so the summary reads seven added and the
        // first line names the first new mark.
        runJob();
        Notification grades = shadowOf(notifications).getNotification(BackgroundService.NOTIFICATION_ID);
        assertNotNull(grades);
        assertEquals("7 voti aggiunti", grades.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("7+ in MATEMATICA", grades.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
        assertEquals(Color.rgb(0, 255, 0), grades.ledARGB);
        // The grades tap intent is copied now so it can be relaunched after the circulars checks.
        Intent tapGrades = new Intent(shadowOf(grades.contentIntent).getSavedIntents()[0]);

        // Idling runs the circulars task's result handler, which posts the circulars notification
        // and stores the count.
        AppHarness.idle();

        assertEquals("Nuove circolari pubblicate", shadowOf(notifications).getNotification(BackgroundService.NOTIFICATION_CIRCOLARI_ID)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The stored count becomes the number of circulars fetched, 3 with this data, and later
        // runs compare against it.
        assertEquals(3, prefs.getInt(PreferenceManager.CIRCOLARI_N_KEY, 0));

        // Tapping the notifications opens the circulars and the grades.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(BackgroundService.NOTIFICATION_CIRCOLARI_ID).contentIntent).getSavedIntents()[0];
        // Each launch starts a fresh process through AppHarness. The fragment tagged HOME shows
        // which screen the tapped intent selected.
        GalileiCrema circulars = AppHarness.launch(tap).get();
        assertTrue(circulars.getSupportFragmentManager().findFragmentByTag("HOME") instanceof ComunicazioFragment);
        GalileiCrema gradesScreen = AppHarness.launch(tapGrades).get();
        assertTrue(gradesScreen.getSupportFragmentManager().findFragmentByTag("HOME") instanceof DettagliVotiFragment);
    }

    @Test
    public void nothingNotifiedWithoutGrowthOrWithTheSettingOff() {
        AppHarness.loggedIn();
        PreferenceManager prefs = new PreferenceManager(app);
        // With the baseline preset to 3, the first job finds no new circulars. That run still
        // stores the grades, and its notification is cancelled so the later checks start empty.
        prefs.putInt(PreferenceManager.CIRCOLARI_N_KEY, 3);
        runJob();
        AppHarness.idle();
        notifications.cancelAll();

        // Same grades and circulars as last time.
        runJob();
        AppHarness.idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Grades all new again, but their notification is switched off.
        app.deleteFile("file_voti");
        // Deleting the grades file makes every grade new again, so only the switched-off setting
        // can keep the grades notification from being posted.
        prefs.putBoolean(PreferenceManager.NOTIFICA_VOTI_KEY, false);
        runJob();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void jobWithoutCredentialsEndsAndStillCountsCirculars() throws Exception {
        // No login happened, so there are no stored credentials.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BackgroundService service = Robolectric.setupService(BackgroundService.class);
        // The job runs on its own daemon thread, so a job stuck waiting for grades cannot hang the
        // test or keep the JVM alive. The join gives it ten seconds.
        Thread job = new Thread(() -> service.onHandleWork(new Intent()));
        job.setDaemon(true);
        job.start();
        job.join(10_000);
        assertFalse("the job still waits for grades", job.isAlive());
        // Idling afterwards handles the circulars result, so the count is stored even though the
        // grades part had nothing to log in with.
        AppHarness.idle();
        assertEquals(3, new PreferenceManager(app).getInt(PreferenceManager.CIRCOLARI_N_KEY, 0));
    }

    @Test
    public void failedCircularsFetchKeepsTheBaseline() throws Exception {
        AppHarness.loggedIn();
        PreferenceManager prefs = new PreferenceManager(app);
        // The baseline is set before the portal goes down, and the failed fetch must leave it at
        // 3.
        prefs.putInt(PreferenceManager.CIRCOLARI_N_KEY, 3);
        AppHarness.standIn.stop();
        runJob();
        AppHarness.idle();
        assertEquals(3, prefs.getInt(PreferenceManager.CIRCOLARI_N_KEY, 0));

        // With the portal back, the feed again yields 3 circulars, equal to the kept baseline, so
        // no circulars notification appears. A baseline lowered by the failed run would make this
        // run see growth and notify.
        AppHarness.restartStandIn();
        runJob();
        AppHarness.idle();
        assertEquals(null, shadowOf(notifications).getNotification(BackgroundService.NOTIFICATION_CIRCOLARI_ID));
    }
}
