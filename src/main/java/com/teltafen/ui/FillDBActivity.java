/*
 * Refreshes the local SQLite cache of channels, programs, movies, categories and recordings from
 * the provider server at the session's IP, then opens VideoController. onCreate runs the
 * configuration task, blocking for up to 10 seconds, then either starts a full reload through
 * fillDatabaseTables or only checks the tables through checkForDBTablesIntegrity.
 * fillDatabaseTables starts one AsyncTask per table. Each task deletes its table and inserts rows
 * parsed from a JSON download. When the programs task succeeds without its reload flag, it calls
 * checkForDBTablesIntegrity, which opens VideoController if Channels and Programs both have rows
 * and otherwise fetches them again. The tasks share the static uuid, dbHelper, isTableDataOk and
 * the lazily built dialog.
 */
package com.teltafen.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltafen.database.SQLiteHelper;
import com.teltafen.fragments.ProgressInfoFragment;
import com.teltafen.tvepg.misc.CdnJSONParser;
import com.teltafen.tvepg.asynctasks.RetrieveConfigAsyncTask;
import com.teltafen.tvepg.config.Config;
import com.teltafen.utils.SessionManager;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the local database with channels and programs fetched from the
 * provider server and then starts the video controller.
 */
@SuppressLint("NewApi")
public class FillDBActivity extends FragmentActivity {
	/**
	 * Each endpoint is appended to HTTP and the session IP, so the channels URL is the URL prefix,
	 * then the IP, then /chans/mob; fillDatabaseTables and checkForDBTablesIntegrity build their
	 * URLs this way.
	 */
	public static final String CHANNELS_ENDPOINT = "/chans/mob";
	public static final String PROGRAMS_ENDPOINT = "/progs/mob";
	public static final String CATEGORIES_ENDPOINT = "/movies/categs/mob";
	public static final String MOVIES_ENDPOINT = "/movies/mob";
	public static final String RECORDINGS_ENDPOINT = "/npvr/get/";
	/**
	 * Sent as the epgDataUpdate extra of the broadcast that follows a successful programs load.
	 */
	private int EPG_UPDATE_SUCCESS = 0;
	private int EPG_UPDATE_FAIL = -1;

	/**
	 * Read once, when the class is loaded, from the same Config singleton that onCreate uses to
	 * set the provider URL.
	 */
	public static final String HTTP = Config.getInstance().getUrlPrefix();
	private TextView text;
	/**
	 * Every task's onPostExecute overwrites this flag, so after fillDatabaseTables it holds the
	 * result of whichever task finished last.
	 */
	private boolean isTableDataOk;
	private String ip;
	private SessionManager session;
	private SQLiteHelper dbHelper;
	/**
	 * Static so that the inner tasks and storeRecordings can read it as FillDBActivity.uuid; each
	 * new instance of the activity overwrites it in onCreate.
	 */
	private static String uuid;
	private ProgressInfoFragment progressFragment;
	private Config mConfiguration;
	private TextView msgView;
	private ProgressBar bar;
	private ProgressBar aProgressBar;
	/**
	 * Built on the first showProgressBar call and reused afterwards; hideProgressBar only
	 * dismisses it, so later calls show the same instance again.
	 */
	private Dialog main_dialog;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_db_ui);

		session = new SessionManager(getApplicationContext());
		ip = session.getIpAddress();

		// Receive data from parent activity
		Bundle extras = (Bundle) getIntent().getExtras();
		// The launching intent must carry the uuid extra, because every download passes it to
		// CdnJSONParser together with the URL.
		uuid = extras.getString("uuid");

		System.out.println("RetrieveChannelsAsyncTask IP: " + ip);

		// Load configuration
		mConfiguration = Config.getInstance();

		// Set before the config task starts, so the task receives a Config that already points at
		// the prefix plus this session's IP.
		mConfiguration.setProviderServerURL(Config.getInstance()
				.getUrlPrefix() + ip);

		progressFragment = ProgressInfoFragment.newInstance("");
		try {
			// retrieve various configuration data from ProviderServer.
			RetrieveConfigAsyncTask configAsyncTask = new RetrieveConfigAsyncTask(
					mConfiguration, progressFragment, this.uuid,
					FillDBActivity.this, ip, getApplication());
			// get waits on the main thread for up to 10 seconds; a timeout or any failure is
			// caught below and onCreate goes on with whatever the config holds, while the task
			// itself keeps running after a timeout.
			configAsyncTask.execute();
			configAsyncTask.get(10000, TimeUnit.MILLISECONDS);

			System.out.println("RetrieveConfigAsyncTask finished...");
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		// Fetched here so that checkForDBTablesIntegrity and the tasks normally find it set; each
		// of them still fetches it again if it is null.
		dbHelper = SQLiteHelper.getInstance(getApplicationContext());
		bar = ((ProgressBar) findViewById(R.id.progressBarThumb));
		bar.setVisibility(View.VISIBLE);

		msgView = (TextView) findViewById(R.id.unregisteredTextView);
		msgView.setVisibility(View.VISIBLE);

		long currentTime = System.currentTimeMillis();

		SharedPreferences sharedPrefs = getSharedPreferences("ipreferences",
				Context.MODE_PRIVATE);

		// The default of true makes a missing key count as a first run.
		boolean firstTimeRun = sharedPrefs.getBoolean("firstrun", true);

		System.out.println("Is this the first Run? " + firstTimeRun);

		// Check if application is run for the first time
		if (firstTimeRun) {
			Log.d("FILL_DB",
					"This is the first time application is run. Fetching data.");
			fillDatabaseTables();
			// The timestamp is stored when the fetch starts and not when the tasks succeed, so the
			// next launch measures the interval from this moment even if downloads failed.
			session.saveLastDBEntryTime(Long.toString(currentTime));
		} else {
			// Application has run before. Get last DB update time and compare with user defined time in-between updates;
			long lastEntryTime = Long.valueOf(session.getLastDBEntryTime());
			// The resource must hold a decimal integer of milliseconds; a non-numeric value throws
			// NumberFormatException here, outside any try, and an int caps the interval at about
			// 24.8 days.
			Integer timeBetweenEpgUpdates = new Integer(getString(R.string.epg_reload_interval));

			System.out.println("** Interval: "+timeBetweenEpgUpdates);

			// Logs whole hours modulo 24: an interval of 7200000 ms logs 2, and 90000000 ms (25 h)
			// logs 1.
			Log.d("FILL_DB","Checking for last DB update. Interval: "+ ((timeBetweenEpgUpdates / (60 * 60 * 1000)) % 24));

			// With lastEntryTime 1000 and an interval of 5000, a currentTime of 6000 or more
			// reloads everything, while 5999 only runs the table check.
			if ((currentTime - lastEntryTime) >= timeBetweenEpgUpdates) {
				Log.d("FILL_DB",
						"Time between updates is more than 48 hours. Fetching data.");
				fillDatabaseTables();
				session.saveLastDBEntryTime(Long.toString(currentTime));
			} else {
				Log.d("FILL_DB","No need to fetch data.");
				// Data is recent enough; only check that the tables are filled
				checkForDBTablesIntegrity();
			}
		}
		// commit writes synchronously, so both branches leave firstrun false and every later
		// launch takes the interval path.
		sharedPrefs.edit().putBoolean("firstrun", false).commit();
	}

	/**
	 * The dialog is not cancelable by back or outside touches, so it stays until hideProgressBar
	 * or a task dismisses it; every exception is logged and ignored.
	 */
	private void showProgressBar() {
		try {
			if (main_dialog == null) {
				LayoutInflater aInflater = LayoutInflater.from(this);
				View mainView = aInflater.inflate(R.layout.progress_bar, null);
				main_dialog = new Dialog(this);
				main_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				main_dialog.setContentView(mainView);
				aProgressBar = ((ProgressBar) mainView
						.findViewById(R.id.videoProgressBar));
				main_dialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(
								android.graphics.Color.TRANSPARENT));
				main_dialog.setCancelable(false);
				main_dialog.setCanceledOnTouchOutside(false);
			}
			if (!main_dialog.isShowing())
				main_dialog.show();
		} catch (Exception e) {
			Log.e("hideProgressBar", "Error", e);
		}
	}

	/**
	 * Safe to call before the dialog exists, or while it is hidden, because both cases are
	 * checked.
	 */
	private void hideProgressBar() {
		try {
			if (main_dialog != null) {
				if (main_dialog.isShowing())
					main_dialog.dismiss();
			}
		} catch (Exception e) {
			Log.e("hideProgressBar", "Error", e);
		}
	}

	/**
	 * Starts all five downloads at once without waiting; on API 11 and above each runs on the
	 * thread pool, so they run in parallel against the same database. Navigation to
	 * VideoController happens later, from the programs task's onPostExecute.
	 */
	private void fillDatabaseTables() {
		try {
			isTableDataOk = false;

			System.out.println("fillDatabaseTables...");
			// Below API 11 only the channels and programs tasks fall back to plain execute.
			if (Build.VERSION.SDK_INT >= 11) {
				new RetrieveChannelsAsyncTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[] { HTTP
								+ this.ip + CHANNELS_ENDPOINT });
			} else {
				new RetrieveChannelsAsyncTask()
						.execute(new String[] { HTTP + this.ip
								+ CHANNELS_ENDPOINT });
			}
			if (Build.VERSION.SDK_INT >= 11) {
				new RetrieveProgramsAsyncTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[] { HTTP
								+ this.ip + PROGRAMS_ENDPOINT });
			} else {
				new RetrieveProgramsAsyncTask().execute(new String[] { HTTP
						+ this.ip + PROGRAMS_ENDPOINT });
			}
			// Movies, categories and recordings are started with executeOnExecutor in every case.
			new RetrieveMoviesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HTTP + this.ip + MOVIES_ENDPOINT);
			new RetrieveCategoriesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HTTP + this.ip + CATEGORIES_ENDPOINT);
			new RetrieveRecordingsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HTTP + this.ip + RECORDINGS_ENDPOINT);

		} catch (Exception exc) {
			Log.e("hideProgressBar", "Error", exc);
		}
	}

	/**
	 * Checks whether device is still connected to the internet
	 * 
	 * @return true - if device is connected to the internet, false if it has
	 *         lost connection
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			// we have connection
			return true;
		}

		return false;
	}

	/**
	 * Runs on the main thread. It opens VideoController when Channels and Programs both hold rows.
	 * Otherwise it downloads both again, waits for the programs task and then opens
	 * VideoController whatever the outcome. It is reached from onCreate, from the programs task's
	 * onPostExecute and from the Retry button.
	 */
	public void checkForDBTablesIntegrity() {
		try {
			// Check for DB Tables integrity
			if (dbHelper == null)
				dbHelper = SQLiteHelper.getInstance(getApplicationContext());
			dbHelper = SQLiteHelper.getInstance(getApplicationContext());

			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String countQuery = "SELECT * FROM Channels";

			// Row counts come from getCount on a full SELECT *, which reads every row rather than
			// using COUNT(*).
			Cursor cursor = db.rawQuery(countQuery, null);

			Log.d("DBINTEGRITY", "Channels Rows -> " + cursor.getCount());

			countQuery = "SELECT * FROM Programs";
			cursor = db.rawQuery(countQuery, null);

			Log.d("DBINTEGRITY", "Programs Rows -> " + cursor.getCount());

			countQuery = "SELECT * FROM Channels";
			cursor = db.rawQuery(countQuery, null);

			int channels = cursor.getCount();

			countQuery = "SELECT * FROM Programs";
			Cursor programsCursor = db.rawQuery(countQuery, null);

			int programs = programsCursor.getCount();

			Log.d("DBINTEGRITY", "Programs Rows 2-> " + programs);

			// Both counts must be non-zero; for example, 40 channels with 0 programs takes the
			// re-fetch branch below.
			if (programs != 0 && channels != 0) {

				// Programs found here. No need to start fetch operations.

				if (programs > 0 && channels > 0) {

					bar.setVisibility(View.GONE);
					msgView.setVisibility(View.GONE);

					System.out
							.println("FillDBActivity-->Got Programs Allready. Videocontroller start");
					// VideoController receives the same uuid, and this activity is not finished,
					// so it stays in the back stack.
					Intent videoIntent = new Intent(FillDBActivity.this,
							VideoController.class);
					videoIntent.putExtra("uuid", uuid);
					bar.setVisibility(View.INVISIBLE);
					startActivity(videoIntent);

				} else {

					// No channels or programs found. Let the user exit or retry.
					try {
						AlertDialog.Builder adb = new AlertDialog.Builder(
								FillDBActivity.this);
						adb.setTitle("cdn|anywhere");
						adb.setMessage("cdn|anywhere is facing problems while fetching data. Click OK to exit or Retry to let application try to fetch data again.");
						// OK finishes this activity.
						adb.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										FillDBActivity.this.finish();
									}
								});
						// Retry runs the whole check again on the main thread.
						adb.setNegativeButton("Retry",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										checkForDBTablesIntegrity();
									}
								});
						adb.show();
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}

			} else {

				// No programs found. Re-Run fetch operation.
				Log.d("DBINTEGRITY", "Re-Fetching Channels... ");

				// The channels reload is started but not waited for, so it may still be writing
				// when VideoController starts.
				if (Build.VERSION.SDK_INT >= 11) {
					new RetrieveChannelsAsyncTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new String[] { HTTP
									+ this.ip + CHANNELS_ENDPOINT });
				} else {
					new RetrieveChannelsAsyncTask()
							.execute(new String[] { HTTP + this.ip
									+ CHANNELS_ENDPOINT });
				}

				// This task gets the "true" flag, so its onPostExecute shows a toast instead of
				// calling this method again, which keeps the check from looping.
				RetrieveProgramsAsyncTask tasks = new RetrieveProgramsAsyncTask();

				Log.d("DBINTEGRITY", "Re-Fetching Programs... ");

				showProgressBar();
				try {
					// Wait for the programs to be fetched before continuing
					if (Build.VERSION.SDK_INT >= 11) {
						tasks.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
										HTTP + this.ip + PROGRAMS_ENDPOINT,
										"true" });
						// get() blocks the calling thread until the programs task finishes, for
						// at most 15 seconds as below API 11. That task's onPostExecute is only
						// delivered after this method returns, so isTableDataOk is not yet
						// updated here.
						tasks.get(15000, TimeUnit.MILLISECONDS);
						hideProgressBar();
						System.out.println("Re-Fetching Programs Done");
					} else {
						tasks.execute((new String[] { HTTP + this.ip
								+ PROGRAMS_ENDPOINT, "true" }));
						tasks.get(15000, TimeUnit.MILLISECONDS);
						System.out.println("Re-Fetching Programs Done");
						hideProgressBar();
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}

				// Reached after the wait ends, after a timeout, or after a caught error;
				// VideoController starts in all three cases.
				bar.setVisibility(View.GONE);
				msgView.setVisibility(View.GONE);

				Intent videoIntent = new Intent(FillDBActivity.this,
						VideoController.class);
				videoIntent.putExtra("uuid", uuid);
				bar.setVisibility(View.INVISIBLE);
				startActivity(videoIntent);

			}

			cursor.close();
			programsCursor.close();
			cursor = null;

		} catch (Exception exc) {
			exc.printStackTrace();
		}

	}

	/**
	 * Async Task to access the web
	 */
	private class RetrieveProgramsAsyncTask extends
			AsyncTask<String, Integer, Boolean> {
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes values set in
		 * doInBackground visible to onPostExecute.
		 */
		boolean reloadPrograms = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bar.setVisibility(View.VISIBLE);
			// Dismisses any shared loading dialog; only the small progress bar in the layout stays
			// visible.
			hideProgressBar();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			if (dbHelper == null)
				dbHelper = SQLiteHelper.getInstance(getApplicationContext());

			SQLiteDatabase db = dbHelper.getWritableDatabase();

			// The delete is committed in its own transaction before the download, so if the
			// download or the inserts fail, the programs table is left empty.
			db.beginTransaction();

			try {
				db.execSQL("DELETE FROM programs");
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("PROGRAMS ASYNCTASK", "Delete from DB Error", e);

			} finally {
				db.endTransaction();
			}

			// An optional second parameter of "true", in any case, marks a reload started from
			// checkForDBTablesIntegrity.
			if (params.length > 1) {
				String rParam = params[1];

				if (rParam != null && rParam.equalsIgnoreCase("true")) {
					reloadPrograms = true;
					System.out.println("Async Programs from Re-load...");
				}
			}

			CdnJSONParser parser = new CdnJSONParser(getBaseContext());

			JSONArray json = parser.getJSONArrayFromUrl(params[0],
					FillDBActivity.uuid);

			// Reopens the database if it was closed while the download was running.
			if (db != null) {
				if (!db.isOpen())
					db = dbHelper.getWritableDatabase();
			}

			db.beginTransaction();

			try {
				if (json != null) {

					for (int idx = 0; idx < json.length(); idx++) {

						// A non-object element yields null, and the getString call below then
						// throws NullPointerException, which only the outer catch handles, so the
						// whole batch is rolled back.
						JSONObject stromaJSONObject = json.optJSONObject(idx);
						String chan = "";
						try {
							chan = stromaJSONObject.getString("chan");
						} catch (JSONException e2) {
							e2.printStackTrace();
							chan = "No Details";
						}
						String cat = "";
						try {
							cat = stromaJSONObject.getString("cat");
						} catch (JSONException e2) {
							e2.printStackTrace();
							cat = "No Details";
						}
						String descr = "";
						try {
							descr = stromaJSONObject.getString("descr");
						} catch (JSONException e2) {
							e2.printStackTrace();
							descr = "No Details";
						}
						// Missing keys get a fallback instead of failing the row: "No Details" for
						// most columns, and "-1" for npg and epgid.
						String npg = "";
						try {
							npg = stromaJSONObject.getString("npg");
							System.out.println("Data Service NPG: " + npg);

							// A JSON null arrives from getString as the text "null", which is
							// stored as "-1" like a missing key.
							if (npg == null || npg.equalsIgnoreCase("null")) {
								Log.i("RetrievePrograms Async",
										" NPG: is null, setting to -1");
								npg = "-1";
							} else {
								npg = stromaJSONObject.getString("npg");
							}
						} catch (JSONException e2) {
							e2.printStackTrace();
							npg = "-1";
						}
						String pgid = "";
						try {
							pgid = stromaJSONObject.getString("pgid");
						} catch (JSONException e2) {
							e2.printStackTrace();
							pgid = "No Details";
						}
						String seriesid = "";
						try {
							seriesid = stromaJSONObject.getString("seriesid");
						} catch (JSONException e2) {
							e2.printStackTrace();
							seriesid = "No Details";
						}
						String pid = "";
						try {
							pid = stromaJSONObject.getString("pid");
						} catch (JSONException e2) {
							e2.printStackTrace();
							pid = "No Details";
						}
						String epNo = "";
						try {
							epNo = stromaJSONObject.getString("epNo");
						} catch (JSONException e2) {
							e2.printStackTrace();
							epNo = "No Details";
						}
						String title = "";
						try {
							title = stromaJSONObject.getString("title");
						} catch (JSONException e2) {
							e2.printStackTrace();
							title = "No Details";
						}
						String pg = "";
						try {
							pg = stromaJSONObject.getString("pg");
						} catch (JSONException e2) {
							e2.printStackTrace();
							pg = "No Details";
						}
						String start = "";
						try {
							start = stromaJSONObject.getString("start");
						} catch (JSONException e2) {
							e2.printStackTrace();
							start = "No Details";
						}
						String ptyp = "";
						try {
							ptyp = stromaJSONObject.getString("ptyp");
						} catch (JSONException e2) {
							e2.printStackTrace();
							ptyp = "No Details";
						}
						String fr = "";
						try {
							fr = stromaJSONObject.getString("fr");
						} catch (JSONException e2) {
							e2.printStackTrace();
							fr = "No Details";
						}
						String epgid = "";
						try {
							epgid = stromaJSONObject.getString("epgid");
						} catch (JSONException e2) {
							e2.printStackTrace();
							epgid = "-1";
						}
						String end = "";
						try {
							end = stromaJSONObject.getString("end");
						} catch (JSONException e2) {
							e2.printStackTrace();
							end = "No Details";
						}

						ContentValues values_temp = new ContentValues();

						values_temp.put("chan", chan);
						values_temp.put("cat", cat);
						values_temp.put("pgid", pgid);
						values_temp.put("npg", npg);
						values_temp.put("seriesid", seriesid);
						values_temp.put("pid", pid);
						values_temp.put("epNo", epNo);
						values_temp.put("title", title);
						values_temp.put("pg", pg);
						values_temp.put("start", start);
						values_temp.put("ptyp", ptyp);
						values_temp.put("fr", fr);
						values_temp.put("descr", descr);
						values_temp.put("epgid", epgid);
						values_temp.put("end", end);

						// insert returns -1 on failure, and any value up to 0 throws, which rolls
						// back every row: if the 57th of 100 inserts fails, none are kept.
						long rCode = db.insert("programs", null, values_temp);

						if (rCode <= 0) {
							throw new SQLException(
									"Failed to insert row into table "
											+ "PROGRAMS");
						}

					}

					// This is a MUST. Only after a successful transaction has been
					// set are the updates made in the transaction committed.
					db.setTransactionSuccessful();
					// Returning inside try still runs the finally block, which commits because the
					// transaction was marked successful.
					return true;
				}

			} catch (Exception e) {
				e.printStackTrace();
				Log.e("PROGRAMS ASYNCTASK", "Error", e);
			} finally {
				if (db != null) {
					db.endTransaction();
				}
			}

			// Reached when the download gave no array or an insert failed; in both cases no
			// program rows are kept.
			return false;

		}

		@Override
		protected void onPostExecute(final Boolean success) {

			try {

				System.out.println("RetrieveProgramsAsyncTask: onPostExecute: "
						+ success + " reloadPrograms: " + reloadPrograms);

				if (success) {
					// Success means every row was committed.
					isTableDataOk = true;

					// Only a normal load goes on to the table check, which opens VideoController;
					// a reload from that check only reports with a toast.
					if (!reloadPrograms) {

						// Check for DB Tables integrity
						checkForDBTablesIntegrity();

					} else {
						Toast.makeText(getBaseContext(),
								"Programs Reloaded...", Toast.LENGTH_LONG)
								.show();
					}

					System.out
							.println("RetrieveProgramsAsyncTask: Broadcast to Video activity");

					// Update UI if activity exists
					Intent intentProgUpdate = new Intent("VideoController");
					intentProgUpdate.putExtra("epgDataUpdate",
							EPG_UPDATE_SUCCESS);
					sendBroadcast(intentProgUpdate);

				} else {
					isTableDataOk = false;

					Toast.makeText(getBaseContext(),
							"ERROR RECEIVING Programs!", Toast.LENGTH_LONG)
							.show();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Async Task to access the web
	 */
	private class RetrieveChannelsAsyncTask extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bar.setVisibility(View.VISIBLE);
			// Shows the shared non-cancelable dialog, which this task's onPostExecute dismisses
			// again; main_dialog is non-null afterwards unless building it threw.
			showProgressBar();
			System.out.println("PreExec: " + bar.isShown() + " - "
					+ main_dialog.isShowing());
		}

		@Override
		protected Boolean doInBackground(String... params) {

			System.out.println("DBActivity: RetrieveChannelsAsyncTask starting ");

			if (dbHelper == null)
				dbHelper = SQLiteHelper.getInstance(getApplicationContext());

			SQLiteDatabase db = dbHelper.getWritableDatabase();

			db.beginTransaction();

			try {
				// As with programs, the delete is committed before the download starts, so a
				// failed download leaves the channels table empty.
				db.execSQL("DELETE  FROM channels");
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("PROGRAMS ASYNCTASK", "Delete from DB Error", e);

			} finally {
				db.endTransaction();
			}

			CdnJSONParser parser = new CdnJSONParser(getBaseContext());

			JSONArray json = parser.getJSONArrayFromUrl(params[0],
					FillDBActivity.uuid);

			db.beginTransaction();

			try {

				if (json != null) {

					for (int idx = 0; idx < json.length(); idx++) {

						JSONObject stromaJSONObject = json.optJSONObject(idx);

						final ContentValues values = new ContentValues();

						// optString gives "" for a missing key, so a channel object is never
						// skipped for lacking a field.
						String id = stromaJSONObject.optString("id");
						String sid = stromaJSONObject.optString("sid");
						String pgid = stromaJSONObject.optString("pgid");
						String streamer = stromaJSONObject.optString("streamer");
						String menc = stromaJSONObject.optString("menc");
						String name = stromaJSONObject.optString("name");
						String pid = stromaJSONObject.optString("pid");
						String url = stromaJSONObject.optString("url");
						String enc = stromaJSONObject.optString("enc");

						values.put("id", id);
						values.put("sid", sid);
						values.put("pgid", pgid);
						values.put("streamer", streamer);
						values.put("menc", menc);
						values.put("name", name);
						values.put("pid", pid);
						values.put("url", url);
						values.put("enc", enc);

						// The insert result is not checked, so a rejected row is dropped quietly
						// while the others are kept.
						db.insert("channels", null, values);

					}

					// This is a MUST. Only after a successful transaction has
					// been set are the updates made above committed.
					db.setTransactionSuccessful();
				}

			} catch (Exception e) {
				e.printStackTrace();
				Log.e("CHANNELS ASYNCTASK", "Error", e);
			} finally {
				if (db != null) {
					db.endTransaction();
				}
			}

			// The result only says that an array arrived; if an insert loop exception rolled the
			// batch back, this still returns true while the table stays empty.
			return json != null;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			// Runs on both outcomes, so the dialog opened in onPreExecute is dismissed either way.
			hideProgressBar();

			if (success) {
				isTableDataOk = true;

				System.out
						.println("RetrieveChannelsAsyncTask onPostExecute Channel");
			} else {
				isTableDataOk = false;

				Toast.makeText(getBaseContext(),
						"ERROR WHILE RECEIVING CHANNELS!", Toast.LENGTH_LONG)
						.show();
			}
		}

	}

	/**
	 * Async Task to access the web
	 */
	private class RetrieveMoviesAsyncTask extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bar.setVisibility(View.VISIBLE);

		}

		@Override
		protected Boolean doInBackground(String... params) {

			if (dbHelper == null)
				dbHelper = SQLiteHelper.getInstance(getApplicationContext());

			SQLiteDatabase db = dbHelper.getWritableDatabase();

			db.beginTransaction();

			try {
				// Committed before the download, so a null response leaves the movies table empty.
				db.execSQL("DELETE FROM movies");
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("PROGRAMS ASYNCTASK", "Delete from DB Error", e);

			} finally {
				db.endTransaction();
			}

			CdnJSONParser parser = new CdnJSONParser(getBaseContext());

			JSONArray json = parser.getJSONArrayFromUrl(params[0],
					FillDBActivity.uuid);

			// Returning before beginTransaction leaves no transaction open.
			if (json == null) {
				return false;
			}

			db.beginTransaction();

			try {
				// optString gives "" for every missing field; the JSON key "new" is stored in the
				// column "new".
				for (int idx = 0; idx < json.length(); idx++) {

					JSONObject stromaJSONObject = json.optJSONObject(idx);

					String id = stromaJSONObject.optString("id");
					String genre = stromaJSONObject.optString("genre");
					String streamer = stromaJSONObject.optString("streamer");
					String npg = stromaJSONObject.optString("npg");
					String link = stromaJSONObject.optString("link");
					String ipg = stromaJSONObject.optString("ipg");
					String categ = stromaJSONObject.optString("categ");
					String plot = stromaJSONObject.optString("plot");
					String title = stromaJSONObject.optString("title");
					String pID = stromaJSONObject.optString("pID");
					String mcat = stromaJSONObject.optString("mcat");
					String rent = stromaJSONObject.optString("rent");
					String actors = stromaJSONObject.optString("actors");
					String reselling = stromaJSONObject.optString("reselling");
					String sid = stromaJSONObject.optString("sid");
					String spid = stromaJSONObject.optString("spid");
					String spidalt = stromaJSONObject.optString("spidalt");
					String coin = stromaJSONObject.optString("coin");
					String ix = stromaJSONObject.optString("ix");
					String trlurl = stromaJSONObject.optString("trlurl");
					String cost = stromaJSONObject.optString("cost");
					String lst = stromaJSONObject.optString("lst");
					String newm = stromaJSONObject.optString("new");
					String pg = stromaJSONObject.optString("pg");
					String dur = stromaJSONObject.optString("dur");
					String yr = stromaJSONObject.optString("yr");
					String directors = stromaJSONObject.optString("directors");
					String thumb = stromaJSONObject.optString("thumb");

					final ContentValues values = new ContentValues();

					values.put("id", id);
					values.put("genre", genre);
					values.put("streamer", streamer);
					values.put("npg", npg);
					values.put("link", link);
					values.put("ipg", ipg);
					values.put("categ", categ);
					values.put("plot", plot);
					values.put("title", title);
					values.put("pID", pID);
					values.put("mcat", mcat);
					values.put("rent", rent);
					values.put("actors", actors);
					values.put("reselling", reselling);
					values.put("sid", sid);
					values.put("spid", spid);
					values.put("spidalt", spidalt);
					values.put("coin", coin);
					values.put("ix", ix);
					values.put("trlurl", trlurl);
					values.put("cost", cost);
					values.put("lst", lst);
					values.put("new", newm);
					values.put("pg", pg);
					values.put("dur", dur);
					values.put("yr", yr);
					values.put("directors", directors);
					values.put("thumb", thumb);

					db.insert("movies", null, values);

				}

				// This is a MUST. Only after a successful transaction has
				// been set are the updates made above committed.
				db.setTransactionSuccessful();

			} catch (Throwable e) {
				e.printStackTrace();
				Log.e("MOVIES ASYNCTASK", "Error", e);
			} finally {
				db.endTransaction();
			}

			// True whenever an array arrived, even if an error in the loop rolled the inserts
			// back.
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (success) {
				isTableDataOk = true;
			} else {
				isTableDataOk = false;
				Toast.makeText(getBaseContext(), "ERROR RECEIVING Movies!",
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Async Task to access the web
	 */
	private class RetrieveCategoriesAsyncTask extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			if (dbHelper == null)
				dbHelper = SQLiteHelper.getInstance(getApplicationContext());

			SQLiteDatabase db = dbHelper.getWritableDatabase();

			db.beginTransaction();

			try {
				db.execSQL("DELETE FROM categories");
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("PROGRAMS ASYNCTASK", "Delete from DB Error", e);

			} finally {
				db.endTransaction();
			}

			CdnJSONParser parser = new CdnJSONParser(getBaseContext());

			// Categories come as one JSON object, unlike the arrays the other tasks read.
			final JSONObject json = parser.getJSONFromUrl(params[0],
					FillDBActivity.uuid);

			if (json == null) {
				return false;
			}

			db.beginTransaction();

			try {

				// Entries sit under "vodCat", keyed by arbitrary names whose values hold id, desc
				// and parent; without it the task returns false and the finally block ends the
				// transaction without committing.
				final JSONObject jsonObject = json.optJSONObject("vodCat");
				if (jsonObject == null) {
					return false;
				}

				for (final Iterator<String> keys = jsonObject.keys(); keys.hasNext();) {

					final String key = (String) keys.next();
					try {
						Object obj = jsonObject.get(key);

						// A value that is not a JSONObject throws ClassCastException, which the
						// inner catch handles by skipping only that key.
						String id = ((JSONObject) obj).optString("id");
						String desc = ((JSONObject) obj).optString("desc");
						String parent = ((JSONObject) obj).optString("parent");

						final ContentValues values = new ContentValues();

						values.put("id", id);
						values.put("desc", desc);
						values.put("parent", parent);

						db.insert("categories", null, values);

					} catch (Throwable localThrowable) {
						localThrowable.printStackTrace();
					}

				}

				// This is a MUST. Only after a successful transaction has
				// been set are the updates made above committed.
				db.setTransactionSuccessful();

			} catch (Exception e) {

				e.printStackTrace();
				Log.e("CATEGORIES ASYNCTASK", "Error", e);
			} finally {
				if (db != null) {
					db.endTransaction();
				}
			}

			// True whenever the download and the "vodCat" lookup succeeded, even if single keys
			// were skipped.
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (success) {
				isTableDataOk = true;
			} else {
				isTableDataOk = false;

				Toast.makeText(getBaseContext(), "ERROR FETCHING Categories!",
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Async Task to access the web
	 */
	private class RetrieveRecordingsAsyncTask extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			bar.setVisibility(View.VISIBLE);

		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Delegates to the static storeRecordings, passing the activity's base context and the
			// shared uuid.
			return storeRecordings(getBaseContext(), params[0], FillDBActivity.uuid);
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// The boolean result is appended to the message text, e.g. "Recordings Received!true".
			Toast.makeText(FillDBActivity.this.getBaseContext(),
					"Recordings Received!" + success, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Downloads the account's recordings and stores them in place of those in the recordings
	 * table, for the sync and for RecordingsActivity. When none come, the table stays as it was.
	 */
	static boolean storeRecordings(Context context, String url, String uuid) {
		// Being static, it gets the helper from the given context instead of the activity's
		// dbHelper, so it can run without an activity.
		SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();

		String _id = "";
		String prodid = "";
		String title = "";
		String descr = "";
		String start = "";
		String end = "";
		String file = "";

		// Unlike the other tasks, the delete and the inserts share one transaction, so a failed
		// download or error leaves the old recordings in place.
		db.beginTransaction();

		try {

			CdnJSONParser parser = new CdnJSONParser(context);

			JSONArray json = parser.getJSONArrayFromUrl(url, uuid);

			if (json != null) {
				Log.d("RetrieveRecordingsAsyncTask", json.toString());
				// Delete All existing data from database before pushing new ones
				db.execSQL("DELETE  FROM recordings");

				for (int idx = 0; idx < json.length(); idx++) {
					JSONObject stromaJSONObject = json.optJSONObject(idx);

					_id = stromaJSONObject.optString("_id");
					prodid = stromaJSONObject.optString("prodid");
					title = stromaJSONObject.optString("title");
					descr = stromaJSONObject.optString("descr");
					start = stromaJSONObject.optString("start");
					end = stromaJSONObject.optString("end");
					file = stromaJSONObject.optString("file");

					final ContentValues values = new ContentValues();

					values.put("_id", _id);
					values.put("prodid", prodid);
					values.put("title", title);
					values.put("descr", descr);
					values.put("start", start);
					values.put("end", end);
					values.put("file", file);

					db.insert("recordings", null, values);
				}

				// Rows are committed only when the array was non-null.
				db.setTransactionSuccessful();
				// The finally block still runs and commits, because the transaction was marked
				// successful first.
				return true;

			} else {
				Log.d("RetrieveRecordingsAsyncTask", "Json is Null");
			}

		} catch (Throwable localThrowable) {
			localThrowable.printStackTrace();
			Log.e("RECORDINGS ASYNCTASK", "Error", localThrowable);
		} finally {
			db.endTransaction();
		}

		// False covers both a null download and a caught error; in both cases the transaction ends
		// without commit.
		return false;
	}
}
