/*
 * Read-only view of the guide that EPG.setEPGData walks by position: getChannelCount bounds the
 * loop, and getChannel and getEvents are called for each index.
 */
package com.teltafen.tvepg.epg;

import com.teltafen.tvepg.domain.EPGChannel;
import com.teltafen.tvepg.domain.EPGEvent;

import java.util.List;

/**
 * The guide's channels, in order, and each channel's events.
 */
public interface EPGData {

    EPGChannel getChannel(int position);

    List<EPGEvent> getEvents(int channelPosition);

    EPGEvent getEvent(int channelPosition, int eventPosition);

    int getChannelPosition(int channelId);

    int getChannelCount();

    boolean hasData();
}
