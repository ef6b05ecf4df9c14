/*
 * Mutable holder for one guide program, filled field by field through setters. Only channel ID,
 * description, series ID, title, start and end have getters, and those are what EPG.setEPGData
 * reads when it flattens events into adapter rows. No setter validates anything, so start and end
 * must already hold whole numbers as text, because EPG passes them to Long.parseLong.
 */
package com.teltafen.tvepg.domain;

/**
 * One program of the guide. Start and end are epoch milliseconds as text, as the programs table
 * holds them.
 */
public class EPGEvent {

    private String playingOnChannel;
    private String channelID;
    private String cat;
    private String description;
    private String npg;
    private String pgid;
    private String seriesid;
    private String pid;
    private String epNo;
    private String title;
    private String pg;
    /**
     * Epoch milliseconds as decimal text; EPG divides it by 1000, so "90500" becomes 90 in the
     * guide rows.
     */
    private String start;
    private String ptyp;
    private String fr;
    /**
     * Same format as start; a guide row shows whole seconds, with the milliseconds dropped.
     */
    private String end;
    private String epgid;

    public void setPlayingOnChannel(String playingOnChannel) {
        this.playingOnChannel = playingOnChannel;
    }

    public String getChannelID() {
        return channelID;
    }

    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }

    public void setCat(String cat) {
        this.cat = cat;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNpg(String npg) {
        this.npg = npg;
    }

    public void setPgid(String pgid) {
        this.pgid = pgid;
    }

    public String getSeriesid() {
        return seriesid;
    }

    public void setSeriesid(String seriesid) {
        this.seriesid = seriesid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setEpNo(String epNo) {
        this.epNo = epNo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPg(String pg) {
        this.pg = pg;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setPtyp(String ptyp) {
        this.ptyp = ptyp;
    }

    public void setFr(String fr) {
        this.fr = fr;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setEpgid(String epgid) {
        this.epgid = epgid;
    }
}
