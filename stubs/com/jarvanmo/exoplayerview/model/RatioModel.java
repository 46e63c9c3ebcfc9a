/*
 * Stand-in (no registry serves it): the jarvanmo-style player view's picture-mode entry: a name
 * shown in the picture-mode list and the resize mode it stands for (0 original, 1 fill, 2 fixed
 * height, 3 fixed width; see ExoVideoView.setResizeMode).
 */
package com.jarvanmo.exoplayerview.model;

public class RatioModel {
    private final String name;
    public final int mode;

    public RatioModel(String name, int mode) {
        this.name = name;
        this.mode = mode;
    }

    @Override
    public String toString() {
        return name;
    }
}
