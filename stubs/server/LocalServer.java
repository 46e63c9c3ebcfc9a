package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import unnamed.StringCipher;

/**
 * Stand-in for the app's remote content servers (node redirects, stream ids, DNS, programme
 * guide, news, media list, web-video and channel pages, media files): a JDK HttpServer on
 * 127.0.0.1 that answers from the request and the files in its data folder
 * (stubs/server/data, or -Dserver.data=DIR). It uses no android.* class, so it also runs alone:
 * {@code java -cp target/classes server.LocalServer 8080}.
 *
 * Requests are routed by the end of their path, so the server address may carry any path
 * prefix. The JDK server refuses request paths that begin with "//": use an address without a
 * trailing slash or with a path (address() gives "http://localhost:PORT/app": the app treats
 * addresses on 127.0.0.1 as the device's own). The live-channel page names its channels on
 * 127.0.0.1:PORT, the device-local form the web-video player rewrites under the server address.
 */
public class LocalServer {
    /** The key literal ProtocolUtils passes to StringCipher (the hidden-string helpers hand it back unchanged). */
    static final String KEY = "61cd77a282dd558e61c54e5b002aa375";
    /** The key literal ZxyyActivity decrypts the media list with. */
    static final String MEDIA_KEY = "613505de1d428f2040e1001cf63a653d";
    /** Literal the client appends to the encrypted stream code in "id2=". */
    static final String ID2_SUFFIX = "257af470f3a06fd09ee94b736c12d74f21ac49cdfb25881d0182d695";
    /** Literal a stream redirect target must end with for PlayerZb1Activity to accept it. */
    static final String STREAM_SUFFIX = "327ce3f10a5201ffb621187003a6f53f";
    /** Path literal ZxyyActivity and ProtocolUtils.fetchZxMedia append for the media list. */
    static final String MEDIA_LIST = "2499cb628cde0e3c11b40aeee990ccedac2dbabb17b4b5ded63d6b6a03ebbcc3";
    /** Path literal WebViewService.loadChannelPage appends for the live-channel page. */
    static final String CHANNEL_PAGE = "d2d7c77e2c442ee7ee491f3bcf031e486b";

    private static HttpServer httpServer;
    private static boolean verbose;
    private static final Random random = new Random();

    /** Starts the server on 127.0.0.1 (port 0 = any free port) unless it runs; returns its port. */
    public static synchronized int start(int port) throws IOException {
        if (httpServer == null) {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.createContext("/", LocalServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "LocalServer");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            httpServer = s;
        }
        return httpServer.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
    }

    /** The address to put into the server-address setting. */
    public static synchronized String address() {
        return "http://localhost:" + httpServer.getAddress().getPort() + "/app";
    }

    public static void main(String[] args) throws Exception {
        verbose = true;
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("LocalServer: " + address() + " (data " + dataDir().getAbsolutePath() + ")");
        Thread.sleep(Long.MAX_VALUE);
    }

    static File dataDir() {
        return new File(System.getProperty("server.data", "stubs/server/data"));
    }

    private static String text(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> table(String name) throws IOException {
        return (Map<String, Object>) ((Map<String, Object>) Json.parse(text("server.json"))).get(name);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "127.0.0.1:" + httpServer.getAddress().getPort();
            String base = "http://" + host;
            if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
            if (path.endsWith("/v.php") || path.endsWith("/n.php")) {
                coded(ex, q.get("code"), base);
            } else if (path.endsWith("/news.php")) {
                if (!"3".equals(q.get("json"))) send(ex, 400, "text/plain", "json=3 expected");
                else send(ex, 200, "application/json", "{\"json\":" + quote(text("news.json").replace("{base}", base)) + "}");
            } else if (path.endsWith(MEDIA_LIST)) {
                send(ex, 200, "text/plain", StringCipher.encryptAlt(MEDIA_KEY, ascii(text("media.json").replace("{base}", base))));
            } else if (path.endsWith(CHANNEL_PAGE)) {
                StringBuilder items = new StringBuilder();
                for (Map.Entry<String, Object> e : table("streams").entrySet()) {
                    items.append(String.format("<li data-src=\"%1$s/media/live/%2$s\" data-channel=\"%3$s\">%3$s</li>%n",
                            "127.0.0.1:" + httpServer.getAddress().getPort(), e.getKey(), e.getValue()));
                }
                send(ex, 200, "text/html", text("channels.html").replace("{items}", items));
            } else if (path.contains("/media/")) {
                media(ex, path.substring(path.lastIndexOf("/media/") + 7));
            } else if (path.contains("/video/") && path.endsWith(".html")) {
                String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
                Object title = table("streams").get(name);
                if (title == null) send(ex, 404, "text/plain", "no such video");
                else send(ex, 200, "text/html", text("webvideo.html").replace("{title}", (String) title)
                        .replace("{m3u8}", base + "/media/live/" + name + "/playlist.m3u8"));
            } else if (path.contains("/news/")) {
                article(ex, path.substring(path.lastIndexOf("/news/")));
            } else {
                for (Map.Entry<String, Object> e : table("nodes").entrySet()) {
                    for (Object node : (List<Object>) e.getValue()) {
                        String n = (String) node;
                        if (path.endsWith(n) || path.endsWith(n.replaceAll("/$", ""))) {
                            send(ex, 200, "text/html", "<html><head><title>" + e.getKey() + "</title></head><body>"
                                    + n + "</body></html>");
                            return;
                        }
                    }
                }
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            if (verbose) e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** v.php / n.php: the whole query travels in "code", encrypted with KEY. */
    private static void coded(HttpExchange ex, String code, String base) throws IOException {
        String decrypted = decrypt(code);
        if (decrypted == null) {
            send(ex, 400, "text/plain", "bad code");
            return;
        }
        Map<String, String> p = query(decrypted);
        String api = String.valueOf(p.get("api"));
        if (p.containsKey("id2")) {
            String v = p.get("id2");
            String streamCode = v.endsWith(ID2_SUFFIX) ? decrypt(v.substring(0, v.length() - ID2_SUFFIX.length())) : null;
            Object target = streamCode == null ? null : table("codes").get(streamCode);
            if (streamCode == null) send(ex, 400, "text/plain", "bad id2");
            else if (target == null) send(ex, 404, "text/plain", "no such stream");
            else redirect(ex, base + "/media/live/" + target + ".m3u8?k=" + STREAM_SUFFIX);
        } else if (p.containsKey("channel_name")) {
            String schedule = "[]";
            if (table("streams").containsValue(p.get("channel_name"))) {
                schedule = "[{\"content\":" + text("schedule.json").trim() + "}]";
            }
            send(ex, 200, "text/plain", StringCipher.encryptAlt(KEY, ascii(schedule)));
        } else if (api.equals("szzd")) {
            @SuppressWarnings("unchecked")
            List<Object> nodes = (List<Object>) table("nodes").get(p.get("id"));
            if (nodes == null || nodes.isEmpty()) {
                send(ex, 404, "text/plain", "no such node list");
                return;
            }
            int i = "on".equals(p.get("random")) ? random.nextInt(nodes.size())
                    : Math.abs(parseInt(p.get("index"))) % nodes.size();
            String uri = p.containsKey("uri") ? p.get("uri") : "/";
            String node = ((String) nodes.get(i)).replaceAll("/$", "");
            String url = ("1".equals(p.get("ssl")) ? "https://" : "http://") + base.substring(7) + node
                    + (uri.startsWith("/") ? uri : "/" + uri);
            if ("redirect".equals(p.get("action"))) redirect(ex, url);
            else send(ex, 200, "text/plain", url);
        } else if (api.equals("getid") || api.equals("dns")) {
            String key = api.equals("getid") ? p.get("url") : decrypt(p.get("url2"));
            Object value = key == null ? null : table(api.equals("getid") ? "ids" : "dns").get(key);
            if (value == null) send(ex, 404, "text/plain", "unknown " + key);
            else send(ex, 200, "text/plain", (String) value);
        } else {
            send(ex, 400, "text/plain", "unknown query");
        }
    }

    /** decryptAlt with KEY, or null when the text is no cipher text. */
    private static String decrypt(String hex) {
        if (hex == null || !hex.matches("[0-9a-f]{8}([0-9a-f]{2})*")) return null;
        try {
            String s = StringCipher.decryptAlt(KEY, hex);
            return s.matches("[\\x20-\\x7e]*") ? s : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static void article(HttpExchange ex, String url) throws IOException {
        Map<String, Object> news = (Map<String, Object>) Json.parse(text("news.json"));
        for (Object site : news.values()) {
            for (Object item : (List<Object>) ((Map<String, Object>) site).get("list")) {
                Map<String, Object> m = (Map<String, Object>) item;
                if (url.equals(m.get("url"))) {
                    send(ex, 200, "text/html", text("article.html").replace("{title}", (String) m.get("title"))
                            .replace("{site}", (String) ((Map<String, Object>) site).get("site_title")));
                    return;
                }
            }
        }
        send(ex, 404, "text/plain", "no such article");
    }

    /** Media under ".../media/": live playlists and segments, data/media files, listed media. */
    @SuppressWarnings("unchecked")
    private static void media(HttpExchange ex, String rest) throws IOException {
        String[] parts = rest.split("/");
        if (rest.contains("..")) {
            send(ex, 400, "text/plain", "bad path");
        } else if (parts[0].equals("live")) {
            if (parts.length != 3 || !table("streams").containsKey(parts[1])) send(ex, 404, "text/plain", "no such stream");
            else if (rest.endsWith(".m3u8")) send(ex, 200, "application/vnd.apple.mpegurl", text("live.m3u8"));
            else if (rest.endsWith(".mp3")) sendBytes(ex, "audio/mpeg", silentMp3(42));
            else send(ex, 404, "text/plain", "not found");
        } else if (new File(dataDir(), "media/" + rest).isFile()) {
            sendBytes(ex, rest.endsWith(".png") ? "image/png" : "application/octet-stream",
                    Files.readAllBytes(new File(dataDir(), "media/" + rest).toPath()));
        } else {
            for (Object item : (List<Object>) ((Map<String, Object>) Json.parse(text("media.json"))).get("list")) {
                if (((List<Object>) ((Map<String, Object>) item).get("video")).contains("/media/" + rest)) {
                    if (rest.endsWith(".wav")) sendBytes(ex, "audio/wav", toneWav(8000, 4000));
                    else sendBytes(ex, "audio/mpeg", silentMp3(42));
                    return;
                }
            }
            send(ex, 404, "text/plain", "not found");
        }
    }

    /** A 440 Hz tone: mono 16-bit PCM WAV. */
    static byte[] toneWav(int rate, int samples) {
        byte[] b = new byte[44 + 2 * samples];
        java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        bb.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) bb.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return b;
    }

    /** Silent MPEG-1 Layer III frames, 32 kbit/s, 48 kHz, mono: 96 bytes and 24 ms each. */
    static byte[] silentMp3(int frames) {
        byte[] b = new byte[96 * frames];
        for (int i = 0; i < b.length; i += 96) {
            b[i] = (byte) 0xFF;
            b[i + 1] = (byte) 0xFB;
            b[i + 2] = (byte) 0x14;
            b[i + 3] = (byte) 0xC0;
        }
        return b;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Non-ASCII characters as JSON \\u escapes: StringCipher carries one byte per character. */
    static String ascii(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    /** A JSON string literal, ASCII only. */
    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/plain", location);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : b.length);
        if (!head) ex.getResponseBody().write(b);
    }

    /** Binary answer with single byte ranges ("Range: bytes=a-" or "a-b"). */
    private static void sendBytes(HttpExchange ex, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0, to = b.length - 1, status = 200;
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] r = range.substring(6).split("-", -1);
            from = Integer.parseInt(r[0]);
            if (!r[1].isEmpty()) to = Math.min(to, Integer.parseInt(r[1]));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
            status = 206;
        }
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : to - from + 1);
        if (!head) {
            OutputStream os = ex.getResponseBody();
            os.write(b, from, to - from + 1);
        }
    }

    /** Minimal JSON reader for the data files: objects, arrays, strings, numbers, literals. */
    static final class Json {
        private final String s;
        private int p;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            return new Json(s).value();
        }

        private char next() {
            while (Character.isWhitespace(s.charAt(p))) p++;
            return s.charAt(p);
        }

        private Object value() {
            char c = next();
            if (c == '{' || c == '[') {
                p++;
                Map<String, Object> map = c == '{' ? new LinkedHashMap<>() : null;
                List<Object> list = c == '[' ? new ArrayList<>() : null;
                char end = c == '{' ? '}' : ']';
                if (next() == end) {
                    p++;
                } else {
                    for (char d = ','; d == ','; p++) {
                        if (map == null) {
                            list.add(value());
                        } else {
                            String k = (String) value();
                            if (next() != ':') throw new IllegalArgumentException("':' expected at " + p);
                            p++;
                            map.put(k, value());
                        }
                        d = next();
                        if (d != ',' && d != end) throw new IllegalArgumentException(end + " expected at " + p);
                    }
                }
                return map != null ? map : list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (p++; (c = s.charAt(p++)) != '"'; b.append(c)) {
                    if (c != '\\') continue;
                    c = s.charAt(p++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(p, p + 4), 16);
                        p += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                return b.toString();
            }
            int start = p;
            while (p < s.length() && ",}] \t\r\n".indexOf(s.charAt(p)) < 0) p++;
            String t = s.substring(start, p);
            return t.equals("null") ? null : t.equals("true") || t.equals("false") ? Boolean.valueOf(t) : Double.valueOf(t);
        }
    }
}
