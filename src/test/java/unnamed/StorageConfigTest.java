/*
 * Checks that starting the app leaves every folder in StorageConfig.requiredNames under the save
 * path, and that loadConfig reads the SMS insert file into loadedEntries with one entry per line.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StorageConfigTest {

    @Test
    public void theStartCreatesTheAppFoldersAndLoadConfigReadsTheSmsSnippets() throws Exception {
        String root = SaveStorage.getSavePath() + File.separator;
        // MyApp.onCreate has run loadConfig already
        for (String folder : StorageConfig.requiredNames) {
            // The folder name is the failure message, so a missing folder is named.
            assertTrue(folder, new File(root + folder).isDirectory());
        }
        // The lines end in CRLF.
        Files.write(new File(root + StoragePaths.smsInsertFile).toPath(),
                "三退保平安\r\nhttp://localhost/x\r\n".getBytes(StandardCharsets.UTF_8));

        assertTrue(StorageConfig.loadConfig());

        // The expected entries have no line breaks and no empty entry after the final break.
        assertEquals(Arrays.asList("三退保平安", "http://localhost/x"), StorageConfig.loadedEntries);
    }
}
