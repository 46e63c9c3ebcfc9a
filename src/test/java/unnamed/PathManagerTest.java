/*
 * Drives the PathManager singleton through loading its nodes and handing them out. load stores a
 * server address in preferences, starts the manager and polls until it is idle. The tests then
 * check the state code, the node list, picking in order and at random, and removal. A JDK
 * HttpServer answers queries to /v.php with 302 redirects, which gives two nodes besides the
 * address itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.syvitix.szzdogate.Data.PlayItem;
import org.syvitix.szzdogate.MyApp;
import org.syvitix.szzdogate.R;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PathManagerTest {
    private final PathManager pm = PathManager.getInstance();

    @Test
    public void nodesComeFromTheServerAddressAndItsRedirectsAndAreHandedOutAndDropped() throws Exception {
        // the server answers the long-acting and ogColl queries with a redirect to a node of its own
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Read after create, since create already binds the port; base has no trailing slash.
        String base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            // The query is expected as code=<ciphertext>. Stripping that prefix and decrypting
            // with the fixed key gives the plain query, and whether it contains id=longacting
            // chooses the redirect target.
            String query = exchange.getRequestURI().getRawQuery();
            if (exchange.getRequestURI().getPath().equals("/v.php") && query != null) {
                String plain = StringCipher.decryptAlt("61cd77a282dd558e61c54e5b002aa375", query.substring("code=".length()));
                exchange.getResponseHeaders().add("Location", base + (plain.contains("id=longacting") ? "/ln/" : "/og/"));
                // A length of -1 sends no body, and close below ends the exchange.
                exchange.sendResponseHeaders(302, -1);
            } else {
                // Any other path, or /v.php without a query, gets an empty 200.
                exchange.sendResponseHeaders(200, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            load(base + "/");
        } finally {
            // Stopping the server once loading is idle is enough: the picks below only read the
            // list already loaded.
            server.stop(0);
        }

        // State code expected after a successful load; 121, 100 and 120 below are the codes pinned
        // for the other outcomes.
        assertEquals(115, pm.getState());
        // The address was given with a trailing slash and the redirects pointed to /ln/ and /og/,
        // yet all three nodes compare equal without the slash.
        assertEquals(Arrays.asList(base, base + "/ln", base + "/og"), pm.getTopPaths());
        assertEquals(base + "/og", pm.getPathAt(2));
        assertNull(pm.getPathAt(3));
        // pickPath goes through the list in order and wraps round: base, /ln, /og, then base
        // again.
        assertEquals(base, pm.pickPath(false, false).getUrl());
        assertEquals(base + "/ln", pm.pickPath(false, false).getUrl());
        PlayItem og = pm.pickPath(false, false);
        assertEquals(base + "/og", og.getUrl());
        assertEquals(base, pm.pickPath(false, false).getUrl());
        assertTrue(pm.getTopPaths().contains(pm.pickRandomPath().getUrl()));

        pm.removePath(og);
        // A fresh PlayItem that carries only the base URL also removes that node, so removal does
        // not need the object that was handed out.
        pm.removePath(new PlayItem(0, 0, base, 0));
        assertEquals(Arrays.asList(base + "/ln"), pm.getTopPaths());
        // Removing the last node empties the list: random picking then gives null, while pickPath
        // still gives the base address.
        pm.removePath(pm.pickRandomPath());
        assertEquals(121, pm.getState());
        assertNull(pm.pickRandomPath());
        assertEquals(base, pm.pickPath(false, false).getUrl());
    }

    @Test
    public void noServerAddressOrAnUnreachableServerEndsInTheFailureStates() throws Exception {
        load("");
        assertEquals(100, pm.getState());
        // With no address, pickPath returns an item marked invalid rather than null.
        assertTrue(pm.pickPath(false, false).isInvalid());

        int port;
        // Binding port 0 and closing the socket again gives a port where, most likely, nothing
        // listens, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        load("http://localhost:" + port + "/");
        assertEquals(120, pm.getState());
        // The failed load leaves no media and an empty node list.
        assertEquals(0, pm.getMediaCount());
        assertFalse(pm.getTopPaths().iterator().hasNext());
    }

    /**
     * Waits up to 600 rounds of 50 ms, about 30 seconds, for start's background work. The final
     * assert fails the test on a timeout instead of letting it check a half-loaded state.
     */
    private void load(String serverAddress) throws InterruptedException {
        PreferenceUtils.putStringByKey(MyApp.getAppContext().getString(R.string.pref_key_server_address), serverAddress);
        pm.start();
        for (int i = 0; i < 600 && !pm.isIdle(); i++) {
            Thread.sleep(50);
        }
        assertTrue(pm.isIdle());
    }
}
