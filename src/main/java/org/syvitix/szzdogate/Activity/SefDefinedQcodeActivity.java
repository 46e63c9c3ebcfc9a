/*
 * Screen with nine info buttons and nine images, which lets the user pick a storage folder through
 * the system document-tree picker and records it. The picker returns on request code 0; storage
 * permissions are then checked, and the chosen tree URI is persisted and turned into a filesystem
 * path and a document URI prefix, stored in AppSettings and DocumentFileStore. Permission requests
 * use code 5 and come back in onRequestPermissionsResult. A denial leads to showPermissionDialog,
 * which opens the app's system settings with code 4. Returning from settings re-checks the
 * permissions.
 */
package org.syvitix.szzdogate.Activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

import org.syvitix.szzdogate.R;

import unnamed.AppConstants;
import unnamed.AppSettings;
import unnamed.DocumentFileStore;
import unnamed.StorageVolumes;
import unnamed.DialogHelper;

public class SefDefinedQcodeActivity extends AppCompatActivity {


    Button buttonQcInfo1;
    Button buttonQcInfo2;
    Button buttonQcInfo3;
    Button buttonQcInfo4;
    Button buttonQcInfo5;
    Button buttonQcInfo6;
    Button buttonQcInfo7;
    Button buttonQcInfo8;
    Button buttonQcInfo9;

    Button changeButton;
    Button exitButton;

    ImageView imageQc1;
    ImageView imageQc2;
    ImageView imageQc3;
    ImageView imageQc4;
    ImageView imageQc5;
    ImageView imageQc6;
    ImageView imageQc7;
    ImageView imageQc8;
    ImageView imageQc9;

    /**
     * Filled in by saveTreeUri after a folder is picked; they stay null until then.
     */
    public String rootPath;
    public String treeRootUri;
    public String documentUri;

    private final String tag = "SefDefinedQcodeActivity";
    private WeakReference<SefDefinedQcodeActivity> selfRef = new WeakReference<>(this);
    boolean canContinueSetting = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sef_defined_qcode);
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Runs for every picker outcome, cancelled or not. Permissions are checked first, and
            // handleDirectoryResult then returns early unless the result is RESULT_OK.
            case 0:
                checkPermissions(AppConstants.storagePermissionsAlt);
                handleDirectoryResult(resultCode, data);
                break;
            // Return from the app settings screen opened by openAppSettings: permissions are
            // checked again, and the dialog is shown again while any is still missing.
            case 4:
                if (hasMissingPermission(AppConstants.storagePermissionsAlt))
                    showPermissionDialog();
                else
                    onPermissionsGranted();
                break;
            default:
        }
    }

    private void initViews() {
        buttonQcInfo1 = findViewById(R.id.btnQcInfo1);
        buttonQcInfo2 = findViewById(R.id.btnQcInfo2);
        buttonQcInfo3 = findViewById(R.id.btnQcInfo3);
        buttonQcInfo4 = findViewById(R.id.btnQcInfo4);
        buttonQcInfo5 = findViewById(R.id.btnQcInfo5);
        buttonQcInfo6 = findViewById(R.id.btnQcInfo6);
        buttonQcInfo7 = findViewById(R.id.btnQcInfo7);
        buttonQcInfo8 = findViewById(R.id.btnQcInfo8);
        buttonQcInfo9 = findViewById(R.id.btnQcInfo9);

        changeButton = findViewById(R.id.btnChange);
        exitButton = findViewById(R.id.btnExit);
        // Request code 0 routes the picked folder back through onActivityResult to
        // handleDirectoryResult.
        changeButton.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 0));
        exitButton.setOnClickListener(v -> finish());

        imageQc1 = findViewById(R.id.ivQc1);
        imageQc2 = findViewById(R.id.ivQc2);
        imageQc3 = findViewById(R.id.ivQc3);
        imageQc4 = findViewById(R.id.ivQc4);
        imageQc5 = findViewById(R.id.ivQc5);
        imageQc6 = findViewById(R.id.ivQc6);
        imageQc7 = findViewById(R.id.ivQc7);
        imageQc8 = findViewById(R.id.ivQc8);
        imageQc9 = findViewById(R.id.ivQc9);

        buttonQcInfo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean failed = false;

        // Only code 5, the code used by askPermissions, is handled; other codes go straight to the
        // superclass.
        switch (requestCode) {
            case 5:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    for (int index = 0; index < permissions.length; index++) {
                        String permission = permissions[index];
                        // Stops at the first denied permission, so at most one dialog or toast is
                        // shown per request.
                        if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                            failed = true;
                            // When the rationale check is false for a denied permission, the
                            // system will not prompt again, so only the settings screen can grant
                            // it; otherwise a toast is shown and nothing more is asked.
                            if (!shouldShowRequestPermissionRationale(permission))
                                showPermissionDialog();
                            else
                                DialogHelper.showToast("获取权限失败，截屏、保存管理短信等一些功能将不能使用");
                            break;
                        }
                    }
                    // Only reached with every permission granted
                    if (!failed) {
                        onPermissionsGranted();
                    }
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void checkPermissions(String... permissions) {
        // Below API 23, permissions are granted at install time, so this goes straight to
        // onPermissionsGranted, the same path taken when nothing is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && hasMissingPermission(permissions))
            askPermissions(permissions);
        else {
            onPermissionsGranted();
        }
    }

    public boolean hasMissingPermission(String... permissions) {
        for (String permission : permissions) {
            if (isPermissionMissing(permission)) return true;
        }
        return false;
    }

    public boolean isPermissionMissing(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * The code 5 here must match the case in onRequestPermissionsResult.
     */
    public void askPermissions(String... permissions) {
        ActivityCompat.requestPermissions(this, permissions, 5);
    }

    public void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        // Code 4 makes the return from settings land in onActivityResult's re-check.
        startActivityForResult(intent, 4);
    }

    private void onPermissionsGranted() {
    }

    private void showPermissionDialog() {
        new AlertDialog.Builder(this)
                .setMessage("你需要启动所有权限才能正常使用程序！")
                .setPositiveButton(this.canContinueSetting ? "继续设置权限" : "前往设置", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings();
                    }
                })
                .setNegativeButton("退出程序", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored "PrefRefreshDataTime" is reset to 0 before the activity
                        // closes.
                        AppSettings.putLong("PrefRefreshDataTime", 0L);
                        finish();
                    }
                })
                .create()
                .show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleDirectoryResult(int resultCode, Intent data) {
        if (resultCode != RESULT_OK) return;
        Uri treeUri = data.getData();
        // Taking persistable read and write access keeps the tree URI usable after the app
        // restarts, which is why the URI is saved below.
        getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        saveTreeUri(treeUri);
    }

    private String resolvePath(String path) {
        // Tree paths carry a volume id and a relative path separated by a colon, e.g.
        // "/tree/primary:DCIM/QC" gives "DCIM/QC", so the result is removablePath + "/DCIM/QC".
        // "/tree/primary:" gives removablePath alone. A path with no colon returns "" and leaves
        // rootPath unchanged.
        int loc = path.lastIndexOf(":");
        if (loc == -1) return "";
        String remainingPath = path.substring(loc + 1);
        rootPath = remainingPath.isEmpty() ? StorageVolumes.removablePath : StorageVolumes.removablePath + File.separator + remainingPath;
        return rootPath;
    }

    private void saveTreeUri(Uri treeUri) {
        treeRootUri = treeUri.toString().trim();
        AppSettings.putString(R.string.preference_tree_root, treeRootUri);
        DocumentFileStore.treeUri = treeRootUri;
        // getPath() is decoded, so the encoded "%3A" in the URI string appears here as ':', which
        // resolvePath relies on.
        rootPath = resolvePath(treeUri.getPath());
        AppSettings.setSavePath(rootPath);
        if (treeRootUri == null || treeRootUri.isEmpty()) return;
        // The last segment of the tree URI is the encoded document id. For
        // ".../tree/primary%3ADCIM", the suffix is "/primary%3ADCIM" and the prefix becomes
        // ".../tree/primary%3ADCIM/document/primary%3ADCIM", the document URI of the tree root.
        documentUri = treeRootUri.substring(treeRootUri.lastIndexOf("/"));
        documentUri = treeRootUri.concat("/document").concat(documentUri);
        DocumentFileStore.uriPrefix = documentUri;
    }
}
