package it.telvelix.galileicrema;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Stack;

import org.jsoup.Jsoup;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Loads the circulars feed and hands the parsed list to callers. Concurrent requests share one
 * download, and every caller is answered on a background thread.
 */
public class ComunicazioLoader {

	/**
	 * Called on a waiter thread, not the UI thread, so any UI change must be posted to the main
	 * thread.
	 */
	public static interface onComunicazioLoadedInterface {
		void onComunicazioLoaded(ArrayList<Comunicazione> comunicazioni);
	}
	
	/**
	 * Static, so all instances share one download thread and one cached result.
	 */
	private static Thread threadComunicazio;
	private static ArrayList<Comunicazione> cacheComunicazione;
	
	
	/**
	 * Each field keeps the text of the last element with that name, and a record is added when a
	 * QComunicazioni element closes. On any exception the loop stops and the records built so far
	 * are returned, so the result is never null but may be partial or empty.
	 */
	private synchronized ArrayList<Comunicazione> loadFromString(String input) {
		  ArrayList<Comunicazione> newComunicaz = new ArrayList<Comunicazione>();
			  XmlPullParserFactory factory = null;
			  try {
				  Stack<String> tagStack = new Stack<String>();
				  
				  // Dichiaro le variabili da usare ma le inizializzo vuote
				  String NProtocollo = "";
				  String annosc = "";
				  String titolo = "";
				  String collegamento = "";
				  String oggetto = "";
				  String chi = "";
				  String data = "";
				  
				factory = XmlPullParserFactory.newInstance(); 
				XmlPullParser parser = factory.newPullParser();  
				
				parser.setInput(new ByteArrayInputStream(input.getBytes()), "UTF-8");    
				  
			        int eventType = parser.getEventType();
			        while (eventType != XmlPullParser.END_DOCUMENT){
			            
			            switch(eventType) {
			            case XmlPullParser.START_DOCUMENT:  
			            break;
			            case XmlPullParser.START_TAG:
			            	// The top of the stack is the innermost open element, which tells the
			            	// TEXT branch which field the text belongs to.
			            	tagStack.add(parser.getName()); // Aggiunge il tag corrente allo stack e lo usa
															// per poi capire a quale tag appartiene il testo
							
							if (parser.getName().equalsIgnoreCase("entry")) {
								NProtocollo = "";
								annosc = "";
								titolo = "";
								collegamento = "";
								oggetto = "";
								chi = "";
								data = "";
							}
			        	
			            break;
			            case XmlPullParser.END_TAG:
			            	tagStack.pop();
			            	
			            	if (parser.getName().equalsIgnoreCase("QComunicazioni")) {
			            		// The protocol number and year must parse as integers and the date
			            		// must match the pattern. Otherwise the exception ends parsing and
			            		// only earlier records are kept.
			            		Comunicazione comunicaz = new Comunicazione(Integer.parseInt(NProtocollo), Integer.parseInt(annosc), titolo, collegamento, oggetto, chi, (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(data)));
			            		newComunicaz.add(comunicaz);
			            	}
			            break;
			            case XmlPullParser.TEXT:
							// Tag names match case-insensitively, and text under any other element
							// is ignored.
							if (tagStack.peek().equalsIgnoreCase("NProtocollo")) {
								NProtocollo = parser.getText();
							} else if (tagStack.peek().equalsIgnoreCase("Annosc")) {
								annosc = parser.getText();
							} else if (tagStack.peek().equalsIgnoreCase("Titolo")) {
								titolo = parser.getText();
							} else if (tagStack.peek().equalsIgnoreCase("Collegamento")) {
								collegamento = parser.getText();
							} else if (tagStack.peek().equalsIgnoreCase("Oggetto")) {
								oggetto = parser.getText();
							} else if (tagStack.peek().equalsIgnoreCase("Data")) {
								data = parser.getText();
							} else if (tagStack.peek().equalsIgnoreCase("chi")) {
								chi = parser.getText();
							}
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
			  } catch (ParseException e) {
				  Log.e("LoaderThread",
		                  "Something goes wrong: DateParseException", e);
			  } catch (RuntimeException e) {
				  Log.e("LoaderThread",
		                  "Something goes wrong: RuntimeException", e);
			  }
			  
			  return newComunicaz;
		}
	
	/* Lo statement seguente estrae da Internet l'xml delle comunicazioni.
	 * Eventuali eccezioni (comunicazioni impossibili, eccessi di tempo
	 * di attesa) vengono registrate nel log e viene restituita una lista vuota.
	 */
	private ArrayList<Comunicazione> downloadComunicazioni() {
		// Uses a 30 second timeout. Network errors give an empty list, never null.
		try {
			
			/* Utilizzo di JSoup per effettuare la richiesta in HTTPS */
			// Increase connection timeout
			return loadFromString(Jsoup
					.connect(
							"https://www.galileicrema.gov.it/documenti/comunicazioni/comunicazione.xml")
					.timeout(Utils.JSOUP_TIMEOUT).execute().body());
			
		} catch (IOException e) {
			Log.e("", "Errore: ", e);
		} catch (RuntimeException e) {
			Log.e("LoaderThread",
                    "Something goes wrong: RuntimeException", e);
		}
		return new ArrayList<Comunicazione>();
	}
	
	public void getComunicazioni(onComunicazioLoadedInterface caller) {
		// A new download starts only if none is running. Otherwise this caller waits on the one
		// already running.
		if (threadComunicazio == null || (!threadComunicazio.isAlive())) {
			threadComunicazio = new ThreadComunicazione();
			threadComunicazio.start();
		} 
		// Each caller gets its own waiter, even when several share one download.
		new ThreadComunicazioneWaiter(caller).start();
	}
	
	// Questo thread si occupa di eseguire il downloadComunicazioni in un thread separato
		// dall'UI thread in modo da non bloccare la UI. Questo thread non restitusce
		// nulla se non salva la comunicazione nella variabile globale, accessibile ovunque
		private class ThreadComunicazione extends Thread {
			
			@Override
			public void run() {
				Log.i("ThreadComunicazio", "Download thread partito!");
				// Waiters read this field only after this thread has ended.
				cacheComunicazione = downloadComunicazioni();
				super.run();
			}
			
		}
		
		// Attende la fine del thread di download e consegna la cache al chiamante
		private class ThreadComunicazioneWaiter extends Thread {
			
			private onComunicazioLoadedInterface caller;
			
			public ThreadComunicazioneWaiter(onComunicazioLoadedInterface caller) {
				super();
				this.caller = caller;
			}


			@Override
			public void run() {
				Log.i("ThreadComunicazioWaiter", "Waiter thread partito!");
				while(true) {
					try {
						// Polls every 100 ms. An interrupt only shortens one wait.
						sleep(100);
					} catch (InterruptedException e) {
						// Do nothing
					}
					// Reads the static field each time, so a download restarted meanwhile is
					// waited on too.
					if (!threadComunicazio.isAlive()) {
						break;
					}
				}
				caller.onComunicazioLoaded(cacheComunicazione);
				super.run();
			}
			
		}
	
}
