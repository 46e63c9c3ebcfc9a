/*
 * Shows a WebView that works through a queue of URLs taken from the launching intent. It moves to
 * the next entry when a main-frame load fails or when the page source contains one of the listed
 * markers, and it finishes once the queue is empty. Around the browser it adds several features:
 * vertical swipes toggle the toolbar, quick horizontal flicks move through history, and a shake
 * captures the page into numbered screenshots kept per title. It also runs downloads through the
 * system DownloadManager, prints pages to PDF, and offers a dialog that decodes a QR image and
 * binds share, open, edit and copy actions to it. Page script reports the title, the source and
 * video events back through JsBridge. Features that need storage set pendingAction first, and
 * handlePendingAction runs that action when the permission and document-tree flow completes.
 */
package org.syvitix.szzdogate.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.syvitix.szzdogate.Bean.BeanDownloadTask;
import org.syvitix.szzdogate.Bean.CommandResult;
import org.syvitix.szzdogate.Data.DownloadEntry;
import org.syvitix.szzdogate.Extend.ResultDialogBuilder;
import org.syvitix.szzdogate.R;

import ru.bartwell.exfilepicker.data.ExFilePickerResult;

import unnamed.AppConstants;
import unnamed.StoragePaths;
import unnamed.SaveStorage;
import unnamed.AppSettings;
import unnamed.PathManager;
import unnamed.BitmapUtils;
import unnamed.ScreenCapture;
import unnamed.HtmlUtils;
import unnamed.DateFormatUtils;
import unnamed.DownloadManagerResolver;
import unnamed.DocumentFileStore;
import unnamed.StorageConfig;
import unnamed.FileUtils;
import unnamed.HttpUtils;
import unnamed.ListUtils;
import unnamed.TaggedLogger;
import unnamed.MimeTypes;
import unnamed.NetworkUtils;
import unnamed.QrCodeUtils;
import unnamed.StorageVolumes;
import unnamed.DialogHelper;
import unnamed.StringUtils;
import unnamed.SystemRemounter;
import unnamed.DimenUtils;
import unnamed.AppUtils;
import unnamed.ImagePickerBuilder;
import unnamed.ScreenUtils;

/**
 * Setup order matters in onCreate: readIntentExtras runs before any view or service is touched, so
 * an intent without URLs finishes the activity without registering a receiver or a sensor
 * listener.
 */
public class WebActivity extends AppCompatActivity
{
    /**
     * The tag is a field so every log line from this activity carries the same class name.
     */
    private final String logTag = WebActivity.class.getSimpleName();
    /**
     * Set together with touchDownX and touchDownY in recordTouchDown; hasMovedBeyondSlop compares
     * the current pointer against this pair with a 10-pixel tolerance.
     */
    private float downX, downY;
    /**
     * Sticky within one gesture: once a move passes the slop it stays true until the next
     * recordTouchDown resets it.
     */
    private boolean touchMoved = false;
    /**
     * The reference points at this activity itself, so get() returns this object for as long as it
     * exists; isActivityGone therefore depends in practice on isFinishing, and dialogs use get()
     * as their context.
     */
    private WeakReference<WebActivity> activityRef = new WeakReference<>(this);

    ProgressBar progressBar;
    WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;

    Toolbar toolbar;
    /**
     * 是否设置了Bar的自动隐藏功能。
     */
    boolean autoHideEnabled = true;
    /**
     * Static fields, so they hold the values from the last computeRefreshDistance call made by any
     * instance and can be read without an instance.
     */
    public static boolean isWideScreen;
    public static int sidebarWidth;
    public static int sidebarHeight;

    ActionBar actionBar;
    FloatingActionButton fab;

    /**
     * When true, setBarsVisible returns at once and the toolbar, the FAB and pull-to-refresh all
     * keep their current state.
     */
    boolean suppressBars = false;
    /**
     * Set only by the menu item that picks a new tree root. While it is set, onActivityResult
     * skips the permission chain for request 0, handleTreeResult ignores a re-pick of the same
     * root, and saveTreeRoot clears the per-title counts and the caches before resetting it.
     */
    boolean treeChanging = false;
    /**
     * Mirrors the swipe-driven toolbar state. The touch listener shows the bar only when this is
     * true and the bar is not already showing, and hides it only when both are the other way
     * round, so each swipe toggles at most once.
     */
    boolean toolbarHidden = false;
    /**
     * 导航时是否需要同时清除浏览历史。如果不需要同时清楚，而成功读取新的网页了，则会产生多余的跳转历史。
     */
    boolean clearHistoryOnFinish = false;

    /**
     * 本次网页跳转是否为页面间的前（forward）后（back）回退。
     */
    boolean goingBack = false;
    /**
     * 上下滑动切换工具栏后，在手指抬起前不再重复切换。
     */
    boolean touchActive = true;

    /**
     * 二维码对话框中的控件及当前打开的二维码图片文件信息
     */
    ImageView showImageIv;
    /**
     * These widgets and the path fields below are filled each time showQrCodeDialog opens. The
     * rename and delete buttons read the path fields later, and a successful rename updates
     * currentFileName and currentFilePath so that a following delete acts on the renamed file.
     */
    TextView showInfoTv;
    TextView showMsgTv;
    String currentNearFilePath;
    String currentFilePath;
    String currentFileName;
    String currentFileExt;

    /**
     * Holds the last download offered by the WebView, so startDownloadWithManager can still name
     * and start it after the user returns with request code 10.
     */
    DownloadEntry pendingDownload;

    /**
     * Read from EXTRA_TITLE and may be null. It becomes the toolbar title, and dispatchTitle uses
     * it, or the fallback text when it is empty, as the prefix of a generated article title.
     */
    String pageTitle = "";

    /**
     * 网页加载的超时计时器。
     */
    Timer timeoutTimer;
    /**
     * Set by the older onReceivedError callback and cleared whenever a new load, back step or
     * history step starts; the timeout task also clears it when it fires.
     */
    boolean loadError = false;
    /**
     * Created in initHandler on the UI thread, so sendMessage delivers every message to
     * handleUiMessage on that thread.
     */
    Handler handler;
    /**
     * 0 loads the slide animations from XML resources, 1 builds two 600 ms alpha fades in code,
     * and any other value leaves both animation fields null.
     */
    int animationMode = 0;
    Animation slideDownAnimation;
    Animation slideUpAnimation;

    /**
     * The three tree fields are written by saveTreeRoot. treeRootUri is also reloaded from
     * preferences by hasTreePermission and checkTreeRoot before they check it.
     */
    public String documentUri;
    public String treeRootUri;
    public String treeSubPath;
    /**
     * Holds the id of the video element whose play event last opened the in-app player.
     */
    String currentVideoId;
    /**
     * 防止重复播放的视频撞车，弄得不知所云
     */
    String lastVideoSrc = "";
    /**
     * 加载网页时是否保持屏幕常亮。
     */
    boolean keepScreenOn = false;
    /**
     * From EXTRA_CHECK_PATH_BEFORE_EXIT. When it is set and PathManager reports idle, both Back on
     * the first page and the toolbar Home button ask before leaving instead of finishing at once.
     */
    boolean checkPathBeforeExit = false;
    /**
     * A queue consumed from the front by loadNextUrl. Each entry goes through AppUtils.decode
     * before loading. If the queue is empty when the next load starts, the activity finishes.
     */
    List<String> pendingUrls = new ArrayList<>();

    /**
     * 权限设置对话框的按钮是否显示为“继续设置权限”。
     */
    boolean canContinueSetup = true;

    /**
     * 文章标题，需要的时候，会从页面中读出。这个属性必须在载入网页时是首先初始化的，否则传感器无法正常触发。
     */
    String articleTitle = "";
    /**
     * 当前标题已经截屏的图片数目
     */
    HashMap<String, Integer> titleCounts = new HashMap<>();
    /**
     * Codes used in this class: 2 capture the screen, 3 pick images to share, 4 pick files to
     * share, 5 open the SMS manager, 7 load the next URL. handlePendingAction runs the matching
     * action and always resets the value to 0, so each trigger runs the action at most once.
     */
    int pendingAction = 0;
    // 用于调用系统下载管理器时，保存Id的集合，以便在管理器中对其解析和提供下载所需的相关信息。
    List<Long> downloadIds = new ArrayList<>();
    /**
     * Kept in step with downloadIds: the same index refers to the same download in both lists. The
     * receiver removes both entries at that index, and confirmDownload refuses a file name that is
     * still in this list.
     */
    List<String> downloadNames = new ArrayList<>();

    /**
     * Static and assigned in initSensors; enqueueDownload, the completion receiver and onDestroy
     * all use this one instance.
     */
    static DownloadManager downloadManager;

    /**
     * Fetched in initSensors, or lazily by setSensorListening if that runs first.
     */
    SensorManager sensorManager;
    /**
     * 加速度传感器数据。
     */
    float lastSensorX;
    /**
     * Readings and time of the last sample that mode 0 checked. All three readings at zero marks
     * the first sample, for which no difference is computed.
     */
    float lastSensorY;
    float lastSensorZ;
    /**
     * 加速度传感器时间信息。
     */
    long lastSensorTime;
    long currentSensorTime;
    long sensorInterval;

    float deltaX;
    /**
     * 竖向滑动偏移量，用于控制工具栏的显示和隐藏。
     */
    float deltaY;
    /**
     * 加速度传感器三轴的变化值及累加值。
     */
    float shakeDelta;
    /**
     * 没有晃动时的起始时间，晃动时的累计变化量。
     */
    long shakeStartTime;
    /**
     * Mode 0 adds each sample's shakeDelta here, so it keeps growing for the life of the activity.
     */
    float totalShake;

    /**
     * Created on first registration and kept, so onDestroy unregisters the same instance; it stays
     * null when onCreate finished early.
     */
    DownloadCompleteReceiver downloadReceiver;
    /**
     * 本地传感器是否可用
     */
    boolean hasSensor = false;
    // 晃动检测方式：0 按三轴变化量累计，1 按加速度变化做低切滤波
    int sensorMode = 1;
    /**
     * Time of the last shake that actually captured, with 0 meaning none yet. Only a capture
     * updates it, so while shake capture is switched off the hint toast can repeat on every
     * qualifying sample.
     */
    long lastShakeAction = 0;
    /**
     * With this gap, a qualifying shake at t captures, another at t+3 s is ignored, and one at t+6
     * s captures again.
     */
    private final static long MIN_TIME_BETWEEN_SHAKE = 5000; // ms
    /**
     * Mode 1 filter state. Both magnitudes start at standard gravity, so a device lying still
     * produces a first delta near 0 instead of a jump of about 9.8.
     */
    float shakeAccumulator = 0f;
    float currentAccel = SensorManager.GRAVITY_EARTH;
    float previousAccel = SensorManager.GRAVITY_EARTH;

    private final SensorEventListener sensorListener = new SensorEventListener()
    {
        // A shake only counts while articleTitle is non-blank, which means the page has finished
        // and reported its title. It only captures when MainActivity.isShakeCaptureOn is set; otherwise
        // the user gets a hint.
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            // The framework is not expected to pass null; the check only guards the event.sensor
            // dereference below.
            if (event == null)
                return;

            boolean isShaked = false;

            switch (event.sensor.getType())
            {
                case Sensor.TYPE_ACCELEROMETER:
                    float x = event.values[0];
                    float y = event.values[1];
                    float z = event.values[2];

                    switch (sensorMode) {
                        case 0: {
                            // Mode 0 example: the last reading is (0, 9.8, 0) and the new one is
                            // (15, 0, 10). The delta is 15 + 9.8 + 10 = 34.8, which is above 20,
                            // so it counts as a shake if a title is known.
                            currentSensorTime = System.currentTimeMillis();
                            // 两次检测的时间间隔，不大于100毫秒不检查，避免太过频繁
                            if ((currentSensorTime - lastSensorTime) <= 100)
                                break;
                            // Samples that arrive within 100 ms of the last checked one are
                            // skipped entirely, so they update neither the stored readings nor the
                            // time.
                            sensorInterval = currentSensorTime - lastSensorTime;
                            // 本次检测到抖动，然后累计
                            if (lastSensorX == 0 && lastSensorY == 0 && lastSensorZ == 0) {
                                // On the first sample only the start time is recorded, and
                                // shakeDelta keeps its earlier value, which is 0 at start.
                                shakeStartTime = System.currentTimeMillis();
                            } else {
                                shakeDelta = Math.abs(x - lastSensorX)
                                        + Math.abs(y - lastSensorY)
                                        + Math.abs(z - lastSensorZ);
                            }
                            totalShake += shakeDelta;
                            // A blank articleTitle means no page has reported a title since the
                            // last page start or error page, so shakes are ignored until
                            // dispatchTitle has run.
                            isShaked = shakeDelta > 20f && !StringUtils.isBlank(articleTitle); // 20f只是大概数值，也可根据效果调节
                            // 保存上次记录的坐标
                            lastSensorX = x;
                            lastSensorY = y;
                            lastSensorZ = z;
                            lastSensorTime = currentSensorTime;
                            break;
                        }
                        case 1: {
                            // Mode 1 uses only the change in the length of the acceleration
                            // vector, so the constant pull of gravity cancels out whatever the
                            // orientation.
                            previousAccel = currentAccel;
                            currentAccel = (float) Math.sqrt(x * x + y * y + z * z);
                            float delta = currentAccel - previousAccel;
                            // Each sample keeps 90% of the old sum and adds the new change. At
                            // rest the deltas are near 0 and the sum decays towards 0. A jump from
                            // 9.8 to 25 adds 15.2 to a sum near 0, which exceeds 12 and counts as
                            // a shake.
                            shakeAccumulator = shakeAccumulator * 0.9f + delta; // perform low-cut filter
                            isShaked = shakeAccumulator > 12f && !StringUtils.isBlank(articleTitle); // 12f只是大概数值，也可根据效果调节
                            break;
                        }
                        default:
                            break;
                    }

                    if (!isShaked)
                        break;

                    // The first qualifying shake always passes because lastShakeAction starts at
                    // 0; after that, a capture needs more than MIN_TIME_BETWEEN_SHAKE since the
                    // previous one.
                    if (lastShakeAction == 0 || System.currentTimeMillis() - lastShakeAction > MIN_TIME_BETWEEN_SHAKE) {
                        if (!MainActivity.isShakeCaptureOn) {
                            DialogHelper.showToast("如需晃动截屏，请返回主界面，在右侧滑菜单下部勾选“启用晃屏自动截屏功能”。");
                        } else {
                            captureScreenshot();
                            lastShakeAction = System.currentTimeMillis();
                        }
                    }
                    break;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    };

    /**
     * initToolbar runs inside initWebView, so actionBar exists before setBarsVisible is first
     * called. initHandler comes last, which is still early enough because sendMessage is only
     * called from menu and dialog actions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // 初始化参数
        if (!readIntentExtras(getIntent()))
        {
            // Both a null intent and a missing or empty EXTRA_URLS list end up here.
            DialogHelper.showToast("连接数据为空，停止加载！");
            finish();
            return;
        }
        // Animations are created first, and animationMode is still its initial 0 at this point, so
        // the XML slide animations are loaded.
        initAnimations();
        initSensors();
        initWebView();
        initHandler();

        // From Android 6.0 on, loading waits for the permission chain. It runs from
        // requestPermissionsIfNeeded when nothing is missing, from onRequestPermissionsResult with
        // code 5 once everything is granted, or from onActivityResult after the tree picker (code
        // 0) or the settings page (code 4).
        pendingAction = 7; // 载入网页
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With StorageVolumes.ready, the saved tree root is checked first. Otherwise only the
            // runtime permissions are requested.
            if (StorageVolumes.ready)
                requestWriteAccess();
            else {
                // Without StorageVolumes.ready, no tree root is needed and only the runtime
                // storage permissions gate the first load.
                requestPermissionsIfNeeded(AppConstants.storagePermissionsAlt);
            }
        }
        else if (!NetworkUtils.isNetworkConnected(this)) {
            // Below Android 6.0, the network is checked before the first load. With no connection,
            // the activity marks the page loaded, clears the WebView and finishes without loading
            // any queued URL.
            DialogHelper.showToast("没有网络连接！退出中．．．");
            pageLoaded = true;
            webView.loadUrl("");
            finish();
        }
        else {
            // Below Android 6.0 with a connection, no runtime permission is needed, so
            // pendingAction 7 runs at once and loads the first queued URL.
            handlePendingAction();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Going back resets loadError and marks the page loaded, so PDF saving is not blocked by
        // the earlier page's state; a running pull-to-refresh spinner is also stopped.
        if (webView.canGoBack())
        {
            goingBack = true;
            loadError = false;
            pageLoaded = true;
            webView.goBack(); // 后退
            if (swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.setRefreshing(false);
        }
        else
        {
            // Only on the first page in history does Back leave the activity, and then only after
            // a confirmation when checkPathBeforeExit and the idle check both hold.
            if (checkPathBeforeExit && PathManager.getInstance().isIdle()) {
                showAlertOnUi(100, "要退出程序吗？");
            }
            else finish();
        }
    }

    /**
     * Both visibility decisions are made when the menu is built. The tree-root item is hidden
     * below Android 6.0, and the switch item is shown only while URLs remain in the queue.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if present.
        getMenuInflater().inflate(R.menu.menu_activity_web, menu);
        // 对于Android 6.0（API 23）以前的系统，直接隐藏该功能不可用。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            if (menu.findItem(R.id.action_choose_tree_root) != null)
                menu.findItem(R.id.action_choose_tree_root).setVisible(false);
        if (menu.findItem(R.id.action_switch_path) != null)
            menu.findItem(R.id.action_switch_path).setVisible(!ListUtils.isEmpty(pendingUrls));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each storage-dependent item records pendingAction before checking permission. If
        // ensureWritePermission starts the permission flow instead, handlePendingAction can run
        // the chosen feature when the flow completes.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (checkPathBeforeExit  && PathManager.getInstance().isIdle()) {
                    showAlertOnUi(100, "要退出程序吗？");
                }
                else
                    finish();
                break;
            case R.id.action_choose_tree_root:
                treeChanging = true;
                requestTreeAccess();
                break;
            case R.id.action_share:
                pendingAction = 3;
                if (ensureWritePermission()) {
                    pickImage();
                }
                else
                    sendMessage(33120, "MESSAGE_TOAST", "获取权限失败，无法读取程序文件系统并选择图片！");
                break;
            case R.id.action_share_others:
                pendingAction = 4;
                if (ensureWritePermission()) {
                    pickFilesToShare();
                }
                else
                    sendMessage(33120, "MESSAGE_TOAST", "获取权限失败，无法读取程序文件系统并选择文件！");
                break;
            case R.id.action_recognize_and_share_qrcode:
                pendingAction = 8;
                if (ensureWritePermission()) {
                    pickImageToEdit();
                }
                else
                    sendMessage(33120, "MESSAGE_TOAST", "获取权限失败，无法读取程序文件系统并选择文件！");
                break;
            case R.id.action_shot_screen:
                pendingAction = 2;
                if (ensureWritePermission()) {
                    captureScreenshot();
                }
                else
                    sendMessage(33120, "MESSAGE_TOAST", "获取权限失败，无法截屏和保存！");
                break;
            case R.id.action_save_as_pdf:
                // PDF output needs Android 4.4. Android 4.4 uses the adapter without a document
                // name, while 5.0 and later pass articleTitle as the name. Both refuse until
                // onPageFinished has set pageLoaded.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    showAlert("提示", "此功能暂仅限于Android4.4及以上操作系统！");
                else {
                    if (!pageLoaded) {
                        DialogHelper.showToast("请等待网页加载完毕后再保存。");
                    }
                    else  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        printToPdfLegacy();
                    else {
                        printToPdf();
                    }
                }
                break;
            // Stopping marks the page loaded and cancels the load timeout, so PDF saving becomes
            // available for whatever has rendered so far.
            case R.id.action_stop_loading:
                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);

                loadError = false;
                pageLoaded = true;
                cancelTimeout();
                webView.stopLoading();
                break;
            case R.id.action_switch_path:
                // Skips ahead in the queue. The URL being replaced was already removed from
                // pendingUrls, so it cannot come back.
                pendingAction = 7;
                handlePendingAction();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // In landscape the toolbar and pull-to-refresh are removed to give the page the full
        // height; portrait brings them back. Both go through setBarsVisible, so suppressBars still
        // applies.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setBarsVisible(false);
        }
        else {
            setBarsVisible(true);
        }
    }

    @Override
    protected void onPause() {
        // Stopping the sensor here means a shake cannot capture while another activity, such as
        // the video player, is in front.
        super.onPause();
        setSensorListening(false);
        pauseVideos();
    }

    @Override
    protected void onResume()
    {
        // Pausing page videos on resume, and clearing lastVideoSrc, stops a page video from
        // resuming in the WebView after the in-app player closes. It also lets the same video open
        // the player again.
        super.onResume();
        setSensorListening(true);
        // 暂停页面视频，并清除上次播放的视频地址，以便能再次播放。
        pauseVideos();
        lastVideoSrc = "";
    }

    @Override
    protected void onDestroy()
    {
        // Every step copes with an onCreate that finished early. The timer and receiver may be
        // null, setSensorListening fetches its manager lazily, destroyWebView checks for null, and
        // downloadIds is empty when nothing was enqueued.
        super.onDestroy();
        cancelTimeout();
        registerDownloadReceiver(false);
        setSensorListening(false);
        destroyWebView(webView);
        clearWebCache();
        // 移除所有下载信息。
        for (long id : downloadIds)
            downloadManager.remove(id);

        // DownloadManager.remove cancels each listed download and deletes its partial or finished
        // file. The receiver has already removed completed downloads from this list, so this loop
        // only affects unfinished ones.
        downloadIds.clear();
        downloadNames.clear();
    }

    /**
     * The view is detached from its parent before destroy(), and loading about:blank first
     * releases the current page's content.
     */
    private void destroyWebView(WebView webView) {
        if (webView != null) {
            // 先将WebView从视图树中移除，再释放。
            ViewGroup parent = (ViewGroup) webView.getParent();
            if ( parent != null ) {
                parent.removeView(webView);
            }
            webView.stopLoading();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView.destroy();
        }
    }

    /**
     * Besides the WebView databases and the app_webview directory, this also empties the whole app
     * cache directory and the app files directory, so anything else stored in getFilesDir() is
     * removed when the activity is destroyed.
     */
    public void clearWebCache() {
        //清理Webview缓存数据库
        try {
            // A database that does not exist is not an error here, and any exception is ignored so
            // the directory cleanup below still runs.
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception e) {
        }

        //WebView 缓存文件
        File appCacheDir = getDir("webview", Context.MODE_PRIVATE);
        File webviewCacheDir = getFilesDir();
        File cacheDir = getCacheDir();

        if(appCacheDir.exists()) {
            SaveStorage.clearDirectory(appCacheDir.getAbsolutePath());
        }

        if(cacheDir.exists()) {
            SaveStorage.clearDirectory(cacheDir.getAbsolutePath());
        }

        if(webviewCacheDir.exists()) {
            SaveStorage.clearDirectory(webviewCacheDir.getAbsolutePath());
        }
    }

    /**
     * 处理目录选择、文件选择、设置页面和截图裁剪等返回的结果。
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes in use: 0 tree picker, 2 images to share, 3 settings page after the
        // storage-permission rationale, 4 settings page after a permanent denial, 6 files to
        // share, 9 image for QR decoding, 10 return after enabling the download manager, plus the
        // crop library's own code.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // On the startup path, not a menu-driven change, the permission chain continues before
            // the tree result is stored. requestPermissionsIfNeeded can therefore load the first
            // URL at once, while handleTreeResult saves the chosen root right after.
            case 0: // 选择内存卡目录
                if (!treeChanging)
                    requestPermissionsIfNeeded(AppConstants.storagePermissionsAlt);
                handleTreeResult(resultCode, data);
                break;
            case 2: // 选择图片后分享
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // Each selected name is appended to the picker's current directory path.
                        // An empty selection only shows a toast, and a cancelled picker or null
                        // data does nothing.
                        List<String> files = new ArrayList<>();
                        ExFilePickerResult result = ExFilePickerResult.getFromIntent(data);
                        if ((result != null) && (result.getCount() > 0)) {
                            for (int index = 0; index < result.getCount(); ++index) {
                                files.add(result.getPath() + result.getNames().get(index));
                            }
                        }
                        if (files.size() == 0) {
                            DialogHelper.showToast("没有选中的文件！");
                            return;
                        }
                        shareImages(files);
                    }
                }
                break;
            case 3: // 从设置页面返回后检查存储权限
                // Returning from the settings page gives no permission result, so the permission
                // is checked again here and the download saved in pendingDownloadTask is enqueued
                // once it is granted.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    DialogHelper.showToast(R.string.get_permission_successfully_and_start_to_download_now);
                    if (pendingDownloadTask != null) {
                        enqueueDownload(pendingDownloadTask.getUrl(), pendingDownloadTask.getFileName());
                        pendingDownloadTask = null;
                    }
                }
                else
                    DialogHelper.showToast(String.format(getString(R.string.get_permission_failure),
                            getString(R.string.permission_tag_storage)), true);
                break;
            case 4: // 从设置页面返回后检查所有权限
                // If any permission is still missing, the dialog offers the settings page again,
                // which loops back here with code 4. Only a complete grant runs the pending
                // action.
                if (hasMissingPermission(AppConstants.storagePermissionsAlt))
                    showPermissionRequiredDialog();
                else
                    handlePendingAction();
                break;
            case 6: // 选择文件后分享
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        List<String> files = new ArrayList<>();
                        ExFilePickerResult result = ExFilePickerResult.getFromIntent(data);
                        if ((result != null) && (result.getCount() > 0)) {
                            for (int index = 0; index < result.getCount(); ++index) {
                                files.add(result.getPath() + result.getNames().get(index));
                            }
                        }
                        if (files.size() == 0) {
                            DialogHelper.showToast("没有选中的文件！");
                            return;
                        }
                        shareFile(files);
                    }
                }
                break;
            case 9: // 选择图片解析二维码
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        List<String> files = new ArrayList<>();
                        ExFilePickerResult result = ExFilePickerResult.getFromIntent(data);
                        if ((result != null) && (result.getCount() > 0)) {
                            for (int index = 0; index < result.getCount(); ++index) {
                                files.add(result.getPath() + result.getNames().get(index));
                            }
                        }
                        if (files.size() == 0) {
                            DialogHelper.showToast("没有选中的文件！");
                            return;
                        }

                        // The picker allows several selections, but only the first file is decoded
                        // and shown.
                        showQrCodeDialog(files.get(0));
                    }
                }
                break;
            case 10: // 启用下载管理器后开始下载
                // Runs whatever the result code is; startDownloadWithManager checks for itself
                // whether the download manager is now enabled.
                startDownloadWithManager();
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: // 裁剪截图
                // A successful crop is read back from the cropped file's path and saved under the
                // current article title.
                CropImage.ActivityResult cropResult = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    Bitmap bmp = BitmapFactory.decodeFile(cropResult.getUri().getEncodedPath());
                    if (bmp == null) {
                        DialogHelper.showToast("读取临时修改的截图数据失败！");
                        return;
                    }
                    // The index is not incremented here, so the edited image is saved under the
                    // same three-digit number as the last capture: with a count of 3 the name is
                    // "003".
                    String titleName = String.format(Locale.US, "%03d", getImageIndex());
                    CommandResult rc = SaveStorage.saveScreenshot(articleTitle, titleName, bmp);
                    if (rc.result == 0)
                        DialogHelper.showToast("保存修改的截图成功！");
                    else
                        DialogHelper.showToast("保存修改的截图失败。原因：" + rc.errorMsg);
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    cropResult.getError();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns false for a null intent or a missing or empty URL list. The title and flags are
     * assigned before the list check, so they can be set even when false is returned.
     */
    private boolean readIntentExtras(Intent intent) {
        if (intent == null) {
            return false;
        }

        // 读取Intent包含的数据信息。
        pageTitle = intent.getStringExtra("EXTRA_TITLE");
        // Applied later by loadNextUrl to the WebView, so the setting holds only while a page is
        // shown.
        keepScreenOn = intent.getBooleanExtra("EXTRA_KEEP_SCREEN_ON", false);
        checkPathBeforeExit = intent.getBooleanExtra("EXTRA_CHECK_PATH_BEFORE_EXIT", false);
        ArrayList<String> urls = intent.getStringArrayListExtra("EXTRA_URLS");
        if (ListUtils.isEmpty(urls))
            return false;

        // The URLs are appended still encoded; loadNextUrl decodes each one as it is taken from
        // the front.
        pendingUrls.addAll(urls);
        return pendingUrls.size() > 0;
    }

    /**
     * 初始化工具条
     */
    private void initToolbar() {
        // The toolbar becomes the support action bar with an Up arrow, and its title is the
        // intent's pageTitle.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            // 显示返回按钮
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true); // 左侧是否显示图标
            actionBar.setTitle(pageTitle);
        }

        // Android 6.0 and later resolve the colour through the current theme; 5.0 and 5.1 use the
        // older lookup; earlier versions cannot set the status bar colour and keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary, getTheme()));
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * False while a manual refresh is loading; set true by onPageFinished, Back, Stop and the
     * no-network paths. The PDF action is refused while it is false.
     */
    boolean pageLoaded = false;
    /**
     * 初始化WebView
     */
    private void initWebView() {

        // The toolbar must exist before the small-screen check at the end of this method calls
        // setBarsVisible, which returns early when actionBar is null.
        initToolbar();
        progressBar = findViewById(R.id.pbWebviewLoadingProgress);
        webView = findViewById(R.id.webView);
        swipeRefreshLayout = findViewById(R.id.swlRefresh);
        fab = findViewById(R.id.fab);
        // The trigger distance depends on display metrics, and computing it also fills the static
        // sidebar sizes as a side effect.
        updateRefreshDistance();
        // A manual refresh clears articleTitle, so shake and menu screenshots stay disabled until
        // the reloaded page reports its title again.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DialogHelper.showToast("正在刷新，请稍候……", true);
                articleTitle = ""; // 用户手工刷新时，会重置截屏标题
                loadError = false;
                pageLoaded = false;
                webView.reload();
            }
        });

        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright, android.R.color
                .holo_green_light, android.R.color.holo_orange_light, android
                .R.color.holo_red_light);

        // 允许使用顶部下拉刷新
        swipeRefreshLayout.setEnabled(AppSettings.enablePullRefreshInWebUi);

        // 获取WebView配置
        WebSettings webviewConfig = webView.getSettings();
        // Script must be enabled for injectScript to run. The JsBridge object registered just
        // below, named jsFunctions, is how that script reports titles, page source and video
        // events back to Java.
        webviewConfig.setJavaScriptEnabled(true);
        webviewConfig.setJavaScriptCanOpenWindowsAutomatically(true);
        // 网页中的脚本通过 jsFunctions 调用 JsBridge 中的方法
        webView.addJavascriptInterface(new JsBridge(this), "jsFunctions");

        // 允许读取文件
        webviewConfig.setAllowFileAccess(true);
        //是否允许支持viewport,默认值是false，meta标签通过此属性来控制页面的缩放
        webviewConfig.setUseWideViewPort(true);
        //是否使用overview mode载入页面，如果页面宽度大于WebView宽度则缩小内容使页面适应，默认值是false
        webviewConfig.setLoadWithOverviewMode(true);
        webviewConfig.setSupportZoom(true);
        webviewConfig.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webviewConfig.setDisplayZoomControls(false);
        }
        webviewConfig.setAllowFileAccess(true);
        // With no cache, every load, reload and history step fetches from the network.
        webviewConfig.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 允许https和http混合使用
            webviewConfig.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webviewConfig.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        else {
            webviewConfig.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        }

        // This client's callbacks run on the UI thread, so they can update the refresh spinner and
        // the WebView directly.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Older, pre-6.0 error callback. It marks the error, stops the page and cancels
                // the timeout before deciding what to show.
                loadError = true;
                super.onReceivedError(view, errorCode, description, failingUrl);
                view.stopLoading();
                cancelTimeout();
                SystemRemounter.sleep(200L);
                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);

                // Only below Android 6.0 does this callback choose between exiting and advancing.
                // On 6.0 and later the request-based overload below makes that choice, so one
                // failure does not advance the queue twice.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (!NetworkUtils.isNetworkConnected(WebActivity.this)) {
                        showAlertOnUi(0, "没有网络连接！退出中．．．");
                        pageLoaded = true;
                        webView.loadUrl("");
                    }
                    else {
                        showNetworkError(errorCode, description);
                    }
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Unlike the older callback, this one also fires for sub-resources. Losing the
                // network exits for any failing request, but with a connection only a main-frame
                // failure shows the error page and moves on to the next URL.
                super.onReceivedError(view, request, error);
                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);

                if (!NetworkUtils.isNetworkConnected(WebActivity.this)) {
                    showAlertOnUi(0, "没有网络连接！退出中．．．");
                    pageLoaded = true;
                    webView.loadUrl("");
                }
                else {
                    // 只在目标Url为主框架时才调用错误显示。
                    if (request.isForMainFrame()) {
                        int errorCode = error.getErrorCode();
                        String description = error.getDescription().toString();
                        showNetworkError(errorCode, description);
                    }
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // HTTP status errors neither stop the page nor advance the queue; at most
                // showHttpError shows a toast.
                super.onReceivedHttpError(view, request, errorResponse);
                showHttpError(errorResponse.getStatusCode(), errorResponse.getReasonPhrase());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The primary error code and the error text go to the log before the load is
                // refused.
                TaggedLogger.print("onReceivedSslError....." + Integer.toString(error.getPrimaryError()) + ", info=" + error.toString());

                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);

                // 证书无效时不继续加载
                handler.cancel();
            }

            /*图片地址交给系统程序打开，其余在本WebView中加载*/
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for an empty URL means the WebView does nothing with it.
                if (TextUtils.isEmpty(url))
                    return true;

                // The extension is everything from the last dot onward. A URL ending in "/pic.PNG"
                // gives ".png", which can match AppUtils.imageExtensions and open in an image
                // viewer. When the last dot is in the host name, the result still contains the
                // path after it and will not match.
                int dot = url.lastIndexOf(".");
                if (dot > 0)
                {
                    String ext = url.substring(dot).toLowerCase();
                    if (AppUtils.imageExtensions.contains(ext))
                    {
                        runOnUiThread(() -> openImage(url));
                        return true;
                    }
                }

                // Returning the default lets the WebView load every other URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Clearing the title at each page start stops shakes and screenshots from using
                // the previous page's title until dispatchTitle reports the new one.
                articleTitle = ""; // 清空标题，防止残留，以便得到新的标题。
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The script is injected first so the title and source reports start as soon as
                // possible; error pages loaded from data also finish here and are injected too.
                injectScript(view);
                super.onPageFinished(view, url);
                cancelTimeout();
                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);

                pageLoaded = true;
                // loadNextUrl sets this flag, so clearing history waits for the newly loaded page
                // to finish. After that, Back cannot return to the entries that failed before it.
                if (clearHistoryOnFinish) {
                    // 跳转成功才清除之前成功或失败的加载历史，以免用户后退反复。
                    webView.clearHistory();
                    clearHistoryOnFinish = false;
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides at 100%, which is also when goingBack is reset for the next
                // navigation.
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100)
                    goingBack = false;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // startPendingDownload derives a file name from this entry's fileName through
                // HttpUtils.parseFileName. If that yields nothing, it falls back to the part of
                // the entry's name after the last slash.
                pendingDownload = new DownloadEntry(url, userAgent, contentDisposition, mimetype, contentLength);
                startPendingDownload();
            }
        });


        // The listener returns false in the normal case, so the WebView still scrolls and handles
        // clicks. It returns true only for a move that toggles the bars or a flick that navigates,
        // which consumes that event.
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v == null || event == null)
                    return false;

                // Non-clickable views keep their default touch handling and no gesture is tracked.
                if (!v.isClickable())
                    return false;
                /*
                 * getX(): 相对于组件左上角的坐标。
                 */
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        recordTouchDown(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Vertical gesture example: a finger down at y=400 moved to y=600 gives
                        // deltaY = 200. That is over 150 and the finger moved down the screen, so
                        // hidden bars are shown. Moving up past 150 hides them instead.
                        touchMoved = hasMovedBeyondSlop(event);
                        touchUpY = event.getY();
                        deltaY = Math.abs(touchDownY - touchUpY); // 获取滑动距离
                        // 检查滑动的方向，以便判断是否自动隐藏和显示toolbar。
                        if ((deltaY > 150) && (actionBar != null) && touchActive) {
                            // Touch coordinates grow downwards, so a touch-down y smaller than the
                            // current y means the finger is moving down the screen.
                            if (touchDownY < touchUpY) {
                                if (toolbarHidden && !actionBar.isShowing()) {
                                    setBarsVisible(true);
                                    actionBar.show();
                                    // The FAB stands in for the toolbar only on devices without an
                                    // accelerometer; there it is hidden again when the bar comes
                                    // back.
                                    if (!hasSensor)
                                        fab.hide();
                                    toolbarHidden = false;
                                    recordTouchDown(event);
                                    touchActive = false;
                                    return true;
                                }
                            } else if (touchDownY > touchUpY) {
                                // After a toggle, recordTouchDown moves the gesture origin to the
                                // toggle point and touchActive blocks a second toggle, so holding
                                // the finger down cannot make the bar flicker.
                                if (!toolbarHidden && actionBar.isShowing()) {
                                    setBarsVisible(false);
                                    toolbarHidden = true;
                                    recordTouchDown(event);
                                    touchActive = false;
                                    return true;
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Lifting the finger re-arms toolbar toggling for the next gesture.
                        touchActive = true;

                        touchUpX = event.getX();
                        touchUpY = event.getY();
                        long upTime = event.getEventTime();
                        deltaX = Math.abs(touchDownX - touchUpX); // 获取滑动距离
                        deltaY = Math.abs(touchDownY - touchUpY);

                        // Flick example: down at x=100 and up at x=260 within 180 ms, with 40 px
                        // of vertical drift, gives deltaX = 160, over 100, moving right, so the
                        // page goes back. The same motion taking 300 ms is treated as a plain
                        // scroll.
                        long duration = upTime - touchDownTime;
                        // 快速横向滑动时前进或后退。
                        if ((deltaY < 150) && (deltaX > 100) && (duration < 220)) {
                            if (touchDownX < touchUpX) {
                                // 左-->右滑后退
                                navigateHistory(false);
                                return true;
                            } else if (touchDownX > touchUpX) {
                                // 右-->左前进
                                navigateHistory(true);
                                return true;
                            }
                        }
                        break;
                }

                return false;
            }

        });

        // 对于非平板电脑，在载入网页内容时，先不显示工具栏。
        if (!ScreenUtils.isLargeScreen(this)) {
            // Small screens start with the bar hidden, which also turns off pull-to-refresh and,
            // without a sensor, shows the FAB.
            setBarsVisible(false);
            toolbarHidden = true;
        }

    }

    /**
     * Both coordinate pairs are reset here: hasMovedBeyondSlop measures from downX/downY, while
     * the toolbar and flick gestures measure from touchDownX/touchDownY and touchDownTime.
     */
    private void recordTouchDown(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();

        touchDownX = event.getX();
        touchDownY = event.getY();
        touchDownTime = event.getEventTime();

        touchMoved = false;
    }

    /**
     * The handler is bound to the looper of the thread that creates it, which here is the UI
     * thread running onCreate.
     */
    private void initHandler() {
        handler = new ActivityHandler(this);
    }
    /**
     * Static and holding only a WeakReference, so a message still waiting in the queue does not
     * keep the activity in memory; messages that arrive after it is collected are dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<Activity> activityRef;
        public ActivityHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity activity = activityRef.get();
            if (activityRef.get() == null) {
                return;
            }
            ((WebActivity) activity).handleUiMessage(msg);
            super.handleMessage(msg);
        }
    }


    /**
     * Touch state shared between the ACTION_DOWN, ACTION_MOVE and ACTION_UP branches of the
     * WebView touch listener.
     */
    long touchDownTime;
    float touchUpX;
    float touchUpY;
    float touchDownX;
    float touchDownY;

    /**
     * Only the animation objects are prepared here; the mode is read once, so changing
     * animationMode later has no effect.
     */
    private void initAnimations() {
        switch (animationMode) {
            case 0:
                slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.top_down);
                slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.top_up);
                break;
            case 1:
                slideDownAnimation = new AlphaAnimation(0.3f, 1f);
                slideUpAnimation = new AlphaAnimation(0.6f, 1f);
                slideDownAnimation.setDuration(600);
                slideUpAnimation.setDuration(600);
                break;
            default: // 无动画时不初始化动画实例变量
                break;
        }
    }

    /**
     * 注册下载完成的广播接收器和加速度传感器。
     */
    private void initSensors() {
        // The receiver is registered here and unregistered only in onDestroy, so completions are
        // still handled while the activity is in the background.
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        registerDownloadReceiver(true);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Without an accelerometer, setSensorListening does nothing and setBarsVisible uses the
        // FAB in place of the toolbar.
        hasSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
        setSensorListening(true);
    }

    /**
     * Can be called before initSensors, for example from onDestroy after an early finish, which is
     * why the manager is fetched lazily.
     */
    private void setSensorListening(boolean listen) {
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            hasSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
        }

        if (!hasSensor)
            return;

        if (listen) {
            // SENSOR_DELAY_NORMAL sets how often samples arrive; mode 0 also skips any sample
            // within 100 ms of the last checked one.
            sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
        else
            sensorManager.unregisterListener(sensorListener);
    }

    /**
     * Message codes: 33120 shows the MESSAGE_TOAST text, 33121 shows the MESSAGE_DIALOG text in a
     * dialog, 33122 updates the progress dialog from MESSAGE_PROGRESS_DIALOG, and 33123 dismisses
     * it. Each code reads its own bundle key, so sendMessage must be called with the matching key.
     */
    private void handleUiMessage(Message msg) {
        switch (msg.what) {
            case 33120:
                DialogHelper.showToast(msg.getData().getString("MESSAGE_TOAST"));
                break;
            case 33121:
                // A dialog whose text contains the exit phrase gets the finishing listener from
                // DialogHelper; any other text gets a listener that only closes the dialog.
                String message_dlg = msg.getData().getString("MESSAGE_DIALOG");
                if (message_dlg != null || !isActivityGone()) {
                    DialogHelper.showDialog(activityRef.get(), getResources().getString(R.string.message_tip), message_dlg,
                            message_dlg.contains("程序即将退出") ? DialogHelper.finishActivityListener : new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    );
                }
                break;
            case 33122:
                DialogHelper.setProgressMessage(msg.getData().getString("MESSAGE_PROGRESS_DIALOG"));
                break;
            case 33123:
                DialogHelper.dismissProgress();
                break;
            default:
                break;
        }
    }

    /**
     * Posting through the handler means the toast or dialog is shown on the UI thread, whatever
     * thread calls this.
     */
    private void sendMessage(int messageType, String key, String msgDebug) {
        Message msg = new Message();
        msg.what = messageType;
        Bundle bundle = new Bundle();
        bundle.putString(key, msgDebug);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * A movement of more than 10 pixels on either axis, measured from the touch-down point, marks
     * the gesture as moved until the next touch-down.
     */
    private boolean hasMovedBeyondSlop(MotionEvent event) {
        return touchMoved
                || (Math.abs(event.getX() - downX) > 10.0)
                || (Math.abs(event.getY() - downY) > 10.0);
    }

    /**
     * 导航浏览历史。
     *
     * @param left2right 如果此参数为true， 则移向下一页，即前进，否则移到上一页，即后退。
     */
    private void navigateHistory(boolean left2right) {
        // Only the WebView's own history is used; a step that cannot be taken shows a toast and
        // leaves the page unchanged.
        if (left2right) {
            if (webView.canGoForward()) {
                loadError = false;
                webView.goForward();
            }
            else
                DialogHelper.showToast("对不起， 您现在不能前进。", true);
        }
        else {
            if (webView.canGoBack()) {
                loadError = false;
                webView.goBack();
            }
            else
                DialogHelper.showToast("对不起， 您现在不能后退。", true);
        }
    }

    /**
     * 根据是否有悬浮按钮和显示状态，决定活动栏的显示或隐藏。
     *
     * @param visible 是否显示活动栏菜单。
     */
    private void setBarsVisible(boolean visible) {
        if (suppressBars)
            return;

        if (toolbar == null || actionBar == null)
            return;

        if (visible) {
            actionBar.show();
            if (!hasSensor)
                fab.hide();
        }
        else {
            actionBar.hide();
            if (!hasSensor)
                fab.show();
        }

        swipeRefreshLayout.setEnabled(AppSettings.enablePullRefreshInWebUi && visible);
    }

    /**
     * The returned trigger distance is half an inch of vertical travel in pixels (ydpi / 2). The
     * remaining lines compute the static layout values.
     */
    private float computeRefreshDistance() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        float density = dm.density;
        int dpi = dm.densityDpi;
        // Example: 1080 px wide at density 3 is 360 dp, and 360 × 0.27 − 120 = −22.8, truncated to
        // −22, which is not wide. The value reaches 5, the wide-screen threshold, from about 463
        // dp of width.
        screenWidth = (int) (screenWidth/density * 0.27f - 120);
        isWideScreen = screenWidth >= 5;
        // For the −22 case this passes 90 − 18 = 72 to DimenUtils.toPixels for the width and 110 −
        // 22 = 88 for the height.
        sidebarWidth = (int)DimenUtils.toPixels(this, 90 + screenWidth * 0.8181818f);
        sidebarHeight = (int) DimenUtils.toPixels(this, 110 + screenWidth);
        return dm.ydpi / 2f;
    }

    /**
     * 根据屏幕分辩率动态调整下拉屏幕刷新的触发距离。
     */
    private void updateRefreshDistance() {
        swipeRefreshLayout.setDistanceToTriggerSync((int) computeRefreshDistance());
    }

    /**
     * Registration always creates the receiver if needed. Unregistering is skipped when no
     * receiver was ever created, which happens when onCreate finished early.
     */
    private void registerDownloadReceiver(boolean register) {
        if (register) {
            if (downloadReceiver == null)
                downloadReceiver = new DownloadCompleteReceiver();
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        else if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * The WebView download callback arrives here. If the system download manager is disabled, the
     * user is asked to enable it and the download waits in pendingDownload.
     */
    private void startPendingDownload() {
        if (pendingDownload == null)
            return;

        if (DownloadManagerResolver.isDownloadManagerEnabled(this)) {
            // Example: a parsed name of "docs/report.pdf" becomes "report.pdf". If parsing yields
            // nothing, the name's tail after the last slash is used, so ".../files/a.zip?x=1"
            // becomes "a.zip?x=1" with the query kept.
            String fileName = toPlainFileName(HttpUtils.parseFileName(pendingDownload.fileName));
            // 为了防止出现URL不带文件名的特殊情况，需要在处理前预留检查逻辑。
            if (fileName.equals(""))
                fileName = toPlainFileName(pendingDownload.name.substring(pendingDownload.name.lastIndexOf("/") + 1));

            confirmDownload(pendingDownload.name, fileName);
        }
        else {
            DownloadManagerResolver.showEnableDialog(this);
        }
    }

    /**
     * 只保留文件名部分，去掉其中的目录信息。
     */
    private static String toPlainFileName(String name) {
        // Strips everything up to the last forward or back slash and trims spaces. "a\\b/c.txt "
        // gives "c.txt", while "dir/", "." and ".." give "", which callers treat as no name.
        if (name == null)
            return "";
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
        if (base.equals(".") || base.equals(".."))
            return "";
        return base;
    }

    /**
     * 在启用了下载管理程序的前提下，开始下载。
     */
    private void startDownloadWithManager() {
        // Same naming steps as startPendingDownload, run after the user returns from enabling the
        // download manager; it reads pendingDownload, which that earlier call left set.
        if (DownloadManagerResolver.isDownloadManagerEnabled(this)) {
            DialogHelper.showToast(getString(R.string.tips_enable_download_manager_ok));

            String fileName = toPlainFileName(HttpUtils.parseFileName(pendingDownload.fileName));
            // 为了防止出现URL不带文件名的特殊情况，需要在处理前预留检查逻辑。
            if (fileName.equals(""))
                fileName = toPlainFileName(pendingDownload.name.substring(pendingDownload.name.lastIndexOf("/") + 1));

            confirmDownload(pendingDownload.name, fileName);
        }
        else {
            DialogHelper.showToast(getString(R.string.tips_enable_download_manager_fail));
        }
    }

    /**
     * The existence check looks in otherSharedFolder, where the completion receiver moves finished
     * downloads. An existing copy needs confirmation, while a name still in downloadNames is
     * refused outright because that download is still in progress.
     */
    private void confirmDownload(final String url, final String fileName) {
        if (SaveStorage.fileExists(StoragePaths.otherSharedFolder + fileName)) {
            if (isActivityGone())
                return;

            String message = "在 " + StoragePaths.otherSharedFolder + " 下已存在 " + fileName + " ，是否从新下载？";
            // The data-usage note is added only to the overwrite prompt; a first download starts
            // without mentioning the network type.
            if (!NetworkUtils.isWifiConnected(this)) {
                message += '\n' + "当前非WIFI网络，下载会消耗手机流量，或者您也可在切换至WIFI网络后再下载。";
            }
            DialogHelper.showDialog(activityRef.get(), "提示", message, new String[]{"下载", "", "取消"},
                (dialog, which) -> downloadFile(url, fileName),
                null,
                (dialog, which) -> {
                });
        }
        else {
            if (downloadNames.contains(fileName)) {
                DialogHelper.showToast(fileName + " 正在下载中，不需从新下载。");
                return;
            }

            downloadFile(url, fileName);
        }
    }

    BeanDownloadTask pendingDownloadTask = null;
    /**
     * Below Android 6.0, the Downloads folder needs no runtime permission, so the download is
     * enqueued at once. Otherwise the task is kept so that one of the permission callbacks, code
     * 3, can enqueue it after the grant.
     */
    private void downloadFile(String url, String fileName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            enqueueDownload(url, fileName);
        else {
            // 存储到外部公共空间(如Download目录)必须有对应的权限
            pendingDownloadTask = new BeanDownloadTask(url, fileName);
            ensureStoragePermission();
        }
    }

    /**
     * 开始下载文件。
     *
     * @param url 下载地址
     * @param fileName 保存的文件名
     * @return 下载任务ID。
     */
    @SuppressLint("NewApi")
    public long enqueueDownload(String url, String fileName) {
        // Older files with the same base name are deleted first, so the new download can use
        // exactly fileName.
        deleteExistingDownloads(fileName);

        // The URL goes through AppUtils.encodeUrl before Uri.parse, while the cookie lookup below
        // uses the original string.
        Uri uri = Uri.parse(AppUtils.encodeUrl(url));
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(fileName);
        request.setDescription(getString(R.string.net_result_downloading));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // Forwarding the WebView's cookies for this URL lets the download use the same session as
        // the page that offered it.
        request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setVisibleInDownloadsUi(true);
        // 增加允许多媒体扫描，让新的图片出现在选择器中
        request.allowScanningByMediaScanner();

        // enqueue returns the id that the completion broadcast carries in EXTRA_DOWNLOAD_ID; that
        // is how the receiver finds the entries added below.
        long id = downloadManager.enqueue(request);

        // 把下载id加入集合备查，以便下载完文件做后续处理。
        downloadIds.add(id);
        downloadNames.add(fileName);

        return id;
    }

    /**
     * 确保存储卡已授权。
     */
    public void ensureStoragePermission() {
        // Request code 3 is used on both paths. The rationale path opens the settings page and
        // returns through onActivityResult; the direct request returns through
        // onRequestPermissionsResult. Both then enqueue pendingDownloadTask.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionRationale(getString(R.string.permission_tag_storage), 3);
            else
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 3);
        }
        else if (pendingDownloadTask != null) {
            enqueueDownload(pendingDownloadTask.getUrl(), pendingDownloadTask.getFileName());
            pendingDownloadTask = null;
        }
    }

    /**
     * Deletes the file of the new name, ignoring case in the extension, so the download takes
     * that name. Example: for "report.pdf" this removes "report.PDF" but keeps "report-1.pdf"
     * and "report_old.pdf".
     */
    private void deleteExistingDownloads(String newFileName) {
        // The base-name comparison is case-sensitive; only the extension ignores case. For a new
        // "report.pdf", "Report.pdf" is kept.
        String rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        List<String> fileNames = FileUtils.listFileNames(rootPath, -1);
        String newNameWithoutExtension = FileUtils.getBaseName(newFileName);
        String newExtension = FileUtils.getExtension(newFileName).toLowerCase();
        for (String oldName : fileNames) {
            if (FileUtils.getBaseName(oldName).equals(newNameWithoutExtension) && oldName.toLowerCase().endsWith(newExtension))
                FileUtils.deleteFile(rootPath + File.separator + oldName);
        }
    }

    /**
     * 接收下载完成之后的广播的内部类的具体定义.
     */
    public class DownloadCompleteReceiver extends BroadcastReceiver
    {
        /**
         * Only downloads enqueued by this activity are handled; any other id gives index −1 and is
         * ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;

            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // 注意EXTRA_DOWNLOAD_ID的值是long类型。
                long extraId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // index is an int, so List.remove(int) removes by position in both lists and keeps
                // them in step. The freed name can then be downloaded again.
                int index = downloadIds.indexOf(extraId);
                if (index >= 0) {
                    downloadIds.remove(index);
                    downloadNames.remove(index);

                    // The same query object is filtered by this id and first by the successful
                    // status, then reused below with the failed status.
                    DownloadManager.Query query = new DownloadManager.Query();

                    query.setFilterById(extraId);
                    query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
                    Cursor cursor = downloadManager.query(query);

                    String fileName = "";
                    if (cursor.moveToFirst()) {
                        // The title set in enqueueDownload is the file name, so it is used to find
                        // the file in the Downloads folder.
                        fileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));

                        // 能转存到程序目录时，删除Download目录下的文件。
                        String msg;
                        // If SaveStorage can export the file into the app's shared folder, the
                        // copy in Downloads is deleted and the alert shows the app folder.
                        // Otherwise the file stays in Downloads and that folder is shown.
                        CommandResult rc = SaveStorage.exportToDownloads(fileName);
                        if (rc.result == 0) {
                            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                                    + File.separator + fileName).delete();
                            msg = SaveStorage.getSavePath() + File.separator + StoragePaths.otherSharedFolder;
                        }
                        else
                            msg = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                                + File.separator;

                        // 提示用户，下载的文件已保存好了。
                        showAlert("提示", "“" + fileName + "”" + getString(R.string.net_result_download_completed)
                            + "\n" + getString(R.string.net_result_download_path) + msg);
                    }

                    if (!fileName.equals("")) {
                        fileName.toLowerCase(Locale.US).endsWith(".apk");
                    }

                    // 下载失败的记录
                    cursor.close();
                    // Failed rows are read from a second cursor after the first one is closed.
                    query.setFilterByStatus(DownloadManager.STATUS_FAILED);
                    cursor = downloadManager.query(query);

                    while (cursor.moveToNext()) {
                        cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                        cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                    }
                    cursor.close();
                }
            }
        }
    }

    /**
     * Does nothing while the activity is finishing. The dialog can only be closed with its OK
     * button, because touching outside does not dismiss it.
     */
    private void showAlert(String title, String msg) {
        if (isActivityGone())
            return;

        new AlertDialog.Builder(activityRef.get())
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show()
                .setCanceledOnTouchOutside(false);
    }


    /**
     * Only type 0 does anything, and only on the positive button: it opens the joined link in a
     * new WebActivity. The negative button just closes the dialog.
     */
    private void showActionDialog(final int type, String title, String msg, String btn1, String btn2, String[] param) {
        if (isActivityGone())
            return;

        AlertDialog dialog = new AlertDialog.Builder(activityRef.get()).create();
        dialog.setTitle("提示");
        dialog.setMessage(msg);

        // 按顺序设置需要添加的各个按钮选项。
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, btn1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                switch (type) {
                    case 0:
                        String url = "";
                        // param[0] is the title and the rest are encoded parts, joined in order
                        // after decoding, with blank parts skipped. For {title, base, link}, the
                        // result is decode(base) + decode(link).
                        for (int i = 1; i < param.length; ++i) {
                            if (!StringUtils.isBlank(param[i]))
                                url += AppUtils.decode(param[i]);
                        }
                        if (url.isEmpty()) {
                            DialogHelper.showToast("连接为空，请检查！");
                            return;
                        }
                        // The joined link is re-encoded with AppUtils.encodeText because the new
                        // activity's loadNextUrl decodes each queue entry before loading.
                        List<String> optionList = new ArrayList<>();
                        optionList.add(AppUtils.encodeText(url));

                        Intent intent = new Intent(WebActivity.this, WebActivity.class);
                        intent.putExtra("EXTRA_TITLE", param[0]);
                        intent.putExtra("EXTRA_KEEP_SCREEN_ON", false);
                        intent.putStringArrayListExtra("EXTRA_URLS", (ArrayList<String>) optionList);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, btn2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                switch (type) {
                    case 0:

                        break;
                    default:
                        break;
                }
            }
        });
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
    }
    /**
     * @param title  标题
     * @param msg    内容
     * @param btn1   按钮1文字
     * @param btn2   按钮2文字
     * @param type   0 视频 1 音频 2 网页
     * @param values 参数数组
     */
    private void showLinkDialog(String title, String msg, String btn1, String btn2, final int type, final String[] values) {
        // values layout depends on type: {url, fileName} for video and audio, and {title, part1,
        // part2, …} for a web link. The positive button hands the item to an outside app, while
        // the neutral button downloads it (types 0 and 1) or opens it in this app (type 2).
        if (isActivityGone())
            return;

        new AlertDialog.Builder(activityRef.get()).setTitle(title)
                .setMessage(msg)

                .setPositiveButton(btn1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String url;
                        switch (type) {
                            case 0: // 视频
                                // skip is false, so the video always goes to an external player
                                // through ACTION_VIEW.
                                playVideo(values[0], false);
                                break;
                            case 1: // 音频
                                playAudio(values[0]);
                                break;
                            case 2: // 网页
                            {
                                try {
                                    // 用系统支持的浏览器打开。
                                    Intent webIntent = new Intent();
                                    webIntent.setAction(Intent.ACTION_VIEW);
                                    // The parts are joined the same way as in showActionDialog:
                                    // decoded, in order, with blank ones skipped.
                                    url = "";
                                    for (int i = 1; i < values.length; ++i) {
                                        if (!StringUtils.isBlank(values[i]))
                                            url += AppUtils.decode(values[i]);
                                    }
                                    if (url.isEmpty()) {
                                        DialogHelper.showToast("连接为空，请检查！");
                                        return;
                                    }
                                    // A link without an http prefix is put behind the decoded base
                                    // from AppUtils.decode before it is handed to a browser.
                                    boolean matchExternal = url.startsWith("http");
                                    url = (matchExternal ? "" : AppUtils.decode("9682e4ff7d490bf8c8a4ec46b6cff5a205671a49")) + url;
                                    webIntent.setData(Uri.parse(url));
                                    startActivity(webIntent);
                                } catch (ActivityNotFoundException e) {
                                    DialogHelper.showToast("系统没有可用的浏览器来打开本连接！");
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }).setNeutralButton(btn2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String url;
                switch (type) {
                    case 0:
                    case 1:
                        // For media, values[0] is the URL and values[1] the file name, passed
                        // straight to the overwrite and duplicate checks.
                        confirmDownload(values[0], values[1]);
                        break;
                    case 2:
                        // In-app opening re-encodes the joined link and starts a new WebActivity
                        // whose queue holds only that link.
                        url = "";
                        for (int i = 1; i < values.length; ++i) {
                            if (!StringUtils.isBlank(values[i]))
                                url += AppUtils.decode(values[i]);
                        }
                        if (url.isEmpty()) {
                            DialogHelper.showToast("连接为空，请检查！");
                            return;
                        }
                        List<String> optionList = new ArrayList<>();
                        optionList.add(AppUtils.encodeText(url));

                        Intent intent = new Intent(WebActivity.this, WebActivity.class);
                        intent.putExtra("EXTRA_TITLE", values[0]);
                        intent.putExtra("EXTRA_KEEP_SCREEN_ON", false);
                        intent.putStringArrayListExtra("EXTRA_URLS", (ArrayList<String>) optionList);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show().setCanceledOnTouchOutside(false);
    }

    /**
     * Fields and widgets are set up before the file check, so a missing file leaves them pointing
     * at that file without showing anything.
     */
    private void showQrCodeDialog(String bitmapFile) {
        if (isActivityGone())
            return;

        // isDestroyed exists only from Android 4.2, hence the version guard around this second
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())
            return;

        // Read once: hasSaveFile decides both which help lines appear and whether the long-press
        // actions are bound.
        final boolean showWarnMessage = SaveStorage.hasSaveFile();
        LayoutInflater factory = LayoutInflater.from(activityRef.get());
        final View textEntryView = factory.inflate(R.layout.layout_show_info, null);
        showInfoTv = textEntryView.findViewById(R.id.tvInfo);
        showMsgTv = textEntryView.findViewById(R.id.tvMessage);
        showImageIv = textEntryView.findViewById(R.id.ivImage);
        // SaveStorage file operations such as exists, move and delete use this relative path,
        // while thumbnail decoding uses the absolute bitmapFile.
        currentFilePath = SaveStorage.getRelativePath(bitmapFile);
        currentNearFilePath = FileUtils.getParentPath(currentFilePath);
        currentFileName = FileUtils.getBaseName(bitmapFile);
        currentFileExt = FileUtils.getExtension(bitmapFile);
        if (!SaveStorage.fileExists(currentFilePath)) {
            DialogHelper.showToast("图片已不存在！");
            return;
        }

        Bitmap bmp = BitmapUtils.decodeThumbnail(bitmapFile);
        if (bmp == null || bmp.getByteCount() <= 0) {
            DialogHelper.showToast("图片读取或预处理出现错误！");
            return;
        }

        // The copy is what the dialog displays, and pressing Cancel recycles it; bmp itself is
        // only used to decode the QR code.
        Bitmap newb = bmp.copy(bmp.getConfig(), false);
        if (newb == null) {
            DialogHelper.showToast("图片处理出现错误！");
            return;
        }

        // An image without a readable QR code ends here with a toast, so no dialog is shown for
        // it.
        String result = QrCodeUtils.decodeQrBitmap(bmp);
        if (TextUtils.isEmpty(result)) {
            DialogHelper.showToast("没有解析到有效的二维码连接！");
            return;
        }

        showImageIv.setImageBitmap(newb);// 插入图片
        showInfoTv.setText(result);
        showImageIv.setPadding(0, 0, 0, 3);
        showInfoTv.setGravity(Gravity.CENTER_HORIZONTAL);
        String htmlMsg = "<br><font color=#0000FF>分享二维码及连接的方法：</font><br><br>" +
                "· 点击图片：分享二维码；" +
                (showWarnMessage ? "<br>· 长按图片：编辑和保存连接至短信；" : "") +
                "<br>· 点击连接：打开连接；" +
                (showWarnMessage ? "<br>· 长按连接：复制连接至剪贴板。" : "") +
                "<br><br><font color=#0000FF>二维码及连接：</font>";
        showMsgTv.setText(HtmlUtils.fromHtml(htmlMsg));
        // The decoded link is stored encoded, the same form bindQrActions expects; it adds the
        // decoded base in front when the link does not start with http.
        String[] params = new String[1];
        params[0] = AppUtils.encodeText(result);
        // Type 0 on the image sends an SMS, with these two strings as the two extras arguments of
        // AppUtils.sendSms.
        bindQrActions(0, showImageIv, "", false, new String[]{"明真相 三退保平安！", "祝您平安、幸福，有美好的明天！",}, params);
        // Only this binding enables the link dialog, so tapping the text opens it, while the other
        // bindings pass false.
        bindQrActions(1, showInfoTv, "", true, null, params);
        // The long-press actions exist only when SaveStorage.hasSaveFile is true; the "7" extra
        // becomes the QcodeType passed to CompileLinkActivity.
        if (showWarnMessage) {
            bindQrActions(2, showImageIv, "", false, new String[]{"7"}, params);
            bindQrActions(3, showInfoTv, "", false, null, params);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
        builder.setTitle("识别和分享二维码");
        builder.setView(textEntryView);
        builder.setPositiveButton("取消", (dialog, whichButton) -> {
            if (newb != null)
                newb.recycle();
        });
        // Null listeners here are replaced after show() by listeners on the button views. Those do
        // not dismiss the dialog on their own, so renaming leaves the QR dialog open.
        builder.setNeutralButton("重命名", null);
        builder.setNegativeButton("删除", null);
        final AlertDialog viewDialog = builder.show();
        viewDialog.setCanceledOnTouchOutside(false);
        viewDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view -> {
            // 为对话框内添加输入控件。进行自定义格式的输入。
            LayoutInflater inputInflater = LayoutInflater.from(activityRef.get());
            final View inputView = inputInflater.inflate(R.layout.dialog_input, null);
            final EditText inputField = inputView.findViewById(R.id.etInputContent);
            inputField.setText(currentFileName);
            ResultDialogBuilder.ResultListener inputResultListener =  newName -> {
                // Example: with a parent of "imgs" and extension "png", entering "code1" moves the
                // file to "imgs/code1.png"; the extension cannot be changed through this dialog.
                String newFilePath = currentNearFilePath + File.separator + newName + "." + currentFileExt;
                boolean successRenameFile = SaveStorage.moveFile(currentFilePath, newFilePath);
                DialogHelper.showToast(successRenameFile ? "成功修改文件名！" : "修改文件名失败！");
                if (successRenameFile) {
                    currentFileName = newName;
                    currentFilePath = newFilePath;
                }
            };
            final ResultDialogBuilder dlg = new ResultDialogBuilder(activityRef.get());
            dlg.setTitle("请输入新的文件名");
            dlg.setView(inputView);
            dlg.setPositiveButton(android.R.string.ok, null);
            dlg.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                // Do nothing.
            });
            dlg.setResultListener(inputResultListener);
            final AlertDialog dialog = dlg.show();
            dialog.setCanceledOnTouchOutside(false);
            // Replacing the positive button's click listener keeps the input dialog open when the
            // name is empty or unchanged; it closes only after the rename has been attempted.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
                String value = inputField.getText().toString().trim();
                if (value.isEmpty()) {
                    DialogHelper.showToast("文件名为空，请输入！");
                    return;
                }
                if (value.equals(currentFileName)) {
                    DialogHelper.showToast("新文件名与旧的相同，请从新输入！");
                    return;
                }
                inputResultListener.onResult(value);
                dialog.dismiss();
            });
        });
        // After confirmation, the file at the current, possibly renamed, path is deleted and the
        // QR dialog closes whether or not the delete succeeded.
        viewDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(view -> DialogHelper.showDialog(activityRef.get(), "提示", "确定要删除打开的二维码文件吗？", (dialog, which) -> {
            DialogHelper.showToast("删除" + (SaveStorage.deleteFile(currentFilePath) ? "成功。" : "失败。"), false);
            viewDialog.dismiss();
        }, (dialog, which) -> {
            // Do nothing.
        }));
   }

    /**
     * If the decoded first link part does not start with "http", the encoded base is inserted in
     * front, giving {base, link}. Otherwise values is used as it is. Later the parts are joined as
     * decode(p0) + unwrap(decode(p1)) + decode(p2), whichever exist. Types: 0 click sends an SMS
     * (extras needs two entries), 1 click opens the link, 2 long press edits the SMS (extras[0] must
     * be an integer), 3 long press copies the link.
     */
    private void bindQrActions(final int type, View view, final String subject, final boolean enableInfoDialog, final String[] extras, final String[] values) {
        if (values == null || values.length == 0)
            return;

        String[] params = !AppUtils.decode(values[0]).startsWith("http") ?
            new String[] {"9682e4ff7d490bf8c8a4ec46b6cff5a205671a49", values[0]} :
            values;

        switch (type) {
            // send sms
            case 0:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The blank check runs on the raw values, not on params with the base
                        // added, so a blank link refuses every action.
                        if (!allNonEmpty(values)) {
                            DialogHelper.showToast("连接已失效！");
                            return;
                        }
                        String part1 = params.length > 0 ? AppUtils.decode(params[0]) : "";
                        String part2 = params.length > 1 ? AppUtils.unwrap(AppUtils.decode(params[1])) : "";
                        String part3 = params.length > 2 ? AppUtils.decode(params[2]) : "";
                        // part3 is always empty for params built here, because params has at most
                        // two entries.
                        AppUtils.sendSms(WebActivity.this, extras[0], extras[1], part1 + part2 + part3, null);
                    }
                });
                break;
            // open link
            case 1:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This check matters because the type 1 binding on the text passes true;
                        // any other binding of type 1 would leave taps ignored.
                        if (!enableInfoDialog)
                            return;

                        if (!allNonEmpty(values)) {
                            DialogHelper.showToast("连接已失效！");
                            return;
                        }
                        // subject becomes element 0 as the title, followed by the link parts. For
                        // params {base, link} the array is {"", base, link}, which the dialogs
                        // join by decoding the entries from index 1.
                        int len = params.length + 1;
                        String[] temp = new String[len];
                        temp[0] = subject;
                        int i = 1;
                        for (String str : params)
                            temp[i++] = str;

                        // With a save file, the user chooses an external browser or this app;
                        // without one, only the in-app option and Cancel are offered.
                        if (SaveStorage.hasSaveFile())
                            showLinkDialog("提示", "请选择打开方式", "外部浏览器", "本程序", 2, temp);
                        else
                            showActionDialog(0, "提示", "请选择打开方式", "本程序", "取消", temp);
                    }
                });
                break;
            // edit and send sms
            case 2:
                view.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        if (!allNonEmpty(values)) {
                            DialogHelper.showToast("连接已失效！");
                            return true;
                        }
                        // Editing requires hasTreePermission; a failure is reported as a toast
                        // through the message handler and no permission flow is started.
                        if (hasTreePermission()) {
                            Intent intent = new Intent(WebActivity.this, CompileLinkActivity.class);
                            intent.putExtra("QcodeType", Integer.parseInt(extras[0]));

                            String part1 = params.length > 0 ? AppUtils.decode(params[0]) : "";
                            String part2 = params.length > 1 ? AppUtils.unwrap(AppUtils.decode(params[1])) : "";
                            String part3 = params.length > 2 ? AppUtils.decode(params[2]) : "";
                            intent.putExtra("QcodeLink", part1 + part2 + part3);
                            startActivity(intent);
                        } else
                            sendMessage(33120, "MESSAGE_TOAST", "获取权限失败，无法编辑短信！");

                        return true;
                    }
                });
                break;
            // copy link to clip board
            case 3:
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!allNonEmpty(values)) {
                            DialogHelper.showToast("连接已失效！");
                            return true;
                        }
                        // Builds the full link the same way as the SMS action, then copies it as
                        // plain text.
                        String part1 = params.length > 0 ? AppUtils.decode(params[0]) : "";
                        String part2 = params.length > 1 ? AppUtils.unwrap(AppUtils.decode(params[1])) : "";
                        String part3 = params.length > 2 ? AppUtils.decode(params[2]) : "";
                        copyToClipboard(part1 + part2 + part3);

                        return true;
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * null gives false and an empty array gives true; any null, empty or blank entry gives false.
     */
    private boolean allNonEmpty(String[] values) {
        if (values == null)
            return false;

        for (String str : values) {
            if (StringUtils.isBlank(str))
                return false;
        }
        return true;
    }

    /** 停止播放页面视频 */
    private void pauseVideos() {
        if (webView == null)
            return;

        // A javascript: URL runs the script inside the current page without navigating; on a page
        // without video elements the loop does nothing.
        webView.loadUrl("javascript:" +
            "var videos = document.getElementsByTagName('video');" +
            "for(var i=0;i<videos.length;i++){" +
            "videos[i].pause();" +
            "}");
    }

    /**
     * 读取页面标题和源码，并监控页面视频的播放和结束。
     */
    private void injectScript(WebView view) {
        // Runs after each page finishes. The script sends the title to dispatchTitle and the whole
        // html content, wrapped in a head tag, to showSource, then adds play and ended listeners
        // to every video element.
        view.loadUrl("javascript:(" +
                "function(){" +
                "var head = document.head || document.getElementsByTagName('head')[0];" +
                "var pdfTitle=document.title;" +
                "if(pdfTitle==null){" +
                "var titles=document.getElementsByTagName(\"title\");" +
                "if(titles && titles.length>0)" +
                "pdfTitle=titles[0];" +
                "else" +
                "pdfTitle=\"\";" +
                "}" +

                "jsFunctions.dispatchTitle(pdfTitle);" +
                "jsFunctions.showSource('<head>'+ document.getElementsByTagName('html')[0].innerHTML+'</head>');" +

                "var videos = document.getElementsByTagName('video');" +
                "var video;" +
                "for(var i=0;i<videos.length;i++){" +
                    "video = videos[i];" +
                    "if (video != undefined) {" +
                        "video.addEventListener('play', function(){" +
                            "var _tsrc=this.src; " +
                            "if (_tsrc == null || _tsrc.length==0) {" +
                                "_tsrc =this.children[0].src;" +
                            "}" +
                            "jsFunctions.notifyVideoStart(this.id, _tsrc);" +
                        "});" +

                        "video.addEventListener('ended', function(){" +
                          "jsFunctions.notifyVideoEnd();" +
                        "});" +
                    "}" +
                "}" +
                "}" +
                ")()");
    }

    /**
     * Returns the current count for the title. captureScreenshot increments first, so the index
     * names the newest image: a count that goes from 2 to 3 gives "003".
     */
    private int getImageIndex() {
        if (titleCounts == null || StringUtils.isBlank(articleTitle))
            return 0;

        return getCountForTitle();
    }

    /**
     * A title with no entry counts as 0; a blank title or a null map also gives 0.
     */
    private int getCountForTitle() {
        if (titleCounts == null || StringUtils.isBlank(articleTitle))
            return 0;

        Integer itemCount = titleCounts.get(articleTitle);
        return itemCount != null ? itemCount : 0;
    }

    /**
     * Adds one to the current article's count, first creating the entry at 1 when missing; nothing
     * is counted while the title is blank.
     */
    private void incrementTitleCount() {
        if (titleCounts == null || StringUtils.isBlank(articleTitle))
            return;

        int totalCount = getCountForTitle();
        titleCounts.put(articleTitle, ++totalCount);
    }

    /**
     * The count never goes below 0, so deleting more images than were counted leaves the next
     * capture at "001".
     */
    private void decrementTitleCount() {
        if (titleCounts == null || StringUtils.isBlank(articleTitle))
            return;

        int totalCount = getCountForTitle();
        totalCount--;
        if (totalCount < 0)
            totalCount = 0;
        titleCounts.put(articleTitle, totalCount);
    }

    /**
     * Android 4.4 version: the adapter has no document name, so the print dialog chooses one.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void printToPdfLegacy() {
        PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter();
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        if (adapter != null) {
            printManager.print("保存网页为PDF文件", adapter, getPrintAttributes());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void printToPdf() {
        // The article title becomes the PDF document name; when no title is known yet, a
        // placeholder asks the user to type one.
        PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(articleTitle != null && !articleTitle.isEmpty() ? articleTitle
                : "请自行输入文章标题");
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        if (adapter != null) {
            printManager.print("保存网页为PDF文件", adapter, getPrintAttributes());
        }
    }

    private PrintAttributes getPrintAttributes() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return null;

        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR);
        // Every PDF uses colour and A5 pages; null is returned only below Android 4.4, where both
        // callers are never reached.
        builder.setMediaSize(PrintAttributes.MediaSize.ISO_A5);
        return builder.build();
    }

    private void openImage(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse(url), "image/*");
        startActivity(intent);
    }

    private void playVideo(String url, boolean skip) {
        // With skip true nothing happens. Otherwise the URL goes to an outside video player
        // together with the "oneshot" and "configchange" extras.
        if (!skip) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("oneshot", 0);
            intent.putExtra("configchange", 0);
            intent.setDataAndType(Uri.parse(url), "video/*");
            startActivity(intent);
        }
    }

    private void playAudio(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("oneshot", 0);
        intent.putExtra("configchange", 0);
        intent.setDataAndType(Uri.parse(url), "audio/*");
        startActivity(intent);
    }

    /**
     * 检查是否已取得内存卡目录及存储权限。
     */
    private boolean hasTreePermission() {
        // Below Android 6.0 permission is assumed. From 6.0 on, all storagePermissionsAlt must be
        // granted, and with StorageVolumes.ready the saved tree URI must also resolve to an
        // existing DocumentFile. treeRootUri is reloaded from preferences as a side effect.
        boolean granted;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            granted = true;
        }
        else {
            if (StorageVolumes.ready) {
                treeRootUri = AppSettings.getStringWithDefault(R.string.preference_tree_root, "");
                granted = !StringUtils.isBlank(treeRootUri);
                DocumentFile file = DocumentFileStore.getTreeDocument(treeRootUri);
                if (file == null || !file.exists())
                    granted = false;
            }
            else {
                granted = true;
            }
            if (hasMissingPermission(AppConstants.storagePermissionsAlt))
                granted = false;
        }
        return granted;
    }

    private boolean ensureWritePermission() {
        boolean granted = hasTreePermission();
        // The return value reflects the state at the time of the call. When it is false, the
        // dialog's OK button starts requestWriteAccess, whose chain ends in handlePendingAction
        // and runs the feature recorded before this call.
        if (!granted) {
            if (isActivityGone())
                return false;

            DialogHelper.showDialog(activityRef.get(), "提示",
                    "抱歉！您还未授予内存卡的读写权限，无法实现此功能。请选择“确定”在随后的窗口中选择内存卡并授予权限。在授权后，请从新执行此功能。",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestWriteAccess();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }
        return granted;
    }

    private void requestWriteAccess() {
        // Below Android 6.0 the pending action runs at once. From 6.0 on, checkTreeRoot must pass
        // before permissions are requested; otherwise it has opened the tree picker, and the chain
        // resumes in onActivityResult with code 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkTreeRoot())
                    requestPermissionsIfNeeded(AppConstants.storagePermissionsAlt);
            }
            else {
                handlePendingAction();
            }
        }
        else if (checkTreeRoot()) {
            requestPermissionsIfNeeded(AppConstants.storagePermissionsAlt);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 5 is the general storage request made by requestMissingPermissions, and code 3 is
        // the download request made by ensureStoragePermission.
        if (requestCode != 3) {
            if (requestCode == 5 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean allGranted = true;
                for (int index = 0; index < permissions.length; index++) {
                    if (grantResults[index] != PackageManager.PERMISSION_DENIED)
                        continue;

                    // The first denied entry decides the response. If no rationale should be
                    // shown, the dialog offers the settings page; otherwise a toast explains the
                    // loss. Either way the loop stops and the pending action stays queued.
                    if (!shouldShowRequestPermissionRationale(permissions[index]))
                        showPermissionRequiredDialog();
                    else
                        DialogHelper.showToast("获取权限失败，截屏、保存管理短信等一些功能将不能使用");
                    allGranted = false;
                    break;
                }
                // Example: results {GRANTED, GRANTED} run the pending action. {GRANTED, DENIED}
                // stops at the second entry and leaves pendingAction unchanged for a later
                // attempt.
                if (allGranted)
                    handlePendingAction();
            }
        }
        else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // On grant, the download saved by downloadFile starts now and the saved task is
            // cleared.
            if (requestCode == 3 && pendingDownloadTask != null) {
                DialogHelper.showToast(getString(R.string.get_permission_successfully_and_start_to_download_now), true);
                enqueueDownload(pendingDownloadTask.getUrl(), pendingDownloadTask.getFileName());
                pendingDownloadTask = null;
            }
        }
        else {
            DialogHelper.showToast(requestCode == 3
                    ? String.format(getString(R.string.get_permission_failure_and_stop_download),
                    getString(R.string.permission_tag_storage)) : "");
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The settings page has no result of its own; the caller's request code sends the return to
     * the matching onActivityResult case.
     */
    public void openAppSettings(int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, requestCode);
    }

    /**
     * The dialog only explains and offers the app settings page; cancelling leaves the permission
     * denied and any pending download waiting.
     */
    private void showPermissionRationale(String permissionName, final int requestCode) {
        new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_tip))
                .setMessage(String.format(getString(R.string.rationale_for_permission), permissionName))
                .setPositiveButton(getString(R.string.go_to_the_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings(requestCode);
                    }
                }).setNegativeButton(getString(R.string.dialog_result_cancel), null).create().show();
    }

    public void requestPermissionsIfNeeded(String... permissions) {
        // Below Android 6.0, or when nothing is missing, the pending action runs immediately.
        // Otherwise the request uses code 5, and the grant then runs the pending action from
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && hasMissingPermission(permissions))
            requestMissingPermissions(permissions);
        else
            handlePendingAction();
    }

    /**
     * True as soon as any one permission is denied; an empty list gives false.
     */
    public boolean hasMissingPermission(String... permissions) {
        for (String permission : permissions) {
            if (isPermissionDenied(permission))
                return true;
        }
        return false;
    }

    public boolean isPermissionDenied(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED;
    }

    public void requestMissingPermissions(String... permissions) {
        // Code 5 is what onRequestPermissionsResult checks before running the pending action.
        ActivityCompat.requestPermissions(this, permissions, 5);
    }

    /**
     * Uses code 4, so returning from settings re-checks all storage permissions in
     * onActivityResult.
     */
    public void openPermissionSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, 4);
    }

    /**
     * Opening settings can bring this dialog back through code 4 until everything is granted;
     * exiting resets the stored refresh time to 0 before finishing.
     */
    private void showPermissionRequiredDialog() {
        new AlertDialog.Builder(this)
                .setMessage("你需要启动所有权限才能正常使用程序！")
                .setPositiveButton(canContinueSetup ? "继续设置权限" : "前往设置",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openPermissionSettings();
                            }
                        }).setNegativeButton("退出程序", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings.putLong("PrefRefreshDataTime", 0L);
                        finish();
                    }
                }).create().show();
    }

    /**
     * 执行在取得权限前被挂起的操作。
     */
    private void handlePendingAction() {
        // Each code starts one feature; any other code, including 0, does nothing.
        switch (pendingAction) {
            case 2:
                captureScreenshot();
                break;
            case 3:
                pickImage();
                break;
            case 4:
                pickFilesToShare();
                break;
            case 5:
                startActivity(new Intent(this, ManagerSmsActivity.class));
                break;
            case 7:
                loadNextUrl();
                break;
            default:
                break;
        }
        // Reset after every run, so a later permission grant cannot repeat the same action.
        pendingAction = 0;
    }

    /**
     * 检查保存的内存卡目录是否仍然可用，不可用时请用户重新选择。
     */
    private boolean checkTreeRoot() {
        // Besides returning whether the tree root is usable, this opens the tree picker when the
        // saved root is blank or no longer exists, and the flow then continues from request code
        // 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        treeRootUri = AppSettings.getStringWithDefault(R.string.preference_tree_root, "");
        if (StringUtils.isBlank(treeRootUri)) {
            requestTreeAccess();
            return false;
        }
        // A saved URI whose document no longer exists, for example after the card was removed, is
        // treated like no root and the picker opens.
        DocumentFile file = DocumentFileStore.getTreeDocument(treeRootUri);
        if (file != null && file.exists()) {
            // Saving again refreshes the values derived from the root in DocumentFileStore and
            // AppSettings.
            restoreTreeRoot();
            return true;
        }
        requestTreeAccess();
        return false;
    }

    private void requestTreeAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The tree picker returns with request code 0, which onActivityResult handles.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 0);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleTreeResult(int resultCode, Intent data) {
        // takePersistableUriPermission keeps read and write access to the chosen tree after the
        // app restarts. A cancelled picker only ends a menu-driven change.
        if (resultCode == RESULT_OK) {
            Uri treeUri = data.getData();
            getContentResolver().takePersistableUriPermission(data.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Picking the same root again during a change only clears the flag, so the counts and
            // caches are kept.
            if (treeChanging && !StringUtils.isEmpty(treeRootUri) && treeRootUri.equals(treeUri.toString().trim())) {
                treeChanging = false;
                return;
            }
            saveTreeRoot(treeUri);
        }
        else {
            treeChanging = false;
        }
    }

    /**
     * Example: a path "/tree/primary:DCIM/Shots" gives "DCIM/Shots" after the last colon and
     * yields removablePath + "/DCIM/Shots". A path ending in ":" yields removablePath alone, and a
     * path without a colon yields "".
     */
    private String resolveTreePath(String path) {
        int colon = path.lastIndexOf(":");
        if (colon == -1)
            return "";

        colon++;
        String subPath = path.substring(colon);
        if (subPath.isEmpty())
            treeSubPath = StorageVolumes.removablePath;
        else
            treeSubPath = StorageVolumes.removablePath + File.separator + subPath;
        return treeSubPath;
    }

    /**
     * Saves the root string to preferences and to DocumentFileStore, then derives the sub-path
     * that becomes the save path.
     */
    private void saveTreeRoot(Uri uri) {
        treeRootUri = uri.toString().trim();
        AppSettings.putString(R.string.preference_tree_root, treeRootUri);
        DocumentFileStore.treeUri = treeRootUri;
        treeSubPath = resolveTreePath(uri.getPath());
        AppSettings.setSavePath(treeSubPath);
        if (treeRootUri != null && !treeRootUri.isEmpty()) {
            // For a root ending in "/tree/X", documentUri becomes the root followed by
            // "/document/X", and that value is used as DocumentFileStore's URI prefix.
            documentUri = treeRootUri.substring(treeRootUri.lastIndexOf("/"));
            documentUri = treeRootUri.concat("/document").concat(documentUri);
            DocumentFileStore.uriPrefix = documentUri;
        }
        // Counts and cached documents refer to the old location, so they are cleared and the
        // storage configuration is reloaded only when the user changed the root.
        if (treeChanging) {
            titleCounts.clear();
            DocumentFileStore.clearCache();
            StorageConfig.loadConfig();
            treeChanging = false;
        }
    }

    /**
     * Re-saves the stored root so the derived values are set again after checkTreeRoot confirms it
     * exists.
     */
    private void restoreTreeRoot() {
        saveTreeRoot(Uri.parse(treeRootUri));
    }

    /**
     * 选择一张图片以识别其中的二维码。
     */
    private void pickImageToEdit() {
        // Browses the app's shared image folder for jpg and png files and returns with code 9;
        // onActivityResult decodes only the first selection.
        ImagePickerBuilder builder = new ImagePickerBuilder();
        builder.setAllowMultiple(true); // 选择是否允许多选
        builder.setExtensions("jpg", "png");
        builder.setShowHidden(true); // 是否显示影藏的文件
        builder.setShowFolders(true);
        builder.setRootPath(SaveStorage.getSavePath() + File.separator + StoragePaths.shareImageFolder);
        builder.setShowFiles(true);// 设置是否显示文件
        builder.setCreateDirEnabled(false);
        builder.start(this, 9);
    }

    /**
     * 选择要分享的图片。
     */
    private void pickImageToShare() {
        // Same folder and filters as pickImageToEdit, but returns with code 2, which shares every
        // selected image.
        ImagePickerBuilder builder = new ImagePickerBuilder();

        builder.setExtensions("jpg", "png");
        builder.setShowHidden(true); // 是否显示影藏的文件
        builder.setShowFolders(true);
        builder.setRootPath(SaveStorage.getSavePath() + File.separator + StoragePaths.shareImageFolder);
        builder.setShowFiles(true);// 设置是否显示文件
        builder.setCreateDirEnabled(false);
        builder.start(this, 2);
    }

    /**
     * 前置条件是用户已经永久允许使用手机存储
     */
    public void pickImage() {
        pickImageToShare();
    }

    private void shareImages(final List<String> files) {
        if (files == null || files.size() == 0)
            return;

        final ArrayList<Uri> imageUris = new ArrayList<>();
        for (String file : files)
            imageUris.add(Uri.fromFile(new File(file)));

        Intent shareIntent = new Intent();
        // 发送多个文件
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        shareIntent.setType("image/*");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(shareIntent, "分享图片到..."));
    }

    /**
     * 选择要分享的本地文件
     */
    private void pickFilesToShare() {
        // FILES mode lists files of any type from the shared download folder and returns with code
        // 6.
        ImagePickerBuilder builder = new ImagePickerBuilder();
        builder.setAllowMultiple(true);
        builder.setShowHidden(true); // 是否显示影藏的文件
        builder.setShowFolders(true);
        builder.setRootPath(SaveStorage.getSavePath() + File.separator + StoragePaths.otherSharedFolder);
        builder.setShowFiles(true);// 设置是否显示文件
        builder.setCreateDirEnabled(false);
        builder.setMode(ImagePickerBuilder.PickerMode.FILES);
        builder.start(this, 6);
    }

    /**
     * Only the first selected file is shared; its MIME type comes from the extension, and a file
     * with an unknown type is refused.
     */
    private void shareFile(final List<String> files) {
        if (files == null || files.size() == 0)
            return;

        ArrayList<Uri> fileUris = new ArrayList<>();
        String filePath = files.get(0);
        String ext = FileUtils.getExtension(filePath);
        String mimeType = MimeTypes.getMimeType(ext);
        if (TextUtils.isEmpty(mimeType)) {
            DialogHelper.showToast("此文件不能分享。");
            return;
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        shareIntent.setType(mimeType);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(shareIntent, "分享到..."));
    }

    /**
     * 截取当前网页并保存，随后询问是否裁剪或删除截图。
     */
    private void captureScreenshot() {
        // Requires a page title, because captures are filed under a folder named after
        // articleTitle.
        if (StringUtils.isEmpty(articleTitle)) {
            DialogHelper.showToast("获取当前网页文章名失败！");
            return;
        }

        // Captures the WebView itself, so the toolbar and status bar are not part of the image.
        Bitmap bmp = ScreenCapture.captureView(webView);
        if (bmp == null) {
            DialogHelper.showToast("获取当前屏幕截图失败！");
            return;
        }

        // The count goes up before the index is read, so the first capture for a title is "001".
        // If saving fails, the decrement below returns the number for reuse.
        incrementTitleCount();
        String titleName = String.format(Locale.US, "%03d", getImageIndex());
        CommandResult rc = SaveStorage.saveScreenshot(StringUtils.isEmpty(articleTitle) ? "未知" : articleTitle, titleName, bmp);
        if (rc.result == 0) {
            DialogHelper.showToast(rc.successMsg);
            if (isActivityGone())
                return;

            // The three buttons crop, delete or keep the image. Crop and delete rebuild the file
            // name from getImageIndex at the moment they are pressed.
            DialogHelper.showDialog(activityRef.get(), "提示", "是否需要裁剪当前获取的图片？如果当前截图不合适，也可选择删除。",
                    new String[]{"修改截图", "删除截图", "取消"},
                    new DialogInterface.OnClickListener() { // 裁剪截图
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The crop library receives the absolute file URI of the image just
                            // saved, and its result comes back under CropImage's request code.
                            Uri uri = Uri.fromFile(new File(
                                    SaveStorage.getSavePath()
                                        + File.separator
                                        + StoragePaths.shareImageFolder
                                        + articleTitle
                                        + File.separator
                                        + String.format(Locale.US, "%03d", getImageIndex())
                                        + ".jpg"
                            ));
                            CropImage.activity(uri).start(WebActivity.this);
                        }
                    },
                    new DialogInterface.OnClickListener() { // 删除截图
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Delete uses the path relative to the save root, as SaveStorage
                            // expects.
                            String path = StoragePaths.shareImageFolder
                                    + articleTitle
                                    + File.separator
                                    + String.format(Locale.US, "%03d", getImageIndex())
                                    + ".jpg";
                            // The count goes down only when the file is actually deleted, so the
                            // next capture reuses the freed number.
                            boolean deleted = SaveStorage.deleteFile(path);
                            if (deleted)
                                decrementTitleCount();
                            DialogHelper.showToast("删除当前截图：" + path + (deleted ? "成功" : "失败"));
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }
            );
        }
        else {
            decrementTitleCount();
            DialogHelper.showToast("保存当前屏幕截图失败。原因：" + rc.errorMsg);
        }
    }

    /**
     * 将文本复制到系统剪贴板。
     */
    private void copyToClipboard(String content) {
        // Android 3.0 and later take the ClipData branch; the older text-only manager is used only
        // below that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {// 低于HONEYCOMB即3.0时使用旧接口
            ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cmb == null) return;
            cmb.setText(content);
        }
        else {
            android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) return;
            ClipData clip = ClipData.newPlainText("二维码连接", content);
            cm.setPrimaryClip(clip);
        }

        DialogHelper.showToast("已将连接复制到剪贴板上了！");
    }

    /**
     * Non-modal, so the error page is drawn before moving on to the next URL.
     */
    private void showNetworkError(int errorCode, String errorDescription) {
        loadErrorPage(errorCode, errorDescription, false);
    }

    /**
     * Modal calls, made from showSource, skip the error HTML and go straight to the next URL; both
     * kinds end in loadNextUrl, which finishes the activity when the queue is empty.
     */
    private void loadErrorPage(int errorCode, String errorDescription, boolean modal) {
        // Clearing the title disables shake and menu screenshots for the error page.
        this.articleTitle = "";

        // The page is loaded from a string with no base URL, so it cannot fetch relative
        // resources.
        if (!modal)
            this.webView.loadDataWithBaseURL(null, "<html><body><br /><br /><p style=\"text-align:center\">" + "<font size=6>网络错误！<br/>"
                    + "错误代码：" + Integer.toString(errorCode) + "<br/>"
                    + "详情：" + errorDescription
                    + "</font></p>"
                    + "</body></html>", "text/html", "utf-8", null);

        // 切换到下一个地址。
        retryLoading();
    }

    /**
     * HTTP errors only show a toast, and only when SaveStorage.hasSaveFile() and
     * MainActivity.showHttpErrors both hold.
     */
    private void showHttpError(int errorCode, String errorDescription) {
        // An HTTP error never stops the page or advances the queue.
        if (SaveStorage.hasSaveFile() && MainActivity.showHttpErrors) {
            String msg = String.format(Locale.getDefault(), "遇到HTTP错误！\n\n■错误代码：%d\n■错误详情：%s",
                    errorCode,
                    StringUtils.isBlank(errorDescription) ? "无" : errorDescription);
            DialogHelper.showToast(msg);
        }
    }

    /**
     * Type 100 and type 1 both ask before finishing; type 0 finishes after the user reads the
     * message; type 2 only informs. runOnUiThread lets callers on any thread show these dialogs.
     */
    private void showAlertOnUi(final int type, final String msg) {
        if (isActivityGone())
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case 100: // 确认后退出
                        DialogHelper.showDialog(activityRef.get(), "提示", msg,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        WebActivity.this.finish();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        break;
                    case 0: // 提示后退出
                        DialogHelper.showDialog(activityRef.get(), "提示", msg,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        WebActivity.this.finish();
                                    }
                                });
                        break;
                    case 1:
                        DialogHelper.showDialog(activityRef.get(), "提示", msg,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        WebActivity.this.finish();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        break;
                    case 2: // 仅提示
                        DialogHelper.showDialog(activityRef.get(), "提示", msg,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 在打开连接时建立超时监控。
     *
     * @param startTimeouts 超时时间，单位毫秒
     */
    private void scheduleTimeout(long startTimeouts) {
        // Any earlier timer is cancelled first, so at most one timeout exists at a time.
        if (timeoutTimer != null)
            cancelTimeout();

        timeoutTimer = new Timer();
        // The task runs on the Timer's own thread, not the UI thread. When it fires it cancels its
        // own timer and, if an error was recorded, clears the flag.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                cancelTimeout();
                SystemRemounter.sleep(200L);

                if (loadError) {
                    loadError = false;
                    return;
                }
            }

        }, startTimeouts);
    }

    /**
     * True once finishing has started; dialog-showing methods check this so they do not attach a
     * dialog to a closing window.
     */
    private boolean isActivityGone() {
        return activityRef.get() == null || activityRef.get().isFinishing();
    }

    /**
     * 停止当前页面，并加载列表中的下一个地址。
     */
    private void loadNextUrl() {
        // Example: with the queue {a, b}, the first call loads a. A failure of a loads b, and a
        // failure of b finds the queue empty, shows a toast and finishes.
        webView.stopLoading();
        if (pendingUrls.size() == 0) {
            DialogHelper.showToast("已无可用通道可用，退出中...");
            finish();
            return;
        }

        // History is cleared only after the new page finishes, so failed attempts cannot be
        // reached with Back.
        clearHistoryOnFinish = true;
        loadError = false;

        progressBar.setVisibility(View.VISIBLE);

        // 设置屏幕是否常亮
        webView.setKeepScreenOn(keepScreenOn);

        // 300000 ms is five minutes; onPageFinished, both error callbacks, Stop and onDestroy
        // cancel it.
        scheduleTimeout(300000);
        // Taking from the front consumes the entry, so neither an error nor the switch menu item
        // can return to it.
        currentUrl = pendingUrls.remove(0);
        // Each entry is decoded; entries that do not start with http are loaded behind the decoded
        // base.
        if (AppUtils.decode(currentUrl).startsWith("http"))
            webView.loadUrl(AppUtils.decode(currentUrl));
        else
            webView.loadUrl(AppUtils.decode("9682e4ff7d490bf8c8a4ec46b6cff5a205671a49") + AppUtils.decode(currentUrl));
    }

    /**
     * The entry most recently taken from the queue, still in its encoded form.
     */
    String currentUrl = "";
    /**
     * 加载下一个地址
     */
    private void retryLoading() {
        loadNextUrl();
    }

    /**
     * 取消定时超时计数器。
     */
    private void cancelTimeout() {
        // Calling this again is harmless; it is reached from the timer thread itself as well as
        // from UI callbacks.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }
    }

    public class JsBridge
    {
        /**
         * Stored from the constructor.
         */
        private Context context;

        public JsBridge(Context context) {
            this.context = context;
        }

        /**
         * Example: "Some News | Site" becomes "Some News". "a/b:c" becomes "a_b_c". "x*" becomes
         * "x_" and then "x". A blank title becomes pageTitle, or the fallback text, followed by
         * "-" and the compact current date.
         */
        @JavascriptInterface
        public void dispatchTitle(String value) {
            TaggedLogger.print("dispatchTitle()  当前文章标题: " + value);

            articleTitle = value == null ? "" : value;
            String title = TextUtils.isEmpty(pageTitle) ? "无标题" : pageTitle;
            if (StringUtils.isEmpty(articleTitle))
                articleTitle = title.concat("-").concat(DateFormatUtils.formatNow(DateFormatUtils.COMPACT_DATE_FORMAT));
            else {
                // 去掉标题中“|”之后的部分
                int dot = articleTitle.indexOf("|");
                // Only a "|" after the first character cuts the title; when the part before it is
                // blank, the generated title is used and counting is skipped for this report.
                if (dot > 0) {
                    articleTitle = articleTitle.substring(0, dot).trim();
                    if (StringUtils.isEmpty(articleTitle)) {
                        articleTitle = title.concat("-").concat(DateFormatUtils.formatNow(DateFormatUtils.COMPACT_DATE_FORMAT));
                        return;
                    }
                }

                // Runs of characters not allowed in file names collapse into one "_", because the
                // title names a screenshot folder; only a single trailing "_" is removed.
                articleTitle = articleTitle.replaceAll("[/\\\\:*\"<>|]+", "_");
                if (articleTitle.endsWith("_"))
                    articleTitle = articleTitle.substring(0, articleTitle.length() - 1);
            }

            TaggedLogger.print("dispatchTitle() 当前文章标题(修正)：" + articleTitle);

            // 初次放入时置为0；已存在且计数为0时，按截图目录中已有的图片数刷新计数。
            if (!titleCounts.containsKey(articleTitle)) {
                // A title seen for the first time starts at 0. The folder is counted only when the
                // same title is reported again while its count is still 0.
                titleCounts.put(articleTitle, 0);
                return;
            }

            String dir = StoragePaths.shareImageFolder + File.separator + articleTitle;
            // Example: a reload of a page whose folder already holds 4 images sets the count to 4,
            // so the next capture is named "005" and existing files keep their numbers.
            if (!hasMissingPermission(AppConstants.storagePermissions) && getCountForTitle() == 0 && SaveStorage.isDirectory(dir)) {
                int imgCount = SaveStorage.listFileNames(dir, 6).size();
                titleCounts.put(articleTitle, imgCount);
            }
        }

        /**
         * value holds the page html sent by injectScript. If it contains any decoded marker from
         * AppConstants.hexStringsH, the page is skipped without the error HTML and the next queued
         * URL loads.
         */
        @JavascriptInterface
        public void showSource(String value) {
            for (String key : AppConstants.hexStringsH) {
                if (value.contains(AppUtils.decode(key))) {
                    // called on the page script's thread: the WebView and views are the main thread's
                    runOnUiThread(() -> loadErrorPage(-1, "", true));
                    break;
                }
            }
        }

        /**
         * Only logs; nothing reacts to a video ending.
         */
        @JavascriptInterface
        public void notifyVideoEnd() {
            TaggedLogger.print("_JavascriptInterface__ ==> GOT IT: notifyVideoEnd()");
        }

        /**
         * 页面视频开始播放时，改用程序内的播放器播放
         */
        @JavascriptInterface
        public void notifyVideoStart(String id, String src) {
            TaggedLogger.print("_JavascriptInterface__ ==> GOT IT: notifyVideoStart():  id=" + id + ", src=" + src);

            // With full-screen video turned off in settings, or with an empty source, the page
            // plays the video itself.
            if (!AppSettings.enableFullscreenVideoInWebUi)
                return;

            if (TextUtils.isEmpty(src))
                return;

            // A repeat play event for the same source is ignored, and lastVideoSrc is cleared 800
            // ms later on the main thread, so a later deliberate play opens the player again.
            if (lastVideoSrc.equals(src)) {
                new Handler(getMainLooper()).postDelayed(() -> lastVideoSrc = "", 800);
                return;
            }

            currentVideoId = id;
            lastVideoSrc = src;

            // The in-app player receives the source URL and an empty name; onResume clears
            // lastVideoSrc when the user returns.
            Intent intent = new Intent(WebActivity.this, PlayerWebVideoActivity.class);
            intent.putExtra("VideoName", "");
            intent.putExtra("VideoUrl", src);
            startActivity(intent);
        }

    }

}
