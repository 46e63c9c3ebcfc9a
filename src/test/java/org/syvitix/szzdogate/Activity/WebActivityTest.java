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
import unnamed.StorageManager2;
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

    /** Robolectric's WebView takes no frame from layout (its provider sets none): give it one. */
    static void sizeWebView(WebView view) throws Exception {
        java.lang.reflect.Field right = android.view.View.class.getDeclaredField("mRight");
        java.lang.reflect.Field bottom = android.view.View.class.getDeclaredField("mBottom");
        right.setAccessible(true);
        bottom.setAccessible(true);
        right.setInt(view, view.getLeft() + 200);
        bottom.setInt(view, view.getTop() + 300);
    }

    static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void screenshotFromMenuAndShakeThenCropOrDelete() throws Exception {
        SensorManager sm = app.getSystemService(SensorManager.class);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.etWebAddress)).setText("http://127.0.0.1:8080/a.html");
        main.findViewById(R.id.btnOpenWeb).performClick();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        sizeWebView(web.webView);
        ((WebActivity.JsBridge) shadowOf(web.webView).getJavascriptInterface("jsFunctions")).dispatchTitle("新闻: 标题|站点");
        File dir = new File(StorageManager2.getSavePath(), StoragePaths.shareImageFolder + "新闻_ 标题");

        shadowOf(web).clickMenuItem(R.id.action_shot_screen);
        assertTrue(new File(dir, "001.jpg").isFile());
        press(DialogInterface.BUTTON_POSITIVE); // 修改截图
        ShadowActivity.IntentForResult crop = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        android.view.ViewGroup box = (android.view.ViewGroup) ((android.view.ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        android.view.View frame = box.getChildAt(0);
        frame.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5000, 5000, 0));
        frame.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 9, android.view.MotionEvent.ACTION_MOVE, 40, 30, 0));
        ((android.view.ViewGroup) box.getChildAt(1)).getChildAt(0).performClick(); // 裁剪
        shadowOf(web).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertEquals("保存修改的截图成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(android.graphics.BitmapFactory.decodeFile(new File(dir, "001.jpg").getPath()).getWidth() < web.webView.getWidth());

        // a shake is ignored until the main screen's switch is on
        float[] jolt = {30f, 0f, 0f};
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(jolt).build());
        assertFalse(new File(dir, "002.jpg").exists());
        ((android.widget.CompoundButton) main.findViewById(R.id.swAutoFit)).setChecked(true);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{60f, 0f, 0f}).build());
        MainActivity.isAutoFit = false;
        assertTrue(new File(dir, "002.jpg").isFile());
        press(DialogInterface.BUTTON_NEUTRAL); // 删除截图
        assertFalse(new File(dir, "002.jpg").exists());
        assertTrue(new File(dir, "001.jpg").exists());
    }
}
