/*
 * Builds one row per channel for a program guide grid. Each row keeps the inflated item layout
 * with its logo and adds a horizontal strip of tiles, one tile per program, parsed from a
 * '#'-separated string in the channel's entry. Tapping a tile opens a dialog whose actions play
 * the channel's live stream and log it to the local history table, ask the server to record the
 * program or its series on a background task, or open a web title search. The click handlers store
 * the request URL and program details in adapter fields, which the background tasks read later.
 * Each task stores its outcome in resultJson, and its onPostExecute dialog shows that text.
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
import org.apache.http.HttpStatus;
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
import org.json.JSONObject;

/**
 * Adapter class extends with BaseAdapter
 *
 */
public class ProgramListAdapter extends BaseAdapter {

    /**
     * playVideoURL casts this to VideoController, so the adapter must be built with that activity
     * as its context.
     */
    private Context context;
    /**
     * One row per channel, read by column index: 0 is the channel identifier used in stream and
     * recording URLs, 1 the channel name, 2 a stream path segment, 3 the '#'-separated program
     * entries, 4 the program id for single recordings, and 7 the logo URL.
     */
    private String[][] lis;
    private LayoutInflater inflater;
    /**
     * Sent as the box cookie with single-program recording requests.
     */
    String uuid;
    /**
     * Assigned only by the series task's GET.
     */
    private HttpResponse httpResponse;
    /**
     * Outcome text written on the background thread and shown by onPostExecute, since
     * doInBackground always returns null.
     */
    private String resultJson;
    /**
     * Set by a dialog click handler just before it starts a task, which reads it in
     * doInBackground.
     */
    private String recordRequest;
    /**
     * mStart and mEnd hold the program's second timestamps with "000" appended, giving millisecond
     * strings for the recording URL.
     */
    private String mStart, mEnd, mPid, mChan, titleToRec;
    private Activity activity;
    /**
     * Read once per adapter, then used as the base of stream and recording URLs and as the marker
     * that decides whether a logo URL is loaded.
     */
    private String urlPrefix = Config.getInstance().getUrlPrefix();
    private SQLiteHelper dbHelper;
    SessionManager session;


    protected class ViewHolder {
        TextView title;
        ImageView image;
        HorizontalScrollView hr;
    }

    /**
     * The array is kept by reference, so later changes to it show up on the next getView.
     */
    public ProgramListAdapter(Context context, String[][] lis, String uuid) {
        this.context = context;
        this.lis = lis;
        this.uuid = uuid;
    }

    /**
     * A null array yields an empty list instead of an exception.
     */
    public int getCount() {
        return lis == null ? 0 : lis.length;
    }

    /**
     * Returns the boxed position rather than the row's data.
     */
    public Object getItem(int i) {
        return i;
    }

    public long getItemId(int i) {
        return i;
    }
    /**
     * Builds a row for one channel: it reuses or inflates the item layout, creates one tile per
     * parsed program entry, wraps the tiles in a new scroller and attaches it as the row's third
     * child.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // Only a fresh view is inflated and tagged; a recycled row gets its holder back from the
        // tag.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.gridview_item, null);
            holder.title = (TextView) convertView.findViewById(R.id.textViewChannel);
            holder.image = (ImageView) convertView.findViewById(R.id.goBackimageView);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 1 // start of scroller view
        HorizontalScrollView sv = new HorizontalScrollView(context);

        // 2 // linear layout for the program entries to be added
        LinearLayout ll = new LinearLayout(context);
        ll.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // StringTokenizer skips empty pieces, so "a##b" gives two entries and an empty string
        // gives no tiles.
        StringTokenizer avpTokens = new StringTokenizer(lis[position][3].toString(), "#");

        String imgUrlToDisplay = lis[position][7].toString();
        String nameValuePair, name, startTime, endTime, desc, progId, timeDisplay;
        int indexofCaret, indexofOpenCurlyBrace, indexOfTilda, indexOfGrave;
        TimeZone.getDefault().getRawOffset();
        // loop it here
        while (avpTokens.hasMoreElements()) {
            // Each entry reads name^start{end~desc`progId; for "News^60{120~Daily`7" this gives
            // name "News", start "60", end "120", desc "Daily" and progId "7".
            nameValuePair = avpTokens.nextElement().toString();
            indexofCaret = nameValuePair.indexOf("^");
            indexofOpenCurlyBrace = nameValuePair.indexOf("{");
            indexOfGrave = nameValuePair.indexOf("`");
            indexOfTilda = nameValuePair.indexOf("~");
            name = nameValuePair.substring(0, indexofCaret);
            startTime = nameValuePair.substring(indexofCaret + 1,
                    indexofOpenCurlyBrace);
            endTime = nameValuePair.substring(indexofOpenCurlyBrace + 1,
                    indexOfTilda);
            // If the backtick is missing or comes before the tilde, substring throws and the
            // description falls back to an empty string; a literal "null" shows as "Not
            // available".
            try {
                desc = nameValuePair
                        .substring(indexOfTilda + 1, indexOfGrave);
                if (desc.equals("null")) {
                    desc = "Not available";
                }
            }catch(Exception ex) {
                desc = "";
            }
            // With no backtick, indexOfGrave is -1, so progId becomes the whole entry.
            progId = nameValuePair.substring(indexOfGrave + 1,
                    nameValuePair.length());
            // The start value is in seconds and is multiplied by 1000 for Date; start "60" formats
            // as one minute past the epoch in the device's default time zone.
            timeDisplay = new SimpleDateFormat("MM/dd/yyyy hh:mm a").format(new Date((Long.parseLong(startTime))*1000));
            // Each program gets a new TextView, and holder.title is reassigned each time, so after
            // the loop it points at the row's last tile.
            holder.title = new TextView(context);
            String str = lis[position][0].toString() + " " + lis[position][1].toString() + "<br><font color='yellow'>" + name + "</font><br>" + timeDisplay
                    + "<br><br>" + desc;
            holder.title.setText(Html.fromHtml(str), TextView.BufferType.SPANNABLE);
            // text styles
            holder.title.setTextColor(Color.parseColor("#ffffff"));
            holder.title.setPadding(8, 20, 8, 15);
            holder.title.setBackgroundColor(Color.parseColor("#000000"));
            holder.title.setTextSize(18);
            holder.title.setWidth(500);
            holder.title.setLines(8);
            holder.title.setGravity(Gravity.LEFT);

            // Logos are loaded only for URLs containing the prefix; otherwise a recycled row keeps
            // whatever image it showed before.
            if(imgUrlToDisplay.contains(urlPrefix)) {
                UrlImageViewHelper.setUrlDrawable(holder.image, imgUrlToDisplay);
            }
            // Final copies let the click handlers below capture this entry's values rather than
            // the loop variables that the next iteration changes.
            final String title = name;
            final String seriesId = progId;
            final String sTime = startTime;
            final String eTime = endTime;


            // Builds a new dialog on every tap, wiring its four actions to this tile's program and
            // this row's channel.
            View.OnClickListener titleClickListener = new View.OnClickListener() {
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(v.getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    dialog.setContentView(R.layout.programguide_dlg);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setTitle("Title");

                    TextView textView1 = (TextView) dialog.findViewById(R.id.textViewTime);
                    textView1.setText(title);
                    final TextView tuneTxt = (TextView) dialog.findViewById(R.id.tuneTxt);
                    final TextView recordTxt = (TextView) dialog.findViewById(R.id.recordTxt);
                    final TextView seriesRecordTxt = (TextView) dialog.findViewById(R.id.seriesRecTxt);
                    final TextView imdbInfo = (TextView) dialog.findViewById(R.id.imdbInfoTxt);
                    tuneTxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                               // The history row and the player get the same URL; with
                               // lis[position][2] "x" and lis[position][0] "5" it is prefix +
                               // "x/live/smil:5.smil/playlist.m3u8?bcod=" + the controller's uuid.
                               insertSelectedItemToHistory("channel", title, (urlPrefix + lis[position][2].toString() + "/live/smil:" + lis[position][0].toString() + ".smil/playlist.m3u8?bcod="+(VideoController.uuid)), lis[position][1].toString(), lis[position][0].toString(), lis[position][0].toString(), "", lis[position][2].toString() );
                               playVideoURL(urlPrefix + lis[position][2].toString() + "/live/smil:" + lis[position][0].toString() + ".smil/playlist.m3u8?bcod="+(VideoController.uuid));
                                dialog.dismiss();
                                // Playback is started before the UI changes; both this dialog and
                                // the controller's guide dialog are closed, then the progress bar
                                // and the channel label are shown.
                                VideoController.programGuideDialog.dismiss();
                                VideoController.fromBottomLayout.setVisibility(View.GONE);
                                VideoController.progressBar.setVisibility(View.VISIBLE);
                                VideoController.mChannelInfo.setVisibility(View.VISIBLE);
                                VideoController.mChannelInfo.setText("Channel: " + lis[position][0].toString() + " " + lis[position][1].toString());
                        }
                    });
                    recordTxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Long.valueOf throws NumberFormatException if the entry's time text
                            // is not numeric.
                            long start = Long.valueOf(sTime);
                            long end = Long.valueOf(eTime);
                            // Appending "000" turns seconds into milliseconds as text, so start
                            // "60" becomes "60000" without any arithmetic.
                            mStart = String.valueOf(start) + "000";
                            mEnd = String.valueOf(end) + "000";
                            mPid = lis[position][4].toString();
                            mChan = lis[position][0].toString();
                            titleToRec = title;
                        // The path order is program id, start, channel, end, and the URL ends with
                        // a slash before the task adds "?".
                        recordRequest = urlPrefix + VideoController.ip +
                           "/npvr/rec/" + mPid + "/" + mStart + "/" + mChan + "/" + mEnd + "/";

                            // The task reads recordRequest and titleToRec when doInBackground
                            // runs, not the values at the moment of the click.
                            new RequestSeriesRecordingAsyncTask().execute();
                            dialog.dismiss();

                        }
                    });

                    seriesRecordTxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        // Uses the channel identifier twice and this entry's progId as the series
                        // id.
                        recordRequest = urlPrefix + VideoController.ip + "/npvr/srec/" + lis[position][0].toString() + "/" + seriesId + "/123/" + lis[position][0].toString();
                        new RequestDeleteRecordingAsyncTask().execute();
                        dialog.dismiss();

                        }
                    });
                    imdbInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A full-screen translucent dialog holds a WebView with a close button
                            // for the title search.
                            final Dialog dialog_recording = new Dialog(v.getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                            LayoutInflater layoutInflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View layout = layoutInflater.inflate(R.layout.imdb_dialog, null);
                            dialog_recording.setContentView(layout);
                            dialog_recording.setTitle("IMDB");
                            ImageView button = (ImageView) layout.findViewById(R.id.closeButton);
                            WebView webview = (WebView) layout.findViewById(R.id.webView);
                            // Makes links open inside this WebView instead of leaving the app.
                            webview.setWebViewClient(new MyBrowser());

                            webview.getSettings().setLoadsImagesAutomatically(true);
                            webview.getSettings().setJavaScriptEnabled(true);
                            webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                            // The title is appended to the query exactly as it is.
                            webview.loadUrl("http://www.imdb.com/find?q=" + (title));
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog_recording.dismiss();
                                }
                            });
                            dialog_recording.show();
                        }
                    });
                    dialog.show();
                }
            };
            holder.title.setOnClickListener(titleClickListener);
            ll.addView(holder.title);
        }

        // 4 // add linear layout to scroller
        sv.addView(ll);
        // Tags the scroller with the same holder as the row.
        sv.setTag(holder);
        // 5 // return custom row: the logo, then the program tiles
        ViewGroup row = (ViewGroup) convertView;
        // The inflated layout is expected to have two children; a recycled row still has the
        // previous scroller at index 2, which is removed so the strips don't pile up.
        if (row.getChildCount() > 2) row.removeViewAt(2);
        row.addView(sv);
        return row; // return custom row
    }

    /**
     * Hands the URL to the hosting VideoController, which must be the adapter's context.
     */
    public void playVideoURL(String url) {
        ((VideoController) context).playVideoURL(url);
    }

    // Posts a recording request for a single program
    private class RequestSeriesRecordingAsyncTask extends
            AsyncTask<Void, Integer, String> {
        @Override
        protected void onPostExecute(String result) {
                       // Runs on the UI thread after doInBackground and shows the field
                       // resultJson, not the null result.
                       final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.recordings_info_dlg);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView recordTxt = (TextView) dialog.findViewById(R.id.recordTxt);
            recordTxt.setText(resultJson);
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread, so network I/O here does not block the UI.
            postRecInitData();
            return null;
        }

        /**
         * Sends the single-program recording POST with the program title as a form field and sets
         * resultJson to a confirmation, the server's refusal text or the exception message.
         */
        public void postRecInitData() {

            List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
            // Throws if titleToRec is null, which holds only until a record click has set it.
            paramsList.add(new BasicNameValuePair("title", titleToRec.trim()));
            HttpParams params = new BasicHttpParams();

            HttpClient client = new DefaultHttpClient(params);
            // A bare "?" is appended to the recording URL; the form body carries the title.
            HttpPost post = new HttpPost(recordRequest+"?");
            post.addHeader("Cookie", "box=" + uuid);
            try {
                post.setEntity(new UrlEncodedFormEntity(paramsList));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                HttpResponse response = client.execute(post);
                HttpEntity httpEntity = response.getEntity();
                int resCode = response.getStatusLine().getStatusCode();

                // On 200 with a body the dialog confirms, and the body is closed without being
                // read; any other status shows the server's refusal.
                if (resCode == HttpStatus.SC_OK) {
                    // If a 200 response has no entity, resultJson keeps whatever value it held
                    // before.
                    if (httpEntity != null) {
                        InputStream inputStream = httpEntity.getContent();
                        resultJson ="Added to recorded list.";
                        Log.d("JSON", "JSON Result -> " + resultJson);
                        inputStream.close();
                    }
                } else {
                    Log.d("RECORDING", "RECORDING JSON HTTP ERROR REQUEST Result -> "
                            + resCode);
                    // Uses the trimmed response body as the refusal reason, or the status code
                    // when there is no body.
                    resultJson = "Recording refused: " + (httpEntity != null ? Utilities.convertStreamToString(httpEntity.getContent()).trim() : resCode);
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

    // Sends the series recording request and shows the server response
    private class RequestDeleteRecordingAsyncTask extends
            AsyncTask<Void, Integer, String> {
        @Override
        protected void onPostExecute(String result) {
                       // Same display as the single-program task: the dialog shows resultJson.
                       final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.recordings_info_dlg);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView recordTxt = (TextView) dialog.findViewById(R.id.recordTxt);
            recordTxt.setText(resultJson);
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // The returned null is ignored by onPostExecute, which reads resultJson.
            postInitData();
            return null;
        }

        /**
         * Sends the series request as a GET with the controller's uuid as the cookie and stores
         * the raw response body in resultJson.
         */
        public void postInitData() {

            JSONObject jO = new JSONObject();
            HttpClient httpClient = Utilities.getNewHttpClient();
            HttpGet get = new HttpGet(recordRequest);
            get.addHeader("Cookie", "box=" + VideoController.uuid);
            try {
                httpResponse = httpClient.execute(get);
                HttpEntity httpEntity = httpResponse.getEntity();
                // Without an entity, or on an exception, resultJson is left unchanged, so the
                // dialog repeats the previous text.
                if (httpEntity != null) {
                    InputStream inputStream = httpEntity.getContent();
                    resultJson = Utilities.convertStreamToString(inputStream);
                    inputStream.close();
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    //for webViewerclient implementation
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    // Common database insert operations
    // insert selected item to history table
    private void insertSelectedItemToHistory(String category, String title, String url, String channame, String channumb, String img, String extra1, String extra2) {
        // Uses the shared helper instance from getInstance rather than the unused dbHelper field.
        SQLiteHelper helper = SQLiteHelper.getInstance(context);
        helper.getWritableDatabase();
        SQLiteDatabase db = helper.getWritableDatabase();

        // The column names must match the history table, and the channel identifier goes into both
        // channumb and img.
        ContentValues vals = new ContentValues();
        vals.put("category", category);
        vals.put("title", title);
        vals.put("url", url);
        vals.put("channame", channame);
        vals.put("channumb", channumb);
        vals.put("img", img);
        vals.put("extra1", extra1);
        vals.put("extra2", extra2);

        // endTransaction commits only if setTransactionSuccessful ran; an exception from insert
        // skips it, so nothing is committed.
        db.beginTransaction();
        try {
            db.insert("history", null, vals);
            db.setTransactionSuccessful();
        }catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e("ClearHistory", "Error", ex);
        }finally {
            if (db != null) db.endTransaction();
        }
    }
}
