/*
 * Builds the ExoPlayer pieces a player needs: a track selector, a logging Player.EventListener, an
 * empty metadata output, and MediaSources chosen by the kind of URI. The constructor creates all
 * of these once, including a Handler on the constructing thread that delivers source load events,
 * so it must run on a thread with a Looper. Callers fetch the selector and listeners through the
 * getters and build sources with createMediaSource. All event callbacks only log through Logger,
 * so nothing is printed unless Logger.enabled is set.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;

import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class ExoVideoHelper {
    /**
     * One meter is shared by all instances. It is passed to the metered data sources, so bytes
     * those sources load feed its bitrate estimate.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    private Context context;
    private String userAgent;
    /**
     * This factory is metered and is used for media chunks, HLS and progressive reads; DASH and
     * SmoothStreaming manifests get a separate unmetered factory.
     */
    private DataSource.Factory dataSourceFactory;
    private DefaultTrackSelector trackSelector;
    private Player.EventListener eventListener;
    MediaSourceEventListener mediaSourceEventListener;
    private MetadataOutput metadataOutput;
    private Handler handler;

    public ExoVideoHelper(Context context) {
        // Supplies a default user agent string for HTTP requests.
        this(context, "exo_video_view");
    }

    public ExoVideoHelper(Context context, String userAgent) {
        this.userAgent = userAgent;
        this.context = context;
        // Built with the shared meter, so media data loaded through this factory updates the
        // bandwidth estimate.
        dataSourceFactory = createDataSourceFactory(true);

        // The Handler binds to the calling thread's Looper, and the source listener callbacks are
        // delivered there.
        handler = new Handler();


        // Adaptive selection reads the meter of the player it is used with.
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();

        // Created once here, so every player given getTrackSelector shares this one selector.
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        // Each callback only writes a log line; onPlayerError records the message and takes no
        // other action.
        eventListener = new Player.EventListener() {

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                Logger.log("EventListener: onTimelineChanged()---------");
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Logger.log("EventListener: onTracksChanged()---------");
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Logger.log("EventListener: onLoadingChanged()---------");
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Logger.log("EventListener: onPlayerStateChanged()---------");
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                Logger.log("EventListener: onRepeatModeChanged()---------");
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                Logger.log("EventListener: onShuffleModeEnabledChanged()---------");
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                //错误处理
                Logger.log("EventListener: onPlayerError()--------- " + error.getMessage());
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                // The discontinuity reason is logged as its raw int code.
                Logger.log("EventListener: onPositionDiscontinuity()---------: " + reason);
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Logger.log("EventListener: onPlaybackParametersChanged()---------");
            }

            @Override
            public void onSeekProcessed() {
                Logger.log("EventListener: onSeekProcessed()---------");
            }
        };

        // Metadata is accepted and dropped.
        metadataOutput = metadata -> {

        };

        // Attached to every source createMediaSource returns. Each callback only logs; onLoadError
        // prints the IOException message and neither retries nor cancels.
        mediaSourceEventListener = new MediaSourceEventListener() {

            @Override
            public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                Logger.log("MediaSourceEventListener: onLoadStarted()---------");
            }

            @Override
            public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                Logger.log("MediaSourceEventListener: onLoadCompleted()---------");
            }

            @Override
            public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                Logger.log("MediaSourceEventListener: onLoadCanceled()---------");
            }

            @Override
            public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
                                      IOException error, boolean wasCanceled) {
                //错误处理
                Logger.log("MediaSourceEventListener: onLoadError()---------: " + error.getMessage());
            }

            @Override
            public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
                Logger.log("MediaSourceEventListener: onUpstreamDiscarded()---------");
            }

            @Override
            public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
                Logger.log("MediaSourceEventListener: onDownstreamFormatChanged()---------");
            }
        };

    }

    public MetadataOutput getMetadataOutput() {
        return metadataOutput;
    }

    public Player.EventListener getEventListener() {
        return eventListener;
    }

    public DefaultTrackSelector getTrackSelector() {
        return trackSelector;
    }

    /**
     * Source type comes from Util.inferContentType: 0 is DASH, 1 SmoothStreaming, 2 HLS and
     * C.TYPE_OTHER a progressive file read through extractors. Any other value (RTSP) throws
     * IllegalStateException. Each returned source already has the logging listener attached on
     * handler.
     */
    public MediaSource createMediaSource(Uri uri) {
        // Util.inferContentType decides from the URI path's extension. For example, a URI ending
        // in .m3u8 takes the HLS branch and one ending in .mp4 takes the progressive branch.
        int type = Util.inferContentType(uri);
        switch (type) {
            case C.TYPE_DASH:
                // Chunks load through the metered factory, while the manifest factory from
                // createDataSourceFactory(false) has no meter, so manifest downloads do not affect
                // the bitrate estimate.
                MediaSource dashSource = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory), createDataSourceFactory(false)).createMediaSource(uri);
                dashSource.addEventListener(handler, mediaSourceEventListener);
                return dashSource;
            case C.TYPE_SS:
                MediaSource ssSource = new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(dataSourceFactory), createDataSourceFactory(false)).createMediaSource(uri);
                ssSource.addEventListener(handler, mediaSourceEventListener);
                return ssSource;
            case C.TYPE_HLS:
                // HLS uses one metered factory for both playlists and segments.
                MediaSource hlsSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                hlsSource.addEventListener(handler, mediaSourceEventListener);
                return hlsSource;
            case C.TYPE_OTHER:
                MediaSource progressiveSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                progressiveSource.addEventListener(handler, mediaSourceEventListener);
                return progressiveSource;
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * Passing true shares the static meter; passing false passes null, which gives a factory
     * without bandwidth tracking.
     */
    private DataSource.Factory createDataSourceFactory(boolean useBandwidthMeter) {
        return createDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    public DataSource.Factory createDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // DefaultDataSourceFactory also serves non-network URIs such as files, assets and content
        // URIs, and uses the HTTP factory only for network URIs; both layers get the same meter.
        return new DefaultDataSourceFactory(
                context, bandwidthMeter, createHttpDataSourceFactory(bandwidthMeter));
    }

    public HttpDataSource.Factory createHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // The userAgent chosen in the constructor is sent with each HTTP request.
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
    }
}
