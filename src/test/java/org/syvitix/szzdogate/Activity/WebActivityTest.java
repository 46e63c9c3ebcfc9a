/*
 * Tests the in-app browser WebActivity. The tests cover loading a queue of addresses and falling
 * through them on errors, leaving a page whose source holds a flagged key, screenshots from the
 * menu and from a shake with cropping and deleting, downloads through DownloadManager into the
 * shared folder, QR code recognition and sharing, the phone layout's hiding bars, file sharing
 * under StrictMode, saving a page as an A5 PDF, and handing a page's video to the web video
 * player. Most tests type an address into MainActivity and build WebActivity from the intent it
 * starts. Shadows and hand-made callbacks supply what Robolectric lacks: print service, WebView
 * errors and titles, sensor events.
 */
package org.syvitix.szzdogate.Activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v7.app.AlertDialog;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import java.io.File;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.nio.file.Files;
import java.util.List;
import ru.bartwell.exfilepicker.ExFilePicker;
import ru.bartwell.exfilepicker.ui.activity.ExFilePickerActivity;
import ru.bartwell.exfilepicker.data.ExFilePickerResult;
import unnamed.AppSettings;
import unnamed.QrCodeUtils;
import unnamed.SaveStorage;
import unnamed.StoragePaths;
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
import org.robolectric.android.controller.ActivityController;
import server.LocalServer;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.syvitix.szzdogate.R;

/**
 * NATIVE graphics mode makes bitmap decoding and drawing real, which the screenshot and crop
 * checks need. Every test also gets the DecodeFileAsStream shadow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WebActivityTest.DecodeFileAsStream.class)
public class WebActivityTest {
    /**
     * Native BitmapFactory.decodeFile closes its file through libcore, which needs java.io opened
     * to reflection on this JDK (and that opening breaks okdownload's file output elsewhere): read
     * the same file's bytes instead.
     */
    @Implements(value = android.graphics.BitmapFactory.class, callNativeMethodsByDefault = true)
    public static class DecodeFileAsStream extends org.robolectric.shadows.ShadowNativeBitmapFactory {
        /**
         * Native methods are kept for everything else and only decodeFile(String, Options) is
         * replaced. An unreadable path gives null, as a failed decode does.
         */
        @Implementation
        protected static android.graphics.Bitmap decodeFile(String path, android.graphics.BitmapFactory.Options opts) {
            try {
                byte[] data = Files.readAllBytes(new File(path).toPath());
                return android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            } catch (java.io.IOException e) {
                return null;
            }
        }
    }

    private Application app;

    @Before
    public void grant() {
        app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted up front so screens that check them do not stop at a
        // request dialog.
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
        // The request and error are filled in by hand for a main-frame load of the last loaded
        // URL, then passed to the screen's own WebViewClient as a device's WebView would pass
        // them.
        WebResourceRequest request = new WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(shadowOf(web.webView).getLastLoadedUrl()); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError error = new WebResourceError() {
            // -2 is WebViewClient.ERROR_HOST_LOOKUP, which matches the description below.
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        shadowOf(web.webView).getWebViewClient().onReceivedError(web.webView, request, error);
        // Anything the screen posted in response runs here, before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void loadsQueueFallsThroughOnErrorsAndFinishesWhenEmpty() {
        // With a single address, one error leaves nothing to fall back to: the screen shows its
        // error page, toasts and finishes.
        WebActivity web = openFromMain("http://localhost:8080/a.html");
        ShadowWebView sw = shadowOf(web.webView);
        assertEquals("http://localhost:8080/a.html", page(web));
        fail(web);
        assertTrue(sw.getLastLoadDataWithBaseURL().data.contains("网络错误"));
        assertEquals("已无可用通道可用，退出中...", ShadowToast.getTextOfLatestToast());
        assertTrue(web.isFinishing());

        // Three addresses are queued in EXTRA_URLS. The error moves the screen to the second, the
        // switch-path item to the third, and the screen stays open while an address is in use.
        Intent two = new Intent(app, WebActivity.class).putStringArrayListExtra("EXTRA_URLS",
                new ArrayList<>(Arrays.asList("http://localhost:1/x", "http://localhost:1/y", "http://localhost:1/z")));
        web = Robolectric.buildActivity(WebActivity.class, two).create().get();
        sw = shadowOf(web.webView);
        fail(web);
        assertEquals("http://localhost:1/y", page(web));
        shadowOf(web).clickMenuItem(R.id.action_switch_path);
        assertEquals("http://localhost:1/z", page(web));
        assertFalse(web.isFinishing());
        // Stopping the load marks the page as loaded.
        shadowOf(web).clickMenuItem(R.id.action_stop_loading);
        assertTrue(web.pageLoaded);

        // With history, back goes back inside the WebView; without history, back finishes the
        // screen.
        sw.setCanGoBack(true);
        web.onBackPressed();
        assertEquals(1, sw.getGoBackInvocations());
        sw.setCanGoBack(false);
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void aPageWithAFlaggedKeyInItsSourceMovesOnFromThePageScriptsThread() throws Exception {
        WebActivity web = openFromMain("http://localhost:8080/a.html");
        // The interface registered under jsFunctions, called here as page script would call it.
        WebActivity.JsBridge js = (WebActivity.JsBridge) shadowOf(web.webView).getJavascriptInterface("jsFunctions");
        Throwable[] thrown = new Throwable[1];
        // showSource runs on its own thread, as bridge calls arrive off the main thread. Anything
        // thrown there is caught into thrown, because an exception on another thread would not
        // fail the test by itself.
        Thread bridge = new Thread(() -> {
            try {
                // The source contains the first entry of AppConstants.hexStringsH, which makes the
                // screen drop this address.
                js.showSource("<head>" + unnamed.AppConstants.hexStringsH.get(0) + "</head>");
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        bridge.start();
        bridge.join();
        assertNull(thrown[0]);
        // What the bridge handed to the main thread runs on this idle; with no other address, the
        // screen toasts and finishes.
        ShadowLooper.idleMainLooper();
        assertEquals("已无可用通道可用，退出中...", ShadowToast.getTextOfLatestToast());
        assertTrue(web.isFinishing());
    }

    /**
     * Clicks a button on the latest dialog, which must be a support AlertDialog, then runs the
     * looper so the click's effects land.
     */
    static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void screenshotFromMenuAndShakeThenCropOrDelete() throws Exception {
        // An accelerometer is registered so the screen has a sensor to listen to for shakes.
        SensorManager sm = app.getSystemService(SensorManager.class);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.etWebAddress)).setText("http://localhost:8080/a.html");
        main.findViewById(R.id.btnOpenWeb).performClick();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The WebView is given a 200x300 size so the screenshot has pixels; the cropped result is
        // later checked to be narrower than 200.
        org.syvitix.szzdogate.LaunchApp.sizeWebView(web.webView, 200, 300);
        ((WebActivity.JsBridge) shadowOf(web.webView).getJavascriptInterface("jsFunctions")).dispatchTitle("新闻: 标题|站点");
        // The title 新闻: 标题|站点 gives the folder 新闻_ 标题: the colon becomes an underscore and
        // everything from | onward is dropped.
        File dir = new File(SaveStorage.getSavePath(), StoragePaths.shareImageFolder + "新闻_ 标题");

        // The first shot is saved as 001.jpg, and a dialog offers to edit it.
        shadowOf(web).clickMenuItem(R.id.action_shot_screen);
        assertTrue(new File(dir, "001.jpg").isFile());
        press(DialogInterface.BUTTON_POSITIVE); // 修改截图
        ShadowActivity.IntentForResult crop = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        // The cropper is built from the intent it was started with and driven by touches on its
        // crop frame, so the cropped image comes out smaller than the shot.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // The first content child holds the crop frame at index 0 and the button bar at index 1.
        android.view.ViewGroup box = (android.view.ViewGroup) ((android.view.ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        android.view.View frame = box.getChildAt(0);
        frame.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5000, 5000, 0));
        frame.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 9, android.view.MotionEvent.ACTION_MOVE, 40, 30, 0));
        ((android.view.ViewGroup) box.getChildAt(1)).getChildAt(0).performClick(); // 裁剪
        // The cropper's result code and intent are handed back to WebActivity as an activity
        // result, which saves over 001.jpg.
        shadowOf(web).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertEquals("保存修改的截图成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(android.graphics.BitmapFactory.decodeFile(new File(dir, "001.jpg").getPath()).getWidth() < 200);

        // a shake is ignored until the main screen's switch is on
        float[] jolt = {30f, 0f, 0f};
        // A jolt of 30 on the x axis, with the switch off, leaves no second shot.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(jolt).build());
        assertFalse(new File(dir, "002.jpg").exists());
        ((android.widget.CompoundButton) main.findViewById(R.id.swAutoFit)).setChecked(true);
        // swAutoFit turns on shake capture, and a jolt of 60 then saves 002.jpg.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{60f, 0f, 0f}).build());
        // The static flag is reset at once so later tests do not see it on; the shot is already
        // saved.
        MainActivity.isShakeCaptureOn = false;
        assertTrue(new File(dir, "002.jpg").isFile());
        // Neutral deletes only the new shot, and 001.jpg stays.
        press(DialogInterface.BUTTON_NEUTRAL); // 删除截图
        assertFalse(new File(dir, "002.jpg").exists());
        assertTrue(new File(dir, "001.jpg").exists());
    }

    /**
     * Depth-first search for the first RecyclerView under v; returns null if there is none.
     */
    static android.support.v7.widget.RecyclerView list(View v) {
        if (v instanceof android.support.v7.widget.RecyclerView) return (android.support.v7.widget.RecyclerView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            android.support.v7.widget.RecyclerView r = list(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    /** Hands the picker's choice back to the screen that started it under the given code. */
    static void pick(WebActivity web, int code, String dir, String... names) {
        // The next request must carry the expected code. The result carries ExFilePicker's result
        // extra with the folder and names, as the library returns them.
        ShadowActivity.IntentForResult picker = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(code, picker.requestCode);
        shadowOf(web).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(ExFilePicker.EXTRA_RESULT, new ExFilePickerResult(dir, Arrays.asList(names))));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void downloadGoesThroughDownloadManagerIntoSharedFolder() throws Exception {
        // A downloads provider package is installed because the screen checks its enabled state
        // before using DownloadManager; the test disables it later.
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        shadowOf(app.getPackageManager()).installPackage(downloads);
        WebActivity web = openFromMain("http://localhost:8080/a.html");
        // the user's own file whose name begins like the download's stays
        File mine = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "报告书.txt");
        mine.getParentFile().mkdirs();
        Files.write(mine.toPath(), "mine".getBytes());

        // Content-Disposition names the file 报告.txt, and that name becomes the request's title.
        shadowOf(web.webView).getDownloadListener().onDownloadStart("http://localhost:8080/f?id=1", "UA",
                "attachment; filename=\"报告.txt\"", "text/plain", 5);
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        // downloadIds records each request the screen enqueues.
        long id = web.downloadIds.get(0);
        org.robolectric.shadows.ShadowDownloadManager sdm = shadowOf(dm);
        assertEquals("报告.txt", shadowOf(sdm.getRequest(id)).getTitle().toString());
        // Robolectric's DownloadManager downloads nothing, so the test marks the request
        // successful, writes the file where it would land and sends the completion broadcast
        // itself.
        shadowOf(sdm.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        File loaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "报告.txt");
        loaded.getParentFile().mkdirs();
        Files.write(loaded.toPath(), "hello".getBytes());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
        // On completion the screen moves the file into the shared folder under the save path,
        // removes the original and shows a dialog naming the folder.
        File shared = new File(SaveStorage.getSavePath(), StoragePaths.otherSharedFolder + "报告.txt");
        assertEquals("hello", new String(Files.readAllBytes(shared.toPath())));
        assertFalse(loaded.exists());
        assertTrue(mine.exists());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .contains(StoragePaths.otherSharedFolder));

        // a disabled download manager: the dialog leads to its settings (request 10)
        app.getPackageManager().setApplicationEnabledSetting(downloads.packageName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // With the provider disabled, a new download opens the dialog instead of enqueuing a
        // request.
        shadowOf(web.webView).getDownloadListener().onDownloadStart("http://localhost:8080/g.zip", "UA", "", "", 5);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(10, shadowOf(web).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void recognisesQrCodeSharesAndKeepsTreeRoot() throws Exception {
        String link = "http://localhost:8080/q.html";
        // A QR code of the link is written as 一.jpg in a folder under the share image folder.
        File dir = new File(SaveStorage.getSavePath(), StoragePaths.shareImageFolder + "码");
        dir.mkdirs();
        assertTrue(QrCodeUtils.encodeQrToFile(link, 256, 256, null, new File(dir, "一.jpg").getPath()));
        // the save file opens the long-press actions
        new File(SaveStorage.getSavePath(), "4fa6703fc1f582496c388ed2d512f709810c770369aeb69b48b92dee0272b386").createNewFile();
        WebActivity web = openFromMain("http://localhost:8080/a.html");

        // The menu item opens the picker under code 9, and picking 一.jpg shows a dialog with the
        // decoded link in tvInfo.
        shadowOf(web).clickMenuItem(R.id.action_recognize_and_share_qrcode);
        pick(web, 9, dir.getPath() + "/", "一.jpg");
        AlertDialog qr = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView info = qr.findViewById(R.id.tvInfo);
        assertEquals(link, info.getText().toString());
        // Tapping the image starts an SMS intent with the link in its body. A long press opens
        // CompileLinkActivity with the link as QcodeLink. A long press on the text copies the link
        // to the clipboard, and a tap on the text asks where to open it.
        qr.findViewById(R.id.ivImage).performClick();
        Intent sms = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getStringExtra("sms_body").contains(link));
        qr.findViewById(R.id.ivImage).performLongClick();
        Intent compile = shadowOf(web).getNextStartedActivity();
        assertEquals(CompileLinkActivity.class.getName(), compile.getComponent().getClassName());
        assertEquals(link, compile.getStringExtra("QcodeLink"));
        info.performLongClick();
        assertEquals(link, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        info.performClick();
        press(DialogInterface.BUTTON_NEUTRAL); // 本程序
        // This app is opened with EXTRA_URLS holding only the link.
        assertEquals(Arrays.asList(link), shadowOf(web).getNextStartedActivity().getStringArrayListExtra("EXTRA_URLS"));

        // The QR dialog stays open, so its own buttons rename and then delete the file, each
        // through a further dialog.
        qr.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // 重命名
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.etInputContent)).setText("二");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(dir, "二.jpg").isFile());
        assertFalse(new File(dir, "一.jpg").exists());
        qr.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 删除
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(dir, "二.jpg").exists());

        File other = new File(SaveStorage.getSavePath(), StoragePaths.otherSharedFolder);
        other.mkdirs();
        // Share picks from the picker under code 2, and two names give one ACTION_SEND_MULTIPLE
        // intent wrapped in a chooser's EXTRA_INTENT.
        shadowOf(web).clickMenuItem(R.id.action_share);
        pick(web, 2, dir.getPath() + "/", "a.jpg", "b.jpg");
        Intent share = shadowOf(web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        Files.write(new File(other, "c.txt").toPath(), "c".getBytes());
        shadowOf(web).clickMenuItem(R.id.action_share_others);
        // the picker screen (ExFilePicker, built against Glide 3) lists the folder's file
        ExFilePickerActivity picker = Robolectric.buildActivity(ExFilePickerActivity.class,
                shadowOf(web).peekNextStartedActivityForResult().intent).setup().get();
        ShadowLooper.idleMainLooper();
        // The picker screen lists exactly one file, c.txt, from the other shared folder.
        assertEquals(1, list(picker.getWindow().getDecorView()).getChildCount());
        // Sharing others uses code 6, and c.txt is sent as a single file URI in EXTRA_STREAM.
        pick(web, 6, other.getPath() + "/", "c.txt");
        share = shadowOf(web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(other, "c.txt")), share.getParcelableExtra(Intent.EXTRA_STREAM));
        shadowOf(web).clickMenuItem(R.id.action_share_others);
        pick(web, 6, other.getPath() + "/", "d.xyz"); // a type no app knows
        assertEquals("此文件不能分享。", ShadowToast.getTextOfLatestToast());
        // After the toast, the next screen started is the picker again.
        assertEquals(ExFilePickerActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());

        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3Aszzd");
        // The tree root is chosen through the tree picker under code 0, and the returned tree is
        // stored in settings, as on the QR code screen.
        shadowOf(web).clickMenuItem(R.id.action_choose_tree_root);
        ShadowActivity.IntentForResult chooser = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(0, chooser.requestCode);
        shadowOf(web).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), AppSettings.getStringWithDefault(R.string.preference_tree_root, ""));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-normal-port", shadows = DecodeFileAsStream.class)
    public void onAPhoneTheBarsHideWhileThePageLoadsAndASwipeDownBringsTheMenuBack() {
        // In a phone-sized portrait configuration the action bar starts hidden while the page
        // loads, and the floating button is shown with an icon.
        WebActivity web = openFromMain("http://localhost:8080/a.html");
        android.support.v7.app.ActionBar bar = web.getSupportActionBar();
        android.support.design.widget.FloatingActionButton fab = web.findViewById(R.id.fab);
        assertFalse(bar.isShowing());
        assertNotNull(fab.getDrawable());
        assertEquals(View.VISIBLE, fab.getVisibility());
        web.webView.setClickable(true); // as a device's WebView makes itself
        // A downward drag of 300 px, from y 100 to 400, shows the bar; an up ends that gesture,
        // and an upward drag of 300 px hides the bar again.
        web.webView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        web.webView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_MOVE, 100, 400, 0));
        assertTrue(bar.isShowing());
        // and a swipe up hides it again
        web.webView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 60, android.view.MotionEvent.ACTION_UP, 100, 400, 0));
        web.webView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 500, android.view.MotionEvent.ACTION_DOWN, 100, 400, 0));
        web.webView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 550, android.view.MotionEvent.ACTION_MOVE, 100, 100, 0));
        assertFalse(bar.isShowing());
    }

    @Test
    public void sharedImagesLeaveTheAppWhereADeviceDiesOnFileAddresses() {
        // a device turns this on for apps targeting Android 7 and later before the app's onCreate
        android.os.StrictMode.enableDeathOnFileUriExposure();
        // MyApp.onCreate runs again so the app's start-up happens with death on file URI exposure
        // already enabled, as on a device.
        try {
            ((org.syvitix.szzdogate.MyApp) app).onCreate();
            WebActivity web = openFromMain("http://localhost:8080/a.html");
            shadowOf(web).clickMenuItem(R.id.action_share);
            pick(web, 2, SaveStorage.getSavePath() + "/", "a.jpg");
            Intent chooser = shadowOf(web).getNextStartedActivity();
            // These are the steps that starting an activity applies to the chooser intent.
            // prepareToLeaveProcess is where a file URI in the shared stream would throw, so
            // reaching the end means the image left in another form.
            chooser.migrateExtraStreamToClipData(web);
            chooser.prepareToLeaveProcess(web); // throws FileUriExposedException under death
        } finally {
            // LAX restores the default VM policy so death on file URIs does not reach later tests.
            android.os.StrictMode.setVmPolicy(android.os.StrictMode.VmPolicy.LAX);
        }
    }

    /** Robolectric has no print service: this records what is handed to it. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static so the test can read what was passed after the call returns; these fields are not
         * reset between tests.
         */
        static PrintAttributes attributes;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter a, PrintAttributes attrs) {
            adapter = a;
            attributes = attrs;
            return null;
        }
    }

    @Test
    @Config(shadows = {RecordingPrintManager.class, DecodeFileAsStream.class})
    public void savesPageAsA5PdfAndHandsPageVideoToPlayer() {
        WebActivity web = openFromMain("http://localhost:8080/a.html");
        PrintDocumentAdapter pageAdapter = new PrintDocumentAdapter() {
            public void onLayout(PrintAttributes o, PrintAttributes n, android.os.CancellationSignal c, LayoutResultCallback cb, android.os.Bundle b) { }
            public void onWrite(PageRange[] p, android.os.ParcelFileDescriptor d, android.os.CancellationSignal c, WriteResultCallback cb) { }
        };
        String[] named = new String[1];
        WebView page = web.webView;
        // The field is swapped for a WebView whose print adapter is known and which records the
        // document name. page keeps the original, whose client and bridge still belong to the
        // screen.
        web.webView = new WebView(web) { // Robolectric's WebView has no print adapter
            @Override
            public PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
                named[0] = documentName;
                return pageAdapter;
            }
        };
        // Before the page has finished, saving only shows a toast and nothing reaches the print
        // manager.
        shadowOf(web).clickMenuItem(R.id.action_save_as_pdf);
        assertEquals("请等待网页加载完毕后再保存。", ShadowToast.getTextOfLatestToast());
        assertNull(RecordingPrintManager.adapter);
        // Finishing the load and reporting the title through the bridge lets the second attempt
        // print, using the page's adapter, the title as the document name and ISO A5 media.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://localhost:8080/a.html");
        ((WebActivity.JsBridge) shadowOf(page).getJavascriptInterface("jsFunctions")).dispatchTitle("标题");
        shadowOf(web).clickMenuItem(R.id.action_save_as_pdf);
        assertSame(pageAdapter, RecordingPrintManager.adapter);
        assertEquals("标题", named[0]);
        assertEquals(PrintAttributes.MediaSize.ISO_A5, RecordingPrintManager.attributes.getMediaSize());
    }

    @Test
    public void aPageVideoOnTheServerPlaysInTheWebVideoPlayer() throws Exception {
        // The static flag is cleared so a value left by an earlier test does not carry over into
        // the player.
        PlayerWebVideoActivity.loading = false;
        LocalServer.start(0);
        try {
            WebActivity web = openFromMain(LocalServer.address() + "/video/zgt.html");
            String video = LocalServer.address() + "/media/live/zgt/playlist.m3u8";
            ((WebActivity.JsBridge) shadowOf(web.webView).getJavascriptInterface("jsFunctions")).notifyVideoStart("v1", video);
            // notifyVideoStart from page script starts PlayerWebVideoActivity with the video
            // address as VideoUrl. The player is then built from that intent and must become
            // ready.
            Intent player = shadowOf(web).getNextStartedActivity();
            assertEquals(video, player.getStringExtra("VideoUrl"));
            ActivityController<PlayerWebVideoActivity> p = Robolectric.buildActivity(PlayerWebVideoActivity.class, player).setup();
            PlayerZb1ActivityTest.waitFor(() -> PlayerWebVideoActivityTest.ready(p.get()), 20000);
            assertTrue(PlayerWebVideoActivityTest.ready(p.get()));
            p.pause().stop().destroy();
        } finally {
            // The server is stopped even when an assertion fails, because this class has no After
            // method that does it.
            LocalServer.stop();
        }
    }
}
