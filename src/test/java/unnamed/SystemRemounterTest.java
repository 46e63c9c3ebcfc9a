/*
 * Runs SystemRemounter.copyFileWithMode on files in the app's cache folder, once copying an
 * existing file and once with a source that does not exist.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.syvitix.szzdogate.MyApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * The remount and the platform.xml edit need a rooted device (and would touch this host's own
 * mounts): here the shell step they rest on runs for real, without root.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemRemounterTest {

    @Test
    public void copyFileWithModeCopiesThroughTheShellAndFailsCleanly() throws Exception {
        File cache = MyApp.getAppContext().getCacheDir();
        File src = new File(cache, "platform-src.xml");
        File dest = new File(cache, "p.xml");
        Files.write(src.toPath(), "<permissions/>\n".getBytes());

        // Mode 1 must copy the file and leave it with rw-r--r-- permissions.
        assertTrue(SystemRemounter.copyFileWithMode(1, src.getPath(), dest.getPath(), false));
        assertEquals("<permissions/>\n", new String(Files.readAllBytes(dest.toPath())));
        // PosixFilePermissions needs a POSIX file system, so this check ties the test to such a
        // host.
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(dest.toPath())));

        // a source that cannot be read: the shell reports the failure (mode 3 adds no chmod)
        assertFalse(SystemRemounter.copyFileWithMode(3, new File(cache, "missing.xml").getPath(), dest.getPath(), false));
    }
}
