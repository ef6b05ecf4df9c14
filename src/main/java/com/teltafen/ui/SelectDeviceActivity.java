/*
 * Shows the devices the server returns for the stored user and moves on to loading data for one of
 * them. onCreate reads the server ip from the session, starts RequestDevicesAsyncTask and binds
 * deviceList to simpleAdapt. On a worker thread the task clears the connecteddevices table and
 * posts the stored session values. It inserts each returned type "1" device into the table and,
 * through the main thread, into deviceList, then saves registration, device and provider values to
 * the session. On success onPostExecute opens FillDBActivity with the "b" value; on failure it
 * shows the returned message.
 */
package com.teltafen.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.teltafen.database.SQLiteHelper;
import com.teltafen.tvepg.config.Config;
import com.teltafen.utils.SessionManager;
import com.teltafen.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields here are shared between onCreate, the click listeners and the background task; the task
 * writes deviceList, deviceUUID, httpResponse and resultJson, and the main thread reads them.
 */
public class SelectDeviceActivity extends Activity {

    private ProgressBar progressBar;
    private RelativeLayout relativeLayout;
    private ListView listView;
    private Button connectBtn;
    private TextView descriptionTextView;
    private SimpleAdapter simpleAdapt;
    private ArrayAdapter<String> arrayAdapter;
    /**
     * Backs simpleAdapt; each row map holds "device" (shown text) and "id" (the device uuid read
     * back on tap). Rows are appended only on the main thread, and the list starts empty, so
     * nothing shows until the task adds rows.
     */
    List<HashMap<String, String>> deviceList = new ArrayList<HashMap<String, String>>();
    /**
     * Written on the worker thread from the "b" field and read in onPostExecute, which AsyncTask
     * runs only after doInBackground has returned.
     */
    private String deviceUUID;
    /**
     * Read once in onCreate and placed between the URL prefix and the path, so a later change in
     * the session is not used until the activity is created again.
     */
    private String ip;

    ArrayList<String> devicesList;
    String pendingUuid;
    private SessionManager session;

    private HttpResponse httpResponse;
    private String resultJson;
    ProgressDialog progressDialog;
    private Handler handler;

    private SQLiteHelper dbHelper;

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("SelectDeviceActivity::onCreate");

        setContentView(R.layout.select_device_activity);
        dbHelper = SQLiteHelper.getInstance(getApplicationContext());
        devicesList = new ArrayList<String>();

        relativeLayout = (RelativeLayout) findViewById(R.id.relMain);
        listView = (ListView) findViewById(R.id.listView);

        progressBar = (ProgressBar) findViewById(R.id.progressBarThumb);
        listView.setTextFilterEnabled(true);
        descriptionTextView = (TextView) findViewById(R.id.description);
        session = new SessionManager(getApplicationContext());
        // Must be set before the task starts below, because postInitData builds its URL from ip.
        ip = session.getIpAddress();

        connectBtn = (Button) findViewById(R.id.connectBtn);
        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each navigation in this screen is guarded by isOnline, so with no active network
                // the user only gets a toast.
                if (isOnline()) {
                    System.out.println("connectBtn Clicked");
                    Intent intent = new Intent(SelectDeviceActivity.this, VideoController.class);
                    startActivity(intent);

                } else {
                    Toast.makeText(getApplicationContext(), "You are not connected to internet. ", Toast.LENGTH_LONG).show();
                }

            }
        });

        // The task starts before simpleAdapt exists, but its uses of simpleAdapt run on the main
        // thread, which is still busy in onCreate, so the adapter is assigned before any of them
        // can run.
        new RequestDevicesAsyncTask().execute();
        listView.setAdapter(null);
        // Only the "device" value of each row has a view to fill, the description text view; "id"
        // is not displayed and is read back on tap.
        simpleAdapt = new SimpleAdapter(this, deviceList,
                R.layout.listview_layout, new String[]{"device",
                ""}, new int[]{R.id.description,
                R.id.categoryTxtView});
        listView.setAdapter(simpleAdapt);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // getItem returns the row map at the tapped position, so kall is the uuid saved
                // for that device, for example the second listed type "1" device gives its own
                // uuid.
                String kall = (String) ((HashMap) simpleAdapt.getItem(position)).get("id");
                if (isOnline()) {
                    Intent intent = new Intent(SelectDeviceActivity.this, FillDBActivity.class);
                    intent.putExtra("uuid", kall);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "You are not connected to internet. ", Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * Returns false when there is no active network (getActiveNetworkInfo gives null) and true
     * while it is connected or still connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Requests the user's devices from the server, stores them in the
     * connecteddevices table and saves the registration values to the session.
     */
    private class RequestDevicesAsyncTask extends AsyncTask<Void, Integer, String> {
        String msg = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("RequestDevicesAsyncTask", "onPreExecute");
            // Shown on the main thread before the request starts; both branches of onPostExecute
            // hide it again.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("RequestDevicesAsyncTask", "onPostExecute " + result);
            // result is never null, because every path of postInitData returns a string literal:
            // "success" or one of the fixed error messages.
            if (result.equalsIgnoreCase("success")) {
                simpleAdapt.notifyDataSetChanged();
                // The row-adding runnables were posted to the main thread before the task
                // finished, so by now they have run and the list is redrawn with every saved
                // device.
                listView.setAdapter(simpleAdapt);
                listView.invalidateViews();
                progressBar.setVisibility(View.INVISIBLE);
                // A successful load opens FillDBActivity at once with the "b" value rather than a
                // tapped row, so the list is mostly seen when the user comes back to this screen.
                if(isOnline()) {
                    Intent intent = new Intent(SelectDeviceActivity.this, FillDBActivity.class);
                    intent.putExtra("uuid", deviceUUID);
                    startActivity(intent);
                }else {
                    Toast.makeText(getApplicationContext(),"You are not connected to internet. ", Toast.LENGTH_LONG).show();
                }

            } else {
                progressBar.setVisibility(View.INVISIBLE);
                // The error text replaces the description shown on screen as well as appearing in
                // a toast.
                descriptionTextView.setText(result);
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a worker thread; postInitData touches views only through runOnUiThread.
            return postInitData();
        }

        public String postInitData() {
            Log.d("RequestDevicesAsyncTask", "postInitData starting...");
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Emptying the table first means each run replaces the previous list; if the request
            // then fails, the table stays empty.
            db.execSQL("DELETE  FROM connecteddevices");

            // The three values are read from the session map under "d", "a" and "p" and sent back
            // under the same keys.
            HashMap<String, String> user = session.getUserDetails();
            String deviceKey = user.get("d");
            String aid = user.get("a");
            String pocketTVPin = user.get("p");

            Log.d("RequestDevicesAsyncTask", "Validate: "+deviceKey);
            JSONObject json = new JSONObject();
            HttpClient httpclient = Utilities.getNewHttpClient();
            // The URL is the configured prefix, then the ip from the session, then the fixed path;
            // the parameters travel in the form-encoded body, not after the "?".
            HttpPost httpPost = new HttpPost(Config.getInstance().getUrlPrefix() + ip + "/validate/log/?");
            Log.d("RequestDevicesAsyncTask", "Validate http "+Config.getInstance().getUrlPrefix() + ip + "/validate/log/?");
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("a", aid));
                nameValuePairs.add(new BasicNameValuePair("p", pocketTVPin));
                nameValuePairs.add(new BasicNameValuePair("d", deviceKey));
                nameValuePairs.add(new BasicNameValuePair("vd", "cdnanywhere"));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                httpResponse = httpclient.execute(httpPost);

                int statCode = httpResponse.getStatusLine().getStatusCode();
                // Only status 200 is parsed; any other code returns an error message with the
                // table already cleared.
                if (statCode == 200) {
                    Log.d("JSON", "JSON HTTP REQUEST Result -> " + statCode);
                    HttpEntity entity = httpResponse.getEntity();
                    if (entity != null) {
                        InputStream in = entity.getContent();
                        resultJson = Utilities.convertStreamToString(in);
                        Log.d("JSON", "JSON Result from Selected Device Activity -> "+ resultJson);
                        // A body that is not valid JSON is an error, and the stored
                        // registration stays as it was.
                        try {
                            json = new JSONObject(resultJson);
                        } catch (JSONException e3) {
                            e3.printStackTrace();
                            in.close();
                            return "Select Device Error, Please Try again";
                        }
                        // The stream is closed here on success, and inside the catch above when
                        // parsing fails.
                        in.close();

                        try {
                            // A "noreg" status clears the stored preferences and session
                            // registration, schedules MainTVActivity to open 100 ms later and then
                            // ends the whole process, so nothing after this block runs in that
                            // case.
                            if(json.optString("status").equals("noreg")){

                                SharedPreferences settings = getApplicationContext().getSharedPreferences("ipreferences", MODE_PRIVATE);
                                settings.edit().clear().commit();
                                session.createdDeleteRegistered("delete");
                                msg = "delete";

                                Intent mStartActivity = new Intent(getApplicationContext(), MainTVActivity.class);

                                int mPendingIntentId = 123456;
                                PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                                AlarmManager mgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                System.exit(0);
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }


                        JSONObject jsonObject = null;
                        try {
                            // Without "bs" jsonObject stays null, so no devices are listed, but
                            // the registration values further down are still saved.
                            if (json.has("bs") == false) {
                                System.out.println("No bs");
                            } else {
                                jsonObject = json.getJSONObject("bs");
                            }
                        } catch (JSONException e1) {
                            // A "bs" value that is not an object lists no devices; the
                            // registration values below are still read
                            e1.printStackTrace();
                        }
                        if (jsonObject != null) {
                            try {
                                HashMap<String, String> map = new HashMap<String, String>();
                                Iterator<?> keys = jsonObject.keys();
                                // count goes up for every key, including skipped types, so a
                                // fallback name reflects the entry's place among all entries; the
                                // third key without DESCRIPTION becomes "Device 3".
                                int count = 0;
                                while (keys.hasNext()) {
                                    count++;
                                    String key = (String) keys.next();
                                    // A missing ASSETID, STATUS, STBID, DEVICETYPE or uuid throws
                                    // JSONException out of the loop to the catch below, which
                                    // skips that entry and every later one while keeping rows
                                    // already inserted.
                                    JSONObject bs = jsonObject.getJSONObject(key);
                                    String assetid = bs.getString("ASSETID");
                                    String status = bs.getString("STATUS");
                                    String stbid = bs.getString("STBID");
                                    System.out.println("STBID: "+stbid);
                                    String description;
                                    try {
                                        description = bs.getString("DESCRIPTION");
                                    } catch (Throwable ex) {
                                        description = "Device " + count;
                                    }
                                    String devicetype = bs.getString("DEVICETYPE");
                                    String uuid = bs.getString("uuid");
                                    Log.d("DEVICE NAMES", "DESCRIPTION = " + description + " type = " + devicetype + " uuid = " + uuid);

                                    // Only devices of type 1 are saved
                                    if(devicetype.equals("1")) {
                                        // Each device is committed in its own transaction, so a
                                        // failure on one entry does not undo the devices saved
                                        // before it.
                                        db.beginTransaction();
                                        try {
                                            ContentValues deviceInfo = new ContentValues();
                                            deviceInfo.put("assetid", assetid);
                                            deviceInfo.put("status", status);
                                            deviceInfo.put("stbid", stbid);
                                            deviceInfo.put("description", description);
                                            deviceInfo.put("devicetype", devicetype);
                                            deviceInfo.put("uuid", uuid);
                                            db.insert("connecteddevices", null, deviceInfo);
                                            map = new HashMap<String, String>();
                                            map.put("device", description);
                                            map.put("id", uuid);
                                            // the list backs the adapter, so it changes on the UI thread
                                            final HashMap<String, String> row = map;
                                            // row is a final copy of map so the anonymous Runnable
                                            // can capture it.
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    deviceList.add(row);
                                                    simpleAdapt.notifyDataSetChanged();
                                                }
                                            });
                                            db.setTransactionSuccessful();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.e("Insert Connected Device", "Error", e);
                                        } finally {
                                            db.endTransaction();
                                        }
                                    }
                                }
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                            }
                        }
                        // optString gives an empty string when "b" is absent, so deviceUUID is
                        // then "" rather than null when passed to FillDBActivity.
                        String bUUID = json.optString("b");
                        Log.d("JSON", "bUUID -> " + bUUID);
                        deviceUUID = bUUID;
                        String sid = json.optString("sid");
                        Log.d("JSON", "sid -> " + sid);
                        String bid = json.optString("ass");
                        Log.d("JSON", "bid -> " + bid);

                        // su stays null when absent, unlike the other fields, which become empty
                        // strings through optString.
                        String su = null;
                        if(json.has("su")) {
                            su = json.optString("su");
                            Log.d("JSON", "su -> " + su);
                        }

                        String fname = json.optString("fname");
                        Log.d("JSON", "fname -> " + fname);
                        String lname = json.optString("lname");
                        Log.d("JSON", "lname -> " + lname);
                        String deviceKey1 = json.optString("dname");
                        Log.d("JSON", "dname -> " + deviceKey1);

                        // These are saved after the device loop and whether or not "bs" was
                        // present or valid.
                        session.createDeviceInfo(fname, lname, deviceKey1);
                        session.createPocketTvRegValues(sid, bid, su);

                        try {

                            // getJSONObject throws when "provider" is missing or not an object;
                            // the catch keeps the previously stored title and logo, and each of
                            // "t" and "lg" is saved only if present.
                            JSONObject jsonProvider = json.getJSONObject("provider");
                            if (jsonProvider.has("t")) {
                                String providerTitle = jsonProvider.getString("t");
                                session.setProviderTitle(providerTitle);
                            }
                            if (jsonProvider.has("lg")) {
                                String providerLogo  = jsonProvider.getString("lg");
                                session.setProviderLogo(providerLogo);
                                System.out.println("Select Device setting logo to :"+providerLogo);
                            }


                        } catch (Exception e4) {
                            e4.printStackTrace();
                        }
                    }
                } else {
                    Log.d("SELECT_DEVICE_ACTIV", "A problem occured while trying to download your Devices. -> " + statCode);
                    return "A problem occured while trying to download your Devices.";
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return "Network Error, Please Try again";
            } catch (IOException ex) {
                ex.printStackTrace();
                Log.d("SELECT_DEVICE_ACTIVITY", "Host Connect Exception "+ ex.getMessage());
                return "Network Connection Error, Please Try again";
            } catch (Exception e) {
                Log.d("SELECT_DEVICE_ACTIV", "Exception " + e.getMessage());
                return "Select Device Error, Please Try again";
            }
            // Reached for any status-200 response, even one that listed no devices.
            return "success";
        }
    }

    /**
     * Removes the app's cache directory with all its contents; any exception is swallowed, so the
     * caller gets no sign of failure.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) { }
    }

    /**
     * Deletes depth-first, because File.delete cannot remove a non-empty directory; for
     * cache/a/b.txt it deletes b.txt, then a, then cache. It stops and returns false at the first
     * child that cannot be deleted, and a plain file is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
}
