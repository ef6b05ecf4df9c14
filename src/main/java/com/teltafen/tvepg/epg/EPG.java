/*
 * ListView that turns an EPGData into one string row per channel and hands them to
 * ProgramListAdapter. setEPGData is the only entry point. It builds a new adapter on every call,
 * so each refresh rebuilds every row from the data passed in.
 */
package com.teltafen.tvepg.epg;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.ListView;

import com.teltafen.adapters.ProgramListAdapter;
import com.teltafen.tvepg.domain.EPGChannel;
import com.teltafen.tvepg.domain.EPGEvent;

import java.util.List;

/**
 * The program guide: a row per channel of the EPGData, its events as tiles with their times and
 * descriptions (ProgramListAdapter); a tile opens the program dialog.
 */
public class EPG extends ListView {

    public EPG(Context context) {
        super(context);
    }

    public EPG(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rows as ProgramListAdapter reads them: number, name, streamer, the '#'-joined events
     * "title^start{end~description`seriesId" (times in seconds), pid, -, -, logo URL.
     */
    public void setEPGData(EPGData epgData, String uuid) {
        // One row per channel in EPGData's order, so row c always matches getChannel(c).
        String[][] rows = new String[epgData.getChannelCount()][];
        for (int c = 0; c < rows.length; c++) {
            EPGChannel channel = epgData.getChannel(c);
            StringBuilder events = new StringBuilder();
            List<EPGEvent> list = epgData.getEvents(c);
            // A null event list gives an empty events field; the channel still gets its row.
            for (int e = 0; list != null && e < list.size(); e++) {
                EPGEvent event = list.get(e);
                // '#' goes only between events, and times are integer-divided to seconds: start
                // "90500" becomes 90. StringBuilder writes a null title, description or series ID
                // as the text null.
                events.append(e == 0 ? "" : "#").append(event.getTitle())
                        .append('^').append(Long.parseLong(event.getStart()) / 1000)
                        .append('{').append(Long.parseLong(event.getEnd()) / 1000)
                        .append('~').append(event.getDescription())
                        .append('`').append(event.getSeriesid());
            }
            rows[c] = new String[] {channel.getChannelID(), channel.getName(), channel.getStreamer(), events.toString(),
                    channel.getPid(), "", "", channel.getLogoURL()};
        }
        // The tiles play through the activity that shows the guide
        Context activity = getContext();
        // Unwraps ContextWrappers until an Activity turns up. If none does, the innermost base
        // context reached is what the adapter gets.
        while (!(activity instanceof Activity) && activity instanceof ContextWrapper) {
            activity = ((ContextWrapper) activity).getBaseContext();
        }
        setAdapter(new ProgramListAdapter(activity, rows, uuid));
    }
}
