/*
 * Decides at launch, from what SessionManager has stored, whether the device still has to be
 * registered with the provider server or can go straight on to SelectDeviceActivity. onCreate
 * first reconciles the stored URL prefix and server address with the app resources, then builds
 * either the registration form or the login screen. Registration runs as a chain of AsyncTasks,
 * each started from the result of the one before: verifyRegistartionAsyncTAsk, RegisterDevice,
 * ActivateDeviceAsyncTask, then ValidateAsyncTask. These tasks hand data to one another through
 * shared fields such as provider, userName, contractId, host, port, loginName, loginPassword and
 * the status strings. A successful validate writes the login session and UI values, so later
 * launches take the registered branch.
 */
package com.teltafen.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.teltafen.controller.DNSRegistration;
import com.teltafen.controller.Device;
import com.teltafen.controller.Icontroller;
import com.teltafen.model.RegisteredDevices;
import com.teltafen.tvepg.config.Config;
import com.teltafen.utils.SessionManager;
import com.teltafen.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainTVActivity extends Activity implements Icontroller {

    private static final String LOG_TAG = "MainTVActivity";
    private static final String TAG = "WifiDirectServiceDemo";

    private TextView searchPocketTVButton;
    private WifiP2pDnsSdServiceRequest mServiceRequest;

    /**
     * Created by DnsRegTask, and only when the device was online at start-up. The Continue handler
     * stops it before leaving this screen, and it stays null when no registration was started,
     * which is why that handler checks for null first.
     */
    DNSRegistration dns;
    private TextView loadBtn;

    private String userName;
    private EditText mUserName;

    private String provider;
    private EditText providerEditTxt;
    private EditText contractIdEditText;
    private EditText deviceNameEditText;
    private EditText mPassword;
    private String contractId;
    private String device;
    /**
     * Credentials for the validate request. They are filled from the launch URI's a and p query
     * parameters or from the activation reply, and ValidateAsyncTask reads them, so both must be
     * set before initProcess runs.
     */
    private String loginName = "";
    private String loginPassword = "";
    private String imageurl;
    private Spinner mySpinner;
    /**
     * Created while the framework constructs the activity on the main thread, so the handler is
     * bound to the main Looper. Background code posts its toasts and dialogs through it.
     */
    Handler handler = new Handler();
    private EditText userNameeditText;
    /**
     * Raw body of the latest server reply. Every AsyncTask below overwrites it, so it only has
     * meaning inside the task that has just set it.
     */
    private String resultJson;
    /**
     * Shared reply slot written by ValidateRegAsyncTask and ValidateAsyncTask. Each of them reads
     * it right after executing its own request.
     */
    private HttpResponse response;
    private TextView titleTxt;
    private TextView moto;
    private TextView userTxt;
    private TextView passTxt;
    private TextView providerLblTxt;
    private EditText providerTxt;
    private RelativeLayout relativeLayout;
    private ImageView logoImg;
    /**
     * Server host of the validate endpoint. The port below follows the Uri convention of -1 when
     * no port is given, and both -1 and 80 produce a bare host with no :port suffix.
     */
    private String host;
    private int port = -1;
    private Device remoteDevice;
    private TextView unregisteredTxtView;
    private TextView registerManuallyBtn;
    private SessionManager session;
    private ImageView providerLogo;
    private Button configPocketTVBtn;
    private ProgressBar configPocketTvProgBar;
    /**
     * When true, the Continue button compares the typed password with the stored one. Both
     * registered-screen set-ups assign it false.
     */
    private boolean checkForPass;
    /**
     * These status strings carry results from a background task to its onPostExecute, which picks
     * the next registration step from them.
     */
    private String verifyStatus = null;
    private String activationURL = null;
    private String activationStatus = null;
    private String deleteStatus;
    /**
     * Name and p value of the device chosen in the spinner. DelDeviceAsyncTask posts them as
     * devuser and devpw, so a selection has to happen before Delete is pressed.
     */
    private String nameToDelete;
    private String pToDelete;
    private Button buttonDeleteDevice;
    private TextView infoDeleteText;
    private boolean deletedDevice = false;
    /**
     * Starts out as the Config singleton's value, but onCreate recomputes it from the session and
     * the resources before any request is built.
     */
    private String urlPrefix = Config.getInstance().getUrlPrefix();
    private TextView mAppVersionTxtView;
    /**
     * Parallel lists filled in the same loop: worldlist holds the names shown by the spinner and
     * world holds the full entries, so one spinner position indexes both.
     */
    ArrayList<String> worldlist;
    ArrayList<RegisteredDevices> world;

	// Wifi P2P stuff starts here
    private WifiP2pManager mWifiP2pManager;
    private WifiP2pDnsSdServiceInfo mServiceInfo;
    private WifiP2pManager.Channel mChannel;
	private Looper mWFDLooper;

    // Wifi P2P stuff ends here
    @SuppressLint("NewApi")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup a Multidex instance
		MultiDex.install(getApplicationContext());
		// Creates the process-wide CookieSyncManager singleton for this context.
		CookieSyncManager.createInstance(this);

        try {
            session = new SessionManager(getApplicationContext());
            // The TV or non-TV result is saved through storeAndroidTVMode on every launch, so the
            // stored flag always matches the device currently running the app.
            UiModeManager uiModeManager = (UiModeManager)
                    getSystemService(UI_MODE_SERVICE);
            if (uiModeManager.getCurrentModeType()
                    == Configuration.UI_MODE_TYPE_TELEVISION) {
                System.out.println("Android Tv Main: Running on a TV Device");
                session.storeAndroidTVMode(true);
            } else {
                session.storeAndroidTVMode(false);
                System.out.println("Android Tv Main: Running on a non-TV Device");
            }
            // Replaces the process-wide default handler for uncaught exceptions on any thread. The
            // previous handler is neither kept nor called, so a crash logs a report, shows a toast
            // and relaunches this activity instead of running the default behaviour.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                Log.d("MainActivirty uncaughtException Error: ", e.getMessage());
                // Prints the stack trace into a string so it can be joined with the Build fields
                // below into one log entry.
                final Writer result = new StringWriter();
                PrintWriter printWriter = new PrintWriter(result);
                e.printStackTrace(printWriter);
                String stacktrace = result.toString();

                // The report is plain text: the stack trace, then brand, device, model, id and
                // product, then SDK, release and incremental firmware values.
                String errorReport = "************ CAUSE OF ERROR ************\n\n";
                errorReport += stacktrace;

                errorReport += "\n************ DEVICE INFORMATION ***********\n";
                errorReport += "Brand: ";
                errorReport += Build.BRAND;
                errorReport += "\nDevice: ";
                errorReport += Build.DEVICE;
                errorReport += "\nModel: ";
                errorReport += Build.MODEL;
                errorReport += "\nId: ";
                errorReport += Build.ID;
                errorReport += "\nProduct: ";
                errorReport += Build.PRODUCT;
                errorReport += "\n\n************ FIRMWARE ************\n";
                errorReport += "SDK: ";
                errorReport += Build.VERSION.SDK;
                errorReport += "\nRelease: ";
                errorReport += Build.VERSION.RELEASE;
                errorReport += "\nIncremental: ";
                errorReport += Build.VERSION.INCREMENTAL;
                errorReport += "\n";
                Log.d("uncaughtException : ", errorReport);

                // A Toast needs a Looper on the thread that shows it. This throwaway thread
                // prepares one and loops, so the toast can appear even when the crashing thread is
                // not the main thread.
                new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        Toast.makeText(MainTVActivity.this, "Application has Crashed. Recovering now.", Toast.LENGTH_LONG).show();
                        Looper.loop();
                    }

                }.start();
                // Blocks the crashing thread for 4000 ms so the toast gets a chance to appear
                // before startActivity opens a new instance of this screen.
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException ie) {
                }
                Intent intent = new Intent(getApplicationContext(), MainTVActivity.class);
                startActivity(intent);
            }

        });
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The host-verification domain and local address are read from string resources on every
        // launch, so a change in the resources takes effect without clearing the session.
        Config.getInstance().setHostVerificationDomain(getApplicationContext().getResources().getString(R.string.httpHostverification));
        Config.getInstance().setLocalAddress(getResources().getString(R.string.local_address));
        // uiDetails holds the provider, moto, title and lg values saved by createAppUI after a
        // successful validate. Only the registered branch reads them.
        final HashMap<String, String> uiDetails = session.getUIDetails();
        HashMap<String, String> user = session.getUserDetails();
        System.out.println("KEY_D--> " + user.get("d"));
                
        System.out.println("UUID --> " + user.get("box"));

        // d, a and p are read only for the log line below, which masks p.
        String d = user.get("d");
        String a = user.get("a");
        String p = user.get("p");
        String p2 = user.get("p");

        System.out.println("Validate: " + d + ", " + a + ", " + (p == null ? "null" : "****"));

        // The resource value always wins when the prefixes differ. Example: the session holds X
        // and the resources hold Y, so urlPrefix becomes Y and Y is saved. If both hold Y, the
        // session value is used. If the session has none, Config receives Y directly.
        String xmlUrlPrefix = getApplication().getResources().getString(R.string.urlPrefix);
        String sessionUrlPrefix = session.getUrlPrefix();

        // It sets the UrlPrefix
        if (sessionUrlPrefix != null && !sessionUrlPrefix.isEmpty()) {
            if (!sessionUrlPrefix.equalsIgnoreCase(xmlUrlPrefix)) {
                urlPrefix = xmlUrlPrefix;
                System.out.println("Main Activity UrlPrefix changed: " + session.getUrlPrefix() + " --> " + urlPrefix);
                session.setUrlPrefix(urlPrefix);
            } else {
                urlPrefix = sessionUrlPrefix;
            }
            Config.getInstance().setUrlPrefix(urlPrefix);
            System.out.println("Main Activity UrlPrefix from Session: " + urlPrefix);
        } else {
            Config.getInstance().setUrlPrefix(xmlUrlPrefix);
            urlPrefix = Config.getInstance().getUrlPrefix();
            System.out.println("Main Activity UrlPrefix from config: " + urlPrefix);
        }


        // Store STB serial no in Config object
        String model = Build.MANUFACTURER;
        String modelidentidier = Build.MODEL;
        String boxkey = Build.SERIAL;
        // getActiveNetworkInterface may return null. getMacAddr then matches no interface and
        // yields an empty string, or its default value when enumerating interfaces fails.
        String macAddr = getMacAddr(getActiveNetworkInterface());
        Config.getInstance().setMacAddress(macAddr);
        Config.getInstance().setStbSerialNo(boxkey);
        System.out.println("Device Manufacturer: " + model + " Model: " + modelidentidier);

        // Branches on isFirstConnection. Null leads into the unregistered set-up below, and any
        // other value leads to the registered screen at the end of the method.
        if (session.isFirstConnection() == null) {


            try {
                // launched by a intent ?
                Intent intent = getIntent();
                // A launch URI carries the server and the credentials. Example: for a URI with
                // host h, port 8080 and query a=u&p=s, the session saves h:8080 and validation
                // starts with a=u and p=s. With no port the URI gives -1 and only h is saved.
                Uri data = intent.getData();
                if (data != null) {

                    host = data.getHost();

                    port = data.getPort();

                    loginName = data.getQueryParameter("a"); // get a parameter

                    loginPassword = data.getQueryParameter("p"); // get p parameter


                    // Save the Ip address and port to the db
                    session.saveIpAddress(port == -1 ? host : host + ":" + port);
                    // initProcess runs ValidateAsyncTask asynchronously, so the layout below is
                    // still built. On success, that task's onPostExecute replaces the layout with
                    // the registered screen.
                    initProcess();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        

		// If TV DEVICE is Unregistered
        if (!Build.DEVICE.equals("infinitec")) {
            Log.d("MAIN_ACTIVITY", "DEVICE and Unregistered");
            // setupRegistrationLayout has to follow setContentView, because its findViewById calls
            // search only the layout that has just been set.
            setContentView(R.layout.android_main_reg);
            setupRegistrationLayout();
            mySpinner = (Spinner) findViewById(R.id.spinnerDevices);
            infoDeleteText = (TextView) findViewById(R.id.deleteInfotextView);
            buttonDeleteDevice = (Button) findViewById(R.id.buttonDelete);
            // The spinner, info text and Delete button stay hidden until a verify or register
            // reply reports nouniq or nodev.
            mySpinner.setVisibility(View.INVISIBLE);
            infoDeleteText.setVisibility(View.INVISIBLE);
            buttonDeleteDevice.setVisibility(View.INVISIBLE);

            // ****** Check if device was previously deleted or not
            String ifDel = session.getIfDeleteRegistered();
            // Only the exact marker "delete" triggers the re-register toast. Null or any other
            // value shows nothing.
            if (ifDel != null && ifDel.equals("delete")) {
                LayoutInflater inflater = getLayoutInflater();
                View customToastLayout = inflater.inflate(
                        R.layout.custom_toast_ui, (ViewGroup) findViewById(R.id.custom_toast_layout));
                TextView tv = (TextView) customToastLayout
                        .findViewById(R.id.textToShow);
                tv
                        .setText("You have to Register your device again, because it was previously deleted.");
                Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(customToastLayout);
                toast.show();
            }

            // If the Delete button is pressed
            buttonDeleteDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DelDeviceAsyncTask taskDel = new DelDeviceAsyncTask();
                    taskDel.execute();
                }
            });

            // If the Register button is pressed
            loadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (isOnline()) {
                        provider = providerEditTxt.getText().toString().trim();
                        provider = getResources().getString(R.string.provider);
                        // Initialize the Edit Texts
                        userName = userNameeditText.getText().toString().trim();
                        contractId = contractIdEditText.getText().toString().trim();
                        device = deviceNameEditText.getText().toString().trim();
                        // All four values must be non-empty after trimming. Otherwise a custom
                        // toast is shown and no request is sent.
                        if ((provider.equals("")) || (userName.equals("")) || (contractId.equals("")) || (device.equals(""))) {

                            LayoutInflater inflater = getLayoutInflater();
                            View customToastLayout = inflater.inflate(R.layout.custom_toast_ui, (ViewGroup) findViewById(R.id.custom_toast_layout));
                            TextView tv = (TextView) customToastLayout
                                    .findViewById(R.id.textToShow);
                            tv
                                    .setText("You must fill all the fields with the appropriate values.");
                            Context context = getApplicationContext();
                            Toast toast = new Toast(context);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.setDuration(Toast.LENGTH_LONG);
                            toast.setView(customToastLayout);
                            toast.show();
                        } else {
                            // Verify the first registration and get a list of
                            // the registered devices
                            verifyRegistartionAsyncTAsk taskReg = new verifyRegistartionAsyncTAsk();
                            taskReg.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        // Offline presses only show this toast. No field is read and no request is
                        // made.
                        Toast.makeText(getApplicationContext(),
                                "You are not connected to internet. ",
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
			// If PocketTV Device is Unregistered
            setContentView(R.layout.activity_main);
            // setupLayout binds the main-screen fields. The search button is hidden on this
            // unregistered path.
            setupLayout();
            searchPocketTVButton.setVisibility(View.INVISIBLE);


            // The service registration starts only when the device is online. Otherwise dns stays
            // null and the Continue handler skips stopping it.
            if(isOnline()){
                Log.d("MAIN_ACTIVITY", "PocketTV and Unregistered");
                new DnsRegTask().execute();
            }

            // Manual registration swaps in the registration layout in place. It wires the same
            // Delete and Register handlers as the non-"infinitec" path, because
            // setupRegistrationLayout rebinds every field those handlers use.
            registerManuallyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (isOnline()) {
                        setContentView(R.layout.android_main_reg);
                        setupRegistrationLayout();
                        mySpinner = (Spinner) findViewById(R.id.spinnerDevices);
                        infoDeleteText = (TextView) findViewById(R.id.deleteInfotextView);
                        buttonDeleteDevice = (Button) findViewById(R.id.buttonDelete);
                        mySpinner.setVisibility(View.INVISIBLE);
                        infoDeleteText.setVisibility(View.INVISIBLE);
                        buttonDeleteDevice.setVisibility(View.INVISIBLE);

                        // If the Delete button is pressed
                        buttonDeleteDevice.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DelDeviceAsyncTask taskDel = new DelDeviceAsyncTask();
                                taskDel.execute();
                            }
                        });

                        // If the Register button is pressed
                        loadBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // Here provider is taken only from the provider string resource.
                                // The three typed fields must then be non-empty after trimming.
                                if (isOnline()) {
                                    // Initialize the Edit Texts
                                    provider = getResources().getString(R.string.provider);
                                    userName = userNameeditText.getText().toString().trim();
                                    contractId = contractIdEditText.getText().toString()
                                            .trim();
                                    device = deviceNameEditText.getText().toString().trim();
                                    if ((provider.equals(""))
                                            || (userName.equals(""))
                                            || (contractId.equals("")) || (device
                                            .equals(""))) {

                                        LayoutInflater inflater = getLayoutInflater();
                                        View customToastLayout = inflater.inflate(
                                                R.layout.custom_toast_ui,
                                                (ViewGroup) findViewById(R.id.custom_toast_layout));
                                        TextView tv = (TextView) customToastLayout
                                                .findViewById(R.id.textToShow);
                                        tv.setText("You must fill all the fields with the appropriate values.");
                                        Context context = getApplicationContext();
                                        Toast toast = new Toast(context);
                                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                        toast.setDuration(Toast.LENGTH_LONG);
                                        toast.setView(customToastLayout);
                                        toast.show();
                                    } else {
                                        // Verify the first registration and get a list of
                                        // the registered devices
                                        verifyRegistartionAsyncTAsk taskReg = new verifyRegistartionAsyncTAsk();
                                        taskReg.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            "You are not connected to internet. ",
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }

            });

            // Hidden on this screen. The listener below still defines what Continue does once the
            // button is visible.
            loadBtn.setVisibility(View.INVISIBLE);
			// If the Continue button is pressed
			loadBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (isOnline()) {
						// The toast appears only when both fields are empty. One filled field is
						// enough to pass, and both values, including an empty one, are then
						// stored.
						if (mUserName.getText().toString().trim().equals("") && mPassword.getText().toString().trim().equals("")) {
							LayoutInflater inflater = getLayoutInflater();
							View customToastLayout = inflater.inflate(
									R.layout.custom_toast_ui, 
									(ViewGroup) findViewById(R.id.custom_toast_layout));
							TextView tv = (TextView) customToastLayout
									.findViewById(R.id.textToShow);
							tv.setText("You must insert a username and a password.");
							Toast toast = new Toast(getApplicationContext());
							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
							toast.setDuration(Toast.LENGTH_LONG);
							toast.setView(customToastLayout);
							toast.show();
						} else {
                            // Both values are written to the session before the registration
                            // service is stopped and SelectDeviceActivity is started.
                            session.createUser(mUserName.getText().toString().trim());
                            session.createPassword(mPassword.getText().toString().trim());
                            // Stop service registration
                            try {
                                // dns.stop is wrapped in a Throwable catch so that a failure there
                                // never prevents SelectDeviceActivity from opening.
                                if (dns != null)
                                    dns.stop();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            // Start the Select Device Activity
                            Intent p = new Intent(MainTVActivity.this, SelectDeviceActivity.class);
                            MainTVActivity.this.startActivity(p);
						}
					} else {
						Toast.makeText(getApplicationContext(),
								"You are not connected to internet. ",
								Toast.LENGTH_LONG).show();
					}
				}
			});
		}
        } else {
            try {
                Log.d("MAIN_ACTIVITY", "DEVICE and Registered");
                // Check if the provider from the resources differs from the
                // stored one and store the new provider
                try {
                    // Keeps the port suffix of the stored address when the provider resource
                    // changes. Example: stored a:8080 and resource b give partialPath :8080, so
                    // b:8080 is saved. A stored a with no colon saves b. A null stored address
                    // throws, and the exception is only logged.
                    final String providerValue = getResources().getString(R.string.provider);
                    final String sessionIpAddress = session.getIpAddress();
                    System.out.println("Provider in XML: " + providerValue + " vs DB: " + sessionIpAddress);
                    if (!sessionIpAddress.equalsIgnoreCase(providerValue)) {
                        String partialPath = "";
                        if (sessionIpAddress.contains(":")) {
                            // lastIndexOf finds the final colon, so the suffix kept is the text
                            // after it, colon included.
                            partialPath = sessionIpAddress.substring(sessionIpAddress.lastIndexOf(":"), sessionIpAddress.length());
                        }
                        final String parsedProvider = (partialPath.isEmpty()) ? providerValue : providerValue + partialPath;
                        System.out.println("New provider to store: " + parsedProvider);
                        provider = parsedProvider;
                        session.saveIpAddress(provider);
                    }
                } catch (Exception providerException) {
                    Log.e(LOG_TAG, "Exception while attempting to change server URL: " + providerException.getMessage());
                }

                // If TV DEVICE device is Registered

                setContentView(R.layout.activity_main);
                setupLayout();
                checkForPass = false;
                unregisteredTxtView.setVisibility(View.INVISIBLE);
                registerManuallyBtn.setVisibility(View.INVISIBLE);

                // Reset any saved password
                final String storedPassword = session.getPassword();
                Log.d("PASSWORD", "PASSWORD IS -->>>" + (storedPassword == null ? "null" : "****"));
                if (storedPassword != null && !storedPassword.equals("")) {
                    session.createPassword("");
                    checkForPass = false;
                    Log.d("PASSWORD", "The PASSWORD has been reset");
                }
                Log.d(TAG, "REGISTERED " + session.getPocketTvRegValues().get("sid"));

                // Start the Select Device Activity, checking the password
                // if required
                loadBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (isOnline()) {

                            // With checkForPass assigned false above, this listener opens
                            // SelectDeviceActivity without comparing passwords.
                            if (checkForPass) {

                                if (!mPassword.getText().toString().trim()
                                        .equals(storedPassword)) {
                                    Toast.makeText(getApplicationContext(),
                                            "You have entered a wrong password. Please try again.",
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Intent p = new Intent(MainTVActivity.this, SelectDeviceActivity.class);
                                    MainTVActivity.this.startActivity(p);
                                }
                            } else {
                                Intent p = new Intent(MainTVActivity.this, SelectDeviceActivity.class);
                                MainTVActivity.this.startActivity(p);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    "You are not connected to internet. ",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // Search for PocketTv
                searchPocketTVButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Both buttons pass activity=main as an extra to the device-list screens
                        // they open.
                        startActivity(new Intent(MainTVActivity.this, ShowPtDevicesActivity.class).putExtra("activity", "main"));
                    }
                });

                // Config Search for PocketTv
                configPocketTVBtn = (Button) findViewById(R.id.configBtn);
                configPocketTVBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        startActivity(new Intent(MainTVActivity.this, ShowDevicesActivity.class).putExtra("activity", "main"));
                    }
                });

                String providerValue;
                String m;
                String title;

                // Get Provider Name
                providerValue = uiDetails
                        .get("provider");

                if (providerValue != null && !providerValue.equals("")) {
                    providerTxt.setText(providerValue);

                } else {
                    providerTxt.setText("cdn|anywhere");

                }

                // Get the motto

                m = uiDetails.get("moto");

                if (m != null && !m.equals("")) {
                    moto.setText(m);
                } else {
                    moto.setText("");
                }

                // Get Provider Title

                title = uiDetails.get("title");

                if (title != null && !title.equals("")) {

                    titleTxt.setText(title);

                } else {

                    titleTxt.setText("cdn|anywhere");

                }

                // Load the Provider Logo

                if (providerLogo != null) {
                  UrlImageViewHelper.setUrlDrawable(providerLogo,
                          Config.getInstance().getUrlPrefix() + session.getIpAddress() + uiDetails.get("lg"));
                }

                // hide SEARCH button for infinitec TV device
                if (Build.DEVICE.equals("infinitec")) {
                    searchPocketTVButton.setVisibility(View.INVISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

		}
	}

    // Sets up the UI of a registered app
    private void setRegisteredAppGui() {
        // Repeats the registered branch of onCreate so that ValidateAsyncTask can switch a freshly
        // validated app to the same screen. Any change made in one copy has to be mirrored in the
        // other.
        try {
            System.out.println("MainTVActivity setRegisteredAppGui");
            final HashMap<String, String> uiDetails = session.getUIDetails();
            try {
                final String providerValue = getResources().getString(R.string.provider);
                final String sessionIpAddress = session.getIpAddress();
                System.out.println("Provider in XML: " + providerValue + " vs DB: " + sessionIpAddress);
                // Same port-preserving rewrite as in onCreate. Example: a:8080 becomes b:8080 when
                // the resource is b.
                if (!sessionIpAddress.equalsIgnoreCase(providerValue)) {
                    String partialPath = "";
                    if (sessionIpAddress.contains(":")) {
                        partialPath = sessionIpAddress.substring(sessionIpAddress.lastIndexOf(":"), sessionIpAddress.length());
                    }
                    final String parsedProvider = (partialPath.isEmpty()) ? providerValue : providerValue + partialPath;
                    System.out.println("New provider to store: " + parsedProvider);
                    provider = parsedProvider;
                    session.saveIpAddress(provider);
                }
            } catch (Exception providerException) {
                Log.e(LOG_TAG, "Exception while attempting to change server URL: " + providerException.getMessage());
            }

            // If TV DEVICE device is Registered

            setContentView(R.layout.activity_main);
            setupLayout();
            checkForPass = false;
            unregisteredTxtView.setVisibility(View.INVISIBLE);
            registerManuallyBtn.setVisibility(View.INVISIBLE);

            // Reset any saved password
            final String storedPassword = session.getPassword();
            Log.d("PASSWORD", "PASSWORD IS -->>>" + (storedPassword == null ? "null" : "****"));
            if (storedPassword != null && !storedPassword.equals("")) {
                // The session password is emptied, while the storedPassword local still holds the
                // previous value for the Continue listener.
                session.createPassword("");
                checkForPass = false;
                Log.d("PASSWORD", "The PASSWORD has been reset");
            }
            Log.d(TAG, "REGISTERED " + session.getPocketTvRegValues().get("sid"));

            // Start the Select Device Activity, checking the password
            // if required
            loadBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (isOnline()) {

                        if (checkForPass) {

                            if (!mPassword.getText().toString().trim()
                                    .equals(storedPassword)) {
                                Toast.makeText(getApplicationContext(),
                                        "You have entered a wrong password. Please try again.",
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Intent p = new Intent(MainTVActivity.this, SelectDeviceActivity.class);
                                MainTVActivity.this.startActivity(p);
                            }
                        } else {
                            Intent p = new Intent(MainTVActivity.this, SelectDeviceActivity.class);
                            MainTVActivity.this.startActivity(p);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "You are not connected to internet. ",
                                Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Search for PocketTv
            searchPocketTVButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    startActivity(new Intent(MainTVActivity.this, ShowPtDevicesActivity.class).putExtra("activity", "main"));
                }
            });

            // Config Search for PocketTv
            configPocketTVBtn = (Button) findViewById(R.id.configBtn);
            configPocketTVBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    startActivity(new Intent(MainTVActivity.this, ShowDevicesActivity.class).putExtra("activity", "main"));
                }
            });

            String providerValue;
            String m;
            String title;

            // Get Provider Name
            providerValue = uiDetails
                    .get("provider");

            // Same fallback rules as onCreate: a default label for provider and title, and an
            // empty moto.
            if (providerValue != null && !providerValue.equals("")) {
                providerTxt.setText(providerValue);

            } else {
                providerTxt.setText("cdn|anywhere");

            }

            // Get the motto
            m = uiDetails.get("moto");
            if (m != null && !m.equals("")) {
                moto.setText(m);
            } else {
                moto.setText("");
            }
            // Get Provider Title
            title = uiDetails.get("title");
            if (title != null && !title.equals("")) {
                titleTxt.setText(title);
            } else {
                titleTxt.setText("cdn|anywhere");
            }

            // Load the Provider Logo
            if (providerLogo != null) {
                // Requires the lg value stored by createAppUI. A null lg still produces a URL
                // string, ending in the text "null".
                UrlImageViewHelper.setUrlDrawable(providerLogo,Config.getInstance().getUrlPrefix() + session.getIpAddress() + uiDetails.get("lg"));
            }

            // hide SEARCH button for infinitec TV device
            if (Build.DEVICE.equals("infinitec")) {
                searchPocketTVButton.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        System.out.println("MainTVActivity OnPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        System.out.println("MainTVActivity OnStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        System.out.println("MainTVActivity OnDestroy");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        System.out.println("MainTVActivity On Back Pressed");
        super.onBackPressed();
    }

    private void setupLayout() {
        // Binds fields to activity_main and must run right after
        // setContentView(R.layout.activity_main). mUserName and mPassword are bound to the ids
        // providerEditTxt and userNameeditText, the same ids setupRegistrationLayout uses for its
        // own fields.
        mUserName = (EditText) findViewById(R.id.providerEditTxt);
        mPassword = (EditText) findViewById(R.id.userNameeditText);
        titleTxt = (TextView) findViewById(R.id.pageTitleTxvView);
        moto = (TextView) findViewById(R.id.seriesRecTxt);
        userTxt = (TextView) findViewById(R.id.description);
        passTxt = (TextView) findViewById(R.id.categoryTxtView);
        providerLblTxt = (TextView) findViewById(R.id.descriptionTxtView);
        providerTxt = (EditText) findViewById(R.id.editText3);
        relativeLayout = (RelativeLayout) findViewById(R.id.relMain);
        providerLogo = (ImageView) findViewById(R.id.providerLogo);
        loadBtn = (TextView) findViewById(R.id.loadBtn);
        // The progress bar starts hidden on every set-up of this layout.
        configPocketTvProgBar = (ProgressBar) findViewById(R.id.searchPocketTVprogressBar);
        configPocketTvProgBar.setVisibility(View.INVISIBLE);
        searchPocketTVButton = (TextView) findViewById(R.id.searchButton);
        unregisteredTxtView = (TextView) findViewById(R.id.unregisteredTextView);
        // ************* Display the AppVersion **************
        mAppVersionTxtView = (TextView) findViewById(R.id.infodeltextView);
        // The app version shown on screen comes from a string resource rather than from package
        // info.
        String appVersion = getResources().getString(R.string.app_version);
        Log.d(LOG_TAG, " AppVersion: " + appVersion);
        if(appVersion != null) {
            mAppVersionTxtView.setText(getResources().getString(R.string.app_version));
        }
        registerManuallyBtn = (TextView) findViewById(R.id.registerManuallyTxtView);
    }

    private void setupRegistrationLayout() {
        // Binds fields to android_main_reg and adds D-pad handling. It must follow setContentView
        // with that layout, because the Register and Delete handlers read loadBtn and these edit
        // texts.
        providerEditTxt = (EditText) findViewById(R.id.providerEditTxt);
        userNameeditText = (EditText) findViewById(R.id.userNameeditText);
        // On a key-down of DPAD_CENTER or ENTER, the soft keyboard is requested for this field and
        // returning true consumes the event. Other keys and key-up events return false and keep
        // their default handling.
        userNameeditText.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    // Perform action on key press

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(userNameeditText, InputMethodManager.SHOW_IMPLICIT);

                    return true;
                }
                return false;
            }
        });

        contractIdEditText = (EditText) findViewById(R.id.contractIdEditText);
        // Same D-pad rule for the contract id field: centre or enter on key-down opens the
        // keyboard and consumes the key.
        contractIdEditText.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    // Perform action on key press

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(contractIdEditText, InputMethodManager.SHOW_IMPLICIT);

                    return true;
                }
                return false;
            }
        });

        deviceNameEditText = (EditText) findViewById(R.id.deviceNameEditText);
        // Same D-pad rule for the device name field, which becomes devuser in the RegisterDevice
        // request.
        deviceNameEditText.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                    // Perform action on key press

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(deviceNameEditText, InputMethodManager.SHOW_IMPLICIT);

                    return true;
                }
                return false;
            }
        });

        // loadBtn is rebound here because the registration layout has its own button with that id.
        loadBtn = (TextView) findViewById(R.id.loadBtn);
        titleTxt = (TextView) findViewById(R.id.pageTitleTxvView);
        moto = (TextView) findViewById(R.id.seriesRecTxt);
        userTxt = (TextView) findViewById(R.id.description);
        passTxt = (TextView) findViewById(R.id.categoryTxtView);
        providerLblTxt = (TextView) findViewById(R.id.descriptionTxtView);
        providerTxt = (EditText) findViewById(R.id.editText3);
        relativeLayout = (RelativeLayout) findViewById(R.id.relMain);
        providerLogo = (ImageView) findViewById(R.id.providerLogo);
        unregisteredTxtView = (TextView) findViewById(R.id.unregisteredTextView);
        registerManuallyBtn = (TextView) findViewById(R.id.registerManuallyTxtView);
    }

    public void initProcess() {
        // Starts ValidateAsyncTask on the default executor. host, port, loginName and
        // loginPassword must already be set, because the task builds its URL from them.
        Log.d(LOG_TAG, "First app setup.");
        ValidateAsyncTask task = new ValidateAsyncTask();
        task.execute();
    }

    public boolean isOnline() {
        // A network that is still connecting counts as online. No active network gives false.
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        // super.onResume is inside the try, so any exception from it or from the checks below is
        // only printed.
        try {
            super.onResume();
            Log.d("ON_RESUME", "Main  Application on Resume phase!!!!!!!! LoginOut? " + Config.getInstance().isLoginOut());

            // When Config reports a logout, the activity finishes and System.exit(0) ends the
            // whole process, so no in-memory state survives.
            if(Config.getInstance().isLoginOut()){
                Log.d("ON_RESUME", "MainTVActivity.onResume About to finish the app");
                finish();
                System.exit(0);
            }
            // isRemoteConnected is only logged here and changes nothing on this screen.
            if(ShowPtDevicesActivity.isRemoteConnected) {
                Log.d("ON_RESUME", "REMOTE CONTROLLING ENABLED!!!");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Get the MAC address of the given network interface
     *
     * @param interfaceName
     *            name of the interface, ie wlan0 or eth0
     * @return the MAC address, an empty string if the interface has none
     */
    public String getMacAddr(String interfaceName) {
        // This default is returned only when the loop never runs. That happens when no interfaces
        // exist, or when enumeration throws, including when getNetworkInterfaces returns null and
        // Collections.list fails.
        String activeMAC = "02:00:00:00:00:00";
        StringBuilder buf = new StringBuilder();
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface
                    .getNetworkInterfaces());
            // activeMAC is overwritten with buf on every pass. buf only gains text at the matching
            // interface, so the result is that interface's address, or an empty string when no
            // name matches.
            for (NetworkInterface intf : interfaces) {
                if (intf.getName().equalsIgnoreCase(interfaceName)) {
                    byte[] mac = intf.getHardwareAddress();
                    // An interface without a hardware address, such as a loopback, returns an
                    // empty string at once.
                    if (mac == null) {
                        return "";
                    }
                    for (byte aMac : mac) {
                        // Each byte becomes two upper-case hex digits and a colon. Example: bytes
                        // 0A 1B give 0A:1B: before the trailing colon is removed, so six bytes
                        // give 17 characters.
                        buf.append(String.format("%02X:", aMac));
                    }
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                }
                activeMAC = buf.toString();
            }
        } catch (Exception ex) {
            // for now eat exceptions
            ex.printStackTrace();
        }
        System.out.println("ACTIVE MAC: " + activeMAC);
        return activeMAC;
    }

    /**
     * Get the name of the last wlan0 or eth0 interface that has an address
     *
     * @return the interface name or null
     */
    public String getActiveNetworkInterface() {
        String interfaceName = null;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface
                    .getNetworkInterfaces());
            // Later matches overwrite earlier ones, so when both wlan0 and eth0 have addresses,
            // the one enumerated last wins.
            for (NetworkInterface intf : interfaces) {
                if ((intf.getName().equalsIgnoreCase("wlan0"))
                        || (intf.getName().equalsIgnoreCase("eth0"))) {
                    List<InetAddress> addrs = Collections.list(intf
                            .getInetAddresses());
                    // Any address counts, including an IPv6 link-local one. No check is made that
                    // the interface is up.
                    if (addrs.size() > 0) {
                        interfaceName = intf.getName();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } // for now eat exceptions
        System.out.println("ACTIVE INTERFACE: " + interfaceName);
        return interfaceName;
    }

    public void registerDevice(String loginNameS, String loginPasswordS, String hostS) {
        Toast.makeText(getApplicationContext(),
                "a = " + loginNameS + " p = " + loginPasswordS
                        + " host IP " + hostS, Toast.LENGTH_LONG).show();
        // The port comes from the port field, not a parameter. -1 or 80 saves host h alone, while
        // 8080 saves h:8080.
        if (port == -1 || port == 80) {

            session.saveIpAddress(hostS);

        } else {
            session.saveIpAddress(hostS  + ":" + port);

        }

        // ValidateRegAsyncTask reads exactly three items in this order: name, password, address.
        ArrayList<String> paramsReg = new ArrayList<String>();
        paramsReg.add(loginNameS);
        paramsReg.add(loginPasswordS);
        if (port == -1 || port == 80) {

            paramsReg.add(hostS);

        } else {
            paramsReg.add(hostS  + ":" + port);

        }

        ValidateRegAsyncTask task = new ValidateRegAsyncTask();
        task.execute(paramsReg);

    }

    private static String md5(String input) {

        // Hashes the platform-default bytes of input and appends each digest byte through
        // Integer.toHexString of its unsigned value (0 to 255). An empty string is returned if MD5
        // is not available.
        String md5 = "";

        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(input.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            md5 = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /*
     * This method post a Toast Message on the UI thread
     */

    public void showCustomMessage(final String message) {
        // Callable from any thread. A short-lived thread posts to handler, which runs on the main
        // Looper, so the toast itself is always shown on the main thread.
        Runnable r = new Runnable() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), message,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
        new Thread(r).start();

    }

    // The remote-control server's messages, from its thread
    @Override
    public void showPopup(String message) {
        // Both Icontroller callbacks end in the same toast path.
        showCustomMessage(message);
    }

    @Override
    public void notifyUser(String message) {
        showCustomMessage(message);
    }

    /**
     * Validates the credentials that registerDevice passes in against host/validate. It stores the
     * session and provider UI values, then shows a dialog and opens SelectDeviceActivity.
     */
    private class ValidateRegAsyncTask extends
            AsyncTask<ArrayList<String>, Integer, String> {
        /**
         * Provider UI values read from the reply. Each one stays null if its key is missing.
         */
        private String ref = null;
        private String title = null;
        private String lg = null;
        private String bg = null;
        private String pn = null;
        private String m = null;
        @SuppressWarnings("unused")
        private String fname = null;
        @SuppressWarnings("unused")
        private String lname = null;
        @SuppressWarnings("unused")
        private String dname = null;

        @Override
        protected String doInBackground(ArrayList<String>... paramsReg) {

            // Only the first list is read. Its items 0, 1 and 2 must be name, password and
            // address, in the order registerDevice adds them.
            String loginNameS = paramsReg[0].get(0).trim();

            String loginPasswordS = paramsReg[0].get(1).trim();

            String hostS = paramsReg[0].get(2).trim();

            HttpClient reg_client = Utilities.getNewHttpClient();
            // The system http.agent property becomes the User-Agent, so the server sees the
            // platform's default agent string.
            String agent = System.getProperty("http.agent");
            HttpProtocolParams.setUserAgent(reg_client.getParams(), agent);

            // Name and password are inserted as typed, with no URL encoding, unlike the URL built
            // in ValidateAsyncTask.
            String validateURL = urlPrefix + hostS + "/validate/?a="
                    + loginNameS + "&p="
                    + loginPasswordS;

            HttpGet get = new HttpGet(validateURL);
            try {
                response = reg_client.execute(get);

            } catch (ClientProtocolException e) {

                e.printStackTrace();

            } catch (IOException e) {

                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // If execute failed and response is still null, reading the status throws. The catch
            // keeps -1, and the error toast branch runs.
            int statusCode = -1;
            try {
                statusCode = response.getStatusLine().getStatusCode();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                String d = null;

                InputStream instream;
                try {
                    JSONObject object = new JSONObject();

                    // A 200 reply without a body skips parsing, so the session below is stored
                    // with d and every provider value null.
                    if (entity != null) {

                        instream = entity.getContent();

                        resultJson = Utilities.convertStreamToString(instream);
                        try {
                            // A body that is not JSON leaves the empty object, so every key lookup
                            // below fails and its default applies.
                            object = new JSONObject(resultJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        instream.close();

                        try {
                            // A missing d is stored as an empty string rather than stopping the
                            // registration.
                            d = object.getString("d");
                        } catch (JSONException e) {

                            e.printStackTrace();
                            d = "";
                        }

                        JSONObject jsonReg = null;
                        // Read the provider details of the reply
                        try {
                            jsonReg = object.getJSONObject("provider");
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                        // Without a provider object, every UI value stays null, and createAppUI
                        // stores those nulls.
                        if (jsonReg != null) {

                            try {
                                title = jsonReg.getString("t");
                            } catch (JSONException e) {

                                e.printStackTrace();
                            }
                            try {
                                ref = jsonReg.getString("ref");
                            } catch (JSONException e) {

                                e.printStackTrace();
                            }
                            try {
                                lg = jsonReg.getString("lg");
                            } catch (JSONException e) {

                                e.printStackTrace();
                            }
                            try {
                                bg = jsonReg.getString("bg");
                            } catch (JSONException e) {

                                e.printStackTrace();
                            }

                            try {
                                pn = jsonReg.getString("pn");
                            } catch (JSONException e) {

                                e.printStackTrace();
                            }

                            try {
                                m = jsonReg.getString("m");
                            } catch (JSONException e) {

                                e.printStackTrace();
                            }

                        } else {
                            System.out.println("JSON Provider is Null");

                        }

                    }

                    // Here the first-login marker is stored as "true", while ValidateAsyncTask
                    // stores "false".
                    session.createLoginSession(d, loginNameS, loginPasswordS, "");
                    session.createFirstLoginFalse("true");

                    session.createAppUI(ref, pn, m, lg, bg, title);
                    // The posted runnable runs on the main thread through handler. It shows the
                    // dialog, waits 3000 ms, dismisses it, hides the unregistered text and opens
                    // SelectDeviceActivity.
                    Runnable r = new Runnable() {
                        public void run() {
                            handler.post(new Runnable() {
                                public void run() {
                                    AlertDialog alertDialog = new AlertDialog.Builder(
                                            MainTVActivity.this).create();
                                    alertDialog.setTitle("PocketTV");
                                    alertDialog
                                            .setMessage("Your PocketTV is registered.");
                                    alertDialog.show();
                                    try {
                                        Thread.sleep(3000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    alertDialog.dismiss();
                                    unregisteredTxtView
                                            .setVisibility(View.INVISIBLE);

                                        Intent p = new Intent(MainTVActivity.this, SelectDeviceActivity.class);

                                        MainTVActivity.this.startActivity(p);
                                        System.out.println("**** About to start after Registration");

                                }
                            });
                        }
                    };
                    new Thread(r).start();

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {

                    e.printStackTrace();
                }

            } else {
                Log.d("JSON", "JSON HTTP ERROR REQUEST Result -> " + statusCode);
                // runOnUiThread is needed because doInBackground runs off the main thread, where a
                // toast cannot be shown directly.
                MainTVActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast
                                .makeText(
                                        getApplicationContext(),
                                        "A problem occured while trying to download your Devices.",
                                        Toast.LENGTH_LONG).show();
                    }
                });

            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Toast.makeText(getApplicationContext(),
                    "PocketTV is now registered.", Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Validates loginName and loginPassword against host and port, and stores the session and UI
     * values on success. On the main thread it then switches to the registered screen and opens
     * SelectDeviceActivity.
     */
    private class ValidateAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * failed decides what onPostExecute does. It is cleared once a reply body arrives, and set
         * by a missing d, a non-200 or missing reply, or any exception while reading.
         */
        boolean failed;
        private String ref = null;
        private String title = null;
        private String lg = null;
        private String bg = null;
        private String pn = null;
        private String m = null;

        @Override
        protected Void doInBackground(Void... arg0) {

            // Post the init data
            postInitData();
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            // setRegisteredAppGui sits in its own try, so a layout error still lets
            // SelectDeviceActivity start.
            if (!failed) {
                System.out.println("MainTVActivity Registration success!!!");
                try {
                    setRegisteredAppGui();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent p = new Intent(MainTVActivity.this,SelectDeviceActivity.class);
                MainTVActivity.this.startActivity(p);
            }
        }

        public void postInitData() {

            HttpClient reg_client = Utilities.getNewHttpClient();
            String agent = System.getProperty("http.agent");
            HttpProtocolParams.setUserAgent(reg_client.getParams(), agent);
            // String.valueOf turns a null field into the text "null", so a URI without a or p
            // still produces a request.
            String loginNameS = String.valueOf(loginName);
            String loginPasswordS = String.valueOf(loginPassword);
            String url2;

            try {
                if (port == -1 || port == 80) {
                    // Values are form-encoded, and any encoded line feed is removed from the
                    // password. Example: "abc" followed by a newline encodes to abc%0A and is sent
                    // as abc. The port rule is the same as in registerDevice: -1 or 80 leaves it
                    // out.
                    url2 = urlPrefix + host + "/validate/?a=" + URLEncoder.encode(loginNameS, "UTF-8") + "&p="
                            + URLEncoder.encode(loginPasswordS, "UTF-8").replaceAll("\\%0A", "");
                } else {
                    url2 = urlPrefix + host + ":" + port + "/validate/?a=" + URLEncoder.encode(loginNameS, "UTF-8") + "&p="
                            + URLEncoder.encode(loginPasswordS, "UTF-8").replaceAll("\\%0A", "");
                }
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                url2 = null;
            }
            HttpGet get = new HttpGet(url2);
            try {
                response = reg_client.execute(get);

            } catch (ClientProtocolException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            }
            // A null response, meaning no request ever succeeded, or any status other than 200
            // marks the task as failed.
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                String d = null;

                InputStream instream;
                try {
                    JSONObject object = new JSONObject();

                    if (entity != null) {
                        // failed is cleared as soon as a body exists, before the body is parsed.
                        failed = false;
                        instream = entity.getContent();
                        resultJson = Utilities.convertStreamToString(instream);
                        Log.d("JSON", "JSON VALIDATE Result -> " + resultJson);
                        try {
                            object = new JSONObject(resultJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        instream.close();

                        try {
                            d = object.getString("d");
                        } catch (JSONException e) {
                            // A reply without d is the one parse error that marks failure. Missing
                            // provider fields do not.
                            failed = true;
                            e.printStackTrace();
                            d = "";
                        }

                        JSONObject jsonReg = null;
                        // Read the provider details of the reply
                        try {
                            jsonReg = object.getJSONObject("provider");
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }

                        // If provider was missing, jsonReg is null. The NullPointerException from
                        // each getString is caught by the Exception clause, leaving that UI value
                        // null.
                        try {
                            title = jsonReg.getString("t");
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                        try {
                            ref = jsonReg.getString("ref");
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                        try {
                            lg = jsonReg.getString("lg");
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                        try {
                            bg = jsonReg.getString("bg");
                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                        try {
                            pn = jsonReg.getString("pn");
                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                        try {
                            m = jsonReg.getString("m");
                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                    }

                    // Nothing is stored when d was missing. The stored password drops raw
                    // newlines, matching the %0A removal in the URL. A null loginPassword throws
                    // here, and the outer catch sets failed.
                    if (failed) return;
                    session.createLoginSession(d, loginName, loginPassword.replace("\n", ""), "");
                    session.createFirstLoginFalse("false");
                    session.createAppUI(ref, pn, m, lg, bg, title);

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    failed = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    failed = true;
                } catch (Exception e) {
                    failed = true;
                    e.printStackTrace();
                }

            } else {
                failed = true;
            }
        }

    }

    /**
     * Asks the provider to delete the device selected in the spinner. It posts the account fields
     * together with the chosen name and p, and a status of ok hides the deletion controls.
     */
    private class DelDeviceAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            JSONObject json = new JSONObject();

            HttpClient reg_client = Utilities.getNewHttpClient();
            // provider must already hold the server address, which the Register handler sets from
            // the resources before verification.
            String url2 = urlPrefix + provider
                    + "/registration/del/?";
            HttpPost httpPost2 = new HttpPost(url2);

            try {
                List<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>();
                nameValuePairs2.add(new BasicNameValuePair("user", userName));
                nameValuePairs2
                        .add(new BasicNameValuePair("contractid", contractId));
                nameValuePairs2.add(new BasicNameValuePair("email", "nomail"));
                nameValuePairs2.add(new BasicNameValuePair("devuser",
                        nameToDelete));
                nameValuePairs2.add(new BasicNameValuePair("devpw", pToDelete));

                // UrlEncodedFormEntity sends the pairs as a form body, so the trailing ? in the
                // URL carries no query.
                httpPost2.setEntity(new UrlEncodedFormEntity(nameValuePairs2));
                HttpResponse response = reg_client.execute(httpPost2);
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    HttpEntity entity = response.getEntity();

                    if (entity != null) {

                        InputStream instream = entity.getContent();
                        resultJson = Utilities.convertStreamToString(instream);
                        try {
                            json = new JSONObject(resultJson);
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                        instream.close();

                        // Read the status of the reply
                        try {
                            // optString gives an empty string for a missing status. onPostExecute
                            // treats that like any other value that is not ok.
                            deleteStatus = json.optString("status");

                            json.optString("count");
                        } catch (Throwable e) {

                            e.printStackTrace();
                        }

                    }

                } else {
                    Log.d("JSON", "JSON HTTP ERROR REQUEST Result -> "
                            + statusCode);
                    // doInBackground cannot show a toast itself, so the message is handed to
                    // handler through a short-lived thread.
                    Runnable r = new Runnable() {
                        public void run() {

                            handler.post(new Runnable() {
                                public void run() {

                                    Toast
                                            .makeText(
                                                    getApplicationContext(),
                                                    "A problem occured while trying to register your Device.",
                                                    Toast.LENGTH_LONG).show();

                                }

                            });
                        }
                    };
                    new Thread(r).start();

                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On ok, the spinner, info text and Delete button are hidden again, returning the form
            // to its state before the conflict.
            if (deleteStatus != null && deleteStatus.equals("ok")) {
                Toast.makeText(getApplicationContext(),
                        "Device deleted succesfully.", Toast.LENGTH_LONG)
                        .show();
                deletedDevice = true;
                mySpinner.setVisibility(View.INVISIBLE);
                infoDeleteText.setVisibility(View.INVISIBLE);
                buttonDeleteDevice.setVisibility(View.INVISIBLE);
            } else {
                Runnable r = new Runnable() {
                    public void run() {

                        handler.post(new Runnable() {
                            public void run() {

                                Toast
                                        .makeText(
                                                getApplicationContext(),
                                                "A problem occured while trying to delete your Device.",
                                                Toast.LENGTH_LONG).show();

                            }

                        });
                    }
                };
                new Thread(r).start();
            }

        }

    }

    /**
     * Completes registration by calling the activation link that RegisterDevice received. The
     * reply body is a URI whose host, port and a and p parameters become the validate target and
     * credentials, and validation then starts.
     */
    private class ActivateDeviceAsyncTask extends AsyncTask<Void, Void, Void> {
        boolean failed;
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                // The dialog is built inside a try, so a failure while showing it is only logged
                // and the request still runs.
                pd = new ProgressDialog(MainTVActivity.this);
                pd.setMessage("Activating device...");
                pd.show();
            } catch (Exception e) {
                Log.d("registerDevice", " Exception " + e.getMessage());
            }

        }

        @Override
        protected Void doInBackground(Void... params) {

            HttpClient reg_client = Utilities.getNewHttpClient();
            String agent = System.getProperty("http.agent");
            HttpProtocolParams.setUserAgent(reg_client.getParams(), agent);

            // Splits activationURL at its first ? to get the endpoint, and after its first = to
            // get the id. Example: x/act?id=42 posts to x/act with id 42.
            int activeIndex = activationURL.indexOf("?");
            String activeIndex2 = activationURL.substring(0, activeIndex);

            int sIndex = activationURL.indexOf("=");
            String sIndex2 = activationURL.substring(sIndex + 1);

            Log.d("registrationDeviceURL", "registrationDeviceURL 3 -> "
                    + activeIndex2);
            HttpPost httpPost2 = new HttpPost(activeIndex2);
            try {
                List<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>();
                nameValuePairs2.add(new BasicNameValuePair("id", sIndex2));
                // raw=1 is sent with the id, and the code then treats the whole reply body as a
                // URI string.
                nameValuePairs2.add(new BasicNameValuePair("raw", "1"));

                httpPost2.setEntity(new UrlEncodedFormEntity(nameValuePairs2));

                HttpResponse response = reg_client.execute(httpPost2);
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    HttpEntity entity = response.getEntity();

                    if (entity != null) {

                        InputStream instream = entity.getContent();
                        resultJson = Utilities.convertStreamToString(instream);
                        Log.d("JSON", "JSON  registrationDeviceURL Result 4 -> "
                                + resultJson);
                        // Store the value of the returned Url

                        Uri uri = Uri.parse(resultJson);
                        host = uri.getHost();
                        port = uri.getPort();

                        String a = uri.getQueryParameter("a"); // get a parameter

                        String p = uri.getQueryParameter("p"); // get p parameter

                        // Store the login credentials
                        loginName = a;
                        loginPassword = p;
                        instream.close();
                        failed = false;
                        // The address is saved with the same -1/80 rule as registerDevice, before
                        // validation reads host and port.
                        if (port == -1 || port == 80) {

                            session.saveIpAddress(host);

                        } else {
                            session.saveIpAddress(host  + ":" + port);

                        }
                        // Call the verify
                        initProcess();

                    }
                } else {
                    Log.d("JSON", "JSON HTTP ERROR REQUEST Result -> "
                            + statusCode);
                    failed = true;
                    showCustomMessage("A problem occured while trying to register your Device.");
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The progress dialog is dismissed whether activation succeeded or not. The failure
            // message, if any, is shown by showCustomMessage.
            if (pd != null) {
                pd.dismiss();
            }

        }

    }

    /**
     * Registers the device name under the account with the provider. The reply gives a status and
     * an activation URL, and onPostExecute either activates the device or offers the spinner for
     * deleting one.
     */
    class RegisterDevice extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(MainTVActivity.this);
            pd.setMessage("Trying to register device...");
            // Not cancelable, so the dialog cannot be dismissed while the request runs.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("registrationDeviceURL", "registerDevice...");

            JSONObject json = new JSONObject();

            HttpClient reg_client = Utilities.getNewHttpClient();
            String agent = System.getProperty("http.agent");
            HttpProtocolParams.setUserAgent(reg_client.getParams(), agent);
            // Posts to registration/ver on the same provider address that
            // verifyRegistartionAsyncTAsk used for ver1.
            String url2 = urlPrefix + provider
                    + "/registration/ver/?";
            Log.d("registrationDeviceURL", "registrationDeviceURL -> " + url2);
            HttpPost httpPost2 = new HttpPost(url2);

            try {
                List<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>();
                nameValuePairs2.add(new BasicNameValuePair("user", userName));
                nameValuePairs2
                        .add(new BasicNameValuePair("contractid", contractId));
                nameValuePairs2.add(new BasicNameValuePair("email", "nomail"));
                nameValuePairs2.add(new BasicNameValuePair("devuser", device));
                // a random part keeps the password from following from the visible name
                nameValuePairs2.add(new BasicNameValuePair("devpw", md5(device + UUID.randomUUID())));

                httpPost2.setEntity(new UrlEncodedFormEntity(nameValuePairs2));

                HttpResponse response = reg_client.execute(httpPost2);
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    HttpEntity entity = response.getEntity();

                    if (entity != null) {

                        InputStream instream = entity.getContent();
                        resultJson = Utilities.convertStreamToString(instream);
                        Log.d("JSON", "JSON  REG Result 2 -> " + resultJson);
                        try {
                            json = new JSONObject(resultJson);
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                        instream.close();

                        // Read the activation status and URL of the reply
                        try {
                            // Missing keys give empty strings through optString, and an empty
                            // status matches no branch in onPostExecute.
                            activationStatus = json.optString("status");
                            Log.d("JSON", "activationStatus -> "
                                    + activationStatus);
                            activationURL = json.optString("activation");
                        } catch (Throwable e) {

                            e.printStackTrace();
                        }

                        instream.close();

                    }
                } else {
                    Log.d("RegisterAsync JSON",
                            "JSON HTTP ERROR REQUEST Result -> " + statusCode);
                    showCustomMessage("A problem occurred while trying to register your Device.");
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (pd != null) {
                pd.dismiss();
            }
            // ok starts ActivateDeviceAsyncTask. nouniq and nodev show the spinner built from the
            // earlier verify reply, and nover only shows a message.
            if (activationStatus != null) {
                if (activationStatus.equalsIgnoreCase("ok")) {

                    // Activate the device
                    new ActivateDeviceAsyncTask().execute();

                } else if (activationStatus.equals("nouniq")) {
                    showCustomMessage("Device is not unique\nYou can remove a device by\npressing the Remove Device button");
                    mySpinner.setVisibility(View.VISIBLE);
                    infoDeleteText.setVisibility(View.VISIBLE);
                    buttonDeleteDevice.setVisibility(View.VISIBLE);
                    // worldlist and world come from verifyRegistartionAsyncTAsk, so the spinner
                    // lists the devices named in that verify reply.
                    ArrayAdapter adapter = new ArrayAdapter(MainTVActivity.this,
                            android.R.layout.simple_spinner_item, worldlist);
                    mySpinner.setAdapter(adapter);
                    // performClick opens the dropdown at once. Choosing an item stores its p and
                    // name for DelDeviceAsyncTask.
                    mySpinner.performClick();
                    mySpinner
                            .setOnItemSelectedListener(new OnItemSelectedListener() {

                                @Override
                                public void onItemSelected(AdapterView<?> parent,
                                                           View view, int position, long arg3) {
                                    // world and worldlist are filled in the same order, so
                                    // position picks the matching entry in both.
                                    pToDelete = world.get(position).getP();
                                    nameToDelete = world.get(position).getName();

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> arg0) {

                                }
                            });
                } else if (activationStatus.equals("novas")) {
                    // nothing is shown for this status

                } else if (activationStatus.equals("nover")) {

                    showCustomMessage("Credentials cannot be verified");

                } else if (activationStatus.equals("nodev")) {

                    showCustomMessage("You have reached the maximum number of devices limit\nPlease remove a device by\npressing the Delete Device button");

                    // Same deletion controls as the nouniq case, shown when the device limit is
                    // reached.
                    mySpinner.setVisibility(View.VISIBLE);
                    infoDeleteText.setVisibility(View.VISIBLE);
                    buttonDeleteDevice.setVisibility(View.VISIBLE);
                    ArrayAdapter adapter = new ArrayAdapter(MainTVActivity.this,
                            android.R.layout.simple_spinner_item, worldlist);
                    mySpinner.setAdapter(adapter);
                    mySpinner.performClick();
                    mySpinner
                            .setOnItemSelectedListener(new OnItemSelectedListener() {

                                @Override
                                public void onItemSelected(AdapterView<?> parent,
                                                           View view, int position, long arg3) {
                                    pToDelete = world.get(position).getP();
                                    nameToDelete = world.get(position).getName();

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> arg0) {
                                }
                            });
                }
            } else {
                // Reached when the request failed or the reply had no body, since activationStatus
                // is only assigned during parsing.
                System.out.println("activationStatus is Null !!!!");
            }

        }

    }

    /**
     * First step of registration: checks user and contract id with the provider and collects the
     * devices already registered. ok leads to RegisterDevice, while nouniq or nodev let the user
     * pick a device to delete.
     */
    private class verifyRegistartionAsyncTAsk extends
            AsyncTask<Void, Void, Void> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(MainTVActivity.this);
            pd.setMessage("Verifying registration details...");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The lists are recreated on each run, so the spinner never mixes devices from two
            // replies.
            world = new ArrayList<RegisteredDevices>();
            worldlist = new ArrayList<String>();
            JSONObject json = new JSONObject();

            HttpClient reg_client = Utilities.getNewHttpClient();
            String agent = System.getProperty("http.agent");
            HttpProtocolParams.setUserAgent(reg_client.getParams(), agent);
            // provider must hold the server address. The Register handler sets it from the
            // resources just before starting this task.
            String url2 = urlPrefix
                    + provider + "/registration/ver1/?";
            Log.d("First registration URL", "First registration URL -> " + url2);
            HttpPost httpPost2 = new HttpPost(url2);

            try {
                List<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>();
                nameValuePairs2.add(new BasicNameValuePair("user", userName));
                nameValuePairs2
                        .add(new BasicNameValuePair("contractid", contractId));
                nameValuePairs2.add(new BasicNameValuePair("mail", "nomail"));
                nameValuePairs2.add(new BasicNameValuePair("buy", "true"));

                httpPost2.setEntity(new UrlEncodedFormEntity(nameValuePairs2));

                HttpResponse response = reg_client.execute(httpPost2);
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    HttpEntity entity = response.getEntity();

                    if (entity != null) {

                        InputStream instream = entity.getContent();
                        resultJson = Utilities.convertStreamToString(instream);
                        Log.d("JSON", "JSON REG Result 1 -> " + resultJson);
                        try {
                            json = new JSONObject(resultJson);
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                        instream.close();

                        // Read the status and the registered devices of the reply
                        try {
                            verifyStatus = json.optString("status");
                            Log.d("JSON", "verifyStatus -> " + verifyStatus);
                            // Get the JsonArray and store it into the device lists
                            JSONArray array = json.getJSONArray("devs");
                            for (int i = 0; i < array.length(); i++) {
                                // json is reused for each array element, because the outer reply
                                // is no longer needed past this point.
                                json = array.getJSONObject(i);
                                RegisteredDevices regDevices = new RegisteredDevices();
                                regDevices.setName(json.optString("name"));
                                regDevices.setP(json.optString("p"));
                                world.add(regDevices);
                                worldlist.add(json.optString("name"));
                            }

                        } catch (Throwable e) {

                            e.printStackTrace();
                        }

                    }
                } else {
                    Log.d("JSON", "JSON HTTP ERROR REQUEST Result!! -> "
                            + statusCode);
                    showCustomMessage("A problem occurred while trying to register your Device.");
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (pd != null) {
                pd.dismiss();
            }
            // Display a message depending on the status
            if (verifyStatus != null) {
                // Register the device
                if (verifyStatus.equals("ok")) {
                    RegisterDevice regDevice = new RegisterDevice();
                    // Runs on the thread pool so it does not queue behind any task on the serial
                    // executor.
                    regDevice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else if (verifyStatus.equals("nouniq")) {

                    mySpinner.setVisibility(View.VISIBLE);

                    infoDeleteText.setVisibility(View.VISIBLE);
                    buttonDeleteDevice.setVisibility(View.VISIBLE);
                    ArrayAdapter adapter = new ArrayAdapter(MainTVActivity.this,
                            android.R.layout.simple_spinner_item, worldlist);
                    mySpinner.setAdapter(adapter);
                    mySpinner.performClick();
                    mySpinner
                            .setOnItemSelectedListener(new OnItemSelectedListener() {

                                @Override
                                public void onItemSelected(AdapterView<?> parent,
                                                           View view, int position, long arg3) {
                                    pToDelete = world.get(position).getP();
                                    nameToDelete = world.get(position).getName();

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> arg0) {
                                }
                            });
                } else if (verifyStatus.equals("novas")) {
                    // novas and nover only change the info text, which stays hidden unless an
                    // earlier nouniq or nodev made it visible. nover also shows a toast.
                    infoDeleteText
                            .setText("There was a problem with registration.");

                } else if (verifyStatus.equals("nover")) {
                    infoDeleteText.setText("Credentials cannot be verified.");

                    showCustomMessage("Credentials cannot be verified");

                } else if (verifyStatus.equals("nodev")) {

                    // The limit message goes into the info text, which is made visible together
                    // with the spinner and the Delete button.
                    infoDeleteText
                            .setText("You have reached the maximum number of devices limit. Please remove a device by pressing the Delete Device button");

                    mySpinner.setVisibility(View.VISIBLE);

                    infoDeleteText.setVisibility(View.VISIBLE);
                    buttonDeleteDevice.setVisibility(View.VISIBLE);
                    ArrayAdapter adapter = new ArrayAdapter(MainTVActivity.this,
                            android.R.layout.simple_spinner_item, worldlist);
                    mySpinner.setAdapter(adapter);
                    mySpinner.performClick();
                    mySpinner
                            .setOnItemSelectedListener(new OnItemSelectedListener() {

                                @Override
                                public void onItemSelected(AdapterView<?> parent,
                                                           View view, int position, long id) {
                                    pToDelete = world.get(position).getP();
                                    nameToDelete = world.get(position).getName();

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> arg0) {
                                }
                            });
                }
            } else {
                showCustomMessage("Something went wrong with the Server url. Please try again.");
            }

        }
    }

    /**
     * doInBackground does nothing, so DNSRegistration is created on the main thread in
     * onPostExecute, after the task has passed through the AsyncTask executor.
     */
    private class DnsRegTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dns = new DNSRegistration(MainTVActivity.this);
        }
    }

    /**
     * Another way to start DNSRegistration: it builds it on the background thread, and only when
     * the device is online.
     */
    AsyncTask<Void, Void, Void> startDNSAsyncTask = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
            if(isOnline()){
                dns = new DNSRegistration(MainTVActivity.this);

            }
            return null;
        }
    };

}
