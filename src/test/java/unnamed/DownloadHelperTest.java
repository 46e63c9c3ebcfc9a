/*
 * Checks end to end that DownloadHelper.startDownload fetches a URL into the shared Downloads
 * folder under the given file name. A JDK HttpServer on a free loopback port serves 50000 known
 * bytes. The listener's taskEnd records the end cause, and the test pumps Robolectric's main
 * looper until that cause arrives. It then compares the saved file with the served bytes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener2;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {

    @Test
    public void downloadsFromTheLocalServerIntoDownloads() throws Exception {
        // Android creates the manifest's providers with the app, Robolectric only on demand
        Robolectric.setupContentProvider(OkDownloadProvider.class, "org.syvitix.szzdogate.com.liulishuo.okdownload");
        // Each byte is i*31 cut to a byte, so the content is not uniform and a short, shifted or
        // zero-filled file fails the array comparison; byte 9, for example, is 279, which wraps to
        // 23.
        byte[] body = new byte[50000];
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31);
        // Port 0 lets the system choose a free port, which is read back through getAddress; a
        // backlog of 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/media/clip.bin", exchange -> {
            // The declared length equals the body, so the response carries a fixed Content-Length
            // rather than chunked encoding.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Stays null until taskEnd runs, which is what the polling loop below waits on.
        AtomicReference<EndCause> end = new AtomicReference<>();
        try {
            DownloadHelper.startDownload("http://localhost:" + server.getAddress().getPort() + "/media/clip.bin",
                    "clip.bin", new DownloadListener2() {
                        @Override
                        public void taskStart(DownloadTask task) {
                        }

                        @Override
                        public void taskEnd(DownloadTask task, EndCause cause, Exception realCause) {
                            end.set(cause);
                        }
                    });
            // Up to 1000 rounds, about ten seconds or more: each round runs main-looper tasks that
            // are due, so callbacks posted to the main thread get run, and then sleeps so the
            // download threads can move on.
            for (int i = 0; i < 1000 && end.get() == null; i++) {
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
        } finally {
            // Stopping in finally frees the port even when the download or the wait throws; a
            // delay of 0 closes at once.
            server.stop(0);
        }

        // After a timeout end is still null and this fails, just as it does for any cause other
        // than COMPLETED.
        assertEquals(EndCause.COMPLETED, end.get());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "clip.bin");
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }
}
