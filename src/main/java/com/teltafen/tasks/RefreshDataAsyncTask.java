/*
 * Downloads channel and program listings as JSON arrays in the background and replaces the local
 * channels and programs tables with them, then reports success through a callback. The caller
 * passes a uuid, an activity, an optional progress dialog and an AsyncResponse delegate, then
 * executes the task with the channels URL first and the programs URL second. Each table is
 * rewritten in its own transaction, so one can be committed while the other is left as it was. The
 * progress dialog is shown before the work starts and dismissed when the result is delivered on
 * the UI thread.
 */
package com.teltafen.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.teltafen.database.SQLiteHelper;
import com.teltafen.tvepg.misc.CdnJSONParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefreshDataAsyncTask extends AsyncTask<String, Void, Boolean> {

	Activity mActivity;
	ProgressDialog mProgressDlg;

	String uuid;
	String mChannelsURL;
	String mProgramsURL;
	
	/**
	 * Only stores the arguments; the activity is later used to reach the SQLiteHelper, and the
	 * uuid is sent with each download.
	 */
	public RefreshDataAsyncTask(String uuid,Activity activity,ProgressDialog progressDlg, AsyncResponse delegate){
		try{
		System.out.println("Reloading the TV Programs, Please Wait...");
		this.uuid = uuid;
		mActivity = activity;
		this.delegate = delegate;
		mProgressDlg = progressDlg;
		}
		catch(Exception e){
			System.out.println("Exception in Constr: "+e.getMessage());
		}
	}
     
    /**
     * Runs on the UI thread before doInBackground; a null dialog simply skips the show.
     */
    protected void onPreExecute() {
    	super.onPreExecute();
    	if (mProgressDlg != null){
    		mProgressDlg.show();
    	}
    }

    /**
     * Channels are written and committed before programs are fetched, and the programs fetch still
     * runs when the channel fetch failed, because its call comes first in the && expression. With
     * a single URL, nothing is fetched and false is returned.
     */
    protected Boolean doInBackground(String... urls) {
    	boolean success=false;
    	// Returns true when two URLs are given and both fetches succeed.
    	if (urls != null && urls.length > 1){
    		mChannelsURL = urls[0];
    		boolean channels = fetchChannelData(mChannelsURL);
    		mProgramsURL = urls[1];
    		success = fetchProgramData(mProgramsURL) && channels;
    		
    	}
    	
    	return success;
    	
    }

    private boolean fetchChannelData(String url) {
    	boolean flag = false;
    	SQLiteHelper sqHelper = SQLiteHelper.getInstance(mActivity);
    	SQLiteDatabase db = sqHelper.getWritableDatabase();

    	CdnJSONParser jsonparser = new CdnJSONParser();
    	// A null array means the download or parse failed; the table is then left untouched and
    	// false is returned.
    	JSONArray Jarray =  jsonparser.getJSONArrayFromUrl(url, uuid);

    	if (db == null || ( db != null && !db.isOpen())){
    		db = sqHelper.getWritableDatabase();
    	}
		// The transaction is opened even when the array is null; the finally block then ends it
		// without marking it successful, so nothing changes.
		db.beginTransaction();
	
		try {
			if (Jarray != null) {
				// The old data goes in the same transaction as the new rows, so a failed
				// download or batch leaves the table as it was.
				db.execSQL("DELETE  FROM channels");
				for(int i=0;i<Jarray.length();i++) {
					// A non-object element gives null here, the next call throws, and the catch
					// below rolls back the whole batch.
					JSONObject jsobj = Jarray.optJSONObject(i);
					String chanid = jsobj.optString("id");
					String chansid = jsobj.optString("sid");
					String pgid = jsobj.optString("pgid");
					String streamer = jsobj.optString("streamer");
					String chanmenc = jsobj.optString("menc");
					String channame = jsobj.optString("name");
					String channpid = jsobj.optString("pid");
					String chanurl = jsobj.optString("url");
					String chanenc = jsobj.optString("enc");
					
					ContentValues rowValues = new ContentValues();
					rowValues.put("id", chanid);
					rowValues.put("sid", chansid);
					rowValues.put("pgid", pgid);
					rowValues.put("streamer", streamer);
					rowValues.put("menc", chanmenc);
					rowValues.put("name", channame);
					rowValues.put("pid", channpid);
					rowValues.put("url", chanurl);
					rowValues.put("enc", chanenc);
					db.insert("channels", null, rowValues);
					
				}
		 // Reached only after every row was inserted; endTransaction in the finally block then
		 // commits the delete and the inserts together.
		 db.setTransactionSuccessful();
			}
		} catch(Exception e) { 
			e.printStackTrace();
			Log.e("ChannelData ASYNCTASK","Error", e); 
			// The finally block still runs, ending the transaction unmarked and so rolling back
			// the delete.
			return false;
			
		}
		finally {
			if (db != null && db.isOpen()) db.endTransaction();
		}
		

		// An empty array that downloaded fine still counts as success: the table is emptied,
		// committed, and true is returned.
		flag = Jarray != null;
    	
    	
    	
		return flag; 
   }	


    private boolean fetchProgramData(String url) {
    	boolean flag = false;
    	SQLiteHelper sqHelper = SQLiteHelper.getInstance(mActivity);
    	SQLiteDatabase db = sqHelper.getWritableDatabase();
    	
    	CdnJSONParser jsonparser = new CdnJSONParser();
    	JSONArray Jarray = jsonparser.getJSONArrayFromUrl(url, uuid);
    	if (db == null || ( db != null && !db.isOpen())){
    		db = sqHelper.getWritableDatabase();
    	}
		db.beginTransaction();
	
		
		try {
			if (Jarray != null) {
				// As with channels, the old programs go in the same transaction as the new ones.
				db.execSQL("DELETE FROM programs");
				
				System.out.println("fetchProgramData entrie: "+Jarray.length());
				for(int i=0;i<Jarray.length();i++) {
					
					long start = System.currentTimeMillis();
				JSONObject jsobj = Jarray.optJSONObject(i);

				// Missing fields fall back to these defaults
				String chid="No Details", cat="No Details",descr="No Details", 
						npg="-1", pgid="No Details", seriesid="No Details",pid="No Details",epNo="No Details", 
						title="No Details",pg="No Details",start1="No Details", ptyp="No Details", fr="No Details", end="No Details";
				
				try {
					 // getString throws JSONException for a missing key; the catch keeps the
					 // default so the row is still inserted.
					 chid = jsobj.getString("chan");
			
				}				
				
				catch(JSONException je) {
					je.printStackTrace();
				}
		
				try {
					
					cat = jsobj.getString("cat");
					
					
				} catch (JSONException je) {
					je.printStackTrace();
				}
				
				try {
					
					 descr = jsobj.getString("descr");
					
					
				} catch (JSONException je) {
					je.printStackTrace();
				}
				
				try {
					
					 npg = jsobj.getString("npg");
					 
					 System.out.println("Data Service NPG: "+npg);
					 // A JSON null comes back from getString as the text "null", which is mapped
					 // to the same "-1" used when the key is missing, e.g. {"npg":null} stores
					 // "-1".
					 if (npg == null || npg.equalsIgnoreCase("null")){
						 Log.i("Refresh Data Async", " NPG: is null, setting to -1");
						 npg = "-1";
					 }
					
				} catch (JSONException je) {
					je.printStackTrace();
				}
				
				
				try {
					 pgid = jsobj.getString("pgid");
					 
				} catch (JSONException je) {
					je.printStackTrace();
				}
				
				
				try {
					seriesid = jsobj.getString("seriesid");
					
				} catch (JSONException je) {
					je.printStackTrace();
				}
				
				
				try {
					 pid = jsobj.getString("pid");
					
				} catch (JSONException je) {
					je.printStackTrace();
				}
				
				try {
					 epNo = jsobj.getString("epNo");
					
				} catch (JSONException je) {
					je.printStackTrace();
				}
				
				try {
					 title = jsobj.getString("title");
					
					
				} catch (JSONException je) {
					je.printStackTrace();
				}
				
				try {
					 pg = jsobj.getString("pg");
					
					
				} catch (JSONException je) {
					je.printStackTrace();
				}
				
				try {
					
					 start1 = jsobj.getString("start");
					
					
				} catch (JSONException je) {
					je.printStackTrace();
				}
				
				
				try {
					
					 ptyp = jsobj.getString("ptyp");
					
				} catch (JSONException je) {
					je.printStackTrace();
				}
				
				try {
					
					 fr = jsobj.getString("fr");
					
				} catch (JSONException je) {
					je.printStackTrace();
				}
				
				try {
					
					 end = jsobj.getString("end");
					
				} catch (JSONException je) {
					je.printStackTrace();
				}
				
				ContentValues rowValues = new ContentValues();
				rowValues.put("chan", chid);
				rowValues.put("cat", cat);
				rowValues.put("pgid", pgid);
				rowValues.put("npg", npg);
				rowValues.put("seriesid", seriesid);
				rowValues.put("pid", pid);
				rowValues.put("epNo", epNo);
				rowValues.put("title", title);
				rowValues.put("pg", pg);
				rowValues.put("start", start1);
				rowValues.put("ptyp", ptyp);
				rowValues.put("fr", fr);
				rowValues.put("descr", descr);
				rowValues.put("end", end);
				// insert returns -1 on failure; throwing here makes the catch roll back every
				// program row of this batch, not just skip this one.
				long rowId = db.insert("programs", null, rowValues);
				if (rowId <= 0) {
					throw new SQLException("Failed to insert row into table PROGRAMS");
				}
				}
		 db.setTransactionSuccessful();
			}

		} catch(Exception e) { 
			e.printStackTrace();
			Log.e("PROGRAMS ASYNCTASK","Error", e); 
			return false;
		}
		finally {
			if (db != null && db.isOpen()) db.endTransaction();
		}
		
		flag = Jarray != null;
		
		return flag;
    }
    
    /**
     * The delegate gets the Boolean from doInBackground once the dialog is handled.
     */
    public interface AsyncResponse{
    	void RefreshEPGDataFromServerFinished(boolean isSuccessful);
    	
    	
    }
    
    /**
     * This initializer runs before the constructor body, so the delegate assigned there is kept.
     */
    AsyncResponse delegate=null;
    
    
    
    
    @Override
    protected void onPostExecute(Boolean result) {
    	System.out.println("RefreshData Async Retrieving the System Configuration, "
    			+ "onPostExecute...");
    	
    	try {
    		// The dialog, when there is one still showing, is dismissed; the result is delivered
    		// either way.
    		if (mProgressDlg != null && mProgressDlg.isShowing()) {
        		mProgressDlg.dismiss();
        		
    		}
    		// A null delegate throws here and is caught below, so no result is delivered in that
    		// case.
    		delegate.RefreshEPGDataFromServerFinished(result);
    	
    	} catch (Exception e) {
    		
    		System.out.println(e.getMessage());
    		
    	}
    }
}
