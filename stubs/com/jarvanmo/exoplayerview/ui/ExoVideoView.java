/*
 * Stand-in (no registry serves it): the jarvanmo-style ExoPlayer video view, with exactly the
 * members the app calls. It plays through an ExoPlayer 2.14.2 SimpleExoPlayer and reports the
 * player's states, errors and timeline to the app's listeners; its control bar
 * (ExoVideoPlaybackControlView) lets the user pick a source, a resolution or a picture mode,
 * pause, or close.
 */
package com.jarvanmo.exoplayerview.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.video.VideoSize;
import com.jarvanmo.exoplayerview.model.SwitchVideoModel;
import com.jarvanmo.exoplayerview.model.RatioModel;

import java.util.List;

public class ExoVideoView extends FrameLayout {
    /** Player errors. */
    public interface PlayerErrorListener { void onPlayerError(ExoPlaybackException error); }
    /** Player states (Player.STATE_IDLE 1, BUFFERING 2, READY 3, ENDED 4). */
    public interface PlayerStateListener { void onStateChanged(int playbackState); }
    /** Timeline changes, with the player's current manifest (null for plain files). */
    public interface TimelineListener { void onTimelineChanged(Timeline timeline, Object manifest, int reason); }

    private final SurfaceView surface;
    private final ProgressBar loading;
    private final ExoVideoPlaybackControlView controls;
    private SimpleExoPlayer player;
    private PlayerErrorListener errorListener;
    private PlayerStateListener stateListener;
    private TimelineListener timelineListener;
    private List<RatioModel> ratios;
    private String displayName = "";
    private int resizeMode;
    private float videoAspect;
    private boolean portrait;

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (stateListener != null) stateListener.onStateChanged(state);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            if (errorListener != null) errorListener.onPlayerError(error);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            if (timelineListener != null && player != null)
                timelineListener.onTimelineChanged(timeline, player.getCurrentManifest(), reason);
        }

        @Override
        public void onVideoSizeChanged(VideoSize size) {
            videoAspect = size.height == 0 ? 0 : size.width * size.pixelWidthHeightRatio / size.height;
            requestLayout();
        }
    };

    public ExoVideoView(Context context) {
        this(context, null);
    }

    public ExoVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(context);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        loading = new ProgressBar(context);
        loading.setVisibility(GONE);
        addView(loading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        controls = new ExoVideoPlaybackControlView(context);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        controls.playPause.setOnClickListener(v -> {
            if (isPaused()) resume(); else pause();
        });
    }

    /** Plays the source's address from the start; false when there is nothing to play. */
    public boolean play(SimpleMediaSource source) {
        if (source == null || source.url == null) return false;
        try {
            if (player == null) {
                player = new SimpleExoPlayer.Builder(getContext()).build();
                player.addListener(playerListener);
                player.setVideoSurfaceView(surface);
            }
            controls.sourceName.setText(source.name);
            player.setMediaItem(MediaItem.fromUri(source.url));
            player.prepare();
            resume();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Plays (or goes on playing) the prepared source. */
    public void resume() {
        if (player != null) player.setPlayWhenReady(true);
        controls.playPause.setText("暂停");
    }

    public void pause() {
        if (player != null) player.setPlayWhenReady(false);
        controls.playPause.setText("播放");
    }

    /** True when playback is paused or nothing is loaded. */
    public boolean isPaused() {
        return player == null || !player.getPlayWhenReady();
    }

    /** Stops playback (the player goes idle and keeps no source); play(source) plays again. */
    public void stop() {
        if (player != null) {
            player.stop();
            player.clearMediaItems();
        }
    }

    /** Releases the player; play(source) makes a new one. */
    public void releasePlayer() {
        if (player != null) {
            player.removeListener(playerListener);
            player.release();
            player = null;
        }
    }

    /** Shows or hides the loading indicator. */
    public void showLoading(boolean show) {
        loading.setVisibility(show ? VISIBLE : GONE);
    }

    public void setOnExoPlayerPlayerError(PlayerErrorListener listener) {
        errorListener = listener;
    }

    public void setOnExoPlayerStateChanged(PlayerStateListener listener) {
        stateListener = listener;
    }

    public void setOnExoPlayerTimelineChanged(TimelineListener listener) {
        timelineListener = listener;
    }

    public void setFinishListener(ExoVideoPlaybackControlView.FinishListener listener) {
        controls.finishListener = listener;
    }

    public void setChangeSourceListener(ExoVideoPlaybackControlView.ChangeSourceListener listener) {
        controls.sources.listener = listener == null ? null : listener::onChangeSource;
    }

    public void setChangeResolutionListener(ExoVideoPlaybackControlView.ChangeResolutionListener listener) {
        controls.resolutions.listener = listener == null ? null : listener::onChangeResolution;
    }

    public void setChangeRatioListener(ExoVideoPlaybackControlView.ChangeRatioListener listener) {
        controls.ratios.listener = listener == null ? null : listener::onChangeRatio;
    }

    /** The sources by name; the display name marks the current one. Null hides the list. */
    public void setSourceList(List<String> names) {
        controls.sources.setItems(names);
    }

    public void setResolutionList(List<SwitchVideoModel> list) {
        controls.resolutions.setItems(list);
    }

    public void setRatioList(List<RatioModel> list) {
        ratios = list;
        controls.ratios.setItems(list);
        setResizeMode(resizeMode);
    }

    public void setDisplayName(String name) {
        displayName = name == null ? "" : name;
        controls.name.setText(displayName);
        controls.sources.select(displayName);
    }

    public void setResolutionName(String name) {
        controls.resolutions.select(name);
    }

    /** 0 whole picture inside the view, 1 fill the view, 2 fill its height, 3 fill its width. */
    public void setResizeMode(int mode) {
        resizeMode = mode;
        if (ratios != null) {
            for (RatioModel ratio : ratios) {
                if (ratio.mode == mode) controls.ratios.select(ratio.toString());
            }
        }
        requestLayout();
    }

    /** Portrait keeps the picture in a 16:9 band at the top; landscape gives it the whole view. */
    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
        requestLayout();
    }

    public void setProgramName(String text) {
        controls.program.setText(text);
    }

    public void setNextProgramName(String text) {
        controls.nextProgram.setText(text);
    }

    public void setCurrentTime(String text) {
        controls.currentTime.setText(text);
    }

    public void setEndTime(String text) {
        controls.endTime.setText(text);
    }

    /** Programme progress in per mille. */
    public void setProgress(int perMille) {
        controls.progress.setProgress(perMille);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left, height = bottom - top;
        if (portrait) height = Math.min(height, width * 9 / 16);
        if (videoAspect <= 0 || width == 0 || height == 0) return;
        int w = width, h = height;
        if (resizeMode == 0) {
            if (width > height * videoAspect) w = Math.round(height * videoAspect);
            else h = Math.round(width / videoAspect);
        } else if (resizeMode == 2) {
            w = Math.round(height * videoAspect);
        } else if (resizeMode == 3) {
            h = Math.round(width / videoAspect);
        }
        surface.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        surface.layout((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
    }
}
