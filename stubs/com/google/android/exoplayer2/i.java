/*
 * Stand-in (no registry serves it): the obfuscated playback-error holder that the jarvanmo-style
 * player view (com.jarvanmo.exoplayerview.ui.ExoVideoView, also a stand-in) hands to its error
 * listener. It wraps an ExoPlayer 2.14.2 ExoPlaybackException; ʻ is its type (0 source,
 * 1 renderer, 2 unexpected, 3 remote). ExoPlayer 2.14.2 has no class of this name.
 */
package com.google.android.exoplayer2;

public final class i extends Exception {
    public final int ʻ;

    public i(ExoPlaybackException error) {
        super(error.getMessage(), error);
        ʻ = error.type;
    }
}
