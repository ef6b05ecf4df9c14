/*
 * Shows a web page beside a small movable video player, with a slide-in control list that switches
 * the page between fixed sites. onCreate reads the "url", "path" and "uuid" extras and loads the
 * page. It also hands "path" to the VideoView, and the surface callbacks later hand it to a
 * MediaPlayer drawn on the SurfaceView inside rl. preparePlayer runs before the drag, hide and
 * surface-click listeners can fire, since it is what assigns rl and ll. The MediaPlayer lives from
 * surfaceCreated until surfaceDestroyed, completion, back or onDestroy, each of which frees it and
 * nulls mMediaPlayer.
 */
package com.teltafen.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.teltafen.adapters.ImageAndTextAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Registers itself as the surface callback, as every MediaPlayer listener and as the surface's
 * click listener, so the callbacks below all drive the one mMediaPlayer.
 */
@SuppressLint("NewApi")
public class ExternalWebViewActivity extends Activity implements
		SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnErrorListener, View.OnClickListener {

	private static final String LOG_TAG = "ExternalWebViewActivity";

	View.OnTouchListener gestureListener;

	private WebView webView;
	/**
	 * Passed on unchanged to VideoController by the recordings button and by back.
	 */
	String uuid;
	String top = "";
	String left = "";
	String w = "";
	String h = "";
	private ListView mServicesListView;
	private LinearLayout fromRightLayout;
	private TextView pageTitleTxtView;
	private LinearLayout main;
	/**
	 * The player frame; assigned in preparePlayer, dragged through frameImg, hidden by the pause
	 * button and re-placed by onClick.
	 */
	private FrameLayout rl;
	/**
	 * Parent that rl is re-inserted into at index 0 whenever its size or margins change.
	 */
	private LinearLayout ll;
	private ProgressBar progressBar;

	private MediaPlayer mMediaPlayer = null;
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	private FrameLayout flContainer;
	private int height;
	private int width;
	private int leftValue;
	private int topValue;
	/**
	 * Mirrors rl's visibility for the hide button; leaving full screen sets it true again.
	 */
	private boolean isPlayerVisible;
	/**
	 * Chooses which branch onClick takes; false means windowed.
	 */
	private boolean isFullScreen;
	private ImageView frameImg;
	private ImageView moveImg;
	/**
	 * Read in onCreate and used both by playVideoURL and, later, by surfaceCreated.
	 */
	private String streamUrlPath;
	private static final int STREAM_VIDEO = 5;
	private VideoView mVideoView;
	/**
	 * Null until the first switch to full screen, which saves the VideoView's params here before
	 * replacing them.
	 */
	private ViewGroup.LayoutParams windowedVideoParams;
	Handler handler;

	/**
	 * Called when the activity is first created.
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action bar feature is requested before setContentView, as the window requires, and
		// then hidden.
		if (Build.VERSION.SDK_INT >= 14) {
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
			getActionBar().hide();
		}

		setContentView(R.layout.external_webview);
		isPlayerVisible = true;
		isFullScreen = false;

		webView = (WebView) findViewById(R.id.webview);
		frameImg = (ImageView) findViewById(R.id.imageViewPause);
		moveImg = (ImageView) findViewById(R.id.yellowImageView);
		pageTitleTxtView = (TextView) findViewById(R.id.pageTitleTxvView);
		mVideoView = (VideoView) findViewById(R.id.servicesVideoView);
		progressBar=(ProgressBar)findViewById(R.id.progressBarThumb);
		// Shown until a player starts; startVideoPlayback makes it invisible and the VideoView's
		// first-start callback makes it gone.
		progressBar.setVisibility(View.VISIBLE);

		Bundle extras = getIntent().getExtras();
		// Without extras the method stops here: no page is loaded, the player frame is not placed
		// and no listener is attached.
		if (extras == null) {
			return;
		}

		String urlPath = extras.getString("url");
		streamUrlPath = extras.getString("path");
		
		// The VideoView starts only when a path was passed; the SurfaceView player is started
		// separately from surfaceCreated.
		if (streamUrlPath != null) {
			playVideoURL(streamUrlPath);
		}

		Log.i(LOG_TAG, "Bundle Extras - URL: " + urlPath + ", video path: "
				+ streamUrlPath);
		
		// A missing "url" extra falls back to a fixed start page.
		if (urlPath != null) {
			webView.loadUrl(urlPath);
		} else {
			webView.loadUrl("http://www.google.com");
		}

		flContainer = (FrameLayout) findViewById(R.id.flContainer);
		fromRightLayout = (LinearLayout) findViewById(R.id.layoutFromRight);

		main = (LinearLayout) findViewById(R.id.mainLayout);

		uuid = getIntent().getExtras().getString("uuid");
		webView.setWebViewClient(new HelloWebViewClient());
		
		// Places the player frame 300x200 at left 50, top 15 (the argument order is top, left,
		// width, height), the same geometry onClick restores.
		preparePlayer(15, 50, 300, 200);

		// Drags the player frame with a finger on frameImg: on down it stores the touch point and
		// rl's position, and on a move it adds the finger's offset from the down point to the
		// stored position; for example, a down at (10,10) with rl at (50,15), then a move to
		// (30,20), puts rl at (70,25).
		frameImg.setOnTouchListener(new View.OnTouchListener() 
		{
		  PointF DownPT = new PointF(); // Record Mouse Position When Pressed Down
		  PointF StartPT = new PointF(); // Record Start Position of 'img'

			@Override
			@SuppressLint("NewApi")
			public boolean onTouch(View v, MotionEvent event) {
			
			switch (event.getAction()) 
			{
                case MotionEvent.ACTION_DOWN:
                    DownPT.x = event.getX();
                    DownPT.y = event.getY();
                    StartPT = new PointF(rl.getX(),rl.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    PointF mv = new PointF( event.getX() - DownPT.x, event.getY() - DownPT.y);
                    rl.setX((int)(StartPT.x+mv.x)); 
                    rl.setY((int)(StartPT.y+mv.y)); 
                    StartPT = new PointF(rl.getX(),rl.getY()); 
                    break; 
                case MotionEvent.ACTION_UP: 
                    break;
                default:
                    break;
			}
			// Consuming every event keeps the move and up events coming to this listener.
			return true;
		}
});

		ImageView recordingsImgView =(ImageView)findViewById(R.id.btnprev);
		// Opens VideoController for the same uuid without finishing this activity.
		recordingsImgView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), VideoController.class);
						intent.putExtra("uuid", uuid);
						startActivity(intent);
					}
				});

		Button hideBtnImgView =(Button)findViewById(R.id.btnpause);
		hideBtnImgView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Uses INVISIBLE (4) rather than GONE so rl keeps its place in ll; 0 is
						// VISIBLE.
						if (isPlayerVisible) {
							rl.setVisibility(4);
							isPlayerVisible = false;
						} else {
							rl.setVisibility(0);
							isPlayerVisible = true;
						}
					}
				});

        // Assigns the detector declared at the end of the class; the touch listener below needs it
        // non-null.
        gesturedetector = new GestureDetector(new WebMenuGestureListener()); 

		View.OnTouchListener ontouch=new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch on flContainer goes to the detector and is consumed, so only flings
				// there open or close the side panel.
				gesturedetector.onTouchEvent(event);
				return true;
			}
		};
		
		flContainer.setOnTouchListener(ontouch);
		
		mServicesListView =(ListView) findViewById(R.id.controlslistview);

		Context context = getApplicationContext();
		Resources r = context.getResources();

		String[] servicesCaptions = r
				.getStringArray(R.array.services_captions);
		TypedArray servicesIconsTypedArray = r
				.obtainTypedArray(R.array.services_icons);

		// The list shows the control captions and icons; these captions are what the click handler
		// below compares.
		ArrayList<String> optionsList = new ArrayList<String>(
				Arrays.asList(r.getStringArray(R.array.control_captions)));
		System.out.println("optionsList: " + optionsList.toString());
		ArrayList<String> iconsList = new ArrayList<String>(Arrays.asList(r
				.getStringArray(R.array.control_icons)));
		System.out.println("iconsList: " + iconsList.toString());

		ImageAndTextAdapter itemsAdapter = new ImageAndTextAdapter(context,
				R.layout.controls_listview_item, optionsList, iconsList);

		mServicesListView.setAdapter(itemsAdapter);
		mServicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each caption is matched exactly against fixed labels; a caption matching none
				// leaves the page unchanged.
				String clickedItem = mServicesListView.getItemAtPosition(
						position).toString();

				if (clickedItem.equals("Local News")) {
					webView.loadUrl("http://www.google.com");
				} else if (clickedItem.equals("Weather")) {
					webView.loadUrl("http://www.weather.com");
				} else if (clickedItem.equals("Movie Info")) {
					webView.loadUrl("http://www.imdb.com");
				} else if (clickedItem.equals("Facebook")) {
					webView.loadUrl("http://www.facebook.com");
				} else if (clickedItem.equals("Twitter")) {
					webView.loadUrl("http://www.twitter.com");
				} else if (clickedItem.equals("Google Maps")) {
					webView.loadUrl("http://maps.google.com?");
				} else if (clickedItem.equals("Wikipedia")) {
					webView.loadUrl("http://www.wikipedia.com");
				} else if (clickedItem.equals("YouTube")) {
					webView.loadUrl("http://www.youtube.com");
				} else if (clickedItem.equals("Sports")) {
					webView.loadUrl("http://yahoo.sports.com");
				}
			}

		});

	}

	/**
	 * rl is taken from the layout and made visible, then placed first in ll with the given size
	 * and margins.
	 */
	private void preparePlayer(int top, int left, int wid, int hei) {

		mSurfaceView = (SurfaceView) findViewById(R.id.surface);

		// The holder registers this activity for surface callbacks, so MediaPlayer playback begins
		// in surfaceCreated once the surface exists, not here.
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(ExternalWebViewActivity.this);
		// Needed on older platform versions for video output to a surface; later versions ignore
		// it.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceView.setOnClickListener(ExternalWebViewActivity.this);
		mSurfaceView.setOnTouchListener(gestureListener);

		ll = (LinearLayout) findViewById(R.id.linear);
		rl = (FrameLayout) findViewById(R.id.relativeLayout1);
		rl.setVisibility(View.VISIBLE);

		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
				wid, hei);

		layoutParams1.leftMargin = left;
		layoutParams1.topMargin = top;
		// Removing first lets addView re-insert rl at index 0 with the new params; adding a view
		// that still has a parent throws.
		ll.removeView(rl);
		ll.addView(rl, 0, layoutParams1);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is handled; returning true keeps the default back action from
		// finishing this activity, and VideoController is started on top with the same uuid.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			this.releaseMediaPlayer();
			this.doCleanUp();

			Intent intent = new Intent(getApplicationContext(), VideoController.class);
			intent.putExtra("uuid", uuid);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// ///// Video Player Code Start/////
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private int mVideoWidth;
	private int mVideoHeight;

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int j, int k) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		// surfaceCreated builds a new player for the new surface
		releaseMediaPlayer();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		// Each new surface gets a fresh player bound to it.
		playVideo(streamUrlPath);
	}

	private void playVideo(String filePath) {
		try {
			// The player is built, bound to the surface and prepared asynchronously, and
			// onPrepared then starts it; on any exception the error is only logged and playback
			// does not start.
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.setDataSource(filePath);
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

	private void startVideoPlayback() {
		// Sizes the surface from its layout, shows the frame and hides the spinner as playback
		// begins.
		mSurfaceHolder.setSizeFromLayout();
		rl.setVisibility(View.VISIBLE);
		mMediaPlayer.start();
		progressBar.setVisibility(View.INVISIBLE);
	}

	// ///// Video Player Code Complete/////
	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int percent) {
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Frees the player at the end of the stream with the same steps as releaseMediaPlayer, so
		// the next surfaceCreated starts from a new one.
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		startVideoPlayback();
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer call onCompletion, which frees the player.
		return false;
	}

	@Override
	public void onClick(View v) {
		// A tap on the surface toggles between windowed and full screen.
		if (isFullScreen) {
			// Restores the windowed player: 300x200 at left 50, top 15, first in ll, and the video
			// to its own size.
			LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
					300, 200);
			layoutParams1.leftMargin = 50;
			layoutParams1.topMargin = 15;
			ll.removeView(rl);
			ll.addView(rl, 0, layoutParams1);
			rl.setLayoutParams(layoutParams1);
			mVideoView.setLayoutParams(windowedVideoParams);
			isFullScreen = false;
			isPlayerVisible = true;
		} else {
			// Going full screen stretches the VideoView to the display width, anchored right with
			// margins left 0, top 0, right 5 and bottom 20, because the later leftMargin overrides
			// the first setMargins value.
			Display display = ((WindowManager) mVideoView.getContext()
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(mVideoView.getWidth(), 0, 5, 20);
			lp.gravity = Gravity.RIGHT;
			lp.leftMargin = 0;
			lp.width = display.getWidth();

			// The windowed params are saved before being replaced, so the restore branch can put
			// them back.
			windowedVideoParams = mVideoView.getLayoutParams();
			mVideoView.setLayoutParams(lp);
			mVideoView.requestLayout();
			isFullScreen = true;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees any player still held, whichever surface callbacks ran before.
		releaseMediaPlayer();
		doCleanUp();
	}

	private void releaseMediaPlayer() {
		// The null check makes repeated calls do nothing once the player is gone.
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void doCleanUp() {
		// Resets the size and readiness fields to their start values; back and onDestroy call it
		// after releasing the player.
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

    public void playVideoURL(String path)
    {
        // An empty path only shows a toast; a non-empty one is set on the VideoView, which starts
        // from position 0 once prepared.
        if ("".equals(path)) {
            Toast.makeText(ExternalWebViewActivity.this,
                    "Please edit VideoViewDemo Activity, and set path" + " variable to your media file URL/path",
                    Toast.LENGTH_LONG).show();

        } else {
            // A playing video is stopped before the new URI is set; this branch leaves the spinner
            // as it is.
            if (mVideoView.isPlaying()) {
                mVideoView.stopPlayback();
                mVideoView.setVideoURI(Uri.parse(path));
                mVideoView.requestFocus();
                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer arg0) {
                        mVideoView.start();
                        mVideoView.seekTo(0);

                    }
                });

            } 
        	else { 
                mVideoView.setVideoURI(Uri.parse(path));
                mVideoView.requestFocus();
                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer arg0) {

                        mVideoView.start();
                        mVideoView.seekTo(0);
                        // Only the first-start branch removes the spinner.
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }

    }
		
	/**
	 * Loads every followed link in the same WebView by loading it itself and returning true, and
	 * sets the title text from each finished page.
	 */
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView viewStrings, String url) {
			viewStrings.loadUrl(url);
			return true;

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageTitleTxtView.setText(view.getTitle());

		}
	}
	
	class WebMenuGestureListener extends GestureDetector.SimpleOnGestureListener { 
         private static final int SWIPE_MIN_DISTANCE = 20; 
         private static final int SWIPE_MAX_OFF_PATH = 100; 
         private static final int SWIPE_THRESHOLD_VELOCITY = 100; 

         @Override 
         public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { 
             float x1 = e1.getX(); 

             float flingDistance = e2.getX() - x1; 

               // A fling counts as a horizontal swipe when vertical drift stays under 100 px,
               // horizontal speed is at least 100 px/s and distance at least 20 px; for example, x
               // from 300 to 200 with a drift of 30 and velocityX -500 gives a distance of -100, a
               // left swipe.
               if (Math.abs(e1.getY() - e2.getY()) < SWIPE_MAX_OFF_PATH && 
                   Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY && 
                   Math.abs(flingDistance) >= SWIPE_MIN_DISTANCE){ 
                   if (flingDistance < 0) { 
                         onSwipeLeft(); 
                   } else { 
                         onSwipeRight(); 
                     } 
                   return true; 
             } 
               return false; 
         }
         public void onSwipeLeft() { 

             // Animates only from GONE, so repeated left swipes do nothing while the panel is
             // showing.
             if(fromRightLayout.getVisibility() == View.GONE){
                      Animation animation = AnimationUtils.loadAnimation(ExternalWebViewActivity.this, R.anim.right_to_left);
                      fromRightLayout.startAnimation(animation);
                      fromRightLayout.setVisibility(View.VISIBLE);
              }
          }  
         public void onSwipeRight() { 
              // Mirrors onSwipeLeft: only a visible panel is animated out and set GONE.
              if(fromRightLayout.getVisibility() == View.VISIBLE){
                      Animation animation = AnimationUtils.loadAnimation(ExternalWebViewActivity.this, R.anim.right_to_left_dismiss);
                      fromRightLayout.startAnimation(animation);
                      fromRightLayout.setVisibility(View.GONE);
              }
          } 

     } 
	
	/**
	 * Built in onCreate; null until then.
	 */
	private GestureDetector gesturedetector=null;	
}
