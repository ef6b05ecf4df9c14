/*
 * Plain data holder for one guide channel: its ID, display name, logo and stream URLs, a set of
 * stream parameter strings, and a restart flag. Each setter only stores its value and each getter
 * returns it unchanged.
 */
package com.teltafen.tvepg.domain;

public class EPGChannel {

    private String channelID;
    private String name;
    private String logoURL;
    private String URL;

    /**
     * These identifiers are kept as raw strings; nothing here parses or checks them.
     */
    private String pgid;
    private String streamer;
    private String menc;
    private String pid;
    private String enc;
    private String sid;
    
	/**
	 * Stays false until setHasRestartTV is called; nothing in this class derives it from the
	 * configured restart channel list.
	 */
	private boolean hasRestartTV = false;

    public String getChannelID() {
		return channelID;
	}
    
	public String getName() {
		return name;
	}

	public String getURL() {
		return this.URL;
	}

	public void setURL(String uRL) {
		URL = uRL;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setChannelID(String channelID) {
		this.channelID = channelID;
	}

	public String getPgid() {
		return pgid;
	}

	public void setPgid(String pgid) {
		this.pgid = pgid;
	}

	public String getStreamer() {
		return streamer;
	}

	public void setStreamer(String streamer) {
		this.streamer = streamer;
	}

	public String getMenc() {
		return menc;
	}

	public void setMenc(String menc) {
		this.menc = menc;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getEnc() {
		return enc;
	}

	public void setEnc(String enc) {
		this.enc = enc;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}
	
	public String getLogoURL() {
		return logoURL;
	}

	public void setLogoURL(String logoURL) {
		this.logoURL = logoURL;
	}

	public boolean hasRestartTV() {
		return hasRestartTV;
	}

	public void setHasRestartTV(boolean hasRestartTV) {
		this.hasRestartTV = hasRestartTV;
	}

}
