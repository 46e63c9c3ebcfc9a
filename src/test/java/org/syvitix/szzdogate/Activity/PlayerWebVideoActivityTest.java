/*
 * Tests the web video player against the stub LocalServer. One test plays a direct m3u8 address
 * and then a page address, from which the screen finds its stream; the other uses a page with no
 * stream, which ends in an error toast. play builds the screen with the same extras the rest of
 * the app sends (VideoUrl, VideoName, path). field reads private fields by reflection, because
 * readiness and the address the screen chose are not exposed otherwise. waitFor, texts and
 * guideNow come from PlayerZb1ActivityTest.
 */
package org.syvitix.szzdogate.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.syvitix.szzdogate.Activity.PlayerZb1ActivityTest.guideNow;
import static org.syvitix.szzdogate.Activity.PlayerZb1ActivityTest.texts;
import static org.syvitix.szzdogate.Activity.PlayerZb1ActivityTest.waitFor;

import android.content.Intent;
import android.view.View;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.syvitix.szzdogate.R;

import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerWebVideoActivityTest {
    private String local;

    @Before
    public void startServer() throws Exception {
        // loading is static, so it is cleared before each test to keep a value left by an earlier
        // test from carrying over.
        PlayerWebVideoActivity.loading = false;
        LocalServer.start(0);
        local = LocalServer.address();
    }

    @After
    public void stopServer() {
        LocalServer.stop();
    }

    private ActivityController<PlayerWebVideoActivity> play(String url, String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerWebVideoActivity.class)
                .putExtra("VideoUrl", url).putExtra("VideoName", "中国台").putExtra("path", path);
        return Robolectric.buildActivity(PlayerWebVideoActivity.class, intent).setup();
    }

    /** A private field of the screen (it reaches STATE_READY at least once; the address it plays). */
    static Object field(PlayerWebVideoActivity a, String name) {
        try {
            // getDeclaredField finds only fields declared on PlayerWebVideoActivity itself, not
            // inherited ones. An unknown name fails the test as an AssertionError.
            java.lang.reflect.Field f = PlayerWebVideoActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(a);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean ready(PlayerWebVideoActivity a) {
        return (Boolean) field(a, "ready");
    }

    @Test
    public void playsAnM3u8AddressAndAPagesAddressWithTheGuide() throws Exception {
        List<String> guide = guideNow();
        ActivityController<PlayerWebVideoActivity> c = play(
                local.replace("http://localhost", "https://127.0.0.1").replace("/app", "") + "/media/live/zgt/playlist.m3u8", local);
        PlayerWebVideoActivity a = c.get();
        // Reaching readiness can take long under Robolectric, hence the 20 s bound. waitFor
        // returns silently on timeout, so readiness is asserted again.
        waitFor(() -> ready(a), 20000);
        assertEquals(local + "/media/live/zgt/playlist.m3u8", field(a, "videoUrl"));
        assertTrue(ready(a));
        View view = a.findViewById(R.id.player_view);
        // The player view's text views must show the now and next lines that guideNow reads from
        // the schedule file the server serves.
        waitFor(() -> texts(view).containsAll(guide), 10000);
        assertTrue(texts(view).toString(), texts(view).containsAll(guide));
        // back after playing hands the caller RESULT_OK
        a.onBackPressed();
        assertEquals(android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(a).getResultCode());
        c.pause().stop().destroy();

        // With a page address and no path extra, the screen has to find the stream inside the
        // page; for this page it ends at the ytt playlist.
        ActivityController<PlayerWebVideoActivity> page = play(local + "/video/ytt.html", null);
        PlayerWebVideoActivity b = page.get();
        waitFor(() -> ready(b), 20000);
        assertTrue(ready(b));
        assertTrue((String) field(b, "videoUrl"), ((String) field(b, "videoUrl")).endsWith("/media/live/ytt/playlist.m3u8"));
        page.pause().stop().destroy();
    }

    @Test
    public void aPageWithoutAStreamAddressEndsInTheErrorToast() throws Exception {
        ActivityController<PlayerWebVideoActivity> c = play(local + "/video/none.html", null);
        // Waits for any toast at all, then checks that it carries the playback error text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
        assertTrue(ShadowToast.showedToast("播放出错！若已中断播放，请手动退出或是点击播放按键再尝试，谢谢"));
        c.pause().stop().destroy();
    }
}
