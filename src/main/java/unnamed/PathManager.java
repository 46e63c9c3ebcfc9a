/*
 * Keeps one shared pool of node URLs, built on a background thread and handed out in turn or at
 * random. start launches load, which moves state through 101, 102 and 103 with setState and ends
 * in finish, which stamps finishedAt. getState later turns an aged result back into 0, so callers
 * call start again. Every member that touches nodes, cursor or state locks the instance, while the
 * network calls inside load run outside the lock, so readers see nodes appear one at a time.
 */
package unnamed;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.syvitix.szzdogate.Activity.MainActivity;
import org.syvitix.szzdogate.Data.PlayItem;

/**
 * The node pool: the servers (nodes) the players and the media library fetch through. Its nodes
 * come from the server-address setting: the server itself (category 0), then the nodes its
 * long-acting (category 1) and ogColl (category 2) redirects lead to (ProtocolUtils). Node URLs
 * are absolute, without a final "/".
 * <p>
 * States: 0 not loaded (call start); 101 loading, the server node is in; 102 asking for the
 * long-acting node; 103 asking for the ogColl node; 115 ready; 100 no server address set; 120
 * the server cannot be reached; 121 every node was dropped. While enabled, a ready pool older
 * than ten minutes and a failure older than a minute read as 0 again, so the next caller reloads;
 * players disable the manager while they stream so their pool stays as it is.
 */
public class PathManager {
    private static final long REFRESH_MS = 10 * 60 * 1000L;
    private static final long RETRY_MS = 60 * 1000L;
    private static PathManager instance;

    private final List<PlayItem> nodes = new ArrayList<>();
    private final Random random = new Random();
    private int state;
    private boolean enabled = true;
    /**
     * Set when a load finishes or when removePath empties a ready pool; getState measures the
     * expiry from it.
     */
    private long finishedAt;
    /**
     * Index of the node pickPath hands out next; removePath shifts it so it keeps pointing at the
     * same node.
     */
    private int cursor;
    private Thread loader;

    public static synchronized PathManager getInstance() {
        if (instance == null) {
            instance = new PathManager();
        }
        return instance;
    }

    public synchronized int getState() {
        // Example: 115 that finished eleven minutes ago reads as 0, while 120 that finished thirty
        // seconds ago stays 120; nothing resets while a load runs.
        if (enabled && isIdle() && state != 0
                && System.currentTimeMillis() - finishedAt > (state == 115 ? REFRESH_MS : RETRY_MS)) {
            state = 0;
        }
        return state;
    }

    /** Loads the pool on a background thread, unless a load is running already. */
    public synchronized void start() {
        if (!isIdle()) {
            return;
        }
        // Set before the thread starts so getState shows loading at once.
        state = 101;
        loader = new Thread(this::load, "PathManager");
        loader.setDaemon(true);
        loader.start();
    }

    public synchronized int getMediaCount() {
        return nodes.size();
    }

    /**
     * The node after the one handed out last (from the first node again with restart, a random
     * one with random). Never null: with an empty pool, an item for the server address itself
     * (its URL "" when none is set, so it is invalid).
     */
    public synchronized PlayItem pickPath(boolean restart, boolean random) {
        if (random && !nodes.isEmpty()) {
            return pickRandomPath();
        }
        if (nodes.isEmpty()) {
            // A fresh item on each call; it is not part of nodes.
            return new PlayItem(0, 0, serverAddress(), 0);
        }
        // Wraps around: with three nodes the calls hand out 0, 1, 2, 0 and so on.
        if (restart || cursor >= nodes.size()) {
            cursor = 0;
        }
        return nodes.get(cursor++);
    }

    /** A node picked at random; null with an empty pool. */
    public synchronized PlayItem pickRandomPath() {
        return nodes.isEmpty() ? null : nodes.get(random.nextInt(nodes.size()));
    }

    /** Drops the node with item's URL (one that failed); an emptied ready pool turns 121. */
    public synchronized void removePath(PlayItem item) {
        if (item == null) {
            return;
        }
        // Runs back to front so remove(i) never shifts an index still to be visited.
        for (int i = nodes.size() - 1; i >= 0; i--) {
            if (nodes.get(i).getUrl().equals(item.getUrl())) {
                nodes.remove(i);
                // Example: nodes A, B, C with cursor 2 (C next); removing A makes cursor 1, which
                // is still C.
                if (cursor > i) cursor--;
            }
        }
        // A pool emptied during loading keeps its loading state; only a ready pool becomes 121.
        if (nodes.isEmpty() && state == 115) {
            state = 121;
            finishedAt = System.currentTimeMillis();
        }
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** True while no load is running. */
    public synchronized boolean isIdle() {
        return loader == null || !loader.isAlive();
    }

    /** The node URLs, best first (the server itself leads). */
    public synchronized List<String> getTopPaths() {
        List<String> paths = new ArrayList<>();
        for (PlayItem node : nodes) {
            paths.add(node.getUrl());
        }
        return paths;
    }

    /** The URL of node index; null when there is no such node. */
    public synchronized String getPathAt(int index) {
        return index >= 0 && index < nodes.size() ? nodes.get(index).getUrl() : null;
    }

    private void load() {
        synchronized (this) {
            // Cleared under the lock; until the server node is added, pickPath returns the
            // fallback item.
            nodes.clear();
            cursor = 0;
        }
        String server = serverAddress();
        if (server.isEmpty()) {
            finish(100);
            return;
        }
        setState(101);
        // The server is always added first, which is why it leads getTopPaths; its result does not
        // count toward answered.
        add(0, server);
        setState(102);
        boolean answered = add(1, ProtocolUtils.fetchLongActing(server));
        setState(103);
        // The second lookup runs even when the first one already answered, since the right side of
        // |= is always evaluated.
        answered |= add(2, ProtocolUtils.fetchOgColl(server));
        // The server is probed only when neither lookup produced a node; any HTTP status then
        // keeps a pool that holds the server alone.
        if (!answered && !answers(server)) {
            synchronized (this) {
                // Removes the server node added earlier, so a 120 pool is empty.
                nodes.clear();
            }
            finish(120);
            return;
        }
        finish(115);
    }

    /** Adds the node that url (a server's base, or a redirect target) names; false when none. */
    private synchronized boolean add(int category, String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        String node = url.trim();
        if (node.contains("/v.php?code=")) {
            node = node.substring(0, node.indexOf("/v.php?code="));
        }
        while (node.endsWith("/")) {
            node = node.substring(0, node.length() - 1);
        }
        for (PlayItem known : nodes) {
            // A URL already in the pool counts as an answer but is not added twice.
            if (known.getUrl().equals(node)) return true;
        }
        nodes.add(new PlayItem(category, 0, node, nodes.size() + 1));
        return true;
    }

    /** Whether the server answers HTTP at all (any status). */
    private static boolean answers(String server) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(server + "/").openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            try {
                return conn.getResponseCode() > 0;
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }

    private synchronized void setState(int state) {
        this.state = state;
    }

    private synchronized void finish(int state) {
        this.state = state;
        finishedAt = System.currentTimeMillis();
    }

    private static String serverAddress() {
        String server = MainActivity.getServerAddress();
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server;
    }
}
