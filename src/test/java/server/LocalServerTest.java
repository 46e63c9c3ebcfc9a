/*
 * Talks to the stub server over HTTP the way the app does, sending queries encrypted with
 * StringCipher.encryptAlt under the shared key. Redirect answers, the encrypted schedule and the
 * error statuses for bad codes are all checked. One server serves the whole class.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.StringCipher;

/** The stub server routes the query it decrypts with the project's StringCipher. */
public class LocalServerTest {
    /**
     * Key passed to every encryptAlt and decryptAlt call here; the server must use the same one to
     * read the queries.
     */
    private static final String KEY = "61cd77a282dd558e61c54e5b002aa375";
    private static String base;

    @BeforeClass
    public static void startServer() throws IOException {
        LocalServer.start(0);
        base = LocalServer.address();
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    private static HttpURLConnection get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // Redirects are not followed, so the test can read the 302 status and its Location header
        // itself.
        c.setInstanceFollowRedirects(false);
        return c;
    }

    /**
     * Wraps a plain query as the server expects it: encrypted with the key and sent as the code
     * parameter of /v.php.
     */
    private static String coded(String query) {
        return "/v.php?code=" + StringCipher.encryptAlt(KEY, query);
    }

    @Test
    public void encryptedQueriesAreAnsweredWithRedirects() throws IOException {
        // This query asks for a redirect to a node; the answer points at /og1/ on the same local
        // server, and that node then answers 200.
        HttpURLConnection c = get(coded("api=szzd&id=ogColl.value&index=3&random=on&action=redirect&ssl=0&uri=%2F"));
        assertEquals(302, c.getResponseCode());
        String node = c.getHeaderField("Location");
        assertTrue(node, node.matches("http://localhost:\\d+/og1/"));
        assertEquals(200, ((HttpURLConnection) new URL(node).openConnection()).getResponseCode());

        // PlayerZb1Activity: id2 = encrypted stream code + the client's suffix literal, all encrypted again.
        String code = "d36bd31f05dc9688ef5bcc16212158c5b400c5e47d889e995866ad8000603bb6";
        // The stream code is encrypted once, the server's ID2_SUFFIX is appended, and coded then
        // encrypts the whole id2 query a second time.
        c = get(coded("id2=" + StringCipher.encryptAlt(KEY, code) + LocalServer.ID2_SUFFIX));
        assertEquals(302, c.getResponseCode());
        String stream = c.getHeaderField("Location");
        // The redirect names the channel's m3u8 playlist with STREAM_SUFFIX as its k parameter,
        // and fetching it returns a body starting with #EXTM3U.
        assertTrue(stream, stream.endsWith("/media/live/zgt/2.m3u8?k=" + LocalServer.STREAM_SUFFIX));
        HttpURLConnection playlist = (HttpURLConnection) new URL(stream).openConnection();
        assertTrue(read(playlist.getInputStream()).startsWith("#EXTM3U"));
    }

    @Test
    public void scheduleIsEncryptedForItsChannel() throws IOException {
        // The channel name is sent URL-encoded inside the encrypted query, and the response body
        // comes back encrypted, so it is decrypted before the check.
        HttpURLConnection c = get("/n.php?code="
                + StringCipher.encryptAlt(KEY, "channel_name=%E4%B8%AD%E5%9B%BD%E5%8F%B0&day=&format=json"));
        assertEquals(200, c.getResponseCode());
        String json = StringCipher.decryptAlt(KEY, read(c.getInputStream()));
        assertTrue(json, json.startsWith("[{\"content\":[") && json.contains("\"time\": \"22:00\""));

        // An unknown channel still gets 200, with an encrypted empty JSON array.
        c = get("/n.php?code=" + StringCipher.encryptAlt(KEY, "channel_name=nope&day=&format=json"));
        assertEquals("[]", StringCipher.decryptAlt(KEY, read(c.getInputStream())));
    }

    @Test
    public void garbageCodesGetAnErrorStatus() throws IOException {
        // Text that is not hex, hex that does not decrypt to a query and an unknown api all get
        // 400; a known api with an unknown id gets 404.
        assertEquals(400, get("/v.php?code=not-hex").getResponseCode());
        assertEquals(400, get("/v.php?code=00ff00ff00ff00ff00ff00ff").getResponseCode());
        assertEquals(400, get(coded("api=unknown")).getResponseCode());
        assertEquals(404, get(coded("api=szzd&id=none&action=redirect")).getResponseCode());
    }

    private static String read(InputStream in) throws IOException {
        // The stream is closed once it has been read in full.
        try (InputStream s = in) {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
