/*
 * Shows the account's recordings in a grid and returns the one the user taps. onCreate checks for
 * a network and reads the "uuid" extra and the stored server address. It then refreshes the local
 * recordings table on a background thread and, only after that finishes, fills the grid from it on
 * the UI thread. A tap sets RESULT_OK with the row's column map under "recording" and finishes.
 */
package com.teltafen.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.teltafen.adapters.CustomRecordingsListAdapter;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.tvepg.config.Config;
import com.teltafen.utils.SessionManager;

import org.apache.http.HttpResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordingsActivity extends Activity
{
	/**
	 * Static, so the values belong to the class and are shared across instances, including the
	 * background task.
	 */
	private static String ip;
	private static String uuid;
    private HttpResponse httpResponse;
    private  SessionManager session;
    private String param;
    private String linkURL;    		
    private String resp;
    private String keyword;    		
    private String resultJson;
	private GridView mGridView;
	private static final String LOG_TAG = VideoController.class.getSimpleName();
    
    /**
     * Prefix for the server URL built from the session's address and FillDBActivity's recordings
     * endpoint.
     */
    public static final String HTTP=Config.getInstance().getUrlPrefix();
	public static final String SMIL = "/live/smil:";
	public static final String BCOD = ".smil/playlist.m3u8?bcod=";
    
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recordings_ui);

        // When offline, only the toast is shown and the empty layout stays; nothing is fetched.
        if(!isOnline())
        {
        	Toast.makeText(getApplicationContext(), "Please enable your network connection", Toast.LENGTH_LONG).show();
        	return;
        }
        
        uuid = getIntent().getExtras().getString("uuid");
		session = new SessionManager(getApplicationContext());
		ip=session.getIpAddress();
		mGridView = (GridView) findViewById(R.id.recordingsGridView);
		// The account's recordings as the provider holds them now (as the sync stores them), then the list
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				FillDBActivity.storeRecordings(getApplicationContext(), HTTP + ip + FillDBActivity.RECORDINGS_ENDPOINT, uuid);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				listRecordings();
			}
		}.execute();
    }

	/** The recordings table; a tap hands the chosen one back to VideoController. */
	private void listRecordings() {
		// Casting start to an integer sorts numerically, so a start of 900 comes before 1000,
		// which text order would reverse.
		final ArrayList<HashMap<String, String>> recordings = VideoController.rows(SQLiteHelper.getInstance(this)
				.getReadableDatabase().rawQuery("SELECT * FROM recordings ORDER BY CAST(start AS INTEGER)", null));
		mGridView.setAdapter(new CustomRecordingsListAdapter(this, recordings, R.layout.recordings_listview_item, new String[0], new int[0]));
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes recordings, the same list passed to the adapter.
				setResult(RESULT_OK, new Intent().putExtra("recording", recordings.get(position)));
				finish();
			}
		});
	}

     public boolean isOnline() 
     {
         ConnectivityManager cm =
             (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo netInfo = cm.getActiveNetworkInfo();
         // No active network gives null, which counts as offline, as does a network that is
         // neither connected nor connecting.
         if (netInfo != null && netInfo.isConnectedOrConnecting()) 
         {
             return true;
         }
         return false;
     }

}
