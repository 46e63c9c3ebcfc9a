/*
 * Tracks one page's bookmark state across the fragment's lifecycle. onCreate reads the arguments
 * and matches the page against the stored bookmarks, and onCreateView loads the page and keeps its
 * latest title. The options menu reads bookmarkId to pick both its label and whether a tap inserts
 * or deletes. After each toggle the menu is invalidated so onPrepareOptionsMenu relabels it.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.syvitix.szzdogate.Data.Record;
import org.syvitix.szzdogate.MyApp;
import org.syvitix.szzdogate.R;

/**
 * The article view NewsActivity opens over its tabs: shows {@code path + url} in a WebView, and its
 * menu action adds the page to the bookmarks (page id = url, title = the page's title, category =
 * the one it was given) or, once bookmarked, removes it again; then the host is told through
 * OnBookmarkChangedListener.
 */
public class WebViewFragment extends Fragment {
    /**
     * Implemented by the hosting activity, which is checked with instanceof on each toggle instead
     * of being stored. action is "add" or "delete", and for "delete" the record carries only its
     * id.
     */
    public interface OnBookmarkChangedListener {
        void onBookmarkChanged(Record bookmark, String action);
    }

    private String path, url, title;
    /** The bookmark id of this page, 0 while it is not bookmarked. */
    private long bookmarkId;
    private int category;
    private WebView webView;

    /**
     * The values travel in the argument Bundle so they survive the fragment being recreated. An id
     * of 0 means the page is not yet known to be bookmarked.
     */
    public static WebViewFragment newInstance(String path, String url, long id, int category) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("url", url);
        args.putLong("id", id);
        args.putInt("category", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = getArguments().getString("path", "");
        url = getArguments().getString("url", "");
        bookmarkId = getArguments().getLong("id");
        category = getArguments().getInt("category");
        // The url serves as the title until the page reports one, so a bookmark added before the
        // title arrives is saved under its url.
        title = url;
        if (bookmarkId == 0) {
            // a page bookmarked before keeps its bookmark
            for (Record r : MyApp.getInstance().getHelper().getAllBookmarks()) {
                if (url.equals(r.pageId)) {
                    bookmarkId = r.id;
                }
            }
        }
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_web_view, container, false);
        webView = root.findViewById(R.id.wvArticle);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String t) {
                // Blank titles are ignored, so the last real title, or the url, is kept.
                if (!StringUtils.isBlank(t)) {
                    title = t;
                }
            }
        });
        webView.loadUrl(getPageUrl());
        return root;
    }

    /** The article address: url itself when absolute, else behind the news server's path. */
    public String getPageUrl() {
        // Any address that begins with "http" counts as absolute, "https" included.
        if (url.startsWith("http")) {
            return url;
        }
        String base = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return base + (url.startsWith("/") ? "" : "/") + url;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_web_view_fragment, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_bookmark);
        if (item != null) {
            item.setTitle(bookmarkId == 0 ? R.string.bookmark_add : R.string.bookmark_remove);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_bookmark) {
            return super.onOptionsItemSelected(item);
        }
        BookmarkDbHelper helper = MyApp.getInstance().getHelper();
        Record bookmark;
        String action;
        if (bookmarkId == 0) {
            bookmark = new Record(url, title, category);
            // A negative row id means the insert failed; bookmarkId then stays 0, and the host is
            // not told.
            long row = helper.insertBookmark(BookmarkDbHelper.Table.BOOKMARK, bookmark);
            if (row < 0) {
                DialogHelper.showToast("加入书签失败！");
                return true;
            }
            bookmarkId = row;
            // Record keeps its id as an int, so the row id is narrowed here.
            bookmark.id = (int) row;
            action = "add";
            DialogHelper.showToast("已加入书签：" + title);
        } else {
            bookmark = new Record((int) bookmarkId);
            helper.deleteBookmark(bookmark.id);
            bookmarkId = 0;
            action = "delete";
            DialogHelper.showToast("已删除书签。");
        }
        // This causes onPrepareOptionsMenu to run again, which switches the label to match the new
        // bookmarkId.
        getActivity().invalidateOptionsMenu();
        Context host = getActivity();
        if (host instanceof OnBookmarkChangedListener) {
            ((OnBookmarkChangedListener) host).onBookmarkChanged(bookmark, action);
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        // Clearing the reference after destroy lets a later onCreateView install a fresh WebView.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
