package com.teltafen.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.Toast;

import com.teltafen.tvepg.config.Config;
import com.teltafen.utils.SessionManager;

import org.apache.http.HttpResponse;

public class RecordingsActivity extends Activity
{
	/**
	 * These are static, so the values are shared by every instance and outlive the activity.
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
     * Read from Config once, when the class is loaded.
     */
    public static final String HTTP=Config.getInstance().getUrlPrefix();
	public static final String SMIL = "/live/smil:";
	public static final String BCOD = ".smil/playlist.m3u8?bcod=";
    
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recordings_ui);

        // When offline, uuid, session and ip are left unset for this instance.
        if(!isOnline())
        {
        	Toast.makeText(getApplicationContext(), "Please enable your network connection", Toast.LENGTH_LONG).show();
        	return;
        }
        
        // Assumes the intent carries extras.
        uuid = getIntent().getExtras().getString("uuid");
		session = new SessionManager(getApplicationContext());
		ip=session.getIpAddress();
    }

     public boolean isOnline() 
     {
         ConnectivityManager cm =
             (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo netInfo = cm.getActiveNetworkInfo();
         // A connection that is still being set up already counts as online.
         if (netInfo != null && netInfo.isConnectedOrConnecting()) 
         {
             return true;
         }
         return false;
     }

}
