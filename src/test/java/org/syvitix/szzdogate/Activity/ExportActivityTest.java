/*
 * Robolectric tests for the export screen, which writes CSV files named "label_day.csv". The files
 * list links found in save folders, node lists from the pool, bookmarks and a video list. Tests
 * seed files under SaveStorage's save path, open the screen from the main screen's button, tap
 * export buttons, and then read the CSV and the toast, dialog or "last export time" label. Node
 * and video jobs run off the main thread and expose static flags, so tests poll those flags while
 * idling the main looper. The flags and throttle times are reset before each test, and the
 * PathManager singleton is cleared after it.
 */
package org.syvitix.szzdogate.Activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.syvitix.szzdogate.Data.Record;
import org.syvitix.szzdogate.MyApp;
import org.syvitix.szzdogate.R;
import ru.bartwell.exfilepicker.data.ExFilePickerResult;
import ru.bartwell.exfilepicker.ui.activity.ExFilePickerActivity;
import server.LocalServer;
import unnamed.BookmarkDbHelper;
import unnamed.PathManager;
import unnamed.PreferenceUtils;
import unnamed.QrCodeUtils;
import unnamed.SaveStorage;
import unnamed.StoragePaths;

// legacy bitmaps hold the QR image's pixels too; the native decoder's file close needs
// --add-opens java.base/java.io on Java 17 (which okdownload's test does not stand)
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ExportActivityTest {
    /**
     * Formatted once when the class loads; the tests expect every export file name to carry this
     * day stamp.
     */
    private static final String DAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

    @Before
    public void reset() {
        // the screen's job flags and throttle times are static and outlive a test
        ExportActivity.csvLoading = ExportActivity.videoLoading = false;
        ExportActivity.lastCsvExportTime = ExportActivity.lastVideoListTime = 0;
    }

    /** The node pool is a process-wide singleton: leave none behind for other tests. */
    @After
    public void dropPool() throws Exception {
        // Writing null into the private static field makes the next getInstance build a new pool.
        java.lang.reflect.Field instance = PathManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Taps 导出 on the main screen and opens the screen it asks for. */
    private static ExportActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnExport).performClick();
        return Robolectric.buildActivity(ExportActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static File dir(String folder) {
        File dir = new File(SaveStorage.getSavePath(), folder);
        // Creating the folder up front lets both seeding and reading resolve against a directory
        // that exists.
        dir.mkdirs();
        return dir;
    }

    private static void write(String folder, String name, String text) throws Exception {
        Files.write(new File(dir(folder), name).toPath(), text.getBytes(UTF_8));
    }

    private static String csv(String folder, String label) throws Exception {
        return new String(Files.readAllBytes(new File(dir(folder), label + "_" + DAY + ".csv").toPath()), UTF_8)
                .replace("\r\n", "\n");
    }

    private static String sorted(String lines) {
        // Sorting the rows removes any dependence on the order in which folders are visited. The
        // trailing "\n" is added back because split drops the last empty piece.
        String[] a = lines.split("\n");
        Arrays.sort(a);
        return String.join("\n", a) + "\n";
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // Idling first lets a toast posted to the main looper appear before it is read.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // android.R.id.message is the message view of the latest alert dialog.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Loads the node pool from the stub server (the main screen's button starts it once per process). */
    private static void loadPool() throws Exception {
        // Port 0 lets the stub server pick a free port. address() then holds the base, which ends
        // in "/app" as the host computation in a later test relies on.
        LocalServer.start(0);
        PreferenceUtils.putStringByKey(MyApp.getAppContext().getString(R.string.pref_key_server_address), LocalServer.address());
        PathManager.getInstance().start();
        // The loop polls for up to 400 × 25 ms = 10 s.
        for (int i = 0; i < 400 && !PathManager.getInstance().isIdle(); i++) Thread.sleep(25);
        assertEquals(115, PathManager.getInstance().getState());
    }

    private static void awaitNodeJob() throws Exception {
        // The loop waits up to 10 s, idling the main looper each round so the job's posted UI
        // updates run.
        for (int i = 0; i < 400 && ExportActivity.csvLoading; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(ExportActivity.csvLoading);
    }

    @Test
    public void foldersExportQrLinksAndUrlLinesAloneRecursivelyOrOneCsvPerFolder() throws Exception {
        String qr = dir(StoragePaths.qrCodeFolder).getPath();
        // The file name carries "title|category": "页一|1.jpg" gives title 页一 and code 1, which
        // appear in the CSV as that title and code 1's site label.
        assertTrue(QrCodeUtils.encodeQrToFile("http://a.example/p1", 256, 256, null, qr + "/页一|1.jpg"));
        // Only the first line is expected to be exported. The second line is not a link, and the
        // third line has text after a space, so neither is a lone URL.
        write(StoragePaths.smsFolder, "短信|7.txt", "http://b.example/q\n不是链接\nhttps://c.example/r s\n");
        // shareImageFolder is joined with the sub folder name without a separator, so it is
        // expected to end with one. "x.txt" has no "|", so it gets the default label and "x" as
        // its title.
        write(StoragePaths.shareImageFolder + "文章", "x.txt", "http://d.example/\n");
        ExportActivity a = open();

        a.findViewById(R.id.btnExport0).performClick();
        assertEquals("http://a.example/p1,动态网,页一\n", csv(StoragePaths.qrCodeFolder, "书签二维码"));
        // The toast names the CSV's full path between "【 " and "】" before the success text.
        assertTrue(toast().endsWith("【 " + qr + "/书签二维码_" + DAY + ".csv】成功!\r\n\n"));
        a.findViewById(R.id.btnExport2).performClick();
        // Example: "短信|7.txt" yields title 短信 with code 7's site label, and only the lone URL line
        // becomes a row.
        assertEquals("http://b.example/q,明慧网,短信\n", csv(StoragePaths.smsFolder, "短信"));

        // recursive: the sub folders' rows go into one CSV in the folder
        a.findViewById(R.id.toggleButton1).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.toggleButton2).getVisibility());
        a.findViewById(R.id.btnExport1).performClick();
        // The expected rows include the QR image written into qrCodeFolder, so that folder is
        // expected to lie below shareImageFolder.
        assertEquals("http://a.example/p1,动态网,页一\nhttp://d.example/,未设定,x\n", sorted(csv(StoragePaths.shareImageFolder, "图片分享")));
        assertTrue(dialogText().contains("各子文件夹节点到【 " + dir(StoragePaths.shareImageFolder) + "/图片分享_" + DAY + ".csv】成功!"));

        // recursive with one CSV per folder
        a.findViewById(R.id.toggleButton2).performClick();
        // With toggleButton2 on, each sub folder gets its own CSV named after that folder.
        a.findViewById(R.id.btnExport1).performClick();
        assertEquals("http://d.example/,未设定,x\n", csv(StoragePaths.shareImageFolder + "文章", "文章"));
        assertTrue(dialogText().contains("/文章/文章_" + DAY + ".csv】成功!"));

        // the screen shows the last export times and the switches next time
        a = open();
        for (int id : new int[]{R.id.desc0, R.id.desc1, R.id.desc2}) {
            assertTrue(text(a, id).startsWith("最后导出时间: "));
        }
        // desc3 is empty because the storage nodes were never exported in this test.
        assertEquals("", text(a, R.id.desc3));
        assertTrue(((android.widget.ToggleButton) a.findViewById(R.id.toggleButton2)).isChecked());
    }

    @Test
    public void pickedFolderIsExportedAndAnEmptyOneNamed() throws Exception {
        write("选中", "链接|9.txt", "http://e.example/\n");
        dir("空的");
        ExportActivity a = open();
        a.findViewById(R.id.btnExport5).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ExFilePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // Request code 9 is the one the screen's picker result is expected to come back with.
        assertEquals(9, picker.requestCode);

        // The picker result gives the parent path with a trailing slash, plus the chosen folder
        // names.
        String root = SaveStorage.getSavePath() + "/";
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra("RESULT", new ExFilePickerResult(root, Arrays.asList("选中"))));
        // "链接|9.txt" gives title 链接 and code 9's site label.
        assertEquals("http://e.example/,法轮大法网,链接\n", csv("选中", "选中"));
        assertTrue(toast().endsWith("【 " + root + "选中/选中_" + DAY + ".csv】成功!\r\n\n"));

        // With the recursive and per-folder preferences on, a folder holding no link files yields
        // the no-nodes toast instead of a file.
        PreferenceUtils.putBoolean(R.string.pref_key_is_recursive_folder, true);
        PreferenceUtils.putBoolean(R.string.pref_key_save_csv_in_self_folder, true);
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra("RESULT", new ExFilePickerResult(root, Arrays.asList("空的"))));
        assertEquals("【" + root + "空的】文件夹底下无节点可以导出!\r\n\n", toast());
    }

    @Test
    public void storageAndPermanentNodesComeFromThePoolAndPermanentOnesAreThrottled() throws Exception {
        loadPool();
        String host = LocalServer.address().substring("http://".length(), LocalServer.address().length() - "/app".length());
        ExportActivity a = open();

        a.findViewById(R.id.btnExport3).performClick();
        // The file may hold either /la1 or /la2, so /la2 is folded into /la1 before the
        // comparison.
        assertEquals(host + "/app,http,储存节点\n" + host + "/la1,http,储存节点\n" + host + "/og1,http,储存节点\n",
                csv(StoragePaths.storageNodeFolder, "储存节点").replace("/la2", "/la1"));
        assertTrue(text(a, R.id.desc3).startsWith("最后导出时间: "));

        a.findViewById(R.id.btnExport4).performClick();
        // The node job runs in the background, and the loading view shows while csvLoading is set.
        assertEquals(View.VISIBLE, a.findViewById(R.id.loading).getVisibility());
        awaitNodeJob();
        assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
        String rows = csv(StoragePaths.normalNodeFolder, "常效节点");
        // Three rows are expected, each from /la1 or /la2 and each with an empty middle column.
        assertTrue(rows, rows.matches("(" + host + "/la[12]/,,常效节点\n){3}"));
        assertTrue(toast().endsWith("/常效节点_" + DAY + ".csv】成功!"));
        assertTrue(text(a, R.id.desc4).startsWith("最后导出时间: "));

        // A second tap inside the throttle window starts no job, so the flag stays false and a
        // wait message is shown.
        a.findViewById(R.id.btnExport4).performClick();
        assertFalse(ExportActivity.csvLoading);
        assertEquals("请10分钟后再重新请求常效节点", toast());
    }

    @Test
    public void bookmarksAreExportedNewestFirstWithTheSiteNameForAMissingTitle() throws Exception {
        ExportActivity a = open();
        a.findViewById(R.id.btnExport7).performClick();
        // With no bookmarks stored, no file is written and a toast says so.
        assertEquals("尚未储存任何书签，故无目录可以导出!", toast());

        Date at = new SimpleDateFormat("yyyyMMddHHmm").parse("202401020304");
        BookmarkDbHelper db = MyApp.getInstance().getHelper();
        db.insertBookmark(BookmarkDbHelper.Table.BOOKMARK, new Record(null, "p1001", "标题一", 2, "", at));
        db.insertBookmark(BookmarkDbHelper.Table.BOOKMARK, new Record(null, "p1002", "", 7, "", at));
        a.findViewById(R.id.btnExport7).performClick();
        // The later insert, p1002, comes first. Its empty title is replaced by code 7's site
        // label, and the time is written as yyyyMMddHHmm.
        assertEquals("p1002,明慧网,202401020304\np1001,标题一,202401020304\n", csv(StoragePaths.bookmarkFolder, "书签目录"));
        assertTrue(text(a, R.id.desc7).startsWith("最后导出时间: "));
    }

    @Test
    public void videoDirectoryWithoutAReplySaysItFailed() throws Exception {
        loadPool();
        ExportActivity a = open();
        // the video job asks the hidden media address, which gives no reply
        a.findViewById(R.id.btnExport8).performClick();
        // This polls for up to 600 × 25 ms = 15 s, longer than the node job's limit.
        for (int i = 0; i < 600 && ExportActivity.videoLoading; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(ExportActivity.videoLoading);
        assertEquals("导出视频目录失败!", toast());
    }

    @Test
    public void allAtOnceWritesEveryCsvAndListsEachResult() throws Exception {
        loadPool();
        write(StoragePaths.smsFolder, "a.txt", "http://b.example/q\n");
        MyApp.getInstance().getHelper().insertBookmark(BookmarkDbHelper.Table.BOOKMARK, new Record("p1", "书签", 1));
        ExportActivity a = open();

        // One tap runs every export; only the node job is waited for.
        a.findViewById(R.id.btnExport6).performClick();
        // the video job asks the hidden media address and never reaches the stub server
        awaitNodeJob();
        assertTrue(csv(StoragePaths.smsFolder, "短信").startsWith("http://b.example/q,"));
        assertTrue(csv(StoragePaths.storageNodeFolder, "储存节点").endsWith(",http,储存节点\n"));
        assertTrue(csv(StoragePaths.bookmarkFolder, "书签目录").startsWith("p1,书签,"));
        assertTrue(csv(StoragePaths.normalNodeFolder, "常效节点").endsWith(",,常效节点\n"));
        // desc8 is not checked, because the video job does not succeed against the stub server.
        for (int id : new int[]{R.id.desc0, R.id.desc1, R.id.desc2, R.id.desc3, R.id.desc4, R.id.desc7}) {
            assertTrue(text(a, id).startsWith("最后导出时间: "));
        }

        // again at once: the node job is throttled, and the list shows at once, bookmarks included
        a.findViewById(R.id.btnExport6).performClick();
        String shown = dialogText();
        assertTrue(shown, shown.contains("【 " + dir(StoragePaths.smsFolder) + "/短信_" + DAY + ".csv】成功!"));
        assertTrue(shown, shown.contains("储存节点_" + DAY + ".csv】成功!"));
        assertTrue(shown, shown.contains("书签目录_" + DAY + ".csv】成功!"));
        assertTrue(shown, shown.contains("请10分钟后再重新请求常效节点"));
    }

    @Test
    public void allAtOnceDuringAVideoJobListsItsResultsWhenTheNodeJobEndsAlsoWithTheScreenLeft() throws Exception {
        loadPool();
        ExportActivity a = open();
        // the video directory job started here is still fetching when 全部导出 is tapped
        a.findViewById(R.id.btnExport8).performClick();
        // 全部导出 is tapped while the video job started just before is still running.
        a.findViewById(R.id.btnExport6).performClick();
        // The screen is left before the node job ends. The summary then arrives as a toast, since
        // the screen can no longer show a dialog.
        a.onBackPressed();
        awaitNodeJob();
        String shown = toast();
        assertTrue(shown, shown.contains("储存节点_" + DAY + ".csv】成功!") && shown.contains("常效节点_" + DAY + ".csv】成功!"));
    }
}
