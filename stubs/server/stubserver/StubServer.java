/*
 * Serves an HTTP imitation of the app's back end on the JDK's built-in HttpServer: each request
 * goes to handle, which asks route for a Reply (null becomes a 404, an exception a 500 carrying
 * its text) and writes the reply's headers, content type and body. route sends POSTs for the
 * publish point, sign-in and QoS to their handlers and matches GET paths by regex or exact path,
 * and the feed handlers build XML, JSON or HTML text from the parsed data files. Sign-in state
 * lives only in the in-memory session map, keyed by the stv_session cookie token that signIn sets
 * and that subscriptions, sessionPoll and logout read back. Posted QoS events collect in a
 * synchronized list that /qos/received returns as one JSON array. Guides are computed from the
 * template rows for the requested day, and logos and programme images are generated PNGs that draw
 * the id's digits on a colour derived from the id's hash.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the Sport TV service's servers, on this machine: its feed servers (app config with
 * device redirects, lib config, channel list and details, guides, video categories and programme
 * details, images and web pages), its TV-provider sign-in service (provider list and logos,
 * provider info, a sign-in page that reports to the app's "AndroidFunction" bridge, session
 * cookie, subscriptions, session poll, logout), its publish-point service (stream URLs) and its
 * QoS collector. JDK only, localhost only.
 *
 * <p>Start: {@code java stubs/server/stubserver/StubServer.java} from the project root (or
 * {@code java -cp target/test-classes stubserver.StubServer} after {@code mvn test-compile}).
 * Port: system property {@code stub.port} (default 8765). Data files: {@code stubs/server/data}
 * relative to the working directory, or system property {@code stub.data}; they are read on every
 * request, and {@code @BASE@} in them stands for this server's base URL. Tests call
 * {@link #ensureStarted()}.
 */
public class StubServer {

    /** Session cookie set by the sign-in form. */
    public static final String SESSION_COOKIE = "stv_session";

    private static final DateTimeFormatter LOCAL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private static HttpServer sServer;

    private final Path mData;
    private final String mBase;
    /** Session token to the username it belongs to, and the provider it signed in with. */
    private final Map<String, String[]> mSessions = new ConcurrentHashMap<String, String[]>();
    private final List<String> mQosEvents = Collections.synchronizedList(new ArrayList<String>());

    private StubServer(Path data, int port) {
        mData = data;
        mBase = "http://localhost:" + port;
    }

    /**
     * Starts the server once per JVM on the port of {@code stub.port}, on daemon threads. When that
     * port was already bound by an earlier start in this JVM (also from another class loader), it
     * returns.
     */
    public static synchronized void ensureStarted() {
        if (sServer != null) {
            return;
        }
        final int port = port();
        final Object[] result = new Object[1];
        // The dispatcher thread inherits the daemon flag of the thread that starts it.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = start(port, true);
                } catch (IOException e) {
                    result[0] = e;
                }
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (result[0] instanceof HttpServer) {
            sServer = (HttpServer) result[0];
            System.setProperty("stub.started." + port, "true");
        } else if (!(result[0] instanceof BindException && System.getProperty("stub.started." + port) != null)) {
            throw new IllegalStateException("Stub server cannot start on port " + port, (Throwable) result[0]);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = port();
        start(port, false);
        System.out.println("Stub server at http://localhost:" + port + " (data: " + dataDir().toAbsolutePath() + ")");
    }

    private static int port() {
        return Integer.parseInt(System.getProperty("stub.port", "8765"));
    }

    private static Path dataDir() {
        return Paths.get(System.getProperty("stub.data", "stubs/server/data"));
    }

    private static HttpServer start(int port, final boolean daemon) throws IOException {
        final StubServer stub = new StubServer(dataDir(), port);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(daemon);
            return t;
        }));
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            Reply reply = route(ex);
            if (reply == null) {
                reply = Reply.text(404, "Not found: " + ex.getRequestURI());
            }
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                ex.getResponseHeaders().add(header.getKey(), header.getValue());
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(500, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        Matcher m;

        if ("POST".equals(method)) {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            switch (path) {
                case "/service/publishpoint":
                    return publishPoint(params(body));
                case "/signin":
                    return signIn(params(body));
                case "/qos":
                    return qos(ex, body, q);
                default:
                    return Reply.text(405, "Method not allowed");
            }
        }
        if (!"GET".equals(method)) {
            return Reply.text(405, "Method not allowed");
        }

        if ((m = Pattern.compile("/feeds/((?:lib)?config[\\w-]*)\\.xml").matcher(path)).matches()) {
            // The app config's olist sends listed device ids on to other config files.
            return dataFile(m.group(1) + ".xml", "text/xml; charset=utf-8");
        }
        if ((m = Pattern.compile("/feeds/epg/([^/]*)/(\\d{4})/(\\d{2})/(\\d{2})\\.json").matcher(path)).matches()) {
            return epg(m.group(1), date(m));
        }
        if ((m = Pattern.compile("/feeds/schedule/(\\d{4})/(\\d{2})/(\\d{2})\\.json").matcher(path)).matches()) {
            return schedule(LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
        }
        if ((m = Pattern.compile("/images/channels/([^/]+)_(on|off)\\.png").matcher(path)).matches()) {
            return channelLogo(m.group(1), "on".equals(m.group(2)));
        }
        if ((m = Pattern.compile("/images/mvpd/(light|dark)/([^/]+)\\.png").matcher(path)).matches()) {
            return mvpdLogo(m.group(2), "light".equals(m.group(1)));
        }
        if ((m = Pattern.compile("/images/(programs/[^/]+)_(small|large)\\.png").matcher(path)).matches()) {
            return programImage(m.group(1), "large".equals(m.group(2)));
        }
        switch (path) {
            case "/feeds/channels.xml":
                return channels(q.get("did"));
            case "/feeds/channel.xml":
                return channel(q.get("id"));
            case "/feeds/categories.xml":
                return categories(q.get("id"), q.get("page"));
            case "/feeds/program.xml":
                return program(q.get("id"));
            case "/feeds/mvpds.xml":
                return dataFile("mvpds.xml", "text/xml; charset=utf-8");
            case "/pages/stats.html":
                return stats(q.get("id"));
            case "/oauth":
                return providerInfo(q.get("id"), false);
            case "/mvpd":
                return providerInfo(q.get("id"), true);
            case "/signin":
                return signInPage(q.get("mvpd"), null);
            case "/signout":
                return providerSignOut(q.get("mvpd"));
            case "/account/subscriptions":
                return subscriptions(ex, q.get("format"));
            case "/service/sessionpoll":
                return sessionPoll(ex);
            case "/service/logout":
                return logout(ex);
            case "/qos/received":
                return Reply.of(200, "application/json; charset=utf-8", "[" + String.join(",", new ArrayList<String>(mQosEvents)) + "]");
            default:
                break;
        }
        if ((m = Pattern.compile("/pages/([\\w-]+\\.html)").matcher(path)).matches()) {
            return dataFile("pages/" + m.group(1), "text/html; charset=utf-8");
        }
        return null;
    }

    // ---------------------------------------------------------------- feeds

    private Reply dataFile(String name, String type) throws IOException {
        Path file = mData.resolve(name);
        return Files.isRegularFile(file) ? Reply.of(200, type, read(name)) : null;
    }

    /**
     * The channel list. A device whose country (devices.properties) is not among the app
     * config's valid countries gets code failedgeo and no channels.
     */
    private Reply channels(String did) throws Exception {
        Properties devices = properties("devices.properties");
        String country = devices.getProperty(did == null ? "" : did, devices.getProperty("default"));
        Element geo = child(xml("config.xml").getDocumentElement(), "geo");
        String valid = geo == null ? null : text(geo, "validCountries");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>");
        if (valid != null && !Arrays.asList(valid.split("\\s*,\\s*")).contains(country)) {
            sb.append("<code>failedgeo</code>");
        } else {
            sb.append("<code>success</code><channels>");
            for (Element channel : children(xml("channels.xml").getDocumentElement(), "channel")) {
                sb.append(serialize(feedCopy(channel)));
            }
            sb.append("</channels>");
        }
        return xmlReply(sb.append("</response>").toString());
    }

    /** One channel's (or camera feed's) detail, blackout included. */
    private Reply channel(String id) throws Exception {
        Element channel = channelById(id, true);
        return channel == null ? null : xmlReply("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + serialize(feedCopy(channel)));
    }

    /** The guide of the channel with this seoName for one day, if the channel has a guide. */
    private Reply epg(String seoName, LocalDate day) throws Exception {
        List<Element> channels = children(xml("channels.xml").getDocumentElement(), "channel");
        for (int i = 0; i < channels.size(); i++) {
            Element channel = channels.get(i);
            if (seoName.equalsIgnoreCase(text(channel, "seoName")) && "true".equals(text(channel, "epg"))) {
                return Reply.of(200, "application/json; charset=utf-8", "{\"programs\":" + programsJson(channel, i, day) + "}");
            }
        }
        return null;
    }

    /** All guide channels for one day, keyed by seoName. */
    private Reply schedule(LocalDate day) throws Exception {
        StringBuilder sb = new StringBuilder("{");
        List<Element> channels = children(xml("channels.xml").getDocumentElement(), "channel");
        for (int i = 0; i < channels.size(); i++) {
            Element channel = channels.get(i);
            if ("true".equals(text(channel, "epg"))) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(json(text(channel, "seoName"))).append(':').append(programsJson(channel, i, day));
            }
        }
        return Reply.of(200, "application/json; charset=utf-8", sb.append('}').toString());
    }

    private String programsJson(Element channel, int index, LocalDate day) throws IOException {
        StringBuilder sb = new StringBuilder("[");
        for (Programme p : programmes(channel, index, day)) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append("{\"sl\":").append(json(p.start.format(LOCAL_TIME)))
                    .append(",\"su\":").append(json(p.start.withZoneSameInstant(ZoneOffset.UTC).format(LOCAL_TIME)))
                    .append(",\"d\":").append(p.minutes)
                    .append(",\"t\":").append(json(p.type))
                    .append(",\"e\":").append(json(p.event))
                    .append(",\"ed\":").append(json(p.description))
                    .append(",\"progId\":").append(json(p.id))
                    .append('}');
        }
        return sb.append(']').toString();
    }

    /**
     * A channel's day from epg-template.txt in the app config's time zone. Times come from the
     * template's rows, each programme lasting until the next one starts (so days of a clock change
     * stay whole); each channel takes the texts three rows further on than the one before it.
     * The programme on air at this moment gets the live marker " (DIRETO)".
     */
    private List<Programme> programmes(Element channel, int index, LocalDate day) throws IOException {
        ZoneId zone = ZoneId.of(text(xml("config.xml").getDocumentElement(), "timezone"));
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : read("epg-template.txt").split("\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(line.trim().split("\\|"));
            }
        }
        Instant now = Instant.now();
        List<Programme> list = new ArrayList<Programme>();
        for (int i = 0; i < rows.size(); i++) {
            String[] texts = rows.get((i + 3 * index) % rows.size());
            Programme p = new Programme();
            p.start = ZonedDateTime.of(day, LocalTime.parse(rows.get(i)[0]), zone);
            ZonedDateTime end = i + 1 < rows.size() ? ZonedDateTime.of(day, LocalTime.parse(rows.get(i + 1)[0]), zone) : day.plusDays(1).atStartOfDay(zone);
            p.minutes = (int) Duration.between(p.start, end).toMinutes();
            p.type = texts[1];
            p.event = texts[2].replace("{channel}", text(channel, "name"));
            p.description = texts[3];
            p.id = text(channel, "id") + "-" + day.format(DateTimeFormatter.BASIC_ISO_DATE) + "-" + (i + 1);
            if (!now.isBefore(p.start.toInstant()) && now.isBefore(p.start.plusMinutes(p.minutes).toInstant())) {
                p.event += " (DIRETO)";
            }
            list.add(p);
        }
        return list;
    }

    /**
     * One page of a video category: its sub-categories, or its programmes pageSize at a time. A
     * category limited to other countries than the viewer's (devices.properties default) gives
     * code failedgeo.
     */
    private Reply categories(String id, String page) throws Exception {
        Element category = find(xml("videos.xml").getDocumentElement(), "category", id);
        if (category == null) {
            return null;
        }
        int pageNumber;
        try {
            pageNumber = Integer.parseInt(page);
        } catch (NumberFormatException e) {
            return Reply.text(400, "Bad page: " + page);
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<categorys>");
        String countries = category.getAttribute("countries");
        if (!countries.isEmpty() && !Arrays.asList(countries.split("\\s*,\\s*")).contains(properties("devices.properties").getProperty("default"))) {
            sb.append("<code>failedgeo</code>").append(tag("name", category.getAttribute("name")));
            return xmlReply(sb.append("</categorys>").toString());
        }
        sb.append("<code>success</code>").append(tag("name", category.getAttribute("name")));
        List<Element> subs = children(category, "category");
        if (!subs.isEmpty()) {
            sb.append(tag("pageNumber", "1")).append(tag("totalPages", "1")).append("<categories>");
            for (Element sub : subs) {
                sb.append("<category>").append(tag("id", sub.getAttribute("id"))).append(tag("name", sub.getAttribute("name"))).append("</category>");
            }
            sb.append("</categories>");
        } else {
            List<Element> programs = children(category, "program");
            int size = Integer.parseInt(category.getOwnerDocument().getDocumentElement().getAttribute("pageSize"));
            int totalPages = Math.max(1, (programs.size() + size - 1) / size);
            sb.append(tag("pageNumber", String.valueOf(pageNumber))).append(tag("totalPages", String.valueOf(totalPages)));
            int from = (pageNumber - 1) * size;
            if (pageNumber >= 1 && from < programs.size()) {
                sb.append("<programs>");
                for (Element program : programs.subList(from, Math.min(from + size, programs.size()))) {
                    sb.append(serialize(feedCopy(program)));
                }
                sb.append("</programs>");
            }
        }
        return xmlReply(sb.append("</categorys>").toString());
    }

    /** A programme's detail in the shape of a channel's (id, seoName, name, description, access, blackout). */
    private Reply program(String id) throws Exception {
        Element program = find(xml("videos.xml").getDocumentElement(), "program", id);
        if (program == null) {
            return null;
        }
        String name = text(program, "name");
        return xmlReply("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<program>" + tag("id", id)
                + tag("seoName", name.toLowerCase().replaceAll("[^a-z0-9]+", "-")) + tag("name", name)
                + tag("description", text(program, "description")) + tag("epg", "false") + tag("extId", "vod" + id)
                + tag("noAccess", String.valueOf("true".equals(text(program, "noAccess"))))
                + "<blackout>" + tag("isDeny", String.valueOf("true".equals(text(program, "isDeny")))) + "</blackout></program>");
    }

    // ---------------------------------------------------------------- images and pages

    private Reply channelLogo(String id, boolean selected) throws Exception {
        if (channelById(id, false) == null) {
            return null;
        }
        int hue = hue(id);
        return png(160, 80, selected ? hsv(hue, 0.8, 0.9) : hsv(hue, 0.15, 0.45), selected ? 0xFFFFFF : 0xC8C8C8, id);
    }

    private Reply mvpdLogo(String id, boolean lightBackground) throws Exception {
        if (find(xml("mvpds.xml").getDocumentElement(), "mvpd", id) == null) {
            return null;
        }
        int hue = hue(id);
        return lightBackground ? png(240, 80, 0xFFFFFF, hsv(hue, 0.8, 0.55), id) : png(240, 80, 0x262626, hsv(hue, 0.5, 1.0), id);
    }

    private Reply programImage(String image, boolean large) throws Exception {
        for (Element program : descendants(xml("videos.xml").getDocumentElement(), "program")) {
            if (image.equals(text(program, "image"))) {
                String id = text(program, "id");
                return large ? png(320, 180, hsv(hue(id), 0.5, 0.7), 0xFFFFFF, id) : png(160, 90, hsv(hue(id), 0.5, 0.7), 0xFFFFFF, id);
            }
        }
        return null;
    }

    /** A channel's stats page (what is on air, what comes next), or all channels' without an id. */
    private Reply stats(String id) throws Exception {
        List<Element> channels = children(xml("channels.xml").getDocumentElement(), "channel");
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Stats</title></head><body>");
        boolean found = false;
        LocalDate today = LocalDate.now(ZoneId.of(text(xml("config.xml").getDocumentElement(), "timezone")));
        for (int i = 0; i < channels.size(); i++) {
            Element channel = channels.get(i);
            if (id != null && !id.equals(text(channel, "id"))) {
                continue;
            }
            found = true;
            sb.append("<h2>").append(esc(text(channel, "name"))).append("</h2>");
            if ("true".equals(text(channel, "epg"))) {
                List<Programme> day = programmes(channel, i, today);
                for (int j = 0; j < day.size(); j++) {
                    Programme p = day.get(j);
                    if (p.event.endsWith("(DIRETO)")) {
                        sb.append("<p>Now: ").append(esc(p.start.toLocalTime() + " " + p.event)).append("</p>");
                        if (j + 1 < day.size()) {
                            sb.append("<p>Next: ").append(esc(day.get(j + 1).start.toLocalTime() + " " + day.get(j + 1).event)).append("</p>");
                        }
                    }
                }
            } else {
                sb.append("<p>No guide for this channel.</p>");
            }
        }
        return found ? Reply.of(200, "text/html; charset=utf-8", sb.append("</body></html>").toString()) : null;
    }

    // ---------------------------------------------------------------- sign-in

    /**
     * Provider info for an enabled, listed provider: /oauth for OAuth providers, /mvpd for custom
     * ones. Its redirect URL is this server's sign-in page for the provider.
     */
    private Reply providerInfo(String id, boolean custom) throws Exception {
        Element mvpd = find(xml("mvpds.xml").getDocumentElement(), "mvpd", id);
        if (mvpd == null || !"true".equals(text(mvpd, "enable")) || "true".equals(text(mvpd, "hide"))
                || custom != "true".equals(text(mvpd, "custom"))) {
            return null;
        }
        return xmlReply("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<providerInfo>" + tag("id", id)
                + tag("redirectUrl", mBase + "/signin?mvpd=" + id) + "</providerInfo>");
    }

    private Reply signInPage(String mvpdId, String error) throws Exception {
        Element mvpd = find(xml("mvpds.xml").getDocumentElement(), "mvpd", mvpdId);
        if (mvpd == null) {
            return null;
        }
        String script = error == null ? "" : bridge(type(mvpd), "failure", "401", error);
        return Reply.of(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(text(mvpd, "name")) + "</title></head><body>"
                + "<h2>" + esc(text(mvpd, "name")) + "</h2>" + (error == null ? "" : "<p>" + esc(error) + "</p>")
                + "<form method=\"post\" action=\"/signin\"><input type=\"hidden\" name=\"mvpd\" value=\"" + esc(mvpdId) + "\">"
                + "<p><input name=\"username\" placeholder=\"Username\"></p>"
                + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>" + script + "</body></html>");
    }

    /**
     * The sign-in form. Right credentials (users.properties) start a session (cookie stv_session)
     * and the page reports success with the provider id and the user's first name; wrong ones
     * give the form again and a failure report with the message.
     */
    private Reply signIn(Map<String, String> form) throws Exception {
        String mvpdId = form.get("mvpd");
        Element mvpd = find(xml("mvpds.xml").getDocumentElement(), "mvpd", mvpdId);
        if (mvpd == null) {
            return null;
        }
        String[] user = user(form.get("username"));
        if (user == null || !user[0].equals(form.get("password"))) {
            return signInPage(mvpdId, "Wrong username or password.");
        }
        String token = UUID.randomUUID().toString();
        mSessions.put(token, new String[]{form.get("username"), mvpdId});
        Reply reply = Reply.of(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>"
                + "<p>Signed in as " + esc(user[2]) + ".</p>" + bridge(type(mvpd), "success", mvpdId, user[2]) + "</body></html>");
        reply.headers.put("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/");
        return reply;
    }

    private static String type(Element mvpd) {
        return "true".equals(text(mvpd, "custom")) ? "mvpd" : "oauth";
    }

    private static String bridge(String type, String result, String code, String desc) {
        return "<script>if (window.AndroidFunction) { AndroidFunction.WebViewCallback(" + json(type) + ", " + json(result) + ", "
                + json(code) + ", " + json(desc) + "); }</script>";
    }

    /** The provider's own sign-out page, which the app fetches after logout. */
    private Reply providerSignOut(String mvpdId) throws Exception {
        Element mvpd = find(xml("mvpds.xml").getDocumentElement(), "mvpd", mvpdId);
        return mvpd == null ? null : Reply.of(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><p>Signed out of "
                + esc(text(mvpd, "name")) + ".</p></body></html>");
    }

    /** The session's channels; none without a session. */
    private Reply subscriptions(HttpExchange ex, String format) throws IOException {
        if (!"xml".equals(format)) {
            return Reply.text(400, "Unsupported format: " + format);
        }
        String[] session = session(ex);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<subscriptions>");
        if (session != null) {
            for (String channel : user(session[0])[3].split("\\s*,\\s*")) {
                sb.append(tag("channel", channel));
            }
        }
        return xmlReply(sb.append("</subscriptions>").toString());
    }

    /** Server time (US/Eastern) and whether the session cookie names a live session. */
    private Reply sessionPoll(HttpExchange ex) throws IOException {
        String[] session = session(ex);
        String now = ZonedDateTime.now(ZoneId.of("US/Eastern")).format(LOCAL_TIME);
        return xmlReply("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>" + tag("code", session != null ? "loggedin" : "notloggedin")
                + "<data>" + tag("currentDate", now) + tag("isLoggedIn", String.valueOf(session != null))
                + (session != null ? tag("uid", user(session[0])[1]) : "") + "</data></response>");
    }

    /** Ends the session: code "logout" and the provider's sign-out URL; code "notloggedin" without one. */
    private Reply logout(HttpExchange ex) throws IOException {
        String token = cookie(ex);
        String[] session = token == null ? null : mSessions.remove(token);
        if (session == null) {
            return xmlReply("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><code>notloggedin</code></response>");
        }
        Reply reply = xmlReply("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><code>logout</code><data>"
                + tag("mvpdLogoutUrl", mBase + "/signout?mvpd=" + session[1]) + "</data></response>");
        reply.headers.put("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
        return reply;
    }

    private String cookie(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String pair : header.split(";")) {
                    String[] kv = pair.trim().split("=", 2);
                    if (kv.length == 2 && SESSION_COOKIE.equals(kv[0])) {
                        return kv[1];
                    }
                }
            }
        }
        return null;
    }

    private String[] session(HttpExchange ex) {
        String token = cookie(ex);
        return token == null ? null : mSessions.get(token);
    }

    /** users.properties: username=password|uid|first name|channel ids. */
    private String[] user(String username) throws IOException {
        String entry = username == null ? null : properties("users.properties").getProperty(username);
        return entry == null ? null : entry.split("\\|");
    }

    // ---------------------------------------------------------------- publish point and QoS

    /**
     * A stream URL for a known channel, camera feed (type channel) or programme (type video) that
     * has a stream and is neither blacked out nor out of the viewer's package, built from id,
     * network type (nt 1 = WiFi) and, for a replay, st and dur (ms). Anything else gets a reply
     * without a path.
     */
    private Reply publishPoint(Map<String, String> form) throws Exception {
        String type = form.get("type");
        String id = form.get("id");
        Element content = null;
        if ("channel".equals(type)) {
            content = channelById(id, true);
        } else if ("video".equals(type)) {
            content = find(xml("videos.xml").getDocumentElement(), "program", id);
        }
        if (content == null || "none".equals(content.getAttribute("stream")) || "true".equals(text(content, "noAccess"))
                || (child(content, "blackout") != null && "true".equals(text(child(content, "blackout"), "isDeny")))) {
            return xmlReply("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result><code>nostream</code></result>");
        }
        String quality = "1".equals(form.get("nt")) ? "wifi" : "mobile";
        String url = mBase + "/streams/" + type + "/" + id + "/";
        if (form.get("st") != null) {
            long st;
            long dur;
            try {
                st = Long.parseLong(form.get("st"));
                dur = Long.parseLong(form.get("dur"));
            } catch (NumberFormatException e) {
                return Reply.text(400, "Bad st/dur");
            }
            url += "dvr_" + quality + ".m3u8?start=" + st + "&end=" + (st + dur);
        } else {
            url += ("channel".equals(type) ? "live_" : "vod_") + quality + ".m3u8";
        }
        return xmlReply("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result><code>success</code>" + tag("path", url) + "</result>");
    }

    /**
     * Stores each posted event: a JSON object, each object of a JSON array, or the form fields of
     * the query and the body together as a JSON object of strings.
     */
    private Reply qos(HttpExchange ex, String body, Map<String, String> query) {
        String trimmed = body.trim();
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (trimmed.startsWith("[")) {
            mQosEvents.addAll(jsonArrayElements(trimmed));
        } else if (trimmed.startsWith("{") || contentType.contains("json")) {
            mQosEvents.add(trimmed);
        } else {
            Map<String, String> fields = new LinkedHashMap<String, String>(query);
            fields.putAll(params(trimmed));
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, String> field : fields.entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(field.getKey())).append(':').append(json(field.getValue()));
            }
            mQosEvents.add(sb.append('}').toString());
        }
        return Reply.of(200, "application/json; charset=utf-8", "{\"code\":\"success\"}");
    }

    /** The top-level elements of a JSON array, as text. */
    private static List<String> jsonArrayElements(String array) {
        List<String> elements = new ArrayList<String>();
        int depth = 0;
        int start = 1;
        boolean inString = false;
        for (int i = 1; i < array.length(); i++) {
            char c = array.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if ((c == ',' && depth == 0) || (c == ']' && depth == 0)) {
                String element = array.substring(start, i).trim();
                if (!element.isEmpty()) {
                    elements.add(element);
                }
                start = i + 1;
            } else if (c == '}' || c == ']') {
                depth--;
            }
        }
        return elements;
    }

    // ---------------------------------------------------------------- data helpers

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(mData.resolve(name)), StandardCharsets.UTF_8).replace("@BASE@", mBase);
    }

    private Document xml(String name) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(read(name))));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Bad data file " + name, e);
        }
    }

    private Properties properties(String name) throws IOException {
        Properties properties = new Properties();
        properties.load(new StringReader(read(name)));
        return properties;
    }

    /** A listed channel, or with cameras also a camera feed, by id. */
    private Element channelById(String id, boolean cameras) throws IOException {
        Element root = xml("channels.xml").getDocumentElement();
        Element channel = find(root, "channel", id);
        return channel == null && cameras ? find(root, "camera", id) : channel;
    }

    /** The first element with this tag anywhere under root whose id (attribute or child) is id. */
    private static Element find(Element root, String tag, String id) {
        if (id == null) {
            return null;
        }
        for (Element element : descendants(root, tag)) {
            if (id.equals(element.getAttribute("id")) || id.equals(text(element, "id"))) {
                return element;
            }
        }
        return null;
    }

    private static List<Element> descendants(Element root, String tag) {
        List<Element> list = new ArrayList<Element>();
        NodeList nodes = root.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && tag.equals(node.getNodeName())) {
                list.add((Element) node);
            }
        }
        return list;
    }

    private static Element child(Element parent, String tag) {
        List<Element> list = children(parent, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element parent, String tag) {
        Element child = child(parent, tag);
        return child == null ? null : child.getTextContent().trim();
    }

    /** A copy of a data element as a feed shows it: a channel element, server-only attributes dropped. */
    private static Element feedCopy(Element element) {
        Element copy = (Element) element.cloneNode(true);
        copy.getOwnerDocument().renameNode(copy, null, "camera".equals(copy.getNodeName()) ? "channel" : copy.getNodeName());
        while (copy.getAttributes().getLength() > 0) {
            copy.removeAttribute(copy.getAttributes().item(0).getNodeName());
        }
        return copy;
    }

    private static String serialize(Node node) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }

    private static LocalDate date(Matcher m) {
        return LocalDate.of(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String tag(String name, String value) {
        return value == null ? "" : "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String json(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static Reply xmlReply(String xml) {
        return Reply.of(200, "text/xml; charset=utf-8", xml);
    }

    // ---------------------------------------------------------------- placeholder PNGs

    /** 3x5 digit glyphs, one bit per pixel, row by row. */
    private static final int[] DIGITS = {
        0b111101101101111, 0b010110010010111, 0b111001111100111, 0b111001111001111, 0b101101111001001,
        0b111100111001111, 0b111100111101111, 0b111001001001001, 0b111101111101111, 0b111101111001111};

    private static int hue(String id) {
        return Math.floorMod(id.hashCode() * 47, 360);
    }

    private static int hsv(int hue, double s, double v) {
        double c = v * s;
        double x = c * (1 - Math.abs((hue / 60.0) % 2 - 1));
        double[] rgb = hue < 60 ? new double[]{c, x, 0} : hue < 120 ? new double[]{x, c, 0} : hue < 180 ? new double[]{0, c, x}
                : hue < 240 ? new double[]{0, x, c} : hue < 300 ? new double[]{x, 0, c} : new double[]{c, 0, x};
        int color = 0;
        for (double part : rgb) {
            color = (color << 8) | (int) Math.round((part + v - c) * 255);
        }
        return color;
    }

    /** A width x height RGB PNG in background colour with the digits of id in foreground colour. */
    private static Reply png(int width, int height, int background, int foreground, String id) throws IOException {
        String digits = id.replaceAll("\\D", "");
        int cell = height / 8;
        int left = (width - (digits.length() * 4 - 1) * cell) / 2;
        int top = (height - 5 * cell) / 2;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                int color = background;
                int gx = Math.floorDiv(x - left, cell);
                int gy = Math.floorDiv(y - top, cell);
                if (gx >= 0 && gy >= 0 && gy < 5 && gx / 4 < digits.length() && gx % 4 < 3
                        && ((DIGITS[digits.charAt(gx / 4) - '0'] >> (14 - gy * 3 - gx % 4)) & 1) == 1) {
                    color = foreground;
                }
                raw.write(color >> 16);
                raw.write((color >> 8) & 0xFF);
                raw.write(color & 0xFF);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(idat)) {
            raw.writeTo(deflater);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, width);
        writeInt(ihdr, height);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        Reply reply = new Reply();
        reply.status = 200;
        reply.type = "image/png";
        reply.body = out.toByteArray();
        return reply;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write((value >>> 16) & 0xFF);
        out.write((value >>> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    // ---------------------------------------------------------------- types

    private static class Programme {
        ZonedDateTime start;
        int minutes;
        String type;
        String event;
        String description;
        String id;
    }

    private static class Reply {
        int status;
        String type;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        static Reply of(int status, String type, String body) {
            Reply reply = new Reply();
            reply.status = status;
            reply.type = type;
            reply.body = body.getBytes(StandardCharsets.UTF_8);
            return reply;
        }

        static Reply text(int status, String body) {
            return of(status, "text/plain; charset=utf-8", body);
        }
    }
}
