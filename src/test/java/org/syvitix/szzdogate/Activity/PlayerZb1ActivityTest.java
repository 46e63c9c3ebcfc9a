/*
 * Tests the live-TV player, started from MainActivity's live TV button, against the stub
 * LocalServer. The tests cover playing through a node from PathManager's pool, saving and
 * restoring channel choices, showing the guide, retrying and then dropping a broken node, doing
 * nothing after the screen is left, and the dialog shown when no server answers. PathManager keeps
 * a static instance and isFetching is static, so freshNodePool resets both before and after every
 * test. It also stops the server and clears the server.data property. The static helpers are
 * shared with PlayerWebVideoActivityTest and WebActivityTest.
 */
package org.syvitix.szzdogate.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.syvitix.szzdogate.R;

import server.LocalServer;
import unnamed.ChannelSelection;
import unnamed.ChannelSelectionDaoHolder;
import unnamed.PathManager;

@RunWith(RobolectricTestRunner.class)
public class PlayerZb1ActivityTest {
    /** Each test (and the tests after it) starts with an unloaded node pool. */
    @Before
    @After
    public void freshNodePool() throws Exception {
        // The private static instance is set to null by reflection, so a pool loaded or pruned by
        // an earlier test is not reused.
        Field instance = PathManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PlayerZb1Activity.isFetching = false;
        LocalServer.stop();
        // A test can point the server at another data folder through this property; clearing it
        // keeps that folder from reaching later tests.
        System.clearProperty("server.data");
    }

    /**
     * Unlike NewsActivityTest.waitFor, this one works to a wall-clock deadline, idles 10 ms of
     * looper time and sleeps 5 ms per round, and does no final idle. It also returns silently when
     * time runs out.
     */
    static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /** The live-TV screen as the main screen's button starts it, with the given server address. */
    static ActivityController<PlayerZb1Activity> startFromMain(String server) {
        // A real MainActivity is built and the address typed into it, so the path extra is
        // whatever the field holds, including an empty string.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.etServerAddress)).setText(server);
        main.findViewById(R.id.btnLiveTv).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerZb1Activity.class.getName(), started.getComponent().getClassName());
        assertEquals(server, started.getStringExtra("path"));
        return Robolectric.buildActivity(PlayerZb1Activity.class, started).setup();
    }

    /**
     * Depth-first with the parent before its children, so texts and spinners return views in
     * layout order.
     */
    static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) collect(((ViewGroup) v).getChildAt(k), out);
    }

    static List<String> texts(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        List<String> out = new ArrayList<>();
        for (View v : views) if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        return out;
    }

    static List<Spinner> spinners(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        List<Spinner> out = new ArrayList<>();
        for (View v : views) if (v instanceof Spinner) out.add((Spinner) v);
        return out;
    }

    /**
     * Returns an empty string when there is no dialog or no message view, so callers can poll with
     * startsWith without null checks.
     */
    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        View m = d == null ? null : d.findViewById(android.R.id.message);
        return m == null ? "" : ((TextView) m).getText().toString();
    }

    /** "HH:mm  title" of the programme on now and of the one after it, from the server's schedule. */
    static List<String> guideNow() throws Exception {
        List<String> items = new ArrayList<>();
        // Reads the schedule JSON from the working directory as a list of maps. Each entry needs
        // time and title keys, and the first five characters of each line must be HH:mm.
        for (Object o : new Gson().fromJson(new String(Files.readAllBytes(Paths.get("stubs/server/data/schedule.json")),
                StandardCharsets.UTF_8), List.class)) {
            Map<?, ?> m = (Map<?, ?>) o;
            items.add(m.get("time") + "  " + m.get("title"));
        }
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        // k moves forward while the next entry has already started and the list is still rising.
        // The rise check stops the walk at a wrap past midnight. Example: entries 08:00, 09:00 and
        // 10:00 at 09:30 stop at k=1, giving the 09:00 and 10:00 lines. The comparison is on
        // strings, which orders zero-padded HH:mm correctly.
        int k = 0;
        while (items.get(k + 1).substring(0, 5).compareTo(now) <= 0 && items.get(k + 1).compareTo(items.get(k)) > 0) k++;
        return Arrays.asList(items.get(k), items.get(k + 1));
    }

    @Test
    public void playsFromANodeSavesAndRestoresChoicesShowsTheGuideAndExitsOnBackTwice() throws Exception {
        LocalServer.start(0);
        List<String> guide = guideNow();
        ActivityController<PlayerZb1Activity> c = startFromMain(LocalServer.address());
        PlayerZb1Activity a = c.get();
        // a node from the pool, the stream id resolved through it, the stream played
        waitFor(() -> a.currentPlayerState == 3, 30000);
        assertEquals(3, a.currentPlayerState);
        // The channel's URL must be one of the pool's top paths, which shows that the node came
        // from PathManager.
        assertTrue(PathManager.getInstance().getTopPaths().contains(a.currentChannel.getUrl()));
        assertTrue(a.resolvedUrl, a.resolvedUrl.startsWith("/media/live/zgt/1.m3u8"));
        View view = a.findViewById(R.id.videoView);
        // guideNow is read again inside the wait because the programme can change while the test
        // runs; either reading passes.
        waitFor(() -> texts(view).containsAll(guide) || texts(view).containsAll(guideNowUnchecked()), 10000);
        assertTrue(texts(view).toString(), texts(view).containsAll(guide) || texts(view).containsAll(guideNowUnchecked()));

        // the user picks another channel, a resolution and a picture mode in the player's lists
        List<Spinner> lists = spinners(view);
        // The spinners come in layout order: channel, resolution, picture mode, as the restore
        // checks below confirm. Channel index 2 moves the resolved stream under mdt.
        lists.get(0).setSelection(2);
        waitFor(() -> a.resolvedUrl.startsWith("/media/live/mdt/1.") && a.currentPlayerState == 3, 20000);
        assertEquals(3, a.currentPlayerState);
        // Resolution index 1 changes the stream from 1 to 2 under the same channel.
        lists.get(1).setSelection(1);
        waitFor(() -> a.resolvedUrl.startsWith("/media/live/mdt/2.") && a.currentPlayerState == 3, 20000);
        assertEquals(3, a.currentPlayerState);
        // The picture mode needs no new stream, so one idle is enough before the saved choice is
        // read.
        lists.get(2).setSelection(1);
        ShadowLooper.idleMainLooper();
        ChannelSelection saved = null;
        // The stored row for 美东台 is looked up in getChannelSelections(0). If there is none, saved
        // stays null and the next line throws.
        for (ChannelSelection r : ChannelSelectionDaoHolder.getInstance().getChannelSelections(0))
            if (r.getChannel().equals("美东台")) saved = r;
        assertEquals("标准", saved.getResolution());
        assertEquals("全屏", saved.getRatio());
        c.pause().stop().destroy();

        // next time the last channel comes back with its resolution and picture mode
        ActivityController<PlayerZb1Activity> c2 = startFromMain(LocalServer.address());
        PlayerZb1Activity b = c2.get();
        // A new screen must come back on the saved channel and resolution, as its resolved URL
        // shows, and with all three lists restored.
        waitFor(() -> b.currentPlayerState == 3, 30000);
        assertTrue(b.resolvedUrl, b.resolvedUrl.startsWith("/media/live/mdt/2."));
        List<Spinner> restored = spinners(b.findViewById(R.id.videoView));
        assertEquals("美东台", restored.get(0).getSelectedItem().toString());
        assertEquals("标准", restored.get(1).getSelectedItem().toString());
        assertEquals("全屏", restored.get(2).getSelectedItem().toString());

        // The first back only shows the toast and keeps the screen open; the second back finishes
        // it.
        b.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("再按一次返回键退出播放窗口！", ShadowToast.getTextOfLatestToast());
        assertFalse(b.isFinishing());
        b.onBackPressed();
        assertTrue(b.isFinishing());
        c2.pause().stop().destroy();
    }

    static List<String> guideNowUnchecked() {
        try {
            return guideNow();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void playbackErrorsRetryThenDropTheNodeThenShowTheDialog() throws Exception {
        // the server's data with a broken live playlist
        Path data = Files.createTempDirectory("data");
        // The stub data's top-level files are copied to a temporary folder, and live.m3u8 is
        // overwritten with text that is not a playlist, so playback keeps failing.
        for (File f : new File("stubs/server/data").listFiles())
            if (f.isFile()) Files.copy(f.toPath(), data.resolve(f.getName()));
        Files.write(data.resolve("live.m3u8"), "broken".getBytes());
        // The property is set before start to give the server this test's data folder;
        // freshNodePool clears it afterwards.
        System.setProperty("server.data", data.toString());
        LocalServer.start(0);
        ActivityController<PlayerZb1Activity> c = startFromMain(LocalServer.address());
        PlayerZb1Activity a = c.get();
        waitFor(() -> a.currentChannel != null, 20000);
        // The first node is kept so the test can check that it was removed from the pool after the
        // failures.
        String firstNode = a.currentChannel.getUrl();
        // The 60 s bound covers the retries. By the end the first-attempt toast must have shown,
        // the failed node must be gone from the top paths, and the screen must be on another node.
        waitFor(() -> dialogMessage().startsWith("当前频道暂时不能正常播放"), 60000);
        assertTrue(dialogMessage().startsWith("当前频道暂时不能正常播放"));
        assertTrue(ShadowToast.showedToast("正在做第1次加载努力，请稍候..."));
        assertFalse(PathManager.getInstance().getTopPaths().contains(firstNode));
        assertFalse(firstNode.equals(a.currentChannel.getUrl()));
        c.pause().stop().destroy();
    }

    @Test
    public void leavingWhileANodeIsPickedPlaysNoChannelAfterwards() throws Exception {
        LocalServer.start(0);
        ActivityController<PlayerZb1Activity> c = startFromMain(LocalServer.address());
        // The screen is torn down right after setup, while a node is still being picked in the
        // background.
        c.pause().stop().destroy();
        // This waits on a condition that should stay false, so it runs the full 5 s and gives any
        // late result time to set currentChannel before the assert.
        waitFor(() -> c.get().currentChannel != null, 5000);
        assertNull(c.get().currentChannel);
    }

    @Test
    public void withoutServerShowsTheBlockedNetworkDialog() throws Exception {
        // An empty address gives the screen no server to ask, and the blocked-network dialog must
        // appear within 8 s.
        ActivityController<PlayerZb1Activity> c = startFromMain("");
        waitFor(() -> dialogMessage().startsWith("很抱歉！可能由于网络封锁"), 8000);
        assertTrue(dialogMessage().startsWith("很抱歉！可能由于网络封锁"));
        c.pause().stop().destroy();
    }
}
