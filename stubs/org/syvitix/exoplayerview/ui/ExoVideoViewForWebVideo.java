/*
 * Stand-in (no registry serves it): the web-video player view, with exactly the members the app
 * calls. It plays an ExoPlayer MediaSource or a SimpleMediaSource's address through an ExoPlayer
 * 2.14.2 SimpleExoPlayer and reports the player's states, errors and timeline to the app's
 * listeners. Plain widgets: a close button, a pause/play button, text for the video's name, the
 * programme and the next programme.
 */
package org.syvitix.exoplayerview.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;

public class ExoVideoViewForWebVideo extends FrameLayout {
    public interface OnPlayerError { void onError(ExoPlaybackException error); }
    /** Player.STATE_IDLE 1, BUFFERING 2, READY 3, ENDED 4. */
    public interface OnStateChanged { void onState(int playbackState); }
    /** The player's current manifest goes with the timeline (null for plain files). */
    public interface OnTimelineChanged { void onTimeline(Timeline timeline, Object manifest, int reason); }
    public interface OnFinish { void onFinish(View view); }

    private final SurfaceView surface;
    private final LinearLayout bar;
    private final Button close, playPause;
    private final TextView name, program, nextProgram;
    private SimpleExoPlayer player;
    private OnPlayerError errorListener;
    private OnStateChanged stateListener;
    private OnTimelineChanged timelineListener;
    private OnFinish finishListener;

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (stateListener != null) stateListener.onState(state);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            if (errorListener != null) errorListener.onError(error);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            if (timelineListener != null && player != null)
                timelineListener.onTimeline(timeline, player.getCurrentManifest(), reason);
        }
    };

    public ExoVideoViewForWebVideo(Context context) {
        this(context, null);
    }

    public ExoVideoViewForWebVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(context);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        bar = new LinearLayout(context);
        bar.setBackgroundColor(0x99000000);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        close = new Button(context);
        close.setText("关闭");
        close.setOnClickListener(v -> { if (finishListener != null) finishListener.onFinish(v); });
        bar.addView(close);
        name = text(context);
        program = text(context);
        nextProgram = text(context);
        playPause = new Button(context);
        playPause.setText("暂停");
        playPause.setOnClickListener(v -> { if (isPaused()) play(); else pause(); });
        bar.addView(playPause);
    }

    private TextView text(Context context) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setPadding(8, 0, 8, 0);
        bar.addView(view);
        return view;
    }

    private void ensurePlayer() {
        if (player == null) {
            player = new SimpleExoPlayer.Builder(getContext()).build();
            player.addListener(playerListener);
            player.setVideoSurfaceView(surface);
        }
    }

    /** Plays the source from the start; false when the player refuses it. */
    public boolean prepareMediaSource(MediaSource source) {
        if (source == null) return false;
        try {
            ensurePlayer();
            player.setMediaSource(source);
            player.prepare();
            play();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Plays the address; an address that cannot be played comes back as a player error. */
    public boolean prepareMediaSource(SimpleMediaSource source) {
        if (source == null) return false;
        try {
            ensurePlayer();
            player.setMediaItem(MediaItem.fromUri(source.url == null ? "" : source.url));
            player.prepare();
            play();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public void play() {
        if (player != null) player.setPlayWhenReady(true);
        playPause.setText("暂停");
    }

    public void pause() {
        if (player != null) player.setPlayWhenReady(false);
        playPause.setText("播放");
    }

    /** True when playback is paused or nothing is loaded. */
    public boolean isPaused() {
        return player == null || !player.getPlayWhenReady();
    }

    public void release() {
        if (player != null) {
            player.removeListener(playerListener);
            player.release();
            player = null;
        }
    }

    public void setOnExoPlayerPlayerError(OnPlayerError listener) {
        errorListener = listener;
    }

    public void setOnExoPlayerStateChanged(OnStateChanged listener) {
        stateListener = listener;
    }

    public void setOnExoPlayerTimelineChanged(OnTimelineChanged listener) {
        timelineListener = listener;
    }

    public void setFinishListener(OnFinish listener) {
        finishListener = listener;
    }

    /** Portrait stacks the bar's buttons and texts; landscape puts them in a row. */
    public void setPortrait(boolean portrait) {
        bar.setOrientation(portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    }

    public void setDisplayName(String text) {
        name.setText(text);
    }

    public void setProgramName(String text) {
        program.setText(text);
    }

    public void setNextProgramName(String text) {
        nextProgram.setText(text);
    }
}
