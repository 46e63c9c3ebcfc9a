package org.syvitix.szzdogate.Activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.syvitix.szzdogate.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebActivityTest {
    private Application app;

    @Before
    public void grant() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Types the address on the main screen, taps the button and starts what it asks for. */
    private WebActivity openFromMain(String address) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.etWebAddress)).setText(address);
        main.findViewById(R.id.btnOpenWeb).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(WebActivity.class, intent).create().get();
    }

    /** The URL last asked for (built without onResume, whose page script would come last). */
    static String page(WebActivity web) {
        return shadowOf(web.webView).getLastLoadedUrl();
    }

    private static void fail(WebActivity web) {
        WebResourceRequest request = new WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(shadowOf(web.webView).getLastLoadedUrl()); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        shadowOf(web.webView).getWebViewClient().onReceivedError(web.webView, request, error);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void loadsQueueFallsThroughOnErrorsAndFinishesWhenEmpty() {
        WebActivity web = openFromMain("http://127.0.0.1:8080/a.html");
        ShadowWebView sw = shadowOf(web.webView);
        assertEquals("http://127.0.0.1:8080/a.html", page(web));
        fail(web);
        assertTrue(sw.getLastLoadDataWithBaseURL().data.contains("网络错误"));
        assertEquals("已无可用通道可用，退出中...", ShadowToast.getTextOfLatestToast());
        assertTrue(web.isFinishing());

        Intent two = new Intent(app, WebActivity.class).putStringArrayListExtra("EXTRA_URLS",
                new ArrayList<>(Arrays.asList("http://127.0.0.1:1/x", "http://127.0.0.1:1/y", "http://127.0.0.1:1/z")));
        web = Robolectric.buildActivity(WebActivity.class, two).create().get();
        sw = shadowOf(web.webView);
        fail(web);
        assertEquals("http://127.0.0.1:1/y", page(web));
        shadowOf(web).clickMenuItem(R.id.action_switch_path);
        assertEquals("http://127.0.0.1:1/z", page(web));
        assertFalse(web.isFinishing());
        shadowOf(web).clickMenuItem(R.id.action_stop_loading);
        assertTrue(web.pageLoaded);

        sw.setCanGoBack(true);
        web.onBackPressed();
        assertEquals(1, sw.getGoBackInvocations());
        sw.setCanGoBack(false);
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }
}
