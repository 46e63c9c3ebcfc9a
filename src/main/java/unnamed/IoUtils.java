/*
 * Close helpers that accept null and swallow IOException, so a failed close never reaches the
 * caller; close just calls closeQuietly.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing helpers; both accept null.
 */
public class IoUtils {

    public static void close(Closeable closeable) {
        closeQuietly(closeable);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
