/*
 * Stand-in (no registry serves it): the web-video player view's media source, an address that
 * ExoVideoViewForWebVideo plays (its type, HLS or a plain file, told by the address).
 */
package org.syvitix.exoplayerview.ui;

public class SimpleMediaSource {
    final String url;

    public SimpleMediaSource(String url) {
        this.url = url;
    }
}
