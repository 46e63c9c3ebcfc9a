/*
 * An Android screen that lets the user compose text, insert prepared entries into it, and save it
 * as a prefixed .txt file in a chosen folder. onCreate reads a type number and an initial text
 * from the launching Intent, picks a file-name prefix from the type, then builds the toolbar and
 * wires the views. The two spinners and the Save button share selection indexes with the parallel
 * lists AppSettings.savingPathNames and AppSettings.savingPathValues. Choosing a folder checks
 * that it exists, stores its name under the key "LinkSavingPath", and reloads the list of "szzd_"
 * files found there.
 */
package org.syvitix.szzdogate.Activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.syvitix.szzdogate.R;

import unnamed.SaveStorage;
import unnamed.AppSettings;
import unnamed.DateFormatUtils;
import unnamed.StorageConfig;
import unnamed.ListUtils;
import unnamed.PreferenceUtils;
import unnamed.DialogHelper;

public class CompileLinkActivity extends AppCompatActivity {

    Toolbar toolbar;
    ActionBar actionBar;
    /**
     * 编译类型
     */
    int qcodeType = 0;

    /**
     * 接受到的原地址
     */
    String qcodeLink;

    /**
     * 文件名编辑
     */
    EditText fileNameEdit;

    /**
     * 编译内容
     */
    EditText contentEdit;

    /**
     * 插入选定的内容
     */
    Button insertButton;

    /**
     * 清空编译内容
     */
    Button clearButton;

    /**
     * 保存当前编译的内容
     */
    Button saveButton;

    /**
     * 退出页面
     */
    Button quitButton;

    /**
     * 需要填充到编译内容中的列表
     */
    Spinner insertSpinner;

    /**
     * 储存位置列表spinner
     */
    Spinner savingPathSpinner;

    /**
     * 保存的路径列表适配器
     */
    ArrayAdapter savingPathAdapter;

    /**
     * 插入内容列表适配器
     */
    ArrayAdapter insertAdapter;

    /**
     * 默认文件名前缀
     */
    String filePrefix = "szzd_";

    /**
     * 用户选择的路径
     */
    String savingPath = "";

    /**
     * 已加载内容标记
     */
    boolean loaded = false;

    /**
     * 供插入内容选择的字段
     */
    List<String> insertItems = new ArrayList<>();

    /**
     * 已生成的内容
     */
    List<String> linkList = new ArrayList<>();

    /**
     * 初始化UI，读取传入的编译类型和内容
     *
     * @param savedInstanceState the state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras must be read before initFilePrefix and initViews, because the prefix depends
        // on qcodeType and the content box is filled from qcodeLink.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compile_link);
        if (getIntent() != null && getIntent().getExtras() != null) {
            // getInt returns 0 if the "QcodeType" key is missing.
            qcodeType = getIntent().getExtras().getInt("QcodeType");
            qcodeLink = getIntent().getExtras().getString("QcodeLink");
        }
        initFilePrefix();
        initToolbar();
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_compile_link, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow, enabled in initToolbar, closes the screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.action_manage_sms) {
            startActivity(new Intent(this, ManagerSmsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initFilePrefix() {
        // Types 0 and 1 share a prefix, and every prefix begins with "szzd_", so saved files pass
        // the filter in loadLinks.
        switch (qcodeType) {
            case 0:
                filePrefix = "szzd_本程序_";
                break;
            case 1:
                filePrefix = "szzd_本程序_";
                break;
            case 2:
                filePrefix = "szzd_动态网_";
                break;
            case 3:
                filePrefix = "szzd_无界网_";
                break;
            case 4:
                filePrefix = "szzd_三退(网门)_";
                break;
            case 5:
                filePrefix = "szzd_三退(神州正道)_";
                break;
            case 6:
                filePrefix = "szzd_网门_";
                break;
            case 7:
                filePrefix = "szzd__";
                break;
            default:
                break;
        }
    }

    private void initToolbar() {
        // 设置toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // 设置toolbar左侧的返回键
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // 适配Android M&L的状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary, getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    private void initViews() {
        fileNameEdit = (EditText) findViewById(R.id.edtFileName);
        contentEdit = (EditText) findViewById(R.id.edtContent);
        savingPathSpinner = (Spinner) findViewById(R.id.spnSavingPath);
        insertSpinner = (Spinner) findViewById(R.id.spnContentTobeInserted);
        insertButton = (Button) findViewById(R.id.btnInsert);
        clearButton = (Button) findViewById(R.id.btnClearContent);
        saveButton = (Button) findViewById(R.id.btnSave);
        quitButton = (Button) findViewById(R.id.btnQuit);

        if (!SaveStorage.hasSaveFile()) {
            savingPathSpinner.setVisibility(View.GONE);
        }
        // The spinner positions line up with AppSettings.savingPathValues, so one selected index
        // is used to read both the display name and the folder path.
        savingPathAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                AppSettings.savingPathNames);
        savingPathAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        savingPathSpinner.setAdapter(savingPathAdapter);

        // 列表中的首个插入内容不可用
        insertItems.add(String.format(Locale.getDefault(), "共有%d条内容可插入", StorageConfig.loadedEntries.size()));
        insertItems.addAll(StorageConfig.loadedEntries);
        insertAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                insertItems);
        insertAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        insertSpinner.setAdapter(insertAdapter);
        // 载入记录的路径
        savingPath = PreferenceUtils.getStringByKey("LinkSavingPath", "").trim();
        if (!savingPath.isEmpty() && AppSettings.savingPathNames.contains(savingPath)) {
            int savedPosition = AppSettings.savingPathNames.indexOf(savingPath);
            savingPathSpinner.setSelection(savedPosition);
        }
        // 载入给定的内容
        if (qcodeLink != null && !qcodeLink.isEmpty()) {
            contentEdit.setText(qcodeLink);
        }
        // 设置默认配置的刷新
        savingPathSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 首先检测路径是否存在
                if (!SaveStorage.isDirectory(AppSettings.savingPathValues.get(position))) {
                    DialogHelper.showToast("“" + AppSettings.savingPathNames.get(position) + "”不存在，可能没有安装对应的程序。");
                    savingPathSpinner.setSelection(0);
                    return;
                }
                AppSettings.putStringPref("LinkSavingPath", AppSettings.savingPathNames.get(position));
                onSavingPathSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        insertSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking an entry inserts it right away at the cursor; the header at position 0
                // is skipped.
                if (position == 0) return;
                int cursorPos = contentEdit.getSelectionStart();
                contentEdit.getText().insert(cursorPos, insertItems.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        insertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertSelectedContent();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentEdit.setText("");
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the trimmed text is tested for emptiness, but the untrimmed text is what
                // gets written below.
                String content = contentEdit.getText().toString().trim();
                if (content.isEmpty()) {
                    Toast.makeText(CompileLinkActivity.this, "要保存的文本内容是空的，请输入！", Toast.LENGTH_LONG).show();
                    return;
                }
                String fileName = fileNameEdit.getText().toString().trim();
                if (fileName.isEmpty()) {
                    // A blank name is replaced by a timestamp, and the toast shows the full name
                    // the file will get.
                    fileName = DateFormatUtils.currentTimestamp();
                    Toast.makeText(CompileLinkActivity.this,
                            "使用随机生成的文件名：\n"
                                    + filePrefix + fileName + ".txt！",
                            Toast.LENGTH_LONG).show();
                }
                // The prefix is always added, so with type 7 and the name "abc" the file becomes
                // "szzd__abc.txt" inside the selected folder's path.
                fileName = filePrefix + fileName;
                int selectedPathIndex = savingPathSpinner.getSelectedItemPosition();
                savingPath = AppSettings.savingPathNames.get(selectedPathIndex);
                PreferenceUtils.putStringByKey("LinkSavingPath", savingPath);
                String fullPathFileName = AppSettings.savingPathValues.get(selectedPathIndex) + fileName + ".txt";
                // If this call fails, the method stops after a toast and writeText is never
                // called.
                boolean result = SaveStorage.createDirectory(fullPathFileName);
                if (!result) {
                    DialogHelper.showToast("创建文件[" + fullPathFileName + "]失败！");
                    return;
                }
                result = SaveStorage.writeText(fullPathFileName, contentEdit.getText().toString());
                // A single toast reports the boolean result of writeText.
                DialogHelper.showToast("保存" + (result ? "成功" : "失败") + "！");
            }
        });

        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Inserts the entry currently shown in the spinner a second time; unlike the spinner listener,
     * it warns when the header is selected instead of silently ignoring it.
     */
    private void insertSelectedContent() {
        int selPos = insertSpinner.getSelectedItemPosition();
        if (selPos == 0) {
            DialogHelper.showToast("请选择有效的插入内容！");
            return;
        }
        int cursorPos = contentEdit.getSelectionStart();
        contentEdit.getText().insert(cursorPos, insertItems.get(selPos));
    }


    private void loadLinks(String filePath) {
        // Replaces the whole list on each call, so names from a previously chosen folder never
        // carry over.
        linkList = SaveStorage.listFileNames(filePath, 0);
        if (ListUtils.isEmpty(linkList)) return;
        // 只保留以“szzd_”开头的文件
        for (int i = linkList.size() - 1; i >= 0; i--) {
            // Only files whose names begin with "szzd_" are kept, which matches the prefixes that
            // initFilePrefix assigns.
            if (!linkList.get(i).startsWith("szzd_")) {
                linkList.remove(i);
            }
        }
    }

    /**
     * 选定保存路径后，载入该路径下已生成的内容
     *
     * @param position the position
     */
    private void onSavingPathSelected(int position) {
        // Skips the file listing while the activity is finishing, since a spinner callback can
        // still arrive during teardown.
        if (isClosing()) return;
        loadLinks(AppSettings.savingPathValues.get(position));
        if (ListUtils.isEmpty(linkList)) return;
    }

    private boolean isClosing() {
        // Delegates to Activity.isFinishing, which is true once finish() has been called.
        return isFinishing();
    }
}
