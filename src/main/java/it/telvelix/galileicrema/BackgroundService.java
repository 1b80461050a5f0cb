/*
 * Runs as a background job that refreshes the cached grade list from the register connection,
 * notifies the user about added grades, and checks a published counter of circolari. onHandleWork
 * restores the cached Voto array and its timestamp, builds the connection from stored credentials,
 * and requests grades with a forced update. It then starts the circolari task and blocks on the
 * service monitor until a grade callback sets backgroundHandleDone. The service is itself a grade
 * listener: onVotiOttenuti compares the new list with the cache, raises a notification for added
 * grades and persists everything through saveAll. onDestroy stores the connection's session id,
 * which initializeLogin reads back on the next run.
 */
package it.telvelix.galileicrema;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import it.telvelix.mastercom.registroconnection.MastercomRegisterConnection;
import it.telvelix.mastercom.registroconnection.MastercomRegistroBridge;
import it.telvelix.mastercom.registroconnection.Voto;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.jsoup.Jsoup;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BackgroundService extends JobIntentService implements MastercomRegistroBridge.onVotiOttenutiInterface, MastercomRegistroBridge.onNomeOttenutoInterface, MastercomRegisterConnection.SelectStudentInterface {

    /**
     * Identifies this job to JobIntentService; every enqueueWork call for this service passes the
     * same id.
     */
    private static final int JOB_ID=255;
    /**
     * Time of the cached grade list in milliseconds. It is saved as a decimal string under
     * VOTIDATE_KEY, reset to 0 when that string does not parse, and set to now on each non-empty
     * grade result.
     */
    private Date listaVotiDate = new Date();
    private MastercomRegistroBridge connection;
    /**
     * Cached grades, compared with each fresh list to find added ones; null until the file loads
     * or a non-empty result arrives.
     */
    private Voto[] listaVoti;
    private static final String VOTI_FILE = "file_voti";
    public static final int NOTIFICATION_ID = 4829;
    private String loginLegalName;
    private static PowerManager.WakeLock wakeLock;
    /**
     * Guarded by the service monitor: the grade callback sets it and the wait loop in onHandleWork
     * reads it.
     */
    boolean backgroundHandleDone = false;
    public static final int NOTIFICATION_CIRCOLARI_ID = 4830;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Storing the session id lets the next initializeLogin hand it to the bridge instead of an
        // empty one.
        if (connection != null) {
            Log.i("SessionId", "Saved.");
            PreferenceManager manager = new PreferenceManager(this);
            manager.putString(PreferenceManager.SESSIONID_KEY, connection.getSessionId());
        }
    }

    /**
     * Synchronized because wait() needs the service monitor; wait releases it so the callback's
     * synchronized block can get in and notify.
     */
    @Override
    protected synchronized void onHandleWork(Intent intent) {

        // Must run before getVoti, which returns at once when connection is null.
        initializeLogin();

        // If the file is missing or unreadable, listaVoti keeps its earlier value, so on a fresh
        // instance it stays null and every fetched grade counts as new.
        try (FileInputStream fileIn = openFileInput(VOTI_FILE);
             ObjectInputStream objectIn = new ObjectInputStream(fileIn)) {
            listaVoti = (Voto[]) objectIn.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Log.e("ConnectionService", "Impossibile caricare i voti", e);
        }

        PreferenceManager manager = new PreferenceManager(this);
        String voteDate = manager.getString(PreferenceManager.VOTIDATE_KEY);
        try {
            // Any stored value that is not a decimal long falls back to epoch 0.
            listaVotiDate.setTime(Long.parseLong(voteDate));
        } catch (NumberFormatException e) {
            listaVotiDate.setTime(0);
        }
        loginLegalName = manager.getString(PreferenceManager.LEGALNAME_KEY, null);

        Log.i("JobIntentService", "Work being handled...");

        // Reset before the request so the loop below waits for this run's callback, not an earlier
        // one. Without a connection getVoti answers nobody, so there is nothing to wait for.
        backgroundHandleDone = connection == null;

        // forceUpdate is true so getVoti always asks the connection instead of answering from the
        // cache.
        getVoti(new MastercomRegistroBridge.onVotiOttenutiInterface() {
            @Override
            public synchronized void onVotiOttenuti(Voto[] voti) {
                Log.i("JobIntentService", "RICEVUTO!");
                // wake the worker thread waiting on the service monitor
                synchronized (BackgroundService.this) {
                    backgroundHandleDone = true;
                    BackgroundService.this.notifyAll();
                }
            }
        }, true);

        // The string argument is ignored by doInBackground; the wait loop below does not wait for
        // this task.
        new GetComunicazioNum().execute("No arguments :P");


        // The flag is checked again after each wake, because wait can return on an interrupt or
        // spuriously.
        while (!backgroundHandleDone) {
            try {
                wait();
            } catch (InterruptedException ignore) {}
        }

        Log.i("JobIntentService", "Fine!");

    }

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, BackgroundService.class, JOB_ID, work);
    }

    private void initializeLogin() {
        PreferenceManager manager = new PreferenceManager(this);

        // Any missing or empty username or password leaves connection null, which makes getVoti a
        // no-op and lets onHandleWork return without waiting.
        if (manager.getString(PreferenceManager.USERNAME_KEY) == PreferenceManager.NOT_SET || manager.getString(PreferenceManager.PASSWORD_KEY) == PreferenceManager.NOT_SET || manager.getString(PreferenceManager.USERNAME_KEY).equals("") || manager.getString(PreferenceManager.PASSWORD_KEY).equals("")) {
            connection = null;
            return;
        }
        String sessionId = manager.getString(PreferenceManager.SESSIONID_KEY);

        Log.i("sessionId", "Loading it from the disk...");

        // A stored NOT_SET session id is passed to the bridge as an empty string.
        if (sessionId.equals(PreferenceManager.NOT_SET))
            sessionId = "";
        // The service is passed as the callback target; it implements the bridge's name callback
        // and the student-selection interface.
        connection = new MastercomRegistroBridge(manager.getString(PreferenceManager.USERNAME_KEY),manager.getString(PreferenceManager.PASSWORD_KEY), sessionId, this);

    }

    /**
     * With no connection the listener is never called. With an empty cache or a forced update, two
     * requests go out: the service's own, which updates the cache, then the caller's. Otherwise
     * the listener gets the cached array at once, on the calling thread.
     */
    public void getVoti(MastercomRegistroBridge.onVotiOttenutiInterface listener, boolean forceUpdate) {

        if(connection == null)
            return;

        if(listaVoti == null || forceUpdate) {
            connection.getVoti(this);
            connection.getVoti(listener);
        }
        else
            listener.onVotiOttenuti(listaVoti);
    }

    /**
     * Null or empty results are ignored and the cache and timestamp stay as they were. A
     * notification is raised only when there is no cache or the new list is longer, for example 10
     * cached and 12 received. A list of the same length replaces the cache silently.
     */
    @Override
    public void onVotiOttenuti(Voto[] listaVoti) {

        if (listaVoti == null || listaVoti.length == 0)
            return;

        if (this.listaVoti == null || listaVoti.length > this.listaVoti.length) {
            PreferenceManager manager = new PreferenceManager(this);
            if (manager.getBoolean(PreferenceManager.NOTIFICA_VOTI_KEY, true))
                riseNotification(getDiff(listaVoti, this.listaVoti));
        }

        this.listaVoti = listaVoti;
        listaVotiDate.setTime(System.currentTimeMillis());
        saveAll();

    }

    /**
     * Returns each new grade not equal to any old one, by a nested equals search; with no old list
     * every new grade is returned. Example: old [A, B] and new [A, B, C, C] give [C, C]; a grade
     * equal to an old one is dropped even if it now appears more times.
     */
    private ArrayList<Voto> getDiff(Voto[] nuovi, Voto[] vecchi) {

        ArrayList<Voto> result = new ArrayList<>();

        if (vecchi == null) {
            for (Voto aNuovi : nuovi)
                result.add(aNuovi);
            return result;
        }

        int i, j;
        boolean trovato;
        for (i = 0; i < nuovi.length; i++) {
            trovato = false;
            for (j = 0; j < vecchi.length; j++)
                if (vecchi[j].equals(nuovi[i]))
                    trovato = true;
            if (!trovato)
                result.add(nuovi[i]);
        }

        return result;
    }

    @Override
    public void onNomeOttenuto(String nome) {
        this.loginLegalName = nome;
    }

    /**
     * The text agrees with the count: 1 gives "1 voto aggiunto", 3 gives "3 voti aggiunti". The
     * LED colour comes from the NOTIFICA_R, NOTIFICA_G and NOTIFICA_B preferences, red by default,
     * on 1000 ms and off 5000 ms.
     */
    private void riseNotification(ArrayList<Voto> newVoti) {

        PreferenceManager manager = new PreferenceManager(this);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle("GalileiCrema")
                .setContentText(Integer.toString(newVoti.size()) + " vot" + (newVoti.size() > 1 ? "i" : "o") + " aggiunt" + (newVoti.size() > 1 ? "i" : "o"))
                .setVibrate(new long[]{0, 100, 100, 100, 300, 300})
                .setLights(Color.rgb(manager.getInt(PreferenceManager.NOTIFICA_R, 255), manager.getInt(PreferenceManager.NOTIFICA_G, 0), manager.getInt(PreferenceManager.NOTIFICA_B, 0)), 1000, 5000)
                .setAutoCancel(true);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // One inbox line per added grade, as grade and subject.
        for (Voto temp : newVoti)
            inboxStyle.addLine(temp.getVotoString() + " in " + temp.getMateria());

        inboxStyle.setSummaryText(Integer.toString(newVoti.size()) + " vot" + (newVoti.size() > 1 ? "i" : "o") + " aggiunt" + (newVoti.size() > 1 ? "i" : "o"));
        builder.setStyle(inboxStyle);

        Intent resultIntent = new Intent(this, GalileiCrema.class);
        // Extra value 1 marks a click on the grades notification; the circolari notification uses
        // 2.
        resultIntent.putExtra(GalileiCrema.NOTIFICATION_CLICKED_KEY, 1);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds GalileiCrema's declared parents so Back from the opened activity follows that
        // parent chain.
        stackBuilder.addParentStack(GalileiCrema.class);
        stackBuilder.addNextIntent(resultIntent);
        // Its own request code, so the circolari notification's extras do not replace these.
        builder.setContentIntent(stackBuilder.getPendingIntent(NOTIFICATION_ID,PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Only this notification is replaced; a circolari one stays.
        mNotificationManager.cancel(NOTIFICATION_ID);

        mNotificationManager.notify(NOTIFICATION_ID, builder.build());

    }

    /**
     * The old file is deleted and the array rewritten. A write failure is only logged, and the
     * date and legal name preferences are still stored.
     */
    public void saveAll() {

        PreferenceManager manager = new PreferenceManager(this);

        Log.i("Service", "Sto salvando il tutto in memoria...");
        try {
            Log.i("Service", "Deleted?" + deleteFile(VOTI_FILE));
            try (FileOutputStream fileOut = openFileOutput(VOTI_FILE, MODE_PRIVATE);
                 ObjectOutputStream objectOut = new ObjectOutputStream(fileOut)) {
                objectOut.writeObject(listaVoti);
            }
        } catch (Exception e) {
            Log.e("ConnectionService", "Impossibile creare il file dei voti", e);
        }

        manager.putString(PreferenceManager.VOTIDATE_KEY, Long.toString(listaVotiDate.getTime()));
        manager.putString(PreferenceManager.LEGALNAME_KEY, loginLegalName);
        Log.i("Service", "Salvataggio finito");
    }

    @Override
    public void saveDB(ArrayList<String[]> list) {

        PreferenceManager manager = new PreferenceManager(this);

        StringBuilder nomi = new StringBuilder();
        StringBuilder codici = new StringBuilder();
        for(String[] record : list) {
            codici.append(record[0] + "!");
            nomi.append(record[1] + "!");
        }
        nomi.deleteCharAt(nomi.length() - 1);
        codici.deleteCharAt(codici.length() - 1);

        manager.putString(PreferenceManager.NOMI_KEY, nomi.toString());
        manager.putString(PreferenceManager.CODICI_KEY, codici.toString());

    }

    /**
     * A stored NOT_SET value is reported as null.
     */
    @Override
    public String getSelectedStudent() {

        PreferenceManager manager = new PreferenceManager(this);
        String result = manager.getString(PreferenceManager.DEFAULT_USER_KEY);
        if(result == PreferenceManager.NOT_SET)
            result = null;
        return result;

    }

    /**
     * Fetches the circolari XML and returns the integer of the last text node that parses, or 0 on
     * any failure.
     */
    private class GetComunicazioNum extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {

            int result = 0;

            try {
                //fetch data from the web server
                String html = Jsoup.connect("https://www.galileicrema.edu.it/documenti/comunicazioni/comunicazioneN.xml").timeout(Utils.JSOUP_TIMEOUT).execute().body();

                //create the pull parser
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserFactory.newPullParser();
                parser.setInput(new ByteArrayInputStream(html.getBytes()), "UTF-8");

                //parse document
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Whitespace and other non-numeric text fail to parse and are skipped, so a
                    // later numeric text overwrites an earlier one.
                    if (eventType == XmlPullParser.TEXT)
                        try {
                            Log.i("BGService", "Parsing " + parser.getText());
                            result = Integer.parseInt(parser.getText());
                        }catch (NumberFormatException e) {
                            Log.i("BGService", "Cannot parse " + parser.getText());
                        }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {
                Log.e("LoaderThread", "Something goes wrong: XmlParserException (malformed xml?)", e);
            } catch (IOException e) {
                Log.e("LoaderThread", "Something goes wrong: IOException", e);
            } catch (RuntimeException e) {
                Log.e("LoaderThread", "Something goes wrong: RuntimeException", e);
            }

            return result;

        }

        @Override
        protected void onPostExecute(Integer result) {

            // Runs on the main thread after the fetch. For example, a stored count of 120 and a
            // result of 123 raise the notification when NOTIFICA_CIRCOLARI_KEY allows it, and 123
            // is then stored.
            int oldResult = new PreferenceManager(BackgroundService.this).getInt(PreferenceManager.CIRCOLARI_N_KEY, 0);

            if(result > oldResult && (new PreferenceManager(BackgroundService.this)).getBoolean(PreferenceManager.NOTIFICA_CIRCOLARI_KEY, true)) {
                NotificationCompat.Builder builder_circ = new NotificationCompat.Builder(BackgroundService.this)
                        .setSmallIcon(R.drawable.ic_circolare_notif)
                        .setContentTitle("GalileiCrema")
                        .setContentText("Nuove circolari pubblicate")
                        .setAutoCancel(true);
                Intent resultIntent_circ = new Intent(BackgroundService.this, GalileiCrema.class);
                resultIntent_circ.putExtra(GalileiCrema.NOTIFICATION_CLICKED_KEY, 2);
                TaskStackBuilder stackBuilder_circ = TaskStackBuilder.create(BackgroundService.this);
                stackBuilder_circ.addParentStack(GalileiCrema.class);
                stackBuilder_circ.addNextIntent(resultIntent_circ);
                // Its own request code keeps this PendingIntent apart from the grades one, so the
                // extra 2 does not overwrite the extra 1.
                builder_circ.setContentIntent(stackBuilder_circ.getPendingIntent(NOTIFICATION_CIRCOLARI_ID,PendingIntent.FLAG_UPDATE_CURRENT));

                NotificationManager mNotificationManager_circ =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager_circ.cancel(NOTIFICATION_CIRCOLARI_ID);

                mNotificationManager_circ.notify(NOTIFICATION_CIRCOLARI_ID, builder_circ.build());
            }


            // A result of 0, which is also what a failed fetch returns, never replaces the stored
            // count, so a failed fetch leaves the previous count in place for the next comparison.
            if(result > 0)
                new PreferenceManager(BackgroundService.this).putInt(PreferenceManager.CIRCOLARI_N_KEY, result);

        }

    }

}
