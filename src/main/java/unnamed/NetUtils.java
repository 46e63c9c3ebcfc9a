/*
 * Runs blocking HTTP requests over HttpURLConnection and never lets an exception out. Every
 * request is opened through open, which applies the timeout to both connect and read and adds the
 * optional no-cache headers. fetchPageText lets the connection follow redirects itself and reads
 * the body. fetchFinalUrl, resolveUrl and isReachable all go through follow, which walks redirects
 * by hand with header-only requests and returns the last URL or "".
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP over HttpURLConnection. Every call answers "" (or false) on failure: no connection, or an
 * HTTP error status (400 and above). noCache asks the server and any cache between for a fresh
 * answer.
 */
public class NetUtils {
    /**
     * follow makes at most MAX_REDIRECTS + 1 requests, so 10 redirects are followed and a chain
     * needing an 11th ends as "".
     */
    private static final int MAX_REDIRECTS = 10;
    /**
     * Example: a Content-Type of "text/html; Charset=GBK" yields "GBK".
     */
    private static final Pattern CHARSET = Pattern.compile("charset=([\\w.-]+)", Pattern.CASE_INSENSITIVE);

    /** The body of url as text (charset from Content-Type, else UTF-8), same-scheme redirects followed. */
    public static String fetchPageText(String url, boolean noCache, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = open(new URL(url.trim()), noCache, timeoutMs);
            conn.setInstanceFollowRedirects(true);
            if (conn.getResponseCode() >= 400) {
                return "";
            }
            String charset = "UTF-8";
            String type = conn.getContentType();
            if (type != null) {
                Matcher m = CHARSET.matcher(type);
                if (m.find()) charset = m.group(1);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            }
            // An unsupported charset name makes Charset.forName throw, and the catch turns that
            // into "".
            return new String(out.toByteArray(), Charset.forName(charset));
        } catch (Exception e) {
            return "";
        } finally {
            // Runs on every path, including the early return for an error status.
            if (conn != null) conn.disconnect();
        }
    }

    /** The URL that url ends at after its redirects. */
    public static String fetchFinalUrl(String url, boolean noCache, int timeoutMs) {
        return fetchFinalUrl(url, noCache, timeoutMs, false);
    }

    /** As above; with pathOnly just the final URL's path and query (to append to a base). */
    public static String fetchFinalUrl(String url, boolean noCache, int timeoutMs, boolean pathOnly) {
        String target = follow(url, noCache, timeoutMs);
        if (!pathOnly || target.isEmpty()) {
            return target;
        }
        try {
            return new URL(target).getFile();
        } catch (Exception e) {
            return "";
        }
    }

    /** The address a media URL resolves to after its redirects. */
    public static String resolveUrl(String url, boolean noCache, int timeoutMs) {
        return follow(url, noCache, timeoutMs);
    }

    /** Whether url answers without an HTTP error, trying up to tries times. */
    public static boolean isReachable(String url, int tries, int timeoutMs, boolean noCache) {
        // A tries of zero or less still makes one attempt.
        for (int i = 0; i < Math.max(1, tries); i++) {
            if (!follow(url, noCache, timeoutMs).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Follows redirects by hand (also across http/https); reads headers only. */
    private static String follow(String url, boolean noCache, int timeoutMs) {
        if (StringUtils.isBlank(url)) {
            return "";
        }
        try {
            URL current = new URL(url.trim());
            for (int i = 0; i <= MAX_REDIRECTS; i++) {
                HttpURLConnection conn = open(current, noCache, timeoutMs);
                // Handling redirects here lets a Location with another scheme be followed and a
                // relative Location be resolved against the current URL.
                conn.setInstanceFollowRedirects(false);
                int code;
                String location;
                try {
                    code = conn.getResponseCode();
                    location = conn.getHeaderField("Location");
                } finally {
                    conn.disconnect();
                }
                // A 3xx answer without a Location header ends the walk as a success, because its
                // code is below 400.
                if (code >= 300 && code < 400 && location != null) {
                    current = new URL(current, location);
                    continue;
                }
                // code > 0 rules out the -1 that getResponseCode gives when the reply is not valid
                // HTTP.
                return code < 400 && code > 0 ? current.toString() : "";
            }
        } catch (Exception e) {
            // unreachable or malformed
        }
        return "";
    }

    private static HttpURLConnection open(URL url, boolean noCache, int timeoutMs) throws java.io.IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        if (noCache) {
            conn.setUseCaches(false);
            conn.setRequestProperty("Cache-Control", "no-cache");
        }
        return conn;
    }
}
