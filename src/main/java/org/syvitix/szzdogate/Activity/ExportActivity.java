/*
 * Provides export buttons that write node listings through NodeExporter for three fixed folders,
 * storage nodes, bookmarks, permanent nodes, a video directory and a picked folder, and shows each
 * export's last time label. The quick exports run on the UI thread. The permanent-node and video
 * exports run on worker threads, guarded by static loading flags and a minimum interval, and post
 * their results back with runOnUiThread. Each export started from a button other than the picker
 * saves a fresh time label in preferences and then reloads all labels through initDescriptions.
 * Results arrive as folder-to-message maps that showResult turns into a toast or a dialog.
 */
package org.syvitix.szzdogate.Activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.syvitix.szzdogate.R;

import ru.bartwell.exfilepicker.data.ExFilePickerResult;

import unnamed.ImagePickerBuilder;
import unnamed.NodeExporter;
import unnamed.StoragePaths;
import unnamed.SaveStorage;
import unnamed.DialogHelper;
import unnamed.PreferenceUtils;

public class ExportActivity extends AppCompatActivity {
    ActionBar actionBar;

    /**
     * These fields are static, so the flags and start times outlive one activity instance. A
     * screen recreated while a job runs still sees that job as running and keeps the same throttle
     * window.
     */
    public static boolean csvLoading = false;
    public static boolean videoLoading = false;
    /**
     * Read once when the class loads and scaled by 60*1000, so the stored value counts minutes: 10
     * gives 600000 ms. A changed preference takes effect only once the class loads again.
     */
    public static int cacheTimeMs = PreferenceUtils.getIntSafe(
            R.string.pref_key_qrcode_cache_time,
            Integer.valueOf(R.string.pref_default_value_qrcode_cache_time)
    )*60*1000;

    /**
     * Start times in ms of the last permanent-node and video jobs. 0 means none yet, which the
     * throttle checks treat as never blocked. They are set when a job starts, not when it ends, so
     * the window counts from the start.
     */
    public static long lastCsvExportTime = 0;
    public static long lastVideoListTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        this.initActionBar();
        this.initDescriptions();
        this.initButtons();
        this.initToggles();
        // Runs after the views exist. Because the flags are static, a screen rebuilt mid-job shows
        // the spinner at once.
        updateLoadingIndicator();
    }

    private void initActionBar() {
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            actionBar.setTitle("导出节点CSV");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary, getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads every time label from preferences into its text view. It is called again after each
     * export, since the buttons store new labels in preferences rather than in the views. Views
     * desc7 and desc8 pair with keys csv7 and csv8, which the bookmark and video exports write.
     */
    private void initDescriptions() {
        final TextView t0 = (TextView) findViewById(R.id.desc0);
        final TextView t1 = (TextView) findViewById(R.id.desc1);
        final TextView t2 = (TextView) findViewById(R.id.desc2);
        final TextView t3 = (TextView) findViewById(R.id.desc3);
        final TextView t4 = (TextView) findViewById(R.id.desc4);
        final TextView t5 = (TextView) findViewById(R.id.desc7);
        final TextView t6 = (TextView) findViewById(R.id.desc8);

        final String d0 = PreferenceUtils.getString(R.string.pref_key_date_csv0);
        final String d1 = PreferenceUtils.getString(R.string.pref_key_date_csv1);
        final String d2 = PreferenceUtils.getString(R.string.pref_key_date_csv2);
        final String d3 = PreferenceUtils.getString(R.string.pref_key_date_csv3);
        final String d4 = PreferenceUtils.getString(R.string.pref_key_date_csv4);
        final String d5 = PreferenceUtils.getString(R.string.pref_key_date_csv7);
        final String d6 = PreferenceUtils.getString(R.string.pref_key_date_csv8);

        t0.setText(d0);
        t1.setText(d1);
        t2.setText(d2);
        t3.setText(d3);
        t4.setText(d4);
        t5.setText(d5);
        t6.setText(d6);
    }

    private void initButtons() {
        final Button b0 = (Button) findViewById(R.id.btnExport0);
        final Button b1 = (Button) findViewById(R.id.btnExport1);
        final Button b2 = (Button) findViewById(R.id.btnExport2);
        final Button b3 = (Button) findViewById(R.id.btnExport3);
        final Button b4 = (Button) findViewById(R.id.btnExport4);
        final Button b5 = (Button) findViewById(R.id.btnExport5);
        final Button b6 = (Button) findViewById(R.id.btnExport6);
        final Button b7 = (Button) findViewById(R.id.btnExport7);
        final Button b8 = (Button) findViewById(R.id.btnExport8);

        b0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs on the UI thread and shows the returned folder-to-message map at once. The
                // label is stored only after the export returns.
                final LinkedHashMap<String, String> hm0 = NodeExporter.exportFolderTree(StoragePaths.qrCodeFolder, NodeExporter.makeCsvFileName("书签二维码"), true);
                showResult(hm0);
                PreferenceUtils.putString(R.string.pref_key_date_csv0, NodeExporter.getExportTimeLabel());
                initDescriptions();
            }
        });

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LinkedHashMap<String, String> hm1 = NodeExporter.exportFolderTree(StoragePaths.shareImageFolder, NodeExporter.makeCsvFileName("图片分享"), true);
                showResult(hm1);
                PreferenceUtils.putString(R.string.pref_key_date_csv1, NodeExporter.getExportTimeLabel());
                initDescriptions();
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LinkedHashMap<String, String> hm2 = NodeExporter.exportFolderTree(StoragePaths.smsFolder, NodeExporter.makeCsvFileName("短信"), true);
                showResult(hm2);
                PreferenceUtils.putString(R.string.pref_key_date_csv2, NodeExporter.getExportTimeLabel());
                initDescriptions();
            }
        });

        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The returned message is not used here, unlike in the all-in-one export; only the
                // time label is refreshed.
                NodeExporter.exportStorageNodes(true);
                PreferenceUtils.putString(R.string.pref_key_date_csv3, NodeExporter.getExportTimeLabel());
                initDescriptions();
            }
        });

        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Date currentTime = new Date();
                // These checks run on the UI thread, as do the flag and time updates below, so two
                // taps cannot both pass them.
                if (csvLoading) {
                    DialogHelper.showToast("前次常效节点读取中，请耐心等待");
                    return;
                }
                // With cacheTimeMs 600000 and a last start at 1000000, a tap at 1500000 gives
                // 500000, which is within the window, so it is refused; a tap at 1600001 passes.
                if (lastCsvExportTime != 0 && currentTime.getTime() - lastCsvExportTime <= cacheTimeMs) {
                    DialogHelper.showToast("请10分钟后再重新请求常效节点");
                    return;
                }
                // Set before the thread starts so that a tap during the job hits the csvLoading
                // check. It is cleared only in the UI callback.
                setCsvLoading(true);
                lastCsvExportTime = currentTime.getTime();

                new Thread(() -> {
                    // Runs off the UI thread. The preference write follows on the worker, and
                    // views are touched only inside runOnUiThread.
                    final String msg = NodeExporter.exportPermanentNodes(false);

                    PreferenceUtils.putString(R.string.pref_key_date_csv4, NodeExporter.getExportTimeLabel());

                    runOnUiThread(() -> {
                        initDescriptions();
                        setCsvLoading(false);
                        DialogHelper.showToast(msg);
                    });
                }).start();
            }
        });

        b5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker();
            }
        });

        b6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects each part's message keyed by folder. LinkedHashMap keeps insertion
                // order, which is the order showResult lists them in, and a repeated key keeps its
                // first position with the later value.
                final LinkedHashMap<String, String> hmAll = new LinkedHashMap<String, String>();
                final String msg, msg3;

                // The three folder exports, storage nodes and bookmarks run in turn on the UI
                // thread before either background job starts.
                final LinkedHashMap<String, String> hm0 = NodeExporter.exportFolderTree(StoragePaths.qrCodeFolder, NodeExporter.makeCsvFileName("书签二维码"), false);
                PreferenceUtils.putString(R.string.pref_key_date_csv0, NodeExporter.getExportTimeLabel());
                hmAll.putAll(hm0);

                final LinkedHashMap<String, String> hm1 = NodeExporter.exportFolderTree(StoragePaths.shareImageFolder, NodeExporter.makeCsvFileName("图片分享"), false);
                PreferenceUtils.putString(R.string.pref_key_date_csv1, NodeExporter.getExportTimeLabel());
                hmAll.putAll(hm1);

                final LinkedHashMap<String, String> hm2 = NodeExporter.exportFolderTree(StoragePaths.smsFolder, NodeExporter.makeCsvFileName("短信"), false);
                PreferenceUtils.putString(R.string.pref_key_date_csv2, NodeExporter.getExportTimeLabel());
                hmAll.putAll(hm2);

                msg3 = NodeExporter.exportStorageNodes(false);
                PreferenceUtils.putString(R.string.pref_key_date_csv3, NodeExporter.getExportTimeLabel());
                hmAll.put(StoragePaths.storageNodeFolder, msg3);

                msg = NodeExporter.exportBookmarks(false);
                PreferenceUtils.putString(R.string.pref_key_date_csv7, NodeExporter.getExportTimeLabel());
                hmAll.put(StoragePaths.bookmarkFolder, msg);

                // One timestamp serves the node and video checks and the stored start times, so
                // videoStarts agrees with the video checks further down.
                final Date currentTime = new Date();
                // Whether this tap starts a video job (the checks below, taken now): the node
                // job's end waits for that one's result, not for a video job started elsewhere.
                final boolean videoStarts = !videoLoading && (lastVideoListTime == 0 || currentTime.getTime() - lastVideoListTime > cacheTimeMs);
                // Each branch below puts a normalNodeFolder entry, except the one that starts a
                // job, whose entry arrives later. The video part relies on this key to know
                // whether the list was already shown.
                if (csvLoading) {
                    hmAll.put(StoragePaths.normalNodeFolder, "前次常效节点读取中，请耐心等待");
                    showResult(hmAll);
                } else {
                    if (lastCsvExportTime == 0 || currentTime.getTime() - lastCsvExportTime > cacheTimeMs) {
                        setCsvLoading(true);
                        lastCsvExportTime = currentTime.getTime();

                        new Thread(() -> {
                            final String msg4 = NodeExporter.exportPermanentNodes(false);

                            PreferenceUtils.putString(R.string.pref_key_date_csv4, NodeExporter.getExportTimeLabel());

                            runOnUiThread(() -> {
                                initDescriptions();
                                setCsvLoading(false);
                                hmAll.put(StoragePaths.normalNodeFolder, msg4);
                                // Whichever of this tap's node and video jobs finishes last shows
                                // the combined result: each shows it only once the other's result
                                // is in (a job started elsewhere is not waited for).
                                if (!videoStarts || hmAll.containsKey(StoragePaths.videoFolder)) {
                                    showResult(hmAll);
                                }
                            });
                        }).start();
                    } else {
                        hmAll.put(StoragePaths.normalNodeFolder, "请10分钟后再重新请求常效节点");
                        showResult(hmAll);
                    }
                }

                // These returns end the tap after the node part is already decided. A refused
                // video part gives only a toast, since videoStarts was false and the list shows
                // without it.
                if (videoLoading) {
                    DialogHelper.showToast("前次视频目录读取中，请耐心等待");
                    return;
                }
                if (lastVideoListTime != 0 && currentTime.getTime() - lastVideoListTime <= cacheTimeMs) {
                    DialogHelper.showToast("请10分钟后再重新请求视频目录");
                    return;
                }
                setVideoLoading(true);
                lastVideoListTime = currentTime.getTime();
                // The node part ended at this tap, so its list is shown already.
                final boolean listShown = hmAll.containsKey(StoragePaths.normalNodeFolder);

                new Thread(() -> {
                    final String msg5 = NodeExporter.exportVideoDirectory(false);

                    PreferenceUtils.putString(R.string.pref_key_date_csv8, NodeExporter.getExportTimeLabel());

                    runOnUiThread(() -> {
                        initDescriptions();
                        setVideoLoading(false);
                        hmAll.put(StoragePaths.videoFolder, msg5);
                        // In the third case the node job is still running, so nothing happens
                        // here: that job's callback sees the video key and shows the list.
                        if (listShown) {
                            DialogHelper.showToast(msg5);
                        } else if (hmAll.containsKey(StoragePaths.normalNodeFolder)) {
                            showResult(hmAll);
                        }
                    });
                }).start();
            }
        });

        b7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NodeExporter.exportBookmarks(true);
                PreferenceUtils.putString(R.string.pref_key_date_csv7, NodeExporter.getExportTimeLabel());
                initDescriptions();
            }
        });

        b8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Date currentTime = new Date();
                if (videoLoading) {
                    DialogHelper.showToast("前次视频目录读取中，请耐心等待");
                    return;
                }
                if (lastVideoListTime != 0 && currentTime.getTime() - lastVideoListTime <= cacheTimeMs) {
                    DialogHelper.showToast("请10分钟后再重新请求视频目录");
                    return;
                }
                setVideoLoading(true);
                lastVideoListTime = currentTime.getTime();

                new Thread(() -> {
                    final String msg = NodeExporter.exportVideoDirectory(false);

                    PreferenceUtils.putString(R.string.pref_key_date_csv8, NodeExporter.getExportTimeLabel());

                    runOnUiThread(() -> {
                        initDescriptions();
                        setVideoLoading(false);
                        DialogHelper.showToast(msg);
                    });
                }).start();
            }
        });
    }

    /**
     * Checked states are restored before the listeners are attached, so restoring them writes
     * nothing back. After that, each change is saved at once.
     */
    private void initToggles() {
        final ToggleButton recursiveToggle = (ToggleButton) findViewById(R.id.toggleButton1);
        final ToggleButton selfFolderToggle = (ToggleButton) findViewById(R.id.toggleButton2);

        boolean isRecursive = PreferenceUtils.getBoolean(R.string.pref_key_is_recursive_folder);
        recursiveToggle.setChecked(isRecursive);
        // The second toggle is shown only while recursion is on. Its saved value is kept, not
        // cleared, while it is hidden.
        if (isRecursive) {
            selfFolderToggle.setVisibility(View.VISIBLE);
        } else {
            selfFolderToggle.setVisibility(View.GONE);
        }

        boolean isSelfFolder = PreferenceUtils.getBoolean(R.string.pref_key_save_csv_in_self_folder);
        selfFolderToggle.setChecked(isSelfFolder);

        recursiveToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selfFolderToggle.setVisibility(View.VISIBLE);
                    PreferenceUtils.putBoolean(R.string.pref_key_is_recursive_folder, true);
                } else {
                    selfFolderToggle.setVisibility(View.GONE);
                    PreferenceUtils.putBoolean(R.string.pref_key_is_recursive_folder, false);
                }
            }
        });

        selfFolderToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    PreferenceUtils.putBoolean(R.string.pref_key_save_csv_in_self_folder, true);
                } else {
                    PreferenceUtils.putBoolean(R.string.pref_key_save_csv_in_self_folder, false);
                }
            }
        });
    }

    /**
     * One spinner covers both background jobs and stays visible while either flag is set.
     */
    private void updateLoadingIndicator() {
        final boolean active = csvLoading || videoLoading;

        final ProgressBar loading = (ProgressBar) findViewById(R.id.loading);
        if (active) {
            loading.setVisibility(View.VISIBLE);
        } else {
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * Flag changes go through these setters so the spinner always follows them.
     */
    private void setCsvLoading(final boolean value) {
        csvLoading = value;
        updateLoadingIndicator();
    }

    private void setVideoLoading(final boolean value) {
        videoLoading = value;
        updateLoadingIndicator();
    }

    /**
     * Keys only set the order; the values are joined, each followed by "\r\n\n".
     */
    public void showResult(final LinkedHashMap<String, String> hmAll) {
        String shortText = "";
        String longText = "";
        boolean hasOne = false;

        int count = 0;
        for (Map.Entry<String, String> entry : hmAll.entrySet()) {
            longText = longText + entry.getValue() + "\r\n\n";
            count++;
        }

        // hasOne (a short toast) holds for one entry; more go to a long toast when the screen is
        // gone (rotated or left while a job ran), as a dialog needs a live window.
        if (count <= 1) {
            hasOne = true;
        }

        // An empty map builds no text, so nothing is shown. Any entry, even one with an empty
        // message, adds the separator and makes the text non-empty.
        if (!longText.isEmpty()) {
            if (count == 1 || isFinishing() || isDestroyed()) {
                shortText = longText;
                DialogHelper.showToast(shortText, hasOne);
            } else {
                DialogHelper.showDialog(ExportActivity.this, "提示", longText);
            }
        }
    }

    /**
     * Opens a multi-select directory picker at the save path. Request code 9 is matched in
     * onActivityResult.
     */
    private void openFilePicker() {
        final ImagePickerBuilder b = new ImagePickerBuilder();
        b.setShowHidden(true);
        b.setPickerMode(ImagePickerBuilder.PickerMode.DIRECTORIES);
        b.setMultiSelect(true);
        b.setShowFiles(true);
        b.setStartPath(SaveStorage.getSavePath());
        b.setAllowCreateFolder(true);
        b.setShowSystemFiles(false);
        b.launch(this, 9);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result or an empty selection exports nothing. With several folders picked, only
        // the first name is used, appended directly to the picked path.
        if (requestCode == 9) {
            final ExFilePickerResult result = ExFilePickerResult.getFromIntent(data);
            if (result != null) {
                final int count = result.getCount();
                if (count > 0) {
                    final String folderName = result.getNames().get(0);
                    // The export runs on the UI thread and its map is shown at once. No time label
                    // is stored for picked folders.
                    final LinkedHashMap<String, String> hmPickerFolder = NodeExporter.exportFolderTree(result.getPath()+folderName, NodeExporter.makeCsvFileName(folderName), true);
                    showResult(hmPickerFolder);
                }
            }
        }
    }
}
