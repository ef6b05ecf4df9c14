/*
 * Immutable history entry: the constructor sets channel number, name and stream URL once and the
 * getters only read them back. showHistoryView builds these from history rows, and a tap on one
 * plays its stored URL.
 */
package com.teltafen.model;

/**
 * A channel from the viewing history: its number, name and the stream URL it was played from.
 */
public class History {

    private final String channelNumber;
    private final String chanelName;
    private final String url;

    public History(String channelNumber, String chanelName, String url) {
        this.channelNumber = channelNumber;
        this.chanelName = chanelName;
        this.url = url;
    }

    public String getChannelNumber() {
        return channelNumber;
    }

    public String getChanelName() {
        return chanelName;
    }

    public String getUrl() {
        return url;
    }
}
