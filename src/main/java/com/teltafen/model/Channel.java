/*
 * Holds a channel's name and URL, both set once at construction and never changed.
 */
package com.teltafen.model;

/**
 * A channel as a list shows it: its name and the URL it plays from.
 */
public class Channel {

    private final String name;
    private final String url;

    public Channel(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
