/*
 * Sets up the start screen. It loads the server address from preferences into both the text field
 * and the static serverAddress, and each edit then updates the static and the preference together.
 * Two switches write static flags that other screens read. Each navigation button starts its
 * activity directly; the screens that need the server read it from preferences at click time, so
 * they get the latest edit. The static picture sizes are filled only here, so they hold zero until
 * this screen has been created.
 */
package org.syvitix.szzdogate.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.ArrayList;

import org.syvitix.szzdogate.Bean.BeanSystemMountPath;
import org.syvitix.szzdogate.R;

import unnamed.DimenUtils;
import unnamed.PathManager;
import unnamed.PreferenceUtils;

/**
 * The hub: the server address (a preference, handed on as the "path" extra and kept in
 * serverAddress), the switches that the static fields stand for, and one button per screen.
 */
public class MainActivity extends AppCompatActivity {
    /** Base address of the content server: the server-address setting. */
    public static String serverAddress = "";
    /** Shake capture in WebActivity (启用晃屏自动截屏功能). */
    public static boolean isShakeCaptureOn = false;
    /** Larger list text and pictures in the media lists. */
    public static boolean isLargeListOn = false;
    /** HTTP errors in WebActivity are shown as toasts only when set. */
    public static boolean showHttpErrors = false;
    /** The /system mount found by SystemRemounter. */
    public static BeanSystemMountPath mountPath;
    /** Picture height of a media list row while isLargeListOn. */
    public static int largePictureHeightPx;
    /** Picture width of a media list row while isLargeListOn. */
    public static int largePictureWidthPx;

    /**
     * Holds the server address; in this screen only its watcher writes the preference.
     */
    private EditText etServerAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The large-list row picture size, converted once through DimenUtils.toPixels from 90 by
        // 160.
        largePictureHeightPx = (int) DimenUtils.toPixels(this, 90);
        largePictureWidthPx = (int) DimenUtils.toPixels(this, 160);

        etServerAddress = findViewById(R.id.etServerAddress);
        etServerAddress.setText(getServerAddress());
        // The watcher is attached only after setText, so loading the stored value does not write
        // it back; the static is filled directly instead.
        serverAddress = getServerAddress();
        etServerAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke trims and stores the address, so clearing the field saves "" and
                // getServerAddress then returns "".
                serverAddress = s.toString().trim();
                PreferenceUtils.putStringByKey(getString(R.string.pref_key_server_address), serverAddress);
            }
        });

        CompoundButton swAutoFit = findViewById(R.id.swAutoFit);
        swAutoFit.setChecked(isShakeCaptureOn);
        // The switches change the static flags at once; nothing here saves them, so they start as
        // false again in a new process.
        swAutoFit.setOnCheckedChangeListener((button, checked) -> isShakeCaptureOn = checked);
        CompoundButton swAutoCapture = findViewById(R.id.swAutoCapture);
        swAutoCapture.setChecked(isLargeListOn);
        swAutoCapture.setOnCheckedChangeListener((button, checked) -> isLargeListOn = checked);

        EditText etWebAddress = findViewById(R.id.etWebAddress);
        findViewById(R.id.btnOpenWeb).setOnClickListener(v -> {
            ArrayList<String> urls = new ArrayList<>();
            // The typed address goes to WebActivity as a one-item list, trimmed and otherwise
            // unchanged.
            urls.add(etWebAddress.getText().toString().trim());
            startActivity(new Intent(this, WebActivity.class).putExtra("EXTRA_TITLE", getString(R.string.main_open_web))
                    .putStringArrayListExtra("EXTRA_URLS", urls));
        });
        findViewById(R.id.btnManageSms).setOnClickListener(v -> startActivity(new Intent(this, ManagerSmsActivity.class)));
        findViewById(R.id.btnCompileSms).setOnClickListener(v ->
                startActivity(new Intent(this, CompileLinkActivity.class).putExtra("QcodeType", 0)));
        findViewById(R.id.btnSelfDefinedQrcode).setOnClickListener(v -> startActivity(new Intent(this, SefDefinedQcodeActivity.class)));
        // Screens that depend on the server get the address from preferences at click time, not
        // from the static field.
        findViewById(R.id.btnNews).setOnClickListener(v ->
                startActivity(new Intent(this, NewsActivity.class).putExtra("path", getServerAddress())));
        findViewById(R.id.btnBookmarks).setOnClickListener(v ->
                startActivity(new Intent(this, BookmarkActivity.class).putExtra("path", getServerAddress())));
        findViewById(R.id.btnLiveTv).setOnClickListener(v -> startActivity(
                new Intent(this, PlayerZb1Activity.class).putExtra("path", getServerAddress())));
        findViewById(R.id.btnZxyy).setOnClickListener(v -> startActivity(new Intent(this, ZxyyActivity.class)));
        // the export screen reads the node pool: load it unless it is loaded
        findViewById(R.id.btnExport).setOnClickListener(v -> {
            // start is called only while the state is 0, so repeated clicks do not start loading
            // again.
            if (PathManager.getInstance().getState() == 0) PathManager.getInstance().start();
            startActivity(new Intent(this, ExportActivity.class));
        });
        findViewById(R.id.btnLivestream).setOnClickListener(v -> startActivity(
                new Intent(this, LivestreamActivity.class).putExtra("path", getServerAddress())));
    }

    /** The server address setting, "" when none is set. */
    public static String getServerAddress() {
        // Returns the trimmed preference value. MyApp must already exist, since its context
        // supplies the key string.
        return PreferenceUtils.getStringByKey(
                org.syvitix.szzdogate.MyApp.getAppContext().getString(R.string.pref_key_server_address), "").trim();
    }
}
