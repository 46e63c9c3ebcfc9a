/*
 * Plays a video whose address comes in intent extras, using an ExoPlayer-based view, and when a
 * local path is given it also shows the current and next program from a fetched schedule. onCreate
 * parses the intent (rewriting loopback addresses onto the local path), pads for the navigation
 * bar, wires the player callbacks and then starts playback. Addresses containing ".mp4" or ".m3u8"
 * are prepared directly as HLS or progressive sources; others are scraped on a worker thread for
 * an m3u8 address first. Schedule fetches run on worker threads and post to a main-thread handler
 * that refreshes the program labels.
 */
package org.syvitix.szzdogate.Activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.syvitix.exoplayerview.ui.ExoVideoViewForWebVideo;
import org.syvitix.exoplayerview.ui.SimpleMediaSource;
import org.syvitix.szzdogate.Data.ScheduleItem;
import org.syvitix.szzdogate.Data.ScheduleResponse;
import org.syvitix.szzdogate.R;

import unnamed.ScreenUtils;
import unnamed.NetUtils;
import unnamed.TaggedLogger;
import unnamed.ProtocolUtils;
import unnamed.DialogHelper;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class PlayerWebVideoActivity extends AppCompatActivity
{
    /**
     * Static, so it is shared by every instance; it is set on the main thread before a schedule
     * fetch thread starts and cleared by that thread, so no second fetch starts while one is
     * pending.
     */
    static public boolean loading =false;
    private final String tag = "PlayerWebVideoActivity";

    // Describes whether the Activity is in the process of stopping or destroying.
    private volatile boolean finishing = false;
    /**
     * Starts true, so onPlaybackError ignores errors until onResume; onPause then records whether
     * the view itself was paused.
     */
    private volatile boolean paused = true;
    private boolean ready = false;

    private ExoVideoViewForWebVideo playerView;

    private String videoUrl;
    private String videoName;
    /**
     * Base prefix for rewritten loopback addresses and the argument to the schedule fetch; when
     * null, no schedule is fetched and no labels are shown.
     */
    private String localPath;

    /**
     * Filled by the parsing thread for scraped addresses and read later by myHandler on the main
     * thread.
     */
    private SimpleMediaSource mediaSource;

    private WeakReference<PlayerWebVideoActivity> activityRef = new WeakReference<>(this);

    /**
     * Written by worker threads and read by updateCurrentProgram on the main thread.
     */
    ScheduleResponse schedule;

    String currentProgramName = "";
    String currentProgramTime = "";
    String nextProgramName = "";
    String nextProgramTime = "";

    /**
     * Created while the activity is constructed, so it runs on the main looper. If a current
     * program resolves, both labels are set; otherwise a fetch starts and posts back here, so a
     * schedule that still yields no current program leads to another fetch.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            if ( !updateCurrentProgram().isEmpty() )
            {
                playerView.setProgramName(currentProgramTime + "  " + currentProgramName);
                playerView.setNextProgramName(nextProgramTime + "  " + nextProgramName);
            }
            else
            {
                // 节目单加载
                if ( !loading )
                {
                    loading = true;
                    // 提取节目单
                    Thread th = new Thread(() -> {
                        schedule = ProtocolUtils.fetchSchedule(localPath, videoName);
                        loading =false;
                        handler.sendEmptyMessage(0);
                    });
                    th.start();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 解析意图
        if ( !parseIntent() )
            return;

        setContentView(R.layout.activity_player_web_video);

        applyNavigationBarPadding();

        initPlayerView();
        startPlayback();
    }

    @Override
    public void onStart() {
        super.onStart();
        // On API levels above 23, playback follows onStart/onStop so video keeps running while
        // visible but paused in multi-window; lower levels use onResume/onPause instead.
        if( Util.SDK_INT > Build.VERSION_CODES.M)
        {
            playerView.play();
        }
    }

    @Override
    public void onResume() {
        paused = false;
        super.onResume();
        if (Util.SDK_INT <= Build.VERSION_CODES.M)
        {
            playerView.play();
        }
    }

    @Override
    public void onPause() {
        if ( playerView != null )
        {
            // Captured before super.onPause so a user pause is remembered and later errors are not
            // reported.
            paused = playerView.isPaused();
        }
        super.onPause();
        if (Util.SDK_INT <= Build.VERSION_CODES.M)
        {
            playerView.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > Build.VERSION_CODES.M)
        {
            playerView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // playerView is null when onCreate returned early after a bad intent, and onDestroy still
        // runs in that case.
        if ( playerView != null )
        {
            playerView.pause();
            playerView.release();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private boolean parseIntent()
    {
        if ( getIntent() == null )
        {
            finish();
            return false;
        }

        videoUrl = getIntent().getStringExtra("VideoUrl");
        videoName = getIntent().getStringExtra("VideoName");
        localPath = getIntent().getStringExtra("path");
        if ( videoUrl != null && videoUrl.contains("127.0.0.1") )
        {
            try {
                URI url = new URI(videoUrl);
                videoUrl = localPath + url.getPath();
            }catch (Exception ex){}
        }

        if ( TextUtils.isEmpty(videoUrl) || videoUrl.contains("127.0.0.1") )
        {
            DialogHelper.showToast("参数错误！");
            finish();
            return false;
        }

        return true;
    }


    private void applyNavigationBarPadding()
    {
        if (ScreenUtils.isLargeScreen(this))
        {
            int navigationBarHeight = getNavigationBarHeight();
            getWindow()
                    .getDecorView()
                    .findViewById(android.R.id.content)
                    .setPadding(0, 0, 0, navigationBarHeight);
        }
    }

    public int getNavigationBarHeight()
    {
        boolean hasMenuKey = ViewConfiguration
                .get(this)
                .hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap
                .deviceHasKey(KeyEvent.KEYCODE_BACK);

        // An on-screen bar is assumed only when there is neither a permanent menu key nor a
        // hardware back key; the height comes from the system dimen in pixels, otherwise 0.
        if ( !hasMenuKey && !hasBackKey )
        {
            Resources resources = getResources();
            int resourceId = resources
                    .getIdentifier("navigation_bar_height", "dimen", "android");
            return resources.getDimensionPixelSize(resourceId);
        }

        return 0;
    }

    private void initPlayerView()
    {
        playerView = findViewById(R.id.player_view);

        // All three error types are logged and then handled the same way by onPlaybackError;
        // callbacks are dropped once exit has begun.
        playerView.setOnExoPlayerPlayerError(e -> {
            if ( finishing ) return;

            switch (e.type) {
                case ExoPlaybackException.TYPE_SOURCE:
                    TaggedLogger.print("EVV: onExoPlayerPlayerError = TYPE_SOURCE -> [e.getMessage() = " +
                            e.getMessage() + ", e.getSourceException()= " +
                            ( e.getSourceException() == null ? "" : e.getSourceException().getMessage() ) + "]");
                    onPlaybackError();
                    break;
                case ExoPlaybackException.TYPE_RENDERER:
                    TaggedLogger.print("EVV: onExoPlayerPlayerError = TYPE_RENDERER -> [e.getMessage() = " +
                            e.getMessage() + ", e.getRendererException()= " +
                            ( e.getRendererException() == null ? "" : e.getRendererException().getMessage() ) + "]");
                    onPlaybackError();
                    break;
                case ExoPlaybackException.TYPE_UNEXPECTED:
                    TaggedLogger.print("EVV: onExoPlayerPlayerError = TYPE_UNEXPECTED -> [e.getMessage() = " +
                            e.getMessage() + ", e.getUnexpectedException()= " +
                            ( e.getUnexpectedException() == null ? "" : e.getUnexpectedException().getMessage() ) + "]");
                    onPlaybackError();
                    break;
            }
        });
        playerView.setOnExoPlayerStateChanged(playbackState -> {
            if ( finishing ) return;

            switch (playbackState) {
                case Player.STATE_IDLE:
                    TaggedLogger.print("EVV: onExoPlayerStateChanged = STATE_IDLE");
                    break;
                case Player.STATE_BUFFERING:
                    TaggedLogger.print("EVV: onExoPlayerStateChanged = STATE_BUFFERING");
                    break;
                case Player.STATE_READY:
                    TaggedLogger.print("EVV: onExoPlayerStateChanged = STATE_READY.");
                    ready = true;
                    // RESULT_OK only if the player reached STATE_READY at least once. Set here,
                    // since finish() hands the result over before onDestroy runs.
                    setResult(RESULT_OK);
                    break;
                case Player.STATE_ENDED:
                    TaggedLogger.print("EVV: onExoPlayerStateChanged = STATE_ENDED");
                    break;
            }
        });

        // Each timeline change re-derives the program labels, since the current program shifts as
        // time passes.
        if ( localPath != null )
            playerView.setOnExoPlayerTimelineChanged((timeline, manifest, reason) -> {
                handler.sendEmptyMessage(0);
            });

        playerView.setFinishListener(v -> {
            playerView.pause();
            exit();
        });

        int orientation = getResources().getConfiguration().orientation;
        playerView.setPortrait( orientation == Configuration.ORIENTATION_PORTRAIT );
    }

    private void startPlayback()
    {
        // playVideo returns false only when a direct prepare fails; a scraped address is prepared
        // later on another path.
        if ( !playVideo() )
        {
            playerView.release();
            onPlaybackError();
        }
    }

    private MediaSource buildMediaSource()
    {
        Uri mediaUri = Uri.parse(videoUrl);

        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(
                        this,
                        Util.getUserAgent(this, "APP"));


        // The choice tests for ".m3u8" anywhere in the address, so "a.mp4?x=.m3u8" is built as
        // HLS.
        return videoUrl.contains(".m3u8") ?
                new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(mediaUri) :
                new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(mediaUri);
    }

    /**
     * Compares "HH:mm" strings lexicographically, which matches time order because hours are
     * zero-padded 24-hour values. With items 08:00 A, 12:00 B, 18:00 C and now 13:05, A then B
     * become current, C becomes next, and "B" is returned. If every entry is at or before now, the
     * loop ends and "" is returned, and the label fields keep their last values.
     */
    public String updateCurrentProgram()
    {
        Date curDate = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        String curTime = format.format(curDate);

        String lastTime = "";
        if ( schedule != null && schedule.getContent().size() > 0 )
        {
            for( ScheduleItem item : schedule.getContent() )
            {
                // An entry earlier than the last past entry is taken as wrapping into the next
                // day, and it becomes the next program once a current one exists.
                if( item.time.compareTo(lastTime) >= 0 )
                {
                    if (curTime.compareTo(item.time) >= 0)
                    {
                        currentProgramName = item.title;
                        currentProgramTime = item.time;

                        lastTime = item.time;
                    }
                    else if (curTime.compareTo(item.time) < 0)
                    {
                        nextProgramName = item.title;
                        nextProgramTime = item.time;
                        return currentProgramName;
                    }
                }
                else
                {
                    if ( !currentProgramName.isEmpty() )
                    {
                        nextProgramName = item.title;
                        nextProgramTime = item.time;
                        return currentProgramName;
                    }
                }
            }
        }

        return "";
    }
    /**
     * Also starts the schedule fetch, so the program labels load in parallel with the video.
     */
    private boolean playVideo()
    {
        // 提取节目单
        if ( localPath != null && !loading )
        {
            loading = true;

            Thread th = new Thread(() -> {
                schedule = ProtocolUtils.fetchSchedule(localPath, videoName);
                loading =false;

                handler.sendEmptyMessage(0);
            });
            th.start();
        }

        // mp4 / m3u8 地址直接播放，其他地址先从页面中解析出 m3u8 地址
        boolean nonTxyCDN = videoUrl.contains(".mp4") || videoUrl.contains(".m3u8");
        if ( nonTxyCDN )
        {
            MediaSource mediaSource = buildMediaSource();
            playerView.setDisplayName(videoName);
            if( !playerView.prepareMediaSource(mediaSource) )
                return false;
        }
        else
        {
            // Built on the main thread so the prepare runs there after the parsing thread posts to
            // it.
            Handler myHandler = new Handler(){
                @Override
                public void handleMessage(Message msg)
                {
                    playerView.prepareMediaSource(mediaSource);
                }
            };

            // Scraping does network I/O, so it stays off the main thread; if nothing matches,
            // videoUrl becomes "" and the source is built from that.
            Thread th = new Thread(()->{
                // 解析
                videoUrl = parseM3u8Url(videoUrl);
                mediaSource = new SimpleMediaSource(videoUrl);

                // The view is touched only from the UI thread.
                runOnUiThread(() -> playerView.setDisplayName(videoName));

                myHandler.sendEmptyMessage(0);
            });
            th.start();
        }


        return true;
    }

    /**
     * Rebuilds a source from the current videoUrl; showPlaybackError uses it to retry m3u8
     * streams.
     */
    private void playMediaSource()
    {
        MediaSource mediaSource = buildMediaSource();
        playerView.setDisplayName(videoName);
        playerView.prepareMediaSource(mediaSource);
    }

    private String parseM3u8Url(String videoUrl)
    {
        String url = "";
        try {
            String searchText = NetUtils.fetchPageText(videoUrl, true, 10000);
            Pattern pattern = Pattern.compile("var ymk_m3u8 = '(.+?)'");
            Matcher matcher = pattern.matcher(searchText);
            if (matcher.find())
            {
                url = matcher.group(1);

                if ( url.startsWith("//") )
                    url = "https:" + url;

                if ( !url.startsWith("http") )
                {
                    URI uri = new URI(videoUrl);
                    url = "https://" + uri.getAuthority() + url;
                }
            }
        }
        catch (Exception ex){}

        return url;
    }

    private void onPlaybackError()
    {
        // While the user has paused, errors are not retried or reported.
        if ( paused ) return;

        showPlaybackError(0);
    }

    private void showPlaybackError(int type)
    {
        // Posted to the UI thread because player callbacks and startPlayback both call here. An
        // m3u8 address is prepared again on every error; other addresses only get a toast.
        runOnUiThread(()->{
            if ( type == 0 )
            {
                if( videoUrl.contains(".m3u8") )
                {
                    playMediaSource();
                }
                else
                {
                    DialogHelper.showToast("播放出错！若已中断播放，请手动退出或是点击播放按键再尝试，谢谢");
                }
            }
        });
    }

    private void exit()
    {
        // Set before finish so player callbacks that arrive during teardown return early.
        finishing = true;
        finish();
    }
}
