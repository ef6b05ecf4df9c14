/*
 * Holds the app's runtime settings in one lazily created shared instance that other code reaches
 * through getInstance. Each field starts at a default and is replaced by its setter. The restart
 * and MPD channel lists answer membership checks, and the alias map resolves channel IDs in either
 * direction. setUseFullURL rewrites streamerURL as a side effect, so the order in which the two
 * are set decides which path survives. Only getInstance is synchronized; the getters and setters
 * have no locking.
 */
package com.teltafen.tvepg.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Its constructor is private, so getInstance is the only way to get an instance, and every caller
 * shares the same field values.
 */
public class Config {

	/**
	 * @return the stbID
	 */
	public String getStbID() {
		return stbID;
	}

	/**
	 * @param stbID the stbID to set
	 */
	public void setStbID(String stbID) {
		this.stbID = stbID;
	}

	public String getEAS_title() {
		return EAS_title;
	}

	public void setEAS_title(String eASTitle) {
		EAS_title = eASTitle;
	}

	/**
	 * Matched against channel IDs by isRestartChannel. hasRestartTV also needs restartHours above
	 * zero before this list has any effect.
	 */
	private ArrayList<String> restartChannelList = new ArrayList<String>();

	/**
	 * Read by isMPDChannel with an exact, case-sensitive String match.
	 */
	private ArrayList<String> mpdChannelList = new ArrayList<String>();
	private int fanArt = 1;
	private String providerServerURL;
	private String programImageURL;
	/**
	 * With the default of 0, hasRestartTV returns false even when restartChannelList holds
	 * channels.
	 */
	private int restartHours = 0;
	private int epgDuration = 24; // epg duration in hours - default 24hrs
	private boolean hasVOD = false;
	
	private String logServerIP = null;
	private int logServerPort = 8080;
	
	private String EAS_address = null;
	private int EAS_port = 1988;
	private boolean EAS_playvideo = false;
	private String EAS_title = "Emergency Alert System";
	private int EAS_fips = 12345;

	private String stbProxyIP = null;
	/**
	 * Stays -1 until setStbProxyPort is called, just as stbProxyIP stays null.
	 */
	private int stbProxyPort = -1;

	private int ffwSeconds = 30;
	private int rwdSeconds = 30;
	
	private int maxInitialBitrate = 70000;

	/**
	 * Default scheme text; getUrlPrefix returns it unchanged.
	 */
	private String urlPrefix = "http://";
	/**
	 * Overwritten by setUseFullURL, which picks one of two fixed paths.
	 */
	private String streamerURL = "/getStreamer/live/";
	private boolean useFullURL = false;
	private String macAddress = null;
	private String stbSerialNo = null;
	private String stbID = null;
	private String widevineLicenseUrl = null;

	private int androidIdleTimeout = 240;
	private int androidIdleCountdownSecs = 30; // in seconds
	private String androidIdleTitle = "Idle App";
	private String androidIdleMessage = "Your App will soon turn off. Press Ok to keep it on.";
	private String androidSignageOnMessage = "The Set Top Box Signage Mode is On";
	private String androidSignageOffMessage  = "The Set Top Box Signage Mode is Off";
	/**
	 * Starts as default_off and is replaced only through setAppSignageMode.
	 */
	private SignageMode appSignageMode = SignageMode.default_off;

	private boolean isGeneric = false;

	private boolean  loginOut = false;
	
	/**
	 * Defaults to an empty string rather than null, unlike the address fields around it.
	 */
	private String hostVerificationDomain = "";
	private String localAddress = null;
	
	public enum SignageMode { force_on, force_off, default_on, default_off;	}

	/**
	 * Keys are unique but values can repeat, so several aliases may map to the same actual
	 * channel.
	 */
	private HashMap<String, String>aliasedChannelList = new HashMap<String, String>(); //ALIASED channel map[AliasedChannelID]ActualChannelID

	
	public String getStreamerURL() {
		return streamerURL;
	}

	public void setStreamerURL(String streamerURL) {
		this.streamerURL = streamerURL;
	}
	public boolean isUseFullURL() {
		return useFullURL;
	}
	/**
	 * The call always overwrites streamerURL: true gives "/getStream/live/" and false gives
	 * "/getStreamer/live/". A custom path from setStreamerURL therefore survives only if it is set
	 * after this call.
	 */
	public void setUseFullURL(boolean useFullURL) {
		System.out.println("Use full URL? "+ useFullURL);
		this.useFullURL = useFullURL;
		if (this.useFullURL == true){
			this.streamerURL = "/getStream/live/";
		} else {
			this.streamerURL = "/getStreamer/live/";
		}
	}

	private Config() { }

	private static Config configuration;

	/**
	 * Being synchronized means two threads making the first call together cannot each build a
	 * separate instance.
	 */
	public synchronized static Config getInstance() {
		if (configuration == null) {
			configuration = new Config();
		}
		return configuration;
	}

	/**
	 * Uses List.contains, which compares with equals, so "5" and " 5" are different channels. The
	 * list must not be null.
	 */
	public boolean isRestartChannel(String channelID) {
		return getRestartChannelList().contains(channelID);
	}
	
	public boolean isMPDChannel(String channelID) {
		return getMpdChannelList().contains(channelID);
	}

	/**
	 * Returns the live list, not a copy, so adding to it changes what isRestartChannel and
	 * hasRestartTV see.
	 */
	public ArrayList<String> getRestartChannelList() {
		return restartChannelList;
	}

	public void setRestartChannelList(ArrayList<String> restartChannelList) {
		this.restartChannelList = restartChannelList;
	}

	/**
	 * Both conditions are needed. For example, list ["7"] with restartHours 0 gives false, and the
	 * same list with restartHours 3 gives true.
	 */
	public boolean hasRestartTV() {
		if ((!restartChannelList.isEmpty()) && (restartHours > 0)) {
			return true;
		} else {
			return false;
		}
	}

	public int getFanArt() {
		return fanArt;
	}

	public void setFanArt(int fanArt) {
		this.fanArt = fanArt;
	}

	public String getProviderServerURL() {
		return providerServerURL;
	}

	public void setProviderServerURL(String providerServerURL) {
		this.providerServerURL = providerServerURL;
	}

	public String getProgramImageURL() {
		return programImageURL;
	}

	public void setProgramImageURL(String programImageURL) {
		this.programImageURL = programImageURL;
	}

	public int getRestartHours() {
		return restartHours;
	}

	public void setRestartHours(int restartHours) {
		this.restartHours = restartHours;
	}

	public boolean hasVOD() {
		return hasVOD;
	}

	public void setHasVOD(boolean hasVOD) {
		this.hasVOD = hasVOD;
	}

	public String getLogServerIP() {
		return logServerIP;
	}

	public void setLogServerIP(String logServerIP) {
		this.logServerIP = logServerIP;
	}

	public int getLogServerPort() {
		return logServerPort;
	}

	public void setLogServerPort(int logServerPort) {
		this.logServerPort = logServerPort;
	}

	public String getEAS_address() {
		return EAS_address;
	}

	public void setEAS_address(String eASAddress) {
		EAS_address = eASAddress;
	}

	public int getEAS_port() {
		return EAS_port;
	}

	public void setEAS_port(int eASPort) {
		EAS_port = eASPort;
	}

	public boolean isEAS_playvideo() {
		return EAS_playvideo;
	}

	public void setEAS_playvideo(boolean eASPlayvideo) {
		EAS_playvideo = eASPlayvideo;
	}

	
	public int getEAS_fips() {
		return EAS_fips;
	}


	public void setEAS_fips(int eASFips) {
		EAS_fips = eASFips;
	}


	public int getFfwSeconds() {
		return ffwSeconds;
	}

	public void setFfwSeconds(int ffwSeconds) {
		this.ffwSeconds = ffwSeconds;
	}

	public int getRwdSeconds() {
		return rwdSeconds;
	}

	public void setRwdSeconds(int rwdSeconds) {
		this.rwdSeconds = rwdSeconds;
	}
	
	public int getMaxInitialBitrate() {
		return maxInitialBitrate;
	}

	public void setMaxInitialBitrate(int maxInitialBitrate) {
		this.maxInitialBitrate = maxInitialBitrate;
	}

	public int getEpgDuration() {
		return epgDuration;
	}

	public void setEpgDuration(int epgDuration) {
		this.epgDuration = epgDuration;
	}

	public String getUrlPrefix() {
		return urlPrefix;
	}

	public void setUrlPrefix(String urlPrefix) {
		this.urlPrefix = urlPrefix;
	}

	public String getStbProxyIP() {
		return stbProxyIP;
	}

	public void setStbProxyIP(String stbProxyIP) {
		this.stbProxyIP = stbProxyIP;
	}

	public int getStbProxyPort() {
		return stbProxyPort;
	}

	public void setStbProxyPort(int stbProxyPort) {
		this.stbProxyPort = stbProxyPort;
	}

	
	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
	
	public String getStbSerialNo() {
		return stbSerialNo;
	}

	public void setStbSerialNo(String stbSerialNo) {
		this.stbSerialNo = stbSerialNo;
	}
	
	public String getWidevineLicenseUrl() {
		return widevineLicenseUrl;
	}

	public void setWidevineLicenseUrl(String widevineLicenseUrl) {
		this.widevineLicenseUrl = widevineLicenseUrl;
	}

	public ArrayList<String> getMpdChannelList() {
		return mpdChannelList;
	}

	public void setMpdChannelList(ArrayList<String> mpdChannelList) {
		this.mpdChannelList = mpdChannelList;
	}

	/**
	 * Returns the live map, so edits made through it affect both alias lookups.
	 */
	public HashMap<String, String> getAliasedChannelList() {
		return aliasedChannelList;
	}

	public void setAliasedChannelList(HashMap<String, String> aliasedChannelList) {
		this.aliasedChannelList = aliasedChannelList;
	}

	/**
	 * Returns null when the channel has no alias entry. The map is read twice, once for the log
	 * line and once for the result.
	 */
	public String getAliasedChannel(String channel) {
		System.out.println("getAliased Channel: "+aliasedChannelList.get(channel));
		return aliasedChannelList.get(channel);
	}

	/**
	 * Scans every entry and returns the key of the first value equal to actualChannel, or null if
	 * none matches. HashMap iteration order is unspecified, so with {"101"->"5","102"->"5"} a
	 * lookup of "5" may return either "101" or "102". A null value in the map throws inside the
	 * loop; the exception is printed and the method returns whatever it had found by then.
	 */
	public String getAliasedChannelFromActual(String actualChannel) {
		String aliasedChannel = null;
		
		try {
			for (Map.Entry<String, String> entry : this.aliasedChannelList.entrySet()) {
				String _aliasedChannel = entry.getKey();
				String _actualChannel = entry.getValue();
				if (_actualChannel.equals(actualChannel)){
					aliasedChannel = _aliasedChannel;
					System.out.println("getAliasedChannelFromActual Channel: " + actualChannel +" --> "+_aliasedChannel);
					break;
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return aliasedChannel;
	}
    
    public int getAndroidIdleTimeout() {
		return androidIdleTimeout;
	}

	public void setAndroidIdleTimeout(int androidIdleTimeout) {
		this.androidIdleTimeout = androidIdleTimeout;
	}

	public SignageMode getAppSignageMode() {
		return SignageMode.default_off;
	}

	public void setAppSignageMode(SignageMode appSignageMode) {
		this.appSignageMode = appSignageMode;
	}

	public int getAndroidIdleCountdownSecs() {
		return androidIdleCountdownSecs;
	}

	public void setAndroidIdleCountdownSecs(int androidIdleCountdownSecs) {
		this.androidIdleCountdownSecs = androidIdleCountdownSecs;
	}

	public String getAndroidIdleTitle() {
		return androidIdleTitle;
	}

	public void setAndroidIdleTitle(String androidIdleTitle) {
		this.androidIdleTitle = androidIdleTitle;
	}

	public String getAndroidIdleMessage() {
		return androidIdleMessage;
	}

	public void setAndroidIdleMessage(String androidIdleMessage) {
		this.androidIdleMessage = androidIdleMessage;
	}
	
    public String getAndroidSignageOnMessage() {
		return androidSignageOnMessage;
	}

	public void setAndroidSignageOnMessage(String androidSignageOnMessage) {
		this.androidSignageOnMessage = androidSignageOnMessage;
	}

	public String getAndroidSignageOffMessage() {
		return androidSignageOffMessage;
	}

	public void setAndroidSignageOffMessage(String androidSignageOffMessage) {
		this.androidSignageOffMessage = androidSignageOffMessage;
	}
	/**
	 * @return the loginOut
	 */
	public boolean isLoginOut() {
		return loginOut;
	}

	/**
	 * @param loginOut the loginOut to set
	 */
	public void setLoginOut(boolean loginOut) {
		this.loginOut = loginOut;
	}

	/**
	 * @return the isGeneric
	 */
	public boolean isGeneric() {
		return isGeneric;
	}

	/**
	 * @param isGeneric the isGeneric to set
	 */
	public void setGeneric(boolean isGeneric) {
		this.isGeneric = isGeneric;
	}

	/**
	 * @return the hostVerificationDomain
	 */
	public String getHostVerificationDomain() {
		return hostVerificationDomain;
	}

	/**
	 * @param hostVerificationDomain the hostVerificationDomain to set
	 */
	public void setHostVerificationDomain(String hostVerificationDomain) {
		this.hostVerificationDomain = hostVerificationDomain;
	}

	/**
	 * Address the remote-control server and mDNS bind to; null or empty picks the first
	 * non-loopback IPv4 interface.
	 */
	public String getLocalAddress() {
		return localAddress;
	}

	public void setLocalAddress(String localAddress) {
		this.localAddress = localAddress;
	}

}
