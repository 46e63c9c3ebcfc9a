/*
 * Robolectric tests that drive the media library screen against the stub server and check what a
 * user would see. Before each test the server is started, its address is written into the default
 * shared preferences, and the PathManager singleton is cleared, which happens again after the
 * test. Each test opens the library through MainActivity's button, then polls with waitFor, which
 * idles the main looper, until rows, toasts or dialogs appear. Some tests point the server at a
 * temporary data folder through the "server.data" system property and clear it in a finally block.
 */
package org.syvitix.szzdogate.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.syvitix.szzdogate.Bean.BeanMediaListItem;
import org.syvitix.szzdogate.R;

import server.LocalServer;
import unnamed.PathManager;

/** The media library against the stub server, started from the main screen's 真相影音 button. */
@RunWith(RobolectricTestRunner.class)
public class ZxyyActivityTest {
    /**
     * Gives each test its own empty folder for replacement server data, deleted when the test
     * ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void pointAtServer() throws Exception {
        LocalServer.start(0);
        // The address is stored before any activity is built, so the screens opened later in the
        // test reach this server.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_server_address", LocalServer.address()).commit();
        // Clearing the pool here as well means a pool loaded by an earlier test class is dropped
        // too.
        resetNodePool();
    }

    /** Each test starts, and leaves the next one, an unloaded node pool. */
    @After
    public void resetNodePool() throws Exception {
        // Reflection sets the private static "instance" to null, so the test does not reuse a pool
        // loaded earlier; renaming that field makes getDeclaredField throw NoSuchFieldException.
        Field instance = PathManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Each poll runs 10 ms of main looper work, so posted callbacks and toasts run, then sleeps so
     * background threads can progress. A condition that is already true returns at once, and the
     * deadline is checked only after a false poll.
     */
    private static void waitFor(String what, long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /**
     * Uses the intent the main screen actually started, so the library gets exactly the extras the
     * button sends; if the click starts nothing, that intent is null.
     */
    private static ZxyyActivity openLibrary() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnZxyy).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ZxyyActivity.class, intent).setup().get();
    }

    /**
     * Flattens the list for one equality check: a type 0 item becomes "■" plus its keyword, any
     * other becomes name|first title|URL list, e.g. "访谈节目|上集|[/media/_ytb/zx1002.wav]". An item
     * with an empty title list makes get(0) throw.
     */
    private static List<String> rows(List<BeanMediaListItem> items) {
        List<String> rows = new ArrayList<>();
        for (BeanMediaListItem item : items) {
            rows.add(item.getType() == 0 ? "■" + item.getKeyWord()
                    : item.getName() + "|" + item.getLstTitle().get(0) + "|" + item.getLstUrl());
        }
        return rows;
    }

    /**
     * Recurses through layer drawables, so a bitmap nested in any layer still counts as loaded.
     */
    private static boolean hasBitmap(Drawable d) {
        if (d instanceof BitmapDrawable) return true;
        if (d instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) d;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                if (hasBitmap(layers.getDrawable(i))) return true;
            }
        }
        return false;
    }

    private static Dialog waitForDialog(String what, long ms) throws InterruptedException {
        // The cast assumes the dialog has a message TextView; without one the lambda throws a
        // NullPointerException instead of timing out.
        waitFor(what, ms, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains(what));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void libraryGroupsByKeywordLoadsImagesAndOpensThePlayer() throws Exception {
        ZxyyActivity library = openLibrary();
        // The fragment's root view is the RecyclerView itself.
        RecyclerView videoView = (RecyclerView) library.videoFragment.getView();
        // Position 4 is the last row this test touches, so waiting for its holder means the data
        // has arrived and been laid out that far.
        waitFor("the rows", 20000, () -> videoView.findViewHolderForAdapterPosition(4) != null);

        // video tab: a header per keyword in order of appearance, 其他 ("" and "Array") last, one
        // row per media URL with the subtitle at its position; 音频 goes to the audio tab alone
        assertEquals(List.of("■纪录片",
                "纪录片第一集|第一集|[/media/_ytb/zx1001.wav]",
                "纪录片第二集|第二集|[/media/_ytb/zx1004.wav]",
                "■访谈",
                "访谈节目|上集|[/media/_ytb/zx1002.wav]",
                "访谈节目|下集|[/media/_ytb/zx1003.wav]",
                "■其他",
                "其他节目||[/media/_ytb/zx3001.wav]"), rows(library.videoList));
        assertEquals(List.of("音频节目|第一段|[/media/_ytb/zx2001.mp3]", "音频节目||[/media/_ytb/zx2002.mp3]"),
                rows(library.musicList));
        // Eight adapter items are 3 headers plus 5 media rows, the same as the eight entries
        // asserted above.
        assertEquals(8, videoView.getAdapter().getItemCount());
        assertEquals("获取数据成功！", ShadowToast.getTextOfLatestToast());

        // pictures come through Glide: cover.png loads, missing.png (404) keeps the placeholder
        ImageView loaded = videoView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivPicture);
        ImageView missing = videoView.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.ivPicture);
        waitFor("the picture", 10000, () -> hasBitmap(loaded.getDrawable()));
        // Instances differ between loads, so only the placeholder's class is compared.
        Drawable placeholder = library.getResources().getDrawable(R.drawable.loctuses);
        waitFor("the placeholder", 10000, () -> missing.getDrawable() != null
                && missing.getDrawable().getClass() == placeholder.getClass());
        assertFalse(hasBitmap(missing.getDrawable()));

        // a click on a row opens the player with that row's media
        videoView.findViewHolderForAdapterPosition(4).itemView.performClick();
        Intent play = shadowOf(library).getNextStartedActivity();
        assertEquals(PlayerZxMediaActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(0, play.getIntExtra("MediaPlayType", -1));
        assertEquals(0, play.getIntExtra("MediaType", -1));
        assertEquals("访谈节目", play.getStringExtra("MediaTitle"));
        assertEquals("/media/_ytb/zx1002.wav", play.getStringExtra("MediaUrl"));

        // the audio tab is shown by the bottom bar
        library.findViewById(R.id.navigation_zx_music).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(library.musicFragment.isVisible());
        assertFalse(library.videoFragment.isVisible());
        assertEquals(2, ((RecyclerView) library.musicFragment.getView()).getAdapter().getItemCount());

        // the player probes the address behind the hidden base, which nothing answers: the first
        // failure drops the node and takes the next one, the second shows the dialog
        int nodes = PathManager.getInstance().getMediaCount();
        // The node count is read before the player exists, so the drop of exactly one node can be
        // checked.
        ActivityController<PlayerZxMediaActivity> controller =
                Robolectric.buildActivity(PlayerZxMediaActivity.class, play).setup();
        PlayerZxMediaActivity player = controller.get();
        // The 30 second limit has to cover two failed probes before the dialog text appears.
        Dialog dialog = waitForDialog("当前视频暂时不能正常播放", 30000);
        assertEquals(nodes - 1, PathManager.getInstance().getMediaCount());
        // button1 is the dialog's positive button, and the player must be finishing after the
        // click.
        dialog.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(player.isFinishing());
        // Runs the player through its remaining lifecycle so it does not outlive the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void aListThatIsNotJsonShowsTheParseFailureAndAPlayerWithoutAddressCloses() throws Exception {
        File data = tmp.newFolder();
        // The copied server.json keeps the server otherwise normal; only media.json is replaced
        // with text that is not JSON.
        Files.copy(new File("stubs/server/data/server.json").toPath(), new File(data, "server.json").toPath());
        Files.write(new File(data, "media.json").toPath(), "不是列表".getBytes("UTF-8"));
        // Set before openLibrary so the list request is served from this folder, and cleared in
        // finally even when the wait fails.
        System.setProperty("server.data", data.getPath());
        try {
            openLibrary();
            waitFor("the message", 20000, () -> "解析数据失败！".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.clearProperty("server.data");
        }

        // a row without a media address: the player says so and closes, as a device goes from a
        // finish in onCreate straight to onDestroy
        ActivityController<PlayerZxMediaActivity> player = Robolectric.buildActivity(PlayerZxMediaActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayerZxMediaActivity.class).putExtra("MediaUrl", "")).create();
        // Only create() is called, because a finish inside onCreate must leave the activity
        // finishing right away; destroy follows without start or resume, as on a device.
        assertTrue(player.get().isFinishing());
        assertEquals("参数错误！", ShadowToast.getTextOfLatestToast());
        player.destroy();
    }

    @Test
    public void libraryGivesUpAfterThreeFailedFetches() throws Exception {
        // a data folder without media.json: the server answers the list with an error
        File data = tmp.newFolder();
        // Without media.json in the folder, the list request gets an error, and the library keeps
        // retrying until it gives up.
        Files.copy(new File("stubs/server/data/server.json").toPath(),
                new File(data, "server.json").toPath());
        System.setProperty("server.data", data.getPath());
        try {
            ZxyyActivity library = openLibrary();
            // The dialog appears only after the third failed fetch, and the video list is still
            // empty at that point.
            Dialog dialog = waitForDialog("无法获得真相影音数据！", 30000);
            assertEquals(0, library.videoList.size());
            dialog.findViewById(android.R.id.button1).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(library.isFinishing());
        } finally {
            System.clearProperty("server.data");
        }
    }

    /** A window narrower than one 300dp column (a small phone, split screen) gets one column. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w280dp-h480dp")
    public void narrowWindowShowsTheRowsInOneColumn() throws Exception {
        // The w280dp qualifier makes the window narrower than one 300 dp column, so the grid has
        // to fall back to a single span.
        ZxyyActivity library = openLibrary();
        RecyclerView videoView = (RecyclerView) library.videoFragment.getView();
        // Waiting for row 1 is enough here, since only the layout manager's span count is checked.
        waitFor("the rows", 20000, () -> videoView.findViewHolderForAdapterPosition(1) != null);
        assertEquals(1, ((android.support.v7.widget.GridLayoutManager) videoView.getLayoutManager()).getSpanCount());
    }
}
