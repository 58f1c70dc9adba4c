// Stands in for the app's servers: the API server (minringtone/rest and its ringtonegz/rest
// fallback), the config and default-data storage, the country lookup, the origin-storage lookup,
// the ringtone/icon storage and the notification server. It runs on the JDK's built-in HTTP
// server and computes every answer from catalogue.json and the request. Each request, and each
// feedback, click, ringtone request and download it records, is one log line.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class StandInServer implements HttpHandler {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** The API answers under each of these prefixes: the server, its fallback domain, notices. */
    private static final Pattern REST = Pattern.compile("^/(minringtone|ringtonegz|notification)/rest/(.+)$");
    private static final Pattern CONFIG = Pattern.compile("^/(configstorage|configs)/([^/]+)gz_data\\.json$");
    /** Storage roots: "/ringstorage/", and "/<country>/ringstorage/" that a coordinator builds. */
    private static final Pattern STORAGE = Pattern.compile("^/(?:[A-Za-z]{2}/)?ringstorage/(.+)$");

    private final Catalogue catalogue;
    private final String base;
    private final HttpServer http;
    private final ExecutorService executor;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    /** Starts at host:port, e.g. 127.0.0.2:8089, serving the given catalogue file. */
    public static StandInServer start(String hostPort, File catalogue) throws IOException {
        return new StandInServer(hostPort, catalogue);
    }

    public static void main(String[] args) throws IOException {
        String hostPort = args.length > 0 ? args[0] : "127.0.0.2:8089";
        File catalogue = new File(args.length > 1 ? args[1] : "stubs/server/catalogue.json");
        start(hostPort, catalogue);
        System.out.println("stand-in server on http://" + hostPort + " serving " + catalogue);
    }

    private StandInServer(String hostPort, File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            catalogue = GSON.fromJson(reader, Catalogue.class);
        }
        base = "http://" + hostPort;
        int colon = hostPort.lastIndexOf(':');
        http = HttpServer.create(new InetSocketAddress(hostPort.substring(0, colon),
                Integer.parseInt(hostPort.substring(colon + 1))), 0);
        // A pool, not the server's one dispatcher thread: the app's latency check opens a
        // connection it sends nothing on, which would hold that thread and stall every request.
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this);
        http.start();
    }

    /** The lines logged so far, oldest first. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void record(String line) {
        line = line.replace("\r", "\\r").replace("\n", "\\n");
        log.add(line);
        System.out.println(line);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
        } catch (RuntimeException e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        byte[] body = reply.body;
        String encoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (encoding != null && encoding.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(body);
        }
        record(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + reply.status + " "
                + reply.body.length + " bytes");
    }

    private Reply answer(String path, Map<String, String> query) throws IOException {
        if (path.equals("/country")) {
            return text(countryOf(query.get("lang")));
        }
        if (path.startsWith("/configstorage/default/") && path.endsWith(".json")) {
            return json(defaultData(null));
        }
        if (CONFIG.matcher(path).matches()) {
            return json(config());
        }
        if (path.equals("/ringtonegz/check.txt")) {
            return text("ok");
        }
        if (path.equals("/originstorage/get-storage.php")) {
            return json(originStorage(query.get("lang")));
        }
        Matcher storage = STORAGE.matcher(path);
        if (storage.matches()) {
            return storageFile(storage.group(1));
        }
        Matcher rest = REST.matcher(path);
        if (rest.matches()) {
            return api(rest.group(2), query);
        }
        return notFound();
    }

    private Reply api(String name, Map<String, String> query) {
        String country = countryPart(query.get("lang"));
        switch (name) {
            case "ringtones":
            case "suggestion":
                return json(envelope("ok", "", page(search(query.get("q"), country), query)));
            case "statistic":
                return json(envelope("ok", "", Collections.singletonList(
                        Collections.singletonMap("keyword", String.join(",", catalogue.keywords)))));
            case "ringtopdown":
                return json(envelope("ok", "", ringtones(byDownloads(tonesOf(country)))));
            case "ringtopnew":
                return json(envelope("ok", "", ringtones(byDate(tonesOf(country)))));
            case "apps":
                return json(apps());
            case "clickAdvertis":
                return json(click(query));
            case "requirering":
                return json(requestRingtone(query));
            case "feedback":
                record("FEEDBACK content=\"" + query.getOrDefault("content", "") + "\" lang="
                        + query.get("lang") + " mobileid=" + query.get("mobileid"));
                return json(envelope("ok", "feedback received", Collections.emptyList()));
            case "notifies":
                return json(envelope("ok", "", notices(query, country)));
            case "defaultinfo":
                return json(defaultData(query.get("country")));
            default:
                if (name.startsWith("download/")) {
                    return download(name.substring("download/".length()), query);
                }
                return notFound();
        }
    }

    /** The country code for a language, as the country lookup answers it: "OT" when none. */
    private String countryOf(String lang) {
        for (Country country : catalogue.countries) {
            if (country.lang.equalsIgnoreCase(lang)) {
                return country.code;
            }
        }
        return "OT";
    }

    /** "en_US" gives "US"; a tag without a country gives "OT". */
    private static String countryPart(String langCountry) {
        if (langCountry == null || langCountry.indexOf('_') < 0) {
            return "OT";
        }
        return langCountry.substring(langCountry.indexOf('_') + 1).toUpperCase();
    }

    private Map<String, Object> config() {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("server", base + "/minringtone/rest/");
        info.put("storage", base + "/ringstorage/");
        info.put("serverNtf", base + "/notification/rest/");
        info.put("countryCodeURL", base + "/country");
        info.put("urlDefaultInfo", base + "/minringtone/rest/defaultinfo");
        // The stand-in is every mirror; every country falls back to the "OT" entry, and listing
        // it twice makes the app time both candidates through their check.txt files.
        String check = "OT:" + base + "," + base;
        info.put("checkServer", check);
        info.put("checkStorage", check);
        info.put("activeServer", true);
        info.put("supportS3Default", true);
        long lastUpdate = 0;
        for (Tone tone : catalogue.ringtones) {
            lastUpdate = Math.max(lastUpdate, millis(tone.added));
        }
        info.put("lastUpdate", lastUpdate);
        return Collections.singletonMap("commonInfo", info);
    }

    /**
     * The default ringtones of each country, newest first, plus the "OT" list. With a country
     * given, only its entry (when the catalogue has it) and "OT" are sent.
     */
    private Map<String, Object> defaultData(String only) {
        List<String> codes = new ArrayList<>();
        for (Country country : catalogue.countries) {
            codes.add(country.code);
        }
        codes.add("OT");
        List<Object> serverInfo = new ArrayList<>();
        for (int i = 0; i < codes.size(); i++) {
            String code = codes.get(i);
            if (only != null && !code.equalsIgnoreCase(only) && !code.equals("OT")) {
                continue;
            }
            List<Object> ringtones = new ArrayList<>();
            for (Tone tone : byDate(countryTones(code))) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", tone.id);
                item.put("name", tone.name);
                item.put("path", tone.path);
                ringtones.add(item);
            }
            Map<String, Object> setting = new LinkedHashMap<>();
            setting.put("pageId", String.valueOf(i + 1));
            setting.put("country", code);
            setting.put("ringtones", ringtones);
            serverInfo.add(setting);
        }
        return Collections.singletonMap("ServerInfo", serverInfo);
    }

    /**
     * A tag whose country is unknown ("en_OT") comes back with the country of its language. The
     * storage folders are the first folders of the catalogue's paths.
     */
    private Map<String, Object> originStorage(String lang) {
        String langPart = lang == null ? "en" : lang.split("_")[0];
        String country = countryPart(lang);
        if (country.equals("OT")) {
            country = countryOf(langPart);
        }
        Set<String> folders = new LinkedHashSet<>();
        for (Tone tone : catalogue.ringtones) {
            folders.add(tone.path.substring(0, tone.path.indexOf('/') + 1));
        }
        Map<String, Object> storage = new LinkedHashMap<>();
        storage.put("lang", langPart + "_" + country);
        storage.put("storageOrigin", base + "/ringstorage/");
        storage.put("folderSupport", String.join(",", folders));
        storage.put("storageNCVN", base + "/ringstorage/");
        return storage;
    }

    private Reply storageFile(String path) throws IOException {
        if (path.equals("check.txt")) {
            return text("ok");
        }
        for (Tone tone : catalogue.ringtones) {
            if (tone.path.equals(path)) {
                // Every ringtone path is answered with generated silence lasting about the tone's
                // catalogue seconds (rounded down to whole 1152-sample frames, plus one frame),
                // never with a recording, so playback in the app is always silent.
                return new Reply(200, "audio/mpeg", silentMp3(tone.seconds));
            }
        }
        for (App app : catalogue.apps) {
            if (app.icon.equals(path)) {
                // App icons are drawn on each request from the app id rather than read from stored
                // image files, so the same id always yields the same two-tone square.
                return new Reply(200, "image/png", icon(app.id));
            }
        }
        return notFound();
    }

    /**
     * The first three keywords are the keys of the Top new, Top downloads and Top new in world
     * rows. Any other text matches names by its words, best match first, then most downloaded.
     */
    private List<Tone> search(String text, String country) {
        String q = text == null ? "" : text.trim().toLowerCase();
        if (q.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> keys = catalogue.keywords;
        if (q.equals(keys.get(0))) {
            return byDate(tonesOf(country));
        }
        if (q.equals(keys.get(1))) {
            return byDownloads(tonesOf(country));
        }
        if (q.equals(keys.get(2))) {
            return byDate(new ArrayList<>(catalogue.ringtones));
        }
        Map<Tone, Integer> scores = new HashMap<>();
        for (Tone tone : catalogue.ringtones) {
            int score = 0;
            for (String word : q.split("\\s+")) {
                if (tone.name.toLowerCase().contains(word)) {
                    score++;
                }
            }
            if (score > 0) {
                scores.put(tone, score);
            }
        }
        List<Tone> found = byDownloads(new ArrayList<>(scores.keySet()));
        found.sort(Comparator.comparing((Tone tone) -> scores.get(tone)).reversed());
        return found;
    }

    private List<Object> page(List<Tone> tones, Map<String, String> query) {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        int from = Math.min(offset, tones.size());
        return ringtones(tones.subList(from, Math.min(from + limit, tones.size())));
    }

    private List<Tone> countryTones(String country) {
        List<Tone> tones = new ArrayList<>();
        for (Tone tone : catalogue.ringtones) {
            if (tone.country.equalsIgnoreCase(country)) {
                tones.add(tone);
            }
        }
        return tones;
    }

    /** The country's ringtones, or every ringtone when the catalogue has none for it. */
    private List<Tone> tonesOf(String country) {
        List<Tone> tones = countryTones(country);
        return tones.isEmpty() ? new ArrayList<>(catalogue.ringtones) : tones;
    }

    private static List<Tone> byDate(List<Tone> tones) {
        tones.sort(Comparator.comparing((Tone tone) -> tone.added).reversed());
        return tones;
    }

    private List<Tone> byDownloads(List<Tone> tones) {
        synchronized (catalogue) {
            tones.sort(Comparator.comparingInt((Tone tone) -> tone.downloads).reversed());
        }
        return tones;
    }

    private static List<Object> ringtones(List<Tone> tones) {
        List<Object> list = new ArrayList<>();
        for (Tone tone : tones) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", tone.id);
            item.put("name", tone.name);
            item.put("url", tone.path);
            list.add(item);
        }
        return list;
    }

    private Map<String, Object> apps() {
        List<Object> list = new ArrayList<>();
        for (App app : catalogue.apps) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", app.id);
            item.put("name", app.name);
            item.put("url", app.url);
            item.put("images", app.icon);
            list.add(item);
        }
        return envelope("ok", "", list);
    }

    private Map<String, Object> click(Map<String, String> query) {
        String id = query.get("advid");
        for (App app : catalogue.apps) {
            if (app.id.equals(id)) {
                record("CLICK app " + app.id + " (" + app.name + ") lang=" + query.get("lang")
                        + " mobileid=" + query.get("mobileid"));
            }
        }
        return envelope("ok", "click counted", Collections.emptyList());
    }

    private Map<String, Object> requestRingtone(Map<String, String> query) {
        String title = query.getOrDefault("title", "").trim();
        record("REQUEST type=" + query.get("type") + " title=\"" + title + "\" singer=\""
                + query.getOrDefault("singer", "") + "\" email=" + query.getOrDefault("email", "")
                + " lang=" + query.get("lang"));
        return envelope("ok", "request received", Collections.emptyList());
    }

    private Reply download(String id, Map<String, String> query) {
        for (Tone tone : catalogue.ringtones) {
            if (tone.id.equals(id)) {
                int downloads;
                synchronized (catalogue) {
                    downloads = ++tone.downloads;
                }
                record("DOWNLOAD " + tone.id + " (" + tone.name + ") downloads=" + downloads
                        + " lang=" + query.get("lang"));
                return json(envelope("ok", "", ringtones(Collections.singletonList(tone))));
            }
        }
        return notFound();
    }

    /**
     * Notices of the asked type that run now, meant for every country or for the caller's, less
     * those whose ids are in sentid; each carries the id, description, objectId and name the app
     * reads.
     */
    private List<Object> notices(Map<String, String> query, String country) {
        String type = query.getOrDefault("type", "none");
        Set<String> sent = new LinkedHashSet<>(Arrays.asList(query.getOrDefault("sentid", "").split(",")));
        long now = System.currentTimeMillis();
        List<Object> list = new ArrayList<>();
        for (Notice notice : catalogue.notices) {
            if (!notice.type.equals(type) || sent.contains(notice.id)) {
                continue;
            }
            if (!notice.countries.isEmpty()
                    && !Arrays.asList(notice.countries.toUpperCase().split(",")).contains(country)) {
                continue;
            }
            Long start = notice.start.isEmpty() ? null : millis(notice.start);
            Long end = notice.end.isEmpty() ? null : millis(notice.end);
            if ((start != null && start > now) || (end != null && end <= now)) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", notice.id);
            item.put("description", notice.description);
            item.put("objectId", notice.objectId);
            item.put("name", notice.name);
            list.add(item);
        }
        return list;
    }

    private static Map<String, Object> envelope(String status, String message, List<?> data) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("status", status);
        envelope.put("message", message);
        envelope.put("data", data);
        return envelope;
    }

    private static long millis(String date) {
        return LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // kept as sent
            }
            query.put(key, value);
        }
        return query;
    }

    /**
     * MPEG-1 Layer III, 32 kbit/s, 44.1 kHz, mono, no CRC: each frame is 144 * 32000 / 44100 =
     * 104 bytes holding 1152 samples, and zero side information and main data decode as silence.
     */
    private static byte[] silentMp3(int seconds) {
        int frames = seconds * 44100 / 1152 + 1;
        byte[] mp3 = new byte[frames * 104];
        for (int i = 0; i < frames; i++) {
            mp3[i * 104] = (byte) 0xFF;
            mp3[i * 104 + 1] = (byte) 0xFB;
            mp3[i * 104 + 2] = (byte) 0x10;
            mp3[i * 104 + 3] = (byte) 0xC4;
        }
        return mp3;
    }

    /** A 48x48 icon: a square in a colour taken from the app id, on a lighter ground. */
    private static byte[] icon(String id) throws IOException {
        int colour = id.hashCode() * 0x9E3779B1 & 0x7F7F7F;
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                boolean inner = x >= 8 && x < 40 && y >= 8 && y < 40;
                image.setRGB(x, y, inner ? colour : colour | 0x808080);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Reply json(Object value) {
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(String value) {
        return new Reply(200, "text/plain; charset=utf-8", value.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static class Catalogue {
        List<Country> countries;
        List<Tone> ringtones;
        List<String> keywords;
        List<App> apps;
        List<Notice> notices;
    }

    private static class Country {
        String code;
        String lang;
    }

    private static class Tone {
        String id;
        String name;
        String path;
        int downloads;
        String added;
        String country;
        int seconds;
    }

    private static class App {
        String id;
        String name;
        String url;
        String icon;
    }

    private static class Notice {
        String id;
        String type;
        String name;
        String description;
        String objectId;
        String countries;
        String start;
        String end;
    }
}
