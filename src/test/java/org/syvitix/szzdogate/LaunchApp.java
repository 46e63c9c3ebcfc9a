/*
 * Runs the whole app inside one Robolectric test and drives it by a step script. run prepares the
 * environment first: the stub server, the server preference, the service binders and the granted
 * permissions. It then launches the launcher activity and hands each step to perform. Every action
 * ends in settle, which advances the main looper, serves any page a WebView asked for, pushes
 * newly started activities onto the stack and pops the ones that finished. report then prints the
 * texts of whatever screen is on top and saves its PNG. The controller stack, the shot counter and
 * the toast counter are the state shared across all steps.
 */
package org.syvitix.szzdogate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import server.LocalServer;

/**
 * The app's start under Robolectric (not a *Test: run it with -Dtest=LaunchApp). Starts the app
 * from the manifest's launcher intent and performs the steps of -Dsteps, separated by ";":
 * "click:TEXT" (a view, dialog button or menu item showing TEXT, also of a support action bar),
 * "longclick:TEXT", "type:FIELD=TEXT" (FIELD is an id name or the field's hint), "back",
 * "wait:MS"; "{server}" in a step stands for the server address. After each step it prints the
 * texts on screen (views, toasts, dialogs) and saves a PNG of the window under target/screens/.
 * It starts the stub content server (server.LocalServer) on a free port and points the
 * server-address setting at it; -Dserver=ADDRESS points it elsewhere. The permissions the manifest asks for are granted,
 * as at an install that grants them. Robolectric's WebView loads nothing: LaunchApp finishes each
 * page a screen's WebView asks for as a device would (its client and chrome client hear the start,
 * the progress, the fetched page's title and the finish) and hands that title to the screen's
 * "jsFunctions" bridge, as the browser screen's page script does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = LaunchApp.PageWebView.class)
public class LaunchApp {
    /**
     * Robolectric's WebView, keeping the page asked for (until LaunchApp finishes it) apart from
     * the scripts run in it.
     */
    @org.robolectric.annotation.Implements(WebView.class)
    public static class PageWebView extends org.robolectric.shadows.ShadowWebView {
        /**
         * The last non-script URL passed to loadUrl; finishPage reads it and sets it back to null,
         * so each requested page is finished exactly once.
         */
        String page;

        @Override
        @org.robolectric.annotation.Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            // "javascript:" URLs run code in the current page rather than navigating, so they must
            // not replace the page still waiting to be finished; the shadow's own loadUrl still
            // records every URL.
            if (!url.startsWith("javascript:")) page = url;
            super.loadUrl(url, headers);
        }
    }

    /**
     * Controllers of the started activities with the current screen on top: start pushes, settle
     * pops finishing ones, and the launch activity at the bottom is never popped.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final File screens = new File("target/screens");
    /**
     * Running number shared by all saved PNGs, so files sort in the order they were taken, e.g.
     * 01-MainActivity.png, 02-dialog.png, 03-MainActivity.png.
     */
    private int shot;
    /**
     * How many toasts have already been printed; report prints the latest toast only when
     * Robolectric's count has grown past this.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        screens.mkdirs();
        // Port 0 lets the server pick a free port, so its address can be read only after start.
        LocalServer.start(0);
        String server = System.getProperty("server", LocalServer.address());
        System.out.println("[LaunchApp] server address " + server);
        // Committed synchronously before any activity exists, so the launch activity already reads
        // the chosen address when it is created.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("pref_key_server_address", server).commit();
        // Binders are registered before the launch so that a bindService call made in the first
        // onCreate already receives a real binder.
        bindDeclaredServices();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Grants every permission listed in the manifest at once; a runtime permission check
        // therefore never shows a request dialog.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(launch);
        report("start");
        // "{server}" is substituted before splitting, so an address holding ";" would split the
        // script; an empty property yields one empty step, which is skipped.
        String steps = System.getProperty("steps", "").replace("{server}", server);
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            perform(step);
            report(step);
        }
        LocalServer.stop();
    }

    /** Robolectric binds a service to a null binder: hand bindService the binder of each declared service. */
    @SuppressWarnings("unchecked")
    private static void bindDeclaredServices() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.content.pm.ServiceInfo[] services = app.getPackageManager().getPackageInfo(
                app.getPackageName(), android.content.pm.PackageManager.GET_SERVICES).services;
        // services is null when the manifest declares none; the loop guard covers that case.
        for (int i = 0; services != null && i < services.length; i++) {
            Class<? extends android.app.Service> cls =
                    (Class<? extends android.app.Service>) Class.forName(services[i].name);
            // Each service is created once, and the binder it returns from onBind is what every
            // later bindService to that component name receives.
            android.app.Service service = Robolectric.buildService(cls).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new android.content.ComponentName(app, cls), service.onBind(new Intent(app, cls)));
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the new screen is laid out
        // before settle runs.
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        settle(200);
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void perform(String step) throws Exception {
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (step.startsWith("click:")) {
            click(arg);
        } else if (step.startsWith("longclick:")) {
            View v = findText(top().getWindow().getDecorView(), arg);
            if (v == null) throw new IllegalStateException("nothing shows " + arg);
            v.performLongClick();
        } else if (step.startsWith("type:")) {
            // The field name ends at the first "=" and the text is everything after it, so the
            // typed text may itself contain "="; a type step with no "=" makes substring throw.
            String field = arg.substring(0, arg.indexOf('='));
            View v = findField(top().getWindow().getDecorView(), field);
            if (v == null) throw new IllegalStateException("no field " + field);
            ((EditText) v).setText(arg.substring(arg.indexOf('=') + 1));
        } else if (step.equals("back")) {
            // Like a device, back goes to a showing dialog before the activity beneath it.
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) d.onBackPressed();
            else top().onBackPressed();
        } else if (step.startsWith("wait:")) {
            // A wait step settles only for the time it names and returns early, skipping the usual
            // extra 200 ms.
            settle(Long.parseLong(arg));
            return;
        } else {
            throw new IllegalStateException("unknown step " + step);
        }
        // Each action is followed by 200 ms of looper time, i.e. ten 20 ms rounds in settle.
        settle(200);
    }

    private void click(String text) {
        // A showing dialog is searched first because it covers the screen; if it has no such text,
        // the search falls through to the activity.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            View v = findText(d.getWindow().getDecorView(), text);
            if (v != null) {
                v.performClick();
                return;
            }
        }
        View v = findText(top().getWindow().getDecorView(), text);
        if (v != null) {
            // a text inside a list row: the row takes the click
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            v.performClick();
            return;
        }
        // Options menu items are matched by their exact title, and only once no view on the screen
        // shows the text.
        Menu menu = shadowOf(top()).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (text.contentEquals(String.valueOf(item.getTitle()))) {
                shadowOf(top()).clickMenuItem(item.getItemId());
                return;
            }
        }
        // a support Toolbar set as the action bar holds its own menu
        android.support.v7.widget.Toolbar bar = find(top().getWindow().getDecorView(), android.support.v7.widget.Toolbar.class);
        // Toolbar items are selected by calling onOptionsItemSelected directly; hidden items are
        // skipped so an invisible action with the same title is never chosen.
        menu = bar == null ? null : bar.getMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && text.contentEquals(String.valueOf(item.getTitle()))) {
                top().onOptionsItemSelected(item);
                return;
            }
        }
        // No view, dialog button or menu item shows the text: the step fails and the run stops.
        throw new IllegalStateException("nothing shows " + text);
    }

    /** The first view of the given class under v. */
    private static <T> T find(View v, Class<T> cls) {
        // Depth-first pre-order search, so v itself wins over its children and an earlier child
        // over a later one.
        if (cls.isInstance(v)) return cls.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T f = find(((ViewGroup) v).getChildAt(i), cls);
            if (f != null) return f;
        }
        return null;
    }

    /** Finishes the page the screen's WebView last asked for, once, as a device's WebView would. */
    private void finishPage() throws Exception {
        // Only the first WebView in the top screen's view tree is served.
        WebView w = find(top().getWindow().getDecorView(), WebView.class);
        PageWebView shadow = w == null ? null : org.robolectric.shadow.api.Shadow.extract(w);
        String url = shadow == null ? null : shadow.page;
        // Nothing requested, or a URL that is not http(s) such as about:blank: the page is left as
        // it is and no callbacks fire.
        if (url == null || !url.startsWith("http")) return;
        // Cleared before the fetch, so a page that fails to load is not tried again on the next
        // settle.
        shadow.page = null;
        String title;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            try (InputStream in = c.getInputStream()) {
                // (?is) makes the match case-insensitive and lets the title span lines, and the
                // lazy group takes the first title: "<TITLE> News\n</TITLE>" gives "News". A page
                // without a title gives "".
                Matcher m = Pattern.compile("(?is)<title>(.*?)</title>").matcher(
                        new String(in.readAllBytes(), StandardCharsets.UTF_8));
                title = m.find() ? m.group(1).trim() : "";
            }
        } catch (java.io.IOException e) {
            System.out.println("[LaunchApp] page not loaded: " + url + " (" + e + ")");
            return;
        }
        // Only a WebView that layout left at width 0 gets its parent's size; one that already has
        // a frame keeps it.
        if (w.getWidth() == 0 && w.getParent() instanceof View) {
            sizeWebView(w, ((View) w.getParent()).getWidth(), ((View) w.getParent()).getHeight());
        }
        android.webkit.WebViewClient client = shadowOf(w).getWebViewClient();
        android.webkit.WebChromeClient chrome = shadowOf(w).getWebChromeClient();
        // The callbacks fire in the order a device uses: started, progress 100, title, finished.
        if (client != null) client.onPageStarted(w, url, null);
        if (chrome != null) {
            chrome.onProgressChanged(w, 100);
            chrome.onReceivedTitle(w, title);
        }
        if (client != null) client.onPageFinished(w, url);
        // The bridge's dispatchTitle(String) is called by reflection, so any object registered as
        // "jsFunctions" works and one without that method is ignored.
        Object bridge = shadowOf(w).getJavascriptInterface("jsFunctions");
        if (bridge != null) {
            try {
                bridge.getClass().getMethod("dispatchTitle", String.class).invoke(bridge, title);
            } catch (NoSuchMethodException e) {
                // a bridge without the title report
            }
        }
        System.out.println("[LaunchApp] page finished: " + url + " title=" + title);
    }

    /** Robolectric's WebView takes no frame from layout (its provider sets none): give it one. */
    public static void sizeWebView(WebView view, int width, int height) throws Exception {
        // A view's width is mRight − mLeft and its height mBottom − mTop, so setting right = left
        // + width gives getWidth() == width without running layout.
        java.lang.reflect.Field right = View.class.getDeclaredField("mRight");
        java.lang.reflect.Field bottom = View.class.getDeclaredField("mBottom");
        right.setAccessible(true);
        bottom.setAccessible(true);
        right.setInt(view, view.getLeft() + width);
        bottom.setInt(view, view.getTop() + height);
    }

    /** Lets the main looper and the app's threads run, then follows started and finished screens. */
    private void settle(long ms) throws Exception {
        // The loop runs in 20 ms rounds, rounding up: 200 gives 10 rounds and 50 gives 3. Each
        // round advances the looper's clock and also sleeps in real time, so the app's background
        // threads can post their results in between.
        for (long t = 0; t < ms; t += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Runs after the rounds, so a load asked for during them is finished in this same settle.
        finishPage();
        // At most one started activity is followed per settle; Robolectric keeps any further ones
        // queued for later settles.
        Intent next = shadowOf(top()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            System.out.println("[LaunchApp] started " + next.getComponent().getShortClassName());
            start(next);
        }
        // Pops finishing screens until the top one is alive; the bottom screen stays even when it
        // finishes, so top() always has an activity.
        while (stack.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            ShadowActivity finished = shadowOf(done.get());
            // The finished screen is taken down fully, and the one below resumes as it would on
            // returning to it.
            done.pause().stop().destroy();
            stack.peek().resume();
            System.out.println("[LaunchApp] back to " + top().getClass().getSimpleName()
                    + " (result " + finished.getResultCode() + ")");
        }
    }

    private void report(String step) throws Exception {
        Activity a = top();
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        System.out.println("[LaunchApp] after \"" + step + "\": " + a.getClass().getSimpleName()
                + (a.isFinishing() ? " (finishing)" : "") + " title=" + a.getTitle());
        System.out.println("  screen: " + sb);
        // Only a toast shown since the last report is printed, so an old toast is not printed
        // again after every step.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            StringBuilder ds = new StringBuilder();
            texts(d.getWindow().getDecorView(), ds);
            System.out.println("  dialog: " + ds);
            // The dialog is saved before the screen, so it takes the lower shot number of the
            // pair.
            save(d.getWindow().getDecorView(), "dialog");
        }
        save(a.getWindow().getDecorView(), a.getClass().getSimpleName());
    }

    private void save(View decor, String name) throws Exception {
        // A window that has no size yet produces no file and uses up no shot number.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) return;
        Bitmap bm = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // The bitmap starts transparent; filling it white first keeps areas the views leave
        // undrawn readable in the PNG.
        bm.eraseColor(Color.WHITE);
        decor.draw(new Canvas(bm));
        // The counter is raised before use, so shots are numbered from 01; the fourth shot of
        // BrowserActivity would be 04-BrowserActivity.png.
        File f = new File(screens, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream os = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("  png: " + f.getPath());
    }

    private static void texts(View v, StringBuilder sb) {
        // Invisible and gone views are skipped together with everything under them.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // An empty EditText is listed by its hint in parentheses; a field with no hint shows
            // as "(null)".
            if (t.length() == 0 && v instanceof EditText) t = "(" + ((EditText) v).getHint() + ")";
            if (t != null && t.length() > 0) sb.append('[').append(t).append("] ");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
    }

    private static View findText(View v, String text) {
        // Hidden views never match, and the match is on the whole text, not a part of it.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            View c = v;
            while (c != null && !c.isClickable() && c.getParent() instanceof View) c = (View) c.getParent();
            return c != null && c.isClickable() ? c : v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static View findField(View v, String field) {
        if (v instanceof EditText) {
            // Views without an id (NO_ID is −1) are matched by hint only, since
            // getResourceEntryName needs a real resource id.
            String idName = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
            // A null hint becomes the string "null" here, so such a field never matches a real
            // hint.
            if (field.equals(idName) || field.contentEquals(String.valueOf(((EditText) v).getHint()))) return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findField(g.getChildAt(i), field);
                if (f != null) return f;
            }
        }
        return null;
    }
}
