/*
 * Plays one media item in an ExoVideoView, with the stream address built from a channel that
 * PathManager picks. onCreate reads the intent extras, turns PathManager's enabled flag off until
 * onDestroy, wires the player listeners, then starts a background thread that polls PathManager
 * until it picks a channel. resumePlaying then shows the spinner and runs a once-a-second
 * reachability timer alongside a thread that probes the address; when the probe succeeds,
 * retryLoad plays the source. Player errors and stalls go to handleLoadFailure, which drops the
 * channel and fetches another, or shows an exit dialog on the second failure. Timers, worker
 * threads and the UI share volatile flags, and all UI work is posted through runOnUiThread.
 */
package org.syvitix.szzdogate.Activity;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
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
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.syvitix.szzdogate.Data.PlayItem;
import org.syvitix.szzdogate.R;

import unnamed.PathManager;
import unnamed.ScreenUtils;
import unnamed.NetUtils;
import unnamed.StringCipher;
import unnamed.TaggedLogger;
import unnamed.DialogHelper;
import unnamed.StringUtils;
import unnamed.AppUtils;
import com.google.android.exoplayer2.util.Util;

public class PlayerZxMediaActivity extends AppCompatActivity {
    private final String tag = "PlayerZxMediaActivity";

    /**
     * Channel chosen by the fetch thread; it is null until the first pick and is read by the UI,
     * timer and reachability threads when they build the address or toast text.
     */
    PlayItem channel;

    /**
     * 0 appends the decoded media URL as it stands; any other value appends a fixed decoded
     * segment followed by the media URL encrypted with StringCipher.encryptAlt.
     */
    private int mediaPlayType = 0;
    /**
     * A value of 1 makes retryLoad show the notice that the item may be sound only.
     */
    private int mediaType = 0;
    String mediaUrl = "";
    String mediaTitle = "";

    // EXO VIDEO VIEW
    private ExoVideoView videoView;
    /**
     * Cached source for the current channel, built lazily by tryLoadSource and cleared by
     * fetchChannel whenever a new channel is picked.
     */
    SimpleMediaSource mediaSource;

    // player states: 1 = idle, 3 = ready, 4 = ended
    volatile int playerState = Player.STATE_IDLE;
    /**
     * Previous state, saved so an idle report can be told apart from a drop out of buffering or
     * ready.
     */
    int lastPlayerState = Player.STATE_IDLE;
    /**
     * Set just before finish so late player callbacks do nothing while the activity winds down.
     */
    private volatile boolean exiting = false;
    /**
     * Starts true, so failures reported before the first onResume are ignored by
     * handleLoadFailure; onPause copies the view's own paused flag into it.
     */
    private volatile boolean paused = true;
    /**
     * Counts source errors for the current load; one retry is allowed before the load is treated
     * as failed.
     */
    private int retryCount = 0;
    private long lastBackPressTime = 0;
    /**
     * Failures since the player last reached the ready state; the second one ends playback with a
     * dialog.
     */
    private int failCount = 0;
    /**
     * Weak self reference handed to dialogs, and used by isActivityGone to detect a finished
     * activity.
     */
    private WeakReference<PlayerZxMediaActivity> activityRef = new WeakReference<>(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_media);

        // On a missing intent or media URL the activity is already finishing, so no player is
        // built and nothing is fetched.
        if(!readIntent())
            return;

        PathManager.getInstance().setEnabled(false);

        // initPlayer must run before startLoading, because the fetch thread ends in calls that use
        // videoView.
        applyBottomPadding();
        initPlayer();

        startLoading();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            exitPlayer();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Above API level M the player resumes in onStart and pauses in onStop; at M and below
        // onResume and onPause do it, so each start/stop cycle resumes and pauses the player once.
        if(Util.SDK_INT > Build.VERSION_CODES.M) {
            videoView.resume();
        }
    }

    @Override
    protected void onResume() {
        // Cleared before anything else so that failures arriving once the activity is in the
        // foreground are handled again.
        paused = false;
        super.onResume();
        if(Util.SDK_INT <= Build.VERSION_CODES.M) {
            videoView.resume();
        }
    }

    @Override
    public void onPause() {
        // Remembers whether playback was paused through the player controls; the idle handling in
        // the state listener and handleLoadFailure both read it.
        if(videoView != null)
            paused = videoView.isPaused();
        super.onPause();
        if(Util.SDK_INT <= Build.VERSION_CODES.M) {
            videoView.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(Util.SDK_INT > Build.VERSION_CODES.M) {
            videoView.pause();
        }
    }

    @Override
    public void onBackPressed() {
        // Exits only on a second press within 2000 ms. The first press always shows the hint,
        // since lastBackPressTime starts at 0; a press at t=0 and another at t=1500 exits, while
        // one at t=2500 shows the hint again and restarts the window.
        if((System.currentTimeMillis() - lastBackPressTime) > 2000) {
            showStatus(1, "再按一次返回键退出播放窗口！");
            lastBackPressTime = System.currentTimeMillis();
        }
        else
            exitPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Timers are stopped first so their tasks cannot start a reload or show a dialog after
        // teardown.
        stopReachTimer();
        stopPlayCheckTimer();
        // Interrupting the sleep in the fetch loop lands in its InterruptedException handler,
        // which dismisses the progress dialog; only the most recently started fetch thread is held
        // here.
        if (fetchThread != null)
            fetchThread.interrupt();
        // A missing media URL finished the activity before initPlayer made the view.
        if (videoView != null) {
            videoView.pause();
            videoView.releasePlayer();
        }

        // Restores the PathManager flag that onCreate turned off.
        PathManager.getInstance().setEnabled(true);
    }

    private boolean readIntent() {
        if (getIntent() == null) {
            DialogHelper.showToast("参数错误！");
            this.finish();
            return false;
        }

        // Both types default to 0 when the extra is missing; the title may be null and is passed
        // as is to the view and the media source.
        mediaPlayType = getIntent().getIntExtra("MediaPlayType", 0);
        mediaType = getIntent().getIntExtra("MediaType", 0);
        mediaTitle = getIntent().getStringExtra("MediaTitle");
        mediaUrl = getIntent().getStringExtra("MediaUrl");

        if (StringUtils.isEmpty(mediaUrl)) {
            DialogHelper.showToast("参数错误！");
            this.finish();
            return false;
        }

        return true;
    }

    private void applyBottomPadding() {
        // Large screens get bottom padding equal to the navigation bar height so the player's
        // controls are not drawn under the bar.
        if (ScreenUtils.isLargeScreen(this)) {
            getWindow()
                    .getDecorView()
                    .findViewById(android.R.id.content)
                    .setPadding(0, 0, 0, getNavigationBarHeight());
        }
    }

    public int getNavigationBarHeight() {
        boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        // With no hardware menu or back key the navigation keys are on screen, so the height comes
        // from the system dimension "navigation_bar_height"; otherwise the padding is 0.
        if (!hasMenuKey && !hasBackKey) {
            //The device has a navigation bar
            Resources resources = getResources();
            return resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_height", "dimen", "android"));
        }
        return 0;
    }


    //
    // =============================================================================================
    //               EXO VIDEO VIEW SECTION
    // =============================================================================================
    //

    private void initPlayer() {
        videoView = findViewById(R.id.videoView);

        videoView.setDisplayName(mediaTitle);
        // Null lists are handed to the view for the source, ratio and resolution choices.
        videoView.setSourceList(null);
        videoView.setRatioList(null);
        videoView.setResolutionList(null);

        videoView.setOnExoPlayerPlayerError(new ExoVideoView.PlayerErrorListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                if(exiting)
                    return;

                switch(error.type) {
                    case ExoPlaybackException.TYPE_SOURCE: {
                        // A source error allows one retry: the first error sets retryCount to 1,
                        // shows the attempt toast and reloads; the second makes it 2, which is
                        // over 1, so the counter resets, the player is released and the load
                        // counts as failed.
                        if(++retryCount > 1) {
                            retryCount = 0;
                            videoView.releasePlayer();
                            handleLoadFailure();
                        } else {
                            showStatus(1, String.format(Locale.getDefault(), "正在做第%d次加载努力，请稍候...", retryCount));
                            retryLoad();
                        }
                        break;
                    }
                    case ExoPlaybackException.TYPE_RENDERER: {
                        handleLoadFailure();
                        break;
                    }
                    // Error types not listed here are ignored and do not trigger a retry or a
                    // failure.
                    case ExoPlaybackException.TYPE_UNEXPECTED: {
                        handleLoadFailure();
                        break;
                    }
                }
            }
        });

        videoView.setOnExoPlayerStateChanged(new ExoVideoView.PlayerStateListener() {
            @Override
            public void onStateChanged(int state) {
                if(exiting)
                    return;

                // States are tracked even while the activity is paused, so a later idle report can
                // be compared with what came before.
                lastPlayerState = playerState;
                playerState = state;

                switch (state) {
                    case Player.STATE_IDLE: {
                        // An idle report that arrives while paused is ignored unless isPaused returns
                        // true. This keeps it from starting the stall check.
                        if(paused && !videoView.isPaused()) {
                            return;
                        }

                        // Only a drop into idle from buffering or ready (for example 3 to 1)
                        // starts the stall check; idle after idle or after the end of playback
                        // does not.
                        if(lastPlayerState != Player.STATE_IDLE && lastPlayerState != Player.STATE_ENDED)
                            startPlayCheckTimer();
                        break;
                    }
                    case Player.STATE_READY: {
                        // Reaching ready proves the channel works, so earlier failures no longer
                        // count toward the exit dialog.
                        failCount = 0;
                        stopPlayCheckTimer();
                        break;
                    }
                    case Player.STATE_ENDED: {
                        stopPlayCheckTimer();
                        break;
                    }
                }
            }
        });

        videoView.setFinishListener(new ExoVideoPlaybackControlView.FinishListener() {
            @Override
            public void onFinish(View view) {
                // The close control pauses first so audio stops before the activity finishes.
                videoView.pause();
                exitPlayer();
            }
        });
    }

    private boolean tryLoadSource() {
        // The source is built once per channel. Later calls reuse the cached instance until
        // fetchChannel picks another channel.
        if(mediaSource == null)
            buildMediaSource();

        // A false result from play is handled by retryLoad as an immediate load failure.
        return videoView.play(mediaSource);
    }

    private void startUrlCheck() {
        // The reachability check does network calls, so it runs on its own thread while
        // startReachTimer polls its result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkReachable();
            }
        }).start();
    }

    private void buildMediaSource() {
        if(mediaSource == null) {
            // The address joins a decoded prefix, the normalized decoded channel URL and the media
            // part selected by mediaPlayType; checkReachable builds the same string, so changing
            // one without the other would probe a different address from the one played.
            String url =  AppUtils.decode("9682e4ff7d490bf8c8a4ec46b6cff5a205671a49") +
                    AppUtils.normalize(AppUtils.decode(channel.getUrl())) +
                    (mediaPlayType == 0 ?
                        AppUtils.decode(mediaUrl) :
                        AppUtils.decode("39b4044553d640086f7e79638dfda140d37c8c8a87813b9e015224bd") + StringCipher.encryptAlt(AppUtils.decode("61cd77a282dd558e61c54e5b002aa375"), AppUtils.decode(mediaUrl)));

            mediaSource = new SimpleMediaSource(url);
            mediaSource.setDisplayName(mediaTitle);
        }
    }

    int reachCheckCount = 0;
    int playCheckCount = 0;
    /**
     * Written by the reachability thread and read by the reach timer thread, hence volatile.
     */
    volatile boolean reachable = false;

    private void retryLoad() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the spinner that resumePlaying showed before the reachability wait.
                setLoadingVisible(false);
                if(mediaType == 1) {
                    showStatus(1, "真相音频可能只有声音，无图像，屏幕为黑色背景，此属正常。");
                }

                // Runs on the UI thread, since timer tasks and the error listener both reach this
                // method from other threads.
                if(!tryLoadSource()) {
                    retryCount = 0;
                    videoView.releasePlayer();
                    handleLoadFailure();
                }
            }
        });
    }

    /*
     * ------------------------ Start Reachable Check Timer
     */
    private Timer reachTimer;

    private void startReachTimer() {
        if (reachTimer != null)
            stopReachTimer();

        reachTimer = new Timer();
        reachCheckCount = 0;
        // Ticks every 1000 ms after a 1000 ms delay. Ticks 1 to 19 only watch the reachable flag:
        // if the probe sets it at about 3.5 s, tick 4 stops the timer and loads the source. Tick
        // 20, about 20 s in, gives up and reports a failure.
        reachTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                ++reachCheckCount;
                if(reachCheckCount < 20) {
                    if (reachable) {
                        TaggedLogger.print("EVV startTimer(): isReachable=true");
                        stopReachTimer();
                        retryLoad();
                    }
                }
                else {
                    TaggedLogger.print("EVV startTimer(): isReachable=false, refresh data...");
                    stopReachTimer();
                    handleLoadFailure();
                }
            }
        }, 1000, 1000);
    }

    private void startPlayCheckTimer() {
        if (playCheckTimer != null)
            stopPlayCheckTimer();

        playCheckTimer = new Timer();
        playCheckCount = 0;
        // Same 20 tick scheme as the reach timer, but it waits for the player to report ready;
        // about 20 s without it counts as a failure.
        playCheckTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                ++playCheckCount;
                if(playCheckCount < 20) {
                    if (playerState == Player.STATE_READY) {
                        stopPlayCheckTimer();
                        // Hides the spinner once playback is running again.
                        setLoadingVisible(false);
                    }
                }
                else {
                    stopPlayCheckTimer();
                    handleLoadFailure();
                }
            }
        }, 1000, 1000);
    }

    private void setLoadingVisible(boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Showing the spinner also stops the player, so the old stream halts while a
                // channel is rechecked.
                if(visible) {
                    videoView.stop();
                    videoView.showLoading(true);
                }
                else
                    videoView.showLoading(false);
            }
        });
    }

    private void stopReachTimer() {
        TaggedLogger.print("EVV stopTimer()....");
        if (reachTimer != null) {
            // Cancel stops further ticks, purge drops cancelled tasks and clearing the field lets
            // a start method build a fresh timer; with no timer this only logs.
            reachTimer.cancel();
            reachTimer.purge();
            reachTimer = null;
        }
    }

    /*
     * =============================== Start Play Check Timer
     */
    private Timer playCheckTimer;
    private void stopPlayCheckTimer() {
        if (playCheckTimer != null) {
            playCheckTimer.cancel();
            playCheckTimer.purge();
            playCheckTimer = null;
        }
    }

    //
    // =============================================================================================
    //               STREAM DATA SOURCE SECTION
    // =============================================================================================
    //
    private void startLoading() {
        // The first fetch passes false; handleLoadFailure also refetches with false.
        fetchChannel(false);
    }

    private void checkReachable() {
        String url =  AppUtils.decode("9682e4ff7d490bf8c8a4ec46b6cff5a205671a49") +
                AppUtils.normalize(AppUtils.decode(channel.getUrl())) +
                (mediaPlayType == 0 ?
                        AppUtils.decode(mediaUrl) :
                        AppUtils.decode("39b4044553d640086f7e79638dfda140d37c8c8a87813b9e015224bd") + StringCipher.encryptAlt(AppUtils.decode("61cd77a282dd558e61c54e5b002aa375"), AppUtils.decode(mediaUrl)));

        // The built address is resolved before probing; an empty result reports a failure through
        // handleLoadFailure.
        url = NetUtils.resolveUrl(url,true, 10000);
        if (TextUtils.isEmpty(url)) {
            handleLoadFailure();
        }
        // The probe result is only stored here; the reach timer thread picks it up on its next
        // tick.
        reachable = NetUtils.isReachable(url, 1, 5000, true);
    }

    //
    // =============================================================================================
    //               EXO EVENT HANDLER SECTION
    // =============================================================================================
    //
    boolean firstLoad = true;
    private void showAlertDialog(final int type, final String message) {
        // Skips posting once the activity is finishing or its reference has been cleared.
        if(isActivityGone())
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch(type) {
                    case 0: {
                        // Type 0 has a single button that exits the player.
                        DialogHelper.showDialog(activityRef.get(), "提示", message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exitPlayer();
                            }
                        });
                        break;
                    }
                    case 1: {
                        // Type 1 adds a second button whose handler does nothing, so the dialog is
                        // dismissed and playback stays.
                        DialogHelper.showDialog(activityRef.get(), "提示", message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exitPlayer();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        break;
                    }
                }
            }
        });
    }

    private void exitPlayer() {
        // Set before finish so the player listeners ignore callbacks that arrive during teardown.
        exiting = true;
        this.finish();
    }

    private void handleLoadFailure() {
        // Failures while paused are dropped without counting, so background errors do not switch
        // channels.
        if(paused)
            return;

        ++failCount;
        // First failure: the count becomes 1, the channel is removed from PathManager and another
        // is fetched. A second failure before any ready state makes it 2 and shows the exit
        // dialog.
        if(failCount >= 2) {
            showPlayError(1);
            return;
        }

        if(channel != null) {
            PathManager.getInstance().removePath(channel);
        }

        fetchChannel(false);
    }

    private void showPlayError(final int type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Type 0 is used when PathManager reports one of its error states, type 1 after
                // repeated playback failures; both show the exit only dialog.
                switch (type) {
                    case 0: {
                        PlayerZxMediaActivity.this.showAlertDialog(0, "很抱歉！可能由于网络封锁等原因暂时无法播放当前节目。\n请选择“确定”退出，过一些时间再尝试，谢谢。");
                        break;
                    }
                    case 1: {
                        PlayerZxMediaActivity.this.showAlertDialog(0, "当前视频暂时不能正常播放，按“确认”退出后，请选择其他真象视频播放，或过一些时间再重新尝试，谢谢。");
                        break;
                    }
                }
            }
        });
    }

    private void beginSourceSwitch(final int SynchControl) {
        // Cleared first so a true left over from an earlier probe cannot make the new timer load
        // before the new check has run.
        reachable = false;
        TaggedLogger.print("EVV switchSourceOrResolution(): startTimer()...");
        startReachTimer();
        startUrlCheck();
    }

    private void resumePlaying() {
        TaggedLogger.print("start playing again...");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The stall check is stopped because the player is about to be stopped on purpose,
                // and its idle report must not count as a stall.
                stopPlayCheckTimer();
                setLoadingVisible(true);
                beginSourceSwitch(2);
            }
        });
    }

    //
    // =============================================================================================
    //               MESSAGE UI SECTION
    // =============================================================================================
    //
    private void showProgress(final int type, final String message) {
        if(isActivityGone())
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Type 0 shows the progress dialog, type 1 dismisses it; other values do nothing.
                switch (type) {
                    case 0: {
                        DialogHelper.showProgress(activityRef.get(), "提示", message);
                        break;
                    }
                    case 1: {
                        DialogHelper.dismissProgress();
                        break;
                    }
                }
            }
        });
    }
    private void showStatus(final int type, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Type 0 announces a switch to another channel, type 2 the first channel used, and
                // type 1 shows the given message; types 0 and 2 read channel, so it must already
                // be picked.
                switch (type) {
                    case 0: {
                        DialogHelper.showToast("...切换至通道" + channel.formatIndex() + "播放，请稍候...", false);
                        break;
                    }
                    case 1: {
                        DialogHelper.showToast(message, true);
                        break;
                    }
                    case 2: {
                        DialogHelper.showToast("...使用通道" + channel.formatIndex() + "播放，请稍候...", false);
                        break;
                    }
                }
            }
        });
    }

    //
    // =============================================================================================
    //               DATA LOGIC SECTION
    // =============================================================================================
    //
    private boolean isActivityGone() {
        // True when the activity has been collected or is finishing, so dialogs are not shown over
        // a closing window.
        return (activityRef.get() == null || activityRef.get().isFinishing());
    }

    private volatile Thread fetchThread;
    private void fetchChannel(final boolean forceReload) {
        // Polling sleeps, so it runs on a worker thread; its UI effects go through methods that
        // post to the UI thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                showProgress(0, "正在获取通道...");

                try {
                    for (; ; ) { // polls the path state until a channel is picked or an error state is reached
                        int state = PathManager.getInstance().getState();

                        // State 0 makes the loop start PathManager and wait 2000 ms before
                        // checking the state again.
                        if(state == 0) {
                            PathManager.getInstance().start();

                            Thread.sleep(2000);
                        }
                        else if (state == 100 || state == 120 || state == 121) {
                            showProgress(1, "");
                            showPlayError(0);
                            // States 100, 120 and 121 end the loop with the network error dialog,
                            // so no channel is tried.
                            break;
                        } else if(state == 101
                                || state == 102
                                || state == 103
                                || state == 104
                                || state == 115) {
                            // For states 101 to 104 the loop waits in 500 ms steps until
                            // PathManager reports at least one media entry; state 115 goes
                            // straight to picking.
                            if(state != 115 && PathManager.getInstance().getMediaCount() == 0) {
                                Thread.sleep(500);
                                continue;
                            }

                            channel = PathManager.getInstance().pickPath(forceReload, false);
                            if(channel != null) {
                                // The cached source holds the previous channel's address.
                                mediaSource = null;
                                // The first channel is announced with type 2 and each later one
                                // with type 0, using the firstLoad flag.
                                showStatus((firstLoad ? 2 : 0), "");
                                firstLoad = false;
                                // Starts the reachability wait; the source is loaded only once the
                                // probe for this channel succeeds.
                                resumePlaying();

                                showProgress(1, "");
                                break;
                            }
                            else {
                                // No channel is available yet, so the loop tries again after 500
                                // ms.
                                Thread.sleep(500);
                                continue;
                            }
                        }
                    }
                } catch (InterruptedException ex) {
                    // An interrupt, such as the one from onDestroy, ends the fetch; the progress
                    // dialog is dismissed so it does not stay on screen.
                    showProgress(1, "");
                    TaggedLogger.error(ex.getMessage());
                }
            }
        });
        // The field is overwritten on each fetch, so onDestroy reaches only the newest thread.
        fetchThread = thread;
        thread.start();
    }

}
