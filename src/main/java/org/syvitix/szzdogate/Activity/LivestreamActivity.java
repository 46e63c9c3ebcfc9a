/*
 * Shows a list of live channels taken from the shared static StreamItem.items and asks the bound
 * WebViewService to load the channel page for the path given in the launching intent. onCreate
 * either reuses the cached list, when the path equals StreamItem.urlPrefix and the list is
 * non-empty, or clears it and starts a thread that polls once a second until it is set again. The
 * poll ends by messaging a main-thread Handler that appends the list to the adapter's data and
 * clears needsLoad. The service is bound in onStart and unbound in onStop. On connection it is
 * asked to load the page only while needsLoad is still true.
 */
package org.syvitix.szzdogate.Activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import org.syvitix.szzdogate.Data.StreamItem;
import org.syvitix.szzdogate.R;
import org.syvitix.szzdogate.Service.WebViewService;

import unnamed.BookmarkAdapter;
import unnamed.ChannelAdapter;
import unnamed.AppUtils;
import unnamed.SystemRemounter;

public class LivestreamActivity extends AppCompatActivity
        implements BookmarkAdapter.OnItemClickListener {
    private final String tag = "LivestreamActivity";
    ActionBar actionBar;

    ArrayList<StreamItem> channels = new ArrayList<StreamItem>();
    ChannelAdapter adapter;
    WebViewService service;

    String path = "";
    /**
     * True while the list has yet to arrive. It is checked on each service connection, so a
     * connection after the list arrived requests no page load.
     */
    boolean needsLoad = true;
    boolean ready = true;
    boolean bound = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Service connection callbacks, the handler and the lifecycle methods all run on the
            // main thread, so needsLoad and bound need no locking.
            service = ((WebViewService.LocalBinder) binder).getService();
            bound = true;
            if (needsLoad) {
                service.loadChannelPage(path);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_livestream);
        this.initActionBar();

        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getString gives null when the key is absent, and null never equals urlPrefix, so the
            // list is then reloaded.
            this.path = bundle.getString("path");
        }
        // Must run before the adapter is built, since it picks the list object the adapter wraps.
        loadChannels();
        adapter = new ChannelAdapter(this, R.layout.item_channel, channels, path);

        final ListView lvChannels = findViewById(R.id.channels);
        lvChannels.setAdapter(adapter);

        emptyView = findViewById(R.id.empty_loading_view);
        lvChannels.setEmptyView(emptyView);
    }

    private void loadChannels() {
        if (StreamItem.urlPrefix.equals(path) && StreamItem.items != null && !StreamItem.items.isEmpty()) {
            // The adapter then shares the static list object itself.
            channels = StreamItem.items;
            needsLoad = false;
        } else {
            channels = new ArrayList<>();
            needsLoad = true;
            // Set to null so the poll waits for a new list rather than returning the old one at
            // once.
            StreamItem.items = null;
            waitForChannels();
        }
    }

    private void waitForChannels() {
        // Created on the main thread, so handleMessage runs there, after onCreate has assigned the
        // adapter.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The poll also ends when the activity is destroyed; items may then still be null,
                // and nothing is added.
                if (StreamItem.items != null) {
                    channels.addAll(StreamItem.items);
                    adapter.notifyDataSetChanged();
                    needsLoad = false;
                }
            }
        };
        new Thread(() -> {
            // Polls once a second with no timeout. The thread runs until StreamItem.items becomes
            // non-null or the activity is destroyed.
            while (StreamItem.items == null && !isDestroyed()) {
                SystemRemounter.sleep(1000L);
            }
            handler.sendEmptyMessage(0);
        }).start();
    }

    private void initActionBar() {
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            actionBar.setTitle("新唐人网页直播");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary, getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(View view, int position) {

    }


    @Override
    protected void onStart() {
        super.onStart();
        final Intent intent = new Intent (this, WebViewService.class);
        // bound from the call on: a stop before the connection arrives must unbind as well
        bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Guarded because unbinding a connection that is not registered throws.
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * The loading view that the ListView shows while channels is empty.
     */
    private View emptyView;
}
