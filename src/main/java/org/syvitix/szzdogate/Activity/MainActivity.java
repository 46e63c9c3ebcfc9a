package org.syvitix.szzdogate.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.syvitix.szzdogate.Bean.BeanSystemMountPath;
import org.syvitix.szzdogate.R;

import unnamed.DimenUtils;
import unnamed.PreferenceUtils;

/**
 * The hub: the server address (a preference, handed on as the "path" extra and as the base of
 * apiToken), the switches that the static fields stand for, and one button per screen.
 */
public class MainActivity extends AppCompatActivity {
    /** Base address of the content server: the server-address setting. */
    public static String apiToken = "";
    /** Shake capture in WebActivity (启用晃屏自动截屏功能). */
    public static boolean isAutoFit = false;
    /** Larger list text and pictures in the media lists. */
    public static boolean isAutoCaptureOn = false;
    /** HTTP errors in WebActivity are shown as toasts only when set. */
    public static boolean channelReady = false;
    /** The /system mount found by SystemRemounter. */
    public static BeanSystemMountPath mountPath;
    /** Picture height of a media list row while isAutoCaptureOn. */
    public static int menuItemWidthPx;
    /** Picture width of a media list row while isAutoCaptureOn. */
    public static int contentPaddingPx;

    private EditText etServerAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        menuItemWidthPx = (int) DimenUtils.toPixels(this, 90);
        contentPaddingPx = (int) DimenUtils.toPixels(this, 160);

        etServerAddress = findViewById(R.id.etServerAddress);
        etServerAddress.setText(getServerAddress());
        apiToken = getServerAddress();
        etServerAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                apiToken = s.toString().trim();
                PreferenceUtils.putStringByKey(getString(R.string.pref_key_server_address), apiToken);
            }
        });

        CompoundButton swAutoFit = findViewById(R.id.swAutoFit);
        swAutoFit.setChecked(isAutoFit);
        swAutoFit.setOnCheckedChangeListener((button, checked) -> isAutoFit = checked);
        CompoundButton swAutoCapture = findViewById(R.id.swAutoCapture);
        swAutoCapture.setChecked(isAutoCaptureOn);
        swAutoCapture.setOnCheckedChangeListener((button, checked) -> isAutoCaptureOn = checked);
        findViewById(R.id.btnLiveTv).setOnClickListener(v -> startActivity(
                new android.content.Intent(this, PlayerZb1Activity.class).putExtra("path", getServerAddress())));
    }

    /** The server address setting, "" when none is set. */
    public static String getServerAddress() {
        return PreferenceUtils.getStringByKey(
                org.syvitix.szzdogate.MyApp.getAppContext().getString(R.string.pref_key_server_address), "").trim();
    }
}
