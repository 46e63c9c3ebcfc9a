/*
 * Drives the bookmark list end to end under Robolectric. open seeds three bookmarks and the server
 * address preference, then starts the list the way the main screen's button does. row, shown and
 * stored read the list on screen and in the database, and popup works a row's overflow menu. The
 * single test runs through opening, renaming, deleting one bookmark, and selecting and deleting
 * several, checking each step on screen and in storage.
 */
package org.syvitix.szzdogate.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.syvitix.szzdogate.Data.Record;
import org.syvitix.szzdogate.MyApp;
import org.syvitix.szzdogate.R;
import unnamed.BookmarkDbHelper;

/** The bookmark list: listed, opened, renamed, deleted one by one and several at once. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkActivityTest {
    /**
     * Saved as the server address, so relative page ids are expected to open behind it.
     */
    static final String BASE = "http://localhost:8080/app";

    /** Three bookmarks, then the list opened from the main screen's button. */
    public static BookmarkActivity open(String base) {
        // The bookmarks are inserted in this order, and the list is expected to show them newest
        // first, in reverse.
        BookmarkDbHelper db = MyApp.getInstance().getHelper();
        db.insertBookmark(BookmarkDbHelper.Table.BOOKMARK, new Record("/news/1001.html", "大陆新闻一", 2));
        db.insertBookmark(BookmarkDbHelper.Table.BOOKMARK, new Record("/news/2001.html", "明慧要闻一", 7));
        db.insertBookmark(BookmarkDbHelper.Table.BOOKMARK, new Record("/news/3001.html", "视频新闻一", 3));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_server_address", base).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnBookmarks).performClick();
        // The intent recorded from the main screen's click starts the list, so any extras the main
        // screen passes are included.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(BookmarkActivity.class, intent).setup().get();
    }

    public static View row(BookmarkActivity a, int i) {
        RecyclerView rv = a.findViewById(R.id.rvBookmarks);
        // A RecyclerView creates no child views until it is measured and laid out. This forces a
        // layout pass at a fixed 480x800 size; rows that do not fit there have no child view.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        return rv.getChildAt(i);
    }

    static List<String> shown(BookmarkActivity a) {
        RecyclerView rv = a.findViewById(R.id.rvBookmarks);
        // Called only for its layout pass, so getChildCount below counts the rows actually bound.
        row(a, 0);
        List<String> t = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            t.add(((TextView) rv.getChildAt(i).findViewById(R.id.firstLine)).getText().toString());
        }
        return t;
    }

    private static List<String> stored() {
        List<String> t = new ArrayList<>();
        // Titles are in the helper's order, which the assertions expect to be newest first.
        for (Record r : MyApp.getInstance().getHelper().getAllBookmarks()) t.add(r.title);
        return t;
    }

    private static void popup(BookmarkActivity a, int row, int item) {
        // The click opens the row's popup. The latest popup's listener is then fired directly with
        // the chosen item, and idling the main looper runs what that posts, such as a dialog.
        row(a, row).findViewById(R.id.properties).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listedOpenedRenamedAndDeleted() throws Exception {
        BookmarkActivity a = open(BASE);
        assertEquals(List.of("视频新闻一", "明慧要闻一", "大陆新闻一"), shown(a));
        // The top row has category code 3, which is shown as its site label rather than the
        // number.
        assertEquals("新唐人", ((TextView) row(a, 0).findViewById(R.id.category)).getText().toString());

        // a tap opens the page behind the server address in the browser screen
        row(a, 0).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The relative id "/news/3001.html" is joined behind BASE and passed as a one-element
        // list.
        assertEquals(List.of(BASE + "/news/3001.html"), web.getStringArrayListExtra("EXTRA_URLS"));

        // ⋮ modify
        popup(a, 1, R.id.modify);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editText)).setText("明慧");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the rename's list refresh run before the rows are read.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("视频新闻一", "明慧", "大陆新闻一"), shown(a));
        assertEquals(List.of("视频新闻一", "明慧", "大陆新闻一"), stored());

        // ⋮ delete (the database delete runs on its own thread)
        popup(a, 0, R.id.delete);
        // waitFor polls until the condition holds or 3000 ms pass. The row is checked only after
        // the database shows two entries.
        NewsActivityTest.waitFor(() -> stored().size() == 2, 3000);
        assertEquals(List.of("明慧", "大陆新闻一"), stored());
        assertEquals(List.of("明慧", "大陆新闻一"), shown(a));

        // long press selects, taps add to the selection, the menu deletes them after confirming
        row(a, 0).performLongClick();
        row(a, 1).performClick();
        assertEquals("已选择 2 个书签", a.getTitle().toString());
        // a rename redraws every row: the selected ones stay drawn selected
        popup(a, 1, R.id.modify);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.check_icon).getVisibility());
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.check_icon).getVisibility());
        // The delete action in the selection mode's menu asks for confirmation before removing
        // anything.
        shadowOf(a).clickMenuItem(R.id.action_bookmark_delete);
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Both selected bookmarks go in one confirmation, leaving none in storage.
        assertTrue(stored().isEmpty());
        assertTrue(shown(a).isEmpty());
        // With the list empty, the empty-state text shows and selection mode has ended, so the
        // title returns to the plain one.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvNoBookmarks).getVisibility());
        assertEquals("书签", a.getTitle().toString());
    }
}
