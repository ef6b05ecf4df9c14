/*
 * Binds channel rows of an electronic program guide to a list, turning each row's packed program
 * string into a horizontally scrolling strip of text tiles next to the channel logo. Tapping a
 * tile opens a dialog whose actions can tune the channel, request a single or series recording
 * over HTTP, or search the title in an embedded web view. Tuning logs the channel to the SQLite
 * history table and hands the stream URL to the hosting VideoController. Click handlers and the
 * two AsyncTask classes share state through adapter fields. A handler sets recordRequest, and for
 * single recordings the recording fields, before starting a task; the task's background step
 * writes resultJson, and its onPostExecute shows that text in a dialog.
 */
package com.teltafen.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.tvepg.config.Config;
import com.teltafen.ui.R;
import com.teltafen.ui.VideoController;
import com.teltafen.utils.SessionManager;
import com.teltafen.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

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
import org.json.JSONObject;

public class ProgramListEpgGuide extends BaseAdapter {
	/**
	 * Written and read only inside RequestDeleteRecordingAsyncTask.postInitData.
	 */
	private HttpResponse httpResponse;

	private Context context;
	/**
	 * One row per channel. Columns read here: 0 (used as channel number and in URLs), 1 (channel
	 * name), 2 (stream path segment), 3 (packed program list), 4 (id for single recordings) and 7
	 * (logo URL).
	 */
	private String[][] lis;
	private LayoutInflater inflater;
	SessionManager session;
	private SQLiteHelper dbHelper;
	private Activity activity;
	/**
	 * Sent as the box cookie on recording POSTs; series requests use VideoController.uuid instead.
	 */
	String uuid;
	/**
	 * Read once when the adapter is built; prefixes stream, recording and logo URLs.
	 */
	private String urlPrefix = Config.getInstance().getUrlPrefix();

	/**
	 * Message shown by both tasks' onPostExecute; written on the worker thread in doInBackground
	 * and read afterwards on the UI thread.
	 */
	private String resultJson;
	/**
	 * Set by a click handler just before it starts a task; the task reads it when it runs.
	 */
	private String recordRequest;
    /**
     * Recording window in milliseconds, made by appending three zeros to the second values parsed
     * from the program string.
     */
    private String mStart;
    private String mEnd;
    private String mPid;
    private String mChan;
    private String titleToRec;
    
	/**
	 * mLis may be null, which getCount treats as an empty list; id becomes the box cookie for
	 * recording posts.
	 */
	public ProgramListEpgGuide(Context mContext, String[][] mLis, String id) {
		this.context = mContext;
		this.lis = mLis;
		this.uuid = id;
	}

	@Override
	public int getCount() {
		return lis == null ? 0 : lis.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than row data, so callers must index lis themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// Inflates and looks up child views only for new rows; recycled rows reuse the holder
		// stored in their tag.
		if (convertView == null) {

			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.gridview_item_epg, null);
			holder.title = (TextView) convertView
					.findViewById(R.id.textViewChannel);
			holder.image = (ImageView) convertView
					.findViewById(R.id.goBackimageView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// entries: "title^start{end~episode`seriesId#..."
		HorizontalScrollView scrView = new HorizontalScrollView(context);
		LinearLayout mainLinearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mainLinearLayout.setLayoutParams(layoutParams);

		// Column 3 carries all programs of this channel joined by '#'; column 7 is the logo URL.
		String programList = lis[position][3].toString();
		final String imgTest = lis[position][7].toString();

		StringTokenizer stringTokenizer = new StringTokenizer(programList, "#");
		while (stringTokenizer.hasMoreElements()) {
			
			final String singleDataTmp = stringTokenizer.nextElement()
					.toString();
			// Each token must contain '^', '{', '~' and '`' in that order; a missing marker makes
			// indexOf return -1, and the substring calls then throw and abort the bind. Example:
			// "Show^100{200~x`7" gives title "Show", start "100", end "200" and seriesId "7".
			int startOfTitle = singleDataTmp.indexOf("^");
			int endOfTitle = singleDataTmp.indexOf("{");
			int title_endIndex = singleDataTmp.indexOf("`");
			int url_endIndex = singleDataTmp.indexOf("~");


			final String title = singleDataTmp.substring(0, startOfTitle);
			final String startTime = singleDataTmp.substring(startOfTitle + 1,
					endOfTitle);
			final String endTime = singleDataTmp.substring(endOfTitle + 1,
					url_endIndex);

			try {
				singleDataTmp.substring(url_endIndex + 1,
						title_endIndex).equals("null");
			} catch (Exception e) {
			}
			final String seriesId = singleDataTmp.substring(title_endIndex + 1,
					singleDataTmp.length());

			String tmpParse = Long.parseLong(startTime) + "";
			long milliseconds = Long.parseLong(tmpParse);
			TimeZone tz = TimeZone.getDefault();
			int offsetFromUtc = tz.getRawOffset();
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
			// Times are epoch seconds, hence the multiply by 1000 before building a Date.
			Date date = new Date(milliseconds * 1000);

			formatter.format(date);

			// A fresh TextView is created per program and held in holder.title only while it is
			// configured; after the loop the holder points at the last tile.
			holder.title = new TextView(context);
			// Columns 0 and 1 head the tile, with the program title on a second line in yellow via
			// the HTML font tag.
			String html = lis[position][0].toString() + " "
					+ lis[position][1].toString()
					+ "<br><font color='yellow'>" + title;
			holder.title.setText(Html.fromHtml(html),
					TextView.BufferType.SPANNABLE);
			holder.title.setTextColor(Color.parseColor("#ffffff"));
			holder.title.setPadding(8, 20, 8, 15);
			holder.title.setBackgroundColor(Color.parseColor("#000000"));
			holder.title.setTextSize(18);
			// Each tile is fixed at 500 px wide and eight lines tall, so the strip grows sideways
			// and scrolls.
			holder.title.setWidth(500);
			holder.title.setLines(8);
			holder.title.setGravity(Gravity.LEFT);

			// The logo is fetched only when its URL contains the configured prefix; otherwise the
			// image view is left as it is.
			if(imgTest.contains(urlPrefix)){
				
				UrlImageViewHelper.setUrlDrawable(holder.image, imgTest);
			}

			// The listeners capture position and this token's title, times and seriesId as finals,
			// so each tile acts on its own program.
			holder.title.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// setup dialogs
					final Dialog dialog = new Dialog(v.getContext());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.programguide_dlg);
					dialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
					dialog.setTitle("Title");

					TextView txtUrl = (TextView) dialog
							.findViewById(R.id.textViewTime);
					txtUrl.setText(title);

					Log.d("PROGRAM_LIST_ADAPTER", "@OnClick Title -> " + title);

					TextView tuneTxt = (TextView) dialog
							.findViewById(R.id.tuneTxt);
					TextView recordTxt = (TextView) dialog
							.findViewById(R.id.recordTxt);
					TextView seriesRecTxt = (TextView) dialog
							.findViewById(R.id.seriesRecTxt);
					TextView imdbInfoTxt = (TextView) dialog
							.findViewById(R.id.imdbInfoTxt);

					tuneTxt.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Builds the HLS playlist URL. With column 2 "h" and column 0 "5" it
							// is urlPrefix + "h/live/smil:5.smil/playlist.m3u8?bcod=" +
							// VideoController.uuid.
							String url = urlPrefix + lis[position][2].toString()
									+ "/" + "live/smil:"
									+ lis[position][0].toString() + ".smil"
									+ "/playlist.m3u8?bcod="
									+ VideoController.uuid;
							Log.d("Program Guide",
									"Select Channel and Insert in History: "
											+ url);

							// Column 1 goes to channame and column 0 to both channumb and img;
							// extra2 holds column 2.
							insertSelectedItemToHistory(
									"channel",
									title, url, lis[position][1].toString(),
									lis[position][0].toString(),
									lis[position][0].toString(), "",
									lis[position][2].toString());

							// After playback starts, both this dialog and the guide dialog close,
							// and the player shows its progress bar and channel caption.
							playVideoURL(url);
							dialog.dismiss();
							VideoController.programGuideDialog.dismiss();
							VideoController.fromBottomLayout
									.setVisibility(View.GONE);
							VideoController.progressBar.setVisibility(View.VISIBLE);
							VideoController.mChannelInfo
									.setVisibility(View.VISIBLE);
							VideoController.mChannelInfo.setText("Channel: " + lis[position][0].toString() + " " + lis[position][1].toString());
						}
					});
					recordTxt.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// With start "100" and end "200" this yields mStart "100000" and mEnd
							// "200000"; Long.valueOf throws on non-numeric times.
							long rStart=Long.valueOf(startTime);
							long rEnd=Long.valueOf(endTime);
							
							mStart=String.valueOf(rStart)+"000";
							mEnd=String.valueOf(rEnd)+"000";
							mPid=lis[position][4].toString();
							mChan=lis[position][0].toString();
							titleToRec=title;
							
							Log.d("PROGRAM_LIST_ADAPTER", "@REC Title -> " + title + " startTime -> " + startTime + " endTime -> " + endTime +  " titleToRec -> " + titleToRec);
							
							// The fields are assigned before the URL is built and the task
							// started, since the task reads titleToRec and recordRequest on its
							// worker thread.
							recordRequest = urlPrefix + VideoController.ip + "/npvr/rec/" + mPid + "/" + mStart + "/" + mChan + "/" + mEnd + "/";
							
							// Single recordings go through the POST task; the series button below
							// uses the GET task.
							new RequestSeriesRecordingAsyncTask().execute();
							
							dialog.dismiss();

						}
					});
					seriesRecTxt.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Column 0 fills both the channel segment and the last path segment,
							// with seriesId and the fixed segment "123" between them.
							recordRequest = urlPrefix + VideoController.ip +
									"/npvr/srec/" + lis[position][0].toString() + "/" + seriesId + "/" 
									+ "123" + "/" + lis[position][0].toString();
							new RequestDeleteRecordingAsyncTask().execute();
							dialog.dismiss();
						}
					});
					imdbInfoTxt.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Full-screen translucent dialog hosting a WebView that searches IMDb
							// for the URL-encoded title; the close image dismisses it.
							final Dialog imdbDialog = new Dialog(v.getContext(),
									android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
							LayoutInflater inflater = (LayoutInflater) v
									.getContext().getSystemService(
											Context.LAYOUT_INFLATER_SERVICE);
							View imdbInfoView = inflater.inflate(
									R.layout.imdb_dialog, null);
							imdbDialog.setContentView(imdbInfoView);
							imdbDialog.setTitle("IMDB");
							ImageView closeBtn = (ImageView) imdbInfoView
									.findViewById(R.id.closeButton);
							WebView webView = (WebView) imdbInfoView
									.findViewById(R.id.webView);
							// MyBrowser keeps followed links inside this WebView.
							webView.setWebViewClient(new MyBrowser());
							webView.getSettings().setLoadsImagesAutomatically(
									true);
							webView.getSettings().setJavaScriptEnabled(true);
							webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
							webView.loadUrl("http://www.imdb.com/find?q="
									+ Uri.encode(title));
							closeBtn.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									imdbDialog.dismiss();
								}
							});
							imdbDialog.show();
						}
					});
					dialog.show();
				}
			});

			mainLinearLayout.addView(holder.title);
		}
		scrView.addView(mainLinearLayout);
		scrView.setTag(holder);
		// The row shows the logo, then the program tiles
		ViewGroup row = (ViewGroup) convertView;
		// A recycled row still holds the strip added on its last bind as its third child; removing
		// it first keeps one strip per row.
		if (row.getChildCount() > 2) row.removeViewAt(2);
		row.addView(scrView);
		return row;

	}

	// Web view within a dialog class
	private class MyBrowser extends WebViewClient {
		/**
		 * Loading every link in the same view and returning true keeps the system from opening an
		 * outside browser app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
	
	/**
	 * Writes one row into the history table inside a transaction. If insert throws, the error is
	 * logged, and endTransaction without setTransactionSuccessful rolls the row back.
	 */
	private void insertSelectedItemToHistory(String category, String title,
			String url, String chan_name, String chan_numb, String imgUrl,
			String extra1, String extra2) {
		
		SQLiteHelper db = SQLiteHelper.getInstance(context);
	
		db.getWritableDatabase();
		SQLiteDatabase sql = db.getWritableDatabase();
	
		ContentValues values = new ContentValues();
		values.put("category", category);
		values.put("title", title);
		values.put("url", url);
		values.put("channame", chan_name);
		values.put("channumb", chan_numb);
		values.put("img", imgUrl);
		values.put("extra1", extra1);
		values.put("extra2", extra2);
	
		sql.beginTransaction();
	
		try {
			sql.insert("history", null, values);
			sql.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ClearHistory", "Error", e);
		} finally {
			if (sql != null) {
				sql.endTransaction();
			}
		}
	}
	
	/**
	 * Used by the single-recording button: posts the title as a form field with the adapter's uuid
	 * cookie and turns the reply into a status message.
	 */
	private class RequestSeriesRecordingAsyncTask extends
			AsyncTask<Void, Integer, String> {

		/**
		 * Ignores result, which doInBackground always returns as null, and shows resultJson
		 * instead; this runs on the UI thread after doInBackground returns, so the field has
		 * already been written.
		 */
		@Override
		protected void onPostExecute(String result) {

			final Dialog dlg = new Dialog(context);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.recordings_info_dlg);
			dlg.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));

			TextView recordTxt = (TextView) dlg.findViewById(R.id.recordTxt);
			recordTxt.setText(resultJson);

			dlg.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			postRecInitData();
			return null;
		}

		public void postRecInitData() {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		    nameValuePairs.add(new BasicNameValuePair("title", titleToRec.trim()));
			Log.d("RECORD SERIES","titleToRec --> " + titleToRec);
			Log.d("RECORD SERIES",recordRequest + "?");
		
			BasicHttpParams httpParameters = new BasicHttpParams();

			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			// A '?' is appended to the request URL; the title travels in the URL-encoded body.
			HttpPost httppost = new HttpPost(recordRequest + "?");
			httppost.addHeader("Cookie", "box=" + uuid);
			
			// Execute HTTP Post Request
			try {
				// If encoding fails, the request is still sent, without a body.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			try {
				HttpResponse response = httpclient.execute(httppost);

				HttpEntity entity = response.getEntity();
				int statusCode = response.getStatusLine().getStatusCode();

				// A 200 reply without an entity leaves resultJson as it was.
				if (statusCode == 200) {
					Log.d("RECORDING", "REC JSON Result -> " + statusCode);
					if (entity != null) {
						InputStream instream = entity.getContent();
						// A 200 reply that has an entity confirms, and the body itself is not
						// read. Any other status shows the server's refusal, an exception the
						// failure.
						resultJson = "Added to recorded list.";
						Log.d("JSON", "JSON Result -> " + resultJson);
						instream.close();
					}
				} else {
					Log.d("RECORDING",
							"RECORDING JSON HTTP ERROR REQUEST Result -> "
									+ statusCode);
					// For a refusal, the trimmed body is shown, or the bare status code when there
					// is no entity.
					resultJson = "Recording refused: " + (entity != null ? Utilities.convertStreamToString(entity.getContent()).trim() : statusCode);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				resultJson = "Recording failed: " + e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				resultJson = "Recording failed: " + e.getMessage();
			}

		}

	}
	
	/**
	 * Used by the series button: sends a GET with VideoController.uuid as the box cookie and shows
	 * the raw reply body.
	 */
	private class RequestDeleteRecordingAsyncTask extends
			AsyncTask<Void, Integer, String> {

		@Override
		protected void onPostExecute(String result) {

			final Dialog dlg = new Dialog(context);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.recordings_info_dlg);
			dlg.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));

			TextView recordTxt = (TextView) dlg.findViewById(R.id.recordTxt);
			recordTxt.setText(resultJson);

			dlg.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			postInitData();
			return null;
		}

		public void postInitData() {
			JSONObject jObj = new JSONObject();
			HttpClient client = Utilities.getNewHttpClient();
			HttpGet httpget = new HttpGet(recordRequest);
			httpget.addHeader("Cookie", "box=" + VideoController.uuid);
			try {
				httpResponse = client.execute(httpget);

				HttpEntity entity = httpResponse.getEntity();

				// On an exception or a missing entity, resultJson keeps its previous value, which
				// onPostExecute then shows.
				if (entity != null) {
					InputStream instream = entity.getContent();
					resultJson = Utilities.convertStreamToString(instream);
					Log.d("JSON RECORD", "JSON RECORDING Result -> "
							+ resultJson);
					instream.close();
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Caches the row's title and logo views so findViewById runs once per inflated row.
	 */
	protected class ViewHolder {
		TextView title;
		ImageView image;
		HorizontalScrollView hr;
	}

	/**
	 * The context must be a VideoController; any other context fails the cast with
	 * ClassCastException.
	 */
	public void playVideoURL(String url){
		((VideoController) context).playVideoURL(url);
	}
}
