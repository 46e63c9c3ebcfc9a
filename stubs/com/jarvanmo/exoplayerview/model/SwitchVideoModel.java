/*
 * Stand-in (no registry serves it): the jarvanmo-style player view's resolution entry, a name
 * shown in the resolution list and the address it stands for.
 */
package com.jarvanmo.exoplayerview.model;

public class SwitchVideoModel {
    private final String name;
    private final String url;

    public SwitchVideoModel(String name, String url) {
        this.name = name;
        this.url = url;
    }

    @Override
    public String toString() {
        return name;
    }
}
