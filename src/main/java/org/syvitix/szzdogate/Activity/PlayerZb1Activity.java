/*
 * Plays a fixed set of live channels in an ExoVideoView, each with one or more resolution entries,
 * and remembers each channel's resolution and picture mode through a ChannelSelection DAO and the
 * last channel through preferences. onCreate builds the channel and mode lists, loads saved
 * records, wires the player listeners and restores the last channel, then starts a background
 * thread that polls PathManager until it picks a path. The picked path goes to
 * applyChannelToPlayer, which starts a one-second reload timer and an asynchronous resolveSource
 * call; once resolveSource sets hasValidSource, the timer calls retryPlay, which builds the final
 * URL and plays it. Errors and watchdog timeouts feed handlePlaybackError, which drops the path
 * and picks another, and gives up after two failures. When mediaPath is set, a main-thread Handler
 * fetches and shows the program schedule.
 */
package org.syvitix.szzdogate.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.jarvanmo.exoplayerview.ui.ExoVideoPlaybackControlView;
import com.jarvanmo.exoplayerview.ui.ExoVideoView;
import com.jarvanmo.exoplayerview.ui.SimpleMediaSource;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.syvitix.szzdogate.Data.NamedCount;
import org.syvitix.szzdogate.Data.PlayItem;
import org.syvitix.szzdogate.Data.ScheduleItem;
import org.syvitix.szzdogate.Data.ScheduleResponse;
import org.syvitix.szzdogate.Data.SwitchVideoModel;
import org.syvitix.szzdogate.R;

import com.google.android.exoplayer2.util.Util;
import unnamed.AppUtils;
import unnamed.ChannelSelection;
import unnamed.ChannelSelectionDaoHolder;
import unnamed.DialogHelper;
import unnamed.TaggedLogger;
import unnamed.PathManager;
import unnamed.PreferenceUtils;
import unnamed.ProtocolUtils;
import unnamed.ScreenUtils;

/**
 * State is kept in fields read and written from the main thread, Timer threads and worker threads.
 * Methods reached from those threads, such as retryPlay and setControlsVisible, post their view
 * calls with runOnUiThread.
 */
public class PlayerZb1Activity extends AppCompatActivity {
    private final String logTag = "XtrZb1PlayerActivity";
    /**
     * Static, so a running schedule fetch blocks another in any instance of this activity. It is
     * set before a fetch thread starts and cleared when the fetch returns.
     */
    public static boolean isFetching = false;
    private ExoVideoView videoView;
    /**
     * Channel names in display order; the source switcher reports positions in this list to
     * onChangeSource, and each name is a key of resolutionsByChannel.
     */
    List<String> channelNames = new ArrayList<>();
    /**
     * Titles of the current channel's resolutions, in the same order as resolutions;
     * rebuildResolutionNames refills it whenever resolutions changes.
     */
    List<String> resolutionNames = new ArrayList<>();
    /**
     * Picture mode names, parallel to ratioOptions, so a name's index is also its ratioOptions
     * position.
     */
    List<String> resizeModeNames = new ArrayList<>();
    /**
     * Saved per-channel selections loaded with key 0; each change handler adds or updates an entry
     * here and in the DAO together.
     */
    private List<ChannelSelection> playRecords;
    /**
     * Position in playRecords of the current channel's record, or -1 when findRecordIndex found
     * none.
     */
    int recordIndex = -1;
    /**
     * URL field of the chosen resolution entry; restartPlayback passes it to resolveSource rather
     * than to the player.
     */
    String currentSourceCode = "";
    String channelName = "", resolutionName = "", resizeModeName = "";
    /**
     * Written by the state listener; the previous value lets an IDLE that follows IDLE or ENDED be
     * ignored, and the controls timer polls the current value for READY.
     */
    int currentPlayerState = Player.STATE_IDLE, previousPlayerState = Player.STATE_IDLE;
    List<SwitchVideoModel> resolutions = new ArrayList<>();
    List<NamedCount> ratioOptions = new ArrayList<>();
    /**
     * Counts TYPE_SOURCE errors: the first one triggers retryPlay, and the second resets the count
     * to 0 and hands off to handlePlaybackError.
     */
    int retryCount = 0;
    /**
     * Intent extra "path"; when it is null, the timeline listener is not installed and no schedule
     * is fetched.
     */
    private String mediaPath;
    /**
     * Set by exitActivity before finish, so the player listeners stop reacting during teardown.
     */
    private volatile boolean isExiting = false;
    /**
     * Starts true, so playback errors are ignored until the first onResume. onPause stores
     * videoView.isPaused() here.
     */
    private volatile boolean isPaused = true;
    /**
     * Time of the last back press that showed the exit hint; starting at 0 makes the first press
     * always show it.
     */
    private long lastBackPressTime = 0;
    /**
     * Playback failures since the last READY state; the second one ends in the exit dialog.
     */
    private int failCount = 0;
    /**
     * Weak self reference, used as the dialog context and by isActivityGone from worker threads.
     */
    private WeakReference<PlayerZb1Activity> activityRef = new WeakReference<PlayerZb1Activity>(this);
    /**
     * Path picked by the playback thread; its URL is the base of both the resolve query and the
     * final media URL.
     */
    PlayItem currentChannel;
    /**
     * Each start replaces the timer and each stop sets it to null, so null means not running.
     */
    Timer reloadTimer, controlsTimer;
    /**
     * Chooses the first toast wording in the playback thread and is then cleared.
     */
    boolean isFirstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        mediaPath = intent.getStringExtra("path");
        setContentView(R.layout.activity_player_zb1);
        // Disabled for the life of this activity; onDestroy enables it again.
        PathManager.getInstance().setEnabled(false);

        // 初始化频道列表
        initChannelList();
        // 初始化画面展示模式
        initRatioOptions();
        // 加载频道切换历史纪录
        loadRecords();
        // 适配底部虚拟导航栏
        applyNavBarPadding();
        // 初始化播放器
        initPlayer();
        // 设置为最后一次播放频道列表
        restoreLastChannel();
        // Runs last because restoreLastChannel, above, needs channelNames and resolutionsByChannel
        // from initChannelList, resizeModeNames from initRatioOptions, playRecords from
        // loadRecords and videoView from initPlayer, and the playback thread then builds on the
        // selection it made.
        startPlayback();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button exits the same way a confirmed back press does.
        if (item.getItemId() == android.R.id.home) {
            exitActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onStart() {
        super.onStart();

        // Above SDK 23 this call is paired with videoView.pause() in onStop; at or below it, with
        // onResume and onPause. The pair must stay in matching callbacks.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            videoView.resume();
        }
    }

    @Override
    protected void onResume() {
        isPaused =false;
        super.onResume();
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            videoView.resume();
        }
    }

    @Override
    public void onPause() {
        if(videoView!=null) {
            // Records whether the view itself was paused; handlePlaybackError and the IDLE check
            // in the state listener read this value.
            isPaused = videoView.isPaused();
        }
        super.onPause();

        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            videoView.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            videoView.pause();
        }
    }

    @Override
    public void onBackPressed() {
        long now = System.currentTimeMillis();
        // Two presses within 2000 ms exit. Example: a first press at t sets lastBackPressTime; a
        // press at t+1500 exits, while one at t+2500 shows the hint again and restarts the window.
        if( now - lastBackPressTime > 2000) {
            showStatusToast(1, "再按一次返回键退出播放窗口！");
            lastBackPressTime = now;
        } else {
            exitActivity();
        }
    }

    @Override
    protected void onDestroy() {
        // The timers are stopped before the view calls, so no timer task can reach retryPlay or
        // handlePlaybackError on a torn-down view. A path-picking thread still waiting is
        // interrupted, so it picks no channel for the released player.
        super.onDestroy();
        // 这里先停止计时器
        stopReloadTimer();
        stopControlsTimer();
        if (playbackThread != null)
            playbackThread.interrupt();
        videoView.pause();
        videoView.releasePlayer();

        PathManager.getInstance().setEnabled(true);
    }

    /**
     * Only large screens get the padding; its height comes from getNavBarHeight and can be 0.
     */
    private void applyNavBarPadding()
    {
        // 仅在大屏幕设备上为底部虚拟导航栏留出空间
        if (!ScreenUtils.isLargeScreen(this)) return;

        // 获取根布局
        View root = getWindow().getDecorView().findViewById(android.R.id.content);

        // 为根布局添加与虚拟键等高的底部内边距
        root.setPadding(0,0,0, getNavBarHeight());
    }

    /**
     * Reads the platform's navigation_bar_height dimension only when the device has neither a
     * permanent menu key nor a back key; otherwise returns 0.
     */
    public int getNavBarHeight() {
        boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        // 仅当设备既无 Menu 键也无 Back 键时才计算导航栏高度
        if (!hasMenuKey && !hasBackKey) {
            Resources resources = getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            return resources.getDimensionPixelSize(resourceId);
        } else {
            return 0;
        }
    }

    /**
     * Binds videoView and installs every listener. It must run before anything else calls
     * videoView, and after initChannelList and initRatioOptions, because it hands their lists to
     * the view.
     */
    private void initPlayer()
    {
        videoView = findViewById(R.id.videoView);
        videoView.setOnExoPlayerPlayerError(new ExoVideoView.PlayerErrorListener()
        {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Errors that arrive while exiting are dropped, so no retry starts on a finishing
                // activity.
                if (isExiting) return;
                switch (error.type)
                {
                    case ExoPlaybackException.TYPE_SOURCE:
                        // Example: the first source error makes retryCount 1 and retries; the next
                        // makes it 2, so the player is released, the count returns to 0 and
                        // handlePlaybackError takes over.
                        if(++retryCount > 1) {
                            retryCount = 0;
                            videoView.releasePlayer();
                            handlePlaybackError();
                        } else {
                            showStatusToast(1, String.format(Locale.getDefault(), "正在做第%d次加载努力，请稍候...", retryCount));
                            retryPlay();
                        }
                        break;
                    // Renderer and unexpected errors skip the retry and go straight to
                    // handlePlaybackError; other error types fall through the switch with no
                    // action.
                    case ExoPlaybackException.TYPE_RENDERER:
                        handlePlaybackError();
                        break;
                    case ExoPlaybackException.TYPE_UNEXPECTED:
                        handlePlaybackError();
                        break;
                }
            }
        });

        videoView.setOnExoPlayerStateChanged( new ExoVideoView.PlayerStateListener() {

            @Override
            public void onStateChanged(int state) {
                if (isExiting) return;
                previousPlayerState = currentPlayerState;
                currentPlayerState = state;

                switch (state) {
                    case Player.STATE_IDLE:
                        // 播放器进入空闲状态
                        if (isPaused && !videoView.isPaused()) return;
                        // IDLE after IDLE or ENDED is not a drop from active playback, so no
                        // watchdog starts.
                        if (previousPlayerState == Player.STATE_IDLE || previousPlayerState == Player.STATE_ENDED) {
                            return;
                        }
                        // Starts the 20-second watchdog that waits for READY.
                        startControlsTimer();
                        break;
                    case Player.STATE_ENDED:
                        // 播放完成
                        stopControlsTimer();
                        break;
                    case Player.STATE_READY:
                        // 播放器准备就绪
                        failCount = 0;
                        stopControlsTimer();
                        break;
                }
            }
        });

        if (mediaPath != null) {
            // Each timeline change posts message 0, which refreshes the program labels.
            videoView.setOnExoPlayerTimelineChanged((timeline, manifest, reason) -> handler.sendEmptyMessage(0));
        }

        // 绑定视频源列表
        videoView.setSourceList(channelNames);
        // 绑定画面展示模式列表
        List<com.jarvanmo.exoplayerview.model.RatioModel> ratios = new ArrayList<>();
        // Copies each option's display name and resize value into the view's model, in
        // initRatioOptions order.
        for(NamedCount e : ratioOptions) {
            ratios.add(new com.jarvanmo.exoplayerview.model.RatioModel(e.getName(), e.getCount()));
        }
        videoView.setRatioList(ratios);

        // 事件：关闭播放器
        videoView.setFinishListener(new ExoVideoPlaybackControlView.FinishListener()
        {
            @Override
            public void onFinish(View view) {
                videoView.pause();
                exitActivity();
            }
        });
        // 事件：切换视频源
        videoView.setChangeSourceListener(new ExoVideoPlaybackControlView.ChangeSourceListener()
        {
            @Override
            public void onChangeSource(int newIndex) {
                if(videoView == null) return;
                stopReloadTimer();
                // The reload timer is stopped before the new channel is set up;
                // applyChannelToPlayer starts a fresh one.
                videoView.stop();

                // newIndex is a position in channelNames, the list handed to setSourceList.
                channelName = channelNames.get(newIndex);
                // 保存最后一次播放的频道名称
                PreferenceUtils.putStringByKey("TvChannel", channelName);
                resolutions = resolutionsByChannel.get(channelName);
                rebuildResolutionNames();

                // A channel seen before reuses its saved resolution and mode; a new channel gets
                // the first of each and a new record.
                recordIndex = findRecordIndex();
                if (recordIndex == -1) {
                    resolutionName = resolutionNames.get(0);
                    resizeModeName = resizeModeNames.get(0);
                    ChannelSelection record = ChannelSelectionDaoHolder.getInstance().addChannelSelection(0, channelName, resolutionName, resizeModeName);
                    if (record != null) {
                        playRecords.add(record);
                    } else {
                        DialogHelper.showToast("添加数据失败！");
                    }
                } else {
                    resolutionName = playRecords.get(recordIndex).getResolution();
                    if (resolutionName.isEmpty()) {
                        resolutionName = resolutionNames.get(0);
                    }
                    resizeModeName = playRecords.get(recordIndex).getRatio();
                    if (resizeModeName.isEmpty()) {
                        resizeModeName = resizeModeNames.get(0);
                    }
                }

                // Falls back to index 0 when the saved name is not in this channel's list.
                // Example: if a saved name such as 清晰 were absent from 美东台's list of 极速 and 标准,
                // index 0, which is 极速, would be used.
                int rIndex = findResolutionIndex(resolutionName);
                currentSourceCode = resolutions.get(rIndex).getUrl();

                videoView.setDisplayName(channelName);
                videoView.setResolutionName(resolutionName);
                // Passes the list position; this equals the option's count because
                // initRatioOptions numbers the options 0 to 3 in order.
                videoView.setResizeMode(resizeModeNames.indexOf(resizeModeName));
                // Shows loading and starts path resolution for the newly chosen URL code.
                applyChannelToPlayer();
            }
        });
        // 事件：切换清晰度
        videoView.setChangeResolutionListener(new ExoVideoPlaybackControlView.ChangeResolutionListener()
        {
            @Override
            public void onChangeResolution(int newIndex) {
                if(videoView == null) return;
                stopReloadTimer();
                videoView.stop();
                // newIndex is a position in resolutionNames, the titles of the current channel's
                // resolutions.
                resolutionName = resolutionNames.get(newIndex);
                recordIndex = findRecordIndex();
                // Without a record, the mode resets to the first option and a record is added;
                // with a record, only the resolution is changed and saved.
                if (recordIndex == -1) {
                    resizeModeName = resizeModeNames.get(0);
                    ChannelSelection record = ChannelSelectionDaoHolder.getInstance().addChannelSelection(0, channelName, resolutionName, resizeModeName);
                    if (record != null) {
                        playRecords.add(record);
                    } else {
                        DialogHelper.showToast("添加数据失败！");
                    }
                } else {
                    playRecords.get(recordIndex).setResolution(resolutionName);
                    if(!ChannelSelectionDaoHolder.getInstance().updateChannelSelection(playRecords.get(recordIndex))) {
                        DialogHelper.showToast("更新数据失败！");
                    }
                }
                int rIndex = findResolutionIndex(resolutionName);
                currentSourceCode = resolutions.get(rIndex).getUrl();

                videoView.setResolutionName(resolutionName);
                applyChannelToPlayer();
            }
        });
        // 事件：切换画面模式
        videoView.setChangeRatioListener(new ExoVideoPlaybackControlView.ChangeRatioListener()
        {
            @Override
            public void onChangeRatio(int newIndex) {
                if(videoView == null) return;
                resizeModeName = resizeModeNames.get(newIndex);
                recordIndex = findRecordIndex();
                // Uses the same add-or-update rule as the other handlers, but stores only the
                // mode.
                if (recordIndex == -1) {
                    ChannelSelection record = ChannelSelectionDaoHolder.getInstance().addChannelSelection(0, channelName, resolutionName, resizeModeName);
                    if (record != null) {
                        playRecords.add(record);
                    } else {
                        DialogHelper.showToast("添加数据失败！");
                    }
                } else {
                    playRecords.get(recordIndex).setRatio(resizeModeName);
                    if(!ChannelSelectionDaoHolder.getInstance().updateChannelSelection(playRecords.get(recordIndex))) {
                        DialogHelper.showToast("更新数据失败！");
                    }
                }
                // Unlike the source and resolution handlers, this one changes the mode without
                // stopping or restarting playback.
                videoView.setResizeMode(ratioOptions.get(newIndex).getCount());
            }
        });

        // 根据当前屏幕方向设置横/竖屏状态
        videoView.setPortrait(getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT);
    }
    /**
     * Builds four modes whose counts, 0 to 3, equal their list positions, so other code can pass
     * either an index or a count to setResizeMode.
     */
    private void initRatioOptions() {
        resizeModeNames.add("原始");
        NamedCount re = new NamedCount("原始", 0);
        ratioOptions.add(re);
        resizeModeNames.add("全屏");
        re = new NamedCount("全屏", 1);
        ratioOptions.add(re);
        resizeModeNames.add("高度自适应");
        re = new NamedCount("高度自适应", 2);
        ratioOptions.add(re);
        resizeModeNames.add("宽度自适应");
        re = new NamedCount("宽度自适应", 3);
        ratioOptions.add(re);
    }

    /**
     * Sets the view's progress in thousandths of the current program's time span. Example: with a
     * start of 20:00, a next start of 21:00 and a current time of 20:15, the result is 1000 × 15
     * min / 60 min = 250.
     */
    private void updateProgress() {
        Date date = new Date();
        SimpleDateFormat oFormat = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat dFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String startDateString = oFormat.format(date);
        startDateString += " " + currentProgramStart;
        // A next start of 00:00 means midnight and is written as today's 24:00; lenient
        // SimpleDateFormat parsing rolls that to the next day's 00:00, so the end lies after the
        // start.
        String endDateString = nextProgramStart.equals("00:00")? oFormat.format(date) + " 24:00" : oFormat.format(date) + " " + nextProgramStart;
        try {
            Date startDate = dFormat.parse(startDateString);
            Date endDate = dFormat.parse(endDateString);
            // Multiplies by 1000 before dividing, so the long division keeps per-mille precision.
            long per = 1000 * (new Date().getTime() - startDate.getTime()) / (endDate.getTime() - startDate.getTime());
            videoView.setProgress((int) per);
        } catch (ParseException ignored) {
        }
    }
    /**
     * Filled by refreshCurrentProgram and kept between calls, so later calls and updateProgress
     * read the last values found.
     */
    String currentProgramName = "", currentProgramStart = "";
    String nextProgramName = "", nextProgramStart = "";
    /**
     * Written by the fetch threads and read on the main thread by refreshCurrentProgram.
     */
    ScheduleResponse epgSchedule;
    /**
     * Walks the schedule in order, comparing zero-padded HH:mm strings as text. Each item at or
     * after st and not later than now becomes current; the first later item becomes next and ends
     * the walk. An item earlier than st, such as one after midnight, becomes next once a current
     * program exists. Example: with 08:00 A and 09:00 B at 08:30, it returns A with B as next. It
     * returns "" when no next item is found.
     */
    public String refreshCurrentProgram() {
        Date now = new Date();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        String time = df.format(now);
        String st = "";
        if (epgSchedule != null && epgSchedule.getContent().size() > 0) {
            List<ScheduleItem> epgSchedules = epgSchedule.getContent();

            for (ScheduleItem m : epgSchedules) {
                if (m.time.compareTo(st) >= 0) {
                    if (time.compareTo(m.time) >= 0) {
                        currentProgramName = m.title;
                        currentProgramStart = m.time;
                        st = m.time;
                    } else if(time.compareTo(m.time) < 0) {
                        nextProgramName = m.title;
                        nextProgramStart = m.time;
                        return currentProgramName;
                    }
                } else {
                    if(!currentProgramName.isEmpty()) {
                        nextProgramName = m.title;
                        nextProgramStart = m.time;
                        return currentProgramName;
                    }
                }
            }
        }
        return "";
    }
    /**
     * Created in a field initializer during construction on the main thread, so it handles
     * messages there. Each message either shows the current and next program or, when none is
     * found and no fetch is running, starts a fetch that posts another message when it finishes.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A schedule fetch that ends after the user left neither shows it nor fetches again.
            if (isActivityGone()) return;
            //控件显示
            if (!refreshCurrentProgram().isEmpty()) {
                videoView.setProgramName(currentProgramStart + "  " + currentProgramName);
                videoView.setNextProgramName(nextProgramStart + "  " + nextProgramName);
                videoView.setCurrentTime(currentProgramStart);
                // A next start of 00:00 is shown as 24:00, so the end time reads later than the
                // start.
                if(nextProgramStart.equals("00:00"))
                    videoView.setEndTime("24:00");
                else
                    videoView.setEndTime(nextProgramStart);
            } else {
                if (!isFetching)  {
                    isFetching = true;
                    new Thread(() -> {
                        epgSchedule = ProtocolUtils.fetchSchedule(mediaPath, channelName);
                        isFetching = false;
                        handler.sendEmptyMessage(0);
                    }).start();
                }
            }
            updateProgress();
        }
    };
    /**
     * Starts a schedule fetch, then plays a source whose URL is the normalized server address
     * (left out when the channel URL already starts with http), the normalized channel URL and
     * resolvedUrl. Returns what videoView.play returns; retryPlay treats false as a failure.
     */
    private boolean playCurrentSource() {

        // 请求服务器节目名称
        if (mediaPath != null && !isFetching)  {
            isFetching = true;
            new Thread(() -> {
                epgSchedule = ProtocolUtils.fetchSchedule(mediaPath, channelName);
                isFetching = false;
                handler.sendEmptyMessage(0);
            }).start();
        }

        // 创建媒体数据源
        SimpleMediaSource source = new SimpleMediaSource(((AppUtils.normalize(currentChannel.getUrl()).startsWith("http")? "" : AppUtils.normalize(MainActivity.serverAddress)) + AppUtils.normalize(currentChannel.getUrl()) + resolvedUrl));
        source.setDisplayName(resolutionName);
        videoView.setDisplayName(channelName);
        // 构建要在播放器中动态更新的资源列表
        List<com.jarvanmo.exoplayerview.model.SwitchVideoModel> svms = new ArrayList<>();
        for(SwitchVideoModel svm : resolutions) {
            svms.add(new com.jarvanmo.exoplayerview.model.SwitchVideoModel(svm.getTitle(), svm.getUrl()));
        }
        videoView.setResolutionList(svms);
        // 设置默认画面模式
        videoView.setResizeMode(ratioOptions.get(findRatioIndex(resizeModeName)).getCount());
        // 播放媒体源
        return videoView.play(source);
    }

    /**
     * Position of the resolution titled resolutionName in resolutions, or 0 for a null, empty or
     * unknown name.
     */
    private int findResolutionIndex(String resolutionName) {
        if (resolutionName == null || resolutionName.isEmpty()) return 0;

        for (int i = 0; i < resolutions.size(); i++) {
            if (resolutions.get(i).getTitle().equals(resolutionName)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Same lookup against ratioOptions names, with the same fallback to 0.
     */
    private int findRatioIndex(String ratioName) {
        if (ratioName == null || ratioName.isEmpty()) return 0;

        for (int i = 0; i < ratioOptions.size(); i++) {
            if (ratioOptions.get(i).getName().equals(ratioName)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Returns the first record whose channel equals channelName, or -1; playRecords must already
     * be loaded.
     */
    private int findRecordIndex() {
        for (int i = 0; i < playRecords.size(); i++) {
            if (playRecords.get(i).getChannel().equals(channelName)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Key 0 is the same key every add call in this activity uses.
     */
    private void loadRecords() {
        playRecords = ChannelSelectionDaoHolder.getInstance().getChannelSelections(0);
    }

    private void startPlayback() {
        startPlaybackThread(false);
    }

    /**
     * Set by resolveSource on a worker thread and read by the reload timer and playCurrentSource,
     * hence volatile.
     */
    volatile String resolvedUrl = "";
    volatile boolean hasValidSource = false;
    /**
     * Selects the saved or first channel and its resolution and mode, writing the same fields as
     * onChangeSource without touching playback. retryPlay also reaches it on a Timer thread, so
     * its view updates and toast are posted to the UI thread.
     */
    private void restoreLastChannel() {
        String str = PreferenceUtils.getStringByKey("TvChannel", "");
        int lci;
        if (str.isEmpty()) {
            // 使用列表中的第一个频道
            lci = 0;
        } else {
            // 设置为最后一次播放频道列表
            lci = channelNames.indexOf(str);
        }

        // The resolutions lookup below needs this name to be a key of resolutionsByChannel.
        channelName = channelNames.get(lci);
        // 保存最后一次播放的频道名称
        PreferenceUtils.putStringByKey("TvChannel", channelName);
        resolutions = resolutionsByChannel.get(channelName);
        rebuildResolutionNames();

        recordIndex = findRecordIndex();
        if (recordIndex == -1) {
            resolutionName = resolutionNames.get(0);
            resizeModeName = resizeModeNames.get(0);
            ChannelSelection record = ChannelSelectionDaoHolder.getInstance().addChannelSelection(0, channelName, resolutionName, resizeModeName);
            if (record != null) {
                playRecords.add(record);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showToast("添加数据失败！");
                    }
                });
            }
        } else {
            resolutionName = playRecords.get(recordIndex).getResolution();
            if (resolutionName.isEmpty()) {
                resolutionName = resolutionNames.get(0);
            }
            resizeModeName = playRecords.get(recordIndex).getRatio();
            if (resizeModeName.isEmpty()) {
                resizeModeName = resizeModeNames.get(0);
            }
        }

        int rIndex = findResolutionIndex(resolutionName);
        // currentSourceCode is the URL field of that entry, which restartPlayback later hands to
        // resolveSource.
        currentSourceCode = resolutions.get(rIndex).getUrl();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoView.setDisplayName(channelName);
                videoView.setResolutionName(resolutionName);
                videoView.setResizeMode(resizeModeNames.indexOf(resizeModeName));
            }
        });
    }
    /**
     * Keeps resolutionNames aligned with resolutions; call it after every change to resolutions.
     */
    private void rebuildResolutionNames() {
        resolutionNames.clear();
        for (SwitchVideoModel res: resolutions) {
            resolutionNames.add(res.getTitle());
        }
    }

    /**
     * Maps a channel name to its resolution entries; every name in channelNames is a key.
     */
    HashMap<String, List<SwitchVideoModel>> resolutionsByChannel = new HashMap<>();
    /**
     * Builds eight channels in a fixed order, with one to three resolution entries each; clearing
     * first means a repeat call rebuilds the lists instead of appending to them.
     */
    private void initChannelList() {
        // 初始化频道列表
        resolutionsByChannel.clear();
        channelNames.clear();
        List<SwitchVideoModel> svms_1 = new ArrayList<>();
        channelNames.add("中国台");
        svms_1.add(new SwitchVideoModel("极速",  "d4d3e0252eb9ade3a764be908c5620cb598913cbd787662262d6952d00188638"));
        svms_1.add(new SwitchVideoModel("标准",  "d36bd31f05dc9688ef5bcc16212158c5b400c5e47d889e995866ad8000603bb6"));
        svms_1.add(new SwitchVideoModel("清晰",  "9f82a28cc927a2ed2e6424bcfb18dc3c65ad454803e82f53da2b21db0207213c"));
        resolutionsByChannel.put("中国台", svms_1);

        List<SwitchVideoModel> svms_2 = new ArrayList<>();
        channelNames.add("亚太台");
        svms_2.add(new SwitchVideoModel("极速",  "604b6aeddec42178ab397c872c22d3cdd9a0e8447b90b77f7164ffb804f0bfeb"));
        svms_2.add(new SwitchVideoModel("标准",  "bfec2d482e919194e04f1457552793c19af30991c347854cd74930e40493da3f"));
        svms_2.add(new SwitchVideoModel("清晰",  "3080abe4dc15376b7e6f8c9b07ee9dab0531f43d"));
        resolutionsByChannel.put("亚太台", svms_2);

        List<SwitchVideoModel> svms_3 = new ArrayList<>();
        channelNames.add("美东台");
        svms_3.add(new SwitchVideoModel("极速",  "c8dbb895537b3c967492ae19f10ae8bf7f320fc524c0e75a003985ba"));
        svms_3.add(new SwitchVideoModel("标准",  "b1b8de14bfd537fac85c63d51688b2188693e060b9ac0a3602cc696d"));
        resolutionsByChannel.put("美东台", svms_3);

        List<SwitchVideoModel> svms_4 = new ArrayList<>();
        channelNames.add("美西台");
        svms_4.add(new SwitchVideoModel("极速",  "4bf2d5371d44b70a95b33c81c2d271c8d852f17f6a273fb63824047705686953"));
        svms_4.add(new SwitchVideoModel("标准",  "ab23d9c7abed9bdd4e7fb5ff1bae8b78c3eb53a574f31b573fb5dd3c02029728"));
        resolutionsByChannel.put("美西台", svms_4);

        List<SwitchVideoModel> svms_5 = new ArrayList<>();
        channelNames.add("旧金山台");
        svms_5.add(new SwitchVideoModel("极速",  "e9fcc4c7cda3add58fad0a6d5fced31bfe3aba564dd3d2310c2a114c03c7626d"));
        svms_5.add(new SwitchVideoModel("标准",  "5f1a03140c07021915891e6dea31d27116400f2cd6b15cbca8d328eb04d0f4e3"));
        resolutionsByChannel.put("旧金山台", svms_5);

        List<SwitchVideoModel> svms_6 = new ArrayList<>();
        channelNames.add("加东台");
        svms_6.add(new SwitchVideoModel("极速", "d00fee93b40a10616e5f1d03abd6a7606ff3dd0524132136863acb9105c5f964"));
        resolutionsByChannel.put("加东台", svms_6);

        List<SwitchVideoModel> svms_7 = new ArrayList<>();
        channelNames.add("加西台");
        svms_7.add(new SwitchVideoModel("极速", "c85cac67adfeddc375edb6e20a66e724adba05e0e69c4a60609621c0007b224b"));
        resolutionsByChannel.put("加西台", svms_7);

        List<SwitchVideoModel> svms_8 = new ArrayList<>();
        channelNames.add("休斯敦台");
        svms_8.add(new SwitchVideoModel("标准", "ed79f1aba53ad833ad7ef2380e70c7c9928ad915991f9005952b37af040816f8"));
        resolutionsByChannel.put("休斯敦台", svms_8);

    }

    // 当视频播放错误时要重播时调用
    private void retryPlay() {
        // Hides loading, restores the saved selection and plays it. The reload timer calls this
        // once hasValidSource is set, and so does the first source error; a false from
        // playCurrentSource counts as a failure at once.
        setControlsVisible( false);
        restoreLastChannel();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!playCurrentSource()) {
                    retryCount = 0;
                    videoView.releasePlayer();
                    handlePlaybackError();
                }
            }
        });
    }

    int reloadCounter = 0, controlsCounter = 0;
    /**
     * Polls hasValidSource every second after a one-second delay. Example: if the flag is set by
     * tick 5, retryPlay runs; if ticks 1 to 19 pass without it, tick 20 stops the timer and calls
     * handlePlaybackError, about 20 seconds after the start.
     */
    private void startReloadTimer() {
        if (reloadTimer != null) {
            stopReloadTimer();
        }
        reloadTimer = new Timer();
        reloadCounter = 0;
        // 1秒延时后，每1秒执行一次
        reloadTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                reloadCounter++;
                if (reloadCounter < 20) {
                    // 每1秒执行一次，检测是否已获得有效的播放源
                    if(hasValidSource) {
                        // Stopped before retryPlay, so no later tick plays the source again.
                        stopReloadTimer();
                        retryPlay();
                    }
                } else {
                    stopReloadTimer();
                    handlePlaybackError();
                }
            }
        }, 1000, 1000);
    }
    /**
     * Watchdog started when playback drops to IDLE: if READY is seen on one of ticks 1 to 19, the
     * loading indicator is hidden; otherwise tick 20 reports a failure.
     */
    private void startControlsTimer() {
        if (controlsTimer != null) {
            stopControlsTimer();
        }
        controlsTimer = new Timer();
        controlsCounter = 0;
        // 1秒延时后，每1秒执行一次
        controlsTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                controlsCounter++;
                if (controlsCounter < 20) {
                    if (currentPlayerState == Player.STATE_READY) {
                        stopControlsTimer();
                        setControlsVisible(false);
                    }
                } else {
                    stopControlsTimer();
                    handlePlaybackError();
                }
            }
        }, 1000, 1000);
    }
    /**
     * true stops the player and shows the loading indicator, while false only hides it. The call
     * is always posted to the UI thread because Timer threads call this method.
     */
    private void setControlsVisible(boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    videoView.stop();
                    videoView.showLoading(true);
                } else {
                    videoView.showLoading(false);
                }
            }
        });
    }

    /**
     * Does nothing when no timer is running; Timer.cancel also lets a task stop its own timer from
     * inside run.
     */
    private void stopReloadTimer() {
        if (reloadTimer != null) {
            reloadTimer.cancel();
            reloadTimer.purge();
            reloadTimer = null;
        }
    }
    private void stopControlsTimer() {
        if (controlsTimer != null) {
            controlsTimer.cancel();
            controlsTimer.purge();
            controlsTimer = null;
        }
    }

    /**
     * Runs resolveSource on a new thread so that the query does not block the caller, which is the
     * UI thread when called through applyChannelToPlayer.
     */
    private void resolveSourceAsync(final String directUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                resolveSource(directUrl);
            }
        }).start();
    }
    /**
     * Queries with the channel URL, prefixed with a normalized constant unless it already starts
     * with http, and with directUrl, the chosen resolution's code.
     */
    private void resolveSource(final String directUrl) {
        String videoId = ProtocolUtils.queryVideoIdByUrl((AppUtils.normalize(currentChannel.getUrl()).startsWith("http") ? "" : AppUtils.normalize("9682e4ff7d490bf8c8a4ec46b6cff5a205671a49")) + AppUtils.normalize(currentChannel.getUrl()), directUrl);
        // hasValidSource is true only when the returned id ends with the normalized suffix. In
        // that case resolvedUrl is the id; otherwise it is empty. resolvedUrl is stored first,
        // since the reload timer plays it as soon as it sees the flag.
        resolvedUrl = videoId.endsWith(AppUtils.normalize("327ce3f10a5201ffb621187003a6f53f")) ? videoId : "";
        hasValidSource = videoId.endsWith(AppUtils.normalize("327ce3f10a5201ffb621187003a6f53f"));
    }
    /**
     * Runs on the UI thread: it shows loading, refreshes the view's resolution list and mode, then
     * calls restartPlayback(2) to start resolving the current source. The player itself starts
     * later, from retryPlay.
     */
    private void applyChannelToPlayer() {
        // The old watchdog is stopped so it cannot report a failure for the previous source.
        stopControlsTimer();
        setControlsVisible(true);
        // 设置 PlayerView 的播放源名称显示
        videoView.setDisplayName(channelName);
        // 动态更新的设置的清晰度列表
        List<com.jarvanmo.exoplayerview.model.SwitchVideoModel> sources = new ArrayList<>();
        for(SwitchVideoModel svm : resolutions) {
            sources.add(new com.jarvanmo.exoplayerview.model.SwitchVideoModel(svm.getTitle(), svm.getUrl()));
        }
        videoView.setResolutionList(sources);
        // 更新 PlayerView 的画面展示模式
        videoView.setResizeMode(resizeModeNames.indexOf(resizeModeName));
        // 重新开始播放
        restartPlayback(2);
    }

    /**
     * Type 0 shows one button that exits; type 1 adds a second button that only closes the dialog.
     * Nothing is shown once the activity is finishing.
     */
    private void showDialog(final int type, final String msg) {
        if (isActivityGone()) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case 0:
                        DialogHelper.showDialog(activityRef.get(), "提示", msg,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exitActivity(); // 选择"确定"时退出 Activity
                                    }
                                });
                        break;

                    case 1:
                        DialogHelper.showDialog(activityRef.get(), "提示", msg,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exitActivity(); // 直接退出 Activity
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        break;
                }
            }
        });
    }
    /**
     * isExiting is set before finish, so listeners that fire during teardown return early.
     */
    private void exitActivity() {
        isExiting = true;
        finish();
    }
    private void handlePlaybackError() {
        if (isPaused) return;
        // The first failure drops the current path from PathManager and picks a new one; the
        // second failure since the last READY shows the exit dialog.
        if (++failCount >= 2) {
            showLoadError(1);
            return;
        }
        if(currentChannel != null) {
            PathManager.getInstance().removePath(currentChannel);
        }
        startPlaybackThread(false);
    }
    /**
     * Mode 0 is used when no path can be found and mode 1 after repeated playback failures; both
     * end in the exit dialog.
     */
    private void showLoadError(final int mode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (mode) {
                    case 0:
                        showDialog(0,
                                "很抱歉！可能由于网络封锁等原因暂时不能播放当前频道。\n请选择“确定”退出，过一些时间再尝试！");
                        break;
                    case 1:
                        showDialog(0,
                                "当前频道暂时不能正常播放，按“确认”退出后，从新打开或过一些时间再尝试！");
                        break;
                }
            }
        });
    }

    /**
     * Clears both resolve fields before starting the timer, so values left from an earlier source
     * cannot satisfy the first tick.
     */
    private void restartPlayback(int type) {
        // 显示切换视频源提示
        showStatusToast(type, "");

        // 重置状态
        hasValidSource = false; // 状态变量：标记是否已获取有效的播放源
        resolvedUrl = "";

        // 启动定时器检查结果
        startReloadTimer();

        // 请求视源资源
        resolveSourceAsync(currentSourceCode);
    }
    /**
     * Posts applyChannelToPlayer to the UI thread, because the playback thread calls this method.
     */
    private void refreshChannelView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyChannelToPlayer();
            }
        });
    }
    /**
     * Mode 0 shows a progress dialog and mode 1 dismisses it; nothing is done once the activity is
     * finishing.
     */
    private void showMessage(int mode, final String msg) {
        if(isActivityGone()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (mode) {
                    case 0:
                        DialogHelper.showProgress(activityRef.get(), "提示", msg);
                        break;
                    case 1:
                        DialogHelper.dismissProgress();
                        break;
                }
            }
        });
    }
    /**
     * Modes 0 and 2 read currentChannel, so they are used only after a path is picked; mode 1
     * shows msg.
     */
    private void showStatusToast(final int mode, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (mode) {
                    case 0:
                        DialogHelper.showToast("...切换至通道" + currentChannel.formatIndex() + "播放，请稍候...", false);
                        break;
                    case 1:
                        DialogHelper.showToast(msg, true);
                        break;
                    case 2:
                        DialogHelper.showToast("...使用通道" + currentChannel.formatIndex() + "播放，请稍候...", false);
                        break;
                }
            }
        });
    }
    /**
     * True when the weak reference is cleared or the activity is finishing; checked before worker
     * threads post dialogs or updates.
     */
    private boolean isActivityGone() {
        return activityRef.get() == null || activityRef.get().isFinishing();
    }

    /**
     * volatile so onDestroy sees the latest thread; each call to startPlaybackThread replaces it.
     */
    private volatile Thread playbackThread;
    /**
     * Polls PathManager's state until a path is picked or one of the error states is seen, and
     * keeps the progress dialog shown in the meantime.
     */
    private void startPlaybackThread(final boolean ignored) {
        playbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 显示全屏进度对话框
                showMessage(0, "正在获取通道...");

                try {
                    while (true) {
                        int state = PathManager.getInstance().getState();

                        switch (state) {
                            case 0: {
                                // State 0 starts PathManager and waits 2 s before checking again.
                                PathManager.getInstance().start();
                                Thread.sleep(2000);
                                break;
                            }
                            case 101:
                            case 102:
                            case 103:
                            case 104: {
                                // These states wait 500 ms while PathManager has no media; once it
                                // has media, they fall through to picking a path.
                                if (PathManager.getInstance().getMediaCount() == 0) {
                                    Thread.sleep(500);
                                    break;
                                }
                                // 已有数据时继续选取通道
                            }
                            case 115: {
                                // Tries a random pick first and pickPath as a fallback; when both
                                // give null, the thread waits 500 ms and polls again.
                                currentChannel = PathManager.getInstance().pickRandomPath();
                                if (currentChannel == null) {
                                    currentChannel = PathManager.getInstance().pickPath(false, false);
                                }
                                if (currentChannel != null) {
                                    // The first pick shows the mode 2 wording, and later picks
                                    // show the mode 0 switch wording.
                                    showStatusToast(isFirstLoad ? 2 : 0, "");
                                    isFirstLoad = false;
                                    refreshChannelView();
                                    // 关闭进度对话框
                                    showMessage(1, "");
                                    return; // 已获取通道，退出线程
                                }
                                Thread.sleep(500);
                                break;
                            }

                            // These states end the thread with the no-path dialog.
                            case 100:
                            case 120:
                            case 121: {
                                // 关闭进度对话框
                                showMessage(1, "");
                                // 显示错误提示
                                showLoadError(0);
                                return; // 出现错误，退出线程
                            }

                            default: {
                                break;
                            }
                        } // end of switch()
                    }
                } catch (InterruptedException e) {
                    // 关闭进度对话框
                    showMessage(1, "");
                    // An interrupt, as sent by onDestroy, dismisses the dialog and logs the
                    // message.
                    TaggedLogger.error(e.getMessage());
                }
            }
        });
        playbackThread.start();
    }
}
