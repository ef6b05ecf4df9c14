/*
 * Lists stored set-top boxes from a local database and nearby devices found by multicast, then
 * drives them over two channels. One is an HTTP control API at urlPrefix plus ipForSTB, used for
 * channel change, numeric key requests, text and movie lookup. The other is a raw TCP byte
 * protocol on port 4500 to a chosen device, used for touch deltas, clicks, key codes and WiFi
 * setup. Tapping a stored box opens an options dialog whose actions start AsyncTask chains that
 * pass results through fields such as serverURL, movieId, resultJsonChannel, resultJson and
 * isAlreadyRent. The stream out exists only after ClientThread has opened socket and the UI thread
 * has slept; every TCP sender either returns early or catches the failure while out is null.
 * Static fields expose connection state to other classes.
 */
package com.teltafen.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teltafen.adapters.ConnectedDevicesCursorAdapter;
import com.teltafen.adapters.CustomChannelsListAdapter;
import com.teltafen.controller.DNS;
import com.teltafen.controller.Device;
import com.teltafen.database.ChannelDataSource;
import com.teltafen.database.ConnectedDevicesDAO;
import com.teltafen.database.HistoryDataSource;
import com.teltafen.database.SQLiteHelper;
import com.teltafen.database.SearchDataSource;
import com.teltafen.tvepg.misc.CdnJSONParser;
import com.teltafen.tvepg.config.Config;
import com.teltafen.utils.AndroidToLinuxKeyCode;
import com.teltafen.utils.SessionManager;
import com.teltafen.utils.OnSwipeTouchListener;
import com.teltafen.utils.UnsupportedKeyCodeException;
import com.teltafen.utils.Utilities;
import com.teltafen.utils.WiFiNetwork;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowDevicesActivity extends Activity {

	public static final String HTTP = "http://";
	public static final String SMIL = "/live/smil:";
	public static final String BCOD = ".smil/playlist.m3u8?bcod=";
	private static final String LOG_TAG = ShowDevicesActivity.class.getSimpleName();
	/**
	 * List and adapter of the device-choice dialog opened from mConnect; the adapter wraps
	 * ipAddressList, which the Client thread fills.
	 */
	ListView lv;
	ArrayAdapter<String> arrayAdapter;
	/**
	 * VOD streamer lookup URL, built in getCurrentSTBVOD and fetched by
	 * RequestMovieResponseAsyncTask.
	 */
	private String resp;
	/**
	 * Body returned for resp; onPostExecute puts it directly after urlPrefix as the host part of
	 * the movie URL.
	 */
	private String resultJson;
	/**
	 * Written by GetAsyncTask (channel id with newlines removed) and by GetMoviePlayingAsyncTask
	 * (raw JSON); GetAsyncTask's onPostExecute and RetrieveStreamerFromSTBAsyncTask read whatever
	 * value it holds last.
	 */
	private String resultJsonChannel;	
	private ConnectedDevicesCursorAdapter adapter;
	private EditText editText;	
	private Dialog channelsDialog;
	private ProgressBar progress;
	/**
	 * Path inserted between the box IP and the channel id when GetAsyncTask builds the streamer
	 * lookup URL.
	 */
	private String streamerURL = Config.getInstance().getStreamerURL();

	int prevkey = -1;

	private float firstPressX;
	private float firstPressY;
	private boolean gestureInProgress = false;
	WifiManager wifiApManager;	
	/**
	 * Set when a stored box row is tapped and sent as the "box=" cookie on every HTTP request;
	 * before a tap it is null and the cookie reads "box=null".
	 */
	private String stbUUID = null;
	/**
	 * Reset to null before each movie lookup and filled by GetMoviePlayingAsyncTask; checkVod and
	 * getMediaTime URLs embed its current value.
	 */
	private String movieId = null;
	private Dialog remoteSTBDlg;
	/**
	 * Raw body from the getMediaTime request, stored as returned.
	 */
	private String timeAt;
	/**
	 * Endpoint assigned immediately before GetAsyncTask or GetMoviePlayingAsyncTask starts,
	 * because both read this field and append "?".
	 */
	private String serverURL;
	/**
	 * Layout of the remote-control dialog; its touch events go to the channel-guide gesture
	 * detector, and a left fling hides it.
	 */
	LinearLayout rlChannelGudie;
	/**
	 * Cleared on ACTION_DOWN and set after a move packet is written, so ACTION_UP can tell a tap
	 * (send op 5) from a drag.
	 */
	private boolean isMovement;

	/**
	 * True while a multi-finger move is in progress, so op 8 goes out once at its start and op 7
	 * follows on every later move.
	 */
	private boolean twoFinger;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so both calls stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.remote_devices_ui);

		mSession = new SessionManager(getApplicationContext());
		// Every HTTP control URL is urlPrefix + ipForSTB + path, so this session value selects the
		// box all requests go to.
		ipForSTB = mSession.getIpAddress();

		Intent myIntent = getIntent();
		uuid = myIntent.getExtras().getString("uuid");
		// nowPlaying decides what the first option of the box dialog sends: "channel" replays the
		// last channel, "movie" reads the last movie history row.
		nowPlaying= myIntent.getExtras().getString("nowplaying");
		dbHelper = SQLiteHelper.getInstance(getApplicationContext());


		// Opened once here; setUpRenameStbDialog reopens and closes it around each rename.
		datasource = new ConnectedDevicesDAO(this);
		datasource.open();

		devicesList = (ListView) findViewById(R.id.devicesListView2);

		isSendingToSTB = false;

		// The listener is also kept in boxClickListener, because the nearby-devices tab replaces
		// it and the set-top-boxes tab has to put it back.
		devicesList.setOnItemClickListener(boxClickListener = new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				String selectedFromList =(devicesList.getItemAtPosition(position).toString());
				// With a cursor adapter the item is the cursor already moved to this row, so its
				// columns can be read directly.
				Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
				// stbUUID becomes the cookie for all later HTTP calls and stbId is the key that a
				// rename updates.
				stbUUID = cursor.getString(cursor.getColumnIndex("uuid"));
				stbId=cursor.getString(cursor.getColumnIndex("stbid"));
				// A fresh options dialog is built on every tap, so its click handlers always
				// capture the row just selected.
				deviceInfoDlg = new Dialog(ShowDevicesActivity.this);
				deviceInfoDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				deviceInfoDlg.setContentView(R.layout.stb_options_dialog);
				deviceInfoDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

				TextView titleTextView = (TextView)deviceInfoDlg.findViewById(R.id.titleTextView);

				TextView renameSTBTextView = (TextView)deviceInfoDlg.findViewById(R.id.renameSTBTextView);
				renameSTBTextView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.d("TO_STB_NOW_PLAYING", "What i'm sending to STB? --> " + nowPlaying);

						// Values other than "channel" and "movie", including null or empty, send
						// nothing and only close the dialog.
						if(nowPlaying!=null && !nowPlaying.isEmpty()){
							if(nowPlaying.equals("channel")){
								channelChangeOnSTB();	
							}
							if(nowPlaying.equals("movie")){
								playMovieOnSTB();
							}
							nowPlaying.equals("recording");
						}

						deviceInfoDlg.dismiss();		

					}
				});

				TextView getChanneltextView = (TextView)deviceInfoDlg.findViewById(R.id.getChanneltextView);
				getChanneltextView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Toast.makeText(getApplicationContext(), "Get Channel", Toast.LENGTH_SHORT).show();

						// Starts the chain GetAsyncTask, then RetrieveStreamerFromSTBAsyncTask,
						// then playback; the dialog closes without waiting for it.
						getCurrentSTBChannel();
						deviceInfoDlg.dismiss();

					}
				});

				TextView getMovieFromSTBTextView = (TextView)deviceInfoDlg.findViewById(R.id.getMovieFromSTBTextView);
				getMovieFromSTBTextView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Toast.makeText(getApplicationContext(), "Get Movie from STB", Toast.LENGTH_SHORT).show();
						// Runs on the UI thread and can block it for up to about 7 s while it
						// waits for two background tasks.
						getCurrentSTBVOD();

						deviceInfoDlg.dismiss();		
					}
				});

				TextView checkTextView = (TextView)deviceInfoDlg.findViewById(R.id.checkTextView);
				checkTextView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Toast.makeText(getApplicationContext(), "Check STB", Toast.LENGTH_SHORT).show();
						// setUpRemoteStbUI looks up views inside remoteSTBDlg, so it has to run
						// after setContentView and before show.
						remoteSTBDlg = new Dialog(ShowDevicesActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
						remoteSTBDlg.setContentView(R.layout.activity_stb_remote_control);
						setUpRemoteStbUI();

						remoteSTBDlg.show();
						deviceInfoDlg.dismiss();
					}
				});

				TextView newNameTextView = (TextView)deviceInfoDlg.findViewById(R.id.newNameTextView);
				newNameTextView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						renameSTBDlg = new Dialog(ShowDevicesActivity.this);
						renameSTBDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
						renameSTBDlg.setContentView(R.layout.rename_stb_dlg);
						// Listeners are attached before show; the save handler also closes
						// deviceInfoDlg.
						setUpRenameStbDialog();


						renameSTBDlg.show();

					}
				});

				Button saveStbRenameButton = (Button)deviceInfoDlg.findViewById(R.id.saveStbRenameButton);
				saveStbRenameButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						deviceInfoDlg.dismiss();

					}
				});


				deviceInfoDlg.show();

			}
		});

		// startManagingCursor ties the cursor to the activity lifecycle, so it is deactivated and
		// requeried with the activity.
		Cursor cursor = datasource.getAllDevices();  	    
		startManagingCursor(cursor);

		adapter = new ConnectedDevicesCursorAdapter(this,  R.layout.nearby_devices_list_row, cursor, 0);


		devicesList.setAdapter(adapter);

		isRemoteConnected = false;
		// Filled by the Client discovery thread with reply addresses, excluding this device's own
		// address and duplicates.
		ipAddressList = new ArrayList<String>();

		WifiManager wm =  (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Android WiFi drops incoming multicast unless a MulticastLock is held, and Client's
		// discovery replies depend on this lock.
		MulticastLock ml = wm.createMulticastLock("mydebuginfo");
		ml.acquire();

		WifiInfo wifiInfo = wm.getConnectionInfo();
		if(wifiInfo != null) {
			Log.d("BSSID", "getBSSID:" + wifiInfo.getBSSID());

			int ipAddress = wifiInfo.getIpAddress();

			ip = String.format("%d.%d.%d.%d",
					(ipAddress & 0xff),
					(ipAddress >> 8 & 0xff),
					(ipAddress >> 16 & 0xff),
					(ipAddress >> 24 & 0xff));
		}

		mIptvLogo = (ImageView) findViewById(R.id.categoryimageView);		

		mInfoTextView = (TextView) findViewById(R.id.contractTextView);
		mInfoTextView.setVisibility(View.INVISIBLE);

		mScanProgBar = (ProgressBar) findViewById(R.id.scanProrBar);
		mScanProgBar.setIndeterminate(true);
		mScanProgBar.setVisibility(View.INVISIBLE);

		handler = new Handler();


		mHomeBtn = (ImageButton) findViewById(R.id.searchButton);
		mHomeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Each button sends a down and then an up for one code; sendKeyEvent converts
					// the code and drops it with a log line if no conversion exists.
					sendKeyDown(999);
					sendKeyUp(999);

				} catch (Exception e) {			
					e.printStackTrace();
				}

			}
		});

		mBackBtn = (ImageButton) findViewById(R.id.button4);
		mBackBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					sendKeyDown(158);
					sendKeyUp(158);

				} catch (Exception e) {			
					e.printStackTrace();
				}

			}
		});

		mTasksBtn = (ImageButton) findViewById(R.id.button3);
		mTasksBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					sendKeyDown(888);
					sendKeyUp(888);

				} catch (Exception e) {			
					e.printStackTrace();
				}

			}
		});


		mShowKeyboard = (ImageButton) findViewById(R.id.btnKeyboard);
		mShowKeyboard.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager inputMgr = (InputMethodManager)
						getSystemService(INPUT_METHOD_SERVICE);
				// Toggles the soft keyboard; keys typed on it reach dispatchKeyEvent and are
				// forwarded to the connected device.
				inputMgr.toggleSoftInput(0, 0);

			}
		});


		pocketTvNetworking = (TextView) findViewById(R.id.ConfigPocketTvWifitxtView);
		pocketTvNetworking.setVisibility(View.INVISIBLE);
		pocketTvNetworking.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {	
				// requestScan runs discovery again and, if a TCP connection exists, asks the
				// device for its WiFi networks.
				requestScan();

			}
		});
		pocketTvNetworking.setPadding(0, 0, 0, 80);

		mConnect = (TextView) findViewById(R.id.button2);
		mConnect.setPadding(0, 20, 0, 0);
		mConnect.setVisibility(View.INVISIBLE);
		mConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(ShowDevicesActivity.this);
				dialog.setContentView(R.layout.choose_ptv);

				lv = (ListView)dialog.findViewById(R.id.devicesListView);

				lv.setOnItemClickListener(new OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent,
							final View view, int position, long id) {

						// targetIP has to be set before ClientThread starts, because the thread
						// reads it to open the socket.
						targetIP = lv.getItemAtPosition(position).toString();

						remoteIP = targetIP;

						Toast.makeText(getApplicationContext(), targetIP, 
								Toast.LENGTH_SHORT).show();

						new Thread(new ClientThread()).start();

						// Sleeps the UI thread for 3 s to give ClientThread time to connect; no
						// join or callback synchronises the two.
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}

						// If the socket has not opened yet, getOutputStream throws on null, the
						// Throwable is caught, and out keeps its previous value.
						try {
							out = new DataOutputStream(socket.getOutputStream());
						} catch (Throwable t) {
							t.printStackTrace();
						}	

						isRemoteConnected = true;
						mConnect.setText("Connected to (" + targetIP +")  PocketTV");

						mInfoTextView.setVisibility(View.VISIBLE);
						pocketTvNetworking.setVisibility(View.VISIBLE);
						// The touch pad's background color signals the connected state; its
						// listener writes to out.
						drawerView.setBackgroundColor(Color.parseColor("#5974A2"));
						
						mInfoTextView.setText("Move your finger to this area to control the remote cursor. With one click you can make a selection and with two fingers you can scroll.");

						dialog.dismiss();

					}
				});

				dialog.setCancelable(true);
				dialog.setTitle("Select a PocketTV to connect.");
				arrayAdapter = new ArrayAdapter<String>(ShowDevicesActivity.this, android.R.layout.simple_list_item_1, ipAddressList);		
				lv.setAdapter(arrayAdapter);

				dialog.show();

			}
		});

		mSetTopBoxes = (TextView) findViewById(R.id.setTopBoxesTxt);

		mSetTopBoxes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restores the stored-box cursor adapter and its listener after the nearby-devices
				// list has replaced both.
				devicesList.setAdapter(adapter);
				devicesList.setOnItemClickListener(boxClickListener);

			}
		});


		mNearbyDevices = (TextView) findViewById(R.id.nearbyDevicesBtn);

		mNearbyDevices.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mScanProgBar.setVisibility(View.VISIBLE);
				// Multicast discovery runs on its own thread, while DnsMainRegTask creates DNS on
				// the UI thread; Client later reads dns.getDeviceDetails() to fill this list.
				new Thread(new Client()).start();
				new DnsMainRegTask().execute((Void[]) null);
				// In this mode the rows come from the SimpleAdapter set by Client, so each item is
				// a map with "name" and "ip".
				devicesList.setOnItemClickListener(new OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent,
							final View view, int position, long id) {
						try {
							if (devicesList.getCount() > 0) {

								@SuppressWarnings("unchecked")
								HashMap<String, String> map = ((HashMap<String, String>)devicesList.getItemAtPosition(position));

								remoteIP = map.get("ip");
								targetIP = map.get("ip");
								remoteDevName = map.get("name");
								mNearbyDevices.setText("Connected to " + remoteDevName);

								InetAddress addr = null;
								try {
									// When lookup fails, addr stays null and is passed on to
									// Device as it is.
									addr = InetAddress.getByName(remoteIP);

								} catch (UnknownHostException e1) {
									e1.printStackTrace();
								}

								// A hello goes to port 9292 through Device, separate from the TCP
								// control socket on port 4500 that ClientThread opens next.
								new Device("test", addr, 9292).sendHello();

								isRemoteConnected = true;

								new Thread(new ClientThread()).start();

								try {
									// Same connect wait as the device dialog, here 3.2 s on the UI
									// thread.
									Thread.sleep(3200);
								} catch (Throwable e1) {
									e1.printStackTrace();
								}

								try {
									out = new DataOutputStream(socket.getOutputStream());
								} catch (Throwable t) {
									t.printStackTrace();
								}	

								mInfoTextView.setVisibility(View.VISIBLE);


								// The socket is closed and the activity finishes, so afterwards
								// only the static remoteIP, remoteDevName and isRemoteConnected
								// carry the selection to other classes.
								if(socket!=null){
									try {
										socket.close();
									} catch (IOException e) {										
										e.printStackTrace();
									}
								}

								finish();

							}
						} catch (Throwable e) {
							e.printStackTrace();
						}

					}
				});

			}
		});


		mRegPocketTVTxt = (TextView) findViewById(R.id.regTextView);
		mRegPocketTVTxt.setVisibility(View.INVISIBLE);

		mCloseActivity = (ImageView)findViewById(R.id.close);
		mCloseActivity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(socket!=null){
					try {
						socket.close();
					} catch (IOException e) {										
						e.printStackTrace();
					}

				}
				// Closes the TCP connection, if one exists, before leaving.
				finish();
			}
		});


		twoFinger = false;

		drawerView = findViewById(R.id.epgnowlineview);
		drawerView.setBackgroundColor(Color.BLACK);

		Bundle extras = getIntent().getExtras(); 
		// With no extras onCreate returns here, before the touch pad listener and editText are
		// set.
		if (extras == null) {
			return;
		} else {
			String className = extras.getString("activity");

			if (className != null) {
				// Only a launch with activity "main" reveals the key buttons, keyboard toggle and
				// touch pad controls.
				if (className.equals("main")) {
					drawerView.setVisibility(View.VISIBLE);
					mHomeBtn.setVisibility(View.VISIBLE);
					mTasksBtn.setVisibility(View.VISIBLE);
					mBackBtn.setVisibility(View.VISIBLE);
					mShowKeyboard.setVisibility(View.VISIBLE);
					mInfoTextView.setVisibility(View.VISIBLE);
					mInfoTextView.setText("You are not connected to any remote PocketTV.");
					mNearbyDevices.setVisibility(View.INVISIBLE);
					pocketTvNetworking.setVisibility(View.VISIBLE);
					mIptvLogo.setVisibility(View.INVISIBLE);

				}
			}
		}

		// Turns finger motion into binary packets on out: op 4 carries move deltas, op 5 a click,
		// op 6 the end of a touch, op 8 the start of a multi-finger gesture and op 7 its scroll
		// deltas.
		drawerView.setOnTouchListener(new View.OnTouchListener() {
			private float x1;
			private float y1;
			private float x2;
			private float y2;
			private float dx;
			private float dy;
			private final int MAX_CLICK_DURATION = 400;
			private final int MAX_CLICK_DISTANCE = 5;


			private long startClickTime;           


			public boolean onTouch(View view, MotionEvent event) {
				int count = event.getPointerCount();

				// getAction() is not masked, so secondary-pointer down and up events carry index
				// bits, match no case and are ignored; only DOWN, UP and MOVE are handled.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.d("ACTION_DOWN", "ACTION_DOWN");

					isMovement = false;

					// x1 and y1 are the reference point for the next move delta.
					x1 = event.getX();
					y1 = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					try {
						// a touch without movement is sent as a click
						if(!isMovement) {
							try {
								// A single byte 5 is the click packet; a failed write is swallowed
								// so the release byte below is still attempted.
								byte[] data = new byte[1];
								data[0] = 5;
								out.write(data);
							} catch (Throwable t) {
							}

						}
							
						
						// Byte 6 is sent on every release, after the optional click byte, so the
						// device always sees the touch end.
						byte[] data = new byte[1];
						data[0] = 6;

						for (int i = 0; i < data.length; i++) {
							Log.d("byte ", "Byte " + i + " = " + data[i]);			
						}

						out.write(data);
						out.flush();

						isMovement = false;
	
						break;


					} catch (Exception e) {
						Log.e("MotionEventDispatcher",
								"Failed to send move event", e);
					}
					break;

				case MotionEvent.ACTION_MOVE:					
					// dx and dy measure from the previous event, because x1 and y1 move forward at
					// the end of each MOVE, so each packet carries an increment.
					x2 = event.getX();
					y2 = event.getY();	
					dx = x2 - x1;
					dy = y2 - y1;

					// 2 fingers control scrolls
					if (count > 1) {
						if(!twoFinger){

							// Op 8 packet is [8, pointer count, dx high, dx low, dy high, dy low];
							// for dx = -3, (int) gives 0xFFFFFFFD and the two bytes are FF FD, a
							// 16-bit two's-complement value, and values beyond ±32767 lose their
							// upper bits.
							byte[] data = new byte[6];
							data[0] = 8;
							data[1] = (byte) count;

							int i = (int) dx;
							data[2] = (byte) ((0xff00 & i) >> 8);
							data[3] = (byte) (0x00ff & i);

							int j = (int) dy;
							data[4] = (byte) ((0xff00 & j) >> 8);
							data[5] = (byte) (0x00ff & j);	

							try {
								out.write(data);
							} catch (Exception e1) {							
								e1.printStackTrace();
							}							

							try {
								out.flush();
							} catch (Exception e1) {								
								e1.printStackTrace();
							}							
							// Once set, further multi-finger moves skip op 8 and send op 7 below
							// instead.
							twoFinger = true;
						}						

					} else {
						// A single-finger move ends the gesture, so the next multi-finger move
						// sends op 8 again.
						twoFinger = false;
					} 

					try {
						// Op 4 packet is [4, dx high, dx low, dy high, dy low] and is sent on
						// every move, multi-finger ones included; a delta of 10.7 truncates to 10
						// and goes out as 00 0A.
						byte[] data = new byte[5];
						data[0] = 4;							

						int i = (int) dx;
						data[1] = (byte) ((0xff00 & i) >> 8);
						data[2] = (byte) (0x00ff & i);

						int j = (int) dy;
						data[3] = (byte) ((0xff00 & j) >> 8);
						data[4] = (byte) (0x00ff & j);	

						for (int i2=0; i2<data.length; i2++) {
							Log.d("byte ", "Byte " + i2 + " = " + data[i2]);			
						}

						out.write(data);
						out.flush();

						// Set only after a successful write; if out is null the exception skips
						// this, and the release still tries to send a click.
						isMovement = true;

					} catch (Exception e) {
						Log.e("MotionEventDispatcher",
								"Failed to send move event", e);
					}
					
					// On the first multi-finger move the order is op 8, op 4, then op 7, because
					// twoFinger was set just above.
					if(twoFinger){
						byte[] dataScroll = new byte[6];
						dataScroll[0] = 7;
						dataScroll[1] = (byte) count;


						int k = (int) dx;
						dataScroll[2] = (byte) ((0xff00 & k) >> 8);
						dataScroll[3] = (byte) (0x00ff & k);


						int l = (int) dy;
						dataScroll[4] = (byte) ((0xff00 & l) >> 8);
						dataScroll[5] = (byte) (0x00ff & l);	


						try {
							out.write(dataScroll);
						} catch (Exception e1) {							
							e1.printStackTrace();
						}


						try {
							out.flush();
						} catch (Exception e1) {							
							e1.printStackTrace();
						}
					}

					x1 = x2;
					y1 = y2;
					break;
				}

				// Returning true consumes ACTION_DOWN; without it Android would stop delivering
				// the MOVE and UP events for this gesture.
				return true;
			}
		});

		editText = (EditText) findViewById(R.id.sendEditText);


	}

	/**
	 * Receives an Android key code, or a character widened to int when called from
	 * dispatchKeyEvent.
	 */
	public void sendKeyDown(int keyCode) {
		// op code 2: key down
		sendKeyEvent(2, keyCode);
	}

	public void sendKeyUp(int keyCode) {
		// op code 3: key up
		sendKeyEvent(3, keyCode);
	}

	public static int byteArrayToInt(byte[] b) {
		// big-endian
		int numericalData = (b[3] & 0xFF) | (b[2] & 0xFF) << 8 | (b[1] & 0xFF) << 16;
		// Example: bytes 00 00 01 02 give 0x00000102 = 258; arrays shorter than four bytes throw
		// ArrayIndexOutOfBoundsException.
		return (b[0] & 0xFF) << 24 | numericalData;

	}

	/**
	 * wr is the op code, 2 or 3, written before each 16-bit code; results at or above SHIFTED
	 * carry a shifted key in their decimal digits after the first two.
	 */
	private void sendKeyEvent(int wr, int code) {
		try {
			int converted = AndroidToLinuxKeyCode.convert(code);
			if (converted >= AndroidToLinuxKeyCode.SHIFTED) {
				// upper case: wrap the key in left shift (42)
				String c = Integer.toString(converted);
				// Drops the first two decimal digits, so a converted value of 1030 would give "30"
				// and then 30.
				c = c.substring(2);
				int n = Integer.parseInt(c);

				Log.d("CAPS", "converted " + converted + " new " + n);

				if (out == null) {
					return;
				}
				try {
					// Three 3-byte messages all use the same op code wr: 42, then the key, then 42
					// again, each flushed separately.
					out.writeByte(wr);
					out.writeShort(42);
					out.flush();
					
					out.writeByte(wr);
					out.writeShort(n);
					out.flush();

					out.writeByte(wr);
					out.writeShort(42);
					out.flush();					


				} catch (Exception e) {
					Log.e("KeyEventDispatcher", "Failed to send event", e);
				}


			} else {
				sendLinuxKeyEvent(wr, converted);
			}
		} catch (UnsupportedKeyCodeException e) {
			Log.w("KeyEventDispatcher", "Unsupported key code: " + code);
		}
	}

	/**
	 * Writes one 3-byte message: the op byte, then the code as a big-endian short; (2, 30) goes
	 * out as 02 00 1E.
	 */
	private void sendLinuxKeyEvent(int wr, int lkc) {
		if (out == null) {
			return;
		}
		try {
			out.writeByte(wr);
			out.writeShort(lkc);
			out.flush();
		} catch (Exception e) {
			Log.e("KeyEventDispatcher", "Failed to send event", e);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_DOWN) {			
			int kc = event.getKeyCode();
			// The character comes from the key and current meta state, so shifted letters arrive
			// as upper case; keys with no character give 0.
			int uc = event.getUnicodeChar(event.getMetaState());
			char c = (char) uc;

			// Menu and left shift are not forwarded; shift state is already folded into the
			// character.
			if (kc != KeyEvent.KEYCODE_MENU && kc != KeyEvent.KEYCODE_SHIFT_LEFT) {

				try {					
					Log.d("Client", "LETTER: " + c + "  NUMBER: " + uc);
					sendKeyDown(c); 		
					sendKeyUp(c);

				}catch (Exception e) {			
					e.printStackTrace();
				}
			}				
		}
		// The event still reaches the default handling, so local widgets react as well.
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Builds a confirmation dialog whose "ok" button finishes the activity and whose "cancel" does
	 * nothing.
	 */
	protected final Dialog onCreateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"You have successfully connected to Remote Device. This dialog will now close.")
				.setCancelable(true)
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				})
				.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		return builder.create();
	}

	public static Object deserialize(byte[] bytes) throws IOException,
	ClassNotFoundException {
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		ObjectInputStream ois = new ObjectInputStream(in);
		return ois.readObject();
	}

	/**
	 * Op 11 message: the byte 11, the network's own serialized form, then the password as writeUTF
	 * (2-byte length plus modified UTF-8); the WiFi password dialog in requestScan sends the same
	 * layout.
	 */
	public void connect(WiFiNetwork network, String password) {
		if (out == null) {
			return;
		}

		try {
			// op code 11: connect to WiFi network
			out.writeByte(11);
			network.serialize(out);
			out.writeUTF(password);
			out.flush();
		} catch (Exception e) {
			Log.e("WiFiConnectOpCodes", "Failed to request WiFi connection", e);
		}

	}

	/**
	 * Discovery runs and the progress dialog closes after 5 s in every case; only with an open
	 * connection does it then send op 10 and read the network list synchronously on the UI thread.
	 */
	public void requestScan() {	

		final ProgressDialog dialog = ProgressDialog.show(ShowDevicesActivity.this, "", "Searching for Pocket TV devices...", true);
		dialog.show();

		new Thread(new Client()).start();

		// Called from the UI thread, runOnUiThread runs the Runnable at once, so dns is set before
		// this method continues.
		runOnUiThread(new Runnable() {    
			public void run() {    		
				dns = new DNS(ShowDevicesActivity.this);    	              
			} 
		}); 


		// The Handler binds to the UI thread's looper, so the dismiss runs there 5000 ms later.
		Handler progDialogCountDown = new Handler();
		progDialogCountDown.postDelayed(new Runnable() {
			@Override
			public void run() {

				dialog.dismiss();				

			}
		}, 5000); 

		// Without a connection the method stops after starting discovery and no network list is
		// shown.
		if (out == null) {
			return;
		}
		try {
			// op code 10: request list of WiFi networks
			out.writeByte(10);
			out.flush();

			InputStream s = socket.getInputStream();
			DataInputStream in = new DataInputStream(s);
			// The reply starts with one byte that is read and skipped, then a 4-byte big-endian
			// count, then that many WiFiNetwork records.
			byte[] ba = new byte[1];
			in.readFully(ba);
			byte[] bInt = new byte[4];
			in.readFully(bInt);
			int networks = byteArrayToInt(bInt);

			System.out.println("number of networks:" + networks);

			List<WiFiNetwork> networkList = new ArrayList<WiFiNetwork>();
			final List<WiFiNetwork> wifiNetworks = new ArrayList<WiFiNetwork>();

			for (int i = 0; i < networks; i++) {
				// Each WiFiNetwork constructor reads its own record from the stream, so the count
				// has to match what the device sends or later reads go out of step.
				wifiNetworks.add(new WiFiNetwork(in));			

			}

			final Dialog networksDialog = new Dialog(ShowDevicesActivity.this);
			networksDialog.setContentView(R.layout.choose_ptv);			

			final ListView listViewNetworks = (ListView)networksDialog.findViewById(R.id.devicesListView);

			listViewNetworks.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent,
						final View view, int position, long id) {

					String ssid = wifiNetworks.get(position).getSsid().toString();								


					// Same object as wifiNetworks.get(position), since the adapter below wraps
					// that list.
					final WiFiNetwork wn = (WiFiNetwork) listViewNetworks.getAdapter().getItem(position);

					final Dialog passDlg = new Dialog(ShowDevicesActivity.this);
					passDlg.setContentView(R.layout.give_wifi_password);

					final EditText passwordEdtText = (EditText)passDlg.findViewById(R.id.passwordEditText);
					Button connectWifiButton = (Button)passDlg.findViewById(R.id.connectWifiButton);
					connectWifiButton.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {

							// The password is trimmed, so leading and trailing spaces are not
							// sent.
							String passWord = passwordEdtText.getText().toString().trim();

							if (out == null) {
								return;
							}

							try {
								out.writeByte(11);
								wn.serialize(out);
								out.writeUTF(passWord);
								out.flush();

								// Both dialogs close only when the write succeeded; on failure
								// they stay open for another try.
								passDlg.dismiss();
								networksDialog.dismiss();

							} catch (Exception e) {
								Log.e("WiFiConnectOpCodes", "Failed to request WiFi connection", e);
							}										
						}

					});

					passDlg.setCancelable(true);
					passDlg.setTitle("Password for " + ssid);
					passDlg.show();


				}
			});

			networksDialog.setCancelable(true);
			networksDialog.setTitle("Select a Network to connect.");		

			// ArrayAdapter shows each network through its toString().
			ArrayAdapter<WiFiNetwork> arrayAdapter =
					new ArrayAdapter<WiFiNetwork>(ShowDevicesActivity.this, android.R.layout.simple_list_item_1, wifiNetworks);
			listViewNetworks.setAdapter(arrayAdapter);					

			networksDialog.show();					


		} catch (Exception e) {
			Log.e("WiFiListOpCode", "Failed to request WiFi scan", e);
		}
	}


	private void getCurrentSTBChannel(){

		// serverURL is set before the task starts because GetAsyncTask reads the field instead of
		// taking a parameter.
		serverURL = urlPrefix + ipForSTB + "/ctl/gcc/";

		Log.d("STB", "getCurrentSTBChannel serverURL " + serverURL);


		GetAsyncTask getAsyncTask = new GetAsyncTask();
		getAsyncTask.execute();


	}

	private void getCurrentSTBVOD(){

		serverURL = urlPrefix + ipForSTB + "/movies/getlastMovie/";

		// Cleared so that a failed or slow lookup leaves null instead of an earlier movie's id.
		movieId = null;
		GetMoviePlayingAsyncTask getAsyncTask = new GetMoviePlayingAsyncTask();
		getAsyncTask.execute();

		try {
			// waits for the box's answer (movieId), at most 3 s; without it no movie is looked up
			getAsyncTask.get(3000, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		dbHelper = SQLiteHelper.getInstance(getApplicationContext());
		moviesDataSource =new SearchDataSource(this);	
		moviesDataSource.open();

		Cursor c = SearchDataSource.getMovieDetailsFromSTB(movieId);		
		// moveToFirst() on an empty cursor returns false; the count check below keeps the columns
		// from being read.
		c.moveToFirst();

		 if (c.getCount() > 0) {
			 String link=c.getString(c.getColumnIndexOrThrow("link"));
			 String title= c.getString(c.getColumnIndexOrThrow("title"));
			 String sid =c.getString(c.getColumnIndexOrThrow("sid"));
			 String spid = c.getString(c.getColumnIndexOrThrow("spid"));
			 String thumb = c.getString(c.getColumnIndexOrThrow("thumb"));
			 String plot = c.getString(c.getColumnIndexOrThrow("plot"));
			 String id = c.getString(c.getColumnIndexOrThrow("id"));
			 String actors = c.getString(c.getColumnIndexOrThrow("actors"));
			 String cost = c.getString(c.getColumnIndexOrThrow("cost"));
			 String genre = c.getString(c.getColumnIndexOrThrow("genre"));
			 String directors = c.getString(c.getColumnIndexOrThrow("directors"));
			 String trlurl=c.getString(c.getColumnIndexOrThrow("trlurl"));

			 // Strips the last extension: "film.mp4" becomes "film", "a.b.mp4" becomes "a.b", and
			 // a name with no dot stays as it is.
			 linkURL = link.lastIndexOf('.') < 0 ? link : link.substring(0, link.lastIndexOf('.'));

			 Toast.makeText(getApplicationContext(), linkURL, Toast.LENGTH_SHORT).show();


			 // Reset to null so a status left from an earlier lookup is not reused; null, like
			 // false, leads to the rental prompt.
			 isAlreadyRent = null;
			 CheckMovieRentalStatusAsyncTask checkMovieRentalStatusAsyncTask = new CheckMovieRentalStatusAsyncTask();
			 checkMovieRentalStatusAsyncTask.execute();


			 try {
				 // waits for the rental status, at most 4 s
				 checkMovieRentalStatusAsyncTask.get(4000, TimeUnit.MILLISECONDS);
			 } catch (Exception e) {
				 e.printStackTrace();
			 }

			 Log.d("PLAY FOR MOVIE DETAILS", "MOVIE isAlreadyRent --> " + isAlreadyRent);


			 // resp is set before either branch because RequestMovieResponseAsyncTask fetches this
			 // field.
			 resp = urlPrefix + ipForSTB + "/getStreamer/vod/"+linkURL;

			 // a status that did not arrive counts as not rented
			 if(Boolean.TRUE.equals(isAlreadyRent)){

				 RequestMovieResponseAsyncTask requestResponseAsyncTask = new RequestMovieResponseAsyncTask();
				 requestResponseAsyncTask.execute();
			 }


			 else {

				 AlertDialog.Builder builder = new AlertDialog.Builder(ShowDevicesActivity.this);
				 builder.setTitle("Movie Rental");
				 builder.setMessage("Your Set Top Box will be directed to rent this movie. It will be available on all your devices and STBs.");
				 builder.setPositiveButton("Ok", new Dialog.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog, int which) {
						 // The first request runs in the background while the UI thread sleeps 3
						 // s, and then a second request is made; each completed task starts
						 // playback from the resultJson it sees.
						 RequestMovieResponseAsyncTask requestResponseAsyncTask = new RequestMovieResponseAsyncTask();
						 requestResponseAsyncTask.execute();

						 try {
							 Thread.sleep(3000);
						 } catch (InterruptedException e) {										
							 e.printStackTrace();
						 }
						 RequestMovieResponseAsyncTask requestResponseAsyncTask2 = new RequestMovieResponseAsyncTask();
						 requestResponseAsyncTask2.execute();
						 dialog.dismiss();
					 }
				 });
				 builder.setNegativeButton("Cancel", new Dialog.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog, int which) {
					 }
				 });
				 AlertDialog alert = builder.create();
				 alert.show();

			 }

		 }

	}

	public void setUpRemoteStbUI(){


		rlChannelGudie = (LinearLayout)remoteSTBDlg.findViewById(R.id.llremotestbdlg);
		// Flings over the remote layout are classified by MyChannelGuideListener: right opens the
		// channel list, left hides the layout.
		final GestureDetector mChannelsGuideGestureDetector = new GestureDetector(new MyChannelGuideListener());

		rlChannelGudie.setOnTouchListener(new OnTouchListener() {


			@Override
			public boolean onTouch(View v, MotionEvent event) {

				mChannelsGuideGestureDetector.onTouchEvent(event);

				// Returns true for every event, so the layout receives the whole gesture and the
				// detector sees DOWN through UP.
				return true;
			}
		});



		TextView channelsTextView = (TextView)remoteSTBDlg.findViewById(R.id.channelsTextView);
		channelsTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				showChannelsList();

			}
		});

		TextView homeSTBTextView = (TextView)remoteSTBDlg.findViewById(R.id.homeSTBTextView);
		homeSTBTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each control posts /ctl/nls/<code> on a background thread; codes are strings, so
				// leading zeros such as "048" and "057" stay in the URL.
				sendBoxNumericRequest("11");

			}
		});


		TextView menuStbTextView = (TextView)remoteSTBDlg.findViewById(R.id.menuStbTextView);
		menuStbTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				sendBoxNumericRequest("19");

			}
		});

		TextView clearScreenStbTextView = (TextView)remoteSTBDlg.findViewById(R.id.clearScreenStbTextView);
		clearScreenStbTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				sendBoxNumericRequest("116");

			}
		});


		ImageView redImageView = (ImageView)remoteSTBDlg.findViewById(R.id.redImageView);
		redImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Toast.makeText(getApplicationContext(), "redImageView", Toast.LENGTH_SHORT).show();

				sendBoxNumericRequest("112");
			}
		});

		ImageView blueImageView = (ImageView)remoteSTBDlg.findViewById(R.id.blueImageView);
		blueImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Toast.makeText(getApplicationContext(), "blue", Toast.LENGTH_SHORT).show();

				sendBoxNumericRequest("115");
			}
		});

		ImageView greenImageView = (ImageView)remoteSTBDlg.findViewById(R.id.greenImageView);
		greenImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Toast.makeText(getApplicationContext(), "green", Toast.LENGTH_SHORT).show();

				sendBoxNumericRequest("113");
			}
		});

		ImageView yellowImageView = (ImageView)remoteSTBDlg.findViewById(R.id.yellowImageView);
		yellowImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Toast.makeText(getApplicationContext(), "yellow", Toast.LENGTH_SHORT).show();

				sendBoxNumericRequest("114");
			}
		});


		ImageView mediaSkipBackImageButton = (ImageView)remoteSTBDlg.findViewById(R.id.mediaSkipBackImageButton);
		mediaSkipBackImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Toast.makeText(getApplicationContext(), "mediaSkipBackward", Toast.LENGTH_SHORT).show();

				sendBoxNumericRequest("048");

			}
		});

		ImageView seekBackImageButton = (ImageView)remoteSTBDlg.findViewById(R.id.seekBackImageButton);
		seekBackImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Toast.makeText(getApplicationContext(), "seekBackward", Toast.LENGTH_SHORT).show();

				sendBoxNumericRequest("5");

			}
		});

		ImageView mediaPlayImageButton = (ImageView)remoteSTBDlg.findViewById(R.id.mediaPlayImageButton);
		mediaPlayImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Toast.makeText(getApplicationContext(), "playbackStart", Toast.LENGTH_SHORT).show();

				sendBoxNumericRequest("2");

			}
		});


		ImageView mediaPauseImageButton = (ImageView)remoteSTBDlg.findViewById(R.id.mediaPauseImageButton);
		mediaPauseImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Toast.makeText(getApplicationContext(), "playbackPause", Toast.LENGTH_SHORT).show();

				sendBoxNumericRequest("1");

			}
		});

		ImageView mediaStopImageButton = (ImageView)remoteSTBDlg.findViewById(R.id.mediaStopImageButton);
		mediaStopImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Toast.makeText(getApplicationContext(), "playbackStop", Toast.LENGTH_SHORT).show();

				sendBoxNumericRequest("11");

			}
		});

		ImageView seekForwardImageButton = (ImageView)remoteSTBDlg.findViewById(R.id.seekForwardImageButton);
		seekForwardImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Toast.makeText(getApplicationContext(), "seekForward", Toast.LENGTH_SHORT).show();

				sendBoxNumericRequest("4");

			}
		});

		ImageView mediaSkipForwardImageButton = (ImageView)remoteSTBDlg.findViewById(R.id.mediaSkipForwardImageButton);
		mediaSkipForwardImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Toast.makeText(getApplicationContext(), "mediaSkipForward", Toast.LENGTH_SHORT).show();

				sendBoxNumericRequest("057");

			}
		});


		View mStbRemoteTouchView = (View)remoteSTBDlg.findViewById(R.id.stbRemoteTouchView);
		mStbRemoteTouchView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				sendBoxNumericRequest("10");

			}
		});


		// Swipe directions on the touch area map to their own numeric requests, in addition to the
		// click request above.
		mStbRemoteTouchView.setOnTouchListener(new OnSwipeTouchListener(ShowDevicesActivity.this) {

			public void onSwipeRight() {

				sendBoxNumericRequest("39");

			}
			public void onSwipeLeft() {

				sendBoxNumericRequest("37");

			}
			public void onSwipeTop() {
				sendBoxNumericRequest("38");

			}
			public void onSwipeBottom() {

				sendBoxNumericRequest("40");

			}

		});


		final EditText sendTextToStb = (EditText)remoteSTBDlg.findViewById(R.id.enterTextToSendEditText);

		// Focus goes to the text field so typing starts there as soon as the dialog opens.
		sendTextToStb.requestFocus();
		sendTextToStb.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == EditorInfo.IME_ACTION_SEARCH
						|| keyCode == EditorInfo.IME_ACTION_DONE
						|| event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

					Toast.makeText(ShowDevicesActivity.this, sendTextToStb.getText(), Toast.LENGTH_LONG).show();

					// The whole field is sent one character per request, then cleared; returning
					// true consumes the key so the Enter is not added to the text.
					sendText(sendTextToStb.getText().toString());

					sendTextToStb.setText("");

					return true;
				}
				return false;
			}
		});

	}

	/**
	 * The URL is built on the caller's thread and the POST runs on a new thread, since Android
	 * forbids network I/O on the main thread.
	 */
	public void sendBoxNumericRequest(String numeric){
		final String serverUrlPost = urlPrefix + ipForSTB + "/ctl/nls/" + numeric;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				makePostRequest(serverUrlPost);
			}

		});
		thread.start();

	}

	/**
	 * Blocking call with a new client each time; the response body is not read, and protocol or
	 * I/O errors are only printed.
	 */
	private void makePostRequest(String serverUrlPost) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(serverUrlPost);
		Log.d(LOG_TAG, serverUrlPost);
		httpPost.addHeader("Cookie", "box=" + stbUUID);

		try {
			HttpResponse httpResponse = httpClient.execute(httpPost);
			Log.d("Http Post Response:", httpResponse.toString());

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts on the calling thread, so it must be called off the UI thread.
	 */
	public void sendBoxNumericCharRequest(String numeric){
		final String serverUrlPost = urlPrefix + ipForSTB + "/ctl/nls/" + numeric;
		Log.d(LOG_TAG, serverUrlPost);
		makePostRequest(serverUrlPost);
	}


	class SendStringSequenceToSTB extends AsyncTask<String, String, String> {


		@Override
		protected String doInBackground(String... urls) {

			// Create a new HttpClient and Post Header
			HttpClient httpclient = new DefaultHttpClient();
			// Only the first URL in urls is posted.
			HttpPost httppost = new HttpPost(urls[0]);
			httppost.addHeader("Cookie", "box=" + stbUUID);

			try {

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);

				Log.d("Http Post Response:", response.toString());

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

	}

	public class SendStringToStbAsyncTask extends AsyncTask<String[], Void, String[]> {


		@Override
		protected String[] doInBackground(String[]... urls) {

			String[] mapsArray = urls[0];

			// Posts run one after another on the task's single background thread, so characters
			// reach the box in the order typed.
			for (int i = 0; i<mapsArray.length; i++) {

				final String serverUrlPost = mapsArray[i];

				makePostRequest(serverUrlPost);

			}



			return null;
		}
	}


	public void sendText(String textString){

		String serverUrlPost;
		String[] mapsArray = new String[textString.length()];
		int length = textString.length();

		for (int i = 0; i < length; i++) {

			char chr = textString.charAt(i);
			int charAsInt = chr;
			// Each character becomes "0" followed by its UTF-16 value in decimal: "Hi" gives
			// /ctl/nls/072 and /ctl/nls/0105; an empty string gives an empty array and nothing is
			// posted.
			serverUrlPost = urlPrefix + ipForSTB + "/ctl/nls/0" + charAsInt;

			mapsArray[i] = serverUrlPost;
		}

		SendStringToStbAsyncTask send = new SendStringToStbAsyncTask();
		send.execute(mapsArray); 


	}

	public void setUpRenameStbDialog(){

		Button saveStbRenameButton =(Button) renameSTBDlg.findViewById(R.id.saveStbRenameButton);
		saveStbRenameButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				EditText newStbNameEditText = (EditText)renameSTBDlg.findViewById(R.id.newStbNameEditText);

				// The name is stored exactly as typed, empty included.
				String newStbName = newStbNameEditText.getText().toString();

				datasource.open();
				datasource.updateEntry(stbId, newStbName);
				datasource.close();

				adapter.notifyDataSetChanged();				

				Cursor cursor =datasource.getAllDevices();  

				// A new adapter over a fresh cursor replaces the old one, so the list shows the
				// renamed row.
				adapter = new ConnectedDevicesCursorAdapter(getApplicationContext(),  R.layout.nearby_devices_list_row, cursor, 0);

				devicesList.setAdapter(adapter);

				renameSTBDlg.dismiss();
				// Closes the options dialog too, so reopening it reads the updated row.
				deviceInfoDlg.dismiss();
			}
		});

		Button cancelStbRenameButton =(Button) renameSTBDlg.findViewById(R.id.cancelStbRenameButton);
		cancelStbRenameButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				renameSTBDlg.dismiss();

			}
		});

	}

	public void channelChangeOnSTB(){

		//Retrieve the last streamed channel id from history
		HistoryDataSource datasource = new HistoryDataSource(this);
		datasource.open();

		// The first row of the history query is taken as the last streamed channel; its "channumb"
		// becomes the id in /ctl/cc/<id>.
		Cursor cursor = datasource.fetchLastChannelsHistoryList();
		startManagingCursor(cursor);

		if (cursor != null && cursor.moveToFirst()) 
		{


			final String channelID =cursor.getString(cursor.getColumnIndex("channumb"));

			Log.d("SEND_STB", "Channel  channumb " + channelID);
			
			if (channelID == null) { 
				return; 
			}
			
			// An empty id sends nothing.
			if((!channelID.equals("")) && (channelID != null)) {

				final String serverUrlPost = urlPrefix + ipForSTB + "/ctl/cc/" + channelID;
				
				Log.d(LOG_TAG, serverUrlPost);
					new Thread(new Runnable() {
						public void run() {
							makePostRequest(serverUrlPost);
						}
					}).start();
				

			}		
			
			cursor.close();


		}

	}
	

	/**
	 * Reads the first movie history row and writes its columns to the log; nothing is sent to the
	 * box.
	 */
	public void playMovieOnSTB(){

		//Retrieve the last played movie from history and log its details

		HistoryDataSource datasource = new HistoryDataSource(this);
		datasource.open();

		Cursor cursor = datasource.fetchLastMOvieHistoryList();
		startManagingCursor(cursor);

		if (cursor != null && cursor.moveToFirst()) 
		{

			Log.d("SEND_STB", "CAT " + cursor.getString(cursor.getColumnIndex("category"))
					+ "title " + cursor.getString(cursor.getColumnIndex("title")) 
					+ "url " + cursor.getString(cursor.getColumnIndex("url"))
					+ "channame " + cursor.getString(cursor.getColumnIndex("channame"))
					+ "channumb " + cursor.getString(cursor.getColumnIndex("channumb"))
					+ "img " + cursor.getString(cursor.getColumnIndex("img"))
					+ "extra1 " + cursor.getString(cursor.getColumnIndex("extra1"))
					+ " extra2 " + cursor.getString(cursor.getColumnIndex("extra2")));

		}

	}

	public void getMediaTime(){

			// The result arrives asynchronously in timeAt; this method returns before it is set.
			GetMovieTimeAsyncTask getMovieTimeAsyncTask = new GetMovieTimeAsyncTask();
			getMovieTimeAsyncTask.execute();

	}


	private class GetMovieTimeAsyncTask extends AsyncTask<Void,Integer,String>{



		@Override
		protected String doInBackground(Void... params) {         


			postInitData();



			return null;
		}
		public void postInitData() {

			JSONObject jsonObject = new JSONObject();

			// Uses movieId as it stands when the task runs, so a null id appears in the URL as
			// "null".
			String urlToCheck = urlPrefix + ipForSTB + "/movies/getMediaTime/" + movieId + "/";

			Log.d("JSON", "JSON STB MOVIE GET MEDIA TIME URL -> " + urlToCheck);



			HttpClient httpclient = Utilities.getNewHttpClient();

			HttpGet httpget = new HttpGet(urlToCheck);
			httpget.addHeader("Cookie", "box=" + stbUUID); 

			try {
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				if (entity != null) {         

					InputStream instream = entity.getContent();
					timeAt = Utilities.convertStreamToString(instream);

					Log.d("JSON", "JSON STB MOVIE TIME_AT -> " + timeAt);




					instream.close();
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}  



		}

	}



	public void showChannelsList (){

		channelsDialog = new Dialog(ShowDevicesActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
		channelsDialog.setContentView(R.layout.channels_ui);

		mChannelsListView = (ListView)channelsDialog.findViewById(R.id.channelslistview);
		ImageView operatorImgView = (ImageView)channelsDialog.findViewById(R.id.operatorImgView);

		HashMap<String, String> uiDetails = mSession.getUIDetails();
		// The operator logo URL is the box address plus the session's "lg" value.
		UrlImageViewHelper.setUrlDrawable(operatorImgView, urlPrefix + mSession.getIpAddress() + uiDetails.get("lg"));

		dbHelper = SQLiteHelper.getInstance(getApplicationContext());	
		Context mContext = getApplicationContext();

		channelsDatasource = new ChannelDataSource(mContext);
		channelsDatasource.open();

		mCursor = channelsDatasource.fetchChannelProgramsData();
		startManagingCursor(mCursor);



		EditText inputSearch =  (EditText) channelsDialog.findViewById(R.id.contractIdEditText);

		inputSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// When user changed the Text
				channelsAdapter.getFilter().filter(cs.toString());  
				channelsAdapter.notifyDataSetChanged();
				mChannelsListView.setAdapter(channelsAdapter);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		int layout = R.layout.channels_listview_item;
		Cursor cursor = mCursor;		
		// "name" is bound twice, to the description and to the image view, and "title" to the
		// category text.
		String[] from = new String[] {"name", "name", "title"};
		int[] to = new int[] {R.id.description, R.id.movieImgView, R.id.categoryTxtView};

		channelsAdapter = new CustomChannelsListAdapter(ShowDevicesActivity.this, layout, cursor, from, to, stbUUID);

		mChannelsListView.setAdapter(channelsAdapter);
		mChannelsListView.setItemsCanFocus(true);
		mChannelsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		channelsAdapter.setFilterQueryProvider(new FilterQueryProvider() {

			public Cursor runQuery(CharSequence constraint) {
				// Each query result also replaces mCursor, so mCursor always tracks the cursor the
				// filter produced most recently.
				String partialValue = constraint.toString();

				mCursor = channelsDatasource.fetchChannelProgramsData(partialValue);
				Log.d("FROM SEARCH DLG", "partial value: " + partialValue);

				return mCursor;
			}
		});
		for (int i = 0; i < channelsAdapter.getCount(); i++) {
			mCursor.moveToPosition(i);
			String chan = mCursor.getString(mCursor.getColumnIndex("chan"));
		}


		channelsAdapter.setSelectedIndex(-1);	


		mChannelsListView.setOnItemClickListener(new OnItemClickListener() {


			public void onItemClick(AdapterView<?> parent, 
					final View view, int position, long id) {

				// The adapter's cursor is read again because filtering swaps it, and position
				// refers to the filtered list.
				mCursor = channelsAdapter.getCursor();

				if (mCursor.moveToPosition(position)) {
					final String channelID =mCursor.getString(mCursor.getColumnIndex("chan"));

					Log.d("SEND_STB", "Channel  channumb " + channelID);
					
					if (channelID == null) { 
						return; 
					}
					
					// Only a non-empty "chan" value triggers a channel change; /ctl/cc/<chan> is
					// posted on a new thread.
					if((!channelID.equals("")) && (channelID != null)) {

						final String serverUrlPost = urlPrefix + ipForSTB + "/ctl/cc/" + channelID;
						
						Log.d(LOG_TAG, serverUrlPost);
							new Thread(new Runnable() {
								public void run() {
									makePostRequest(serverUrlPost);
								}
							}).start();
						

					}		

				}

				// The dialog closes after any row click, whether or not a request was sent.
				channelsDialog.dismiss();

			}   


		});


		if (channelsDialog != null) {
			channelsDialog.show();
		}

		channelsAdapter.notifyDataSetChanged();	


	}

	private class RequestMovieResponseAsyncTask extends AsyncTask<Void,Integer,String>{ 


		@Override
		protected void onPostExecute(String result) {

			final String movieUrl = urlPrefix + resultJson + "/vod/smil:" + linkURL + BCOD+stbUUID;
			
			VideoController.playVideoFromSTB_URL(movieUrl.replaceAll("\n","").trim());
			// Static flag that other classes can read once playback has been started from the box.
			isSendingToSTB = true;

		}

		@Override
		protected String doInBackground(Void... params) {         


			postInitData();



			return null;
		}
		public void postInitData() {

			JSONObject jsonObject = new JSONObject();


			HttpClient httpclient = Utilities.getNewHttpClient();

			HttpGet httpget = new HttpGet(resp);
			httpget.addHeader("Cookie", "box=" + stbUUID); 

			try {
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				if (entity != null) {         

					InputStream instream = entity.getContent();
					// If the request fails, resultJson keeps its earlier value, null at first, and
					// onPostExecute still builds a URL from it.
					resultJson = Utilities.convertStreamToString(instream);


					instream.close();
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}  



		}

	}
	
	private class GetMoviePlayingAsyncTask extends AsyncTask<Void,Integer,String>{    	


		@Override
		protected String doInBackground(Void... params) {

			postRecInitData();

			return null;
		}
		public void postRecInitData() {					

			HttpParams httpParameters = new BasicHttpParams();
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			// Fetches the box's current movie; only a 200 reply is parsed.
			HttpPost httppost = new HttpPost(serverURL + "?");

			httppost.addHeader("Cookie", "box=" + stbUUID); 

			try {

				HttpResponse response = httpClient.execute(httppost);

				HttpEntity entity = response.getEntity();
				int statusCode= response.getStatusLine().getStatusCode();


				if(statusCode == 200){
					Log.d("STB MOVIE", "GetCurrent Channel -> " + statusCode);
					if (entity != null) {         

						InputStream instream = entity.getContent();
						resultJsonChannel = Utilities.convertStreamToString(instream);

						Log.d("STB", "Current MOVIE -> " + resultJsonChannel);
						JSONObject jObjMain = null;

						try {
							jObjMain = new JSONObject(resultJsonChannel);

						} catch (JSONException e) {
							e.printStackTrace();
						}

						try {
							// optString returns "" for a missing key; if parsing failed, jObjMain
							// is null, the Throwable catch takes it, and movieId stays null.
							movieId = jObjMain.optString("movieID");
							mTime = jObjMain.optString("mtime");
							Log.d("STB", "Current MOVIEID IS -> " + movieId + " mtime " + mTime);
						} catch (Throwable e) {							
							e.printStackTrace();
						}					

						instream.close();
					}

				}
				else {

					Log.d("Current MOVIE", "RECORDING JSON HTTP ERROR REQUEST Result -> " + statusCode);

				}


			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}  

		}

		@Override
		protected void onPostExecute(String result) {



		}
	}


	private class GetAsyncTask extends AsyncTask<Void,Integer,String>{


		@Override
		protected String doInBackground(Void... params) {         


			postRecInitData();



			return null;
		}
		/**
		 * Asks the box for its current channel; a 200 reply body, with newlines removed, becomes
		 * resultJsonChannel.
		 */
		public void postRecInitData() {

			HttpParams httpParameters = new BasicHttpParams();
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost(serverURL + "?");

			httppost.addHeader("Cookie", "box=" + stbUUID); 

			try {

				HttpResponse response = httpClient.execute(httppost);

				HttpEntity entity = response.getEntity();
				int statusCode= response.getStatusLine().getStatusCode();


				if(statusCode == 200){
					Log.d("STB", "GetAsyncTask statusCode -> " + statusCode);
					if (entity != null) {         

						InputStream instream = entity.getContent();
						resultJsonChannel = Utilities.convertStreamToString(instream);

						resultJsonChannel = resultJsonChannel.replace("\n", "");

						Log.d("STB", "STB Current Channel -> " + resultJsonChannel);


						instream.close();
					}

				}
				else {

					Log.d("RECORDING", "RECORDING JSON HTTP ERROR REQUEST Result -> " + statusCode);

				}


			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}  

		}

		@Override
		protected void onPostExecute(String result) {

			String pathUrl= HTTP + ipForSTB +streamerURL + resultJsonChannel;


			Log.d(LOG_TAG,"Remote STB pathUrl for Streamer " + pathUrl);

			new RetrieveStreamerFromSTBAsyncTask().execute(pathUrl);




		}

	}

	private class RetrieveStreamerFromSTBAsyncTask extends AsyncTask<String, Void, Boolean> {

		ProgressDialog mProgressDialog = new ProgressDialog(ShowDevicesActivity.this);

		@Override
		protected Boolean doInBackground(String... urls) {

			try {

				CdnJSONParser jsonParser = new CdnJSONParser();
				mStreamer = jsonParser.getStreamerFromUrl(urls[0], stbUUID);

				Log.d("STB", "STB Streamer for Channel -> " + mStreamer);

				// Any run without an exception counts as success, even when the parser returned
				// null.
				return true;

			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if(mProgressDialog != null)
				mProgressDialog.dismiss();

			if (result) {

				// The bcod value here is uuid from the launching intent, while the HTTP cookie
				// uses stbUUID from the tapped row.
				final String finalChannelPath = HTTP + mStreamer +SMIL+resultJsonChannel +BCOD+uuid;
				Log.d("STB", "STB final Channel Path ->" + finalChannelPath);
				VideoController.playVideoFromSTB_URL(finalChannelPath);
				isSendingToSTB = true;			

			}

		}
	}


	private class CheckMovieRentalStatusAsyncTask extends AsyncTask<Void,Integer,String>{

		@Override
		protected String doInBackground(Void... params) {         

			
				postInitData();
		
			return null;
		}
		public void postInitData() {

			JSONObject jsonObject = new JSONObject();

			// Asks whether movieId is already rented; the answer is written to isAlreadyRent for
			// getCurrentSTBVOD, which waits on this task.
			String urlToCheck = urlPrefix + ipForSTB + "/movies/checkVod/" + movieId + "/mob";

			Log.d("JSON", "JSON STB MOVIE RENT urlToCheck -> " + urlToCheck);



			HttpClient httpclient = Utilities.getNewHttpClient();

			HttpGet httpget = new HttpGet(urlToCheck);
			httpget.addHeader("Cookie", "box=" + stbUUID); 

			try {
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				if (entity != null) {         

					InputStream instream = entity.getContent();				
					String result = Utilities.convertStreamToString(instream);				

					Log.d("JSON", "JSON STB MOVIE RENT Result -> " + result);




					instream.close();

					// A substring test: any body containing "OK" sets true and any other body sets
					// false; with no entity or an I/O error the value stays null.
					if(result.contains("OK")){

						Log.d("JSON", "JSON STB MOVIE RENT urlToCheck -> CONTAINS OK");

						isAlreadyRent = true;
					}
					else {

						Log.d("JSON", "JSON STB MOVIE RENT urlToCheck -> DOESN'T CONTAINS OK");

						isAlreadyRent = false;


					}


				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}  



		}

		@Override
		protected void onPostExecute(String result) {

		}
	}

	/**
	 * Classifies horizontal flings on the remote layout to open or close the channel list.
	 */
	class MyChannelGuideListener extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_MAX_OFF_PATH = 350;
		private static final int SWIPE_MIN_DISTANCE = 50;
		private static final int SWIPE_THRESHOLD_VELOCITY = 120;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			float dX = e2.getX() - e1.getX();
			float dY = e1.getY() - e2.getY();

			Log.d("Channels", "Channels Dialog VISIBLE");
										

			// A fling counts only with vertical travel under 350 px, horizontal speed of at least
			// 120 px/s and horizontal travel of at least 50 px; dX = 80, dY = 20 and vX = 300 open
			// the channel list, and dX = -80 with the same values hides the layout.
			if (Math.abs(dY) < SWIPE_MAX_OFF_PATH
					&& Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY
					&& Math.abs(dX) >= SWIPE_MIN_DISTANCE ) {
				if (dX > 0) {
					Log.d("Channels Dialog", "dX > 0");
					showChannelsList();

				} else {

					Log.d("Channels Dialog", "dX < 0");
					onChannelGuideSwipeLeftToDismiss();

				}
				return true;
			} else {
				return false;
			}



		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// Scrolls are not consumed, so only flings act.
			return false;

		}
		
		
		public void onChannelGuideSwipeLeftToDismiss() {

			System.out.println("Close Channel layout");
						

			if (rlChannelGudie.getVisibility() == View.VISIBLE) {

				// The hide animation starts first and the view is then set invisible, so the
				// layout stops taking touches immediately.
				Animation p = AnimationUtils.loadAnimation(ShowDevicesActivity.this, R.anim.left_panel_hide);

				rlChannelGudie.startAnimation(p);
				rlChannelGudie.setVisibility(View.INVISIBLE);

			}

			// the channel list may not have been opened yet
			if (channelsDialog != null) {
				channelsDialog.dismiss();
			}


		}

	}


	/**
	 * Multicast discovery: five rounds, each sending "where2" to the group address from resources
	 * on port 4500, waiting 500 ms and blocking until one reply arrives.
	 */
	public class Client implements Runnable {

		private static final int SERVER_PORT = 4500;


		@Override
		public void run() {
			try {
				byte[] buf = "where2".getBytes();
				MulticastSocket multicastSocket = new MulticastSocket(SERVER_PORT);
				// In Java, setLoopbackMode(true) disables local loopback, so this device's own
				// requests are not looped back to it.
				multicastSocket.setLoopbackMode(true);
				InetAddress serverAddress = InetAddress.getByName(getString(R.string.pockettv_discovery_address));
				Log.d("MULTICAST", "LOCAL IP  " + ip);

				for (int i = 0; i < 5; i++) {
					//Send request packet
					DatagramPacket packet = new DatagramPacket(buf, buf.length, serverAddress, SERVER_PORT);
					multicastSocket.send(packet);
					Thread.sleep(500L);
					byte[] receiveBuf = new byte[256];

					//Prepare receive packet
					packet = new DatagramPacket(receiveBuf, receiveBuf.length);

					//Receive response packet
					multicastSocket.receive(packet);

					Log.d("Received Packet", "Received Packet: " + new String(packet.getData()));

					String receivedPacketAddr = packet.getAddress().toString().substring(1);
					Log.d("RECEIVED", "packet ip address: "+ receivedPacketAddr);
					if (!receivedPacketAddr.equals(ip) && ipAddressList.contains(receivedPacketAddr) == false) {
						ipAddressList.add(receivedPacketAddr);
					} 
				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mConnect.setVisibility(View.INVISIBLE);
						mScanProgBar.setVisibility(View.INVISIBLE);

						try {
							// The nearby list shows dns.getDeviceDetails(), not ipAddressList; if
							// dns is not yet set, the exception is caught and the list is left as
							// it was.
							SimpleAdapter adapter=new SimpleAdapter(ShowDevicesActivity.this, dns.getDeviceDetails(), R.layout.nearby_devices_list_row, new String[] {"name", "ip"},
									new int[] {R.id.regTextView, R.id.deleteInfotextView });

							devicesList.setAdapter(adapter);

						} catch (Throwable t) {
							t.printStackTrace();
						}						

					}
				});

				multicastSocket.close();
			} catch (Exception e) {
				Log.e("UDP", "Client error", e); 
			}
		}
	}

	// Opens the TCP control socket to the selected device
	class ClientThread implements Runnable {	

		/**
		 * Reads targetIP and sets the static serverAddr and the socket field; on failure socket
		 * keeps its previous value and the caller finds out only when it calls getOutputStream.
		 */
		public void run() {
			try {

				serverAddr = InetAddress.getByName(targetIP);
				socket = new Socket(serverAddr, 4500);

			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}

	}

	/**
	 * Does no background work; it exists so that onPostExecute creates DNS on the UI thread after
	 * the scan has started.
	 */
	private class DnsMainRegTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void v) {
			dns = new DNS(ShowDevicesActivity.this);       

		}

		@Override
		protected Void doInBackground(Void... params) {

			return  null;
		}
	}

	/**
	 * Static, so these values are shared with other classes and outlive this activity; each new
	 * instance overwrites them.
	 */
	public static String ipForSTB;
	public static String remoteDevName;
	public static String remoteIP;
	public static boolean isRemoteConnected;
	/**
	 * Cleared in onCreate and set after playback of a box channel or movie has been started.
	 */
	public static boolean isSendingToSTB;
	public static String uuid;

	public static InetAddress serverAddr;

	private Handler handler;
	private ImageButton mHomeBtn;
	private ImageButton mTasksBtn;
	private ImageButton mBackBtn;
	private ImageButton mShowKeyboard;
	private TextView pocketTvNetworking;
	private TextView mConnect;
	private TextView mSetTopBoxes;
	private TextView mNearbyDevices;
	private TextView mRegPocketTVTxt;
	private ListView mChannelsListView;
	private ImageView mCloseActivity;
	private ImageView mIptvLogo;
	private TextView mInfoTextView;
	private SessionManager mSession;
	ListView devicesList;

	ArrayAdapter<String> devicesAdapter;
	private View drawerView;
	public String mStreamer;
	ConnectedDevicesDAO datasource;
	/**
	 * Address that ClientThread connects to, set by either device-selection path.
	 */
	private String targetIP = null;	
	private ArrayList<String> ipAddressList;
	private Socket socket;
	DNS dns;
	private ProgressBar mScanProgBar;
	String ip;
	/**
	 * Three states: null means no answer yet, true rented, false not rented.
	 */
	Boolean isAlreadyRent;
	private String urlPrefix = Config.getInstance().getUrlPrefix();
	/**
	 * Row key for ConnectedDevicesDAO.updateEntry, taken from the tapped row's "stbid".
	 */
	String stbId;
	private SQLiteHelper dbHelper;
	SearchDataSource moviesDataSource;
	/**
	 * Movie link without its last extension, placed after "/vod/smil:" and "/getStreamer/vod/".
	 */
	private String linkURL;
	String mTime;
	private CustomChannelsListAdapter channelsAdapter = null;
	private ChannelDataSource channelsDatasource;
	/**
	 * Channel cursor, replaced whenever the filter provider runs a new query.
	 */
	private Cursor mCursor;
	private Dialog deviceInfoDlg;
	private Dialog renameSTBDlg;
	private EditText mEditText;
	private String hostTargetIp;
	private DataInputStream in;
	/**
	 * Null until a connection succeeds; all TCP senders either check for null or catch the
	 * exception that null causes.
	 */
	private DataOutputStream out;
	private Button mSendStringToRemote;
	private ArrayAdapter myAdapter;

	private String nowPlaying;
	/**
	 * Kept so the set-top-boxes tab can restore the stored-box click handling.
	 */
	private OnItemClickListener boxClickListener;
}
