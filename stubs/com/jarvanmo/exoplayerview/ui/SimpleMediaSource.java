/*
 * Stand-in (no registry serves it): the jarvanmo-style player view's media source, an address and
 * a name; ExoVideoView plays the address and shows the name beside the display name.
 */
package com.jarvanmo.exoplayerview.ui;

public class SimpleMediaSource {
    final String url;
    String name = "";

    public SimpleMediaSource(String url) {
        this.url = url;
    }

    public void setDisplayName(String name) {
        this.name = name == null ? "" : name;
    }
}
