/*
 * Tests the QR grid dialog from start to end against the stub server, using the binder of a real
 * WebViewService. Two bookmark rows are selected and the dialog opens from the menu. The test then
 * checks the cells, the link behind each code, saving one image, refreshing the tokens, refreshing
 * the base address and failing when the server is gone. Finally it saves the whole grid.
 */
package org.syvitix.szzdogate.Ui.Dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.syvitix.szzdogate.Activity.BookmarkActivity;
import org.syvitix.szzdogate.Activity.BookmarkActivityTest;
import org.syvitix.szzdogate.Activity.NewsActivityTest;
import org.syvitix.szzdogate.Activity.WebActivity;
import org.syvitix.szzdogate.R;
import org.syvitix.szzdogate.Service.WebViewService;
import server.LocalServer;
import unnamed.SaveStorage;
import unnamed.StoragePaths;

/** The QR grid of the selected bookmarks: codes, saving, opening, refreshing the base. */
@RunWith(RobolectricTestRunner.class)
public class QrcodeGridDialogTest {
    /**
     * Runs even after a failed test, so the next test can start its own server.
     */
    @After
    public void stopServer() {
        LocalServer.stop();
    }

    /** The link behind a cell: tap its title and open it in this program (WebActivity). */
    private static String link(BookmarkActivity a, AlertDialog d, int title) {
        // Tapping a cell title opens a choice dialog, and its positive button opens the link in
        // WebActivity. The link is read back from the first entry of EXTRA_URLS in that start
        // intent.
        d.findViewById(title).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        return web.getStringArrayListExtra("EXTRA_URLS").get(0);
    }

    @Test
    public void showsSelectedBookmarksSavesOpensAndRefreshesItsBase() throws Exception {
        LocalServer.start(0);
        String base = LocalServer.address();
        // what binding the declared WebViewService gives the dialog on a device
        WebViewService service = Robolectric.buildService(WebViewService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, WebViewService.class), service.onBind(null));
        BookmarkActivity a = BookmarkActivityTest.open(base);
        // A long click on the first row starts selection and a click on the third adds it, so the
        // grid holds exactly two cells.
        BookmarkActivityTest.row(a, 0).performLongClick();
        BookmarkActivityTest.row(a, 2).performClick();
        shadowOf(a).clickMenuItem(R.id.action_bookmark_qrcode);
        ShadowLooper.idleMainLooper();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();

        assertEquals("视频新闻一", ((Button) d.findViewById(R.id.tvQcInfo1)).getText().toString());
        assertEquals("大陆新闻一", ((Button) d.findViewById(R.id.tvQcInfo2)).getText().toString());
        // With two codes the third cell is kept in place but hidden, and the second table row is
        // removed from the layout.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.llQc3).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.tableRow2).getVisibility());
        assertNotNull(((ImageView) d.findViewById(R.id.ivQc1)).getDrawable());
        String first = link(a, d, R.id.tvQcInfo1);
        // The dots in the base are escaped for the regex; the link ends in a query of word
        // characters, the token.
        assertTrue(first, first.matches(base.replace(".", "\\.") + "/news/3001\\.html\\?\\w+"));
        assertTrue(link(a, d, R.id.tvQcInfo2).startsWith(base + "/news/1001.html?"));

        // tap an image: saved as <title>|<category>.jpg
        d.findViewById(R.id.ivQc1).performClick();
        File dir = new File(SaveStorage.getSavePath(), StoragePaths.shareImageFolder + "书签二维码");
        // The file name is the cell title, "|", and the bookmark's category.
        assertTrue(new File(dir, "视频新闻一|3.jpg").isFile());

        // new tokens, same base
        d.findViewById(R.id.btnRefresh3).performClick();
        String renewed = link(a, d, R.id.tvQcInfo1);
        assertNotEquals(first, renewed);
        assertTrue(renewed.startsWith(base + "/news/3001.html?"));

        // a new base from the server's long-acting nodes
        d.findViewById(R.id.btnRefresh1).performClick();
        // The first refresh button fetches a new base in the background; waitFor polls up to 5000
        // ms until the code image is visible again.
        NewsActivityTest.waitFor(() -> d.findViewById(R.id.ivQc1).getVisibility() == View.VISIBLE, 5000);
        String node = link(a, d, R.id.tvQcInfo1);
        // The new base is one of the server's "la1" or "la2" nodes, still on localhost.
        assertTrue(node, node.matches("http://localhost:\\d+/la[12]/news/3001\\.html\\?\\w+"));

        // a server that answers nothing: the failure toast, the old codes stay
        LocalServer.stop();
        // The toast history is reset so waitFor reacts only to the toast from this refresh; 15000
        // ms leaves room for the connection to fail.
        ShadowToast.reset();
        d.findViewById(R.id.btnRefresh2).performClick();
        NewsActivityTest.waitFor(() -> ShadowToast.getLatestToast() != null, 15000);
        assertEquals("读取网址失败，请稍候再尝试。", ShadowToast.getTextOfLatestToast());
        // After the failure the links still use the "la" node from the earlier refresh.
        assertTrue(link(a, d, R.id.tvQcInfo1).contains("/la"));
        assertEquals(View.VISIBLE, d.findViewById(R.id.ivQc1).getVisibility());

        // save the grid
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button saves the grid, so the folder now holds two entries: the single
        // image saved earlier and the grid.
        assertEquals(2, dir.list().length);
    }
}
