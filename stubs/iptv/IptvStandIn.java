/*
 * IptvStandIn: a local stand-in for third-party IPTV provider servers, for runs and tests.
 * It answers the player API (player_api.php), M3U playlists (get.php, playlist.m3u), an HTML
 * page, media paths (a generated WAV tone; a live .m3u8 path answers an HLS media playlist
 * whose one segment is that stream) and placeholder posters (generated PNGs), all built
 * from the small tab-separated files in stubs/iptv/data/. Only the JDK is used.
 *
 * Run:  java stubs/iptv/IptvStandIn.java 8090 [bindHost]   (data dir: -Diptv.data=DIR, else
 *       the first stubs/iptv/data found from the working directory upwards, else ./data)
 * Use in process:  HttpServer s = IptvStandIn.start(0); int port = s.getAddress().getPort();
 */
package iptv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;

/**
 * Every data table is loaded once in the constructor and never changed afterwards. All requests
 * then go through handle, which routes by path. Player API answers are built as nested maps and
 * lists and turned into text by the small JSON writer at the end. Playlists carry an ETag hashed
 * from their body and a Last-Modified taken from the newest data file, so a repeat fetch can get
 * 304. Media paths and get.php check the account and its expiry date before answering.
 */
public class IptvStandIn {
    static final DateTimeFormatter EPG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    static final long ADDED_BASE = 1704067200L; // 2024-01-01T00:00:00Z, "added" = base + id

    final List<String[]> accounts, categories, live, movies, series, episodes, epg;
    final long lastModified; // newest data file time, whole seconds
    final byte[] wav = makeWav();

    IptvStandIn(Path dir) throws IOException {
        accounts = read(dir, "accounts.tsv");
        categories = read(dir, "categories.tsv");
        live = read(dir, "live.tsv");
        movies = read(dir, "movies.tsv");
        series = read(dir, "series.tsv");
        episodes = read(dir, "episodes.tsv");
        epg = read(dir, "epg.tsv");
        long newest = 0;
        try (var files = Files.list(dir)) {
            for (Path p : (Iterable<Path>) files::iterator) newest = Math.max(newest, Files.getLastModifiedTime(p).toMillis());
        }
        lastModified = newest / 1000;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer s = start(port, args.length > 1 ? args[1] : "127.0.0.1", findData());
        System.out.println("IptvStandIn listening on http://" + s.getAddress().getHostString() + ":" + s.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port) throws IOException {
        return start(port, "127.0.0.1", findData());
    }

    public static HttpServer start(int port, String bindHost, Path dataDir) throws IOException {
        IptvStandIn app = new IptvStandIn(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(bindHost, port), 0);
        server.createContext("/", app::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "iptv-stand-in"); t.setDaemon(true); return t; }));
        server.start();
        return server;
    }

    static Path findData() {
        String prop = System.getProperty("iptv.data");
        if (prop != null) return Path.of(prop);
        for (Path d = Path.of("").toAbsolutePath(); d != null; d = d.getParent()) {
            if (Files.isDirectory(d.resolve("stubs/iptv/data"))) return d.resolve("stubs/iptv/data");
        }
        return Path.of("data");
    }

    static List<String[]> read(Path dir, String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t", -1));
        }
        return rows;
    }

    // ---- request dispatch ----

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
            String[] seg = path.split("/");
            if (path.equals("/player_api.php")) {
                send(ex, 200, "application/json; charset=utf-8", json(playerApi(q, base)).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/get.php")) {
                String[] acc = account(q.get("username"), q.get("password"));
                if (acc == null) send(ex, 401, "text/plain", "bad credentials".getBytes());
                else if (!active(acc)) send(ex, 403, "text/plain", "account expired".getBytes());
                else playlist(ex, base, acc, "m3u8".equals(q.get("output")) ? "m3u8" : "ts");
            } else if (path.equals("/playlist.m3u")) {
                playlist(ex, base, accounts.stream().filter(this::active).findFirst().orElseThrow(), "ts");
            } else if (path.endsWith(".html")) {
                send(ex, 200, "text/html; charset=utf-8",
                    "<!DOCTYPE html>\n<html><head><title>Provider</title></head><body><p>This is a web page, not a playlist.</p></body></html>\n".getBytes());
            } else if (seg.length == 3 && seg[1].equals("posters") && seg[2].endsWith(".png")) {
                send(ex, 200, "image/png", poster(seg[2]));
            } else if (seg.length == 5 && (seg[1].equals("live") || seg[1].equals("movie") || seg[1].equals("series"))) {
                media(ex, seg[1], seg[2], seg[3], seg[4]);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(code, head || code == 304 ? -1 : body.length);
        if (!head && code != 304) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    String[] account(String user, String pass) {
        for (String[] a : accounts) if (a[0].equals(user) && a[1].equals(pass)) return a;
        return null;
    }

    boolean active(String[] acc) {
        return acc[2].equalsIgnoreCase("Active") && Long.parseLong(acc[3]) * 1000 > System.currentTimeMillis();
    }

    // ---- player API ----

    Object playerApi(Map<String, String> q, String base) {
        String[] acc = account(q.get("username"), q.get("password"));
        if (acc == null) return obj("user_info", obj("auth", 0, "message", "Invalid username or password."));
        String action = q.getOrDefault("action", "");
        String cat = q.get("category_id");
        if (!active(acc) || action.isEmpty()) {
            long now = System.currentTimeMillis() / 1000;
            String hostOnly = base.substring(7).replaceFirst(":\\d+$", "");
            return obj("user_info", obj("username", acc[0], "password", acc[1], "message", "", "auth", 1, "status", acc[2],
                    "exp_date", acc[3], "is_trial", "0", "active_cons", "0", "created_at", String.valueOf(ADDED_BASE),
                    "max_connections", "1", "allowed_output_formats", List.of("m3u8", "ts")),
                "server_info", obj("url", hostOnly, "port", base.replaceFirst("^.*:(\\d+)$", "$1"), "server_protocol", "http",
                    "timezone", "UTC", "timestamp_now", now, "time_now", EPG_TIME.format(Instant.ofEpochSecond(now))));
        }
        List<Object> out = new ArrayList<>();
        switch (action) {
            case "get_live_categories": case "get_vod_categories": case "get_series_categories":
                String kind = action.substring(4, action.indexOf("_categories"));
                for (String[] c : categories)
                    if (c[0].equals(kind)) out.add(obj("category_id", c[1], "category_name", c[2], "parent_id", 0));
                return out;
            case "get_live_streams":
                for (int i = 0; i < live.size(); i++) {
                    String[] l = live.get(i);
                    if (cat == null || cat.equals(l[1])) out.add(obj("num", i + 1, "name", l[3], "stream_type", "live",
                        "stream_id", num(l[0]), "stream_icon", base + "/posters/live-" + l[0] + ".png", "epg_channel_id", l[2],
                        "added", added(l[0]), "category_id", l[1], "tv_archive", 0));
                }
                return out;
            case "get_vod_streams":
                for (int i = 0; i < movies.size(); i++) {
                    String[] m = movies.get(i);
                    if (cat == null || cat.equals(m[1])) out.add(obj("num", i + 1, "name", m[9], "stream_type", "movie",
                        "stream_id", num(m[0]), "stream_icon", base + "/posters/movie-" + m[0] + ".png", "rating", m[3],
                        "added", added(m[0]), "category_id", m[1], "container_extension", m[2]));
                }
                return out;
            case "get_series":
                for (int i = 0; i < series.size(); i++) {
                    String[] s = series.get(i);
                    if (cat == null || cat.equals(s[1])) out.add(obj("num", i + 1, "name", s[5], "series_id", num(s[0]),
                        "cover", base + "/posters/series-" + s[0] + ".png", "plot", s[6], "genre", s[4], "releaseDate", s[3],
                        "rating", s[2], "last_modified", added(s[0]), "category_id", s[1]));
                }
                return out;
            case "get_series_info": return seriesInfo(q.get("series_id"), base);
            case "get_vod_info": return vodInfo(q.get("vod_id"), base);
            case "get_short_epg": return shortEpg(q.get("stream_id"), q.get("limit"));
            default: return out; // unknown action: empty list
        }
    }

    Object seriesInfo(String id, String base) {
        String[] s = find(series, id);
        if (s == null) return obj("info", List.of(), "episodes", List.of());
        Map<String, Object> bySeason = new LinkedHashMap<>();
        for (String[] e : episodes) {
            if (!e[1].equals(s[0])) continue;
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) bySeason.computeIfAbsent(e[2], k -> new ArrayList<>());
            list.add(obj("id", e[0], "episode_num", num(e[3]), "title", e[6], "container_extension", e[4], "season", num(e[2]),
                "added", added(e[0]), "info", obj("movie_image", base + "/posters/episode-" + e[0] + ".png", "plot", e[7],
                    "duration", e[5], "duration_secs", seconds(e[5]))));
        }
        return obj("info", obj("name", s[5], "cover", base + "/posters/series-" + s[0] + ".png",
                "backdrop_path", List.of(base + "/posters/backdrop-series-" + s[0] + ".png"), "plot", s[6], "genre", s[4],
                "rating", s[2], "releaseDate", s[3], "category_id", s[1]),
            "episodes", bySeason);
    }

    Object vodInfo(String id, String base) {
        String[] m = find(movies, id);
        if (m == null) return obj("info", List.of(), "movie_data", List.of());
        return obj("info", obj("name", m[9], "movie_image", base + "/posters/movie-" + m[0] + ".png",
                "backdrop_path", List.of(base + "/posters/backdrop-movie-" + m[0] + ".png"), "plot", m[10], "cast", m[8],
                "director", m[7], "genre", m[6], "duration", m[5], "duration_secs", seconds(m[5]), "rating", m[3],
                "releasedate", m[4]),
            "movie_data", obj("stream_id", num(m[0]), "name", m[9], "added", added(m[0]), "category_id", m[1],
                "container_extension", m[2]));
    }

    Object shortEpg(String streamId, String limitText) {
        String[] ch = find(live, streamId);
        List<Object> out = new ArrayList<>();
        int limit = limitText == null || limitText.isEmpty() ? 4 : Integer.parseInt(limitText);
        long now = Instant.now().getEpochSecond();
        long hour = Instant.now().truncatedTo(ChronoUnit.HOURS).getEpochSecond();
        for (String[] e : epg) { // rows are kept in start order in the data file
            if (ch == null || !e[0].equals(ch[0]) || out.size() >= limit) continue;
            long start = hour + Long.parseLong(e[1]) * 60, stop = start + Long.parseLong(e[2]) * 60;
            if (stop <= now) continue;
            out.add(obj("id", e[0] + "-" + start, "epg_id", ch[2], "title", b64(e[4]), "lang", e[3],
                "start", EPG_TIME.format(Instant.ofEpochSecond(start)), "end", EPG_TIME.format(Instant.ofEpochSecond(stop)),
                "description", b64(e[5]), "channel_id", ch[2], "start_timestamp", String.valueOf(start),
                "stop_timestamp", String.valueOf(stop), "stream_id", e[0]));
        }
        return obj("epg_listings", out);
    }

    static String[] find(List<String[]> rows, String id) {
        for (String[] r : rows) if (r[0].equals(id)) return r;
        return null;
    }

    static Object num(String s) { return Long.parseLong(s); }
    static String added(String id) { return String.valueOf(ADDED_BASE + Long.parseLong(id)); }
    static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }
    static long seconds(String hms) {
        String[] p = hms.split(":");
        return Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Long.parseLong(p[2]);
    }

    // ---- playlists ----

    void playlist(HttpExchange ex, String base, String[] acc, String liveExt) throws IOException {
        String cred = acc[0] + "/" + acc[1] + "/";
        StringBuilder m = new StringBuilder("#EXTM3U\n");
        for (String[] l : live)
            entry(m, l[2], l[3], base + "/posters/live-" + l[0] + ".png", catName("live", l[1]), base + "/live/" + cred + l[0] + "." + liveExt);
        for (String[] v : movies)
            entry(m, "", v[9], base + "/posters/movie-" + v[0] + ".png", catName("vod", v[1]), base + "/movie/" + cred + v[0] + "." + v[2]);
        for (String[] e : episodes) {
            String[] s = find(series, e[1]);
            String name = String.format("%s S%02dE%02d", s[5], Integer.parseInt(e[2]), Integer.parseInt(e[3]));
            entry(m, "", name, base + "/posters/series-" + s[0] + ".png", catName("series", s[1]), base + "/series/" + cred + e[0] + "." + e[4]);
        }
        byte[] body = m.toString().getBytes(StandardCharsets.UTF_8);
        String etag;
        try {
            etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(body)).substring(0, 16) + "\"";
        } catch (Exception e) { throw new IllegalStateException(e); }
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
            ZonedDateTime.ofInstant(Instant.ofEpochSecond(lastModified), ZoneOffset.UTC)));
        String inm = ex.getRequestHeaders().getFirst("If-None-Match");
        String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
        boolean notModified = false;
        if (inm != null) {
            notModified = inm.trim().equals("*") || List.of(inm.replace("W/", "").split("\\s*,\\s*")).contains(etag);
        } else if (ims != null) {
            try { notModified = ZonedDateTime.parse(ims.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() >= lastModified; }
            catch (RuntimeException e) { notModified = false; }
        }
        send(ex, notModified ? 304 : 200, "audio/x-mpegurl; charset=utf-8", body);
    }

    static void entry(StringBuilder m, String tvgId, String title, String logo, String group, String url) {
        m.append("#EXTINF:-1 tvg-id=\"").append(tvgId).append("\" tvg-name=\"").append(title).append("\" tvg-logo=\"")
            .append(logo).append("\" group-title=\"").append(group).append("\",").append(title).append('\n').append(url).append('\n');
    }

    String catName(String kind, String id) {
        for (String[] c : categories) if (c[0].equals(kind) && c[1].equals(id)) return c[2];
        return "";
    }

    // ---- media and posters ----

    void media(HttpExchange ex, String kind, String user, String pass, String file) throws IOException {
        String[] acc = account(user, pass);
        if (acc == null || !active(acc)) { send(ex, 403, "text/plain", "forbidden".getBytes()); return; }
        int dot = file.lastIndexOf('.');
        String id = dot < 0 ? file : file.substring(0, dot);
        List<String[]> rows = kind.equals("live") ? live : kind.equals("movie") ? movies : episodes;
        if (find(rows, id) == null) { send(ex, 404, "text/plain", "no such stream".getBytes()); return; }
        if (kind.equals("live") && file.endsWith(".m3u8")) {
            send(ex, 200, "application/vnd.apple.mpegurl",
                ("#EXTM3U\n#EXT-X-TARGETDURATION:20\n#EXTINF:20.0,\n" + id + ".ts\n#EXT-X-ENDLIST\n").getBytes());
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        int len = wav.length;
        if (range == null || !range.startsWith("bytes=") || range.contains(",")) {
            send(ex, 200, "audio/wav", wav);
            return;
        }
        String[] r = range.substring(6).trim().split("-", -1);
        long from, to;
        try {
            if (r[0].isEmpty()) { from = Math.max(0, len - Long.parseLong(r[1])); to = len - 1; }
            else { from = Long.parseLong(r[0]); to = r[1].isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(r[1])); }
        } catch (RuntimeException e) { from = len; to = -1; }
        if (from >= len || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        byte[] part = new byte[(int) (to - from + 1)];
        System.arraycopy(wav, (int) from, part, 0, part.length);
        send(ex, 206, "audio/wav", part);
    }

    // 20 s of a 440 Hz sine tone, PCM 16-bit mono at 8 kHz, with a 44-byte WAV header.
    static byte[] makeWav() {
        int rate = 8000, samples = rate * 20;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
            .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000));
        return b.array();
    }

    static final Map<String, byte[]> POSTERS = new ConcurrentHashMap<>();

    // A 60x90 PNG in one colour taken from the name's hash.
    static byte[] poster(String name) {
        return POSTERS.computeIfAbsent(name, n -> {
            BufferedImage img = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
            var g = img.createGraphics();
            g.setColor(new Color(n.hashCode() & 0xFFFFFF));
            g.fillRect(0, 0, 60, 90);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new IllegalStateException(e); }
            return out.toByteArray();
        });
    }

    // ---- tiny JSON writer: Map, List, String, Number, null ----

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    static void write(StringBuilder sb, Object v) {
        if (v == null || v instanceof Number) {
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object o : (List<?>) v) { sb.append(sep); write(sb, o); sep = ","; }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}
