/*
 * Shows news in six tabs driven by a ViewPager, filled from the static NewsCache that a background
 * thread refreshes for the folder passed in the "path" extra. Each NewsPageFragment copies its
 * section's news from the cache when built, and each build replaces the static newsAdapter, which
 * the UI-thread Handler in loadNews later fills with the news of currentPage. The pager adapter
 * reports every page as changed, so each notify rebuilds the pages from the cache. Tapping a story
 * swaps a WebViewFragment onto the screen through the back stack and hides the tabs; back or the
 * up arrow shows them again.
 */
package org.syvitix.szzdogate.Activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.syvitix.szzdogate.Data.NewsCache;
import org.syvitix.szzdogate.Data.Record;
import org.syvitix.szzdogate.R;

import unnamed.AppUtils;
import unnamed.NewsListAdapter;
import unnamed.PreferenceUtils;
import unnamed.WebViewFragment;
import unnamed.SystemRemounter;

public class NewsActivity extends AppCompatActivity implements
        NewsListAdapter.OnNewsClickListener, 
        WebViewFragment.OnBookmarkChangedListener {

    private final String tag = "NewsActivity";

    public Context context;

    private SectionsPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Index of the selected tab, shared statically with the loader thread and Handler; it starts
     * at 1, then is overwritten from preferences at the end of onCreate and on each page change.
     */
    public static int currentPage = 1;

    /**
     * Adapter of the most recently built page; every NewsPageFragment.onCreateView replaces it, so
     * it is null until the first page is built.
     */
    public static NewsListAdapter newsAdapter;

    /**
     * Last news list read from the cache, either by a page build or by the Handler.
     */
    public static List<NewsCache> newsList;
    WebViewFragment detailFragment;
    ActionBar actionBar;
    TabLayout tabLayout;
    /**
     * Folder passed to NewsCache.refresh, the pages and the detail view; it stays empty when the
     * intent has no extras.
     */
    private String path = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initActionBar();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A Bundle without this key yields null here, replacing the empty default.
            path = extras.getString("path");
        }

        // The refresh starts before the pager is set up; pages built later read whatever the cache
        // holds at that moment.
        loadNews();

        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.news_container);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The two listeners keep tab selection and page selection in step in both directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        
        // Saves each selected tab so the next visit can restore it.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                PreferenceUtils.putInt(R.string.pref_last_news_position, currentPage);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // The restored tab reaches the pager only when the Handler calls setCurrentItem with a
        // loaded cache; 0 is used when nothing was saved.
        currentPage = PreferenceUtils.getIntOrDefault(R.string.pref_last_news_position, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                return true;

            // The up arrow goes through onBackPressed, so it also closes an open story and shows
            // the tabs again.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadNews() {
        Log.d(tag, "run runHandlerToRefreshList");
        // Created on the UI thread in onCreate, so its messages are handled on the main looper and
        // may touch views.
        Handler handleToRefreshList = new Handler() {
            public void handleMessage(Message msg) {
                Log.d(tag, "run handleMessage");
                NewsCache.isExpired();
                // before the pager has built its pages there is no adapter yet: the pages read
                // cachedNews themselves when they are built
                if (NewsCache.cachedNews != null && newsAdapter != null) {
                    // Only the current tab's news is added, to the adapter of the last built page,
                    // and the pager is then rebuilt and moved to that tab.
                    newsList = NewsCache.cachedNews.getNews(currentPage);
                    newsAdapter.items.addAll(newsList);
                    newsAdapter.notifyDataSetChanged();
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(currentPage);
                    Log.d(tag, "runHandlerToRefreshList notifyDataSetChanged");
                }
            }
        };

        // Runs the refresh loop off the UI thread so the sleeps between polls do not block the
        // screen.
        Thread threadHandlerToRefreshList = new Thread( () -> {
            int count = 0;

            // With the cache cleared, any page built meanwhile gets an empty list and shows the
            // loading view.
            NewsCache.cachedNews = null;
            NewsCache.cachedTime = null;
            if (newsAdapter != null && newsAdapter.items != null) {
                // on the UI thread, which runs it once onCreate has set pagerAdapter
                runOnUiThread(() -> {
                newsAdapter.items.clear();
                newsAdapter.notifyDataSetChanged();
                pagerAdapter.notifyDataSetChanged();
                });
            }

            NewsCache.refresh(path);
            // poll until the cache is fresh, at most six times
            do {
                count++;
                // A message is sent before each check, so the Handler also runs on the last pass;
                // if the cache never turns fresh, count reaches 6 after five one-second sleeps and
                // the loop ends.
                handleToRefreshList.sendEmptyMessage(0);
                if (!NewsCache.isExpired() || count > 5) {
                    break;
                }
                Log.d(tag, "run threadSleep");
                SystemRemounter.sleep(1000L);
            } while (true);
        });

        threadHandlerToRefreshList.start ();
    }

    private void initActionBar() {
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            actionBar.setTitle("最新新闻");
        }

        // Theme-aware colour lookup from Marshmallow, the older lookup on Lollipop, and no status
        // bar change below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor (getResources().getColor(R.color.colorPrimary, getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor (getResources().getColor(R.color.colorPrimary));
        }
    }

    @Override
    public void onBackPressed () {
        // Pops the platform fragment back stack when it has entries; otherwise the default back
        // handling runs.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
        else {
            super.onBackPressed();
        }

        // Tabs are shown again on every back press, undoing the hiding done in onNewsClick.
        if (tabLayout != null) {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNewsClick(NewsCache item) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The detail view gets the folder, the story URL, 0L and the type mapped from the current
        // tab.
        detailFragment = WebViewFragment.newInstance(path, item.url, 0L, getTypeForPosition(currentPage));
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Replacing news_block and adding the transaction to the back stack lets back return to
        // the list.
        ft.replace(R.id.news_block, detailFragment);
        ft.addToBackStack(null);
        ft.commit();

        if (tabLayout != null) {
            // Tabs stay hidden while a story is open.
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Maps a tab position to the type number handed to WebViewFragment; tab 0 gives 2, tab 1 gives
     * 7, and tabs 4, 5 or any other position give 0.
     */
    public int getTypeForPosition(int position) {
        switch (position) {
            case 0:
                return 2;
            case 1:
                return 7;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 0;
            case 5:
                return 0;
            default:
                return 0;
        }
    }

    @Override
    public void onBookmarkChanged(Record bookmark, String ignored) {}

    /**
     * One tab's list; its section number and folder travel in the arguments Bundle, which the
     * framework keeps when it recreates the fragment.
     */
    public static class NewsPageFragment extends Fragment {
        private final String tag = "PlaceholderFragment";
        public static NewsPageFragment newInstance(int sectionNumber, String path) {
            NewsPageFragment fragment = new NewsPageFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            args.putString("path", path);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            Log.d(tag, "PlaceholderFragment onCreateView");
            View rootView = inflater.inflate(R.layout.fragment_news, container, false);
            ListView listView = (ListView) rootView.findViewById(R.id.news);

            String cateName = "";
            // With no cache yet, the page starts empty and shows the loading view until the pager
            // is rebuilt.
            if (NewsCache.cachedNews != null) {
                int secNum = getArguments().getInt("section_number");
                newsList = NewsCache.cachedNews.getNews(secNum);
                cateName = NewsCache.cachedNews.getCategory(secNum);
            } else {
                newsList = new ArrayList<>();
            }

 			// The adapter gets its own copy of newsList, so later writes to the static list do not
 			// change this page's rows; assigning the static newsAdapter makes this page the one
 			// the Handler fills.
 			newsAdapter = new NewsListAdapter(inflater.getContext(), R.layout.item_news, new ArrayList<>(newsList),
                    getArguments().getString("path"), cateName);
            listView.setAdapter(newsAdapter);
            listView.setEmptyView(rootView.findViewById(R.id.empty_loading_view));

            return rootView;
        }
    }

    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return NewsPageFragment.newInstance(position, path);
        }

        @Override
        public int getCount() {
            // Fixed at six tabs, matching positions 0 to 5 in getTypeForPosition.
            return 6;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged drop and rebuild all pages, so each
            // one re-reads NewsCache in onCreateView.
            return POSITION_NONE;
        }
    }
}
