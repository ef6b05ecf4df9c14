/*
 * Finds remote devices on the local Wi-Fi by multicast, lets the user pick one, opens a TCP
 * connection to it on port 4500 and then sends key presses, touch-pad gestures and Wi-Fi setup
 * requests as small binary frames. Discovery runs in Client on its own thread and fills
 * ipAddressList, which backs the device dialog. Choosing a device starts ClientThread to set
 * socket, and the click handler waits for it and builds the shared DataOutputStream out. Every
 * sender either returns early or fails inside a catch while out is null, so nothing is sent before
 * a connection exists. requestScan is the only path that reads replies, and it does so
 * synchronously on the UI thread.
 */
package com.teltafen.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltafen.controller.DNS;
import com.teltafen.utils.AndroidToLinuxKeyCode;
import com.teltafen.utils.UnsupportedKeyCodeException;
import com.teltafen.utils.WiFiNetwork;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * isRemoteConnected, remoteIP and serverAddr are static, so they are shared by all instances and
 * keep their values after this activity finishes; onCreate resets only isRemoteConnected.
 */
public class ShowPtDevicesActivity extends Activity  {
    /**
     * The phone's own Wi-Fi address in dotted form, set in onCreate and compared by Client to drop
     * replies that come from this device; it stays null when there is no connection info.
     */
    String ip;
    /**
     * Discovered device addresses without duplicates; only changed on the UI thread because the
     * device dialog's adapter wraps this exact list.
     */
    private ArrayList<String> ipAddressList;

    ArrayAdapter<String> devicesAdapter;
    ListView devicesList;
    private TextView mNearbyDevices;
    DNS dns;
    WifiManager wifiApManager;
    private Handler handler;

    private float firstPressX;
    private float firstPressY;
    public ProgressBar mProgressBar;

    // set by the connecting thread, read on the UI thread
    private volatile Socket socket;
    ListView lv;
    private ListView mListView;
    private Button mSendStringToRemote;
    private String hostTargetIp;
    private String targetIP = null;
    private TextView mInfoTextView;
    private TextView mRegPocketTVTxt;

    private ImageView mCloseActivity;
    private ImageView mLogo;
    private ImageButton mHomeBtn;
    private ImageButton mBackBtn;
    private ImageButton mTasksBtn;
    private ImageButton mShowKeyboard;
    private TextView pocketTvNetworking;
    private View drawerView;
    /**
     * Null until the device dialog has been opened once; Client checks for null before notifying
     * it.
     */
    ArrayAdapter<String> arrayAdapter;
    static public boolean isRemoteConnected;
    static public String remoteIP;
    private DataInputStream in;
    /**
     * The single output stream to the connected device; null until a connection succeeds, and
     * every sender checks it or catches the failure.
     */
    private DataOutputStream out;

    /**
     * True once a move frame has been written since the last down; ACTION_UP uses it to tell a
     * click from a drag.
     */
    private boolean isMovement;
    /**
     * True after the one-off frame 8 has been sent for the current multi-finger stretch; reset as
     * soon as a move arrives with a single pointer.
     */
    private boolean twoFinger;
    private boolean gestureInProgress = false;
   static public InetAddress serverAddr;


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.remote_devices_ui);
        isRemoteConnected = false;
        ipAddressList = new ArrayList<String>();
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A Wi-Fi multicast lock is needed on Android for the discovery socket to receive
        // multicast replies.
        WifiManager.MulticastLock lock  = wm.createMulticastLock("mydebuginfo");
        lock.acquire();

        WifiInfo wimanager = wm.getConnectionInfo();

        if (wimanager != null) {
            Log.d("BSSID", "getBSSID:" + wimanager.getBSSID());

            // getIpAddress packs the address lowest byte first, so the low byte is printed as the
            // first field and the high byte as the last.
            int ipAddress2 = wimanager.getIpAddress();
            ip = String.format("%d.%d.%d.%d", (ipAddress2 & 0xff), (ipAddress2 >> 8 & 0xff), (ipAddress2 >> 16 & 0xff),(ipAddress2 >> 24 & 0xff));
        }

        mInfoTextView = (TextView) findViewById(R.id.contractTextView);
        mInfoTextView.setVisibility(View.INVISIBLE);

        mProgressBar = (ProgressBar) findViewById(R.id.scanProrBar);
        mProgressBar.setVisibility(View.INVISIBLE);

        mLogo = (ImageView) findViewById(R.id.categoryimageView);
        mLogo.setVisibility(View.INVISIBLE);

        // PocketTV Devices List
        mListView = (ListView) findViewById(R.id.devicesListView2);
        mListView.setVisibility(View.GONE);

        // Search PocketTV at network
        Thread cThread = new Thread(new Client());
        // Discovery starts as soon as the screen is created, so the list can fill before the user
        // opens the device dialog.
        cThread.start();

        // Home Button action
        mHomeBtn = (ImageButton) findViewById(R.id.searchButton);
        mHomeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The code goes through sendKeyEvent, so it is converted by
                    // AndroidToLinuxKeyCode first; if that fails, only a warning is logged and
                    // nothing is sent.
                    sendKeyDown(999);
                    sendKeyUp(999);
                } catch (Exception e) {e.printStackTrace();}
            }
        });

        // Back Button action
        mBackBtn = (ImageButton) findViewById(R.id.button4);
        mBackBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    sendKeyDown(158);
                    sendKeyUp(158);
                } catch (Exception e) {e.printStackTrace();}
            }
        });

        //Last Tasks
        mTasksBtn = (ImageButton) findViewById(R.id.button3);
        mTasksBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    sendKeyDown(888);
                    sendKeyUp(888);
                } catch (Exception e) {e.printStackTrace();}
            }
        });

        // Show Keyboard
        mShowKeyboard = (ImageButton) findViewById(R.id.btnKeyboard);
        mShowKeyboard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imeManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Keys typed on the soft keyboard then reach dispatchKeyEvent and are forwarded to
                // the device.
                imeManager.toggleSoftInput(0, 0);
            }
        });



        pocketTvNetworking = (TextView) findViewById(R.id.ConfigPocketTvWifitxtView);
        pocketTvNetworking.setVisibility(View.INVISIBLE);
        pocketTvNetworking.setPadding(0, 0, 0, 80);
        pocketTvNetworking.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs requestScan on the UI thread; it does nothing until out exists.
                requestScan();
            }
        });

        // Click Button
        mConnect = (TextView) findViewById(R.id.button2);
        mConnect.setVisibility(View.VISIBLE);
        mConnect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new dialog is built on every click, but its adapter wraps the live
                // ipAddressList, so devices found later still appear.
                final Dialog dialog = new Dialog(ShowPtDevicesActivity.this);
                dialog.setContentView(R.layout.choose_ptv);
                lv = (ListView) dialog.findViewById(R.id.devicesListView);

                OnItemClickListener itemListener = new OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v,
                                            int position, long id) {

                        // The clicked row's text is the address; it is also stored in the static
                        // remoteIP.
                        targetIP = lv.getItemAtPosition(position).toString();
                        remoteIP = targetIP;
                        Toast.makeText(getApplicationContext(), targetIP,
                                Toast.LENGTH_SHORT).show();
                        // Cleared first so that the check below cannot succeed with a socket left
                        // over from an earlier connection.
                        socket = null;
                        Thread startSocketCom = new Thread(new ClientThread());
                        startSocketCom.start();
                        try {
                            // waits for the connection, at most 3 s
                            startSocketCom.join(3000);
                        } catch (Throwable e) {e.printStackTrace();}
                        try {
                           // A null socket throws a NullPointerException here, which the Throwable
                           // catch turns into the no-connection path.
                           out = new DataOutputStream(socket.getOutputStream());
                        } catch (Throwable e) {
                            // no connection: the screen does not show one
                            e.printStackTrace();
                            out = null;
                            dialog.dismiss();
                            return;
                        }
                        isRemoteConnected = true;
                        mConnect.setText("Connected to (" + targetIP + ")  PocketTV");
                        mInfoTextView.setVisibility(View.VISIBLE);
                        pocketTvNetworking.setVisibility(View.VISIBLE);
                        // drawerView is assigned later in onCreate, but this handler can only run
                        // after onCreate has returned, so it is set by then.
                        drawerView.setBackgroundColor(Color.parseColor("#5974A2"));
                        mInfoTextView.setText("Move your finger to this area to control the remote cursor. With one click you can make a selection and with two fingers you can scroll.");
                        dialog.dismiss();
                    }
                };

                lv.setOnItemClickListener(itemListener);

                dialog.setCancelable(true);
                dialog.setTitle("Select a PocketTV to connect.");
                // The adapter holds ipAddressList itself rather than a copy, which is what lets
                // Client's notifyDataSetChanged update an open dialog.
                arrayAdapter = new ArrayAdapter<String>(ShowPtDevicesActivity.this,
                        android.R.layout.simple_list_item_1, ipAddressList);

                lv.setAdapter(arrayAdapter);

                dialog.show();
            }
        });

        mNearbyDevices = (TextView) findViewById(R.id.nearbyDevicesBtn);
        mRegPocketTVTxt = (TextView) findViewById(R.id.regTextView);
        mRegPocketTVTxt.setVisibility(View.INVISIBLE);

        // Close the Remote Device form
        mCloseActivity = (ImageView) findViewById(R.id.close);
        mCloseActivity.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the socket also closes its streams, so later writes through out fail and
                // are caught by the senders.
                if (socket != null)
                    try { socket.close();} catch (IOException e) {e.printStackTrace();}

                finish();
            }
        });

        // Touch Screen

        twoFinger = false;
        drawerView = findViewById(R.id.epgnowlineview);
        drawerView.setBackgroundColor(Color.BLACK);
        Bundle activityInfo = getIntent().getExtras();
        // Without extras onCreate returns here, so the touch listener and editText below are never
        // set up.
        if (activityInfo == null)
            return;
        String mySubString = "main";
        String item = activityInfo.getString("activity");

        // Check if the Main Activity is the caller activity.
        // In this case include more visible items.
        if (item != null && item.equals(mySubString)) {
            drawerView.setVisibility(View.VISIBLE);
            mHomeBtn.setVisibility(View.VISIBLE);
            mTasksBtn.setVisibility(View.VISIBLE);
            mBackBtn.setVisibility(View.VISIBLE);
            mShowKeyboard.setVisibility(View.VISIBLE);
            mInfoTextView.setVisibility(View.VISIBLE);
            mInfoTextView.setText("You are not connected to any remote PocketTV.");
            mNearbyDevices.setVisibility(View.INVISIBLE);
        }


        drawerView.setOnTouchListener(new OnTouchListener() {

            // x1 and y1 hold the last point already reported, not the point where the finger went
            // down.
            private float dx,dy,x1,y1,x2,y2;

            private long startClickTime;
            private final int MAX_CLICK_DURATION = 400;

            // use this to eliminate single touch movement that is actually
            // short so they won't trigger a single click event
            private final int MAX_CLICK_DISTANCE = 5;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int pointerCount = event.getPointerCount();
                 // getAction is compared without masking, so secondary-pointer down and up events
                 // match no case; a second finger is seen only through the pointer count of move
                 // events.
                 switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Log.d("ACTION_DOWN", "ACTION_DOWN");

                        isMovement = false;

                        x1 = event.getX();
                        y1 = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        try {

                            // A touch without movement is a click
                            if (isMovement == false) {
                                try {
                                    byte buf = 5;
                                    out.write(buf);
                                } catch (Throwable e) { }
                            }

                            // Frame 6 is sent on every up; when out is null the write throws and
                            // the outer catch logs it.
                            byte[] buf = {(byte) 6};
                            for (int j = 0; j < buf.length; j++) {
                                Log.d("byte ", "Byte " + j + " = " + buf[j]);
                            }
                            out.write(buf);
                            out.flush();
                            isMovement = false;

                        } catch (Exception e) {
                            Log.e("MotionEventDispatcher", "Failed to send move event", e);
                        }

                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {

                        x2 = event.getX();
                        y2 = event.getY();
                        // These are deltas from the previous event, because x1 and y1 are moved
                        // forward at the end of each move.
                        dx = x2 - x1;
                        dy = y2 - y1;

                        // Frame 8 goes out once, on the first move that has more than one pointer,
                        // and carries the pointer count and the current delta.
                        if (pointerCount > 1) {
                            if (twoFinger == false) {
                                byte[] buf2 = new byte[6];
                                buf2[0] = (byte) 8;
                                buf2[1] = (byte) pointerCount;
                                // Each delta is truncated to an int and sent as two bytes, high
                                // byte first, in two's complement: dx 300 gives 0x01 0x2C, and dx
                                // -3 gives 0xFF 0xFD; values outside -32768..32767 lose their
                                // upper bits.
                                int dxi = (int) dx;
                                buf2[2] = (byte) (((int) dxi & 0x0000FF00) >> 8);
                                buf2[3] = (byte) ((int) dxi & 0x000000FF);

                                int dyi = (int) dy;
                                buf2[4] = (byte) (((int) dyi & 0x0000FF00) >> 8);
                                buf2[5] = (byte) ((int) dyi & 0x000000FF);
                                try {
                                    out.write(buf2);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    out.flush();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                twoFinger = true;
                            }
                        } else {
                            twoFinger = false;
                        }

                        try {
                            // Frame 4 is five bytes: the code 4, then dx and dy as two bytes each,
                            // encoded as above; it is sent on every move, with one finger or
                            // several.
                            byte[] buf = new byte[5];
                            buf[0] = (byte) 4;

                            int dxi = (int) dx;
                            buf[1] = (byte) (((int) dxi & 0x0000FF00) >> 8);
                            buf[2] = (byte) ((int) dxi & 0x000000FF);


                            int dyi = (int) dy;
                            buf[3] = (byte) (((int) dyi & 0x0000FF00) >> 8);
                            buf[4] = (byte) ((int) dyi & 0x000000FF);


                            for (int j = 0; j < buf.length; j++) {
                                Log.d("byte ", "Byte " + j + " = " + buf[j]);
                            }

                            out.write(buf);
                            out.flush();
                            // Set only after a successful write, so if sending fails the following
                            // up is still treated as a click.
                            isMovement = true;

                        } catch (Exception e) {
                            Log.e("MotionEventDispatcher", "Failed to send move event", e);
                        }

                        // While two fingers are down, frame 7 follows frame 4 on every move,
                        // including the move that just sent frame 8.
                        if (twoFinger == true) {
                            byte[] buf2 = new byte[6];
                            buf2[0] = (byte) 7;
                            buf2[1] = (byte) pointerCount;

                            int dxi = (int) dx;
                            buf2[2] = (byte) (((int) dxi & 0x0000FF00) >> 8);
                            buf2[3] = (byte) ((int) dxi & 0x000000FF);


                            int dyi = (int) dy;
                            buf2[4] = (byte) (((int) dyi & 0x0000FF00) >> 8);
                            buf2[5] = (byte) ((int) dyi & 0x000000FF);


                              try {
                                out.write(buf2);
                              } catch (Exception e1) {
                                  e1.printStackTrace();
                              }
                              try {
                                 out.flush();
                              } catch (Exception e1) {
                                     e1.printStackTrace();
                              }
                        }

                        // Advancing the reference point keeps every sent delta incremental; for
                        // example, moves to x 10, 15 and 22 from a down at x 0 send 10, 5 and 7.
                        x1 = x2;
                        y1 = y2;
                        break;
                    }

                }
                // Returning true consumes the down event, which is what makes Android deliver the
                // later move and up events to this listener.
                return true;
            }
        });

        editText = (EditText) findViewById(R.id.sendEditText);
    }

    private EditText editText;
    int prevkey = -1;

    public void sendKeyDown(int c) {
        sendKeyEvent(2, c);
    }

    public void sendKeyUp(int c) {
        sendKeyEvent(3, c);
    }

    /**
     * Send a key up/down event. The keycode is Android KeyEvent code.
     * Event 2 is key down, event 3 is key up.
     */
    private void sendKeyEvent(int event, int keycode) {
        try {
            // convert throws UnsupportedKeyCodeException for codes it cannot map; that is caught
            // below, and then nothing is sent.
            keycode = AndroidToLinuxKeyCode.convert(keycode);
            if (keycode >= AndroidToLinuxKeyCode.SHIFTED) {
                // Codes from 2000 on are shifted keys: drop the prefix and wrap in left shift (42)
                String codeText ="";
                codeText+=keycode;
                codeText = codeText.substring(2);
                Log.d("CAPS","converted "+keycode+" new "+Integer.parseInt(codeText));
                keycode = Integer.parseInt(codeText);
                if (out == null) return;
                try {
                    // Each frame is three bytes, the event byte followed by a two-byte code; the
                    // key is framed by code 42 on both sides, all with the same event byte, so a
                    // key down sends three down frames and a key up sends three up frames.
                    out.writeByte(event);
                    out.writeShort(42);
                    out.flush();

                    out.writeByte(event);
                    out.writeShort(keycode);
                    out.flush();

                    out.writeByte(event);
                    out.writeShort(42);
                    out.flush();
                } catch (Exception ex) {
                    Log.e("KeyEventDispatcher", "Failed to send event", ex);
                }
            } else {
                sendLinuxKeyEvent(event, keycode);
            }
        } catch (UnsupportedKeyCodeException ex) {
            // keycode still holds the value passed in here, because the assignment at the top did
            // not complete.
            Log.w("KeyEventDispatcher", "Unsupported key code: " + keycode);
        }
    }


    /**
     * Writes one three-byte frame: the event byte (2 or 3), then the code as a two-byte short,
     * high byte first.
     */
    private void sendLinuxKeyEvent(int event, int keycode) {
        if (out == null) return;
        try {
            out.writeByte(event);
            out.writeShort(keycode);
            out.flush();
        } catch (Exception ex) {
            Log.e("KeyEventDispatcher", "Failed to send event", ex);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only down events are forwarded, and each one sends both a down and an up, so a held key
        // produces one press on the device.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int androidKeycode = event.getKeyCode();

            // The value sent is the Unicode character for the key with the current meta state, not
            // getKeyCode; keys without a character give 0, which then goes to the key-code
            // conversion.
            int c = event.getUnicodeChar(event.getMetaState());
            int number = c;
            char keychar = (char) c;

            if (androidKeycode != KeyEvent.KEYCODE_MENU && androidKeycode != KeyEvent.KEYCODE_SHIFT_LEFT) {
                try {

                    Log.d("Client", "LETTER: "+keychar+"  NUMBER: "+number);

                    sendKeyDown((char) c);
                    sendKeyUp((char) c);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Passing to super keeps normal local key handling, such as Back closing the activity.
        return super.dispatchKeyEvent(event);
    }

    /**
     * The positive button finishes the activity; the negative button has no action and only closes
     * the dialog.
     */
    protected final Dialog onCreateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(
                "You have successfully connected to Remote Device. This dialog will now close.")
                .setCancelable(false)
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

    private TextView mConnect;
    private EditText mEditText;

    public class Client implements Runnable {

        // When we create a datagram to send, we need to specify a port. We will
        // also specify this port on the server, and both sides must match in
        // order to facilitate communication.
        private static final int SERVER_PORT = 4500;

        // This is since we are broadcasting the datagram we need to provide it
        // a special IP address. This is the IP address that all devices
        // connected to the same subnet will receive broadcasts on.

        @Override
        public void run() {
            try {
                // The probe bytes come from String.getBytes, which uses the platform default
                // charset.
                byte[] tcpData = "where2".getBytes();
                // The multicast socket is bound to port 4500, the same port that ClientThread
                // later uses for TCP.
                MulticastSocket socket = new MulticastSocket(SERVER_PORT);
                // With the java.net API, true asks the socket to disable local loopback; the
                // address comparison below still removes this device's own address.
                socket.setLoopbackMode(true);
                // The group address is read from a string resource, so it can be changed without
                // touching this code.
                InetAddress socketAddress = InetAddress.getByName(getString(R.string.pockettv_discovery_address));

                Log.d("MULTICAST", "LOCAL IP  " + ip);

                // Five rounds of send, wait and receive; receive has no timeout, so each round
                // blocks until some datagram arrives, and the thread may wait forever if no device
                // answers.
                for (int j = 0; j < 5; j++) {
                    DatagramPacket packet = new DatagramPacket(tcpData, tcpData.length, socketAddress, SERVER_PORT);
                    socket.send(packet);
                    Thread.sleep(500);

                    // Replies longer than 256 bytes are cut to fit this buffer; only the sender's
                    // address is used anyway.
                    byte[] data = new byte[256];
                    packet = new DatagramPacket(data, data.length);
                    socket.receive(packet);
                    Log.d("Received Packet", "Received Packet: " + new String(packet.getData()));
                    // For a received packet the host name part is empty, so toString gives "/"
                    // followed by the address, and substring(1) removes the slash.
                    String hostAddress = packet.getAddress().toString().substring(1);
                    Log.d("RECEIVED", "packet ip address: " + hostAddress);

                    if (!hostAddress.equals(ip)) {
                        // Add to List if not in the array list; the list backs the device
                        // dialog's adapter, so it changes on the UI thread
                        final String found = hostAddress;
                        // The add and the duplicate check run on the UI thread, so adapter reads
                        // never overlap with changes to the list.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (!ipAddressList.contains(found)) ipAddressList.add(found);
                                if (arrayAdapter != null) arrayAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
                socket.close();

            } catch (Exception ex) {
                Log.e("UDP", "Client error", ex);
            }
        }

    }

    class ClientThread implements Runnable {

        @Override
        public void run() {

            try {
                // Any failure is only printed and leaves socket null, which the item click handler
                // takes as a failed connection.
                serverAddr = InetAddress.getByName(targetIP);
                socket = new Socket(serverAddr, 4500);
            } catch (UnknownHostException e1) {e1.printStackTrace();} catch (IOException e1) {
                e1.printStackTrace();
            }

        }

    }

    /**
     * Sends the same frame as the password dialog in requestScan: the byte 11, the serialized
     * network, then the password with writeUTF, which adds a two-byte length prefix.
     */
    public void connect(WiFiNetwork net, String password) {
        if (out == null) return;
        try {
            out.writeByte(11);
            net.serialize(out);
            out.writeUTF(password);
            out.flush();
        } catch (Exception ex) {
            Log.e("WiFiConnectOpCodes", "Failed to request WiFi connection", ex);
        }



    }

    /**
     * Reads the first four bytes as a big-endian int: {0, 0, 1, 2} gives 258; the array needs at
     * least four elements.
     */
    public static int byteArrayToInt(byte[] b)
    {
        return b[3] & 0xFF |
                (b[2] & 0xFF) << 8 |
                (b[1] & 0xFF) << 16 |
                (b[0] & 0xFF) << 24;
    }

    public void requestScan() {


        if (out == null) return;
        try {

            // permitAll stops StrictMode from throwing NetworkOnMainThreadException, since the
            // write and the blocking reads below run on the UI thread.
            if (android.os.Build.VERSION.SDK_INT > 9) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            // The single byte 10 is the whole request; the reply is read straight after it on the
            // same socket.
            out.writeByte(10);
            out.flush();

            // the reply is read on the UI thread: a silent remote holds it at most 3 s
            socket.setSoTimeout(3000);
            // A new DataInputStream is made on each call over the same socket stream; requestScan
            // is the only reader of it.
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] myOpCode = new byte[1];
            // The first reply byte is read and ignored; only the count and the network records
            // that follow it are used.
            in.readFully(myOpCode);
            byte[] myLength = new byte[4];
            in.readFully(myLength);
            // A count of zero or less skips the loop and shows an empty list; each record is read
            // by the WiFiNetwork constructor in order.
            int numberOfNetwors = byteArrayToInt(myLength);
            System.out.println("number of networks:"+numberOfNetwors);
            List<WiFiNetwork> networks = new ArrayList<WiFiNetwork>();
            for (int i =0;i<numberOfNetwors;i++)
                networks.add(new WiFiNetwork(in) );

            final List<WiFiNetwork> wifiNetworks = networks;



            final Dialog selectNetworkDlg = new Dialog(this);
            selectNetworkDlg.setContentView(R.layout.choose_ptv);
            final ListView listViewNetworks = (ListView) selectNetworkDlg.findViewById(R.id.devicesListView);

            AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v,int position, long id) {

                    // wifiNetworks and the adapter both hold the same list, so the SSID and
                    // selectedNetwork refer to the same clicked row.
                    final String ssid = wifiNetworks.get(position).getSsid().toString();


                    final WiFiNetwork selectedNetwork = (WiFiNetwork) (listViewNetworks.getAdapter().getItem(position));

                    final Dialog giveNetworkPassword = new Dialog(ShowPtDevicesActivity.this);
                    giveNetworkPassword.setContentView(R.layout.give_wifi_password);
                    final EditText passwordEdtText = (EditText) giveNetworkPassword.findViewById(R.id.passwordEditText);
                    Button connectWifi = (Button) giveNetworkPassword.findViewById(R.id.connectWifiButton);
                    connectWifi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Leading and trailing spaces are trimmed from the password before it
                            // is sent.
                            String password = passwordEdtText.getText().toString().trim();

                            if (out == null) return;
                            try {
                                // Request layout: the byte 11, then the network's own
                                // serialization, then the password written with writeUTF.
                                out.writeByte(11);
                                selectedNetwork.serialize(out);
                                out.writeUTF(password);
                                out.flush();
                                // Both dialogs close only after a successful write; if sending
                                // fails they stay open so the user can try again.
                                giveNetworkPassword.dismiss();
                                selectNetworkDlg.dismiss();
                            } catch (Exception ex) {
                                Log.e("WiFiConnectOpCodes", "Failed to request WiFi connection", ex);
                            }

                        }
                    });

                    giveNetworkPassword.setCancelable(true);
                    giveNetworkPassword.setTitle("Password for "+ssid);
                    giveNetworkPassword.show();



                }
            };

            listViewNetworks.setOnItemClickListener(itemListener);

            selectNetworkDlg.setCancelable(true);
            selectNetworkDlg.setTitle("Select a Network to connect.");
            // ArrayAdapter shows each WiFiNetwork through its toString.
            listViewNetworks.setAdapter(new ArrayAdapter<WiFiNetwork>(this,android.R.layout.simple_list_item_1, networks));

            selectNetworkDlg.show();

        } catch (Exception ex) {
            Log.e("WiFiListOpCode", "Failed to request WiFi scan", ex);
        }
    }
}
