/*
 * Renders program guide entries, each a map of string fields, as rows in a list, and holds helpers
 * for history, playback and recording requests. getView reuses or inflates a gridview_item row. It
 * then builds a fresh horizontally scrolling tile whose HTML text joins the entry's chan, title,
 * start and descr values, and appends that tile after removing any view at index 2. Two AsyncTasks
 * send a recording request to recordRequest on a background thread, then show the resultJson text
 * in a dialog on the UI thread, so recordRequest must be set before execute. getListFromJsonArray
 * turns a JSON array into the same list-of-maps shape the adapter displays.
 */
package com.teltafen.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltafen.database.SQLiteHelper;
import com.teltafen.ui.R;
import com.teltafen.ui.VideoController;
import com.teltafen.utils.SessionManager;
import com.teltafen.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramGuideAdapter extends BaseAdapter {
	/**
	 * Guide entries, each read for the chan, title, start and descr keys; a missing key prints as
	 * null in the tile because string concatenation turns it into that text.
	 */
	private List<Map<String, String>> lis;
	private SQLiteHelper dbHelper;
	private Activity activity;
	private LayoutInflater inflater;
	private String resultJson, recordRequest;
	private HttpResponse httpResponse;
	private String mStart, mEnd, mChan, mPid, titleToRec;
	SessionManager session;
	private Context context;
	String startTime, endTime,uuid;


	public ProgramGuideAdapter(Context context, List<Map<String, String>> l1, String intentMessage) {
		this.context = context;
		lis = l1;
		// The constructor's third argument is kept as uuid, which the series recording task later
		// sends as the box cookie.
		this.uuid = intentMessage;		
	}

	@Override
	public int getCount() {
		return lis==null? 0 : lis.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the map; getView only turns it into a string.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final String vCell = getItem(position).toString();
		ViewHolder holder;
		long startTime = System.currentTimeMillis();

		if(convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.gridview_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.textViewChannel);
			convertView.setTag(holder);
		} 
		else { holder = (ViewHolder)convertView.getTag(); }
		
		// A new scroll view, layout and TextView are built on every call, so the holder's title
		// ends up pointing at the newest tile rather than at the inflated view.
		HorizontalScrollView hr = new HorizontalScrollView(context);
		
		LinearLayout linearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(layoutParams);
		holder.title = new TextView(context);
		
		String text = lis.get(position).get("chan")+
				" " + lis.get(position).get("chan")+"<br><font color='yellow'>" + lis.get(position).get("title")+"</font><br>"+ lis.get(position).get("start") 
				+"<br><br>" + lis.get(position).get("descr"); 
		holder.title.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
		holder.title.setTextColor(Color.parseColor("#ffffff"));
		holder.title.setBackgroundColor(Color.parseColor("#000000"));
		holder.title.setTextSize(18);
		// A fixed 500-pixel width and 8 lines keep every tile the same size whatever the
		// description length.
		holder.title.setWidth(500);
		holder.title.setLines(8);
		holder.title.setGravity(Gravity.LEFT);
		
		linearLayout.addView(holder.title);
		hr.addView(linearLayout);
		hr.setTag(holder);

		long endTime = System.currentTimeMillis();
		Long dur = endTime-startTime;
		String strDur = Long.toString(dur);
		// Integer division, so any duration under 1000 ms logs as 0 seconds.
		Log.d("ProgramList adapter","Each row rendering took " + strDur + "ms, or: " + Long.toString(dur/1000) + " seconds");
		// The row shows the logo, then the program tile
		ViewGroup row = (ViewGroup) convertView;
		// The row holds the logo and its own views, so index 2 is the tile added on the row's
		// previous use; removing it before adding the new one keeps one tile per recycled row.
		if (row.getChildCount() > 2) row.removeViewAt(2);
		row.addView(hr);
		return row;
	}
	
	protected class ViewHolder {
		HorizontalScrollView hr;
		TextView title;
	}

	/**
	 * Writes one history row inside a transaction. setTransactionSuccessful is reached only if
	 * insert does not throw, so endTransaction in finally commits on success and rolls back
	 * otherwise. rating and rDate go into the extra1 and extra2 columns.
	 */
	private void insertSelectedItemToHistory(String category, String title, String url, String chName, String chNum, String img, String rating, String rDate) {
		SQLiteHelper db = SQLiteHelper.getInstance(context);

		db.getWritableDatabase();
		SQLiteDatabase dbWriter = db.getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put("category", category);
		cv.put("title", title);
		cv.put("url", url);
		cv.put("channame", chName);
		cv.put("channumb", chNum);
		cv.put("img", img);
		cv.put("extra1", rating);
		cv.put("extra2", rDate);

		dbWriter.beginTransaction();
		try {
			dbWriter.insert("history", null, cv);
			dbWriter.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ClearHistory", "Error", e);
		} finally {
			if (dbWriter != null) {
				dbWriter.endTransaction();
			}
		} 
	}

	/**
	 * Requires the adapter's context to be a VideoController; any other context fails the cast
	 * with ClassCastException.
	 */
	public void playVideoURL(String url) {
		((VideoController) context).playVideoURL(url);
	}

	private class MyBrowser extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	private class RequestSeriesRecordingAsyncTask extends AsyncTask<Void, Integer, String>{

		@Override
		protected String doInBackground(Void... arg0) {
			// Runs the network POST off the UI thread; the return value is null and onPostExecute
			// reads the outcome from resultJson instead.
			postRecInitData();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// custom dialog
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.recordings_info_dlg);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			// set the custom dialog components - text, image and button
			TextView text = (TextView) dialog.findViewById(R.id.recordTxt);
			// Shows whatever resultJson holds: the fixed confirmation text after a successful
			// POST, otherwise whatever value the field already had.
			text.setText(resultJson);
			dialog.show();	        
		}

		public void postRecInitData(){
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("title", titleToRec));

			HttpParams httpParameters = new BasicHttpParams();
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			// The POST goes to recordRequest with a trailing question mark, carrying the title in
			// the form-encoded body and uuid as the box cookie.
			HttpPost request = new HttpPost(recordRequest+"?");

			request.addHeader("Cookie", "box="+uuid); 

			// Creates the form body
			try {
				//tell the URL we're sending name/value pairs 
				request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				//Perform the HTTP POST request
				HttpResponse httpResponse = httpClient.execute(request);

				HttpEntity entity = httpResponse.getEntity();
				int respCode = httpResponse.getStatusLine().getStatusCode();
				// Only status 200 with a body sets the confirmation text; the body stream is
				// closed without being read.
				if (respCode == 200) {
					Log.d("RECORDING", "REC JSON Result -> " + respCode);
					if (entity != null) {
						InputStream  content = entity.getContent();
						resultJson = "Added to recorded list.";
						Log.d("JSON", "JSON Result -> " + resultJson);
						content.close();
					}
				} else 
					Log.d("RECORDING", "RECORDING JSON HTTP ERROR REQUEST Result -> " + respCode);
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			}  

		}
	}

	private class RequestDeleteRecordingAsyncTask extends AsyncTask<Void, Integer, String>{

		@Override
		protected String doInBackground(Void... arg0) {
			// Runs the GET off the UI thread; onPostExecute then shows the raw response body
			// stored in resultJson.
			postInitData();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// custom dialog
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.recordings_info_dlg);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			// set the custom dialog components - text, image and button
			TextView text = (TextView) dialog.findViewById(R.id.recordTxt);
			text.setText(resultJson);
			dialog.show();	        
		}

		public void postInitData(){
			JSONObject mainObject = new JSONObject();

			HttpClient httpClient = Utilities.getNewHttpClient();

			HttpGet request = new HttpGet(recordRequest);

			// This request takes the cookie value from VideoController.uuid, not from the
			// adapter's uuid field that the series task uses.
			request.addHeader("Cookie", "box="+VideoController.uuid); 

			try {
				httpResponse = httpClient.execute(request);
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					InputStream  content = entity.getContent();
					// Here the whole response body becomes the dialog text, whatever the status
					// code.
					resultJson = Utilities.convertStreamToString(content);
					Log.d("JSON RECORD", "JSON RECORDING Result -> " + resultJson);
					content.close();
				}
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
	}	

	//Convert a JSON array of objects into a list of string maps
	protected static List<Map<String, String>> getListFromJsonArray(JSONArray jArray){
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		// Elements that fail with JSONException are logged and skipped, so the result can be
		// shorter than the array; values are read with getString, so numbers become their text
		// form.
		for(int i=0; i < jArray.length(); ++i){
			Map<String, String> vector = new HashMap<String, String>();
			try {
				JSONObject jo = (JSONObject) jArray.get(i);
				for(Iterator<String> iter = jo.keys();iter.hasNext();) {
					String key = iter.next();
					vector.put(key, jo.getString(key));
				}
				result.add(vector);
			}
			catch (JSONException e) {
				Log.e("JSON", e.getLocalizedMessage());
			}
		}
		return result;
	}
}
