/*
 * Checks that a recursive folder export still writes its CSV and reports success when the folder
 * holds a sub-folder that cannot be listed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.syvitix.szzdogate.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class NodeExporterTest {

    @Test
    public void aRecursiveFolderExportPassesOverASubFolderItMayNotList() throws Exception {
        // The absolute folder path; the export's result map is keyed by it, and it also appears in
        // the success message.
        String dir = NodeExporter.resolvePath(StoragePaths.smsFolder);
        File folder = new File(dir);
        // Only this file's link appears in the expected CSV, so the unlistable link has to be
        // passed over rather than ending the export.
        Files.write(new File(folder, "短信|7.txt").toPath(), "http://b.example/q\n".getBytes());
        // a sub-folder the app may not list, as Android/data on Android 11 (here a link to another
        // process's open files, which the tests' user may not list)
        Files.createSymbolicLink(new File(folder, "data").toPath(), Paths.get("/proc/1/fdinfo"));
        // Without this preference set, the export would not be recursive, and the unlistable
        // sub-folder would not be part of the test.
        PreferenceUtils.putBoolean(R.string.pref_key_is_recursive_folder, true);

        String csv = NodeExporter.exportFolderTree(StoragePaths.smsFolder, "短信.csv", false).get(dir);

        assertEquals("导出【 " + dir + "】各子文件夹节点到【 " + dir + "短信.csv】成功!", csv);
        // Read as UTF-8 so that the Chinese columns compare equal.
        assertEquals("http://b.example/q,明慧网,短信\n", new String(Files.readAllBytes(new File(folder, "短信.csv").toPath()), "UTF-8"));
    }
}
