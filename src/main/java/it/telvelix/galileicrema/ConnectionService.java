package it.telvelix.galileicrema;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import it.telvelix.mastercom.registroconnection.Colloquio;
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

/**
 * Keeps the register connection alive and caches grades on disk and in preferences. It also raises
 * notifications for new grades and new circulars.
 */
public class ConnectionService extends Service implements MastercomRegistroBridge.onVotiOttenutiInterface,
															MastercomRegistroBridge.onNomeOttenutoInterface,
															MastercomRegisterConnection.SelectStudentInterface {
	
	/**
	 * Reposting with the same ID replaces that notification instead of adding another.
	 */
	public static final int NOTIFICATION_ID = 4829;
	public static final int NOTIFICATION_CIRCOLARI_ID = 4830;
	
	/**
	 * Static, so a later start can release the lock taken by an earlier one.
	 */
	private static PowerManager.WakeLock wakeLock = null;
	
	public class LocalBinder extends Binder {
        ConnectionService getService() {
            return ConnectionService.this;
        }
    }
	
	private static final String VOTI_FILE = "file_voti";
	private final IBinder mBinder = new LocalBinder();
	private MastercomRegistroBridge connection;
	/**
	 * null means not loaded yet. getVoti then downloads instead of answering from the cache.
	 */
	private Voto[] listaVoti; 
	/**
	 * Time 0 means grades were never downloaded.
	 */
	private Date listaVotiDate = new Date();
	private String loginLegalName;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
	
    @Override
    public void onCreate() {
    	// The connection must exist before getVoti or getLoginName run, since they return early
    	// when it is null.
    	initializeLogin();
    	
    	// Proviamo a caricare una lista di voti dal disco in modo da mostrarli subito
		// Load the file storing the user votes
		try (FileInputStream fis = openFileInput(VOTI_FILE);
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			// The file must hold a Voto[], as written by saveAll. Otherwise the cast throws.
			this.listaVoti = (Voto[]) ois.readObject();
		} catch (IOException e) {
			Log.e("ConnectionService", "Impossibile caricare i voti", e);
		} catch (ClassNotFoundException e) {
			Log.e("ConnectionService", "Impossibile caricare i voti", e);
		}
		
		// Carichiamo la data dei voti
		PreferenceManager manager = new PreferenceManager(this);
		String votiDate = manager.getString(PreferenceManager.VOTIDATE_KEY);
		try {
			// Stored as milliseconds in text. If parsing fails, the date falls back to 0.
			this.listaVotiDate.setTime(Long.parseLong(votiDate));
		} catch (NumberFormatException e) {
			// Data mai scaricati
			this.listaVotiDate.setTime(0);
		}
		
		// null when absent, so getLoginName treats the name as not yet fetched.
		this.loginLegalName = manager.getString(PreferenceManager.LEGALNAME_KEY, null);
    }
    
    @Override
	public void onDestroy() {
    	// Salvo il sessionId
    	if (connection != null) {
    		Log.i("SessionId", "Saved.");
    		// Stored so the next initializeLogin can reuse the session.
    		new PreferenceManager(this).putString(PreferenceManager.SESSIONID_KEY, connection.getSessionId());
    	}
    	
    	// Rilasciamo il lock con cinque secondi di ritardo
    	// Only this run's lock: a start within the five seconds takes a new one.
    	final PowerManager.WakeLock lock = wakeLock;
    	new Thread() {
			@Override
			public void run() {
				try {
					sleep(5000);
				} catch (InterruptedException e) {
					Log.i("", "Cannot sleep");
				}
				if (lock != null) {
					try {
						// release throws a RuntimeException when the lock is no longer held, which
						// is caught here.
						lock.release();
					} catch (RuntimeException e) {
						Log.i("Lock", "Wakelock not null but already relased.");
					}
				}
				Log.i("WakeLock", "Relased.");
			}
		}.start();
	}
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Acquisiamo un wake lock
		if (wakeLock != null) {
			try {
				wakeLock.release();
			} catch (RuntimeException e) {
				Log.i("Lock", "Wakelock not null but already relased.");
			}
		}
		wakeLock = ((PowerManager) this
				.getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "UpdateService");
		wakeLock.acquire();
		Log.i("WakeLock", "Acquired.");
		// refresh true forces a download, and the service stops itself once grades arrive. With no
		// connection getVoti returns at once and this callback never runs, so the service stops
		// itself right after.
		this.getVoti(new MastercomRegistroBridge.onVotiOttenutiInterface() {
			@Override
			public void onVotiOttenuti(Voto[] listaVoti) {
				// Siccome l'operazione sopra è asincrona,
				// la seguente viene eseguita dopo
				// che i voti sono scaricati: il servizio si ferma.
				ConnectionService.this.stopSelf();
				
			}
		}, true);
		if (connection == null)
			stopSelf();
		// The argument is not read by doInBackground.
		new GetComunicazioNum().execute("No arguments :P");
		
		// Il sistema non riavvia il servizio se viene terminato
		return START_NOT_STICKY; 
	}
    
    /**
     * A connection is created only when both credentials are stored and non-empty. Otherwise it
     * stays null and every register call returns early or empty.
     */
    private void initializeLogin() {
    	// Istanzio la connessione se sono state trovate le credenziali
		PreferenceManager manager = new PreferenceManager(this);
		if (manager.getString(PreferenceManager.USERNAME_KEY) != PreferenceManager.NOT_SET &&
				manager.getString(PreferenceManager.PASSWORD_KEY) != PreferenceManager.NOT_SET) {
			if (manager.getString(PreferenceManager.USERNAME_KEY).equals("") ||
					manager.getString(PreferenceManager.PASSWORD_KEY).equals("")) {
				// Sono state trovate credenziali vuote
				connection = null;
			} else {
				// Controlliamo se esiste il sessionId
				String sessionId = "";
				String tempSessionId = manager.getString(PreferenceManager.SESSIONID_KEY);
				Log.i("sessionId", "Loading it from the disk...");
				// A missing session id is passed as an empty string.
				if (!tempSessionId.equals(PreferenceManager.NOT_SET)) {
					sessionId = tempSessionId;
				}
				
				connection = new MastercomRegistroBridge(manager.getString(PreferenceManager.USERNAME_KEY),
						manager.getString(PreferenceManager.PASSWORD_KEY),
						sessionId,
						this);
			}
		} else {
			connection = null;
		}
    }
    
    /**
     * Credentials are blanked rather than removed, so initializeLogin finds empty strings and
     * leaves the connection null.
     */
    public void deleteUserData() {
		// Cancellazione credenziali e ogni altro dato (config, cache...)
    	this.deleteFile(VOTI_FILE);
		// Deleting all preferences
		PreferenceManager manager = new PreferenceManager(this);
		manager.putString(PreferenceManager.USERNAME_KEY, "");
		manager.putString(PreferenceManager.PASSWORD_KEY, "");
		manager.remove(PreferenceManager.VOTIDATE_KEY);
		manager.remove(PreferenceManager.LEGALNAME_KEY);
		manager.remove(PreferenceManager.SESSIONID_KEY);
		manager.remove(PreferenceManager.DEFAULT_USER_KEY);
		
		// Remove cached database
		manager.remove(PreferenceManager.CODICI_KEY);
		manager.remove(PreferenceManager.NOMI_KEY);
	}
    
    /**
     * Keeps the credentials, the selected student and notification settings, but drops grades and
     * the session.
     */
    public void softDeleteData() {
    	// Cancellazione dei dati senza cancellare
    	// preferenze utente e integrazioni
    	this.deleteFile(VOTI_FILE);
		PreferenceManager manager = new PreferenceManager(this);
		manager.remove(PreferenceManager.VOTIDATE_KEY);
		
		manager.remove(PreferenceManager.SESSIONID_KEY);
    }
    
    /**
     * With listaVoti null, the next download notifies every grade as new, because getDiff treats a
     * null cache as empty.
     */
    public void updateUserData() {
		// Aggiornamento dei dati
    	this.initializeLogin();
    	this.listaVoti = null;
    	this.loginLegalName = null;
	}
    
    
    /*
	 * --------------------------- VOTI ----------------------------
	 */
    
    public void getVoti(MastercomRegistroBridge.onVotiOttenutiInterface caller, boolean refresh) {
    	if (connection == null) {
			return;
		}
    	if (listaVoti == null || refresh) { // Se ancora non abbiamo scaricato i voti
    		// Two requests: one refreshes the service cache through onVotiOttenuti, the other
    		// answers the caller.
    		connection.getVoti(this);
    		connection.getVoti(caller);
    	} else {
    		caller.onVotiOttenuti(listaVoti);
    	}
    }
    
    @Override
    public void onVotiOttenuti(Voto[] lista) {
    	// Manage errors
    	if (lista == null || lista.length == 0) {
    		return;
    	}
    	// Only a growing count triggers a notification. Grades that change without the total
    	// rising raise none. Example: 10 cached and 12 downloaded notifies for the downloaded
    	// grades with no equal in the cache.
    	if (listaVoti == null || lista.length > listaVoti.length) { // Se i voti sono anche solo aumentati
    		if (new PreferenceManager(this).getBoolean(PreferenceManager.NOTIFICA_VOTI_KEY, true)) {
    			this.riseNotification(getDiff(lista, listaVoti));
    		}
    	}
    	listaVoti = lista;
    	listaVotiDate.setTime(System.currentTimeMillis());
    	saveAll();
    }
    
    /**
     * Returns the elements of A with no equal element in B, in A's order. Example: A = {x, y, z}
     * and B = {x} gives [y, z]. A null B returns all of A.
     */
    private ArrayList<Voto> getDiff(Voto[] A, Voto[] B) {
		ArrayList<Voto> diffVoti = new ArrayList<Voto>();
		
		if (B == null) {
			for (Voto voto : A) {
				diffVoti.add(voto);
			}
			return diffVoti;
		}
		
		for (int i = 0; i < A.length; i++) {
			boolean add = true;
			for (int j = 0; j < B.length; j++) {
				if (B[j].equals(A[i])) {
					add = false;
				}
			}
			if (add) {
				diffVoti.add(A[i]);
			}
		}
		return diffVoti;
	}
    
    
    // --------------------------------------------------------------
    
    public void getLoginName(MastercomRegistroBridge.onNomeOttenutoInterface caller, boolean refresh) {
    	if (connection == null) {
			return;
		}
    	if (loginLegalName == null || refresh) { // Se ancora non abbiamo scaricato il nome
    		// The caller gets its own answer, and the second request refreshes the cached name.
    		connection.getLoginName(caller);
    		connection.getLoginName(this);
    	} else {
    		caller.onNomeOttenuto(loginLegalName);
    	}
    }
    
    @Override
    public void onNomeOttenuto(String nomeCompleto) {
    	loginLegalName = nomeCompleto;
    }
    
    public Date getLastVotiDate() {
    	return listaVotiDate;
    }
    
    private void riseNotification(ArrayList<Voto> newVoti) {
    	PreferenceManager prefs = new PreferenceManager(this);
		
		NotificationCompat.Builder  mBuilder = new NotificationCompat.Builder(this);
		 
		mBuilder.setSmallIcon(R.drawable.ic_notify);
		mBuilder.setContentTitle("GalileiCrema");
        // Italian singular or plural: 1 gives "1 voto aggiunto", 3 gives "3 voti aggiunti".
        mBuilder.setContentText(newVoti.size() + " vot" + ((newVoti.size() > 1)? "i" : "o") + " aggiunt" + ((newVoti.size() > 1)? "i" : "o"));

		// Pattern in ms: wait 0, then alternate vibrate and pause.
		mBuilder.setVibrate(new long[]{0,100,100,100,300,300});
		
		// LED colour comes from preferences with red as the default, lit 1000 ms and off 5000 ms.
		mBuilder.setLights(Color.rgb(prefs.getInt(PreferenceManager.NOTIFICA_R, 255), prefs.getInt(PreferenceManager.NOTIFICA_G, 0), prefs.getInt(PreferenceManager.NOTIFICA_B, 0)), 1000, 5000); 
		
		mBuilder.setAutoCancel(true);
		
		  // Creates an inbox style.
        NotificationCompat.InboxStyle inboxstyle = 
                                new NotificationCompat.InboxStyle();
        
        String[] events = new String[newVoti.size()];
        
        // Moves events into the big view
        for (int i=0; i < events.length; i++) {
        	events[i] = newVoti.get(i).getVotoString() + " in " + newVoti.get(i).getMateria();
            inboxstyle.addLine(events[i]);
        }
        // Moves the big view style object into the notification object.
        inboxstyle.setSummaryText(newVoti.size() + " vot" + ((newVoti.size() > 1)? "i" : "o") + " aggiunt" + ((newVoti.size() > 1)? "i" : "o"));
        mBuilder.setStyle(inboxstyle);
        
        // Add On Click Intent
		Intent intent = new Intent(this, GalileiCrema.class);
		// 1 marks a grade notification. The circulars notification uses 2.
		intent.putExtra(GalileiCrema.NOTIFICATION_CLICKED_KEY, 1);
        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your application to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(GalileiCrema.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(intent);
        // Its own request code, so the circulars notification's extras do not replace these.
        mBuilder.setContentIntent(stackBuilder.getPendingIntent(NOTIFICATION_ID, PendingIntent.FLAG_UPDATE_CURRENT));
        
		// Resolving NotificationManager
		NotificationManager notification = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Only this notification is replaced; a circulars one stays.
	    notification.cancel(NOTIFICATION_ID);
		
	    // Build notification and issues it
	    Notification myNotification = mBuilder.build();
		notification.notify(NOTIFICATION_ID, myNotification);
		
	}
    
    /**
     * A file write failure is only logged. The date and name are still written to preferences.
     */
    public void saveAll() {
    	// Creo oggetto in cui salvare le sue preferenze
    	PreferenceManager prefs = new PreferenceManager(this);
    	
    	Log.i("Service", "Sto salvando il tutto in memoria...");
    	
    	try {
			// Create the file to store the user votes
    		Log.i("Service", "Deleted?" + deleteFile(VOTI_FILE));
			try (FileOutputStream fos = openFileOutput(VOTI_FILE,
					Context.MODE_PRIVATE);
					ObjectOutputStream oos = new ObjectOutputStream(fos)) {
				oos.writeObject(listaVoti);
			}
		} catch (Exception e) {
			Log.e("ConnectionService", "Impossibile creare il file dei voti", e);
		}
    	
    	// Salvo la data
    	prefs.putString(PreferenceManager.VOTIDATE_KEY, Long.toString(listaVotiDate.getTime()));
    	
    	// Salvo il nome
    	prefs.putString(PreferenceManager.LEGALNAME_KEY, loginLegalName);
    	
    	Log.i("Service", "Salvataggio finito");
	}
    
    

	/*
	 * ------------------------ END VOTI --------------------------
	 */
    
	
	/*
	 * ------------------- OTHER MASTERCOM METHODS ----------------
	 */
	
	/* Legge gli eventi da Mastercom attraverso un metodo callback con interfaccia onEventiOttenuti */
	public void getEventi(MastercomRegistroBridge.onEventiOttenutiInterface caller) {
		if (connection == null) {
			return;
		}
		connection.getEventi(caller);
	}
	
	/**
	 * Returns an empty array without a connection, while getColloquiPrenotati returns null in the
	 * same case.
	 */
	public Colloquio[] getColloqui(String codice) {
		if (connection == null) {
			return new Colloquio[] {};
		}
		return connection.getColloqui(codice);
	}
	
	public void getAssenze(MastercomRegistroBridge.onAssenzeOttenutiInterface caller) {
		if (connection == null) {
			return;
		}
		connection.getAssenze(caller);
	}

	public void getCompiti(MastercomRegistroBridge.onCompitiOttenutiInterface caller) {
		if (connection == null) {
			return;
		}
		connection.getCompiti(caller);
	}

	public void getAnnotazioni(MastercomRegistroBridge.onAnnotazioniOttenutiInterface caller) {
		if (connection == null) {
			return;
		}
		connection.getAnnotazioni(caller);
	}
	
	/*
	 * ----------------- END OTHER MASTERCOM METHODS --------------
	 */
	
	
	/*
	 * ----------------- LOCAL DATABASE MANAGEMENT ----------------
	 */

	// Server access methods
	
	@Override
	public void saveDB(ArrayList<String[]> databaseArray) {
		// Joins the columns with '!'. Codes and names keep the same order, so index i of one
		// matches index i of the other. Example: [c1, n1], [c2, n2] gives "c1!c2" and "n1!n2". A
		// value containing '!' would shift every later index when the string is split.
		PreferenceManager prefs = new PreferenceManager(this);
		StringBuilder nomi = new StringBuilder();
		StringBuilder codici = new StringBuilder();
		for (String[] entry : databaseArray) {
			codici.append(entry[0] + "!");
			nomi.append(entry[1] + "!");
		}
		nomi.deleteCharAt(nomi.length() - 1); // Rimuovo l'ultimo ! di troppo
		codici.deleteCharAt(codici.length() - 1); // Rimuovo l'ultimo ! di troppo
		
		prefs.putString(PreferenceManager.NOMI_KEY, nomi.toString());
		prefs.putString(PreferenceManager.CODICI_KEY, codici.toString());
	}
	
	
	//	Student select interface (shared code for login and prefs)
	@Override
	public String getSelectedStudent() {
		PreferenceManager prefs = new PreferenceManager(this);
		String studentCode = prefs.getString(PreferenceManager.DEFAULT_USER_KEY);
		// NOT_SET becomes null, meaning no student is selected.
		if (studentCode == PreferenceManager.NOT_SET) {
			return null;
		} else {
			return studentCode;
		}
	}
	

	/*
	 * ------------------- END LOCAL DATABASE MANAGEMENT ----------
	 */

	/*
	 * ------------------------ COLLOQUI --------------------------
	 */

	public boolean prenotaColloquio(String codice, MastercomRegisterConnection.ColloquioAction action) {
		if (connection == null) {
			return false;
		}
		return connection.prenotaColloquio(codice, action);
	}
	
	public Colloquio.Slot[] getColloquiPrenotati() {
		if (connection == null) {
			return null;
		}
		return connection.getColloquiPrenotati();
	}
	
	/*
	 * ------------------------ COLLOQUI --------------------------
	 */
	
	
	private class GetComunicazioNum extends AsyncTask<String, Integer, Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			String data;
			int numero = 0;
				  XmlPullParserFactory factory = null; 
				  try {
					// Increase connection timeout
					data = Jsoup
							.connect(
									"http://203.0.113.10/documenti/comunicazioni/comunicazioneN.xml")
							.timeout(Utils.JSOUP_TIMEOUT).execute().body();
					factory = XmlPullParserFactory.newInstance();
					XmlPullParser parser = factory.newPullParser();  
					
					parser.setInput(new ByteArrayInputStream(data.getBytes()), "UTF-8");    
						  
					   int eventType = parser.getEventType();
				        while (eventType != XmlPullParser.END_DOCUMENT){
				            
				            switch(eventType) {
				            case XmlPullParser.START_DOCUMENT:  
				            break;
				            case XmlPullParser.START_TAG:
				            	// Do nothing
				            break;
				            case XmlPullParser.END_TAG:
				            	// Do nothing
				            break;
				            case XmlPullParser.TEXT:
				            	try {
				            	Log.i("", "Parsing " + parser.getText());
				            		// Each numeric text node overwrites the earlier value.
				            		// Non-numeric text, including whitespace between tags, is
				            		// logged and skipped.
				            		numero = Integer.parseInt(parser.getText());
				            	} catch (NumberFormatException e) {
				            		Log.i("", "Cannot parse " + parser.getText());
				            	}
								break;
							default:
								break;
				          } 
				           
				          eventType = parser.next();
				        } 
					  
				  } catch (XmlPullParserException e) {
					  Log.e("LoaderThread",
			                  "Something goes wrong: XmlParserException (malformed xml?)", e);
				  } catch (IOException e) {
					  Log.e("LoaderThread",
			                  "Something goes wrong: IOException", e);
				  } catch (RuntimeException e) {
					  Log.e("LoaderThread",
			                  "Something goes wrong: RuntimeException", e);
				  }
			return numero;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			int oldNum = new PreferenceManager(ConnectionService.this).getInt(PreferenceManager.CIRCOLARI_N_KEY, 0);
			// Notifies only when the count exceeds the stored one. The stored default is 0, so the
			// first positive count notifies if enabled.
			if (result > oldNum && new PreferenceManager(ConnectionService.this).getBoolean(PreferenceManager.NOTIFICA_CIRCOLARI_KEY, true)) {
				NotificationCompat.Builder  mBuilder = new NotificationCompat.Builder(ConnectionService.this);
				mBuilder.setSmallIcon(R.drawable.ic_circolare_notif);
				mBuilder.setContentTitle("GalileiCrema");
		        mBuilder.setContentText("Nuove circolari pubblicate");
			
				mBuilder.setAutoCancel(true);
				
				// Add on click intent
				Intent intent = new Intent(ConnectionService.this, GalileiCrema.class);
				intent.putExtra(GalileiCrema.NOTIFICATION_CLICKED_KEY, 2);
		        // The stack builder object will contain an artificial back stack for the
		        // started Activity.
		        // This ensures that navigating backward from the Activity leads out of
		        // your application to the Home screen.
		        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ConnectionService.this);
		        // Adds the back stack for the Intent (but not the Intent itself)
		        stackBuilder.addParentStack(GalileiCrema.class);
		        // Adds the Intent that starts the Activity to the top of the stack
		        stackBuilder.addNextIntent(intent);
		        mBuilder.setContentIntent(stackBuilder.getPendingIntent(NOTIFICATION_CIRCOLARI_ID, PendingIntent.FLAG_UPDATE_CURRENT));
				
				NotificationManager notification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				
				// Only this notification is replaced; a grades one stays.
			    notification.cancel(NOTIFICATION_CIRCOLARI_ID);

				notification.notify(NOTIFICATION_CIRCOLARI_ID,
						mBuilder.build());
			}
			
			// A result of 0 from a failed fetch is never stored, so the baseline survives the
			// failure.
			if (result > 0) {
				new PreferenceManager(ConnectionService.this).putInt(
						PreferenceManager.CIRCOLARI_N_KEY, result);
			}
			
		}
	}
}
