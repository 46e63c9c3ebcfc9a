/*
 * Lists the files of one storage folder, chosen in a spinner, and lets the user tick rows to
 * delete them or wipe the whole list after a confirm dialog. The spinner's position indexes two
 * parallel lists in AppSettings: savingPathNames for the label and savingPathValues for the folder
 * path, so the same index must mean the same source in both. Names in smsFiles carry no extension,
 * and every delete rebuilds the path as folder plus name plus ".txt". Row ticks live in the
 * ListView by position, and the select-all box is kept in step with them through the
 * ignoreCheckEvents flag.
 */
package org.syvitix.szzdogate.Activity;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.syvitix.szzdogate.R;

import unnamed.AppSettings;
import unnamed.DialogHelper;
import unnamed.PreferenceUtils;
import unnamed.SaveStorage;

public class ManagerSmsActivity extends AppCompatActivity {
    Toolbar toolbar;
    ActionBar actionBar;

    Spinner spinner;
    ListView smsListView;
    CheckBox selectAllCheckBox;
    Button refreshButton;
    Button clearButton;
    Button deleteButton;
    Button quitButton;

    ArrayAdapter<String> sourceAdapter;
    ArrayAdapter<String> smsAdapter;

    /**
     * Backing list of smsAdapter, holding file names as listed by SaveStorage; refreshSmsList, the
     * clear handler and deleteCheckedSms change it in place and then notify the adapter.
     */
    List<String> smsFiles = new ArrayList<>();
    /**
     * Set while onItemClick moves the select-all box to match the rows, so that this programmatic
     * change does not tick or untick every row.
     */
    boolean ignoreCheckEvents;
    /**
     * Source name restored from preferences; it is only used to pick the initial spinner position.
     */
    String selectedSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_sms);

        initToolbar();
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Status bar colouring needs Lollipop; from Marshmallow the colour is resolved against the
        // current theme, and below Lollipop the bar keeps its default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor (getResources().getColor(R.color.colorPrimary, getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor (getResources().getColor(R.color.colorPrimary));
        }
    }

    private void initViews() {
        spinner = (Spinner) findViewById(R.id.spnApp);
        smsListView = (ListView) findViewById(R.id.lvSmsFile);
        selectAllCheckBox = (CheckBox) findViewById(R.id.cbSelectAll);
        refreshButton =(Button) findViewById(R.id.btnRefresh);
        deleteButton =(Button) findViewById(R.id.btnDelete);
        clearButton =(Button) findViewById(R.id.btnClear);
        quitButton =(Button) findViewById(R.id.btnQuit);

        // The adapter shows savingPathNames, so spinner position i matches savingPathValues.get(i)
        // in every later path lookup.
        sourceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, AppSettings.savingPathNames);
        sourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(sourceAdapter);

        // Only the view is hidden; the spinner still supplies the selected position for every path
        // lookup.
        if (!SaveStorage.hasSaveFile()) {
            spinner.setVisibility(View.GONE);
        }

        // simple_list_item_multiple_choice gives each row a check mark, and CHOICE_MODE_MULTIPLE
        // makes the ListView record ticks per row position.
        smsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, smsFiles);
        smsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        smsListView.setAdapter(smsAdapter);

        // The source is stored by name, not index; a blank or no longer listed name leaves the
        // spinner at its default position.
        selectedSource = PreferenceUtils.getStringByKey("PrefSmsSource", "").trim();
        if (!selectedSource.isEmpty() && AppSettings.savingPathNames.contains(selectedSource)) {
            spinner.setSelection(AppSettings.savingPathNames.indexOf(selectedSource));
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Each selection reloads the list and saves the chosen name under the same key
                // read above.
                refreshSmsList();
                AppSettings.putStringPref("PrefSmsSource", AppSettings.savingPathNames.get(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (ignoreCheckEvents) {
                    return;
                }
                // Applies the box's new state to every current row; with an empty list the loop
                // does nothing.
                for (int i = 0; i < smsFiles.size(); i++) {
                    smsListView.setItemChecked(i, b);
                }
            }
        });

        smsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ignoreCheckEvents = true;
                // Example: three files with rows 0 and 2 ticked gives false, so the box is
                // unticked without touching the rows.
                boolean allChecked = isAllChecked();
                selectAllCheckBox.setChecked(allChecked);
                ignoreCheckEvents = false;
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshSmsList();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing listed, the dialog is skipped and only a toast is shown.
                if (smsFiles.size() == 0) {
                    DialogHelper.showToast("当前列表为空！");
                    return;
                }

                DialogHelper.showDialog(ManagerSmsActivity.this, "提示", "真的要清空所有文件吗？",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int arg1) {
                            // The folder is read when the user confirms, from whatever source the
                            // spinner holds at that moment.
                            int sourceIndex = spinner.getSelectedItemPosition();
                            String smsPath = AppSettings.savingPathValues.get(sourceIndex);
                            // Deletes by the listed names, not by ticks, so every file shown is
                            // removed.
                            for (String sms : smsFiles) {
                                SaveStorage.deleteFile (smsPath + sms + ".txt");
                            }
                            smsFiles.clear();
                            smsAdapter.notifyDataSetChanged();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int arg1) {
                        }
                    }
                );
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getCheckedSms is built here only to count the ticks; deleteCheckedSms reads the
                // positions again itself.
                if (getCheckedSms().size() == 0) {
                    DialogHelper.showToast("还没有选定文件！");
                    return;
                }
                DialogHelper.showDialog(ManagerSmsActivity.this, "提示", "真的要删除所选的文件吗？",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int arg1) {
                                deleteCheckedSms();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int arg1) {
                            }
                        }
                );
            }
        });

        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Loads the first list for the current spinner position once all views and listeners are
        // set up.
        refreshSmsList();
    }

    /**
     * Reloads smsFiles from the folder of the selected source; if that path is not a directory, a
     * toast is shown and the old list and ticks stay as they were.
     */
    private void refreshSmsList() {
        int sourceIndex = spinner.getSelectedItemPosition();
        String smsPath = AppSettings.savingPathValues.get(sourceIndex);
        if (!SaveStorage.isDirectory(smsPath)) {
            DialogHelper.showToast("此程序没有安装！");
            return;
        }

        smsFiles.clear();
        // The ticks are positions in the old list: a new list starts with none ticked.
        smsListView.clearChoices();
        // smsFiles is already empty here, so the select-all listener this call may trigger loops
        // over no rows.
        selectAllCheckBox.setChecked(false);
        smsFiles.addAll(SaveStorage.listFileNames(smsPath, 0));
        smsAdapter.notifyDataSetChanged();

        if (smsFiles.size() == 0) {
            DialogHelper.showToast("没有查找到文件！");
        }
        else {
        	DialogHelper.showToast("找到" + Integer.toString(smsFiles.size()) + "个文件！");
        }
    }

    /**
     * True only when every listed row is ticked; an empty list counts as not all checked, so the
     * select-all box ends up cleared.
     */
    private boolean isAllChecked() {
        if (smsFiles.size() == 0)
            return false;

        // The array can hold entries whose value is false for rows that were unticked, so true
        // values are counted rather than using its size.
        SparseBooleanArray check = smsListView.getCheckedItemPositions();
        int myCount = 0;
        for (int i = 0; i < check.size(); i++)
            if (check.valueAt(i))
                ++myCount;
        return (myCount == smsFiles.size());
    }

    /**
     * Maps each ticked position to its file name, in ascending position order because the array
     * keeps its keys sorted.
     */
    private List<String> getCheckedSms(){
        List<String> items = new ArrayList<>();
        SparseBooleanArray check = smsListView.getCheckedItemPositions();
        for (int i = 0; i < check.size(); i++) {
            if (check.valueAt(i)) {
                items.add(smsFiles.get(check.keyAt(i)));
            }
        }
        return items;
    }

    /**
     * Deletes the file behind each ticked row and removes that row from the list.
     */
    private void deleteCheckedSms() {
        int sourceIndex = spinner.getSelectedItemPosition();
        String smsPath = AppSettings.savingPathValues.get(sourceIndex);
        SparseBooleanArray check = smsListView.getCheckedItemPositions();
        // Walks the ticked positions from highest to lowest so that removing one entry from
        // smsFiles never shifts a position still to be handled. Example: with files a, b, c, d and
        // rows 1 and 3 ticked, d is removed first and then b, leaving a and c; going upward,
        // removing b first would leave index 3 out of range.
        for (int i = check.size()-1; i >= 0; --i) {
            if (check.valueAt(i)) {
                int key = check.keyAt(i);
                SaveStorage.deleteFile (smsPath + smsFiles.get(key) + ".txt");
                // The tick is cleared before the entry is removed, so the row that shifts down
                // into this position is not shown ticked.
                smsListView.setItemChecked(key, false);
                smsFiles.remove(key);
            }
        }
        // A single notify after the loop redraws the list with all removals applied.
        smsAdapter.notifyDataSetChanged();
    }
}
