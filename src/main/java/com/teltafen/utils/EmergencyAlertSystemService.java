/*
 * Runs an Android service that keeps a socket link to a configured emergency alert server. It
 * filters incoming alerts by FIPS area code and turns server commands into calls on a registered
 * client. onStartCommand reads the address and port from Config and starts a worker thread that
 * builds a StbSocketCommunicator from an alive message, a logger and a command handler. Each
 * command goes through isFipsMine and then parseCommandString. Type 4 commands are multi-part
 * alerts assembled across calls in fields keyed by session id; other types carry notifications, a
 * logging switch and remote key presses handled by executeAction. A client binds, gets the
 * instance from LocalBinder and calls registerClient before any callback can fire.
 */
package com.teltafen.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.teltafen.tvepg.config.Config;
import com.teltafen.ui.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import fenvonia.CommanderIface;
import fenvonia.LoggerIface;
import fenvonia.StbSocketCommunicator;
import fenvonia.objects.CommandObject;
import fenvonia.objects.ResponseObject;

/**
 * The alert-assembly fields (mCurrentSid, mCurrentSeq, mSawEverything, mShouldIgnore, mPriority,
 * stringBuffer) keep their values from one command to the next. isFipsMine and parseCommandString
 * are synchronized, so each call runs alone on the service instance's lock, though handleCommand
 * calls them one after the other as two separate locked calls.
 */
public class EmergencyAlertSystemService extends Service {
    private final IBinder mBinder;
    /**
     * parseCommandString sends a command to executeAction only when it starts with this word, and
     * executeAction then requires it as the exact first semicolon-separated field.
     */
    public static final String ACTION = "action";
    private static final String ARG_IP_ADDRESS = "ipaddress";
    private static final String ARG_PORT = "port";
    public static final String REMOTEOUT_ON = "remoteout_on";
    /**
     * The key strings are matched by executeAction against the whole text after the second
     * semicolon, ignoring case: "KC 40" matches DOWN, but "kc 40 " with a trailing space matches
     * nothing.
     */
    public static final String EXIT = "kc 115";
    public static final String OK = "kc 10";
    public static final String NUM1 = "kc 49";
    public static final String NUM2 = "kc 50";
    public static final String NUM3 = "kc 51";
    public static final String NUM4 = "kc 52";
    public static final String NUM5 = "kc 53";
    public static final String NUM6 = "kc 54";
    public static final String NUM7 = "kc 55";
    public static final String NUM8 = "kc 56";
    public static final String NUM9 = "kc 57";
    public static final String NUM0 = "kc 48";
    public static final String LEFT_ARROW = "kc 37";
    public static final String RIGHT_ARROW = "kc 39";
    public static final String DOWN = "kc 40";
    public static final String UP = "kc 38";
    public static final String SEMICOLON = ";";
    public static final String SENDLOGOUT = "sendLogout";
    public static final String GETUSER_RATING = "getUserRating";
    public static final String GETCURRENT_RATING = "getCurrentRating";
    public static final String GETCURRENT_TIME = "getCurrentTime";
    /**
     * A non-alert command starting with this prefix has it stripped, and the rest then goes
     * through the notification and action checks.
     */
    public static final String OBEY = "obey:";
    public static final String GETVIDEO_URL = "getvideourl";
    public static final String GETUPTIME = "getUptime";
    public static final String GETFIPS = "getFips";
    public static final String EASPARAMS="getEASParams";
    public static final String GETPARAMS="getParams";
    public static final String GETAUTOTUNELIST="getAutotuneList";
    public static final String GETPROXY_HOST_AND_PORT = "getProxyHostAndPort";
    public static final String WHICH_STREAM = "whichStream";
    public static final String WHICH_VERSION = "whichVersion";
    public static final String DISPLAY_LOCAL_NOTIFICATION = "displayLocalNotification";
    public static final String FRAME_MSG = "frameMsg";
    public static String uuid;
    /**
     * Config singleton that supplies the server address and port, the STB id fallback, the MAC
     * address, the FIPS code and the alert title.
     */
    Config mPrefManager = Config.getInstance();
    NotificationCompat.Builder mBuilder;
    NotificationManager notificationManager;
    /**
     * Both are re-read on every onStartCommand and read again on the worker thread when the
     * communicator is built; getEASParams logs them.
     */
    private Integer mPort;
    private String mIPAdress;
    /**
     * Prefixes of the '^'-separated caller ID parameters in a displayLocalNotification command.
     */
    private final String mCallerIDFOR = "for=";
    private final String mCallerIDFROM = "from=";
    private final String mCallerIDName = "name=";
    /**
     * Assigned on the worker thread started by startCommunicationClient, so it stays null until
     * that thread has constructed the communicator; onDestroy sets it back to null.
     */
    private StbSocketCommunicator comm = null;
    /**
     * Session id of the alert being assembled. Null means no alert is in progress, so the next
     * type 4 command opens a new one.
     */
    String mCurrentSid = null;
    /**
     * Set when the current sid's alert is dispatched, so later parts with the same sid cannot
     * dispatch it again.
     */
    boolean mShouldIgnore = false;
    /**
     * True once the part with seq 1 has been taken for the current sid, which means the whole text
     * is in stringBuffer.
     */
    boolean mSawEverything = false;
    /**
     * Lowest seq accepted for the current sid; only a part with exactly one less is appended next.
     */
    int mCurrentSeq = -1;
    /**
     * Priority field of the first part of the current sid; "H" selects high-priority handling.
     * clearVars leaves it as it is.
     */
    String mPriority = null;
    /**
     * Replaced from Config in startCommunicationClient. It must parse as an int, or each FIPS
     * check throws and treats the alert as not for this device.
     */
    String myFips = "2222";
    /**
     * Last command type seen. Both parse methods and clearVars write it, and it is read only in
     * log output.
     */
    int mType = -1;
    /**
     * Collects the text fields of an alert's parts in arrival order. It is emptied when a new sid
     * starts and replaced by clearVars.
     */
    StringBuffer stringBuffer = new StringBuffer();
    /**
     * Static flag that is true from onStartCommand until onDestroy, so other classes can see
     * whether the service is running.
     */
    public static boolean easServiceRunning = false;
    /**
     * Null until registerClient is called. Several call sites test it for null before calling into
     * it.
     */
    Callbacks activity;

    private long startTime = 0;
    /**
     * Async type id used by sendLogging. It is 10 until a remoteout_on command replaces it with
     * that command's id.
     */
    int remoteoutOnAsyncTypeId = 10;
    /**
     * Gate for sendLogging. It is set after comm.start and by remoteout_on, and cleared by the
     * communicator's handleStop.
     */
    boolean sendCommand = false;

    Thread stbProxyThread = null;


    /**
     * Gives in-process clients the service object itself, so they can call registerClient and
     * sendLogging directly.
     */
    public class LocalBinder extends Binder {
        public EmergencyAlertSystemService getServiceInstance() {
            return EmergencyAlertSystemService.this;
        }
    }

    /**
     * The binder is created once, so every onBind returns the same instance.
     */
    public EmergencyAlertSystemService() {
        mBinder = new LocalBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Each call re-reads the address and port and starts another client thread. A failure is
     * printed and the call still returns START_NOT_STICKY, so the system does not recreate the
     * service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            mIPAdress = mPrefManager.getEAS_address();
            mPort = mPrefManager.getEAS_port();

            System.out.println("Eas Service started: "+mIPAdress+":" + mPort);
            easServiceRunning = true;

            startCommunicationClient();

        } catch (Throwable t) {
            t.printStackTrace();
        }
        return START_NOT_STICKY;
    }

    /**
     * Terminates the communicator and drops the reference before clearing the running flag.
     */
    @Override
    public void onDestroy() {
        try {
            if(comm != null){
                comm.terminate();
                comm =  null;
            }
            System.out.println("Eas Service onDestroy...");
            easServiceRunning = false;
            super.onDestroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Implemented by the registered client. parseCommandString drives the alert and notification
     * calls, and executeAction drives onRemoteControl.
     */
    public interface Callbacks {
        public void onEASFragmentShowAlert(String title, String msg, boolean highlight);
        public void onEASFragmentHideAlert();
        public void onEASFragmentTuneToVideo(boolean highPriority, String message);
        public void onEASFragmentStopVideo();
        public String activeFragmentName();
        public void onIncomingMessage(String title, String content);
        public void onCallerIDIncoming(String title, String content, String from, String forWho, boolean persistent);
        public void onRemoteControl(int keyCode);
        public void startLogging();

        public String OnInformationRequested(String field);
    }

    /**
     * The cast throws ClassCastException if the Activity does not implement Callbacks. A later
     * call replaces the earlier client.
     */
    public void registerClient(Activity activity){
        this.activity = (Callbacks)activity;
        System.out.println("Register client "+activity);
    }

    /**
     * Reads the ids and FIPS code on the calling thread, then builds and starts the communicator
     * on a new thread, which keeps the socket setup off the caller. Failures on either thread are
     * caught and logged.
     */
    private void startCommunicationClient(){
        try {
            Log.i("Communicator:: ", "Starting...");

            SessionManager stbDetails = new SessionManager(getApplicationContext());
            String stbaId = stbDetails.getSTBAId();

            Log.i("startCommunicationClient A: ", String.valueOf(stbaId));
            // The id from SessionManager is preferred; a null or empty one falls back to the id
            // stored in Config.
            if(stbaId == null || stbaId.isEmpty()){
                 stbaId = mPrefManager.getStbID();
            }
            // A final copy is needed because stbaId may be reassigned, and the anonymous Runnable
            // can capture only effectively final locals.
            final String stbID = stbaId;

            final String macAddress = mPrefManager.getMacAddress();

            // myFips is written here before the worker thread starts, and the filters read it on
            // the communicator's threads.
            myFips = new Integer ( mPrefManager.getEAS_fips()).toString();

            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Alive message handed to the communicator constructor, carrying the STB
                        // id and MAC address.
                        ResponseObject aliveMsg = new ResponseObject();
                        Log.i("Communicator:: Sending STBID:", stbID+" MAC: "+macAddress+ " fips: "+myFips);
                        aliveMsg.setStbId(stbID);
                        aliveMsg.setStbMac(macAddress);

                        // Forwards the communicator's log calls to android.util.Log. The
                        // single-argument info and debug forms catch any failure; the other
                        // single-argument forms cast the message to String and throw
                        // ClassCastException for any other type.
                        LoggerIface logger = new LoggerIface() {

                            public void warn(Object message) {
                                Log.i("Communicator:: warn ", (String)message);
                            }
                            // The two-argument forms print the trace to stderr and also log the
                            // full trace text, captured through a StringWriter.
                            public void warn(Object message, Throwable t) {
                                Log.i("Communicator:: warn Thr", (String)message);
                                t.printStackTrace();
                                try {
                                    StringWriter errors = new StringWriter();
                                    t.printStackTrace(new PrintWriter(errors));
                                    Log.i("Communicator:: Throwable: ", errors.toString());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } catch (Throwable e) {
                                    Log.e("EAS Start Communication Client : ", e.getMessage());
                                    e.printStackTrace();
                                }

                            }
                            public void info(Object message) {
                                try {
                                    Log.i("Communicator:: info ", (String)message);
                                } catch (Throwable e) {
                                    Log.e("EAS Start Communication Client : ", e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                            public void info(Object message, Throwable t) {
                                Log.i("Communicator:: info Thr", (String)message);
                                t.printStackTrace();
                                try {
                                    StringWriter errors = new StringWriter();
                                    t.printStackTrace(new PrintWriter(errors));
                                    Log.e("Communicator:: Throwable: ", errors.toString());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } catch (Throwable e) {
                                    Log.e("EAS Start Communication Client : ", e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                            public void fatal(Object message) {
                                Log.e("Communicator:: fatal ", (String)message);
                            }
                            public void fatal(Object message, Throwable t) {
                                Log.e("Communicator:: fatal Thr ", (String)message);
                                t.printStackTrace();
                                try {
                                    StringWriter errors = new StringWriter();
                                    t.printStackTrace(new PrintWriter(errors));
                                    Log.e("Communicator:: Throwable: ", errors.toString());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } catch (Throwable e) {
                                    Log.e("EAS Start Communication Client : ", e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                            public void error(Object message) {
                                Log.e("Communicator:: error ", (String)message);
                            }
                            public void error(Object message, Throwable t) {
                                Log.e("Communicator:: error Thr ", (String)message);
                                t.printStackTrace();
                                try {
                                    StringWriter errors = new StringWriter();
                                    t.printStackTrace(new PrintWriter(errors));
                                    Log.e("Communicator:: Throwable: ", errors.toString());
                                } catch (Exception ex) {
                                    Log.e("Communicator:: Throwable 2: ", ex.toString());
                                } catch (Throwable e) {
                                    Log.e("EAS Start Communication Client : ", e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                            public void debug(Object message) {
                                try {
                                    Log.i("Communicator:: debug ", (String)message);
                                } catch (Throwable e) {
                                    Log.e("EAS Start Communication Client : ", e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                            public void debug(Object message, Throwable t) {
                                Log.i("Communicator:: debug: ", message.toString());
                                t.printStackTrace();
                                try {
                                    StringWriter errors = new StringWriter();
                                    t.printStackTrace(new PrintWriter(errors));
                                    Log.i("Communicator:: debug: ", errors.toString());
                                } catch (Exception ex) {
                                    Log.e("Communicator:: debug Throwable: ", ex.toString());
                                } catch (Throwable e) {
                                    Log.e("EAS Start Communication Client : ", e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                            // Reports debug output as off and info output as on.
                            public boolean isDebugEnabled() {
                                return false;
                            }
                            public boolean isInfoEnabled() {
                                return true;
                            }
                        };
                        // Handler through which the communicator passes each command and the stop
                        // signal.
                        CommanderIface commander = new CommanderIface() {

                            @Override
                            public boolean isDebugEnabled() {
                                return true;
                            }

                            @Override
                            public boolean isInfoEnabled() {
                                return true;
                            }

                            // Clearing sendCommand makes sendLogging stop sending until
                            // remoteout_on or a new client start sets it again.
                            @Override
                            public void handleStop(int reason) {
                                sendCommand = false;

                                Log.i("LOCAL STB: STOP COMMAND ", "stopping");
                            }
                            @Override
                            public ResponseObject handleCommand(CommandObject args) {
                                Log.i("LOCAL STB: HANDLE COMMAND ", args.toString());
                                String response = null;
                                // An alert outside this area is never parsed and gets no reply. A
                                // command whose type is not 4 always passes the filter.
                                if (isFipsMine(args))
                                    response = parseCommandString(args);

                                System.out.println("Response is " + response + " remoteout_onAsyncTypeId is " + remoteoutOnAsyncTypeId);
                                // The reply goes back under the same async type id as the command
                                // that asked for it.
                                if (response != null)
                                    comm.sendResponse(new ResponseObject(response), args.getAsynchTypeId());

                                // Checked whether or not the FIPS filter passed. The cast assumes
                                // the command object is a String and throws ClassCastException
                                // otherwise.
                                if (((String) args.getObject()).contains(GETPARAMS) || ((String) args.getObject()).contains("getRtpStatistics")) {
                                    String serverMessage = (String) args.getObject();
                                    return new ResponseObject("Not Implemented " + serverMessage);
                                } else {
                                    return null;
                                }
                            }


                        };

                        // comm is assigned here on the worker thread, and handleCommand reaches
                        // the communicator through this field to send replies.
                        comm = new StbSocketCommunicator(mIPAdress, mPort,
                                aliveMsg, commander, logger);
                        comm.start();

                        // Enables sendLogging straight away, using the default async id of 10.
                        sendCommand =true;

                    } catch (Throwable e) {
                        System.out.println("EAS Exception: "+e.getMessage());
                        if(e.getMessage() != null)
                            Log.e("EAS : ", e.getMessage());
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Throwable t) {
            Log.e("EAS Start Communication Client : ", t.getMessage());
            t.printStackTrace();
        }
    }


    /**
     * Decides whether an alert targets this device's FIPS code. The codes are the '$'-separated
     * list in field 4; any match, "000000", or a matching three-zero prefix is enough. Example:
     * myFips "12345" with field 4 "99999$12000": 99999 fails, then "12000" drops "000" to give 12,
     * myFips drops its last three digits to give 12, so the result is true.
     */
    public synchronized boolean isFipsMine(CommandObject message)
    {
        try {
            mType = message.getCommandType();
            String cmdString = message.getObject().toString();

            boolean toProcess = false;
            System.out.println("isFipsMine:: Fips from Config: "+myFips+" messagetype: "+mType);

            // Only alert commands (type 4) are filtered; every other type is accepted.
            if (message.getCommandType() == 4)
            {

                System.out.println("isFipsMine:: Fips from Config: "+myFips);

                ArrayList<String> CommandList = new ArrayList<>(
                        Arrays.asList(cmdString.split("\\|")));
                // A command with fewer than five '|' fields throws here, and the catch returns
                // false.
                String []fips = CommandList.get(4).split("\\$");
                // A non-numeric myFips throws, so the method returns false for every alert.
                int myCode = Integer.parseInt(myFips);

                Integer code = new Integer(-1);
                for(int i=0; i<fips.length; i++)
                {
                    String codeText = fips[i];
                    // A non-numeric code throws out of the loop, so the result is false even if a
                    // later code in the list would have matched.
                    code = new Integer(fips[i]);
                    // code is unboxed against the int myCode, so the comparison is numeric and leading
                    // zeros do not matter: "02222" matches a myFips of "2222".
                    if(code == myCode || (codeText.equals("000000"))) {//"000000" is "all"
                        toProcess = true;
                        break;
                    }
                    else if(codeText.length()>3 && codeText.endsWith("000")&& (myFips.length() > 3 && (Integer.parseInt(codeText.substring(0, codeText.length() - 3)) == Integer.parseInt(myFips.substring(0, myFips.length() - 3))))){
                        toProcess = true;
                        break;
                    }
                }
            }
            else
                toProcess = true;

            System.out.println("isFipsMine:: Result: "+toProcess);

            return toProcess;
        } catch (Throwable t) {
            Log.e("EAS isFipsMine : ", t.getMessage());
            t.printStackTrace();
        }

        return false;
    }

    /**
     * Returns reply text or null. Type 4 alerts arrive as '|' fields
     * sid|seq|cmd|priority|fips|status|text and are assembled across calls; the client is called
     * once per sid when the last part arrives. Other types are notifications, the logging switch
     * or actions. Any exception, including an index past the end of a short field list, ends in
     * the final catch and returns null.
     */
    public synchronized String parseCommandString(CommandObject message)
    {
        try {
            String ready = null;
            mType = message.getCommandType();
            String cmdString = message.getObject().toString();
            ArrayList<String> CommandList = null;

            String priority = null;
            String message_text = null;

            String sid;
            int seq;
            String cmd;

            if (message.getCommandType() == 4) {
                Log.i("Communicator:: Fips from Config: ", myFips);
                // Split on '|' as a regex, which is why the bar is escaped.
                CommandList = new ArrayList<String>(Arrays.asList(cmdString.split("\\|")));
                System.out.println("EAS CommandList: "+CommandList);

                if (CommandList != null && !CommandList.isEmpty()) {
                    // An unparsable seq throws NumberFormatException, which lands in the final
                    // catch and returns null.
                    sid = CommandList.get(0);
                    seq = Integer.parseInt(CommandList.get(1));
                    cmd = CommandList.get(2);

                    System.out.println("EAS in handleMessage, CMD: '"+cmd+"', sid: '"+sid+"', current_sid: "+mCurrentSid+" mType: "+mType);

                    // A part that continues the alert being assembled.
                    if (sid.equals(mCurrentSid)) {
                        Log.i("EAS cmd: ", cmd);
                        // An E command on the current sid returns here, before the dispatch below.
                        // E acts only when it comes with a new sid.
                        if (cmd.startsWith("E"))
                        {
                            return null;
                        }

                        // Parts count down. A first part with seq 3 sets mCurrentSeq to 3; seq 2
                        // is appended and mCurrentSeq becomes 2; seq 1 is appended and completes
                        // the alert. A repeated or out-of-order seq is skipped.
                        if (!mSawEverything && seq == (mCurrentSeq - 1)) {
                            stringBuffer.append(CommandList.get(6));
                            mCurrentSeq--;
                            if (mCurrentSeq == 1) {
                                mSawEverything = true;
                            }
                        }
                    } else {
                        // A new sid drops any partly assembled earlier alert and starts over from
                        // this part.
                        System.out.println("EAS in handleMessage, sid != current_sid  mType: "+mType);
                        mShouldIgnore = false;
                        mSawEverything = false;
                        mCurrentSid = sid;
                        mCurrentSeq = seq;
                        stringBuffer.setLength(0);
                        // priority is read only in this branch; it is kept, with the text collected
                        // in stringBuffer, for an alert that completes on a later part of this sid.
                        priority = CommandList.get(3);
                        mPriority = priority;
                        // Same area test as isFipsMine, except that the inner catch skips an
                        // unparsable code instead of rejecting the whole alert.
                        String[] fips = CommandList.get(4).split("\\$");
                        int myCode = Integer.parseInt(myFips);

                        Integer code = new Integer(-1);
                        boolean toProcess = false;
                        for (int i = 0; i < fips.length; i++) {
                            try {
                                String codeText = fips[i];
                                code = new Integer(fips[i]);
                                System.out.println("EAS in handleMessage, fc: '"+code+"', myFips: '"+myFips+"', equals: "+code);

                                // "000000" is "all"
                                if (code == myCode || codeText.equals("000000") || (codeText.length() > 3 && codeText.endsWith("000") && (myFips.length() > 3
                                        && (Integer.parseInt(codeText.substring(0, codeText.length() - 3)) == Integer.parseInt(myFips.substring(0, myFips.length() - 3)))))) {
                                    toProcess = true;
                                    break;
                                } else if (codeText.length() > 3 && codeText.endsWith("000") && (myFips.length() > 3
                                        && (Integer.parseInt(codeText.substring(0,
                                        codeText.length() - 3)) == Integer.parseInt(myFips.substring(0, myFips.length() - 3))))) {

                                    toProcess = true;
                                    break;
                                }
                            } catch (Throwable th) {
                            }
                        }

                        // Index 5 is read before the size check, so a list of five fields throws.
                        // An "ALERT ENDED" part, or one with exactly six fields, adds no text.
                        if (!CommandList.get(5).equalsIgnoreCase("ALERT ENDED") && CommandList.size() > 6) {
                            message_text = CommandList.get(6);
                            stringBuffer.append(message_text);
                        }

                        // clearVars resets mCurrentSid, so a later part with this sid is treated
                        // as a new alert and tested again.
                        if (!toProcess)
                        {
                            clearVars();
                            return null;
                        }

                        System.out.println("EASin handleMessage, new message sever: '"+priority+"', cmd '"+cmd+"' (mType: "+mType+")");

                        // A first part that already has seq 1 is a complete alert. For example,
                        // "7|1|T|H|000000|x|text" dispatches straight away with "text".
                        if (seq == 1)
                            mSawEverything = true;
                    }

                    System.out.println("EAS should execute: " + (mSawEverything && !mShouldIgnore));
                    // The flag is set before the client calls, so an exception inside them still
                    // blocks a second dispatch for this sid.
                    if (mSawEverything && !mShouldIgnore) {
                        mShouldIgnore = true;
                        // the whole alert: the text of all its parts, the priority of the first
                        message_text = stringBuffer.length() > 0 ? stringBuffer.toString() : null;
                        priority = mPriority;
                        try {
                            // V tunes to video and T shows the alert using the title from Config.
                            // In both cases a priority of "H" sets the high-priority or highlight
                            // flag.
                            if (cmd.equals("V")) {
                                System.out.println("EAS Command Type Show Message: "+message_text+" activity: "+activity);

                                if (activity != null) {
                                    activity.onEASFragmentTuneToVideo(priority != null && priority.equals("H"), message_text);
                                }
                            }
                            else if (cmd.equals("T")) {

                                if (activity != null)
                                    activity.onEASFragmentShowAlert(Config.getInstance().getEAS_title(), message_text, priority != null && priority.equals("H"));
                            }

                            // Reached only when an E command opens a new sid. Unlike V and T, this
                            // call has no null check on activity.
                            if (cmd.startsWith("E")) {
                                activity.onEASFragmentStopVideo();
                            }
                            // Alert handling never produces reply text.
                            return null;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            else {
                // Commands that are not type 4: the whole object string is the command.
                String command = cmdString;
                Log.i("Message is ", command);
                // Records this command's async id so sendLogging replies on it, then asks the
                // client to start logging and opens the sendLogging gate.
                if (command.startsWith(REMOTEOUT_ON)) {
                    remoteoutOnAsyncTypeId = message.getAsynchTypeId();
                    activity.startLogging();
                    sendCommand = true;
                } else {
                    if (command.startsWith(OBEY)) {
                        // The prefix is dropped and the rest is handled as its own command.
                        command = command.substring(OBEY.length());
                    }
                    // Everything after the command name plus one separator character is treated as
                    // the notification payload.
                    if (command.startsWith(DISPLAY_LOCAL_NOTIFICATION)) {
                        // Example: "displayLocalNotification;warningMsg=Storm" gives the payload
                        // "warningMsg=Storm" and the body "Storm". Without an '=', indexOf returns
                        // -1 and the whole payload becomes the body.
                        if(command.contains("warningMsg")){
                            String notification = command.substring(DISPLAY_LOCAL_NOTIFICATION.length() + 1);
                            int index = notification.indexOf("=");
                            String body = notification.substring(index + 1, notification.length());
                            System.out.println("warningMsg parsed: "+ body);
                            displayWarningMessage("Warning", body);
                        }
                        else{
                            // Example: the payload "name=A^from=B^for=C" gives cid "A ", from "B,
                            // " and who "C". A parameter that is absent stays null.
                            String notification = command.substring(DISPLAY_LOCAL_NOTIFICATION.length() + 1);
                            List<String> parameters_array = new ArrayList<String>(Arrays.asList(notification.split("\\^")));
                            Log.i("DISPLAY_LOCAL_NOTIFICATION::Caller ID: ", parameters_array.get(0));
                            String cid = null, from = null, who = null;
                            // A repeated parameter overwrites the earlier value, so the last one
                            // wins.
                            Iterator<String> parameters = parameters_array.iterator();
                            while (parameters.hasNext()) {
                                String param = parameters.next();
                                if (param.startsWith(mCallerIDFOR)) {
                                    int index = param.indexOf("=");
                                    who = param.substring(index + 1, param.length());
                                }
                                else if (param.startsWith(mCallerIDFROM)) {
                                    int index = param.indexOf("=");
                                    from = param.substring(index + 1, param.length()) + ", ";
                                }
                                else if (param.startsWith(mCallerIDName)) {
                                    int index = param.indexOf("=");
                                    cid = param.substring(index + 1, param.length()) + " ";
                                }
                            }
                            // The order maps from to the callback's content, cid to its from, and
                            // who to forWho.
                            displayCallerIDNotification("Message", from, cid, who);
                        }
                        return null;
                    }
                    // Because OBEY was stripped above, "obey:action;..." also reaches
                    // executeAction.
                    if (command.startsWith(ACTION)) {
                        String resp = executeAction(command);
                        System.out.println("Response message returned "+resp);
                        return resp;
                    }
                }
            }
            // ready is never assigned, so this path returns null.
            return ready;
        }catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }


    /**
     * Any failure, including a null activity, is swallowed.
     */
    private void displayWarningMessage(String title, String body) {
        try {
            activity.onIncomingMessage(title, body);
        } catch (Throwable t) {
        }
    }

    /**
     * The callback always gets persistent set to true. Exceptions are dropped silently, and other
     * Throwables are logged.
     */
    private void displayCallerIDNotification(String title, String content, String from, String forWho) {
        try {
            activity.onCallerIDIncoming(title, content, from, forWho, true );
        } catch (Exception t) {

        } catch (Throwable t) {
            Log.e("displayLocalNotification, Exception Th ", t.getMessage());
        }
    }

    /**
     * Ends the current alert so the next type 4 command starts a new one. mPriority is not reset;
     * it is overwritten when the next sid begins.
     */
    public void clearVars(){
        mCurrentSid = null;
        mShouldIgnore = false;
        mSawEverything = false;
        mCurrentSeq = -1;
        mType = -1;
        // A new buffer object replaces the old one instead of emptying it.
        stringBuffer = new StringBuffer();
    }

    /**
     * Expects "action;<field>;<command>" and returns reply text only for key commands with a
     * registered client. Example: "action;x;kc 40" gives key "action" and command "kc 40", so the
     * client gets KEYCODE_DPAD_DOWN.
     */
    private String executeAction(String cmdString) throws Throwable {
        String ready=null;
        try {
            String key;

            // Without a semicolon there is no key to read, so there is no reply.
            if (cmdString.indexOf(";") == -1) {
                Log.i("In execute","no semicolon");
                return null;
            } else {
                // The key is the text before the first semicolon, and cmdString keeps only the
                // text after it.
                key = cmdString.substring(0, cmdString.indexOf(";"));
                cmdString = cmdString.substring(cmdString.indexOf(";") + 1);
            }

            // The caller only checks the prefix, so "actions;..." gets here and fails this exact
            // test, which returns null.
            if (key.equals(ACTION)) {
                String action = null;

                // A second semicolon is required; only the text after it chooses the branch.
                if (cmdString.indexOf(";") == -1) {
                    return null;
                } else {
                    action = cmdString.substring(0, cmdString.indexOf(";"));
                    cmdString = cmdString.substring(cmdString.indexOf(";") + 1);
                }

                // The parameter queries only write to the log. ready stays null, so handleCommand
                // sends no reply for them.
                if (cmdString.startsWith(EASPARAMS)) {
                    Log.i("EAS Params response : IP: ", mIPAdress + " Port: " + mPort);

                } else if (cmdString.startsWith(GETPARAMS)) {
                    // Writes the device details to the log at info level.
                    Log.i("*******************", "*getParams response ********************");
                    Log.i("starttime: ", new Long(SystemClock.elapsedRealtime()).toString());
                    Log.i("Android version: ", new Integer(Build.VERSION.SDK_INT).toString());
                    Log.i("CdnAnywhere app version: ", getApplicationContext().getString(R.string.app_version));
                    Log.i("boxID: ", mPrefManager.getStbSerialNo());
                    Log.i("stbPlatformID: ", Build.MANUFACTURER + Build.MODEL);
                    Log.i("serialNumber: ", mPrefManager.getStbSerialNo());
                    Log.i("macAddress: ", mPrefManager.getMacAddress());
                    Log.i("UID: ", new Integer(android.os.Process.myPid()).toString());
                    Log.i("*******************", "*End of getParams response ********************");

                } else if (cmdString.startsWith(GETVIDEO_URL)) {

                } else if (cmdString.startsWith(GETUSER_RATING)) {

                } else if (cmdString.startsWith(GETFIPS)) {
                    Log.i("FIPS: ", myFips);

                } else if (cmdString.startsWith(GETCURRENT_TIME)) {

                } else if (cmdString.startsWith(SENDLOGOUT)) {

                }
                else if (cmdString.equalsIgnoreCase(DOWN)) {

                    // Each key branch needs a registered client. Without one, ready stays null and
                    // no reply is sent.
                    if(activity != null) {
                        activity.onRemoteControl(KeyEvent.KEYCODE_DPAD_DOWN);
                        // The reply names the class of the registered callbacks object.
                        ready = "KEYCODE_DPAD_DOWN handled. Active fragment is " + activity.getClass();
                    }
                } else if (cmdString.equalsIgnoreCase(UP)) {
                    if(activity != null) {
                        activity.onRemoteControl(KeyEvent.KEYCODE_DPAD_UP);
                        ready = "KEYCODE_DPAD_UP handled. Active fragment is " + activity.getClass();
                    }

                } else if (cmdString.equalsIgnoreCase(RIGHT_ARROW)) {
                    if(activity != null) {
                        activity.onRemoteControl(KeyEvent.KEYCODE_DPAD_RIGHT);
                        ready = "KEYCODE_DPAD_RIGHT handled. Active fragment is " + activity.getClass();
                    }

                } else if (cmdString.equalsIgnoreCase(LEFT_ARROW)) {
                    if(activity != null) {
                        activity.onRemoteControl(KeyEvent.KEYCODE_DPAD_LEFT);
                        ready = "KEYCODE_DPAD_LEFT handled. Active fragment is " + activity.getClass();
                    }
                } else if (cmdString.equalsIgnoreCase(OK)) {
                    if(activity != null) {
                        activity.onRemoteControl(KeyEvent.KEYCODE_DPAD_CENTER);

                        ready = "KEYCODE_DPAD_CENTER handled. Active: " + activity.getClass();
                    }
                } else if (cmdString.equalsIgnoreCase(NUM1)) {
                    if(activity != null) {
                        activity.onRemoteControl(KeyEvent.KEYCODE_1);
                        ready = "KEYCODE_1 handled. Active: " + activity.getClass();
                    }
                } else if (cmdString.equalsIgnoreCase(NUM2)) {
                    if(activity != null) {
                        activity.onRemoteControl(KeyEvent.KEYCODE_2);
                        ready = "KEYCODE_2 handled. Active: " + activity.getClass();
                    }
                } else if (cmdString.equalsIgnoreCase(NUM3)) {
                    if(activity != null) {
                        activity.onRemoteControl(KeyEvent.KEYCODE_3);
                        ready = "KEYCODE_3 handled. Active: " + activity.getClass();
                    }
                } else if (cmdString.equalsIgnoreCase(NUM4)) {
                    if(activity != null) {
                        activity.onRemoteControl(KeyEvent.KEYCODE_4);
                        ready = "KEYCODE_4 handled. Active: " + activity.getClass();
                    }
                } else if (cmdString.equalsIgnoreCase(NUM5)) {
                    if(activity != null) {
                        activity.onRemoteControl(KeyEvent.KEYCODE_5);
                        ready = "KEYCODE_5 handled. Active: " + activity.getClass();
                    }
                } else if (cmdString.equalsIgnoreCase(NUM6)) {
                    if(activity != null) {
                        activity.onRemoteControl(KeyEvent.KEYCODE_6);
                        ready = "KEYCODE_6 handled. Active: " + activity.getClass();
                    }
                } else if (cmdString.equalsIgnoreCase(NUM7)) {
                    if(activity != null) {
                        activity.onRemoteControl(KeyEvent.KEYCODE_7);
                        ready = "KEYCODE_7 handled. Active: " + activity.getClass();
                    }
                } else if (cmdString.equalsIgnoreCase(NUM8)) {
                    if(activity != null) {
                        activity.onRemoteControl(KeyEvent.KEYCODE_8);
                        ready = "KEYCODE_8 handled. Active: " + activity.getClass();
                    }
                } else if (cmdString.equalsIgnoreCase(NUM9)) {
                    if(activity != null) {
                        activity.onRemoteControl(KeyEvent.KEYCODE_9);
                        ready = "KEYCODE_9 handled. Active: " + activity.getClass();
                    }
                } else if (cmdString.equalsIgnoreCase(NUM0)) {
                    if(activity != null) {
                        activity.onRemoteControl(KeyEvent.KEYCODE_0);
                        ready = "KEYCODE_0 handled. Active: " + activity.getClass();
                    }
                } else if (cmdString.equalsIgnoreCase(EXIT)) {
                    if(activity != null) {
                        activity.onRemoteControl(KeyEvent.KEYCODE_BACK);
                        ready = "KEYCODE_EXIT handled. Active: " + activity.getClass();
                    }
                }

            }
        }
        catch (Throwable th){
            // Any failure is logged and the method then returns whatever ready held at that point.
            Log.e("executeActionException: ",th.getMessage());

        }
        return ready;

    }

    /**
     * Lets the bound client send a log line to the server, under the async id recorded by the last
     * remoteout_on, or 10 before one arrives.
     */
    public void sendLogging(String message)
    {
        try {
            // Sends nothing while the gate is closed. A failure, such as a null comm, is caught
            // and logged.
            if(sendCommand)
                comm.sendResponse(new ResponseObject(message), remoteoutOnAsyncTypeId);
        } catch (Throwable t){

            Log.e("EmergencyAlertSystemService.sendLogging" ,t.getMessage());
        }
    }
}
