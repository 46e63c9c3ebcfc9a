/*
 * Exercises SaveStorage's file operations under the app's save path: screenshots saved as JPEGs in
 * a folder per title, a file copied from the shared Downloads folder into the app's shared folder,
 * and text files saved, renamed, listed, read and deleted. It also checks that a UTF-8 or UTF-16
 * byte order mark survives moves, appends and overwrites. Results come as a CommandResult whose
 * result is 0 on success; the other codes are pinned as the tests expect them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.syvitix.szzdogate.Bean.CommandResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SaveStorageTest {

    @Test
    public void screenshotsGoIntoAFolderPerTitleAsNumberedJpegs() {
        // Width and height differ (20 by 10), so decoding the two files checks that each picture
        // keeps its own dimensions.
        Bitmap bmp = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        CommandResult first = SaveStorage.saveScreenshot("文章", "001", bmp);
        CommandResult second = SaveStorage.saveScreenshot("文章", "002", bmp);

        // errorMsg is the assertion's message, so a failing save shows its reason.
        assertEquals(first.errorMsg, 0, first.result);
        assertEquals(second.errorMsg, 0, second.result);
        File dir = new File(SaveStorage.getSavePath(), StoragePaths.shareImageFolder + "文章");
        // the second save keeps the first picture
        assertEquals(20, BitmapFactory.decodeFile(new File(dir, "001.jpg").getPath()).getWidth());
        assertEquals(10, BitmapFactory.decodeFile(new File(dir, "002.jpg").getPath()).getHeight());
        // A null bitmap gives result 1 rather than an exception.
        assertEquals(1, SaveStorage.saveScreenshot("文章", "003", null).result);
    }

    @Test
    public void exportToDownloadsCopiesAFinishedDownloadIntoTheSharedFolder() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Robolectric's public Downloads folder may not exist yet, and the write below needs it.
        downloads.mkdirs();
        Files.write(new File(downloads, "说明.pdf").toPath(), "%PDF-1.4 data".getBytes());

        CommandResult rc = SaveStorage.exportToDownloads("说明.pdf");

        assertEquals(rc.errorMsg, 0, rc.result);
        File copy = new File(SaveStorage.getSavePath(), StoragePaths.otherSharedFolder + "说明.pdf");
        // The copy must match the source byte for byte, read back as text.
        assertEquals("%PDF-1.4 data", new String(Files.readAllBytes(copy.toPath())));
        // A blank name gives 1, and a name that is not in Downloads gives 5.
        assertEquals(1, SaveStorage.exportToDownloads(" ").result);
        assertEquals(5, SaveStorage.exportToDownloads("missing.pdf").result);
    }

    @Test
    public void textFilesAreSavedRenamedListedAndDeleted() {
        String dir = StoragePaths.smsFolder;
        // Paths are relative to the save path and start with the folder prefix.
        assertTrue(SaveStorage.writeText(dir + "szzd_动态网_a.txt", "明真相 http://localhost/a"));
        assertTrue(SaveStorage.writeText(dir + "szzd_b.txt", "第二条"));
        // listFileNames gives names without .txt and in no order the test relies on, hence the
        // sort.
        assertEquals(Arrays.asList("szzd_b", "szzd_动态网_a"), sorted(SaveStorage.listFileNames(dir, 0)));

        assertTrue(SaveStorage.moveFile(dir + "szzd_动态网_a.txt", dir + "szzd_改名.txt"));
        // What is read back ends in CRLF, though none was written.
        assertEquals("明真相 http://localhost/a\r\n", SaveStorage.readText(dir + "szzd_改名.txt"));
        assertEquals(Arrays.asList("szzd_b", "szzd_改名"), sorted(SaveStorage.listFileNames(dir, 0)));

        assertTrue(SaveStorage.deleteFile(dir + "szzd_改名.txt"));
        // clearDirectory removes the remaining szzd_b, after which the folder lists empty.
        assertTrue(SaveStorage.clearDirectory(dir));
        assertEquals(Collections.emptyList(), SaveStorage.listFileNames(dir, 0));
    }

    @Test
    public void textFilesWithAByteOrderMarkKeepItWhenMovedAppendedToOrOverwritten() throws Exception {
        String dir = StoragePaths.smsFolder;
        File moved = new File(SaveStorage.getSavePath(), dir + "szzd_移动.txt");
        // saved by a PC editor: UTF-8 with its mark
        byte[] saved = "\uFEFF明真相\r\n".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(SaveStorage.getSavePath(), dir + "szzd_记事本.txt").toPath(), saved);

        assertTrue(SaveStorage.moveFile(dir + "szzd_记事本.txt", dir + "szzd_移动.txt"));
        // The move keeps every byte, the mark included.
        assertArrayEquals(saved, Files.readAllBytes(moved.toPath()));
        // the error log's append: the last line break is found, so no empty line comes between
        assertTrue(FileUtils.writeTextOrAppend(moved.getPath(), "三退", true));
        // readText leaves the mark out, and the appended line ends in CRLF like the first one.
        assertEquals("明真相\r\n三退\r\n", SaveStorage.readText(dir + "szzd_移动.txt"));

        File utf16 = new File(SaveStorage.getSavePath(), dir + "szzd_utf16.txt");
        // A UTF-16LE file with its mark, to see whether an overwrite keeps its encoding.
        Files.write(utf16.toPath(), "\uFEFF旧的".getBytes(StandardCharsets.UTF_16LE));
        assertTrue(SaveStorage.writeText(dir + "szzd_utf16.txt", "新的"));
        // The new text is written in UTF-16LE with the mark, not in UTF-8.
        assertArrayEquals("\uFEFF新的".getBytes(StandardCharsets.UTF_16LE), Files.readAllBytes(utf16.toPath()));
    }

    /**
     * Sorts the given list in place and returns it, so the list from listFileNames must be
     * mutable.
     */
    private static java.util.List<String> sorted(java.util.List<String> names) {
        Collections.sort(names);
        return names;
    }
}
