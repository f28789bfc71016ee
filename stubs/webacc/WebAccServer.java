/*
 * A stand-in for the WebAccess mail server that the app talks to, for running and testing the app
 * where the real server can't be had. It is not that server: it answers only the requests the
 * app makes, with pages shaped the way the app's own page scanners read them (GetContext,
 * NetworkUtilities, SubString, LiteActivity, GetCalendars, MailitemView, AttachmentViewer,
 * EmbeddedImageProcessor), and computes every page from a small store read from a text file
 * (see sample.txt). State changes live in memory for the server's run.
 *
 *   java stubs/webacc/WebAccServer.java --port 8088 --data stubs/webacc/sample.txt --version 18.2.0
 *
 * Other options: --https KEYSTORE.p12 --keystore-pass PASS (TLS), --basic-auth (401 until an
 * Authorization header comes), --redirect 302:URL | meta:URL | form:PATH | ics | siteminder (what
 * the request to /gw/webacc answers; a URL may be a path on this server), --nam (an
 * access-manager sign-in front, /nidp/...).
 * Servers 14.x and 18.x get the newer page style, 8.x and 12.x the older one.
 */
package webacc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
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
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebAccServer {

    // ---------------------------------------------------------------- the store

    static class User {
        String id, password, name;
    }

    static class Calendar {
        String id, color, name;
        boolean included;
    }

    static class Attachment {
        String name, type;
        byte[] data;
    }

    /** A message (kind "mail") or a calendar item (appointment, task, note). */
    static class Item {
        String kind, id, calendarId, subject = "", from = "", location, childId, body, html;
        String folder = "mailbox", previousFolder;
        List<String> to = new ArrayList<>(), cc = new ArrayList<>();
        List<Attachment> attachments = new ArrayList<>();
        LocalDateTime date = LocalDateTime.now();
        int minutes = 60;
        boolean read = true, replied, forwarded, accepted = true, completed;

        String drn() {
            return id + ".1@1";
        }
    }

    static class Session {
        String user;
        boolean loggedIn;
        int offset;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Calendar> calendars = new LinkedHashMap<>();
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> namSessions = new ConcurrentHashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private boolean verbose;

    private final String version;
    private final boolean basicAuth, nam;
    private final String redirect;
    private final HttpServer server;
    private final String scheme;
    /** The path of the request being answered, which the page's links use. */
    private String path = MAIN_PATH;

    private static final String MAIN_PATH = "/gw/webacc";
    private static final DateTimeFormatter LIST_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy h:mm a", Locale.US);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
    private static final DateTimeFormatter LONG_DAY = DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US);

    public static void main(String[] args) throws Exception {
        WebAccServer s = start(args);
        s.verbose = true;
        System.out.println("WebAccess stand-in " + s.version + " at " + s.url());
    }

    /** Starts a server with the command line's options; --port 0 takes a free port. */
    public static WebAccServer start(String... args) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            String name = args[i].substring(2);
            boolean flag = name.equals("basic-auth") || name.equals("nam");
            o.put(name, flag ? "true" : args[++i]);
        }
        return new WebAccServer(o);
    }

    private WebAccServer(Map<String, String> o) throws Exception {
        version = o.getOrDefault("version", "18.2.0");
        basicAuth = o.containsKey("basic-auth");
        nam = o.containsKey("nam");
        redirect = o.get("redirect");
        load(Paths.get(o.getOrDefault("data", "stubs/webacc/sample.txt")));

        InetSocketAddress address = new InetSocketAddress("127.0.0.1", Integer.parseInt(o.getOrDefault("port", "8088")));
        if (o.containsKey("https")) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            char[] password = o.getOrDefault("keystore-pass", "changeit").toCharArray();
            try (InputStream in = new FileInputStream(o.get("https"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
            scheme = "https";
        } else {
            server = HttpServer.create(address, 0);
            scheme = "http";
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "webacc");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public String url() {
        return base() + MAIN_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets every session, as the real server does when they time out. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** What was asked, one entry a request: "METHOD path action,action". */
    public List<String> log() {
        return log;
    }

    public synchronized String folderOf(String id) {
        return items.get(id).folder;
    }

    public synchronized boolean isRead(String id) {
        return items.get(id).read;
    }

    public synchronized boolean isIncluded(String calendarId) {
        return calendars.get(calendarId).included;
    }

    // ---------------------------------------------------------------- loading

    /**
     * Lines: "user ID PASSWORD NAME", "calendar ID included|excluded COLOR NAME", and blocks that
     * start with "mail ID", "appointment ID CALENDAR", "task ID CALENDAR" or "note ID CALENDAR" and
     * end with "end". Dates are "today", "today+N", "today-N" or yyyy-MM-dd, with an optional HH:mm.
     */
    private void load(Path file) throws IOException {
        Item item = null;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] w = line.split("\\s+", 2);
            String rest = w.length > 1 ? w[1] : "";
            if (item == null) {
                String[] p = line.split("\\s+");
                switch (p[0]) {
                    case "user": {
                        String[] fields = line.split("\\s+", 4);
                        User u = new User();
                        u.id = fields[1];
                        u.password = fields[2];
                        u.name = fields.length > 3 ? fields[3] : u.id;
                        users.put(u.id, u);
                        break;
                    }
                    case "calendar": {
                        Calendar c = new Calendar();
                        c.id = p[1];
                        c.included = p[2].equals("included");
                        c.color = p[3];
                        c.name = line.split("\\s+", 5)[4];
                        calendars.put(c.id, c);
                        break;
                    }
                    default:
                        item = new Item();
                        item.kind = p[0];
                        item.id = p[1];
                        item.calendarId = p.length > 2 ? p[2] : null;
                        if (!item.kind.equals("mail")) {
                            item.folder = "calendar";
                        }
                }
                continue;
            }
            switch (w[0]) {
                case "end":
                    items.put(item.id, item);
                    item = null;
                    break;
                case "from": item.from = rest; break;
                case "to": item.to.add(rest); break;
                case "cc": item.cc.add(rest); break;
                case "subject": item.subject = rest; break;
                case "location": item.location = rest; break;
                case "minutes": item.minutes = Integer.parseInt(rest); break;
                case "folder": item.folder = rest; break;
                case "child": item.childId = rest; break;
                case "body": item.body = rest.replace("|", "\n"); break;
                case "html": item.html = rest; break;
                case "unread": item.read = false; break;
                case "replied": item.replied = true; break;
                case "forwarded": item.forwarded = true; break;
                case "tentative": item.accepted = false; break;
                case "completed": item.completed = true; break;
                case "date": item.date = parseDate(rest); break;
                case "attach": {
                    String[] a = rest.split("\\s+", 3);
                    Attachment att = new Attachment();
                    att.name = a[0];
                    att.type = a[1];
                    att.data = Files.readAllBytes(file.resolveSibling(a[2]));
                    item.attachments.add(att);
                    break;
                }
                default:
                    throw new IOException("unknown line in " + file + ": " + raw);
            }
        }
    }

    private static LocalDateTime parseDate(String text) {
        String[] p = text.split("\\s+");
        LocalDate day;
        if (p[0].startsWith("today")) {
            day = LocalDate.now();
            if (p[0].length() > 5) {
                day = day.plusDays(Integer.parseInt(p[0].substring(5).replace("+", "")));
            }
        } else {
            day = LocalDate.parse(p[0]);
        }
        return day.atTime(p.length > 1 ? LocalTime.parse(p[1]) : LocalTime.of(9, 0));
    }

    // ---------------------------------------------------------------- requests

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            List<String[]> params = params(ex);
            String cookie = cookie(ex, "NAMSESSION");
            log.add(ex.getRequestMethod() + " " + path + " " + String.join(",", all(params, "action")));
            if (verbose) {
                System.out.println(log.get(log.size() - 1));
            }

            if (basicAuth && !authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"WebAccess\"");
                send(ex, 401, "text/html", page("<p>Authorization required</p>"));
                return;
            }
            if (path.startsWith("/nidp/") && nam) {
                nidp(ex, path, params, cookie);
                return;
            }
            if (!path.endsWith("webacc")) {
                send(ex, 404, "text/html", page("<p>Not found</p>"));
                return;
            }
            if (nam && (cookie == null || !namSessions.containsKey(cookie))) {
                String target = ex.getRequestURI().toString();
                ex.getResponseHeaders().add("Location", base() + "/nidp/idff/sso?id=12&sid=0&target="
                        + java.net.URLEncoder.encode(base() + target, "UTF-8"));
                send(ex, 302, "text/html", page(""));
                return;
            }
            if (redirect != null && path.equals(MAIN_PATH) && redirect(ex)) {
                return;
            }
            webacc(ex, params, cookie);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/html", page("<p>" + esc(String.valueOf(e)) + "</p>"));
        }
    }

    private String base() {
        return scheme + "://127.0.0.1:" + server.getAddress().getPort();
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        User u = users.get(pair[0]);
        return u != null && pair.length == 2 && u.password.equals(pair[1]);
    }

    /** The fronts that send the login request elsewhere. Returns false where none applies. */
    private boolean redirect(HttpExchange ex) throws IOException {
        String mode = redirect.contains(":") ? redirect.substring(0, redirect.indexOf(':')) : redirect;
        String target = redirect.substring(mode.length() + (redirect.contains(":") ? 1 : 0));
        if (!mode.equals("form") && target.startsWith("/")) {
            target = base() + target;
        }
        switch (mode) {
            case "302":
                ex.getResponseHeaders().add("Location", target);
                send(ex, 302, "text/html", page(""));
                return true;
            case "ics":
                ex.getResponseHeaders().add("Location", base() + "/ICSLogin/?https://127.0.0.1/gw/webacc");
                send(ex, 302, "text/html", page(""));
                return true;
            case "meta":
                send(ex, 200, "text/html", "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + target
                        + "\"></head><body></body></html>");
                return true;
            case "form":
                send(ex, 200, "text/html", "<html><body>\n<!-- START GROUPWISE WEBACCESS -->\n"
                        + "<!-- ========== GroupWise WebAccess Form ========== -->\n<FORM METHOD=\"POST\" ACTION=\""
                        + target + "\" NAME=\"loginForm\"></FORM>\n</body></html>");
                return true;
            case "siteminder":
                send(ex, 200, "text/html", page("<form method=post action=\"/siteminderagent/forms/login.fcc\">"
                        + "<input type=hidden name=smagentname value=\"webacc\"></form>"));
                return true;
            default:
                return false;
        }
    }

    /** The access-manager sign-in pages that GetContext walks. */
    private void nidp(HttpExchange ex, String path, List<String[]> params, String cookie) throws IOException {
        if (path.equals("/nidp/app/logout")) {
            if (cookie != null) {
                namSessions.remove(cookie);
            }
            send(ex, 200, "text/html", page("<p>Logged out</p>"));
        } else if (ex.getRequestMethod().equals("POST")) {
            User u = users.get(first(params, "Ecom_User_ID"));
            if (u == null || !u.password.equals(first(params, "Ecom_Password"))) {
                send(ex, 200, "text/html", page("<div class=\"instructions\">Login failed, please try again.</div>"
                        + "<form method=post><input name=\"Ecom_User_ID\"><input type=password name=\"Ecom_Password\"></form>"));
                return;
            }
            String token = UUID.randomUUID().toString();
            namSessions.put(token, u.id);
            ex.getResponseHeaders().add("Set-Cookie", "NAMSESSION=" + token + "; Path=/");
            send(ex, 200, "text/html", page("<p>Signed in as " + esc(u.name) + "</p><form><input type=hidden name=\"logout\" value=\""
                    + base() + "/nidp/idff/sso?logout=1\"></form>"));
        } else {
            String id = first(params, "id") == null ? "12" : first(params, "id");
            send(ex, 200, "text/html", page("<iframe src=\"/nidp/jsp/content.jsp?sid=0&id=" + id + "&option=credential\" "
                    + "width=\"100%\" height=\"400\"></iframe>"));
        }
    }

    private synchronized void webacc(HttpExchange ex, List<String[]> params, String cookie) throws IOException {
        path = ex.getRequestURI().getPath();
        List<String> actions = all(params, "action");
        String merge = first(params, "merge");
        String ctx = first(params, "User.context");

        if (actions.contains("User.Login")) {
            Session pending = sessions.get(ctx);
            User u = users.get(first(params, "User.id"));
            if (pending == null || u == null || !u.password.equals(first(params, "User.password"))) {
                send(ex, 200, "text/html", loginPage("Invalid user ID or password."));
                return;
            }
            pending.user = u.id;
            pending.loggedIn = true;
            send(ex, 200, "text/html", "about".equals(merge) ? aboutPage() : mailboxPage(ctx, pending, 25));
            return;
        }
        Session s = ctx == null ? null : sessions.get(ctx);
        if (s == null && ctx == null && nam) {
            // the access manager has signed the user in: hand out a context that is logged in
            ctx = newContext();
            s = sessions.get(ctx);
            s.user = namSessions.get(cookie);
            s.loggedIn = true;
            send(ex, 200, "text/html", mailboxPage(ctx, s, 25));
            return;
        }
        if (s == null || !s.loggedIn) {
            send(ex, 200, "text/html", loginPage(null));
            return;
        }
        if (actions.contains("User.Logout")) {
            sessions.remove(ctx);
            send(ex, 200, "text/html", loginPage(null));
            return;
        }
        if ("about".equals(merge)) {
            send(ex, 200, "text/html", aboutPage());
            return;
        }

        String drn = first(params, "Item.drn");
        Item item = drn == null ? null : items.get(drn.substring(0, drn.indexOf('.') < 0 ? drn.length() : drn.indexOf('.')));
        String html = null;
        for (String action : actions) {
            switch (action) {
                case "Timezone.Update":
                    html = "{\"error\":\"\"}";
                    break;
                case "Calendar.Include":
                    Calendar c = calendars.get(first(params, "Folder.id"));
                    if (c == null) {
                        html = errorPage("The calendar could not be found.");
                    } else {
                        c.included = "true".equals(first(params, "Folder.included"));
                    }
                    break;
                case "Calendar.GetCalendars":
                    html = calendarsJson();
                    break;
                case "VMLFolder.Open":
                case "Folder.Open":
                    if ("Folder.queryNext".equals(first(params, "Folder.queryType"))) {
                        s.offset += count(params);
                    } else {
                        s.offset = 0;
                    }
                    html = mailboxPage(ctx, s, count(params));
                    break;
                case "Calendar.Search":
                case "Calendar.SearchEx":
                    html = calendarPage(ctx, params);
                    break;
                case "Item.Read":
                case "Item.ReadChild":
                    if (item == null) {
                        html = errorPage("The item could not be found.");
                    } else {
                        item.read = true;
                        html = "itemopts".equals(merge) ? optionsPage(ctx, item) : itemPage(ctx, item);
                    }
                    break;
                case "Item.Action":
                    html = item == null ? errorPage("The item could not be found.") : itemAction(ctx, s, params, item);
                    break;
                case "Attachment.View":
                case "Attachment.Save":
                    if (item == null) {
                        html = errorPage("The item could not be found.");
                        break;
                    }
                    attachment(ex, ctx, item, first(params, "Item.Attachment.id"), action.equals("Attachment.Save"));
                    return;
                default:
                    html = errorPage("Unknown action " + action);
            }
        }
        send(ex, 200, "text/html", html != null ? html : mailboxPage(ctx, s, 25));
    }

    private String itemAction(String ctx, Session s, List<String[]> params, Item item) {
        if (has(params, "Item.Delete")) {
            item.previousFolder = item.folder;
            item.folder = "trash";
        } else if (has(params, "Item.Purge")) {
            items.remove(item.id);
        } else if (has(params, "Item.Undelete")) {
            item.folder = item.previousFolder != null ? item.previousFolder : "mailbox";
        } else if (has(params, "Item.Accept")) {
            item.accepted = true;
        } else if (has(params, "Item.Decline")) {
            item.previousFolder = item.folder;
            item.folder = "trash";
        } else if (has(params, "Item.Complete")) {
            item.completed = true;
        } else if (has(params, "Item.ReadLater")) {
            item.read = false;
        } else if (has(params, "Item.Move")) {
            item.folder = first(params, "Folder.id");
        } else if (has(params, "Item.Properties")) {
            return page("<TABLE><TR><TD>Subject</TD><TD>" + esc(item.subject) + "</TD></TR><TR><TD>From</TD><TD>"
                    + esc(item.from) + "</TD></TR><TR><TD>Created</TD><TD>" + LIST_DATE.format(item.date)
                    + "</TD></TR><TR><TD>Status</TD><TD>" + (item.read ? "Opened" : "Delivered") + "</TD></TR></TABLE>");
        }
        return mailboxPage(ctx, s, 25);
    }

    private void attachment(HttpExchange ex, String ctx, Item item, String id, boolean save) throws IOException {
        if ("body".equals(id)) {
            send(ex, 200, "text/html", "<html><body>" + bodyHtml(ctx, item) + "</body></html>");
            return;
        }
        int index = id == null ? -1 : Integer.parseInt(id) - 1;
        if (index < 0 || index >= item.attachments.size()) {
            send(ex, 200, "text/html", errorPage("The attachment could not be found."));
            return;
        }
        Attachment a = item.attachments.get(index);
        if (save || a.type.startsWith("image/")) {
            if (save) {
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + a.name + "\"");
            }
            send(ex, 200, a.type, a.data);
        } else if (a.type.equals("text/html")) {
            send(ex, 200, "text/html", withImageLinks(ctx, item, new String(a.data, StandardCharsets.UTF_8)));
        } else if (a.type.startsWith("text/")) {
            send(ex, 200, "text/html", page("<pre>" + esc(new String(a.data, StandardCharsets.UTF_8)) + "</pre>"));
        } else {
            send(ex, 200, "text/html", page("<p>" + esc(a.name) + " (" + size(a) + ") has no preview.</p>"));
        }
    }

    // ---------------------------------------------------------------- pages

    private boolean newerStyle() {
        return version.startsWith("14") || version.startsWith("18");
    }

    private String newContext() {
        String ctx = Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()), 36);
        sessions.put(ctx, new Session());
        return ctx;
    }

    private String loginPage(String error) {
        String ctx = newContext();
        return "<html><head><title>WebAccess</title>\n<!-- TITLE>GroupWise WebAccess Login</TITLE -->\n</head><body>\n"
                + (error == null ? "" : "<div class=\"error\">\n" + esc(error) + "\n</div>\n<script>alert( '"
                + error.replace("'", "\\'") + "' );</script>\n")
                + "<form name=\"loginForm\" method=\"post\" action=\"" + path + "\">\n"
                + "<input type=\"hidden\" name=\"User.context\" value=\"" + ctx + "\">\n"
                + "<input type=\"hidden\" name=\"action\" value=\"User.Login\">\n"
                + "<input type=\"text\" name=\"User.id\"> <input type=\"password\" name=\"User.password\">\n"
                + "</form></body></html>";
    }

    private String aboutPage() {
        return page("<table><tr><td>WebAccess</td><td>" + version + " "
                + DateTimeFormatter.BASIC_ISO_DATE.format(LocalDate.now()) + " (WebAccessServlet.class)</td></tr></table>");
    }

    private String errorPage(String message) {
        return page("<div class=\"error\">\n" + esc(message) + "\n</div>\n<script>alert( '"
                + message.replace("'", "\\'") + "' );</script>");
    }

    private String link(String ctx, String query) {
        return path + "?User.context=" + ctx + "&" + query;
    }

    private int count(List<String[]> params) {
        String c = first(params, "Folder.queryCount");
        return c == null ? 25 : Integer.parseInt(c);
    }

    private List<Item> mailbox() {
        List<Item> list = new ArrayList<>();
        for (Item i : items.values()) {
            if (i.kind.equals("mail") && i.folder.equals("mailbox")) {
                list.add(i);
            }
        }
        list.sort(Comparator.comparing((Item i) -> i.date).reversed());
        return list;
    }

    private String mailboxPage(String ctx, Session s, int count) {
        List<Item> all = mailbox();
        List<Item> page = all.subList(Math.min(s.offset, all.size()), Math.min(s.offset + count, all.size()));
        boolean more = s.offset + count < all.size();
        StringBuilder b = new StringBuilder("<html><body>\n");
        b.append(newerStyle() ? "<div class=\"header\">" : "<TABLE><TR><TD>").append("<STRONG>Mailbox<BR></STRONG>")
                .append(newerStyle() ? "</div>\n" : "<SMALL>" + all.size() + " items</SMALL></TD></TR></TABLE>\n");
        b.append("<FORM name=\"list\" method=\"post\" action=\"").append(path).append("\">\n")
                .append("<input type=\"hidden\" name=\"User.context\" value=\"").append(ctx).append("\">\n<TABLE>\n");
        for (Item i : page) {
            String icons = icons(i);
            String href = link(ctx, "action=Item.Read&Item.drn=" + enc(i.drn()) + "&merge=msgitem");
            if (newerStyle()) {
                b.append("<tr><td><input type=\"checkbox\" name=\"Item.drn\" value=\"").append(i.drn())
                        .append("\"></td><td class=\"iconStyle\">&nbsp;</td><td>").append(icons.isEmpty() ? "&nbsp;" : icons)
                        .append("</td><td><a ").append(i.read ? "" : "class=\"Unread\" ").append("href=\"").append(href)
                        .append("\">").append(esc(i.subject)).append("</a><br>").append(LIST_DATE.format(i.date))
                        .append("&nbsp;&nbsp;").append(esc(name(i.from))).append("</td></tr>\n");
            } else {
                b.append("<TR><TD valign=baseline><INPUT type=\"checkbox\" name=\"Item.drn\" value=\"").append(i.drn())
                        .append("\"></TD><TD valign=baseline>&nbsp;</TD><TD valign=baseline>")
                        .append(icons.isEmpty() ? "&nbsp;" : icons).append("</TD><TD><A HREF=\"").append(href).append("\">")
                        .append(i.read ? "" : "<B>").append(esc(i.subject)).append(i.read ? "" : "</B>")
                        .append("</A><BR><SMALL>").append(LIST_DATE.format(i.date).replace(" ", "&nbsp;"))
                        .append("</SMALL> <NOBR>").append(esc(name(i.from))).append("</NOBR></TD></TR>\n");
            }
        }
        b.append("</TABLE>\n</FORM>");
        if (more) {
            b.append("<FORM name=\"next\" method=\"post\" action=\"").append(path).append("\">")
                    .append("<INPUT type=\"hidden\" name=\"Folder.queryType\" value=\"Folder.queryNext\">")
                    .append("<INPUT type=\"submit\" name=\"Folder.Next\" value=\"Display Next\"></FORM>");
        }
        return b.append("\n</body></html>").toString();
    }

    private String icons(Item i) {
        String img = "<IMG SRC=\"" + path + "?View.Filename=images/";
        String status = i.replied && i.forwarded ? "msgactfr.gif" : i.forwarded ? "msgactf.gif" : i.replied ? "msgactr.gif" : null;
        String icons = status == null ? "" : img + status + "\" ALIGN=\"BASELINE\" >";
        return icons + (i.attachments.isEmpty() ? "" : img + "pprclip.gif\" ALIGN=\"BASELINE\" >");
    }

    /** The calendar items of included calendars in the asked range: the day, week or month. */
    private String calendarPage(String ctx, List<String[]> params) {
        String start = first(params, "Calendar.startDate");
        LocalDate from = start == null || start.isEmpty() ? LocalDate.now()
                : Instant.ofEpochMilli(Long.parseLong(start)).atOffset(ZoneOffset.UTC).toLocalDate();
        String duration = first(params, "Calendar.durationType");
        LocalDate to = "Week".equals(duration) ? from.plusWeeks(1) : "Month".equals(duration) ? from.plusMonths(1) : from.plusDays(1);

        Map<String, StringBuilder> sections = new LinkedHashMap<>();
        sections.put("appointment", new StringBuilder());
        sections.put("note", new StringBuilder());
        sections.put("task", new StringBuilder());
        List<Item> list = new ArrayList<>(items.values());
        list.sort(Comparator.comparing((Item i) -> i.date));
        for (Item i : list) {
            Calendar c = calendars.get(i.calendarId);
            LocalDate day = i.date.toLocalDate();
            if (i.kind.equals("mail") || c == null || !c.included || !i.folder.equals("calendar")
                    || day.isBefore(from) || !day.isBefore(to)) {
                continue;
            }
            sections.get(i.kind).append(calendarRows(ctx, i));
        }
        long stamp = from.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
        String[] titles = {"Appointments", "Notes", "Tasks"};
        StringBuilder b = new StringBuilder("<html><body>\n");
        int n = 0;
        if (newerStyle()) {
            b.append("<INPUT type=\"hidden\" name=\"Calendar.startDate\" value=\"").append(stamp).append("\">\n")
                    .append("<div class=\"header\">").append(LONG_DAY.format(from)).append("</div>\n")
                    .append("<table class=\"nav\"><tr><td>").append(duration == null ? "Day" : duration).append("</td></tr></table>\n")
                    .append("<table class=\"calendar\">\n");
            for (StringBuilder rows : sections.values()) {
                b.append(n == 0 ? "<tr class=\"calendarHeader\">" : "<tr>").append("<th align=left colspan=4>")
                        .append(titles[n++]).append("</th></tr>\n").append(rows);
            }
            b.append("</table>\n");
        } else {
            b.append("<FORM><INPUT type=\"hidden\" name=\"Url.queryDay\" value=\"").append(from.getDayOfMonth())
                    .append("\"><INPUT type=\"hidden\" name=\"Url.queryMonth\" value=\"").append(from.getMonthValue())
                    .append("\"><INPUT type=\"hidden\" name=\"Url.queryYear\" value=\"").append(from.getYear())
                    .append("\">\n<INPUT type=\"hidden\" name=\"Calendar.startDate\" value=\"").append(stamp).append("\"></FORM>\n")
                    .append("<TABLE><TR><TD><STRONG>").append(LONG_DAY.format(from)).append("</STRONG></TD></TR></TABLE>\n<TABLE>\n");
            for (StringBuilder rows : sections.values()) {
                if (n > 0) {
                    b.append("<TR><TD colspan=4>&nbsp;</TD></TR>\n");
                }
                b.append("<TR bgcolor=\"#d9d6cb\"><TD colspan=4><STRONG>").append(titles[n++]).append("</STRONG></TD></TR>\n").append(rows);
            }
            b.append("</TABLE>\n");
        }
        return b.append("</body></html>").toString();
    }

    /** Each calendar item is two rows: icon and title, then time (or date) and organizer. */
    private String calendarRows(String ctx, Item i) {
        String priority = i.read ? "re" : "un";
        String icon = i.kind.equals("appointment") ? "iapno" + priority : i.kind.equals("task") ? "itano" + priority : "inono" + priority;
        String href = link(ctx, "action=Item.Read&Item.drn=" + enc(i.drn()) + "&merge=msgitem");
        String when = i.kind.equals("appointment")
                ? TIME.format(i.date) + "\n-\n" + TIME.format(i.date.plusMinutes(i.minutes)) + "<br>" : DAY.format(i.date);
        String done = i.kind.equals("task") && i.completed ? "<IMG SRC=\"" + path + "?View.Filename=images/tadone.gif\" ALIGN=\"MIDDLE\" >" : "";
        String location = i.kind.equals("appointment") && i.location != null ? "(" + esc(i.location) + ")" : null;
        String subject = (i.accepted ? "" : "<I>") + esc(i.subject) + (i.accepted ? "" : "</I>");
        String images = path.substring(0, path.lastIndexOf('/')) + "/images/";
        if (newerStyle()) {
            return "<tr valign=\"top\"><td><img src=\"" + images + icon + ".gif\">" + done.toLowerCase()
                    + "</td><td><a " + (i.read ? "" : "class=\"Unread\" ") + "href=\"" + href + "\">" + subject + "</a>"
                    + (location == null ? "" : "<br>" + location) + "</td></tr>\n<tr><td colspan=2>" + when + "\n"
                    + esc(name(i.from)) + "</td></tr>\n";
        }
        return "<TR valign=top><TD><IMG SRC=\"" + images + icon + ".gif\" ALIGN=\"MIDDLE\" >" + done
                + "</TD><TD><A HREF=\"" + href + "\">" + (i.read ? "" : "<B>") + subject + (i.read ? "" : "</B>") + "</A>"
                + (location == null ? "" : "<BR><I>" + location + "</I>") + "</TD></TR>\n<TR><TD><SMALL>"
                + when.replace("\n-\n", " - ").replace("<br>", "") + "</SMALL></TD><TD><SMALL>" + esc(name(i.from)) + "</SMALL></TD></TR>\n";
    }

    private String calendarsJson() {
        StringBuilder b = new StringBuilder("{ \"multicals\" : [ ");
        String sep = "";
        for (Calendar c : calendars.values()) {
            b.append(sep).append("{ \"name\" : \"").append(c.name).append("\", \"id\" : \"").append(c.id)
                    .append("\", \"drn\" : \"").append(c.id).append(".cal@1\", \"included\" : ").append(c.included)
                    .append(", \"color\" : \"").append(c.color).append("\" }");
            sep = ", ";
        }
        return b.append(" ] }").toString();
    }

    private String replyLinks(String ctx, Item i) {
        List<String> all = new ArrayList<>();
        all.add(i.from);
        all.addAll(i.to);
        return "<a href=\"" + link(ctx, "action=Compose.Action&Url.Item.Reply=1&Url.Item.Reply.to=" + enc(address(i.from))
                + "&Item.drn=" + enc(i.drn()) + "&merge=send") + "\">Reply</a>\n<a href=\""
                + link(ctx, "action=Compose.Action&Url.Item.Reply=1&Url.Item.Reply.to=" + enc(addresses(all))
                + "&Url.Item.Reply.cc=" + enc(addresses(i.cc)) + "&Item.drn=" + enc(i.drn()) + "&merge=send") + "\">Reply to all</a>\n";
    }

    /** The links of what may be done to the item, as its kind and folder allow. */
    private String optionsPage(String ctx, Item i) {
        String act = link(ctx, "action=Item.Action&Item.drn=" + enc(i.drn()));
        StringBuilder b = new StringBuilder(replyLinks(ctx, i));
        b.append("<a href=\"").append(link(ctx, "action=Compose.Action&Url.Item.Forward=1&Item.drn=" + enc(i.drn()) + "&merge=send"))
                .append("\">Forward</a>\n");
        if (i.folder.equals("trash")) {
            b.append("<a href=\"").append(act).append("&Item.Undelete=1&merge=msglist\">Undelete</a>\n");
            b.append("<a href=\"").append(act).append("&Item.Purge=1&merge=msglist\">Purge</a>\n");
        } else {
            b.append("<a href=\"").append(act).append("&Item.Delete=1&merge=msglist\">Delete</a>\n");
            b.append("<a href=\"").append(act).append("&Item.Properties=1&merge=msgprops\">Properties</a>\n");
        }
        if (i.kind.equals("mail")) {
            b.append("<a href=\"").append(act).append("&Url.Item.Moved=1&merge=folders\">Move</a>\n");
            b.append("<a href=\"").append(act).append("&Item.ReadLater=1&merge=msglist\">Read later</a>\n");
        }
        if (i.kind.equals("appointment")) {
            b.append("<a href=\"").append(act).append("&Url.Item.Accept=1&merge=msglist\">Accept</a>\n");
            b.append("<a href=\"").append(act).append("&Url.Item.Decline=1&merge=msglist\">Decline</a>\n");
        }
        if (i.kind.equals("task") && !i.completed) {
            b.append("<a href=\"").append(act).append("&Url.Item.Complete=1&merge=msglist\">Complete</a>\n");
        }
        return page(b.toString());
    }

    /** The item: title, reply links, header rows, attachment rows, then the body. */
    private String itemPage(String ctx, Item i) {
        boolean newer = newerStyle();
        Map<String, String> header = new LinkedHashMap<>();
        header.put("From:", i.from);
        if (!i.to.isEmpty()) {
            header.put("To:", String.join(", ", i.to));
        }
        if (!i.cc.isEmpty()) {
            header.put("CC:", String.join(", ", i.cc));
        }
        header.put("Date:", LIST_DATE.format(i.date));
        if (i.location != null) {
            header.put("Place:", i.location);
        }
        StringBuilder b = new StringBuilder("<html><body>\n");
        b.append(newer ? "<div class=\"header\">" + esc(i.subject) + "</div>\n" : "<STRONG>" + esc(i.subject) + "</STRONG>\n");
        b.append("<TABLE><TR><TD><a href=\"").append(link(ctx, "merge=main")).append("\">Mailbox</a>\n")
                .append(replyLinks(ctx, i)).append("</TD></TR></TABLE>\n");
        if (newer) {
            b.append("<table class=\"outer\"><tr><td>\n<table class=\"header\">\n");
            for (Map.Entry<String, String> h : header.entrySet()) {
                b.append("<tr><td class=\"boldStyle\">").append(h.getKey()).append("&nbsp;</td><td class=\"value\">")
                        .append(esc(h.getValue())).append("</td></tr>\n");
            }
            b.append("</table>\n");
            if (!i.attachments.isEmpty() || i.childId != null) {
                b.append("<table class=\"attachments\">\n");
                for (int n = 0; n < i.attachments.size(); n++) {
                    Attachment a = i.attachments.get(n);
                    b.append("<tr class=\"columnHeading\"><td valign=\"top\">").append(esc(a.name)).append("&nbsp;(")
                            .append(size(a)).append(")</td><td><a href=\"").append(attachmentLink(ctx, i, n, "View"))
                            .append("\">View</a> <a href=\"").append(attachmentLink(ctx, i, n, "Save")).append("\">Save</a></td></tr>\n");
                }
                if (i.childId != null) {
                    b.append("<tr class=\"columnHeading\"><td valign=\"top\"><a href=\"").append(childLink(ctx, i))
                            .append("\"><img src=\"").append(path).append("?View.Filename=images/itm_mail.gif\">")
                            .append(esc(items.get(i.childId).subject)).append("</a></td></tr>\n");
                }
                b.append("</table>\n");
            }
            b.append("</td></tr></table>\n");
        } else {
            b.append("<TABLE>\n");
            for (Map.Entry<String, String> h : header.entrySet()) {
                b.append("<TR bgcolor=\"#f5f5ec\"><TD><FONT face=\"Arial\" size=-1><STRONG>").append(h.getKey())
                        .append("</STRONG></FONT></TD><TD><FONT face=\"Arial\" size=-1>").append(esc(h.getValue()))
                        .append("</FONT></TD></TR>\n");
            }
            for (int n = 0; n < i.attachments.size(); n++) {
                Attachment a = i.attachments.get(n);
                b.append("<TR bgcolor=\"#f5f5ec\"><TD colspan=2><FONT face=\"Arial\" size=-1>").append(esc(a.name))
                        .append("&nbsp;(").append(size(a)).append(")</FONT> <SMALL><A href=\"").append(attachmentLink(ctx, i, n, "View"))
                        .append("\">View</A> <A href=\"").append(attachmentLink(ctx, i, n, "Save")).append("\">Save</A></SMALL></TD></TR>\n");
            }
            if (i.childId != null) {
                b.append("<TR bgcolor=\"#f5f5ec\"><TD colspan=2><FONT face=\"Arial\" size=-1><A href=\"").append(childLink(ctx, i))
                        .append("\"><IMG src=\"").append(path).append("?View.Filename=images/itm_mail.gif\" border=0>")
                        .append(esc(items.get(i.childId).subject)).append("</A></FONT></TD></TR>\n");
            }
            b.append("</TABLE>\n");
        }
        if (i.html != null) {
            b.append("<iframe src=\"").append(link(ctx, "action=Attachment.View&Item.drn=" + enc(i.drn()) + "&Item.Attachment.id=body"))
                    .append("\" width=\"100%\"></iframe>\n");
        } else {
            String text = esc(i.body == null ? "" : i.body).replace("\n", "<BR>\n");
            b.append(newer ? "<table class=\"body\"><tr><td>" + text + "</td></tr></table>\n"
                    : "<TABLE><TR><TD><FONT face=\"Arial,Helvetica\" size=-1>" + text + "</FONT></TD></TR></TABLE>\n");
        }
        return b.append("</BODY></html>").toString();
    }

    private String attachmentLink(String ctx, Item i, int n, String what) {
        return link(ctx, "action=Attachment." + what + "&Item.drn=" + enc(i.drn()) + "&Item.Attachment.id=" + (n + 1));
    }

    private String childLink(String ctx, Item i) {
        return path + "?User.interface=simple&User.context=" + ctx + "&action=Item.ReadChild&Item.drn="
                + enc(items.get(i.childId).drn()) + "&Item.parentDrn=" + enc(i.drn()) + "&merge=msgitem";
    }

    private String bodyHtml(String ctx, Item i) {
        return i.html != null ? withImageLinks(ctx, i, i.html) : "<pre>" + esc(i.body == null ? "" : i.body) + "</pre>";
    }

    /** "{name}" in an HTML body stands for the item's attachment of that name: a relative link. */
    private String withImageLinks(String ctx, Item i, String html) {
        for (int n = 0; n < i.attachments.size(); n++) {
            html = html.replace("{" + i.attachments.get(n).name + "}",
                    "webacc?User.context=" + ctx + "&action=Attachment.View&Item.drn=" + enc(i.drn()) + "&Item.Attachment.id=" + (n + 1));
        }
        return html;
    }

    // ---------------------------------------------------------------- helpers

    private static String page(String body) {
        return "<html><body>\n" + body + "\n</body></html>";
    }

    private static String size(Attachment a) {
        return Math.max(1, (a.data.length + 1023) / 1024) + " KB";
    }

    /** "Bob Brown <bob@example.com>" gives "Bob Brown". */
    private static String name(String person) {
        int lt = person.indexOf('<');
        return lt > 0 ? person.substring(0, lt).trim() : person;
    }

    private static String address(String person) {
        int lt = person.indexOf('<');
        return lt >= 0 && person.endsWith(">") ? person.substring(lt + 1, person.length() - 1) : person;
    }

    private static String addresses(List<String> people) {
        List<String> list = new ArrayList<>();
        for (String p : people) {
            list.add(address(p));
        }
        return String.join(", ", list);
    }

    /** The server's escaping of values in links: "bob@x.com" gives "bob%40x%2ecom". */
    static String enc(String s) {
        StringBuilder b = new StringBuilder();
        for (byte c : s.getBytes(StandardCharsets.UTF_8)) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                b.append((char) c);
            } else if (c == ' ') {
                b.append('+');
            } else {
                b.append(String.format("%%%02x", c & 0xff));
            }
        }
        return b.toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("$", "&#36;");
    }

    private static List<String[]> params(HttpExchange ex) throws IOException {
        List<String[]> list = new ArrayList<>();
        addParams(list, ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equals("POST")) {
            addParams(list, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        return list;
    }

    private static void addParams(List<String[]> list, String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                // a value the client left unescaped stays as it came
            }
            list.add(new String[]{key, value});
        }
    }

    private static String first(List<String[]> params, String key) {
        for (String[] p : params) {
            if (p[0].equals(key)) {
                return p[1];
            }
        }
        return null;
    }

    private static boolean has(List<String[]> params, String key) {
        return first(params, key) != null;
    }

    private static List<String> all(List<String[]> params, String key) {
        List<String> values = new ArrayList<>();
        for (String[] p : params) {
            if (p[0].equals(key)) {
                values.add(p[1]);
            }
        }
        return values;
    }

    private static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv[0].equals(name) && kv.length == 2) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type.contains("charset") ? type : type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
