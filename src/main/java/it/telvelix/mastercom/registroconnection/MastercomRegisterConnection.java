/*
 * Signs in to a school register web portal over HTTPS and scrapes its HTML pages into model
 * objects: absences, marks, agenda events, tasks, annotations and parent–teacher conference slots,
 * and it can also book or cancel conference slots. The constructor builds an SSL context that
 * trusts only the certificate shipped in the app assets, and every request uses that context.
 * Login state is kept in the sessionId field, which holds the session cookie value. Each fetch
 * method first sends that cookie; when the page lacks the student_name element it calls doLogin,
 * which refreshes sessionId and may ask the SelectStudentInterface which student to use, and then
 * repeats the request once. On errors the fetch methods log and return either an empty array or
 * null, depending on the exception.
 */
package it.telvelix.mastercom.registroconnection;

import android.content.Context;
import android.util.Log;

import it.telvelix.galileicrema.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Gestisce la connessione col registro elettronico
 */
public class MastercomRegisterConnection {

    /**
     * Espressione regolare che individua i tag br
     */
    public static String BR_REGEX = "<br\\s*+/?>";

    /**
     * Nome del cookie che contiene l'id della sessione
     */
    private static final String COOKIE_SESSION_ID = "sessionid";

    /**
     * Separatore tra professore e data nei colloqui prenotati
     */
    public static String SEPARATOR = "---SEPARATOR---";

    /**
     * Segnaposto per i colloqui prenotati senza link di prenotazione
     */
    public static String VECCHIO_COLLOQUIO = "---VECCHIO---";

    /**
     * Il Nome ed il Cognome dello studente
     */
    private String completeName;

    /**
     * Username utilizzato per l'accesso al registro elettronico
     */
    private String username;

    /**
     * Password utilizzata per l'accesso al registro elettronico
     */
    private String password;

	/**
	 * Id della sessione, serve per gestire la Session del server, che è salvata in un cookie
	 */
    private String sessionId = "";

	/**
	 * Il SSLContext che abilita l'accesso all'https con il certificato incluso negli asset.
	 */
    private SSLContext sslContext;

    /**
     * Gestisce la selezione dello studente; deve essere anche un Context
     */
    private SelectStudentInterface servizio;

    /**
     * @param user       utilizzata per l'accesso al registro elettronico
     * @param pass       utilizzata per l'accesso al registro elettronico
     * @param SESSION_ID per gestire la Session del server, che è salvata in un cookie
     * @param contesto   gestisce la selezione dello studente, deve essere un Context
     */
    public MastercomRegisterConnection(String user, String pass, String SESSION_ID, SelectStudentInterface contesto) {
        username = user;
        password = pass;
        // The session id may come in as null; doLogin and getAssenze turn null into an empty
        // string before using it as a cookie value.
        sessionId = SESSION_ID;
        servizio = contesto;
        // Must run after servizio is assigned, because initSSL casts servizio to Context to open
        // the certificate asset.
        initSSL();
    }

	/**
	 * Inizializza l'SSLContext con il certificato del registro
	 */
    private void initSSL() {
        try {
            // Loading with a null stream creates an empty in-memory key store, so the only trusted
            // entries are the certificates read from the asset below.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);

            // Throws ClassCastException if the SelectStudentInterface passed to the constructor is
            // not a Context; the catch at the end of this method logs it and leaves sslContext
            // null.
            InputStream cert = ((Context) servizio).getAssets().open("registroelettronico.pem");
            BufferedInputStream bis = new BufferedInputStream(cert);

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // Parses one certificate per iteration and keeps reading while the buffered stream
            // still reports available bytes, so a PEM file with several concatenated certificates
            // is read in order.
            while (bis.available() > 0) {
                Certificate certificate = certificateFactory.generateCertificate(bis);
                keyStore.setCertificateEntry("portal.example", certificate);
            }
            bis.close();

            // The trust managers come from the key store built above, so TLS handshakes accept
            // only server chains that verify against the asset certificate rather than the
            // platform's default trust store.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
            // The field is set only after init succeeds, so a partial failure leaves it null
            // rather than pointing at an uninitialised context.
            this.sslContext = sslContext;

        } catch (Exception e) {
            // When any step fails the stack trace is only printed and sslContext stays null. Every
            // request method calls sslContext.getSocketFactory() inside its try block, so it then
            // reaches its NullPointerException handler.
            e.printStackTrace();
        }
    }

    /**
     * @return il nome dello studente
     */
    public String getStudentName() {
        // Null until doLogin completes once; doLogin sets it to the text of the student_name
        // element, or to an empty string when the login ends without that element.
        return completeName;
    }

    /**
     * Esegue la procedura di Login.
     */
    public synchronized void doLogin() {
        // Tries the stored session first, then the credential login, then student selection. The
        // student name is read from whichever page shows the student_name element. Being
        // synchronized, only one thread at a time on this instance can run the login and rewrite
        // sessionId.
        Connection.Response response;
        Document document;
        String csrfToken = "";
        if (sessionId == null) {
            sessionId = "";
        }
        try {
            // ignoreHttpErrors(true) makes an error status still return a page to parse, so an
            // expired session leads to the credential login instead of an exception.
            document = Jsoup.connect("https://portal.example/login/")
                    .timeout(Utils.JSOUP_TIMEOUT)
                    .cookie(COOKIE_SESSION_ID, sessionId)
                    .ignoreHttpErrors(true)
                    .method(Connection.Method.GET)
                    .sslSocketFactory(sslContext.getSocketFactory())
                    .execute()
                    .parse();

            // A student_name element on the page is the test for an authenticated session, here
            // and in every fetch method; if it is present the stored session is reused and no
            // credentials are sent.
            Element studentNameFirstLogin = document.getElementById("student_name");

            if (studentNameFirstLogin == null) {
                // Sta facendo il login
                csrfToken = document.getElementsByAttributeValue("name", "csrfmiddlewaretoken").attr("value");

                // The CSRF token read from the hidden form field is sent both as a form field and
                // as the csrftoken cookie, along with the login page as referrer.
                response = Jsoup.connect("https://portal.example/login/")
                        .timeout(Utils.JSOUP_TIMEOUT)
                        .data("csrfmiddlewaretoken", csrfToken)
                        .data("user", username)
                        .data("password", password)
                        .data("btnLogin", "Accedi")
                        .cookie("csrftoken", csrfToken)
                        .referrer("https://portal.example/login/")
                        .sslSocketFactory(sslContext.getSocketFactory())
                        .ignoreHttpErrors(true)
                        .method(Connection.Method.POST)
                        .execute();
                document = response.parse();
                // The session id now comes from the POST response; jsoup returns null when the
                // response sets no sessionid cookie, and the next doLogin call replaces that null
                // with an empty string.
                sessionId = response.cookie(COOKIE_SESSION_ID);

                studentNameFirstLogin = document.getElementById("student_name");
                if (studentNameFirstLogin == null) {
                    // Qui bisogna scegliere lo studente
                    Log.i("Login System", "Più studenti?");
                    // Without student_name after login the page is taken to be a student chooser
                    // with one student_button link per student; no such link means the credentials
                    // were rejected, and the method returns leaving completeName unchanged.
                    Elements studentButtons = document.getElementsByClass("student_button");
                    // Non ho neanche uno studente
                    if (studentButtons == null || studentButtons.size() == 0) {
                        Log.w("doLogin", "Dati di Login errati.");
                        return;
                    }
                    ArrayList<String[]> record = new ArrayList();

                    for (Element student : studentButtons) {
                        // The student code is the href with the select-student/ prefix and every
                        // slash removed; for example "select-student/1234/" becomes "1234". The
                        // pair stored is {code, button text}.
                        String code = student.attr("href").replace("select-student/", "");
                        code = code.replace("/", "");
                        record.add(new String[]{code, student.text()});
                    }
                    // The list of students is saved before the selected student is read, so
                    // getSelectedStudent is checked only after the current codes have been handed
                    // over.
                    servizio.saveDB(record); // Riempio il database con gli studenti trovati
                    if (servizio.getSelectedStudent() == null) {
                        // Nessuno studente selezionato, uso il primo come default
                        Log.i("doLogin", "Non salvato, uso il primo studente come dafult");
                        // The repeated call runs the whole login again with the new session, whose
                        // default student is the first, and sets completeName itself.
                        doLogin(); // Reinvoco il login
                        return;
                    } else {
                        Log.i("doLogin", "Mi loggo utilizzando " + servizio.getSelectedStudent());
                        // Selecting a student is a GET to the select-student path with the chosen
                        // code, sent with the new session cookie and the CSRF cookie; the page it
                        // returns decides completeName below.
                        response = Jsoup.connect("https://portal.example/select-student/" + servizio.getSelectedStudent() + "/")
                                .timeout(Utils.JSOUP_TIMEOUT)
                                .cookie("csrftoken", csrfToken)
                                .sslSocketFactory(sslContext.getSocketFactory())
                                .referrer("https://portal.example/login/")
                                .cookie(COOKIE_SESSION_ID, sessionId)
                                .execute();
                        document = response.parse();
                        // The selection response may issue a new session id, and later requests
                        // must use it.
                        sessionId = response.cookie(COOKIE_SESSION_ID);
                        studentNameFirstLogin = document.getElementById("student_name");
                    }
                }
            }
            // Reached from the stored-session case, the single-student login and the
            // student-selection request; the recursive branch and the no-student branch return
            // before this point.
            if (studentNameFirstLogin != null) {
                this.completeName = studentNameFirstLogin.text();
            } else {
                this.completeName = "";
                Log.e("Login System", "Login failed, wrong user or passord?");
            }
        } catch (IOException e) {
            // On IOException or RuntimeException only a log entry is written; completeName and
            // sessionId keep whatever values were set before the failure.
            Log.e("DoLogin", "IOException: unable to load the page correctly: ", e);
        } catch (RuntimeException e) {
            Log.e("LoaderThread", "Something goes wrong: RuntimeException", e);
        }
    }

    /**
     * Recupera le Assenze
     *
     * @return Assenza []
     */
    public Assenza[] getAssenze() {
        // Runs the common fetch pattern on the absences page and turns each body row of the first
        // result_table into an Assenza from its first three cells. A missing table gives an empty
        // array; network errors and rows with fewer than three cells give null.
        String url = "https://portal.example/absences/";
        Log.d("TAG", "Inizio a scaricare le assenze");
        // Unlike the other fetch methods, this one normalises a null sessionId to an empty string
        // both before the first request and after doLogin.
        if (sessionId == null) {
            sessionId = "";
        }
        try {
            Document document = Jsoup.connect(url)
                    .timeout(Utils.JSOUP_TIMEOUT)
                    .cookie(COOKIE_SESSION_ID, sessionId)
                    .sslSocketFactory(sslContext.getSocketFactory())
                    .method(Connection.Method.GET)
                    .execute().parse();
            // A page without student_name means the session is not valid; doLogin refreshes
            // sessionId and the same URL is fetched one more time, and that second page is parsed
            // whatever it contains.
            if (document.getElementById("student_name") == null) {
                doLogin();
                if (sessionId == null) {
                    sessionId = "";
                }
                document = Jsoup.connect(url)
                        .timeout(Utils.JSOUP_TIMEOUT)
                        .sslSocketFactory(sslContext.getSocketFactory())
                        .cookie(COOKIE_SESSION_ID, sessionId)
                        .method(Connection.Method.GET)
                        .execute().parse();
            }
            // If the page has no result_table or the table has no tbody, first() returns null and
            // the next call throws NullPointerException, which the handler turns into an empty
            // array.
            Element elTable = document.getElementsByClass("result_table").first();
            Element elTBody = elTable.getElementsByTag("tbody").first();
            Elements rows = elTBody.getElementsByTag("tr");

            ArrayList<Assenza> assenza = new ArrayList<>();
            // Each row must have at least three td cells; a shorter row throws
            // IndexOutOfBoundsException and the whole call returns null instead of the rows parsed
            // so far.
            for (Element row : rows) {
                // Sta puntando alle righe della tabella, una riga è una Assenza
                Assenza assenzaEl = new Assenza(row.getElementsByTag("td").get(0).text(),
                        row.getElementsByTag("td").get(1).text(),
                        row.getElementsByTag("td").get(2).text());
                assenza.add(assenzaEl);
            }
            Assenza[] ret = new Assenza[]{};
            Log.d("", "Assenze: " + assenza.size());
            // toArray with a zero-length array allocates a new array of the list's exact size, so
            // an empty table yields a zero-length array.
            return assenza.toArray(ret);

        } catch (IOException e) {
            Log.e("GetAssenze", "IOException: Error while looking for absences:", e);
        } catch (NullPointerException e) {
            Log.e("getAssenze", "Unable to find a table or a row: ", e);
            return new Assenza[]{};
        } catch (IndexOutOfBoundsException e) {
            Log.e("GetAssenze", "IOException: Error while looking for absences:", e);
        } catch (RuntimeException e) {
            Log.e("LoaderThread", "Something goes wrong: RuntimeException", e);
        }
        // Reached after IOException, IndexOutOfBoundsException or another RuntimeException;
        // callers must tell this null apart from the empty array returned when the table is
        // missing.
        return null;
    }

    /**
     * Recupera le Votazioni
     *
     * @return Voto[] votes
     */
    public Voto[] getMarks() {
        // Fetches the marks page with the same session check and retry, and keeps only body rows
        // with exactly four cells. The first space-separated word of the second cell must not
        // contain the letter a in either case. Each remaining row becomes a Voto from its four
        // cell texts in order.
        Document document;
        String url = "https://portal.example/votes/";

        try {
            document = Jsoup.connect(url)
                    .timeout(Utils.JSOUP_TIMEOUT)
                    .sslSocketFactory(sslContext.getSocketFactory())
                    .cookie(COOKIE_SESSION_ID, sessionId)
                    .method(Connection.Method.GET)
                    .execute().parse();
            if (document.getElementById("student_name") == null) {
                doLogin();
                document = Jsoup.connect(url)
                        .timeout(Utils.JSOUP_TIMEOUT)
                        .sslSocketFactory(sslContext.getSocketFactory())
                        .cookie(COOKIE_SESSION_ID, sessionId)
                        .method(Connection.Method.GET)
                        .execute().parse();
            }

            Element elTable = document.getElementsByClass("result_table").first();
            Element elTBody = elTable.getElementsByTag("tbody").first();
            Elements rows = elTBody.getElementsByTag("tr");

            ArrayList<Voto> votes = new ArrayList<>();
            for (Element row : rows) {
                // Sta puntando alle righe della tabella
                Elements tds = row.getElementsByTag("td");
                // Per consistenza controllo che sia effettivamente un voto
                if (tds.size() != 4) {
                    // Scarto il voto
                    continue;
                }
                // Scarto le righe in cui il voto contiene una "a" (es. assenze)
                if (tds.get(1).text().split(" ")[0].toLowerCase().contains("a")) {
                    continue;
                }

                // For example, a second cell of "6.5 scritto" passes the filter because its first
                // word "6.5" has no a, while "Ass 1" is skipped because "ass" contains one.
                Voto voto = new Voto(row.getElementsByTag("td").get(0).text(),
                        row.getElementsByTag("td").get(1).text(),
                        row.getElementsByTag("td").get(2).text(),
                        row.getElementsByTag("td").get(3).text());
                votes.add(voto);
            }
            return votes.toArray(new Voto[0]);


        } catch (IOException e) {
            Log.e("getMarks", "IOException: Error while looking for marks: ", e);
        } catch (NullPointerException e) {
            Log.e("getMarks", "Unable to find a table or a row: ", e);
            // A missing table or tbody gives an empty array; IOException, IllegalArgumentException
            // and other runtime errors fall through to the null return below.
            return new Voto[]{};
        } catch (IllegalArgumentException e) {
            Log.e("getMarks", "Cookies could be null...", e);
        } catch (RuntimeException e) {
            Log.e("LoaderThread", "Something goes wrong: RuntimeException", e);
        }
        return null;
    }

    /**
     * Recupera la lista degli eventi
     *
     * @return Evento []
     */
    public Evento[] getEvents() {
        // Fetches the agenda page with the session check and retry, then reads every
        // day_description element inside the first annual_calendar_table. Each element can hold
        // several events separated by br tags. Each event text is split on its first " - " into
        // the two Evento fields.
        Document document;
        String url = "https://portal.example/agenda/";
        try {
            document = Jsoup.connect(url)
                    .timeout(Utils.JSOUP_TIMEOUT)
                    .cookie(COOKIE_SESSION_ID, sessionId)
                    .sslSocketFactory(sslContext.getSocketFactory())
                    .method(Connection.Method.GET)
                    .execute().parse();
            if (document.getElementById("student_name") == null) {
                doLogin();
                document = Jsoup.connect(url)
                        .timeout(Utils.JSOUP_TIMEOUT)
                        .sslSocketFactory(sslContext.getSocketFactory())
                        .cookie(COOKIE_SESSION_ID, sessionId)
                        .method(Connection.Method.GET)
                        .execute().parse();
            }

            Element elTable = document.getElementsByClass("annual_calendar_table").first();
            Elements rows = elTable.getElementsByClass("day_description");
            ArrayList<Evento> eventList = new ArrayList<>();
            ArrayList<String> eventTexts = new ArrayList<>();
            // Splitting the inner HTML on BR_REGEX, which matches <br>, <br/> and <br /> forms,
            // turns one day cell into one fragment per line before any tags are stripped.
            for (Element el : rows) {
                // Adesso due questioni:
                // 1) Ottengo l'HTML
                // 2) Decodifico l'HTML per ottenere il messaggio
                eventTexts.addAll(Arrays.asList(el.html().split(BR_REGEX)));
            }
            for (String eventText : eventTexts) {
                String[] components;
                // Each fragment is parsed to strip inline markup, and the limit of 2 splits only
                // at the first " - "; for example "Gita - Museo - ingresso" gives "Gita" and
                // "Museo - ingresso".
                components = Jsoup.parse(eventText).text().split(" - ", 2);

                if (components.length < 2) {
                    // Scarto
                    Log.e("GetEvents", "Not enough data! Skipping: " + eventText);
                    // Fragments with no " - " separator, including empty ones, are logged and
                    // dropped rather than stopping the whole list.
                    continue;
                }
                eventList.add(new Evento(components[0], components[1]));
            }
            return eventList.toArray(new Evento[0]);

        } catch (IOException e) {
            Log.e("getEvents", "IOException: Error while looking for events: ", e);
        } catch (NullPointerException e) {
            Log.e("getEvents", "Unable to find a table or a row: ", e);
            // A missing annual_calendar_table gives an empty array; network and other errors
            // return null below.
            return new Evento[]{};
        } catch (IllegalArgumentException e) {
            Log.e("getEvents", "Cookies could be null...");
        } catch (RuntimeException e) {
            Log.e("LoaderThread", "Something goes wrong: RuntimeException", e);
        }
        return null;
    }

    /**
     * Recupera la lista dei compiti
     *
     * @return Compito []
     */
    public Compito[] getCompiti() {
        // Fetches the tasks page with the session check and retry. The first cell of each body row
        // is the date. The second cell's HTML is split on br tags into description and subject.
        // Rows with fewer than two cells or no br in the second cell are skipped.
        Document document;
        String url = "https://portal.example/tasks/";

        try {
            document = Jsoup.connect(url)
                    .timeout(Utils.JSOUP_TIMEOUT)
                    .sslSocketFactory(sslContext.getSocketFactory())
                    .cookie(COOKIE_SESSION_ID, sessionId)
                    .method(Connection.Method.GET)
                    .execute().parse();
            if (document.getElementById("student_name") == null) {
                doLogin();
                document = Jsoup.connect(url)
                        .timeout(Utils.JSOUP_TIMEOUT)
                        .sslSocketFactory(sslContext.getSocketFactory())
                        .cookie(COOKIE_SESSION_ID, sessionId)
                        .method(Connection.Method.GET)
                        .execute().parse();

            }
            Element elTable = document.getElementsByClass("result_table").first();
            Element elTBody = elTable.getElementsByTag("tbody").first();
            Elements rows = elTBody.getElementsByTag("tr");

			/*
			1 --> Data
			2 --> Descrizione e materia, separate da un br
			 */


            ArrayList<Compito> compiti = new ArrayList<>();
            for (Element row : rows) {
                // Sta puntando alle righe della tabella
                Elements cont = row.getElementsByTag("td");
                // Rows with zero or one td, such as header or spacer rows, have no description
                // cell and are skipped.
                if (cont.size() <= 1) {
                    continue;
                }
                String cellHtml = cont.get(1).html();
                String cellParts[] = cellHtml.split(BR_REGEX);
                // At least two br-separated parts are required, because part 0 is the description
                // and part 1 is the subject; parts after the second are ignored.
                if (cellParts.length <= 1) {
                    // Formato della cella non riconosciuto, scarto la riga
                    Log.i("Compiti", "Notato cambio di formato: " + cellHtml);
                    continue;
                }
                // For a cell "Esercizi p. 12<br>Materia: Storia" the subject becomes " Storia",
                // keeping the space after the removed label, and the description becomes "Esercizi
                // p. 12". The constructor receives subject, description and date in that order.
                Compito compito = new Compito(
                        Jsoup.parse(cellParts[1]).text().replace("Materia:", ""), // Materia
                        Jsoup.parse(cellParts[0]).text(), // Descrizione
                        row.getElementsByTag("td").get(0).text()
                );
                compiti.add(compito);
            }
            return compiti.toArray(new Compito[0]);
        } catch (IOException e) {
            Log.e("getMarks", " IOException: Error while looking for marks: ", e);
        } catch (NullPointerException e) {
            Log.e("getMarks", " Unable to find a table or a row: ", e);
            return new Compito[]{};
        } catch (IllegalArgumentException e) {
            Log.e("getMarks", " Cookies could be null...");
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e("getMarks", " OutOfBoundsException", e);
        } catch (RuntimeException e) {
            Log.e("LoaderThread", "Something goes wrong: RuntimeException", e);
        }
        // IOException, IllegalArgumentException, ArrayIndexOutOfBoundsException and other runtime
        // errors all end here with null, while a missing table returned an empty array above.
        return null;
    }

    /**
     * Recupera le Annotazioni
     *
     * @return Annotazione []
     */
    public Annotazione[] getAnnotations() {
        // Fetches the annotations page with the session check and retry and builds one Annotazione
        // per body row with exactly four cells, passing the cell texts in column order; rows of
        // any other width are skipped.
        Document document;
        String url = "https://portal.example/annotations/";

        try {
            document = Jsoup.connect(url)
                    .timeout(Utils.JSOUP_TIMEOUT)
                    .sslSocketFactory(sslContext.getSocketFactory())
                    .cookie(COOKIE_SESSION_ID, sessionId)
                    .method(Connection.Method.GET)
                    .execute().parse();
            if (document.getElementById("student_name") == null) {
                doLogin();
                document = Jsoup.connect(url)
                        .timeout(Utils.JSOUP_TIMEOUT)
                        .sslSocketFactory(sslContext.getSocketFactory())
                        .cookie(COOKIE_SESSION_ID, sessionId)
                        .method(Connection.Method.GET)
                        .execute().parse();
            }

            Element elTable = document.getElementsByClass("result_table").first();
            Element elTBody = elTable.getElementsByTag("tbody").first();
            Elements rows = elTBody.getElementsByTag("tr");

            ArrayList<Annotazione> annotazioni = new ArrayList<>();
            for (Element row : rows) {
                // Sta puntando alle righe della tabella, quattro celle per ogni annotazione
                if (row.getElementsByTag("td").size() != 4) {
                    // Non ho esattamente 4 celle, non va bene
                    continue;
                }
                // The exact-four check above makes indexes 0 to 3 valid here, so a malformed row
                // cannot raise IndexOutOfBoundsException.
                annotazioni.add(new Annotazione(row.getElementsByTag("td").get(0).text(),
                        row.getElementsByTag("td").get(1).text(),
                        row.getElementsByTag("td").get(2).text(),
                        row.getElementsByTag("td").get(3).text()));
            }

            return annotazioni.toArray(new Annotazione[0]);

        } catch (IOException e) {
            Log.e("getMarks", "IOException: Error while looking for marks: ", e);
        } catch (NullPointerException e) {
            Log.e("getMarks", "Unable to find a table or a row: ", e);
            // Missing table or tbody gives an empty array; the other handlers fall through to
            // null.
            return new Annotazione[]{};
        } catch (IllegalArgumentException e) {
            Log.e("getMarks", "Cookies could be null...", e);
        } catch (RuntimeException e) {
            Log.e("LoaderThread", "Something goes wrong: RuntimeException", e);
        }
        return null;
    }

    /**
     * Restituisce il valore della sessionId. Utile per tenere l'utente loggato
     *
     * @return String SessId
     */
    public String getSessionId() {
        // Returns the current cookie value, which doLogin may have replaced or set to null;
        // passing it back to the constructor lets a new instance reuse the session without logging
        // in again.
        return sessionId;
    }


    /**
     * Fetches one week of the conference calendar, reads the links to the previous and next weeks,
     * and builds a Colloquio for each conference_box that has at least three div children and at
     * least one img child. Each img becomes a Slot whose state depends on its tooltip, class and
     * src. A null week loads the page without a week parameter.
     */
    public Colloquio[] getColloqui(String week) {
        try {
            Document document;
            String weekParam = "";
            if (week != null) {
                // The week value is appended unchanged as the d query parameter, so a prevWeek or
                // nextWeek value taken from a previous result can be passed back here to move one
                // week.
                weekParam = "?d=" + week;
            }
            String url = "https://portal.example/conferences/" + weekParam;

            document = Jsoup.connect(url)
                    .timeout(Utils.JSOUP_TIMEOUT)
                    .sslSocketFactory(sslContext.getSocketFactory())
                    .cookie(COOKIE_SESSION_ID, sessionId)
                    .method(Connection.Method.GET)
                    .execute().parse();
            // Same validity test and single retry as the other fetch methods, after which the
            // retried page is parsed without checking again.
            if (document.getElementById("student_name") == null) {
                doLogin();
                document = Jsoup.connect(url)
                        .timeout(Utils.JSOUP_TIMEOUT)
                        .sslSocketFactory(sslContext.getSocketFactory())
                        .cookie(COOKIE_SESSION_ID, sessionId)
                        .method(Connection.Method.GET)
                        .execute().parse();
            }
            // Cerco i link di navigazione tra le settimane
            Elements allDivs = document.getElementsByClass("week_navigation");

            // Both stay null when the page has no matching anchor; they are copied into every
            // Colloquio built from this page.
            String nextWeek = null, prevWeek = null;
            for (Element elPres : allDivs) {
                // Only anchor elements with the week_navigation class count; their text is matched
                // case-insensitively against the forward and backward labels, so one link can set
                // both values if its text contains both words.
                if (elPres.tag().getName().equals("a")) {
                    if (elPres.text().toLowerCase().contains("avanti")) {
                        // Sono il link avanti
                        nextWeek = elPres.attr("href").replaceAll(".*d=", "");
                    }
                    if (elPres.text().toLowerCase().contains("indietro")) {
                        // Sono il link indietro
                        prevWeek = elPres.attr("href").replaceAll(".*d=", "");
                    }
                }
            }

            // Adesso mi concentro sulla tabella
            Element elTable = document.getElementsByClass("week_calendar_table").first();
            // Devo ottenere la cella con la data dei giorni
            Element elSub = elTable.getElementsByTag("thead").first();
            // The day labels are the th cells of the first header row; they are later looked up by
            // the position of a body cell.
            Element elSub2 = elSub.getElementsByTag("tr").first();
            Elements days = elSub2.getElementsByTag("th");
            // Adesso mi restituisce i rettangoli che contengono i giorni
            Elements tds = elTable.child(2).getElementsByTag("td");

            ArrayList<Colloquio> colloqui = new ArrayList<>();
            for (Element tdDivPadre : tds) {
                // Se non esiste questo figlio, non può esistere nessuno slot - scarto
                /*
                 * conference_box
                 *  |
                 * {professore}
                 *  |
                 * div/img/*
                 */
                Elements boxes = tdDivPadre.getElementsByClass("conference_box");
                // A cell without conference_box elements adds nothing. Each box's direct children
                // are sorted into div and img lists, and other tags are ignored.
                for (Element box : boxes) {
                    Elements testo = box.children();
                    Elements divs = new Elements();
                    Elements imgs = new Elements();
                    for (Element child : testo) {
                        if (child.tag().getName().equalsIgnoreCase("div")) {
                            divs.add(child);
                        }
                        if (child.tag().getName().equalsIgnoreCase("img")) {
                            imgs.add(child);
                        }
                    }
                    // Three divs is the minimum needed: at least one for the name text, then the
                    // time range, then the last div.
                    if (divs.size() < 3) {
                        // Il dato è corrotto, scarto
                        continue;
                    }
                    String prof = divs.get(divs.size() - 1).text();
                    String intervalloOra = divs.get(divs.size() - 2).text();

                    // Tutti i div tranne gli ultimi due formano il nome del professore
                    StringBuilder nomeProf = new StringBuilder();
                    for (int i = 0; i < divs.size() - 2; i++) {
                        nomeProf.append(divs.get(i).text());
                        nomeProf.append("\n");
                    }
                    // Removes the trailing newline. The size check guarantees at least one div
                    // before the last two, so the builder is never empty here. For example, divs
                    // A, B, C, D give the name "A\nB", intervalloOra "C" and prof "D".
                    nomeProf.deleteCharAt(nomeProf.length() - 1);

                    Colloquio nuovoColloquio = new Colloquio(nomeProf.toString(),
                            days.get(tds.indexOf(tdDivPadre)).text(),
                            intervalloOra,
                            prof,
                            prevWeek,
                            nextWeek
                    );

                    // A box with no img children is skipped after its Colloquio has been built, so
                    // it never reaches the result list.
                    if (imgs.size() == 0) {
                        continue;
                    }
                    Colloquio.Slot[] arraySlot = new Colloquio.Slot[imgs.size()];
                    int i = 0;
                    for (Element img : imgs) {
                        // Slot state is decided in order. An empty qtip-content tooltip gives
                        // GRIGIO with the label "Disabilitato". Otherwise a class without
                        // "enabled_slot" gives ROSSO, and PRENOTATOME instead if the src contains
                        // "user". Anything else stays VERDE. jsoup returns an empty string for a
                        // missing attribute, so an img with no tooltip counts as GRIGIO.
                        Colloquio.StatoSlot slot = Colloquio.StatoSlot.VERDE;
                        boolean disabilitato = !img.attributes().get("class").contains("enabled_slot");
                        String labelOra = img.attributes().get("qtip-content");
                        String src = img.attributes().get("src");
                        if (labelOra.isEmpty()) {
                            labelOra = "Disabilitato";
                            slot = Colloquio.StatoSlot.GRIGIO;
                        } else {
                            if (disabilitato) {
                                slot = Colloquio.StatoSlot.ROSSO;
                                // Prenotato a me
                                if (src.contains("user")) {
                                    slot = Colloquio.StatoSlot.PRENOTATOME;
                                }
                            }
                        }

                        // The greedy pattern removes everything up to the last whitespace followed
                        // by "slot_"; for example the class "conference_slot enabled_slot slot_42"
                        // gives "42". If no such text exists the whole class string is kept.
                        String orario = img.attributes().get("class").replaceAll("(.*)\\sslot_", "");

                        // Slot is an inner class, so each slot is created through the Colloquio
                        // that owns it; the index i fills the array in img order and matches
                        // imgs.size().
                        Colloquio.Slot slotInst = nuovoColloquio.new Slot(orario, labelOra, slot);
                        arraySlot[i] = slotInst;
                        i++;
                    }
                    nuovoColloquio.setSlots(arraySlot);
                    colloqui.add(nuovoColloquio);
                }
            }
            return colloqui.toArray(new Colloquio[0]);

        } catch (IOException e) {
            Log.e("getColloqui", "IOException: Error while looking for colloqui: ", e);
        } catch (NullPointerException e) {
            Log.e("getColloqui", "Unable to find a table or a row: ", e);
            // A missing week_calendar_table, thead or header row gives an empty array; other
            // failures return null below.
            return new Colloquio[]{};
        } catch (IllegalArgumentException e) {
            Log.e("getColloqui", "Cookies could be null...", e);
        } catch (RuntimeException e) {
            Log.e("getColloqui", "Something goes wrong: RuntimeException", e);
        }
        return null;
    }

    /**
     * Books or cancels the conference slot with the given id by fetching its booking URL; the GET
     * request itself carries out the action. Success is judged only by an h2 heading with the
     * matching Italian confirmation sentence.
     */
    public boolean prenotaColloquio(String id, ColloquioAction action) {
        try {
            Document document;
            String weekParam = "";
            // ELIMINA adds a bare delete query flag to the same URL; PRENOTA sends the URL without
            // a query.
            if (action == ColloquioAction.ELIMINA) {
                weekParam = "?delete";
            }
            String url = "https://portal.example/conferences/book/" + id + "/" + weekParam;

            document = Jsoup.connect(url)
                    .timeout(Utils.JSOUP_TIMEOUT)
                    .sslSocketFactory(sslContext.getSocketFactory())
                    .cookie(COOKIE_SESSION_ID, sessionId)
                    .method(Connection.Method.GET)
                    .execute().parse();
            // On an invalid session the booking URL is requested a second time after doLogin, so
            // the action may be sent twice; only the response to the last request is checked.
            if (document.getElementById("student_name") == null) {
                doLogin();
                document = Jsoup.connect(url)
                        .timeout(Utils.JSOUP_TIMEOUT)
                        .sslSocketFactory(sslContext.getSocketFactory())
                        .cookie(COOKIE_SESSION_ID, sessionId)
                        .method(Connection.Method.GET)
                        .execute().parse();
            }

            // Cerco il messaggio di conferma
            Elements allH2 = document.getElementsByTag("h2");
            boolean succ = false;
            // Every h2 is scanned and any one containing the expected sentence sets success; the
            // sentence checked depends on the action, so a booking confirmation does not count for
            // a deletion.
            for (Element resp : allH2) {
                if (action == ColloquioAction.PRENOTA) {
                    if (resp.text().contains("Il colloquio è stato prenotato correttamente")) {
                        succ = true;
                    }
                }

                if (action == ColloquioAction.ELIMINA) {
                    if (resp.text().contains("Il colloquio è stato eliminato correttamente")) {
                        succ = true;
                    }
                }
            }
            return succ;

        } catch (IOException e) {
            Log.e("getColloqui", "IOException: Error while looking for colloqui: ", e);
        } catch (NullPointerException e) {
            Log.e("getColloqui", "Unable to find a table or a row: ", e);
        } catch (IllegalArgumentException e) {
            Log.e("getColloqui", "Cookies could be null...", e);
        } catch (RuntimeException e) {
            Log.e("getColloqui", "Something goes wrong: RuntimeException", e);
        }
        // Any exception, including a failed SSL setup or an expired session that doLogin cannot
        // renew, is reported to the caller as false.
        return false;
    }

    /**
     * Reads the current user's booked conferences from the first result_table on the conference
     * page, without a week parameter. Each row is packed into a Slot in the USOINTERNO_PRENOTATO
     * state. A page without the table returns an empty array, and errors return null.
     */
    public Colloquio.Slot[] getColloquiPrenotati() {
        try {
            Document document;
            String url = "https://portal.example/conferences/";
            document = Jsoup.connect(url)
                    .timeout(Utils.JSOUP_TIMEOUT)
                    .sslSocketFactory(sslContext.getSocketFactory())
                    .cookie(COOKIE_SESSION_ID, sessionId)
                    .method(Connection.Method.GET)
                    .execute().parse();
            if (document.getElementById("student_name") == null) {
                doLogin();
                document = Jsoup.connect(url)
                        .timeout(Utils.JSOUP_TIMEOUT)
                        .sslSocketFactory(sslContext.getSocketFactory())
                        .cookie(COOKIE_SESSION_ID, sessionId)
                        .method(Connection.Method.GET)
                        .execute().parse();
            }

            Elements table = document.getElementsByClass("result_table");
            if (table.size() <= 0) {
                return new Colloquio.Slot[]{};
            }
            // Only the first table and its first tbody are read; a missing tbody throws
            // IndexOutOfBoundsException, which is handled as a RuntimeException and returns null.
            Elements rows = table.get(0).getElementsByTag("tbody").get(0).getElementsByTag("tr");

            // Slot is an inner class and needs an enclosing Colloquio, so one placeholder instance
            // filled with "NOPE" strings serves as the outer object for every slot built here.
            ArrayList<Colloquio.Slot> colloquios = new ArrayList<>();
            // 0 -> Professore
            // 1 -> Data colloquio
            // 2 -> Link per eliminare la prenotazione
            Colloquio dummy = new Colloquio("NOPE", "NOPE", "NOPE", "NOPE",
                    "NOPE", "NOPE");
            Log.i("getColloquiPrenotati", "Righe trovate: " + rows.size());
            for (Element riga : rows) {
                Elements el = riga.getElementsByTag("td");
                String professore = el.get(0).text();
                String dataColloquio = el.get(1).text();
                String idPrenotazione = "NOPE";
                // Each row needs at least three cells, otherwise the get calls throw and the
                // method returns null. When the third cell has a link, its href gives the booking
                // id used by prenotaColloquio.
                if (el.get(2).getElementsByTag("a").size() > 0) {
                    idPrenotazione = el.get(2).getElementsByTag("a").get(0).attr("href");
                    // The first replace removes everything up to the last "book/", and the second
                    // removes "/?" and everything after it; for example
                    // "/conferences/book/77/?delete" becomes "77".
                    idPrenotazione = idPrenotazione.replaceAll(".*book/", "").replaceAll("/\\?.*", "");
                } else {
                    // Colloquio Vecchio, senza link di prenotazione
                    idPrenotazione = VECCHIO_COLLOQUIO;
                }

                // The id goes in the first Slot argument, the position getColloqui uses for the
                // slot time, and the label joins professor and date with SEPARATOR so callers can
                // split them apart again; rows without a link carry VECCHIO_COLLOQUIO as their id.
                colloquios.add(dummy.new Slot(idPrenotazione,
                        professore + SEPARATOR + dataColloquio,
                        Colloquio.StatoSlot.USOINTERNO_PRENOTATO));
            }
            return colloquios.toArray(new Colloquio.Slot[]{});

        } catch (IOException e) {
            Log.e("getColloquiPrenotati", "IOException: Error while looking for colloqui: ", e);
        } catch (NullPointerException e) {
            Log.e("getColloquiPrenotati", "Unable to find a table or a row: ", e);
        } catch (IllegalArgumentException e) {
            Log.e("getColloquiPrenotati", "Cookies could be null...", e);
        } catch (RuntimeException e) {
            Log.e("getColloquiPrenotati", "Something goes wrong: RuntimeException", e);
        }
        // Reached after network, null-pointer, argument or other runtime failures; an empty result
        // from a missing table was returned earlier.
        return null;
    }

    /**
     * Enum contenente il tipo di prenotazioni
     */
    public enum ColloquioAction {
        /**
         * Chooses whether prenotaColloquio adds the delete flag to the booking URL and which
         * confirmation heading counts as success.
         */
        PRENOTA, ELIMINA
    }

    /**
     * Gestisce la selezione e il salvataggio degli studenti
     */
    public interface SelectStudentInterface {
        /**
         * Restituisce il codice identificativo dello studente selezionato
         *
         * @return String StudentsCode
         */
        String getSelectedStudent();

        /**
         * Riempie il database con gli studenti
         *
         * @param data ArrayList<String[]> riempito con {code, nome del sottoscritto}
         */
        void saveDB(ArrayList<String[]> data);
    }

}
