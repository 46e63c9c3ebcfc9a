/*
 * Tests the news screen against the stub LocalServer. Before each test the server starts on a free
 * port and the static NewsCache.cachedNews is cleared, so a fetch from an earlier test cannot
 * satisfy the checks; the server is stopped after each test. Screens are reached as a user would
 * reach them, through MainActivity's news button, with the server address put into default shared
 * preferences. News is fetched off the main thread, so waitFor alternates main-looper idling with
 * real sleeps until the tab lists fill. page and titles pull a tab's ListView out of the fragment
 * manager and turn its adapter into a list of titles.
 */
package org.syvitix.szzdogate.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.syvitix.szzdogate.Data.NewsCache;
import org.syvitix.szzdogate.Data.Record;
import org.syvitix.szzdogate.MyApp;
import org.syvitix.szzdogate.R;
import server.LocalServer;

/** News tabs from the stub server, an article opened over them and bookmarked. */
@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server choose a free port, and address() reads back the base address
        // that the tests pass to the screens.
        LocalServer.start(0);
        base = LocalServer.address();
        // The cache is static and shared between activities and tests. Leaving it set would let
        // the screen show old items without fetching.
        NewsCache.cachedNews = null;
    }

    @After
    public void stopServer() {
        LocalServer.stop();
    }

    /**
     * Each step runs main-looper tasks due within 20 ms, then sleeps 20 ms so background threads
     * can post; a 5000 ms bound gives at most 250 rounds. On timeout it returns without failing,
     * so callers assert afterwards. The final idle runs whatever was posted during the last sleep.
     */
    public static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Opens the news screen from the main screen's button, with the server address as set. */
    private ActivityController<NewsActivity> openFromMain(String address) {
        // commit() writes synchronously, so the address is stored before MainActivity is built on
        // the next line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_server_address", address).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnNews).performClick();
        // The click only records the intent in the shadow. The test checks that the address
        // travelled as the path extra, then builds NewsActivity from that intent itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(address, intent.getStringExtra("path"));
        return Robolectric.buildActivity(NewsActivity.class, intent).setup();
    }

    /**
     * Returns only a fragment that has a view and whose section_number argument matches. A tab the
     * pager has not built yet gives null.
     */
    private static ListView page(NewsActivity a, int section) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof NewsActivity.NewsPageFragment && f.getView() != null
                    && f.getArguments().getInt("section_number") == section) {
                return f.getView().findViewById(R.id.news);
            }
        }
        return null;
    }

    private static List<String> titles(ListView list) {
        List<String> t = new ArrayList<>();
        // A null list or adapter gives an empty title list, so waitFor can poll before the page
        // exists.
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            t.add(((NewsCache) adapter.getItem(i)).title);
        }
        return t;
    }

    @Test
    public void tabsFillFromServerAndArticleIsBookmarkedAndRemoved() throws Exception {
        ActivityController<NewsActivity> c = openFromMain(base);
        NewsActivity a = c.get();
        // The floating button already carries an icon once the screen is set up.
        assertNotNull(((android.widget.ImageView) a.findViewById(R.id.fab)).getDrawable());
        // The stub server gives tab 0 two items, and the wait ends as soon as both are in its
        // adapter.
        waitFor(() -> titles(page(a, 0)).size() == 2, 5000);
        assertEquals(List.of("大陆新闻一", "大陆新闻二"), titles(page(a, 0)));
        // each tab keeps its own items (the refresh must not add the current tab's into another)
        assertEquals(List.of("明慧要闻一"), titles(page(a, 1)));

        ListView list = page(a, 0);
        // getView builds the row for position 0, and clicking that row opens the first article.
        list.getAdapter().getView(0, null, list).performClick();
        ShadowLooper.idleMainLooper();
        // Opening an article hides the tab strip and loads the item's page into news_block's
        // WebView, at the base address plus the item's path.
        assertEquals(View.GONE, a.findViewById(R.id.tabs).getVisibility());
        WebView web = a.findViewById(R.id.news_block).findViewById(R.id.wvArticle);
        assertEquals(base + "/news/1001.html", shadowOf(web).getLastLoadedUrl());

        // Robolectric's WebView never reports a title, so the test delivers one through the
        // screen's chrome client; the bookmark stores this title.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "大陆新闻一");
        shadowOf(a).clickMenuItem(R.id.action_bookmark);
        // The first menu click stores one bookmark keyed by the page's path without the base
        // address. The second click removes it, so the action toggles.
        List<Record> all = MyApp.getInstance().getHelper().getAllBookmarks();
        assertEquals(1, all.size());
        assertEquals("/news/1001.html", all.get(0).pageId);
        assertEquals("大陆新闻一", all.get(0).title);
        assertEquals(2, (int) all.get(0).category); // tab 0 gives category 2
        shadowOf(a).clickMenuItem(R.id.action_bookmark);
        assertTrue(MyApp.getInstance().getHelper().getAllBookmarks().isEmpty());

        // Back from an open article returns to the tabs instead of leaving the screen.
        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tabs).getVisibility());
        c.pause().stop().destroy();

        // opened again: the cache is refetched and the tabs fill again
        NewsActivity again = openFromMain(base).get();
        // The cache was refetched for the new screen, so tab 0 must fill with the same two items
        // again.
        waitFor(() -> titles(page(again, 0)).size() == 2, 5000);
        assertEquals(List.of("大陆新闻一", "大陆新闻二"), titles(page(again, 0)));
    }

    @Test
    public void newsArrivingBeforeThePagesAreBuiltFillsThemOnceBuilt() throws Exception {
        // The static adapter is cleared so the new screen does not start with a page list from an
        // earlier activity.
        NewsActivity.newsAdapter = null;
        // Only create() runs, so the activity is neither started nor resumed and its pager has
        // built no pages while the fetch runs.
        ActivityController<NewsActivity> c = Robolectric.buildActivity(NewsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class).putExtra("path", base)).create();
        // the refresh messages are handled while the pager has built no page yet
        waitFor(() -> NewsCache.cachedNews != null, 5000);
        // A condition that is never true turns waitFor into a plain idle of about 200 ms. This
        // lets the refresh messages be handled while no page exists yet.
        waitFor(() -> false, 200);
        // Only now do start, resume and visible let the pager build its pages, and those pages
        // must pick the news up from the cache.
        NewsActivity a = c.start().resume().visible().get();
        waitFor(() -> titles(page(a, 0)).size() == 2, 5000);
        assertEquals(List.of("大陆新闻一", "大陆新闻二"), titles(page(a, 0)));
    }

    @Test
    public void serverAnsweringNothingLeavesTheLoadingView() throws Exception {
        // With the server stopped, the fetch thread gets no answer from the address.
        LocalServer.stop();
        NewsActivity a = openFromMain(base).get();
        // six polls a second apart, then the thread gives up
        Thread.sleep(5500);
        // The sleep ran on the test thread, so one idle runs anything the fetch thread posted
        // before it gave up.
        ShadowLooper.idleMainLooper();
        assertNull(NewsCache.cachedNews);
        assertTrue(titles(page(a, 0)).isEmpty());
        // The loading view sits next to the list in the page's layout, and it stays visible
        // because no items arrived.
        View loading = ((View) page(a, 0).getParent()).findViewById(R.id.empty_loading_view);
        assertEquals(View.VISIBLE, loading.getVisibility());
    }
}
