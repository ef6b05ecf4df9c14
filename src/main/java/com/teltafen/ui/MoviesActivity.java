/*
 * Lets the user browse a movie catalogue kept in local SQLite tables, filter it by typed text or
 * by category, and start a movie or trailer, while a small preview player plays a stream path
 * passed in the intent. onCreate wires everything: a category list, a grid of movies bound through
 * ContactListCursorAdapter, and a details dialog opened from a grid click. Play and trailer
 * buttons run an AsyncTask that asks the server for a streamer host over HTTP, then builds an HLS
 * playlist URL and hands it to an external viewer. Played movies go into a history table and into
 * a static list that onBackPressed passes to VideoController.
 */
package com.teltafen.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teltafen.adapters.CustomCategoriesListAdapter;
import com.teltafen.database.CategoriesDAO;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.database.SearchDataSource;
import com.teltafen.tvepg.config.Config;
import com.teltafen.utils.SessionManager;
import com.teltafen.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * The activity is its own SurfaceHolder and MediaPlayer listener: the surface callbacks create and
 * release the preview player, and the MediaPlayer callbacks start it or tear it down.
 */
@SuppressLint("NewApi")
public class MoviesActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnErrorListener {
    private static final String LOG_TAG = VideoController.class.getSimpleName();
    View.OnTouchListener gestureListener;
    public static final String SMIL = "/live/smil:";
    public static final String BCOD = ".smil/playlist.m3u8?bcod=";
    public static final String HTTP = "http://";
    /**
     * ip is the server host read from SessionManager and placed right after urlPrefix in the
     * getStreamer and image URLs; being static, it and uuid are shared by every instance of this
     * activity.
     */
    private static String ip;
    /**
     * uuid comes from the launching intent, is sent as the box cookie and as the bcod query value,
     * and is passed back to VideoController on back.
     */
    private static String uuid;
    private Cursor mCategoriesCursor,mSubCategoriesCursor;
    private FrameLayout rl;
    private LinearLayout ll;
    /**
     * streamUrlPath is the preview stream from the intent extra "path"; trailerLinkURL is the
     * trailer link with its extension cut off, set on each grid click.
     */
    private String streamUrlPath,trailerLinkURL;
    private VideoView mVideoView;
    private int mVideoWidth, mVideoHeight,width,height,topValue,leftValue;
    private ImageView frameImg, moveImg;
    private static CategoriesDAO datasource;
    private TextView mCategoriesLbl;
    private EditText mSearchEditTxt;
    private ListView mMovieCategoriesListView;
    private ProgressBar progressBar;

    /**
     * fromCategories tells the next filter query to search by category instead of by movie text;
     * runQuery clears it after one use.
     */
    private boolean isPlayerVisible, isFullScreen, fromCategories;
    private FrameLayout flContainer;
    private GridView mGridView;
    private LinearLayout fromRightLayout,main;
    /**
     * categoryIndex holds the id of the category row last clicked in the list.
     */
    private String categoryIndex,keyword;
    private ContactListCursorAdapter cursorAdapter;
    /**
     * Title and url pairs for movies played from this screen; recreated empty in each onCreate and
     * sent to VideoController by onBackPressed.
     */
    private static ArrayList<HashMap<String, String>> historyMoviesList;
    private HashMap<String, String> historyMovie;
    private GestureDetector gesturedetector = null;
    Handler handler;
    String top = "";
    String left = "";
    String w = "";
    String h = "";
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private MediaPlayer mMediaPlayer = null;
    private boolean mIsVideoReadyToBePlayed = false;
    private boolean mIsVideoSizeKnown = false;
    /**
     * resp is the getStreamer request URL for the last clicked movie and resultJson the body read
     * from it; both async tasks read and write these shared fields.
     */
    private String param, linkURL, resp, resultJson;
    /**
     * Prefix placed before every host in the built URLs, read once from Config when the activity
     * object is constructed.
     */
    private String urlPrefix = Config.getInstance().getUrlPrefix();
    private HttpResponse httpResponse;
    private SessionManager session;

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.results_from_search_ui);

        isPlayerVisible = true;
        isFullScreen = false;
        frameImg = (ImageView) findViewById(R.id.imageViewPause);
        moveImg = (ImageView) findViewById(R.id.yellowImageView);
        fromCategories = false;
        flContainer = (FrameLayout) findViewById(R.id.flContainer);
        fromRightLayout = (LinearLayout) findViewById(R.id.layoutFromRight);
        session = new SessionManager(this.getApplicationContext());
        ip = session.getIpAddress();        
        // When offline only a toast is shown; the lists, listeners and player below are never set
        // up.
        if(!isOnline()){
        	Toast.makeText(getApplicationContext(),"Please enable your network connection", Toast.LENGTH_LONG).show();
        	return;
        }
        uuid = getIntent().getStringExtra("uuid");
        
        progressBar = (ProgressBar)findViewById(R.id.progressBarThumb);
        progressBar.setVisibility(View.VISIBLE);
        
        // Without extras there is no stream path to play, so setup stops here with the progress
        // bar still showing.
        Bundle data = getIntent().getExtras();
        if (data == null){
            return;
        }
        streamUrlPath = data.getString("path");
        mSearchEditTxt = (EditText) findViewById(R.id.providerEditTxt);
        mCategoriesLbl = (TextView) findViewById(R.id.textViewContols);
        
        historyMoviesList = new ArrayList();
        SearchDataSource sds = new SearchDataSource(this);
        // The grid starts with a movie search on the edit text's current content.
        Cursor mCursor = sds.SearchOnMoviesData(mSearchEditTxt.getText().toString());
        // The activity deactivates and requeries this cursor with its own lifecycle until runQuery
        // calls stopManagingCursor on it.
        startManagingCursor(mCursor);
        
        String[] from = new String[] { "title","genre", "plot" };
        int[] to = new int[] { R.id.titleprogTxtView,R.id.categoryTxtView, R.id.descriptionTxtView };
        cursorAdapter = new ContactListCursorAdapter(this, R.layout.movie_grid_item, mCursor, from, to);
        mSearchEditTxt.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Each edit reruns the grid filter with the whole text, which reaches runQuery
                // below.
                cursorAdapter.getFilter().filter(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        mMovieCategoriesListView = (ListView) findViewById(R.id.controlslistview);
        datasource = new CategoriesDAO(getApplicationContext());
        
        // The DAO is opened once here and kept open; the category click and the label click query
        // it later.
        datasource.open();
        mCategoriesCursor = datasource.fetchCategoriesList();
        startManagingCursor(mCategoriesCursor);
        // Each category row shows only the desc column.
        final CustomCategoriesListAdapter localAdapter = new CustomCategoriesListAdapter(this, R.layout.movies_categories_listview_item, mCategoriesCursor, new String[] {"desc"}, new int[] {R.id.channelInfotextView});
        mMovieCategoriesListView.setAdapter(localAdapter);

        mMovieCategoriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> listView, View v, int position, long id) {

            	// Set before filtering so that runQuery uses the category search for this one
            	// query.
            	fromCategories = true;
            	Cursor cursor = (Cursor)mMovieCategoriesListView.getItemAtPosition(position);
            	// parent_id receives the desc column and serves as filter text and label text;
            	// parentId receives the id column and selects the subcategories.
            	String parent_id = cursor.getString(cursor.getColumnIndexOrThrow("desc"));
            	String parentId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            	cursorAdapter.getFilter().filter(parent_id);
            	Log.d("xxxxx", "PARENT_ID:  "+parentId);
            	// The list is switched to the subcategories of the clicked row, and the label
            	// shows "< " plus its description as the way back.
            	mSubCategoriesCursor = datasource.fetchSubCategoriesList(parentId);
            	categoryIndex = parentId;
            	mCategoriesLbl.setText("< "+parent_id);

            	mMovieCategoriesListView.invalidateViews();
            	// changeCursor closes the list's cursor, so the activity no longer requeries it
            	stopManagingCursor(mCategoriesCursor);
            	// changeCursor swaps in the subcategory cursor; setting the adapter again and
            	// notifying redraws the list with it.
            	localAdapter.changeCursor(mSubCategoriesCursor);
            	mMovieCategoriesListView.setAdapter(localAdapter);
            	localAdapter.notifyDataSetChanged();            	
            }
        });
        
        // Whatever categoryIndex holds, tapping the label returns the list to the top-level
        // categories, resets the label and clears the grid filter.
        mCategoriesLbl.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				if("-1".equalsIgnoreCase(categoryIndex)){					
					mMovieCategoriesListView.invalidateViews();
					// A fresh categories cursor is fetched because the earlier changeCursor call
					// closed the previous one.
					mCategoriesCursor = datasource.fetchCategoriesList();
	            	localAdapter.changeCursor(mCategoriesCursor);
	            	mMovieCategoriesListView.setAdapter(localAdapter);
	            	localAdapter.notifyDataSetChanged();
	            	mCategoriesLbl.setText("Categories");
	            	// An empty filter makes runQuery run a movie search on empty text.
	            	cursorAdapter.getFilter().filter("");
				}
				else{
	            	mMovieCategoriesListView.invalidateViews();
	            	mCategoriesCursor = datasource.fetchCategoriesList();
	            	localAdapter.changeCursor(mCategoriesCursor);
	            	mMovieCategoriesListView.setAdapter(localAdapter);
	            	localAdapter.notifyDataSetChanged();
	            	mCategoriesLbl.setText("Categories");
	            	cursorAdapter.getFilter().filter("");
				}
			}
		});

        mGridView = (GridView) findViewById(R.id.resultsGridView);
        mGridView.setAdapter(cursorAdapter);

        cursorAdapter.setFilterQueryProvider(new FilterQueryProvider() {

            // Called for each filter request, from the filter's worker thread; the returned cursor
            // replaces the grid's cursor.
            public Cursor runQuery(CharSequence constraint) {
                String str = constraint.toString();
                Cursor c = null;
                // the result replaces and closes the grid's cursor, so the activity no longer
                // requeries it
                stopManagingCursor(cursorAdapter.getCursor());

                // After a category click its description is matched by SearchOnAllDataForCategory;
                // typed text and cleared filters go to SearchOnMoviesData.
                if (fromCategories) {
                    c = sds.SearchOnAllDataForCategory(str);
                } else {
                    c = sds.SearchOnMoviesData(str);
                }
                // Cleared after every query, so only the query started by a category click uses
                // the category search.
                fromCategories = false;
                return c;
            }
        });


        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is the grid cursor moved to the clicked row, so every column read below
                // belongs to that movie.
                Cursor cursor = (Cursor) mGridView.getItemAtPosition(position);
                String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
                final String movieTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                final String sid= cursor.getString(cursor.getColumnIndexOrThrow("sid"));
                final String spid = cursor.getString(cursor.getColumnIndexOrThrow("spid"));
                String imgPath = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
                String description = cursor.getString(cursor.getColumnIndexOrThrow("plot"));
                String actors = cursor.getString(cursor.getColumnIndexOrThrow("actors"));
                String price = cursor.getString(cursor.getColumnIndexOrThrow("cost"));
                String genre = cursor.getString(cursor.getColumnIndexOrThrow("genre"));
                final String directors = cursor.getString(cursor.getColumnIndexOrThrow("directors"));
                String trailer = cursor.getString(cursor.getColumnIndexOrThrow("trlurl"));

                // Drops everything from the last dot onward, so "dir/film1.mp4" becomes
                // "dir/film1"; a link without a dot (or an empty trailer) stays as it is.
                linkURL = link.lastIndexOf('.') < 0 ? link : link.substring(0, link.lastIndexOf('.'));
                trailerLinkURL = trailer.lastIndexOf('.') < 0 ? trailer : trailer.substring(0, trailer.lastIndexOf('.'));
                Toast.makeText(getApplicationContext(), linkURL, Toast.LENGTH_SHORT).show();
                // resp is built now and read later by whichever task the dialog starts; with ip H
                // and linkURL film1 it is urlPrefix + "H/getStreamer/vod/film1".
                resp = urlPrefix + ip + "/getStreamer/vod/"+ linkURL;

                // A full-screen translucent dialog shows the movie details; its buttons close it,
                // play the movie, open an IMDB search, or play the trailer.
                final Dialog movieDialog = new Dialog(MoviesActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                movieDialog.setContentView(R.layout.movie_details_ui);

                ImageView pauseButton = (ImageView) movieDialog.findViewById(R.id.imageViewPause);
                ImageView image = (ImageView) movieDialog.findViewById(R.id.imageViewCloses);                
                if(image!=null){
                	// With ip H, spid 3, sid 7 and thumb a.jpg the poster comes from urlPrefix +
                	// "H/vodImages/3/7/a.jpg"; movie10_1 shows until it loads or if it fails.
                	UrlImageViewHelper.setUrlDrawable(image, urlPrefix + ip + "/vodImages/"
                			+spid+"/"+sid+"/"+imgPath,R.drawable.movie10_1);
                }
                
                TextView movieTitleTxt = (TextView)movieDialog.findViewById(R.id.channelInfotextView);
                movieTitleTxt.setText(movieTitle);

                TextView genreField = (TextView)movieDialog.findViewById(R.id.tuneTxt);
                genreField.setText(genre);

                TextView priceField = (TextView)movieDialog.findViewById(R.id.recordTxt);
                // The dialog always prefixes a dollar sign, while grid rows use the coin column as
                // the currency.
                priceField.setText("Price:$ "+price);

                TextView actorsField = (TextView)movieDialog.findViewById(R.id.seriesRecTxt);
                actorsField.setText("Actors: "+actors);
                
                TextView directorField = (TextView)movieDialog.findViewById(R.id.imdbInfoTxt);
                directorField.setText("Director: "+directors);
                
                TextView descriptionField = (TextView)movieDialog.findViewById(R.id.textView6);
                descriptionField.setText(description);

                // The pause image only closes the details dialog.
                pauseButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View view) {
						movieDialog.dismiss();
					}
				});
                
                TextView playSelectedContent = (TextView) movieDialog.findViewById(R.id.searchButton);
                playSelectedContent.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Log.d("MOVIES", "ON PLAYBUTTON CLICK");
						// The history row is written once the streamer is known (onPostExecute)
						RequestResponseAsyncTask asyncTask = new RequestResponseAsyncTask(movieTitle, spid, sid);
						asyncTask.execute();
						// The dialog closes at once; playback starts from onPostExecute after the
						// request returns.
						movieDialog.dismiss();

					}
				});

                TextView button2 = (TextView)movieDialog.findViewById(R.id.button2);
                button2.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View view) {
					}
				});
                
                TextView button3 = (TextView)movieDialog.findViewById(R.id.button3);
                button3.setOnClickListener(new View.OnClickListener() {
					
                	@SuppressLint("SetJavaScriptEnabled")
					public void onClick(View view) {
                		// Opens a second full-screen dialog whose WebView shows the IMDB search
                		// page for the title; Uri.encode escapes spaces and reserved characters in
                		// it.
                		final Dialog imdbDialog = new Dialog(MoviesActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            			View v = vi.inflate(R.layout.imdb_dialog, null);
            			imdbDialog.setContentView(v);
            			imdbDialog.setTitle("IMDB");
            			
            			ImageView closeButton = (ImageView)v.findViewById(R.id.closeButton);
            			WebView imdbWebView = (WebView)v.findViewById(R.id.webView);
            			// MyBrowser keeps followed links inside this WebView.
            			imdbWebView.setWebViewClient(new MyBrowser());
            			
            			imdbWebView.getSettings().setLoadsImagesAutomatically(true);
            			imdbWebView.getSettings().setJavaScriptEnabled(true);
            			imdbWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            			imdbWebView.loadUrl("http://www.imdb.com/find?q="+Uri.encode(movieTitle));
            			
            			closeButton.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								imdbDialog.dismiss();	
							}
						});
            			imdbDialog.show();
					}
				});
                
                TextView button4 = (TextView)movieDialog.findViewById(R.id.button4);
                button4.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// The trailer task sends the same getStreamer request stored in resp, then
						// builds the playlist URL from trailerLinkURL instead of linkURL.
						RequestTrailerResponseAsyncTask asyncTask = new RequestTrailerResponseAsyncTask();
						asyncTask.execute();
						movieDialog.dismiss();
					}
				});

                movieDialog.show();
            }
        });

        // Every touch on flContainer goes to the gesture detector; returning true consumes it, so
        // the detector sees each gesture from down to up and can report flings.
        gesturedetector = new GestureDetector(new MoviesGestureListener());
        flContainer.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                gesturedetector.onTouchEvent(event);
                return true;
            }
        });

        // Places the preview frame 15 from the top and 50 from the left, 300 by 200; the argument
        // order is top, left, width, height.
        preparePlayer(15, 50, 300, 200);

		frameImg.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("NewApi")
            PointF DownPT = new PointF(); // Record Mouse Position When Pressed
                                            // Down
            PointF StartPT = new PointF(); // Record Start Position of
                                            // 'img_frame'

            @SuppressLint("NewApi")
			public boolean onTouch(View v, MotionEvent event) {
                // Drags the player frame rl with the finger: on down the touch point and rl's
                // position are saved; on each move the offset from the down point is added to the
                // saved position, which then becomes the base for the next move. With rl at (50,
                // 15), down at (10, 10) and a move at (14, 12), rl goes to (54, 17).
                switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:

                    DownPT.x = event.getX();
                    DownPT.y = event.getY();
                    StartPT = new PointF(rl.getX(), rl.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    PointF mv = new PointF(event.getX() - DownPT.x, event.getY() - DownPT.y);
                    rl.setX((int) (StartPT.x + mv.x));
                    rl.setY((int) (StartPT.y + mv.y));
                    StartPT = new PointF(rl.getX(), rl.getY());
                    break;
                default:
                    break;
                }
                // Returning true keeps the move events of the same gesture coming to this
                // listener.
                return true;
            }
        });
	}
		
	/**
	 * Writes one row to the history table inside a transaction; setTransactionSuccessful is
	 * reached only when insert does not throw, so after an exception endTransaction rolls the
	 * insert back. Movie entries pass single spaces for the channel fields and the image, and spid
	 * and sid in the extra columns.
	 */
	private void insertSelectedItemToHistory(String category, String title,String streamUrl, String channelName,String channelNumbe,String imgPath,String extra1,String extra2){
		
		SQLiteHelper dbHelper = SQLiteHelper.getInstance(getApplicationContext());
		dbHelper.getWritableDatabase();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values=new ContentValues();
		
		values.put("category", category);
		values.put("title", title);
		values.put("url", streamUrl);
		values.put("channame", channelName);
		values.put("channumb", channelNumbe);
		values.put("img", imgPath);		
		values.put("extra1", extra1);
		values.put("extra2", extra2);
		
		db.beginTransaction();
		try {
			db.insert("history", null,values);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ClearHistory", "Error", e);
		}
		finally{
			if(db!=null){
				db.endTransaction();
			}
		}
	}
	
	/**
	 * True only when there is an active network that is connected or connecting; no active network
	 * at all counts as offline.
	 */
	public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
	
	 @Override
    public void onBackPressed() {
        super.onBackPressed();
		Intent intent = new Intent(this, VideoController.class);
		intent.putExtra("uuid", uuid);
		intent.putExtra("movies_history", historyMoviesList);
		startActivity(intent);
		finish();
    }

    /**
     * Turns horizontal flings on the container into showing or hiding the right-hand panel.
     */
    class MoviesGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 20;
        private static final int SWIPE_MAX_OFF_PATH = 100;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float dX = e2.getX() - e1.getX();
            if (Math.abs(e1.getY() - e2.getY()) >= SWIPE_MAX_OFF_PATH || Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY || Math.abs(dX) < SWIPE_MIN_DISTANCE) {
                return false;
            } else if (dX < 0) {
                onSwipeLeft();
            } else {
                onSwipeRight();
            }
            return true;
        }

        /**
         * Slides the panel in only when it is hidden, so repeated left swipes do not replay the
         * animation.
         */
        public void onSwipeLeft() {
            Toast.makeText(MoviesActivity.this.getApplicationContext(), "<---", Toast.LENGTH_SHORT).show();
            if (fromRightLayout.getVisibility() == View.GONE) {
                Animation animation = AnimationUtils.loadAnimation(MoviesActivity.this, R.anim.right_to_left);
                fromRightLayout.startAnimation(animation);
                fromRightLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Hides the panel if shown and, in every case, resets the grid to a movie search on empty
         * text.
         */
        public void onSwipeRight() {
            Toast.makeText(MoviesActivity.this.getApplicationContext(), "--->", Toast.LENGTH_SHORT).show();
            if (fromRightLayout.getVisibility() == View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(MoviesActivity.this, R.anim.right_to_left_dismiss);
                fromRightLayout.startAnimation(animation);
                fromRightLayout.setVisibility(View.GONE);
            }
            fromCategories = false;
            cursorAdapter.getFilter().filter("");
        }
    }

	/**
	 * Registers the activity for the surface callbacks, which start playback in surfaceCreated,
	 * then removes the frame rl and re-adds it as the first child of ll with the given size and
	 * margins.
	 */
	private void preparePlayer(int top, int left, int width, int height){

		mSurfaceView = (SurfaceView) findViewById(R.id.surface);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mSurfaceView.setOnClickListener(this);
		mSurfaceView.setOnTouchListener(gestureListener);
		
		ll = (LinearLayout) findViewById(R.id.linear);
		rl = (FrameLayout) findViewById(R.id.relativeLayout1);

        rl.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(width, height);
        para.leftMargin = left;
        para.topMargin = top;
        ll.removeView(rl);
        ll.addView(rl, 0, para);
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            releaseMediaPlayer();
            doCleanUp();
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }  

	public void surfaceCreated(SurfaceHolder holder) {
		// Playback starts only once the surface exists, since the player draws into
		// mSurfaceHolder.
		playVideo(streamUrlPath);
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
    }

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		// surfaceCreated builds a new player for the new surface
		releaseMediaPlayer();
	}

	/**
	 * Creates a new player for each surface and prepares it without blocking; onPrepared then
	 * starts playback. A failure while setting the source or display is only logged, and the
	 * progress bar stays visible.
	 */
	private void playVideo(String streamURL) {
		try {
			mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.setDataSource(streamURL);
			mMediaPlayer.setDisplay(mSurfaceHolder);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.prepareAsync();
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnSeekCompleteListener(this);
			mMediaPlayer.setOnErrorListener(this);

		} catch (Throwable t) {
			Log.e(LOG_TAG, "Exception in media prep", t);
		}
	}

	public void onBufferingUpdate(MediaPlayer arg0, int percent) {
	}

	private void startVideoPlayback() {
		// Runs only from onPrepared: sizes the surface to its layout, shows the frame, starts the
		// player and hides the loading bar.
		mSurfaceHolder.setSizeFromLayout();
		rl.setVisibility(View.VISIBLE);
		mMediaPlayer.start();
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Releases the player at the end of the stream, so the preview does not restart until the
	 * surface is created again.
	 */
	public void onCompletion(MediaPlayer mediaplayer) {
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public void onPrepared(MediaPlayer player) {
		startVideoPlayback();
	}

	public void onSeekComplete(MediaPlayer mp) {
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
	    // Returning false lets MediaPlayer follow the error with onCompletion, which releases the
	    // player.
	    return false;
	}

	/**
	 * Surface click: in full-screen mode the frame goes back to 300 by 200 at left 50, top 15;
	 * otherwise the preview stream is handed to any app that views 3GPP video.
	 */
	public void onClick(View view) {
	    if (isFullScreen) {
	    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(300,200);
		    params.leftMargin = 50;
		    params.topMargin = 15;
		    ll.removeView(rl);
		    ll.addView(rl, params);
		    rl.setLayoutParams(params);
            isFullScreen = false;
            isPlayerVisible = true;
		} else {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
	        intent.setDataAndType(Uri.parse(streamUrlPath),"video/3gpp");
	        startActivity(intent);
		}
    }
	
	
	
	/**
	 * Grid adapter that fills each movie cell by hand from the cursor, including the poster loaded
	 * from the server.
	 */
	public class ContactListCursorAdapter extends SimpleCursorAdapter {
		
    	private int layout;
    	private Context context;

    	/**
    	 * layout is kept because newView inflates it itself.
    	 */
    	public ContactListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
    	    super(context, layout, c, from, to);
    	    this.context = context;
    	    this.layout = layout;
    	}
    	
    	@Override
    	public void bindView(View row, Context context, Cursor cursor) {
    		String movieTitle = cursor.getString(cursor.getColumnIndex("title"));
    		String genre = cursor.getString(cursor.getColumnIndex("genre"));
    		String description = cursor.getString(cursor.getColumnIndex("plot"));
    		String imgPath = cursor.getString(cursor.getColumnIndex("thumb"));
    		String spid = cursor.getString(cursor.getColumnIndex("spid"));
    		String sid = cursor.getString(cursor.getColumnIndex("sid"));
    		String currency = cursor.getString(cursor.getColumnIndex("coin"));
    		String price = cursor.getString(cursor.getColumnIndex("cost"));
    		
    		TextView titleTxtView = (TextView)row.findViewById(R.id.titleprogTxtView);
			if(titleTxtView!=null){
				titleTxtView.setText(movieTitle);
			}
			
			TextView categoryTxtView = (TextView)row.findViewById(R.id.categoryTxtView);
			if(categoryTxtView!=null){
				categoryTxtView.setText(genre);
			}
			
			TextView descriptionTxtView = (TextView)row.findViewById(R.id.descriptionTxtView);
			if(descriptionTxtView!=null){
				if(description.equals("null")){
					descriptionTxtView.setText("No description provided for that movie.");
				}
				else{					
					descriptionTxtView.setText(description);
				}
			}
			
			TextView priceTextView = (TextView)row.findViewById(R.id.priceTextView);
			if(priceTextView!=null){
				// With coin EUR and cost 4 the cell reads "Price: EUR 4".
				priceTextView.setText("Price: "+currency+" "+price);
			}

			ImageView image = (ImageView)row.findViewById(R.id.movieImgView);
			if(image!=null){
				UrlImageViewHelper.setUrlDrawable(image, 
						urlPrefix + ip + "/vodImages/"+spid+"/"+sid+"/"+imgPath, R.drawable.movie10_1);
			}

    	}
    	
    	@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	    Cursor c = getCursor();
    	    final LayoutInflater inflater = LayoutInflater.from(context);
    	    View v = inflater.inflate(layout, parent, false);

    	    
    	    String movieTitle = c.getString(c.getColumnIndex("title"));
    	    String genre = c.getString(c.getColumnIndex("genre"));
    	    String description = c.getString(c.getColumnIndex("plot"));
    	    String imgPath = c.getString(c.getColumnIndex("thumb"));
    	    String spid = c.getString(c.getColumnIndex("spid"));
    	    String sid = c.getString(c.getColumnIndex("sid"));
    	    String currency = c.getString(c.getColumnIndex("coin"));
    	    String price = c.getString(c.getColumnIndex("cost"));
    	    
			TextView titleTxtView = (TextView)v.findViewById(R.id.titleprogTxtView);
			if(titleTxtView!=null){
				titleTxtView.setText(movieTitle);
			}
			
			TextView categoryTxtView = (TextView)v.findViewById(R.id.categoryTxtView);
			if(categoryTxtView!=null){
				categoryTxtView.setText(genre);
			}
			
			TextView descriptionTxtView = (TextView)v.findViewById(R.id.descriptionTxtView);
			if(descriptionTxtView!=null){
				if(description.equals("null")){
					descriptionTxtView.setText("No description provided for that movie.");
				}
				else{					
					descriptionTxtView.setText(description);
				}
			}
			
			TextView priceTextView = (TextView)v.findViewById(R.id.priceTextView);
			if(priceTextView!=null){
				priceTextView.setText("Price: "+currency+" "+price);
			}
			
			ImageView image = (ImageView)v.findViewById(R.id.movieImgView);
			if(image!=null){
				UrlImageViewHelper.setUrlDrawable(image, 
						urlPrefix + ip + "/vodImages/"+spid+"/"+sid+"/"+imgPath, R.drawable.movie10_1);
			}

    	    return v;
    	}
    }

    /**
     * Resets and releases the player and clears the field; the null check makes calls after the
     * first do nothing.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
	    }
    }

    /**
     * Clears the video size and readiness fields together with the player release.
     */
    private void doCleanUp() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
    }

    @Override
    protected void onDestroy() {
        // The player is released here as well, in case the surface callbacks did not already do
        // so.
        super.onDestroy();
        releaseMediaPlayer();
        doCleanUp();
    }

    /**
     * Fetches the streamer host for the clicked movie on a worker thread, then on the UI thread
     * records the movie in history and opens its playlist in an external player. Title, spid and
     * sid are captured per task, while linkURL, resp and resultJson are read from the activity's
     * shared fields when the task runs.
     */
    private class RequestResponseAsyncTask extends AsyncTask<Void, Integer, String> {
		private final String movieTitle, spid, sid;

		RequestResponseAsyncTask(String movieTitle, String spid, String sid) {
			this.movieTitle = movieTitle;
			this.spid = spid;
			this.sid = sid;
		}

		@Override
		protected void onPostExecute(String result) {
			// resultJson holds the body returned by the getStreamer request, the streamer and a line
			// end. The streamer is used both as the host after urlPrefix and as the s parameter.
			// With streamer R and linkURL "film1", the URL is urlPrefix +
			// "R/vod/smil:film1.smil/playlist.m3u8?s=R&bcod=" + uuid.
			String streamer = String.valueOf(resultJson).trim();
			// If no body was read, resultJson keeps what an earlier request left there, or null,
			// which String.valueOf turns into the text "null".
			String  url = urlPrefix + streamer + "/vod/smil:" + linkURL + ".smil/playlist.m3u8?s="+streamer+"&bcod="+uuid;
			// The same URL goes to the database and to the in-memory list, so onBackPressed can
			// pass on what was played.
			insertSelectedItemToHistory("movie", movieTitle, url, " ", " ", " ",spid,sid);
			historyMovie = new HashMap<String, String>();
			historyMovie.put("title", movieTitle);
			historyMovie.put("url", url);
			historyMoviesList.add(historyMovie);
            Log.d("VOD", "VOD URL -> " + url);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "video/3gpp");
            startActivity(intent);
		}

		@Override
		protected String doInBackground(Void... params) {
            postInitData();
			// The body travels in resultJson rather than the return value, so onPostExecute
			// ignores its argument.
			return null;
		}
		
		/**
		 * Sends a GET to resp with cookie box=uuid and reads the whole body into resultJson.
		 * Protocol and I/O failures are only printed, leaving resultJson with its earlier value.
		 */
		public void postInitData() {
        	JSONObject holder = new JSONObject();
        	HttpClient httpClient = Utilities.getNewHttpClient();
			HttpGet getRequest = new HttpGet(resp);
			getRequest.addHeader("Cookie", "box="+uuid);
            try {
				httpResponse = httpClient.execute(getRequest);
				HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
	                // A Simple JSON Response Read
	                InputStream instream = entity.getContent();
	                resultJson = Utilities.convertStreamToString(instream);
                    Log.d("JSON", "JSON Result -> " + resultJson);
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
     * Same request as the movie task, but onPostExecute plays the trailer and writes no history.
     */
    private class RequestTrailerResponseAsyncTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected void onPostExecute(String result) {
			// With streamer R and trailerLinkURL "trl1", the URL is urlPrefix +
			// "R/vod/smil:trl1.smil/playlist.m3u8?s=R&bcod=" + uuid.
			String  url = urlPrefix + String.valueOf(resultJson).trim() + "/vod/smil:" + trailerLinkURL + ".smil/playlist.m3u8?s="+String.valueOf(resultJson).trim()+"&bcod="+uuid;
            Log.d("VOD", "VOD URL -> " + url);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "video/3gpp");
            startActivity(intent);
		}

		@Override
		protected String doInBackground(Void... params) {
           postInitData();
			return null;
		}
		
		/**
		 * Identical to the movie task's request: GET resp with the box cookie, body stored in
		 * resultJson, failures only printed.
		 */
		public void postInitData() {
        	JSONObject holder = new JSONObject();
        	HttpClient httpClient = Utilities.getNewHttpClient();
			HttpGet getRequest = new HttpGet(resp);
			getRequest.addHeader("Cookie", "box="+uuid);
           try {
				httpResponse = httpClient.execute(getRequest);
				HttpEntity entity = httpResponse.getEntity();
               if (entity != null) {
	                // A Simple JSON Response Read
	                InputStream instream = entity.getContent();
	                resultJson = Utilities.convertStreamToString(instream);
                   Log.d("JSON", "JSON Result -> " + resultJson);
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
	 * Loads every followed link in the same WebView and returns true to mark it handled, so no
	 * other app is asked to open it.
	 */
	private class MyBrowser extends WebViewClient {
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        view.loadUrl(url);
	        return true;
	    }
	}
}
