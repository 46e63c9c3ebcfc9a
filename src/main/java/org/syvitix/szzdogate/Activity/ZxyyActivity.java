/*
 * Shows a two-tab list of video and audio items fetched over a channel chosen by PathManager.
 * onCreate builds both tab fragments, then connectChannel polls PathManager on a worker thread
 * until it can pick a channel. loadData then fetches and checks the reply, and parseMedia decrypts
 * it, parses it with Gson and groups the entries into videoList and musicList. showData hands both
 * lists to the fragments on the UI thread. A rejected reply goes to retryConnect, which drops the
 * channel and reconnects until the third failure, when it shows a dialog whose OK button closes
 * the activity.
 */
package org.syvitix.szzdogate.Activity;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.syvitix.szzdogate.Bean.BeanMediaListItem;
import org.syvitix.szzdogate.Bean.BeanZxMedia;
import org.syvitix.szzdogate.Data.PlayItem;
import org.syvitix.szzdogate.R;

import unnamed.AppUtils;
import unnamed.DialogHelper;
import unnamed.ListUtils;
import unnamed.MediaTabFragment;
import unnamed.NetUtils;
import unnamed.PathManager;
import unnamed.StringCipher;
import unnamed.StringUtils;

public class ZxyyActivity extends AppCompatActivity implements MediaTabFragment.OnMediaListListener {
    /**
     * Static, so one value is shared by every instance; connectChannel sets it, loadData builds
     * the request URL from it, and showStatus reads its formatIndex for the toasts.
     */
    public static PlayItem channel;
    private final String TAG = ZxyyActivity.class.getSimpleName();

    Timer timer;
    MediaTabFragment videoFragment, musicFragment;
    /**
     * videoList holds a type-0 header row per keyword followed by that keyword's type-1 item rows,
     * while musicList holds only type-1 rows; parseMedia clears and refills both on a worker
     * thread before showData passes them to the fragments.
     */
    List<BeanMediaListItem> videoList = new ArrayList<>(), musicList = new ArrayList<>();
    /**
     * 0 is the video tab and 1 the music tab, matching the fragment left visible by setupViews.
     */
    int currentTab = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zxyy);

        //Activity被系统回收后重建时，之前的Fragment仍然存在，先将其移除
        removeFragments(savedInstanceState);
        // setupViews must run before startConnect, because the connect thread ends in showData,
        // which calls setMediaItems on the fragments created there.
        setupViews();
        startConnect();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timer, if any, when the activity goes away.
        stopTimer();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // When the UI is hidden, Glide's memory cache is cleared entirely; every level is also
        // passed to trimMemory.
        if(level== TRIM_MEMORY_UI_HIDDEN){
            Glide.get(this).clearMemory();
        }
        Glide.get(this).trimMemory(level);
    }
    private void setupViews(){
        // The getColor overload that takes a Theme exists from API 23; API 21 and 22 use the
        // one-argument form, and older versions leave the status bar color unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary, this.getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
        BottomNavigationView navigationView = findViewById(R.id.navigation);
        navigationView.setOnNavigationItemSelectedListener(navigationListener);
        // Both fragments go into the same container with the music one hidden, so switchTab only
        // toggles visibility and each tab keeps its list.
        videoFragment = MediaTabFragment.newInstance(0);
        musicFragment = MediaTabFragment.newInstance(1);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.content, videoFragment)
                .add(R.id.content, musicFragment)
                .hide(musicFragment)
                .commit();
    }
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Returning true marks the item as selected; any other id returns false and the
            // selection does not change.
            switch (item.getItemId()) {
                case R.id.navigation_zx_video:
                    switchTab(0);
                    return true;
                case R.id.navigation_zx_music:
                    switchTab(1);
                    return true;
            }
            return false;
        }
    };
    private void startConnect(){
        // false is passed as ignoreNetwork to pickPath.
        connectChannel(false);
    }
    private void loadData(){
        // The fetch runs off the UI thread; showProgress and the retry path post their UI work
        // back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                showProgress(0,"正在加载数据...");
                // The URL is the decoded server address, then the decoded channel path, then a
                // decoded fixed suffix, joined in that order.
                String baseUrl=AppUtils.decode(MainActivity.serverAddress)+AppUtils.decode(channel.getUrl())+AppUtils.decode("2499cb628cde0e3c11b40aeee990ccedac2dbabb17b4b5ded63d6b6a03ebbcc3");
                String response= NetUtils.fetchPageText(baseUrl,true,8000);
                // Only a reply made up entirely of lowercase letters and digits is accepted; an
                // empty reply, or one containing any other character such as a brace or a space,
                // counts as a failure and goes to retryConnect.
                if (StringUtils.isEmpty(response) || !response.matches("[a-z0-9]+")) {
                    showProgress(1,"未获得数据！");
                    retryConnect();
                }else if(!response.matches("[a-z0-9]+")){
                    showProgress(1,"数据错误！");
                    retryConnect();
                }else{
                    // Parsing stays on this worker thread, so the list rebuilding in parseMedia
                    // does not block the UI.
                    parseMedia(response);
                }
            }
        }).start();
    }
    private void parseMedia(String json){
        // The decryption key is decoded from a fixed string.
        String password=AppUtils.decode("61ce5f1eb5cbd5d30a05552acabe5dbb");
        try {
            json=StringCipher.decryptAlt(password, json);
        } catch (RuntimeException e) {
            // a cut or altered reply (odd length, letters past f) fails like an empty one
            json="";
        }
        System.out.println(json);
        // A decryption failure or an empty result only shows a toast; unlike a fetch failure, it
        // does not retry.
        if(StringUtils.isEmpty(json)){
            showProgress(1,"");
            showStatus(1,"解析数据失败！");
            return;
        }
        Gson gson=new Gson();
        BeanZxMedia media;
        try {
            media=gson.fromJson(json, BeanZxMedia.class);
        } catch (JsonParseException e) {
            // so does a reply that is not JSON
            media=null;
        }
        // No channel retry happens here either: a null result or an empty list ends loading with
        // the failure toast.
        if(media==null || ListUtils.isEmpty(media.getList())){
            showProgress(1,"");
            showStatus(1,"解析数据失败！");
            return;
        }
        // The LinkedHashMap maps each keyword to its indexes in media.getList(), in order of first
        // appearance; keywords A, 音频, A, B give {A:[0,2], 音频:[1], B:[3]}.
        Map<String,List<Integer>> dic=new LinkedHashMap<>();
        int index=0;
        for (BeanZxMedia.ListBean item:media.getList()){
            // Entries with a blank keyword, or the literal "Array", are grouped under 其他.
            if(StringUtils.isEmpty(item.getKeyword())||item.getKeyword().equals("Array")){
                item.setKeyword("其他");
            }
            if(!ListUtils.isEmpty(item.getVideo())){
                for (int i=0;i<item.getVideo().size();i++){
                    // The video URLs are decoded in place, so the lists and sublists stored in
                    // rows below already hold decoded URLs.
                    item.getVideo().set(i,AppUtils.decodeUrl(item.getVideo().get(i)));
                }
            }

            if(!dic.containsKey(item.getKeyword())){
                List<Integer> ks=new ArrayList<>();
                ks.add(index);
                dic.put(item.getKeyword(),ks);
            }else{
                dic.get(item.getKeyword()).add(index);
            }

            index++;
        }
        // Clearing first stops a repeat load from appending duplicates.
        videoList.clear();
        musicList.clear();




        // Removing the 音频 group from dic sends it to musicList only, so it never appears as a
        // video section.
        List<Integer> list=dic.remove("音频");
        if(!ListUtils.isEmpty(list)){
            for(int i:list){
                BeanZxMedia.ListBean item= media.getList().get(i);
                // Entries with no videos produce no row.
                if(item.getVideo().size()==0) continue;
                // A single-video entry becomes one row that keeps the whole video list and pairs
                // it with the first subtitle, or "" when there are none.
                if(item.getVideo().size()==1) {
                    List<String> subtitle=new ArrayList<>();
                    if (ListUtils.isEmpty(item.getSubtitle()))subtitle.add("");
                    else subtitle.add(item.getSubtitle().get(0));
                    musicList.add(new BeanMediaListItem(1, item.getKeyword(), item.getTitle(), item.getVideo(), subtitle, AppUtils.decodeUrl(item.getImage())));
                    continue;
                }
                // A multi-video entry becomes one row per video, and the j-th subtitle goes with
                // the j-th video; with 3 videos and 2 subtitles the rows get s0, s1 and "".
                for (int j=0;j<item.getVideo().size();j++){
                    List<String> subtitle=new ArrayList<>();
                    if (ListUtils.isEmpty(item.getSubtitle()))subtitle.add("");
                    else if(j<item.getSubtitle().size()) subtitle.add(item.getSubtitle().get(j));
                    else subtitle.add("");
                    // subList(j, j+1) is a one-element view backed by the entry's video list.
                    musicList.add(new BeanMediaListItem(1, item.getKeyword(), item.getTitle(), item.getVideo().subList(j,j+1), subtitle, AppUtils.decodeUrl(item.getImage())));
                }
            }
        }



        // Removing the 其他 key and putting it back moves it to the end of the insertion order, so
        // that section comes after all named keywords. If the key is absent, it is put back with a
        // null list.
        dic.put("其他",dic.remove("其他"));
        for(String key:dic.keySet()){
            List<Integer> items=dic.get(key);
            if(ListUtils.isEmpty(items)) continue;
            // A type-0 row carries only the keyword and acts as the section header before that
            // keyword's items.
            videoList.add(new BeanMediaListItem(0,key,"",null,null,""));
            for(int i:items){
                BeanZxMedia.ListBean item= media.getList().get(i);
                if(item.getVideo().size()==0) continue;
                if(item.getVideo().size()==1) {
                    List<String> subtitle=new ArrayList<>();
                    if (ListUtils.isEmpty(item.getSubtitle()))subtitle.add("");
                    else subtitle.add(item.getSubtitle().get(0));
                    videoList.add(new BeanMediaListItem(1, item.getKeyword(), item.getTitle(), item.getVideo(), subtitle, AppUtils.decodeUrl(item.getImage())));
                    continue;
                }
                for (int j=0;j<item.getVideo().size();j++){
                    List<String> subtitle=new ArrayList<>();
                    if (ListUtils.isEmpty(item.getSubtitle()))subtitle.add("");
                    else if(j<item.getSubtitle().size()) subtitle.add(item.getSubtitle().get(j));
                    else subtitle.add("");
                    videoList.add(new BeanMediaListItem(1, item.getKeyword(), item.getTitle(), item.getVideo().subList(j,j+1), subtitle, AppUtils.decodeUrl(item.getImage())));
                }
            }
        }

        // A separate toast is shown for each empty list, and the success toast only when both have
        // rows; showData runs in every case.
        boolean hasVideo=videoList.size()>0;
        boolean hasAudio=musicList.size()>0;
        if(!hasVideo||!hasAudio) {
            if(!hasVideo) showStatus(1,"获取“真相视频”节目数据失败！");
            if(!hasAudio) showStatus(1,"获取“真相音频”节目数据失败！");
        }else showStatus(1,"获取数据成功！");

        showData(0);
    }
    boolean loaded=false;
    private void removeFragments(Bundle state){
        // This only runs when the activity is restored from saved state; the restored fragments
        // are removed so that the new ones added in setupViews are not stacked over them.
        if(state!=null){
            List<Fragment> fragments= getSupportFragmentManager().getFragments();
            if(fragments!=null) {
                for (Fragment item : fragments) {
                    getSupportFragmentManager().beginTransaction().remove(item).commit();
                }
            }
        }
    }

    private void switchTab(int index){
        // Selecting the tab that is already shown commits no transaction.
        if(currentTab==index) {
            return;
        }

        currentTab=index;
        FragmentTransaction transaction= getSupportFragmentManager().beginTransaction();
        if(index==1) {
            transaction.hide(videoFragment).show(musicFragment).commit();
        }
        else {
            transaction.hide(musicFragment).show(videoFragment).commit();
        }
    }

    private void showDialog(final int showType, final String msg) {
        // Nothing is shown once the activity is finishing or the weak reference is cleared.
        if (isActivityGone()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(showType==0){
                    // Only showType 0 shows a dialog; its OK button finishes the activity.
                    DialogHelper.showDialog(activityRef.get(), "提示", msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ZxyyActivity.this.finish();
                        }
                    });
                }
            }
        });
    }
    private void stopTimer() {
        if (timer != null) {
            // Cancelling, purging and then nulling the field makes a second call a no-op.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    //失败3次后提示错误，否则移除当前通道并重新获取通道
    private int retryCount = 0;

    private void retryConnect() {
        retryCount++;
        // The first and second failures reconnect; the third shows the error dialog instead.
        if (retryCount >= 3) {
            showErrorDialog(1);
            return;
        }

        // The failing channel is dropped from PathManager before connectChannel asks it for
        // another.
        if (channel != null)
            PathManager.getInstance().removePath(channel);
        connectChannel(false);
    }
    /**
     * Type 0 is used when the connect loop reaches a terminal state, and type 1 after repeated
     * load failures; both use showDialog type 0, so OK closes the activity.
     */
    private void showErrorDialog(final int type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case 0:
                        showDialog(0, "很抱歉！可能由于网络封锁等原因暂时无法获取真相影音数据。\n请选择“确定”退出，过一些时间再尝试！");
                        break;
                    case 1:
                        showDialog(0, "无法获得真相影音数据！");
                        break;
                }
            }
        });
    }
    private void showData(int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any index other than 0 does nothing.
                if (index == 0) {
                    showProgress(0, "正在显示数据...");
                    // The fragments receive the activity's own list objects.
                    videoFragment.setMediaItems(videoList);
                    musicFragment.setMediaItems(musicList);
                    showProgress(1, "");
                }
            }
        });
    }
    private void reloadData() {
        // loadData is posted to the UI thread from the connect thread, and it then starts its own
        // worker thread for the fetch.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ZxyyActivity.this.loadData();
            }
        });
    }
    /**
     * Type 0 shows or updates the progress dialog, and type 1 dismisses it; both are skipped once
     * the activity is gone.
     */
    private void showProgress(final int type,final String msg){
        if (isActivityGone()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (type){
                    case 0:
                        DialogHelper.showOrUpdateProgress(activityRef.get(),"提示",msg);
                        break;
                    case 1:
                        DialogHelper.dismissProgress();
                        break;
                }
            }
        });
    }
    /**
     * Index 2 is the toast for the first channel, 0 the toast for a switched channel, and 1 shows
     * msg with the flag set to true.
     */
    private void showStatus(final int index, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (index) {
                    case 0:
                        DialogHelper.showToast("...切换至通道" + channel.formatIndex() + "加载数据，请稍候...",false);
                        break;
                    case 2:
                        DialogHelper.showToast("...使用通道" + channel.formatIndex() + "加载数据，请稍候...",false);
                        break;
                    case 1:
                        DialogHelper.showToast(msg,true);
                        break;
                }
            }
        });
    }
    /**
     * Held weakly, so the worker threads' checks read null once the reference is cleared.
     */
    private WeakReference<ZxyyActivity> activityRef = new WeakReference<>(this);
    private boolean isActivityGone(){
        return activityRef.get()==null || activityRef.get().isFinishing();
    }
    /**
     * firstLoad picks toast 2 for the first channel and toast 0 for every later one.
     */
    boolean firstLoad=true;
    private void connectChannel(boolean ignoreNetwork) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                showProgress(0,"正在获取通道...");
                // The loop polls PathManager's state. In state 0 it starts PathManager and waits
                // 2000 ms. In states 101–104 and 115 it tries to pick a channel. States 100, 120
                // and 121 end the loop with the error dialog, and any other state is polled again
                // at once.
                while (true) {
                    try {
                        switch (PathManager.getInstance().getState()) {
                            case 0:
                                PathManager.getInstance().start();
                                Thread.sleep(2000);
                                break;
                            case 101:
                            case 102:
                            case 103:
                            case 104:
                            case 115:
                                channel = PathManager.getInstance().pickPath(ignoreNetwork, false);
                                if (channel != null) {
                                    showStatus(firstLoad?2:0, "");
                                    firstLoad=false;
                                    reloadData();
                                    showProgress(1,"");
                                    return;
                                } else {
                                    // No channel is available yet, so the loop waits 500 ms and
                                    // reads the state again.
                                    Thread.sleep(500);
                                }
                                break;
                            case 100:
                            case 120:
                            case 121:
                                showProgress(1,"");
                                showErrorDialog(0);
                                return;
                            default:
                                //其他状态立即再次查询
                                break;
                        }
                    } catch (InterruptedException e) {
                        // An interrupted sleep ends the loop and dismisses the progress dialog.
                        showProgress(1,"");
                        return;
                    }
                }
            }
        }).start();
    }
}
