/*
 * Stand-in for the hosts the app talks to, none of which can be reached here: the school's
 * register portal (https://portal.example), the school site (https://www.galileicrema.gov.it and
 * https://www.galileicrema.edu.it) and ACRA's crash-report receiver
 * (https://crashreports.example/logreceiver.php). It serves them all from this machine, HTTPS on
 * 127.0.0.1:443 with the certificate in stubs/standin.p12, rendering its pages from a plain data
 * file (see stubs/sample-portal.txt for the format).
 *
 * Run alone: java stubs/portal/standin/PortalStandIn.java stubs/sample-portal.txt
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalStandIn {

    private static final DateTimeFormatter DASHED = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter SLASHED = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private static final class Account {
        String password;
        List<String> students;
    }

    private static final class Conference {
        LocalDate date;
        String range, teacher, info;
        List<Slot> slots = new ArrayList<>();
    }

    private static final class Slot {
        String id, label, state; // state: free, disabled, taken, or the code of the student who booked it
        Conference conference;
    }

    /** A session: the account's username and the student its pages answer for. */
    private static final class Session {
        String username, student;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> names = new HashMap<>();
    /** "kind student" to that student's rows of that kind, in file order. */
    private final Map<String, List<String[]>> rows = new HashMap<>();
    private final Map<String, Slot> slots = new LinkedHashMap<>();
    private final List<Conference> conferences = new ArrayList<>();
    private final List<String[]> circulars = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<String> csrfTokens = new ArrayList<>();
    private final List<String> crashReports = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private HttpsServer https;

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]));
        System.out.println("Stand-in serving " + args[0] + " on 127.0.0.1:443");
    }

    /** Loads the data file and serves it; the certificate is read from stubs/ beside this file's folder. */
    public static PortalStandIn start(Path data) throws Exception {
        PortalStandIn standIn = new PortalStandIn();
        standIn.load(data);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(stubs().resolve("standin.p12"))) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        standIn.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        standIn.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        standIn.https.createContext("/", standIn::handleHttps);
        standIn.https.start();
        return standIn;
    }

    public static Path stubs() {
        Path here = Paths.get("stubs");
        return Files.isDirectory(here) ? here : Paths.get("..", "stubs");
    }

    public void stop() {
        https.stop(0);
    }

    /** The bodies of the crash reports received so far. */
    public List<String> crashReports() {
        return crashReports;
    }

    // ------------------------------------------------------------------ data file

    private void load(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "account": {
                    Account account = new Account();
                    account.password = f[2];
                    account.students = Arrays.asList(f[3].split(","));
                    accounts.put(f[1], account);
                    break;
                }
                case "student":
                    names.put(f[1], f[2]);
                    break;
                case "conference": {
                    Conference c = new Conference();
                    c.date = date(f[2]);
                    c.range = f[3];
                    c.teacher = f[4];
                    c.info = f[5];
                    conferences.add(c);
                    break;
                }
                case "slot": {
                    Slot s = new Slot();
                    s.conference = conferences.get(conferences.size() - 1);
                    s.id = f[1];
                    s.label = f[2];
                    s.state = f[3];
                    s.conference.slots.add(s);
                    slots.put(s.id, s);
                    break;
                }
                case "circular":
                    circulars.add(Arrays.copyOfRange(f, 1, f.length));
                    break;
                default:
                    rows.computeIfAbsent(f[0] + " " + f[1], k -> new ArrayList<>()).add(Arrays.copyOfRange(f, 2, f.length));
            }
        }
    }

    /** A date written as dd-MM-yyyy, today, today+N or today-N. */
    static LocalDate date(String text) {
        if (text.startsWith("today")) {
            String offset = text.substring(5);
            return LocalDate.now().plusDays(offset.isEmpty() ? 0 : Integer.parseInt(offset.replace("+", "")));
        }
        return LocalDate.parse(text, DASHED);
    }

    private List<String[]> rows(String kind, String student) {
        return rows.getOrDefault(kind + " " + student, Collections.emptyList());
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void crashReceiver(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (exchange.getRequestURI().getPath().equals("/logreceiver.php") && exchange.getRequestMethod().equals("POST")) {
            crashReports.add(body);
            send(exchange, 200, "text/plain", "OK", null);
        } else {
            send(exchange, 404, "text/plain", "Not found", null);
        }
    }

    private void handleHttps(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":.*", "");
            if (host.equals("portal.example"))
                portal(exchange);
            else if (host.equals("crashreports.example"))
                crashReceiver(exchange);
            else
                site(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e), null);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body, String cookie) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        if (cookie != null)
            exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> cookies = new HashMap<>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2)
                    cookies.put(kv[0], kv[1]);
            }
        }
        return cookies;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private String token() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ the portal

    private synchronized void portal(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        Map<String, String> cookies = cookies(exchange);
        String sessionId = cookies.get("sessionid");
        Session session = sessionId == null ? null : sessions.get(sessionId);

        if (path.equals("/login/") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String csrf = form.get("csrfmiddlewaretoken");
            Account account = accounts.get(form.get("user"));
            if (csrf == null || !csrf.equals(cookies.get("csrftoken")) || !csrfTokens.remove(csrf)
                    || account == null || !account.password.equals(form.get("password"))) {
                loginForm(exchange);
                return;
            }
            Session fresh = new Session();
            fresh.username = form.get("user");
            fresh.student = account.students.get(0);
            String id = token();
            sessions.put(id, fresh);
            if (account.students.size() == 1) {
                send(exchange, 200, "text/html", page(fresh, ""), "sessionid=" + id);
            } else {
                StringBuilder choice = new StringBuilder("<h2>Scegli lo studente</h2>");
                for (String code : account.students)
                    choice.append("<a class=\"student_button\" href=\"/select-student/").append(code).append("/\">")
                            .append(esc(names.get(code))).append("</a>");
                send(exchange, 200, "text/html", "<html><body>" + choice + "</body></html>", "sessionid=" + id);
            }
            return;
        }
        if (session == null) {
            loginForm(exchange);
            return;
        }
        if (path.startsWith("/select-student/")) {
            String code = path.substring("/select-student/".length()).replace("/", "");
            if (!accounts.get(session.username).students.contains(code)) {
                send(exchange, 404, "text/html", "<html><body><h2>Studente non trovato</h2></body></html>", null);
                return;
            }
            session.student = code;
            send(exchange, 200, "text/html", page(session, ""), "sessionid=" + sessionId);
            return;
        }
        String content;
        switch (path) {
            case "/login/":
                content = "";
                break;
            case "/votes/":
                content = table(session.student, "vote");
                break;
            case "/absences/":
                content = table(session.student, "absence");
                break;
            case "/annotations/":
                content = table(session.student, "annotation");
                break;
            case "/tasks/":
                content = tasks(session.student);
                break;
            case "/agenda/":
                content = agenda(session.student);
                break;
            case "/conferences/":
                content = conferences(session.student, query);
                break;
            default:
                if (path.startsWith("/conferences/book/")) {
                    content = book(session.student, path.substring("/conferences/book/".length()).replace("/", ""),
                            "delete".equals(query));
                    break;
                }
                send(exchange, 404, "text/html", "<html><body>Pagina non trovata</body></html>", null);
                return;
        }
        send(exchange, 200, "text/html", page(session, content), null);
    }

    private void loginForm(HttpExchange exchange) throws IOException {
        String csrf = token();
        csrfTokens.add(csrf);
        send(exchange, 200, "text/html", "<html><body><form method=\"post\" action=\"/login/\">"
                + "<input type=\"hidden\" name=\"csrfmiddlewaretoken\" value=\"" + csrf + "\">"
                + "<input name=\"user\"><input type=\"password\" name=\"password\">"
                + "<input type=\"submit\" name=\"btnLogin\" value=\"Accedi\"></form></body></html>", "csrftoken=" + csrf);
    }

    private String page(Session session, String content) {
        return "<html><head><meta charset=\"utf-8\"><title>Registro elettronico</title></head><body>"
                + "<div id=\"student_name\">" + esc(names.get(session.student)) + "</div>" + content + "</body></html>";
    }

    /** Rows of plain cells; the first cell is a date, printed dd-MM-yyyy (absences dd/MM/yyyy). */
    private String table(String student, String kind) {
        StringBuilder html = new StringBuilder("<table class=\"result_table\"><thead><tr><th>Data</th></tr></thead><tbody>");
        for (String[] row : rows(kind, student)) {
            html.append("<tr>");
            for (int i = 0; i < row.length; i++) {
                String cell = i == 0 ? date(row[0]).format(kind.equals("absence") ? SLASHED : DASHED) : row[i];
                html.append("<td>").append(esc(cell)).append("</td>");
            }
            html.append("</tr>");
        }
        return html.append("</tbody></table>").toString();
    }

    private String tasks(String student) {
        StringBuilder html = new StringBuilder("<table class=\"result_table\"><tbody>");
        for (String[] row : rows("task", student)) {
            html.append("<tr><td>").append(date(row[0]).format(DASHED)).append("</td><td>").append(esc(row[1]));
            if (row.length > 2) // a task written without its subject has no br in its cell
                html.append("<br>Materia: ").append(esc(row[2]));
            html.append("</td></tr>");
        }
        return html.append("</tbody></table>").toString();
    }

    /** One day_description cell per date, its events split by br. */
    private String agenda(String student) {
        Map<LocalDate, List<String>> days = new TreeMap<>();
        for (String[] row : rows("event", student))
            days.computeIfAbsent(date(row[0]), d -> new ArrayList<>()).add(date(row[0]).format(DASHED) + " - " + esc(row[1]));
        StringBuilder html = new StringBuilder("<table class=\"annual_calendar_table\"><tr>");
        for (List<String> events : days.values())
            html.append("<td class=\"day_description\">").append(String.join("<br>", events)).append("</td>");
        return html.append("</tr></table>").toString();
    }

    // ------------------------------------------------------------------ meetings

    private String conferences(String student, String query) {
        LocalDate day = query != null && query.startsWith("d=") ? LocalDate.parse(query.substring(2)) : LocalDate.now();
        LocalDate monday = day.with(DayOfWeek.MONDAY);
        StringBuilder html = new StringBuilder();
        html.append("<a class=\"week_navigation\" href=\"/conferences/?d=").append(monday.minusWeeks(1)).append("\">&lt;&lt; Indietro</a>");
        html.append("<a class=\"week_navigation\" href=\"/conferences/?d=").append(monday.plusWeeks(1)).append("\">Avanti &gt;&gt;</a>");
        html.append("<table class=\"week_calendar_table\"><thead><tr>");
        for (int i = 0; i < 7; i++) {
            LocalDate d = monday.plusDays(i);
            html.append("<th>").append(d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ITALY)).append(' ')
                    .append(d.format(SLASHED)).append("</th>");
        }
        html.append("</tr></thead><tbody class=\"hours\"></tbody><tbody><tr>");
        for (int i = 0; i < 7; i++) {
            html.append("<td>");
            for (Conference c : conferences) {
                if (c.date.equals(monday.plusDays(i)))
                    html.append(box(c, student));
            }
            html.append("</td>");
        }
        html.append("</tr></tbody></table>");

        StringBuilder booked = new StringBuilder();
        for (Slot s : slots.values()) {
            if (!s.state.equals(student))
                continue;
            booked.append("<tr><td>").append(esc(s.conference.teacher)).append("</td><td>")
                    .append(s.conference.date.format(SLASHED)).append(' ').append(esc(s.label)).append("</td><td>");
            if (!s.conference.date.isBefore(LocalDate.now()))
                booked.append("<a href=\"/conferences/book/").append(s.id).append("/?delete\">Elimina</a>");
            booked.append("</td></tr>");
        }
        if (booked.length() > 0)
            html.append("<table class=\"result_table\"><tbody>").append(booked).append("</tbody></table>");
        return html.toString();
    }

    private static String box(Conference c, String student) {
        StringBuilder html = new StringBuilder("<div class=\"conference_box\"><div>").append(esc(c.info))
                .append("</div><div>").append(esc(c.range)).append("</div><div>").append(esc(c.teacher)).append("</div>");
        for (Slot s : c.slots) {
            html.append("<img class=\"slot").append(s.state.equals("free") ? " enabled_slot" : "").append(" slot_").append(s.id).append('"');
            if (!s.state.equals("disabled"))
                html.append(" qtip-content=\"").append(esc(s.label)).append('"');
            String image = s.state.equals("free") ? "free" : s.state.equals("disabled") ? "off"
                    : s.state.equals(student) ? "user" : "busy";
            html.append(" src=\"/img/slot_").append(image).append(".png\">");
        }
        return html.append("</div>").toString();
    }

    private String book(String student, String id, boolean delete) {
        Slot s = slots.get(id);
        if (s != null && delete && s.state.equals(student) && !s.conference.date.isBefore(LocalDate.now())) {
            s.state = "free";
            return "<h2>Il colloquio è stato eliminato correttamente</h2>";
        }
        if (s != null && !delete && s.state.equals("free")) {
            s.state = student;
            return "<h2>Il colloquio è stato prenotato correttamente</h2>";
        }
        return "<h2>Operazione non consentita</h2>";
    }

    // ------------------------------------------------------------------ the school site

    private synchronized void site(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/documenti/comunicazioni/comunicazione.xml")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><entry>");
            String[] tags = {"NProtocollo", "Annosc", "Titolo", "Collegamento", "Oggetto", "chi", "Data"};
            for (String[] c : circulars) {
                xml.append("<QComunicazioni>");
                for (int i = 0; i < tags.length; i++)
                    xml.append('<').append(tags[i]).append('>').append(esc(c[i])).append("</").append(tags[i]).append('>');
                xml.append("</QComunicazioni>");
            }
            send(exchange, 200, "text/xml", xml.append("</entry>").toString(), null);
        } else if (path.equals("/documenti/comunicazioni/comunicazioneN.xml")) {
            send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><QComunicazioni><N>"
                    + circulars.size() + "</N></QComunicazioni>", null);
        } else {
            send(exchange, 404, "text/plain", "Not found", null);
        }
    }
}
