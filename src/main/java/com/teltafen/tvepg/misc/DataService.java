/*
 * Loads an electronic program guide as an ordered map from each channel to its list of events,
 * either from a server as JSON or from the local SQLite tables channels and programs. Each path
 * runs in two stages: channels are read first, and only if there are any are programs read,
 * grouped by channel ID and joined onto the channels by ID in channel order. The single shared
 * instance keeps the last map built in mEpgData, which getEPGData reuses while it is non-empty and
 * getEPGDataFromDB replaces on every call. Server URLs are formed from the configured prefix plus
 * the suffix given to the first getInstance call.
 */
package com.teltafen.tvepg.misc;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.tvepg.config.Config;
import com.teltafen.tvepg.domain.EPGChannel;
import com.teltafen.tvepg.domain.EPGEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataService {
	
	/**
	 * Lazily created single instance shared by all callers; see getInstance.
	 */
	private static DataService epgDataService;
	private static Random rand = new Random();
	/**
	 * Event durations in milliseconds, shortest first; for example 15 * 60 * 1000 = 900,000 ms and
	 * 120 * 60 * 1000 = 7,200,000 ms.
	 */
	private static List<Integer> availableEventLength = Lists.newArrayList(
			15 * 60 * 1000, // 15 minute events
			30 * 60 * 1000, // 30 minute events			
			45 * 60 * 1000, // 45 minute events
			60 * 60 * 1000, // 1 hour events
			120 * 60 * 1000 // 2 hour events
	);
	private String uuid;
	/**
	 * Starts as the configured URL prefix; the constructor appends the device suffix once, and
	 * every channel, program and logo URL is built from the result.
	 */
	private String serverIP = Config.getInstance().getUrlPrefix();
	private String serverChannelPath = "/chans/mob";
	private String serverProgramPath = "/progs/mob";
	/**
	 * Cache returned by getEPGData; a null or empty map counts as not loaded, so an empty fetch
	 * result is fetched again on the next call.
	 */
	private Map<EPGChannel, List<EPGEvent>> mEpgData = null;
	private ArrayList<EPGChannel> channelList = new ArrayList<EPGChannel>();
	
	/**
	 * Appending here rather than at each use keeps serverIP complete for all later URL building;
	 * with prefix P and suffix S, the channel URL becomes P + S + "/chans/mob".
	 */
	private DataService(String uuid, String urlSuffix){
		this.uuid = uuid;
		serverIP = serverIP + urlSuffix;
		System.out.println("Data Service IP: "+serverIP);
	}
	
	/**
	 * Synchronized so two threads cannot each create an instance. Only the first call's uuid and
	 * identifier are used; later calls return the existing instance and ignore their arguments.
	 */
	public static synchronized DataService getInstance(String uuid, String urlDeviceIdentifier){
		if(epgDataService == null){
			epgDataService = new DataService(uuid, urlDeviceIdentifier);
		}
		return epgDataService;
	}
	
	/**
	 * Downloads the channel array and maps each object to an EPGChannel in server order. optString
	 * yields an empty string for a missing key, so absent fields never throw, and a null array
	 * gives an empty list. An exception part-way, such as from a non-object element, stops the
	 * loop but keeps the channels added before it.
	 */
	private ArrayList<EPGChannel> fetchChannelData(){
		ArrayList<EPGChannel> channelList = new ArrayList<EPGChannel>();

		String channelUrl = serverIP+serverChannelPath;
		CdnJSONParser jParser = new CdnJSONParser();
		// Getting JSON from URL
		JSONArray json = jParser.getJSONArrayFromUrl(channelUrl, uuid);
		if(json != null){
			try{								
				for(int i=0; i< json.length(); i++){
					JSONObject channel = json.optJSONObject(i);
					EPGChannel epgChannel = new EPGChannel();
					epgChannel.setChannelID(channel.optString("id"));
					epgChannel.setSid(channel.optString("sid"));
					epgChannel.setPgid(channel.optString("pgid"));
					epgChannel.setStreamer(channel.optString("streamer"));					
					
					epgChannel.setMenc(channel.optString("menc"));
					epgChannel.setName(channel.optString("name"));
					epgChannel.setPid(channel.optString("pid"));
					epgChannel.setURL(channel.optString("url"));
					epgChannel.setEnc(channel.optString("enc"));	
										
					// The logo URL is derived rather than read from the JSON: server base, a fixed
					// assets path, the channel id and ".png", so id "12" gives base +
					// "/assets/iPhone/images/logos/12.png".
					epgChannel.setLogoURL(serverIP+"/assets/iPhone/images/logos/"+channel.optString("id")+".png");
					channelList.add(epgChannel);
				}
			}
			catch(Exception e){e.printStackTrace();Log.e("CHANNELS ASYNCTASK", "Error", e);}
		}

		return channelList;
	}
	
	/**
	 * Downloads all programs and returns them keyed by channel ID. It relies on the server sending
	 * each channel's programs as one contiguous run: the current list is stored when the channel
	 * changes, so if an ID appeared again after another channel, its later run would replace the
	 * earlier list in the map.
	 */
	private Map<String, List<EPGEvent>> fetchProgramData() {
		String fetchProgs = serverIP + serverProgramPath;
		Map<String, List<EPGEvent>> programList = new HashMap<String, List<EPGEvent>>();

		CdnJSONParser jParser = new CdnJSONParser();
		// Getting JSON from URL
		JSONArray json = jParser.getJSONArrayFromUrl(fetchProgs, uuid);
		List<EPGEvent> epg = new ArrayList<EPGEvent>();
		if (json != null) {
			try {			
				// Seeds the grouping with the first element's channel; an empty array or a first
				// element without "chan" throws here, is caught by the outer handler, and an empty
				// map is returned.
				String prevChannelId = json.optJSONObject(0).getString("chan");
				for (int j = 0; j < json.length(); j++) {
					// Per-element try: a missing "chan", "start" or "end" raises JSONException,
					// which skips just this element while the loop continues.
					try {	
						JSONObject c = json.optJSONObject(j);
						if (c == null) {
							System.out.println("Json Object is null");
							continue;
						}			
						String currChannelID = c.getString("chan");
						
						// Programs arrive grouped by channel; start a new list when the channel changes
						if (!currChannelID.equalsIgnoreCase(prevChannelId)) {
							// The finished run is stored under the spelling of the ID that began
							// it, since the comparison above ignores case.
							programList.put(prevChannelId, epg);
							epg = new ArrayList<EPGEvent>();
							prevChannelId = currChannelID;
						}
						
						EPGEvent epgEvent = new EPGEvent();						
						epgEvent.setPlayingOnChannel(c.getString("chan"));
						epgEvent.setChannelID(c.getString("chan"));
						// Optional fields each get their own try so one missing key does not drop
						// the event; cat is left unset when missing, while the others get "N/A" or
						// "No Details".
						try{
							epgEvent.setCat(c.getString("cat"));
						}catch(JSONException je){
							je.printStackTrace();
						}
						try{
							epgEvent.setDescription(c.getString("descr"));
						}catch(JSONException je){
							je.printStackTrace();
							epgEvent.setDescription("N/A");
						}
									        
				        try{
				        	String npgTemp = c.getString("npg");
				        	// The literal text "null", in any case, is treated like an absent
				        	// value and stored as "-1", whereas a missing key gives "No Details"
				        	// below.
				        	if(npgTemp != null && !(npgTemp.equalsIgnoreCase("null"))){
				        		epgEvent.setNpg(npgTemp);
				        	}else{
				        		Log.i("Data Service NPG:","  is null, setting to -1");
				        		epgEvent.setNpg("-1");
				        	}
				        	
				        }catch(JSONException je){
				        	je.printStackTrace();
				        	epgEvent.setNpg("No Details");
				        }
				        
				        try{
				        	epgEvent.setPgid(c.getString("pgid"));
				        }catch(JSONException je){
				        	je.printStackTrace();
				        	epgEvent.setPgid("No Details");
				        }
				        
				        try{
				        	epgEvent.setSeriesid(c.getString("seriesid"));
				        }catch(JSONException je){
				        	je.printStackTrace();
				        	epgEvent.setSeriesid("No Details");
				        }
				        
				        try{
				        	epgEvent.setPid(c.getString("pid"));				        	
				        }catch(JSONException je){
				        	je.printStackTrace();
				        	epgEvent.setPid("No Details");
				        }		        
				       
				     	
				        try{
				        	epgEvent.setEpNo(c.getString("epNo"));				        	
				        }catch(JSONException je){
				        	je.printStackTrace();
				        	epgEvent.setEpNo("No Details");
				        }
				        
				        try{
				        	epgEvent.setTitle(c.getString("title"));
				        }catch(JSONException je){
				        	je.printStackTrace();
				        	epgEvent.setTitle("N/A");
				        }
				        
				        try{
				        	epgEvent.setPg(c.getString("pg"));
				        }catch(JSONException je){
				        	je.printStackTrace();
				        	epgEvent.setPg("N/A");
				        }
			
						// start has no fallback; a missing value throws to the per-element handler
						// and the event is dropped.
						epgEvent.setStart(c.getString("start"));	
						
						try{
				        	epgEvent.setPtyp(c.getString("ptyp"));
				        }catch(JSONException je){
				        	je.printStackTrace();
				        	epgEvent.setPtyp("No Details");
				        }				
				        try{
				        	epgEvent.setFr(c.getString("fr"));	
				        }catch(JSONException je){
				        	je.printStackTrace();
				        	epgEvent.setFr("No Details");
				        }		        
						epgEvent.setEnd(c.getString("end"));									
			
						epg.add(epgEvent);
					}
					catch(JSONException je){
						je.printStackTrace();
						Log.e("PROGRAMS Fetch", "Error -  No channel Info");
					}
					catch (Exception e) {
						e.printStackTrace();
						Log.e("PROGRAMS Fetch", "Error", e);
					}
				}
				
				// The final run has no following channel change to store it, so it is added after
				// the loop; when every element failed, this stores an empty list under the first
				// channel.
				programList.put(prevChannelId, epg);
					   
			}catch(Exception e){
				e.printStackTrace();
				Log.e("PROGRAMS ASYNCTASK", "Error", e);
			}
		}
		
		return programList;
	}
	
	/**
	 * Reads all channel rows from the local database in query order; the numeric getString indices
	 * follow the SELECT column order, so adding or reordering columns must shift them. Any failure
	 * is logged and the rows read before it are returned; the cursor is closed in every case.
	 */
	private ArrayList<EPGChannel> fetchChannelDataFromDB(Context context){
		ArrayList<EPGChannel> channelList = new ArrayList<EPGChannel>();
		String sql ="SELECT id, sid, pgid, streamer, menc, " +
						"name, pid, url, enc " +
						"from channels";
		Cursor cursor = null;
		try {
			cursor = 
				SQLiteHelper
					.getInstance(context)
					.getReadableDatabase()
					.rawQuery(sql, null);
			Config config = Config.getInstance();
			while(cursor.moveToNext()){
				EPGChannel epgChannel = new EPGChannel();
				epgChannel.setChannelID(cursor.getString(0));
				epgChannel.setSid(cursor.getString(1));
				epgChannel.setPgid(cursor.getString(2));
				epgChannel.setStreamer(cursor.getString(3));					
					
				epgChannel.setMenc(cursor.getString(4));
				epgChannel.setName(cursor.getString(5));
				epgChannel.setPid(cursor.getString(6));
				epgChannel.setURL(cursor.getString(7));
				epgChannel.setEnc(cursor.getString(8));
					
				epgChannel.setLogoURL(serverIP+"/assets/iPhone/images/logos/"+epgChannel.getChannelID()+".png");
				// Restart-TV support is not stored in the table but looked up in Config by channel
				// ID for each row.
				epgChannel.setHasRestartTV(config.isRestartChannel(cursor.getString(0)));
				
				channelList.add(epgChannel);
			}			
		}catch(Exception e){e.printStackTrace();Log.e("CHANNELS from DB TASK", "Error", e);
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return channelList;
	}
	
	/**
	 * Returns events whose end time t satisfies fromEventTime <= t < toEventTime, grouped by
	 * channel ID; with from 1000 and to 2000, an event ending at 1000 is included and one ending
	 * at 2000 is not. Events that started before the window but end inside it are kept.
	 */
	private Map<String, List<EPGEvent>> fetchProgramDataFromDB(long fromEventTime, long toEventTime,Context context) {
		// chan*1 makes SQLite sort channel IDs numerically, which keeps each channel's rows
		// contiguous for the grouping below; the bounds are concatenated into the text as long
		// values.
		String sql = "SELECT chan, cat, " +
						"descr, npg, pgid, " +
						"seriesid, pid, epNo, " +
						"title, pg, start, " +
						"ptyp, fr, epgid, end " +
						"FROM programs " +
						"WHERE  programs.end >= "
						+ String.valueOf(fromEventTime)//start
						+ " and programs.end < "
						+ String.valueOf(toEventTime)//end
						+ " order by chan*1 ASC;";

		
		Map<String, List<EPGEvent>> programList = new HashMap<String, List<EPGEvent>>();
		
		List<EPGEvent> epg = new ArrayList<EPGEvent>();

		Cursor cursor = null;
		String prevChannelId="";
		try {
			cursor = 
				SQLiteHelper
					.getInstance(context)
					.getReadableDatabase()
					.rawQuery(sql, null);
			// With no rows, moveToFirst is false and an empty map is returned.
			if(cursor.moveToFirst()){
				prevChannelId = cursor.getString(0);
				String currChannelId;
				do{
					currChannelId = cursor.getString(0);
					if (!currChannelId.equalsIgnoreCase(prevChannelId)) {
						programList.put(prevChannelId, epg);
						epg = new ArrayList<EPGEvent>();
						prevChannelId = currChannelId;
					}
					
					EPGEvent epgEvent = new EPGEvent();
					epgEvent.setPlayingOnChannel(cursor.getString(0));					
					epgEvent.setChannelID(cursor.getString(0));
					
					epgEvent.setCat(cursor.getString(1));
					String temp = cursor.getString(2);          //Description
				    // Unlike the JSON path, both null and empty strings fall back to defaults
				    // here.
				    if(temp == null || temp.isEmpty()){
				    	epgEvent.setDescription("N/A");
				    }else{
				    	epgEvent.setDescription(temp);			    
				    }  				   				    
				    temp = cursor.getString(3);                //npg
			        if(temp == null || temp.isEmpty()){
					    	epgEvent.setNpg("No Details");					        	
				    }else{
					       epgEvent.setNpg(temp);
				    }
				    temp = cursor.getString(4);              //pgid
				    if(temp == null || temp.isEmpty()){
					    	epgEvent.setPgid("No Details");
				    }else{
					       epgEvent.setPgid(temp);
				    }
				     temp = cursor.getString(5);
				     if(temp == null || temp.isEmpty()){
					    	epgEvent.setSeriesid("No Details");
				     }else{
					       epgEvent.setSeriesid(temp);
				     }        
				     temp = cursor.getString(6);
				     if(temp == null || temp.isEmpty()){
					    	epgEvent.setPid("No Details");
				     }else{
					       epgEvent.setPid(temp);
				     }    
				     temp = cursor.getString(7);              //Episode Number
				     if(temp == null || temp.isEmpty()){
					    	epgEvent.setEpNo("No Details");
				     }else{
					       epgEvent.setEpNo(temp);
				     }
				     
					 temp = cursor.getString(8);              //Title
				     if(temp == null || temp.isEmpty()){
					    epgEvent.setTitle("N/A");
				     }else{
					    epgEvent.setTitle(temp);
				     }
				     
					temp = cursor.getString(9);              //PG
				    if(temp == null || temp.isEmpty()){
					    	epgEvent.setPg("N/A");
					}else{
						   epgEvent.setPg(temp);
					}  					
					// start and end are copied as read, even when null.
					epgEvent.setStart(cursor.getString(10));
											
			        temp = cursor.getString(11);               //ptyp        
			        if(temp == null || temp.isEmpty()){
				    	epgEvent.setPtyp("No Details");
				    }else{
					   epgEvent.setPtyp(temp);
				    }
					

					temp = cursor.getString(12);               //fr        
					if(temp == null || temp.isEmpty()){
						epgEvent.setFr("No Details");
					}else{
						epgEvent.setFr(temp);
					}
					
					temp = cursor.getString(13);               //epgID        
					if(temp == null || temp.isEmpty()){
						// Database rows carry an epgid, defaulting to "-1"; the JSON path never
						// sets it.
						epgEvent.setEpgid(	"-1");
					}else{
						epgEvent.setEpgid(	temp);
					}
					epgEvent.setEnd(cursor.getString(14));			
					epg.add(epgEvent);

				}while(cursor.moveToNext());
				
				// Stores the last run, which no channel change closed; currChannelId holds the
				// final row's ID here.
				programList.put(currChannelId, epg);
			}				   
		}catch(Exception e){
			e.printStackTrace();
			Log.e("PROGRAMS from DB TASK", "Error", e);
		}finally{
			if(cursor != null)
				cursor.close();
		}
		
		return programList;
	}
	
	/**
	 * Returns the cached map, building it from the server only when the cache is null or empty;
	 * the printed time covers that build or the cache hit.
	 */
	public Map<EPGChannel, List<EPGEvent>> getEPGData() {
		long t2, t1;
		t2 = System.currentTimeMillis();
		double elapsedSeconds = 0;
		
		if (mEpgData == null || mEpgData.isEmpty()) {
			mEpgData = initializeEPGData();
		}		
		// t1 takes the start time and t2 the end, so t2 - t1 is the duration in ms; 2,500 ms
		// prints as 2.5.
		t1 = t2;
		t2 = System.currentTimeMillis();
		
		elapsedSeconds = (double)((t2 - t1)) / 1000.0;
		System.out.println("**** total elapsedSeconds: "+elapsedSeconds);
		
		return mEpgData;
	}
	
	/**
	 * Builds a fresh map without touching the cache field, which the local variable of the same
	 * name shadows. A LinkedHashMap keeps channels in fetch order, which EPGDataImpl turns into
	 * row positions. Channels without programs are left out, and the program request is skipped
	 * entirely when no channels came back.
	 */
	public Map<EPGChannel, List<EPGEvent>> initializeEPGData() {
		Map<EPGChannel, List<EPGEvent>> mEpgData = null;
		double elapsedSeconds;
		mEpgData = Maps.newLinkedHashMap();
		long t2, t1;
		t2 = System.currentTimeMillis();
		ArrayList<EPGChannel> channelList = fetchChannelData();
	
		t1 = t2;
		t2 = System.currentTimeMillis();
		elapsedSeconds = (double)((t2 - t1)) / 1000.0;
		System.out.println("**** Fetch Channel elapsedSeconds: "+elapsedSeconds);		
		if (!channelList.isEmpty()) {
			t2 = System.currentTimeMillis();
			Map<String, List<EPGEvent>> programList = fetchProgramData();	
			t1 = t2;
			t2 = System.currentTimeMillis();
			
			elapsedSeconds = (double)((t2 - t1)) / 1000.0;
			System.out.println("***** Fetch Programs elapsedSeconds: "+elapsedSeconds+" IS Empty: "+programList.isEmpty());	
			t2 = System.currentTimeMillis();
			if (!programList.isEmpty()) {	

				for (EPGChannel channel : channelList) {
					if (programList.get(channel.getChannelID())!= null) {
						mEpgData.put(channel, programList.get(channel.getChannelID()));
					} else {
						System.out.println("No Programs List for Channel ID: " + channel.getChannelID());
					}
				}			
							
			} else {	
				System.out.println("***** NO PROGRAMS");				
			}				
			t1 = t2;
			t2 = System.currentTimeMillis();			
			elapsedSeconds = (double)((t2 - t1)) / 1000.0;
			System.out.println("**** Parse Programs elapsedSeconds: "+elapsedSeconds);	
		}
				
		return mEpgData;
	}
		
	/**
	 * Always rebuilds from the database for the given window and overwrites the cache, so a later
	 * getEPGData returns this database result while it is non-empty.
	 */
	public Map<EPGChannel, List<EPGEvent>> getEPGDataFromDB(long fromEventTime, long toEventTime,Context context) {
		long t2, t1;
		t2 = System.currentTimeMillis();
		double elapsedSeconds = 0;
		
		mEpgData = initializeEPGDataFromDB(fromEventTime, toEventTime, context);
		
		t1 = t2;
		t2 = System.currentTimeMillis();
		
		elapsedSeconds = (double)((t2 - t1)) / 1000.0;
		System.out.println("**** total elapsedSeconds: "+elapsedSeconds);
		
		return mEpgData;
	}
	
	/**
	 * Same join as initializeEPGData, but every channel stays in the map: a channel with no events
	 * in the window gets one placeholder spanning the window, so its row still has content.
	 */
	public Map<EPGChannel, List<EPGEvent>> initializeEPGDataFromDB(long fromEventTime, long toEventTime, Context context) {
		Map<EPGChannel, List<EPGEvent>> mEpgData = null;
		double elapsedSeconds;
		mEpgData = Maps.newLinkedHashMap();
		long t2, t1;
		t2 = System.currentTimeMillis();
		ArrayList<EPGChannel> channelList = fetchChannelDataFromDB(context);
		t1 = t2;
		t2 = System.currentTimeMillis();
		elapsedSeconds = (double)((t2 - t1)) / 1000.0;
		System.out.println("**** Fetch Channel elapsedSeconds: "+elapsedSeconds+" Channels: "+channelList.size());
		if (!channelList.isEmpty()) {
			t2 = System.currentTimeMillis();
			Map<String, List<EPGEvent>> programList = fetchProgramDataFromDB(fromEventTime, toEventTime,context);
			t1 = t2;
			t2 = System.currentTimeMillis();			
			elapsedSeconds = (double)((t2 - t1)) / 1000.0;
			System.out.println("**** Fetch Programs elapsedSeconds: "+elapsedSeconds+" IS Empty: "+programList.isEmpty());
			t2 = System.currentTimeMillis();
			if (!programList.isEmpty()) {			

				for (EPGChannel channel : channelList) {
					if (programList.get(channel.getChannelID())!= null) {
						mEpgData.put(channel, programList.get(channel.getChannelID()));
					} else {
						System.out.println("No Programs List for Channel ID: " + channel.getChannelID());
						
						mEpgData.put(channel, getNoProgamInfoList(fromEventTime,toEventTime,channel.getChannelID()));
					}
				}			
							
			} else {//No Programs in db just for this cycle		
				System.out.println("*** No Programs Creating dummy Data");
				// When the window holds no programs at all, placeholders run from now to now plus
				// 24 * 60 * 60 * 1000 = 86,400,000 ms instead of the requested window.
				Long tmpFromEventTime = System.currentTimeMillis();
				Long tmpToEventTime = tmpFromEventTime + 24 * 60 * 60 * 1000; // Add 24 hours
				for (EPGChannel channel : channelList) {
					
					mEpgData.put(channel, getNoProgamInfoList(tmpFromEventTime,tmpToEventTime,channel.getChannelID()));
				}			
								
			}				
			t1 = t2;
			t2 = System.currentTimeMillis();			
			elapsedSeconds = (double)((t2 - t1)) / 1000.0;
			System.out.println("**** Parse Programs elapsedSeconds: "+elapsedSeconds);	
		}
				
		return mEpgData;
	}
	
	/**
	 * Builds a one-element list holding a placeholder event from startTime to endTime, stored as
	 * decimal millisecond strings, with "N/A" title, description and rating.
	 */
	private List<EPGEvent> getNoProgamInfoList(long startTime, long endTime, String channelId){
		
		List<EPGEvent> noProgramInfoList = new ArrayList<EPGEvent>();
		EPGEvent noInfoEvent = new EPGEvent();
		noInfoEvent.setPlayingOnChannel(channelId);
		noInfoEvent.setChannelID(channelId);				
		noInfoEvent.setTitle("N/A");
		noInfoEvent.setDescription("N/A");
		noInfoEvent.setPg("N/A");
		noInfoEvent.setStart(new Long(startTime).toString());
		noInfoEvent.setEnd(new Long(endTime).toString());
		noProgramInfoList.add(noInfoEvent);
		return noProgramInfoList;
	}



}
