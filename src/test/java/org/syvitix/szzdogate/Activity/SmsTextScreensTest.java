/*
 * Tests the SMS text screens reached from MainActivity. The compose screen inserts a snippet
 * chosen in a spinner at the cursor, saves the text to a file under the save path and clears it.
 * The manager screen lists, deletes, selects and clears the saved files. The files are real ones
 * in Robolectric's file system, so each count depends on what earlier steps wrote.
 */
package org.syvitix.szzdogate.Activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.syvitix.szzdogate.R;
import unnamed.StorageConfig;
import unnamed.SaveStorage;

@RunWith(RobolectricTestRunner.class)
public class SmsTextScreensTest {
    /**
     * Clicks the given MainActivity button and returns the intent it started, for the caller to
     * build the target screen from.
     */
    private static Intent fromMain(int button) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void composeInsertSaveClearAndManage() throws Exception {
        // The snippet is added to the static list before the compose screen is built; the test
        // then picks it at spinner position 1.
        StorageConfig.loadedEntries.add("【片段】");
        CompileLinkActivity compile = Robolectric.buildActivity(CompileLinkActivity.class, fromMain(R.id.btnCompileSms)).setup().get();
        ShadowLooper.idleMainLooper();
        EditText content = compile.findViewById(R.id.edtContent);
        content.setText("三退保平安");
        // The cursor is put at the end so the inserted snippet follows the text.
        content.setSelection(content.length());
        ((Spinner) compile.findViewById(R.id.spnContentTobeInserted)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertTrue(content.getText().toString().startsWith("三退保平安【片段】"));
        // The text is reset to exactly the text plus the snippet, so the content of the saved file
        // is known.
        content.setText("三退保平安【片段】");
        ((EditText) compile.findViewById(R.id.edtFileName)).setText("测试");
        compile.findViewById(R.id.btnSave).performClick();
        // The saved file is named szzd_本程序_ plus the typed name plus .txt, in the 短信 folder under
        // the save path.
        File folder = new File(SaveStorage.getSavePath(), "szzdogate/短信");
        assertEquals("三退保平安【片段】", new String(Files.readAllBytes(new File(folder, "szzd_本程序_测试.txt").toPath()), "UTF-8").trim());
        compile.findViewById(R.id.btnClearContent).performClick();
        assertEquals("", content.getText().toString());
        shadowOf(compile).clickMenuItem(R.id.action_manage_sms);
        assertEquals(ManagerSmsActivity.class.getName(), shadowOf(compile).getNextStartedActivity().getComponent().getClassName());

        // With two more files in the folder, the manager lists three.
        Files.write(new File(folder, "b.txt").toPath(), "短信内容 B".getBytes("UTF-8"));
        Files.write(new File(folder, "c.txt").toPath(), "短信内容 C".getBytes("UTF-8"));
        ManagerSmsActivity manager = Robolectric.buildActivity(ManagerSmsActivity.class, fromMain(R.id.btnManageSms)).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = manager.findViewById(R.id.lvSmsFile);
        assertEquals(3, list.getAdapter().getCount());
        // Row 1 is ticked, and delete removes one list row and one file after the dialog is
        // confirmed.
        list.setItemChecked(1, true);
        manager.findViewById(R.id.btnDelete).performClick();
        WebActivityTest.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, folder.list().length);

        ((CheckBox) manager.findViewById(R.id.cbSelectAll)).setChecked(true);
        assertEquals(2, list.getCheckedItemCount());
        Files.write(new File(folder, "d.txt").toPath(), "短信内容 D".getBytes("UTF-8"));
        manager.findViewById(R.id.btnRefresh).performClick();
        assertEquals(3, list.getAdapter().getCount());
        // the ticks were on rows of the old list: nothing of the new one is selected for deleting
        assertFalse(((CheckBox) manager.findViewById(R.id.cbSelectAll)).isChecked());
        // With nothing ticked, delete only shows a toast.
        manager.findViewById(R.id.btnDelete).performClick();
        assertEquals("还没有选定文件！", ShadowToast.getTextOfLatestToast());
        // Clear removes every listed file after confirmation, leaving the folder empty.
        manager.findViewById(R.id.btnClear).performClick();
        WebActivityTest.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, folder.list().length);
    }
}
