/*
 * Lists the stored bookmarks and builds each one's full address from its page id and the server
 * address passed in the "path" extra. BookmarkAdapter reports taps through onBookmarkSelected and
 * selection toggles through onSelectionModeChanged. A data observer sends every full refresh to
 * onEditStateChanged, which sets the title, shows or hides the empty view and rebuilds the menu.
 * The menu exists only in selection mode, so every selection change must invalidate it. Deleting
 * goes through BookmarksDeleteDialog, which calls onDelete back. Back first leaves selection mode
 * and only then closes the screen.
 */
package org.syvitix.szzdogate.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

import bookmarkhost.SelectionModeHost;
import org.syvitix.szzdogate.Data.Record;
import org.syvitix.szzdogate.MyApp;
import org.syvitix.szzdogate.R;
import org.syvitix.szzdogate.Ui.Dialogs.BookmarksDeleteDialog;
import org.syvitix.szzdogate.Ui.Dialogs.QrcodeGridDialog;

import unnamed.BookmarkAdapter;
import unnamed.DialogHelper;

/**
 * The bookmark list (extra "path": the server address the bookmarked page ids stand behind): a tap
 * opens the page in WebActivity, ⋮ renames or deletes one bookmark, a long press starts a
 * selection whose bookmarks can be deleted together or shown as QR codes (QrcodeGridDialog).
 */
public class BookmarkActivity extends AppCompatActivity implements SelectionModeHost,
        BookmarkAdapter.OnSelectionModeListener, BookmarksDeleteDialog.OnDeleteListener {

    private BookmarkAdapter adapter;
    private View emptyView;
    /**
     * Stays empty unless the extra is present, so getPageUrl never joins onto null.
     */
    private String path = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getIntent().getStringExtra("path") != null) {
            path = getIntent().getStringExtra("path");
        }
        emptyView = findViewById(R.id.tvNoBookmarks);
        RecyclerView list = (RecyclerView) findViewById(R.id.rvBookmarks);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The bookmarks are read once here; later changes reach the list only through the adapter.
        adapter = new BookmarkAdapter(this, MyApp.getInstance().getHelper().getAllBookmarks());
        adapter.setOnSelectionModeListener(this);
        list.setAdapter(adapter);
        // Only whole-set notifications reach onChanged; through this hook the title and the empty
        // view follow the adapter's selection mode and count.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                onEditStateChanged(adapter.selectionMode, adapter.selectedItems.size());
            }
        });
        // Sets the first title and empty view. It reads emptyView and adapter, so it must run
        // after both are assigned.
        onEditStateChanged(false, 0);
    }

    /** The page address of a bookmark, joined to the server address as QrcodeGridDialog does. */
    public String getPageUrl(Record bookmark) {
        String base = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        // A page id that is already an address (it starts with "http") ignores the server address.
        if (bookmark.pageId.startsWith("http")) {
            return bookmark.pageId;
        }
        return base + (bookmark.pageId.startsWith("/") ? "" : "/") + bookmark.pageId;
    }

    @Override
    public void onBookmarkSelected(Record bookmark) {
        // WebActivity takes a list of addresses; a bookmark opens exactly one.
        ArrayList<String> urls = new ArrayList<>();
        urls.add(getPageUrl(bookmark));
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("EXTRA_TITLE", bookmark.title);
        intent.putExtra("EXTRA_KEEP_SCREEN_ON", false);
        intent.putExtra("EXTRA_CHECK_PATH_BEFORE_EXIT", false);
        intent.putStringArrayListExtra("EXTRA_URLS", urls);
        startActivity(intent);
    }

    @Override
    public void onEditStateChanged(boolean mode, int count) {
        // In selection mode the title shows how many bookmarks are selected; otherwise it is the
        // plain bookmarks title.
        setTitle(mode ? "已选择 " + count + " 个书签" : "书签");
        // Counts all adapter items, not the selection, so the empty view appears only when no
        // bookmark is left.
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        invalidateOptionsMenu();
    }

    @Override
    public void onSelectionModeChanged(boolean selectionMode) {
        invalidateOptionsMenu();
    }

    @Override
    public void onDelete(int[] ids) {
        // Runs after the dialog confirms. The adapter removes its own selected rows; ids only
        // supply the number shown in the toast.
        adapter.deleteSelected();
        DialogHelper.showToast("已删除 " + ids.length + " 个书签。");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated outside selection mode, so cancel, delete and QR appear only after
        // invalidateOptionsMenu runs on a selection change.
        if (adapter.selectionMode) {
            getMenuInflater().inflate(R.menu.menu_bookmark, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This is the adapter's live list, read without copying, so it must not change until the
        // ids or QR lists below are built.
        ArrayList<Record> selected = adapter.selectedItems;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_bookmark_cancel:
                adapter.clearSelection();
                return true;
            case R.id.action_bookmark_delete:
                if (selected.isEmpty()) {
                    DialogHelper.showToast("请先选择书签。");
                    return true;
                }
                // The database ids of the selected bookmarks, in selection order, are handed to
                // the dialog for confirmation.
                int[] ids = new int[selected.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = selected.get(i).id;
                }
                BookmarksDeleteDialog deleteDialog = BookmarksDeleteDialog.newInstance(ids);
                deleteDialog.setListener(this);
                deleteDialog.show(getFragmentManager(), "BookmarksDeleteDialog");
                return true;
            case R.id.action_bookmark_qrcode:
                // The QR grid takes between one and nine bookmarks; an empty selection or ten or
                // more is refused with a toast.
                if (selected.isEmpty() || selected.size() > 9) {
                    DialogHelper.showToast("请选择1至9个书签。");
                    return true;
                }
                ArrayList<String> pageIds = new ArrayList<>(), titles = new ArrayList<>(), categories = new ArrayList<>();
                for (Record r : selected) {
                    pageIds.add(r.pageId);
                    titles.add(r.title);
                    // Categories travel as strings, one per page id, in the same order as the
                    // titles.
                    categories.add(String.valueOf(r.category));
                }
                QrcodeGridDialog.newInstance(path, pageIds, titles, categories)
                        .show(getFragmentManager(), "QrcodeGridDialog");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // In selection mode back only clears the selection and keeps the screen open.
        if (adapter.selectionMode) {
            adapter.clearSelection();
        } else {
            super.onBackPressed();
        }
    }
}
