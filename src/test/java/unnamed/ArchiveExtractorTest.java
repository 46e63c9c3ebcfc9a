/*
 * Checks ArchiveExtractor.extractArchive on three archives built in a temporary folder. A good one
 * unpacks next to itself, subfolders included. One with an entry that climbs out of the folder is
 * refused whole with a ZipException. A file that is not a zip is refused too.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.lingala.zip4j.exception.ZipException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ArchiveExtractorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void extractsNextToTheArchiveAndRefusesEntriesThatLeaveTheFolder() throws Exception {
        File dir = tmp.newFolder("in");
        File good = zip(new File(dir, "a.zip"), "sub/x.txt", "hello", "y.txt", "world");

        // The entries land in the archive's own folder, and the returned array holds one File per
        // entry.
        File[] files = ArchiveExtractor.extractArchive(good.getPath(), null);

        assertEquals(2, files.length);
        assertEquals("hello", new String(Files.readAllBytes(new File(dir, "sub/x.txt").toPath())));
        assertEquals("world", new String(Files.readAllBytes(new File(dir, "y.txt").toPath())));

        // "../evil.txt" would land outside the folder; "ok.txt" comes first, so this also shows
        // that even entries before the bad one are not written.
        File bad = zip(new File(dir, "b.zip"), "ok.txt", "1", "../evil.txt", "2");
        try {
            ArchiveExtractor.extractArchive(bad.getPath(), null);
            fail();
        } catch (ZipException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("非法路径"));
        }
        // nothing of the refused archive was written
        assertFalse(new File(dir, "ok.txt").exists());
        // The parent of the archive's folder is where "../evil.txt" would have been written.
        assertFalse(new File(dir.getParentFile(), "evil.txt").exists());

        File notZip = new File(dir, "c.zip");
        Files.write(notZip.toPath(), "not a zip".getBytes());
        try {
            ArchiveExtractor.extractArchive(notZip.getPath(), null);
            fail();
        } catch (ZipException e) {
            // A file that is not a zip fails with a ZipException whose message contains "不合法".
            assertTrue(e.getMessage(), e.getMessage().contains("不合法"));
        }
    }

    /**
     * Arguments come in pairs: entry name, then its text. An odd count makes the last name read
     * past the end of the array.
     */
    private static File zip(File file, String... namesAndTexts) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes());
                out.closeEntry();
            }
        }
        return file;
    }
}
