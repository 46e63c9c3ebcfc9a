/*
 * Shows up to nine bookmark links as QR codes in a three-by-three grid inside an AlertDialog, and
 * lets the user save, open, copy or edit each link. newInstance stores a base path and parallel
 * lists of page IDs, titles and categories; onCreateDialog reads them, builds one link and QR
 * image per page, and wires three refresh buttons that rebuild every link from a new base. Two of
 * those buttons fetch the new base on a background thread, and an address containing "v.php?code="
 * is handed to the bound WebViewService while the static fetchedUrl is polled once per second. The
 * service is bound in onStart and unbound in onStop, and that resolving path works only once the
 * connection has delivered webService.
 */
package org.syvitix.szzdogate.Ui.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.syvitix.szzdogate.Activity.CompileLinkActivity;
import org.syvitix.szzdogate.Activity.WebActivity;
import org.syvitix.szzdogate.Bean.CommandResult;
import org.syvitix.szzdogate.R;
import org.syvitix.szzdogate.Service.WebViewService;

import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.DocumentFileStore;
import unnamed.AppConstants;
import unnamed.QrCodeUtils;
import unnamed.ScreenCapture;
import unnamed.SaveStorage;
import unnamed.StorageVolumes;
import unnamed.StringUtils;
import unnamed.DialogHelper;
import unnamed.ProtocolUtils;
import unnamed.SystemRemounter;

/**
 * Views are held in nine-slot arrays indexed like pageIds, titles and categories, so slot i always
 * shows page i; callers must pass at most nine page IDs and titles.
 */
public class QrcodeGridDialog extends DialogFragment {
    private final String TAG = "QrcodeGridDialog";
    /**
     * One fixed file for every QR image: each createQrImage call overwrites it and decodes it
     * straight back, so images are produced one after another.
     */
    private String qrFilePath;
    private TableRow row0;
    private ProgressBar[] progressBars;
    private ImageView[] qrImages;
    /**
     * refreshButtons is filled by bindRefreshButtons so the save handler can hide these buttons
     * while the grid is captured.
     */
    private Button[] infoButtons, refreshButtons;
    /**
     * Assigned only in onCreate; populateGrid's own path parameter shadows it, so this keeps the
     * original base, trailing slash included, and refresh buttons always start from it.
     */
    private String path;
    /**
     * Parallel lists; categories.get(idx) is read for every page ID, so categories needs at least
     * as many entries as pageIds.
     */
    private ArrayList<String> pageIds, titles, categories;
    private View rootView;
    /**
     * Set in onAttach and used as the context for dialogs, intents, permission checks, the
     * clipboard and service binding; it is null before attach.
     */
    private Activity activity;
    /**
     * Set when bindService succeeds, so a stop before the connection completes unbinds too; a
     * disconnect keeps the binding (it reconnects), so it stays set.
     */
    boolean bound = false;
    /**
     * Filled by the connection once the service is connected and cleared on disconnect; refresh
     * buttons check it for null before calling waitForLink.
     */
    WebViewService webService;
    /**
     * Static, so every instance shares them: waitForLink clears fetchedUrl, waits for it to become
     * non-empty, and copies it into qrUrl with "https:" restored.
     */
    public static String qrUrl = "", fetchedUrl = "";
    /**
     * Set true by the polling handler after the grid has been rebuilt; the polling thread stops
     * only when it sees this flag and a non-empty fetchedUrl together.
     */
    boolean linkReady = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These keys match those written by newInstance; getArguments returns null for an instance
        // made any other way, and this line would then throw.
        path = getArguments().getString("path");
        pageIds = getArguments().getStringArrayList("pageIDs");
        titles = getArguments().getStringArrayList("titles");
        categories = getArguments().getStringArrayList("categories");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_qrcode_grid, null);
        // The grid is filled from the argument path before the refresh buttons are wired, because
        // bindRefreshButtons rebuilds it through populateGrid later.
        populateGrid(view, path);
        bindRefreshButtons(getActivity(), view);

        // The close button has an empty handler, so it only dismisses the dialog.
        builder.setTitle(Html.fromHtml("<font color='#000000'>分享书签二维码</font>"))
                .setView(view)
                .setPositiveButton(R.string.dialog_result_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // 关闭对话框
                    }
                })
                .setNegativeButton(R.string.dialog_result_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // 保存
                        for (Button button : refreshButtons) {
                            button.setVisibility(View.GONE);
                        }

                        // The save is named by a 14-digit timestamp, year through second, and the
                        // empty category keeps a "|" suffix off the name.
                        String fileName = getTimestamp();
                        saveScreenshot(view, "书签二维码", fileName, "");

                        for (Button button : refreshButtons) {
                            button.setVisibility(View.VISIBLE);
                        }
                    }
                });

        return builder.create();
    }

    /*保存当前界面截图*/
    public void saveScreenshot(View v, String folderPath, String articleTitle, String articleClass) {
        // The view is drawn onto a bitmap with this background colour; a null bitmap means capture
        // failed, and nothing is saved.
        Bitmap screenshot = ScreenCapture.captureView(v, Color.parseColor("#eff0f1"));
        if (screenshot == null) {
            DialogHelper.showToast("获取当前屏幕截图失败！");
            return;
        }

        // 如果存在文章类别，则在标题后面加上"|文章类别"
        if (!articleClass.isEmpty()) {
            // A title "A" with category "B" is saved as "A|B"; an empty category leaves the title
            // unchanged.
            articleTitle += "|" + articleClass;
        }

        CommandResult result = SaveStorage.saveScreenshot(folderPath, articleTitle, screenshot);
        // A result code of 0 means saved and shows successMsg; any other code shows errorMsg after
        // the failure text.
        if (result.result == 0) {
            DialogHelper.showToast(result.successMsg);
        } else {
            DialogHelper.showToast("保存当前屏幕截图失败。原因：" + result.errorMsg);
        }
    }

    public String getTimestamp() {
        // 获取当前时间戳
        Date now = new Date();
        // 格式化时间戳为指定格式
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(now);
    }

    /**
     * Looks up the nine cells, hides rows and cells beyond the page count, sets titles, and builds
     * each page's link from the given base before drawing its QR code and attaching its listeners.
     * Refresh calls it again with another base, which replaces the arrays, images and listeners.
     */
    private void populateGrid(View view, String path) {
        TableRow row1 = (TableRow) view.findViewById(R.id.tableRow1);
        TableRow row2 = (TableRow) view.findViewById(R.id.tableRow2);
        TableRow row3 = (TableRow) view.findViewById(R.id.tableRow3);
        row0 = (TableRow) view.findViewById(R.id.tableRow0);

        LinearLayout llQc1 = (LinearLayout) view.findViewById(R.id.llQc1);
        LinearLayout llQc2 = (LinearLayout) view.findViewById(R.id.llQc2);
        LinearLayout llQc3 = (LinearLayout) view.findViewById(R.id.llQc3);
        LinearLayout llQc4 = (LinearLayout) view.findViewById(R.id.llQc4);
        LinearLayout llQc5 = (LinearLayout) view.findViewById(R.id.llQc5);
        LinearLayout llQc6 = (LinearLayout) view.findViewById(R.id.llQc6);
        LinearLayout llQc7 = (LinearLayout) view.findViewById(R.id.llQc7);
        LinearLayout llQc8 = (LinearLayout) view.findViewById(R.id.llQc8);
        LinearLayout llQc9 = (LinearLayout) view.findViewById(R.id.llQc9);

        Button tvQrTitle1 = (Button) view.findViewById(R.id.tvQcInfo1);
        Button tvQrTitle2 = (Button) view.findViewById(R.id.tvQcInfo2);
        Button tvQrTitle3 = (Button) view.findViewById(R.id.tvQcInfo3);
        Button tvQrTitle4 = (Button) view.findViewById(R.id.tvQcInfo4);
        Button tvQrTitle5 = (Button) view.findViewById(R.id.tvQcInfo5);
        Button tvQrTitle6 = (Button) view.findViewById(R.id.tvQcInfo6);
        Button tvQrTitle7 = (Button) view.findViewById(R.id.tvQcInfo7);
        Button tvQrTitle8 = (Button) view.findViewById(R.id.tvQcInfo8);
        Button tvQrTitle9 = (Button) view.findViewById(R.id.tvQcInfo9);
        infoButtons = new Button[]{tvQrTitle1, tvQrTitle2, tvQrTitle3, tvQrTitle4, tvQrTitle5, tvQrTitle6, tvQrTitle7, tvQrTitle8, tvQrTitle9};

        ImageView ivQrcode1 = (ImageView) view.findViewById(R.id.ivQc1);
        ImageView ivQrcode2 = (ImageView) view.findViewById(R.id.ivQc2);
        ImageView ivQrcode3 = (ImageView) view.findViewById(R.id.ivQc3);
        ImageView ivQrcode4 = (ImageView) view.findViewById(R.id.ivQc4);
        ImageView ivQrcode5 = (ImageView) view.findViewById(R.id.ivQc5);
        ImageView ivQrcode6 = (ImageView) view.findViewById(R.id.ivQc6);
        ImageView ivQrcode7 = (ImageView) view.findViewById(R.id.ivQc7);
        ImageView ivQrcode8 = (ImageView) view.findViewById(R.id.ivQc8);
        ImageView ivQrcode9 = (ImageView) view.findViewById(R.id.ivQc9);
        qrImages = new ImageView[]{ivQrcode1, ivQrcode2, ivQrcode3, ivQrcode4, ivQrcode5, ivQrcode6, ivQrcode7, ivQrcode8, ivQrcode9};

        ProgressBar pbQrcode1 = (ProgressBar) view.findViewById(R.id.pbQc1);
        ProgressBar pbQrcode2 = (ProgressBar) view.findViewById(R.id.pbQc2);
        ProgressBar pbQrcode3 = (ProgressBar) view.findViewById(R.id.pbQc3);
        ProgressBar pbQrcode4 = (ProgressBar) view.findViewById(R.id.pbQc4);
        ProgressBar pbQrcode5 = (ProgressBar) view.findViewById(R.id.pbQc5);
        ProgressBar pbQrcode6 = (ProgressBar) view.findViewById(R.id.pbQc6);
        ProgressBar pbQrcode7 = (ProgressBar) view.findViewById(R.id.pbQc7);
        ProgressBar pbQrcode8 = (ProgressBar) view.findViewById(R.id.pbQc8);
        ProgressBar pbQrcode9 = (ProgressBar) view.findViewById(R.id.pbQc9);
        progressBars = new ProgressBar[]{pbQrcode1, pbQrcode2, pbQrcode3, pbQrcode4, pbQrcode5, pbQrcode6, pbQrcode7, pbQrcode8, pbQrcode9};

        // Cells fill rows of three: GONE collapses unused rows, INVISIBLE keeps a partly used
        // row's spacing. For c = 5, row 3 is gone and cell 6 is invisible, leaving cells 1 to 5;
        // for c = 0 no branch hides a cell, so all of row 1 stays visible.
        int c = pageIds.size();
        if (c < 4) {
            row2.setVisibility(View.GONE);
            row3.setVisibility(View.GONE);

            if (c == 2) {
                llQc3.setVisibility(View.INVISIBLE);
            } else if (c == 1) {
                llQc2.setVisibility(View.INVISIBLE);
                llQc3.setVisibility(View.INVISIBLE);
            }
        } else if (c < 7) {
            row3.setVisibility(View.GONE);

            if (c == 5) {
                llQc6.setVisibility(View.INVISIBLE);
            } else if (c == 4) {
                llQc5.setVisibility(View.INVISIBLE);
                llQc6.setVisibility(View.INVISIBLE);
            }
        } else {
            if (c == 8) {
                llQc9.setVisibility(View.INVISIBLE);
            } else if (c == 7) {
                llQc8.setVisibility(View.INVISIBLE);
                llQc9.setVisibility(View.INVISIBLE);
            }
        }

        // Titles fill the info buttons in list order; the click actions below read each title back
        // from these buttons.
        int idx = 0;
        for (String s : titles) {
            infoButtons[idx].setText(s);
            idx++;
        }

        if (path.endsWith("/")) {
            // 移除末尾的"/"
            path = path.substring(0, path.length() - 1);
        }

        // Read once per call; it decides whether the long-press edit and copy actions are attached
        // below.
        boolean hasSaveFile = SaveStorage.hasSaveFile() || SaveStorage.hasRemovableSaveFile();
        idx = 0;
        String link;

        for (String pageId : pageIds) {
            if (pageId.length() == 4) {
                link = path + "/" + pageId + "?" + AppUtils.randomToken();
            } else if (pageId.startsWith("/")) {
                link = path + pageId + "?" + AppUtils.randomToken();
            } else {
                link = path + "/" + pageId + "?" + AppUtils.randomToken();
            }
            link = link.replace("https", "http");

            // Each QR code is drawn without a logo.
            createQrImage(link, false, qrImages[idx]);
            // Clicking an image saves a screenshot of that image named by its title and category;
            // the two share texts are passed, but action 0 does not read them.
            setupClickAction(0, qrImages[idx], infoButtons[idx].getText().toString(),
                    false, new String[]{
                            "分享真相程序，轻松来翻墙！",
                            "与亲友一起分享翻墙的快乐吧！"
                    }, link, categories.get(idx));
            // Clicking the info button opens the link, because goWeb is true here.
            setupClickAction(1, infoButtons[idx], "",
                    true, null, link, categories.get(idx));
            if (hasSaveFile) {
                // The "1" becomes the QcodeType extra when a long press opens the editor.
                setupClickAction(2, qrImages[idx], "",
                        false, new String[]{"1"}, link, categories.get(idx));
                setupClickAction(3, infoButtons[idx], "",
                        false, null, link, categories.get(idx));
            }

            idx++;
        }
    }

    /**
     * Swaps every image slot for its spinner, hidden slots included; those stay unseen because
     * their cell layout is hidden.
     */
    private void setLoading(View view, boolean loading) {
        if (loading) {
            for (ImageView imageView : qrImages) {
                imageView.setVisibility(View.INVISIBLE);
            }

            for (ProgressBar progressBar : progressBars) {
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            for (ImageView imageView : qrImages) {
                imageView.setVisibility(View.VISIBLE);
            }

            for (ProgressBar progressBar : progressBars) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }


    private void waitForLink(Activity act, View view, String urlText) {
        // The page is loaded on the UI thread with "https:" downgraded to "http:"; fetchedUrl is
        // cleared first so a value from an earlier call is not taken as this result.
        act.runOnUiThread(() -> {
            fetchedUrl = "";
            webService.loadUrl(urlText.replace("https:", "http:"));
        });

        // The flag is reset before the polling thread starts, so it cannot stop early on an
        // earlier success.
        linkReady = false;
        // 最多检查20次，每秒一次
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (!fetchedUrl.isEmpty()) {
                    qrUrl = fetchedUrl.replace("http:", "https:");
                    // The service's static WebView reference is cleared once a result has been
                    // taken.
                    WebViewService.webView = null;

                    // Called from the main thread, runOnUiThread runs at once, so the grid is
                    // rebuilt before linkReady is set.
                    act.runOnUiThread(() -> {
                        populateGrid(view, qrUrl);
                        setLoading(view, false);
                    });

                    linkReady = true;
                }
            }
        };

        // Posts up to 20 checks one second apart, with no sleep after the last, about 19 seconds
        // in all. Since the handler runs asynchronously, the test after each post usually reflects
        // the check from the previous round.
        new Thread(() -> {
            for (int i = 0; i < 20; i++) {
                handler.sendEmptyMessage(0);
                if (!fetchedUrl.isEmpty() && linkReady) {
                    return;
                }
                if (i == 19) {
                    break;
                }

                SystemRemounter.sleep(1000L);
            }

            // Reached only when no result was seen after 20 checks; the toast reports failure and
            // the spinners are hidden again.
            act.runOnUiThread(() -> {
                DialogHelper.showToast("读取网址失败，请稍候再尝试。");
                setLoading(view, false);
            });
        }).start();
    }

    /**
     * The first two buttons fetch a new base by two ProtocolUtils calls and share one flow; the
     * third rebuilds from the original path with fresh tokens and no fetch.
     */
    private void bindRefreshButtons(final Activity act, final View view) {
        Button btnRefresh1 = (Button) view.findViewById(R.id.btnRefresh1);
        Button btnRefresh2 = (Button) view.findViewById(R.id.btnRefresh2);
        Button btnRefresh3 = (Button) view.findViewById(R.id.btnRefresh3);

        btnRefresh1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinners are shown on the UI thread before the fetch starts, so they stay up
                // until a success or failure branch hides them.
                setLoading(view, true);

                // 在后台执行获取长连接的操作
                new Thread(() -> {
                    // The fetch runs off the UI thread and its result goes into the static qrUrl,
                    // which every branch below reads.
                    qrUrl = ProtocolUtils.fetchLongActing(path);
                    if (qrUrl == null || qrUrl.isEmpty()) {
                        act.runOnUiThread(() -> {
                            DialogHelper.showToast("读取网址失败，请稍候再尝试。");
                            setLoading(view, false);
                        });
                    } else {
                        // An address without "v.php?code=" is used as the base directly; one
                        // containing it is resolved through WebViewService first.
                        if (!qrUrl.contains("v.php?code=")) {
                            act.runOnUiThread(() -> {
                                populateGrid(view, qrUrl);
                                setLoading(view, false);
                            });
                        } else {
                            // A null webService means no connection yet, so resolving is
                            // impossible and failure is reported instead.
                            if (webService != null) {
                                // Called from this background thread; waitForLink moves the page
                                // load onto the UI thread itself.
                                waitForLink(act, view, qrUrl);
                            } else {
                                act.runOnUiThread(() -> {
                                    DialogHelper.showToast("读取网址失败，请稍候再尝试。");
                                    setLoading(view, false);
                                });
                            }
                        }
                    }
                }).start();
            }
        });

        btnRefresh2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoading(view, true);

                // 在后台执行获取长连接的操作
                new Thread(() -> {
                    // Same flow as the first button, with fetchOgColl supplying the new base.
                    qrUrl = ProtocolUtils.fetchOgColl(path);
                    if (qrUrl == null || qrUrl.isEmpty()) {
                        act.runOnUiThread(() -> {
                            DialogHelper.showToast("读取网址失败，请稍候再尝试。");
                            setLoading(view, false);
                        });
                    } else {
                        if (!qrUrl.contains("v.php?code=")) {
                            act.runOnUiThread(() -> {
                                populateGrid(view, qrUrl);
                                setLoading(view, false);
                            });
                        } else {
                            if (webService != null) {
                                waitForLink(act, view, qrUrl);
                            } else {
                                act.runOnUiThread(() -> {
                                    DialogHelper.showToast("读取网址失败，请稍候再尝试。");
                                    setLoading(view, false);
                                });
                            }
                        }
                    }
                }).start();
            }
        });

        btnRefresh3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoading(view, true);

                // The click already runs on the UI thread, so the grid is rebuilt at once from the
                // original path, with new tokens from populateGrid.
                act.runOnUiThread(() -> {
                    populateGrid(view, path);
                    setLoading(view, false);
                });
            }
        });

        // Built after the listeners, and used by the save handler to hide the three buttons.
        refreshButtons = new Button[]{btnRefresh1, btnRefresh2, btnRefresh3};
    }


    private void createQrImage(String text, boolean hasLogo, ImageView qrImage) {
        // Blank text logs and returns, so the image view keeps whatever it showed before.
        if (text == null || text.trim().length() == 0) {
            Log.e(TAG, "网址无效！");
            return;
        }

        // The same file in the app's files directory is reused and overwritten for every image.
        qrFilePath = getFilesDirPath() + File.separator + "qr_dtw.jpg";

        Bitmap logo = null;
        if (hasLogo) {
            // 将图片解码为Bitmap对象
            logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_qcode);
        }

        // The trimmed text is encoded at 256 by 256 and the file decoded back into the view; on
        // failure only a log entry is written and the view is unchanged.
        if (QrCodeUtils.encodeQrToFile(text.trim(), 256, 256, logo, qrFilePath)) {
            // 将生成的二维码显示在ImageView控件上
            Bitmap bitmap = BitmapFactory.decodeFile(qrFilePath);
            qrImage.setImageBitmap(bitmap);
        } else {
            Log.e(TAG, "生成二维码失败！");
        }
    }

    private String getFilesDirPath() {
        // getActivity must be non-null, so this works only while the fragment is attached.
        File file = getActivity().getFilesDir();
        return file.getAbsolutePath();
    }

    // 为二维码和标题按钮设置点击或长按的响应
    private void setupClickAction(int action, View qrImage, final String title, boolean goWeb,
                                  String[] description, final String link, String category) {
        // With no link no listener is attached, so a view keeps any listener left by an earlier
        // populateGrid run.
        if (link == null || link.isEmpty()) {
            return;
        }

        // 0: a click on the image saves a screenshot of that image, named by title and category. 1:
        // a click opens the link, only when goWeb is true. 2: a long press opens the link editor,
        // with the type parsed from description[0]. 3: a long press copies the link.
        switch (action) {
            case 0:
                qrImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // view is the clicked image, so only that image is captured, not the whole
                        // grid.
                        saveScreenshot(view, "书签二维码", title, category);
                    }
                });

                break;
            case 1:
                qrImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // goWeb is fixed when the listener is attached; for action 1 false makes
                        // the click do nothing.
                        if (!goWeb) {
                            return;
                        }

                        // With a save file present the user may choose an external browser or the
                        // built-in page; without one only the built-in page is offered.
                        if (SaveStorage.hasSaveFile() || SaveStorage.hasRemovableSaveFile()) {
                            showChoiceDialog("提示", "请选择打开方式", "外部浏览器",
                                    "本程序", 2, link);
                        } else {
                            showActionDialog(0, "提示", "请选择打开方式", "本程序",
                                    "取消", link);
                        }
                    }
                });
                break;
            case 2:
                qrImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The editor opens only after the storage checks in canWriteStorage pass.
                        if (canWriteStorage()) {
                            // 进入二维码编辑界面
                            Intent intent = new Intent(activity, CompileLinkActivity.class);
                            // description must be non-null with a numeric first entry, or parseInt
                            // throws; populateGrid passes "1".
                            intent.putExtra("QcodeType", Integer.parseInt(description[0]));
                            intent.putExtra("QcodeLink", link);
                            startActivity(intent);
                        } else {
                            DialogHelper.showToast("获取权限失败，无法编辑短信！");
                        }
                        return true;
                    }
                });

                break;
            case 3:
                qrImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // A long press on the info button copies the raw link, token included.
                        copyToClipboard(link); // 复制到剪贴板
                        return true;
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * The positive button opens the link in an external browser, and the neutral button opens it
     * in WebActivity; both act only for option 2. A link not starting with "http" gets the base
     * URL from AppUtils prepended before an external browser receives it.
     */
    private void showChoiceDialog(String title, String message, String button1String,
                                  String button2String, final int option, final String text) {
        // Returns without showing anything if the activity is missing or finishing, since it is
        // the dialog's context.
        if (isActivityGone()) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button1String, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (option == 2) {
                            try {
                                Intent action = new Intent();
                                action.setAction("android.intent.action.VIEW");

                                if (text.isEmpty()) {
                                    DialogHelper.showToast("连接为空，请检查！");
                                } else {
                                    action.setData(Uri.parse((text.startsWith("http") ? "" :
                                            AppUtils.decode("9682e4ff7d490bf8c8a4ec46b6cff5a205671a49")) + text));
                                    // startActivity throws ActivityNotFoundException when nothing
                                    // handles VIEW for the URI; the catch turns that into a toast.
                                    startActivity(action);
                                }
                            } catch (ActivityNotFoundException e) {
                                DialogHelper.showToast("系统没有可用的浏览器来打开本连接！");
                            }
                        }
                    }
                })
                .setNeutralButton(button2String, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (option == 2) {
                            if (text.isEmpty()) {
                                DialogHelper.showToast("连接为空，请检查！");
                            } else {
                                // The built-in page gets a one-element list holding the encoded
                                // link, while the title shows the link unencoded.
                                ArrayList<String> urls = new ArrayList<>();
                                urls.add(AppUtils.encodeText(text));

                                Intent intent = new Intent(activity, WebActivity.class);
                                intent.putExtra("EXTRA_TITLE", text);
                                intent.putExtra("EXTRA_KEEP_SCREEN_ON", false);
                                intent.putExtra("EXTRA_CHECK_PATH_BEFORE_EXIT", false);
                                intent.putStringArrayListExtra("EXTRA_URLS", urls);
                                startActivity(intent);
                            }
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

        // 触摸对话框外部区域不关闭对话框
        alertDialog.setCanceledOnTouchOutside(false);
    }


    /**
     * Built with create and setButton rather than builder calls; only option 0 acts on the
     * positive button, and populateGrid's click path always passes 0.
     */
    private void showActionDialog(final int option, String title, String message,
                                  String button1String, String button2String, final String text) {
        if (isActivityGone()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, button1String, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (option == 0) { // 本程序
                    if (text.isEmpty()) {
                        DialogHelper.showToast("连接为空，请检查！");
                    } else {
                        ArrayList<String> urls = new ArrayList<>();
                        urls.add(AppUtils.encodeText(text));

                        Intent intent = new Intent(activity, WebActivity.class);
                        intent.putExtra("EXTRA_TITLE", text);
                        intent.putExtra("EXTRA_KEEP_SCREEN_ON", false);
                        intent.putExtra("EXTRA_CHECK_PATH_BEFORE_EXIT", false);
                        intent.putStringArrayListExtra("EXTRA_URLS", urls);
                        startActivity(intent);
                    }
                }
            }
        });

        // The negative button just dismisses.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, button2String, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.show();

        // 触摸对话框外部区域不关闭对话框
        alertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Before API 23 this always returns true. From API 23, when StorageVolumes.ready is set, the
     * tree root preference must be non-blank and resolve to an existing document tree. Separately,
     * any denied permission in AppConstants.storagePermissionsAlt makes the result false.
     */
    private boolean canWriteStorage() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //23, Android 6.0
            if (StorageVolumes.ready) {
                String value = AppSettings.getStringWithDefault(R.string.preference_tree_root, "");
                // A blank preference makes the result false, but the tree lookup still runs with
                // that value and can only keep it false.
                result = !StringUtils.isBlank(value);

                DocumentFile documentFile = DocumentFileStore.getTreeDocument(value);
                if (documentFile == null || !documentFile.exists()) {
                    result = false;
                }
            }

            // 之后还需要动态写文件权限才能访问
            if (hasMissingPermission(AppConstants.storagePermissionsAlt)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Stops at the first denied permission; with no permissions given it returns false.
     */
    public boolean hasMissingPermission(String... permissions) {
        for (String permission : permissions) {
            if (isPermissionDenied(permission)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPermissionDenied(String permission) {
        // Relies on activity being attached; a null activity here would throw.
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED;
    }

    private boolean isActivityGone() {
        // Null before attach; finishing means new dialogs must not be shown on it.
        return activity == null || activity.isFinishing();
    }

    private void copyToClipboard(String text) {
        // Before Honeycomb only the text ClipboardManager exists; later versions store a labelled
        // ClipData. A null manager returns without the toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) activity
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                return;
            }
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                return;
            }
            android.content.ClipData clip = android.content.ClipData
                    .newPlainText("二维码连接", text);
            clipboard.setPrimaryClip(clip);
        }

        DialogHelper.showToast("已将连接复制到剪贴板上了！");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // On API 23 and later the platform calls this overload, so activity is set here.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Below API 23 only this overload is called; on newer versions onAttach(Context) already
        // stored the activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.activity = activity;
        }
    }

    public static QrcodeGridDialog newInstance(String path, ArrayList<String> pageIDs,
                                               ArrayList<String> titles, ArrayList<String> categories) {
        QrcodeGridDialog fragment = new QrcodeGridDialog();
        Bundle args = new Bundle();
        // These keys must match the ones onCreate reads.
        args.putString("path", path);
        args.putStringArrayList("pageIDs", pageIDs);
        args.putStringArrayList("titles", titles);
        args.putStringArrayList("categories", categories);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // 启动服务并绑定
        Intent intent = new Intent(activity, WebViewService.class);
        // BIND_AUTO_CREATE starts the service if needed; webService arrives later through
        // onServiceConnected, so a refresh right after opening can still find it null.
        bound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinds only when a bind succeeded; webService keeps its last value here, since
        // onServiceDisconnected is not called for an unbind.
        if (bound) {
            activity.unbindService(connection);
            bound = false;
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the service's LocalBinder, which a service running in this same
            // process returns.
            WebViewService.LocalBinder binder = (WebViewService.LocalBinder) service;
            webService = binder.getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Until a reconnect, refresh buttons report failure on addresses that need resolving.
            webService = null;
        }
    };

}
