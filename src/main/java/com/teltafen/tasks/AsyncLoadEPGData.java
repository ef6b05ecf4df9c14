/*
 * Loads programme-guide data off the main thread and hands it back through a callback.
 * doInBackground builds a time window anchored on the current full hour, asks the DataService
 * instance for the channel-to-events map in that window and wraps it in an EPGDataImpl.
 * onPostExecute then passes that result to the AsyncResponse given to the constructor.
 */
package com.teltafen.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.teltafen.tvepg.config.Config;
import com.teltafen.tvepg.domain.EPGChannel;
import com.teltafen.tvepg.domain.EPGEvent;
import com.teltafen.tvepg.epg.EPG;
import com.teltafen.tvepg.epg.EPGData;
import com.teltafen.tvepg.misc.DataService;
import com.teltafen.tvepg.misc.EPGDataImpl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;

public class AsyncLoadEPGData extends AsyncTask<Void, Void, EPGData> {

    /**
     * Receives the loaded data from onPostExecute, which for an AsyncTask runs on the main thread.
     */
    public interface AsyncResponse {
        void RefreshEPGDataFromDBFinished(EPGData epgData);
    }

	EPG epg = null;
	String serverIP = null;
	int mChannelListPos = 1;
	String uuid = null;
	long epgEndTime = 86400000L;
	boolean mLoadDVBEPG = false;
	Context mContext;
    AsyncResponse AsyncLoadEPGdelegate = null;
	
	public AsyncLoadEPGData(EPG epg, String serverIP, int channelListPos, String uuid, Context context, boolean loadDVBEPG, AsyncResponse response) {
		super();
		this.epg = epg;
		this.serverIP = serverIP;
		this.mChannelListPos = channelListPos;
		this.uuid = uuid;
		this.mContext = context;
		this.mLoadDVBEPG = loadDVBEPG;
        this.AsyncLoadEPGdelegate = response;
	}
	
    @Override
    protected EPGData doInBackground( Void... params ) {
    	DataService dataService = DataService.getInstance(uuid, serverIP);
    	// Start three hours before the current full hour
    	long startTime = getStartTime() - 10800000L;
    	// The end is fixed from the three-hour-back start, before any restart-TV change below; at
    	// 14:20 with a duration of 24 the window runs from 11:00 to 11:00 the next day.
    	long endTime = startTime + (Config.getInstance().getEpgDuration() * 60 * 60 * 1000);
    	
    	System.out.println("EPG Has Restart TV: " + Config.getInstance().hasRestartTV());

    	boolean hasRestartTV = Config.getInstance().hasRestartTV();
    	if (hasRestartTV) {
    		Integer restartTVHours = Config.getInstance().getRestartHours();
    		// With restart TV only the start moves, to restartHours before the current full hour,
    		// while endTime stays as computed above; with 6 hours at 14:20 the start becomes
    		// 08:00.
    		startTime = getStartTime() - (restartTVHours * 60 * 60 * 1000); 
    	}else {
    		System.out.println("No restart TV " + hasRestartTV);
    	}
    	System.out.println("*** EPGData Async StartTime: " + new LocalDateTime(startTime).toString("HH:mm:ss dd/MM") + " End Time: " + new LocalDateTime(endTime).toString("HH:mm:ss dd/MM"));
    	
    	Map<EPGChannel, List<EPGEvent>> epgData = dataService.getEPGDataFromDB(startTime, endTime, mContext);
    	EPGDataImpl epgDataImpl = new EPGDataImpl(epgData);
        return epgDataImpl;
    }

    /**
     * Removes the minutes, seconds and milliseconds from the current time, so 14:37:25.500
     * gives 14:00:00.000.
     */
    public long getStartTime()
	{
		int startHourOfDay = new LocalDateTime().getHourOfDay();
		long millis = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("mm");
		Integer minutes = new Integer(sdf.format(new Date(millis - startHourOfDay)));
		// The minute of the hour, read through SimpleDateFormat in the default time zone, is
		// removed as minutes * 60000, and millis % 60000 removes the seconds and milliseconds.
		millis -= (minutes * 60 * 1000) + millis % 60000;
		return millis;
	}


    @Override
    protected void onPostExecute(EPGData epgData) {
       // Any exception from the callback, including a NullPointerException when no delegate was
       // given, is printed and not rethrown.
       try{
    	   AsyncLoadEPGdelegate.RefreshEPGDataFromDBFinished(epgData);
       } catch (Exception ex) {
    	   ex.printStackTrace();
       }
    }
}
