/*
 * Serves the guide map to the EPGData interface by position: channels and events are copied into
 * two lists in the map's iteration order, so index i in one matches index i in the other. Lookups
 * by channel ID parse each ID as an integer and scan the list.
 */
package com.teltafen.tvepg.misc;

import com.google.common.collect.Lists;
import com.teltafen.tvepg.config.Config;
import com.teltafen.tvepg.domain.EPGChannel;
import com.teltafen.tvepg.domain.EPGEvent;
import com.teltafen.tvepg.epg.EPGData;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EPGDataImpl implements EPGData{

	private List<EPGChannel> channels = Lists.newArrayList();
	private List<List<EPGEvent>> events = Lists.newArrayList();
	
	/**
	 * keySet and values iterate a map in the same order, which keeps the two lists aligned; with a
	 * LinkedHashMap that order is insertion order.
	 */
	public EPGDataImpl(Map<EPGChannel, List<EPGEvent>> epgData){
		
		channels = Lists.newArrayList(epgData.keySet());
		events = Lists.newArrayList(epgData.values());
	}
	
	/**
	 * Returns the channel whose ID equals the given ID, or null if there is none.
	 * @param aliasedChannelID
	 */
	public EPGChannel getActualChannelbyID(int aliasedChannelID){
		EPGChannel channel = null;
		// A non-numeric ID before the match throws, ends the scan, and null is returned.
		try{
			for(EPGChannel tmpChannel:channels){
				if(new Integer(tmpChannel.getChannelID()).intValue()==aliasedChannelID){
					channel = tmpChannel;
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return channel;
	}
	
	/**
	 * Given a channel which can be Aliased, return the actual channel object in the Epg Data.
	 * @param channelID - Channel ID can be aliased Channel ID.	 
	 */
	public EPGChannel getChannelbyID(int channelID){
		EPGChannel channel = null;
		try{
			channel = getActualChannelbyID(channelID);
			// If the ID is not a direct match, Config maps it to another ID, which is looked up
			// instead; a failed mapping or a second miss ends in the catch and returns null.
			if(channel == null){
				String aliasedChannelIDStr = Config.getInstance().getAliasedChannelFromActual(new Integer(channelID).toString());
				channel = getActualChannelbyID(new Integer(aliasedChannelIDStr));
				System.out.println("getChannelbyID got the actual channel from Aliased: "+channelID+"-->"+channel.getChannelID());
			}else{
				System.out.println("getChannelbyID got the actual channel: "+channel.getChannelID());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return channel;
	}
    
    /**
     * {@inheritDoc}
     */
	@Override
	public EPGChannel getChannel(int channel) {
		return channels.get(channel);
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public List<EPGEvent> getEvents(int channel) {
		// Returns null past the end; a negative index still throws.
		if(events.size() > channel){			
			return events.get(channel);
		}
		else return null;
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public EPGEvent getEvent(int channel, int event) {
		EPGEvent epgEvent=null;
		try{
			// An event index past the end is clamped to the last event; an empty list makes
			// get(-1) throw, so null is returned.
			if(events.get(channel).size() > event){
				epgEvent = events.get(channel).get(event);
			}else{
				epgEvent = events.get(channel).get(events.get(channel).size()-1);
			}
		}catch(Exception e){
			e.printStackTrace();
		}		
		return epgEvent;
	}
	
	@Override
	public int getChannelPosition(int channel){
		// Counts positions until a match: with IDs 101, 102, 103, searching 102 gives 1, an
		// unknown ID gives 3, the channel count, and an empty list gives 0. A non-numeric ID
		// throws out of this method.
		int channelPosition=0;
		if(channels.size()>0){
			for(EPGChannel epgChannel : channels){
				if(new Integer(epgChannel.getChannelID()).intValue() == channel){
					break;
				}
				channelPosition++;
			}
		}
		return channelPosition;
	}

	@Override
	public int getChannelCount() {
		return channels.size();
	}

	@Override
	public boolean hasData() {
		return !channels.isEmpty();
	}
}
