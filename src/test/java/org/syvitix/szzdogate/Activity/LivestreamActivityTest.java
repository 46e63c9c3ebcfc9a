/*
 * Tests the live channel list under Robolectric. The test binds a real WebViewService and opens
 * the list from the main screen with a local stub server's address. It then hands the service the
 * channel data the page script would report, and checks the list, the player's resolved stream
 * address, and how radio station reports are recorded. The helpers field, ready and waitFor come
 * from other test classes.
 */
package org.syvitix.szzdogate.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.syvitix.szzdogate.Activity.PlayerWebVideoActivityTest.field;
import static org.syvitix.szzdogate.Activity.PlayerWebVideoActivityTest.ready;
import static org.syvitix.szzdogate.Activity.PlayerZb1ActivityTest.waitFor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.syvitix.szzdogate.Data.ChannelItem;
import org.syvitix.szzdogate.Data.StreamItem;
import org.syvitix.szzdogate.R;
import org.syvitix.szzdogate.Service.WebViewService;

import server.LocalServer;
import unnamed.NetUtils;

@RunWith(RobolectricTestRunner.class)
public class LivestreamActivityTest {
    @After
    public void stopServer() {
        // Stopping the server after each test lets the next test start a fresh one on a new port.
        LocalServer.stop();
    }

    @Test
    public void theChannelPageFillsTheListAndAChannelPlaysInTheWebVideoPlayer() throws Exception {
        // These are static and outlive a test, so they are reset before the list and the player
        // read them.
        StreamItem.items = null;
        PlayerWebVideoActivity.loading = false;
        LocalServer.start(0);
        String local = LocalServer.address();
        Application app = RuntimeEnvironment.getApplication();
        WebViewService service = Robolectric.setupService(WebViewService.class);
        // Makes the app's bindService calls receive this service's binder, so the activities work
        // with the instance created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebViewService.class), service.onBind(null));
        // a radio page still loading when the channel list opens
        ChannelItem.items.clear();
        service.loadRadioPage(local);
        // The radio page's WebView is kept for two reasons. It lets the test tell when the service
        // creates a new one, and it gives access to the radio page's script interface at the end.
        WebView radio = WebViewService.webView;

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.etServerAddress)).setText(local);
        main.findViewById(R.id.btnLivestream).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(local, started.getStringExtra("path"));
        ActivityController<LivestreamActivity> c = Robolectric.buildActivity(LivestreamActivity.class, started).setup();
        LivestreamActivity a = c.get();
        // Waits until the service has replaced the radio WebView and started loading the channel
        // page.
        waitFor(() -> WebViewService.webView != radio && shadowOf(WebViewService.webView).getLastLoadedUrl() != null, 5000);

        // Robolectric's WebView runs no page script: finish the load and hand the service what
        // the page script collects from the page (its channels on 127.0.0.1, the device's own)
        WebView web = WebViewService.webView;
        String loaded = shadowOf(web).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(local));
        // The load is finished by hand, because no page events fire on their own.
        shadowOf(web).getWebViewClient().onPageFinished(web, loaded);
        String page = NetUtils.fetchPageText(loaded, true, 5000);
        StringBuilder sent = new StringBuilder();
        // Each channel's data-src and data-channel are joined as "src##channel####". Example:
        // data-src="/a" data-channel="b" adds "/a##b####".
        Matcher li = Pattern.compile("data-src=\"([^\"]*)\" data-channel=\"([^\"]*)\"").matcher(page);
        while (li.find()) sent.append(li.group(1)).append("##").append(li.group(2)).append("####");
        ((WebViewService.ChannelJsInterface) shadowOf(web).getJavascriptInterface("jsFunctions"))
                .getChannelDataFromWeb(sent.toString());

        ListView list = a.findViewById(R.id.channels);
        // The stub page is expected to list eight channels.
        waitFor(() -> list.getAdapter().getCount() == 8, 5000);
        assertEquals(8, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerWebVideoActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("中国台", player.getStringExtra("VideoName"));
        ActivityController<PlayerWebVideoActivity> p = Robolectric.buildActivity(PlayerWebVideoActivity.class, player).setup();
        // Waits up to 20 s for the player to report ready before its fields are read.
        waitFor(() -> ready(p.get()), 20000);
        assertTrue(ready(p.get()));
        // The channel's source is resolved behind the stub server's address.
        assertEquals(local + "/media/live/zgt/playlist.m3u8", field(p.get(), "videoUrl"));
        // Both activities are torn down before the radio checks, so neither reacts to the reports
        // that follow.
        p.pause().stop().destroy();
        c.pause().stop().destroy();

        // the radio page reports (once per finished load): its stations behind the page's
        // address, each once
        WebViewService.RadioJsInterface r = (WebViewService.RadioJsInterface) shadowOf(radio).getJavascriptInterface("jsFunctionsForRadio");
        // With urlPrefix emptied, the expected address shows that the prefix comes from the radio
        // page, which was loaded at local.
        ChannelItem.urlPrefix = "";
        // Each station is sent as "url##field##name####", here with a blank middle field.
        r.getRadioDataFromWeb("/r1.mp3## ##台####");
        assertEquals(local + "/r1.mp3", ChannelItem.items.get(0).url);
        // Reporting the same station again adds no second entry.
        r.getRadioDataFromWeb("/r1.mp3## ##台####");
        assertEquals(1, ChannelItem.items.size());
    }
}
