/*
 * Tests the self-defined QR code screen, started from MainActivity. The screen asks for a document
 * tree and stores the picked tree in settings and in DocumentFileStore's static fields. It then
 * asks for storage permissions and, when they are refused, leads the user to the app's settings
 * page and finally out of the screen. The second test checks only the exit button.
 */
package org.syvitix.szzdogate.Activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.syvitix.szzdogate.R;
import unnamed.AppSettings;
import unnamed.DocumentFileStore;

@RunWith(RobolectricTestRunner.class)
public class SefDefinedQcodeActivityTest {
    @Test
    public void keepsPickedTreeAndAsksForMissingPermissions() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnSelfDefinedQrcode).performClick();
        SefDefinedQcodeActivity qc = Robolectric.buildActivity(SefDefinedQcodeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        qc.findViewById(R.id.btnChange).performClick(); // 更换: the directory picker
        ShadowActivity.IntentForResult picker = shadowOf(qc).getNextStartedActivityForResult();
        // The tree picker is started under request code 0, which the screen matches when the
        // result comes back.
        assertEquals(0, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3Aszzd");
        // Returning a tree stores it three ways: in the preference, in DocumentFileStore.treeUri,
        // and as a document prefix made of the tree, /document/ and the tree's id. rootPath ends
        // in the folder's name.
        shadowOf(qc).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), AppSettings.getStringWithDefault(R.string.preference_tree_root, ""));
        assertEquals(tree.toString(), DocumentFileStore.treeUri);
        assertEquals(tree + "/document/primary%3Aszzd", DocumentFileStore.uriPrefix);
        assertTrue(qc.rootPath.endsWith("/szzd"));

        // storage permissions missing: asked under 5; denied for good: the dialog leads to settings (4)
        String[] asked = shadowOf(qc).getLastRequestedPermission().requestedPermissions;
        // The permission request follows the tree pick under code 5, and the test answers it with
        // two denials.
        assertEquals(5, shadowOf(qc).getLastRequestedPermission().requestCode);
        qc.onRequestPermissionsResult(5, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The positive button of the dialog that follows opens the app's details settings under
        // request code 4.
        WebActivityTest.press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(qc).getNextStartedActivityForResult();
        assertEquals(4, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // Coming back from settings with nothing granted brings up a dialog again, and its
        // negative button finishes the screen.
        qc.onActivityResult(4, Activity.RESULT_CANCELED, null);
        WebActivityTest.press(DialogInterface.BUTTON_NEGATIVE); // 退出程序
        assertTrue(qc.isFinishing());
    }

    @Test
    public void exitClosesTheScreen() {
        // The screen is built without an intent, since the exit button needs none.
        SefDefinedQcodeActivity qc = Robolectric.buildActivity(SefDefinedQcodeActivity.class).setup().get();
        qc.findViewById(R.id.btnExit).performClick();
        assertTrue(qc.isFinishing());
    }
}
