/*
 * Runs an embedded HTTP server that lets a remote client drive the hosting Android activity. Each
 * request's cmd parameter comes from the query string or from the keys of a JSON POST body, and it
 * selects one branch in serve. Most branches post a call onto the main looper, so the activity's
 * UI methods run on the UI thread. Tap, swipe and button commands instead build synthetic touch
 * events or clicks and send them to a view. Player-screen commands get ERROR when the host is not
 * a VideoController, and the installed-app map that runapp reads is rebuilt on every apps or
 * runapp request.
 */
package com.teltafen.controller;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.teltafen.ui.MainTVActivity;
import com.teltafen.ui.VideoController;
import com.teltafen.utils.NanoHTTPD;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Controller extends NanoHTTPD {
    
    static public String TAG = "REMOTE_CONTOLLER";
    Context context;
    private Handler handler;
    /**
     * Maps an app's label to its package name. Only getInstalledApps fills it and only runapp
     * reads it. This class never removes entries, and when two apps share a label the package seen
     * last keeps the key.
     */
    HashMap<String, String> apps = new HashMap<String, String>();
    /**
     * Host activity that every command acts on; serve picks branches and casts by its runtime
     * type.
     */
    Activity activity;
    /**
     * Swipe directions for injectSwipe. serve only ever sends UP and DOWN; LEFT and RIGHT are
     * reachable through the public method.
     */
    final int LEFT = 0;
    final int RIGHT = 1;
    final int UP = 2;
    final int DOWN = 3;
    /**
     * Tap kinds. SHORT gives a plain click or a press whose UP is stamped 100 ms later; LONG gives
     * a long click or a 2000 ms stamp.
     */
    final int SHORT = 0;
    final int LONG = 1;
    /** The commands only VideoController carries out (it is also the only Icontroller). */
    static final List<String> VIDEO_CONTROLLER_COMMANDS = Arrays.asList("play", "msg", "left", "hleft", "right",
            "hright", "progs", "hprogs", "history", "hist", "showmpop", "hidempop", "hbottom", "search", "hsearch",
            "recs", "hrecs", "sched", "hsched", "ser", "hser", "movies", "hmovies", "categ", "hcateg", "web", "hweb",
            "acct", "tscroll", "htscroll", "cscroll", "vplay", "vpause", "slider");

    /**
     * The hostname and port go to NanoHTTPD for binding; nothing listens until startServer is
     * called.
     */
    public Controller(String hostname, int port, Activity activity) {
        super(hostname, port);     
        this.activity = activity;
    }
    
    /**
     * Logs the running processes first, then starts listening. Any Throwable from start is logged
     * and not rethrown, so a caller cannot tell from this method whether the port was bound.
     */
    public void startServer() {
        getRunningApps();
        try {
            this.start();
        } catch (Throwable t) {
            Log.e(TAG, "exception in StartServer " + t);
        }
        Log.d(TAG, "Server started");
    }
    
    /**
     * Stops the NanoHTTPD listener; after this no request reaches serve or the activity.
     */
    public void stopServer () {
        this.stop();
    }
    
    /**
     * Called by NanoHTTPD for each request on its own request thread, not the UI thread. The reply
     * is JSON for apps, ERROR for a player command on a non-player host or an unknown runapp
     * label, and OK otherwise. UI work is only posted, so OK means the call was queued, not that
     * it has finished.
     */
    @Override 
    public Response serve(IHTTPSession session) {
        String response = "OK";
        
        try {
            Method method = session.getMethod();
            String uri = session.getUri();
            Log.d(TAG, method + " " + uri );
            Map<String, String> parms = session.getParms();
            
            // For POST, each top-level key of the JSON body is copied into parms and replaces a
            // query parameter of the same name. Example: the body {"cmd":"tscroll","ix":"3"} ends
            // in scrollLists(3) on the main thread.
            if ( Method.POST.equals(method) ) {
                String content = session.getBody();
                // An empty or absent body leaves parms as the query string gave them. A body that
                // is not a JSON object throws into the catch below, and the reply is OK without
                // any command having run.
                if ( content != null && !content.equals("")) {
                    JSONObject jcontent = new JSONObject(content);
                    Iterator<String> keys = jcontent.keys();
                    while ( keys.hasNext() ) {
                        String key = keys.next();
                        parms.put(key, jcontent.getString(key));
                    }
                }
            }          
            // With no cmd from either source, cmd is null: the contains check below is false, the
            // first cmd.equals throws, and the catch still answers OK.
            String cmd = parms.get("cmd");
            Log.d("REMOTE_COMMAND", "cmd -> " + cmd);
            // the password of "register" is masked before logging
            Map<String, String> loggedParms = new HashMap<String, String>(parms);
            if (loggedParms.containsKey("p"))
                loggedParms.put("p", "***");
            Log.d(TAG, loggedParms.toString());
     
            // Commands for the player screen: another host answers ERROR rather than crash
            if (VIDEO_CONTROLLER_COMMANDS.contains(cmd) && !(activity instanceof VideoController)) {
                return new Response(Response.Status.OK, "text/html", "ERROR");
            }
            // The url is captured by the posted runnable and played on the main thread. When t is
            // present it must parse as a long, or the request throws into the catch before
            // anything is posted.
            if ( cmd.equals("play")  && !(activity instanceof MainTVActivity) ) {
                String url = parms.get("url");
                Long time = -1L;
                if (parms.get("t") != null)
                    time = new Long(parms.get("t"));
                try {       
                    // A Handler on the main looper is how every branch below moves activity calls
                    // off the server thread. post returns at once, before the call runs.
                    android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run(){
                           ((VideoController) activity).playVideoURL(url);
                        }
                    });
                } catch ( Throwable t ) {
                    Log.d("CONTROLLER", "Throwable for Handler Casting Wrong Class");
                }
            } else if (cmd.equals("pause") ) {
            } else if ( cmd.equals("stop") || cmd.equals("swr") || cmd.equals("swl")) {
            } else if ( cmd.equals("swu") ) {
                // swu and swd swipe across the content root from near one screen edge to the
                // opposite one; injectSwipe picks the coordinates.
                injectSwipe(activity.findViewById(android.R.id.content), UP);
            } else if ( cmd.equals("swd") ) {
                injectSwipe(activity.findViewById(android.R.id.content), DOWN);
            } else if ( cmd.equals("tap") ) {   //tap <pos-x> <pos-y>
                // v, when given, must be a numeric view id. An id that names no view leaves v
                // null. x and y must be integers in the chosen view's own coordinates; a missing
                // or non-numeric value throws before any event is sent.
                String view = parms.get("v");                
                View v = activity.findViewById(android.R.id.content);  //pointed to the root view
                if ( view != null ) {
                    int viewId = new Integer(view);
                    v = activity.findViewById(viewId);
                }
                injectTap(v, SHORT, new Integer(parms.get("x")), new Integer(parms.get("y")) );
            } else if ( cmd.equals("ltap") ) {   //ltap <pos-x> <pos-y>
                String view = parms.get("v");                
                View v = activity.findViewById(android.R.id.content);  //pointed to the root view
                if ( view != null ) {
                    int viewId = new Integer(view);
                    v = activity.findViewById(viewId);
                }
                injectTap(v, LONG, new Integer(parms.get("x")), new Integer(parms.get("y")) );
            } else if ( cmd.equals("but") ) {
                // nam is a resource entry name, resolved as an id in the app's package.
                // getIdentifier gives 0 for an unknown name, and then, or when the current layout
                // lacks that view, the content root is clicked instead. Unlike tap, this goes
                // through performClick rather than touch events.
                String name = parms.get("nam");
                View v = activity.findViewById(android.R.id.content);  //the root view, unless nam names a view's id
                int p = name == null ? 0 : activity.getResources().getIdentifier(name, "id", activity.getPackageName());
                if ( p != 0 && activity.findViewById(p) != null )
                    v = activity.findViewById(p);
                injectTap(v, SHORT);
            } else if ( cmd.equals("msg") ) {   //msg <message>
                // Shows mess as a popup, then on the main thread closes the left, right, bottom
                // and top menus and the movies view.
                String msg = parms.get("mess");
                ((Icontroller) activity).showPopup(msg);
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).hideLeftMenu();
                        ((VideoController) activity).hideRightMenu();
                        ((VideoController) activity).hideBottomMenu();
                        ((VideoController) activity).hideTopMenu();
                        ((VideoController) activity).hideMoviesView();
                    }
                });
            } else if ( cmd.equals("apps") ) {
                // Replies with the JSON list directly, e.g.
                // [{"n":"Notes","p":"org.example.notes"}], and refreshes apps as a side effect.
                response = this.getInstalledApps(false).toString();
                return new Response(Response.Status.OK, "application/json", response);
            } else if ( cmd.equals("runapp") ) {    //runapp <app-name>
                // app is a label from the apps listing, not a package name. The map is rebuilt
                // first, so the lookup sees apps installed since the last listing.
                String appName = parms.get("app");
                this.getInstalledApps(false);
                String packageName = apps.get(appName);
                if (packageName != null) {
                    launchApp(packageName);
                    response = "OK";
                } else
                    response = "ERROR";
            } else if ( cmd.equals("config") ) {

            } else if ( cmd.equals("left") ) {
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).showLeftMenu();
                    }
                });
            } else if ( cmd.equals("hleft") ) {
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).hideLeftMenu();
                    }
                });
            } else if ( cmd.equals("right") ) {
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).showRightMenu();
                    }
                });
            } else if ( cmd.equals("hright") ) {
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).hideRightMenu();
                    }
                });
            } else if ( cmd.equals("progs") ) {
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).showEPGView();
                    }
                });
            } else if ( cmd.equals("hprogs") ) {
                // hprogs closes the EPG view that progs opens, through hideTopMenu.
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).hideTopMenu();
                    }
                });
            } else if ( cmd.equals("history") || cmd.equals("hist") ) {
                // type selects the view: absent or 0 opens the history view, 1 the recordings, 2
                // the movies. Any other value posts nothing and still answers OK.
                String type = parms.get("type");
                if (type == null)
                    type = "0";
                if ( type.equals("0") ) {
                    android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run(){
                            ((VideoController) activity).showHistoryView();
                        }
                    });
                } else if ( type.equals("1") ) {
                    android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run(){
                            ((VideoController) activity).showHistoryRecordings();
                        }
                    });
                } else if ( type.equals("2") ) {
                    android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run(){
                            ((VideoController) activity).showHistoryMovies();
                        }
                    });
                }
            } else if ( cmd.equals("showmpop") ) {
                // movie must be an integer id. It is parsed only when the runnable runs on the
                // main thread, unlike tscroll's ix, which is parsed here.
                String id = parms.get("movie");
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).openMovieDetailsDlg(Integer.parseInt(id));
                    }
                });
            } else if ( cmd.equals("hidempop") ) {
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).hideMovieDetailsDlg();
                    }
                });
            } else if ( cmd.equals("hbottom") ) {
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).hideBottomMenu();
                    }
                });
            } else if ( cmd.equals("search") ) {
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).showSeachView();
                    }
                });
            } else if ( cmd.equals("hsearch") ) {
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).hideSearchView();
                    }
                });
            } else if ( cmd.equals("recs") ) {
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).showRecordingsView();
                    }
                });
            } else if ( cmd.equals("hrecs") ) {
                // hrecs, like hsched, hser and hbottom, closes through hideBottomMenu.
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).hideBottomMenu();
                    }
                });
            } else if ( cmd.equals("sched") ) {
                ((Icontroller) activity).showPopup("Should show sceduled view");
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).showScheduledView();
                    }
                });
            } else if ( cmd.equals("hsched") ) {
                ((Icontroller) activity).showPopup("Should hide rscheduled view");
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).hideBottomMenu();
                    }
                });
            } else if ( cmd.equals("ser") ) {
                ((Icontroller) activity).showPopup("Should show series view");
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).showSeriesView();
                    }
                });
            } else if ( cmd.equals("hser") ) {
                ((Icontroller) activity).showPopup("Should hide series view");
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).hideBottomMenu();
                    }
                });
            } else if ( cmd.equals("movies") ) {
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).showMoviesView();
                    }
                });
            } else if ( cmd.equals("hmovies") ) {
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).hideMoviesView();
                    }
                });
            } else if ( cmd.equals("categ") ) {
                ((Icontroller) activity).showPopup("Should show categories view");
            } else if ( cmd.equals("hcateg") ) {
                ((Icontroller) activity).showPopup("Should hide categories view");
            } else if ( cmd.equals("web") ) {
                // web opens the services view and hweb closes it.
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).showServicesView();
                    }
                });
            } else if ( cmd.equals("hweb") ) {
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).hideServicesView();
                    }
                });
            } else if ( cmd.equals("acct") ) {
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).showAccountDialog();
                    }
                });
            } else if ( cmd.equals("tscroll") ) {
                // ix is parsed here, so a bad value throws into the catch before anything is
                // posted. The final local lets the runnable capture it.
                final int pos = new Integer(parms.get("ix"));
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).scrollLists(pos);
                    }
                });
            } else if ( cmd.equals("htscroll") ) {
                int pos = new Integer(parms.get("ix"));
                ((Icontroller) activity).showPopup("Should scroll list to " + pos + " horizontally");
            } else if ( cmd.equals("cscroll") ) {
                final int pos = new Integer(parms.get("ix"));
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).scrollMoviesList(pos);
                    }
                });
            } else if ( cmd.equals("vplay") ) {
                // vplay maps to resumeVideoPlayer and vpause to stopVideoPlayer, both run on the
                // main thread.
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).resumeVideoPlayer();
                    }
                });

            } else if ( cmd.equals("vpause") ) {
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        ((VideoController) activity).stopVideoPlayer();
                    }
                });
            } else if ( cmd.equals("slider") ) {
                // pct must parse as a float, e.g. "42.5"; a bad value throws into the catch.
                float pct = new Float(parms.get("pct"));
                ((Icontroller) activity).showPopup("Should move to time percentage " + pct);
            } else if( cmd.equals("register")) {
                // register is not in the gate list, and its runnable casts the host to
                // MainTVActivity. a, p and host are passed on unchanged; p reached the log only
                // masked.
                final String account = parms.get("a");
                final String password = parms.get("p");
                final String host = parms.get("host");
                android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((MainTVActivity) activity).registerDevice(account, password, host);
                    }
                });
            }
        } catch ( Throwable t ) {
            // Any failure lands here and is logged: bad JSON, a non-numeric parameter, a missing
            // cmd or a missing view. The request then gets whatever response holds, normally OK.
            Log.e(TAG, "Exception while handling cmd ");
            t.printStackTrace();
        }
        // Every branch that does not return early answers text/html with response, which is OK
        // unless runapp set ERROR.
        return new Response(Response.Status.OK, "text/html", response);
    }

    /**
     * @return List of Installed Apps
     */
    public JSONArray getInstalledApps(boolean getSysPackages) throws JSONException {
        JSONArray list = new JSONArray();
        PackageManager pm = activity.getPackageManager();
        
        List<ApplicationInfo> packs = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for(ApplicationInfo p : packs) {
            String name = p.packageName;
            CharSequence appName = pm.getApplicationLabel(p);
            // Copies the label into a String, which serves as the map key and as the JSON value.
            String realName = new StringBuilder(appName.length()).append(appName).toString();
            Drawable appIcon = pm.getApplicationIcon(p);
            if( realName != null && name != null && !realName.equalsIgnoreCase(name)) {
                // Apps flagged FLAG_SYSTEM are left out of both the map and the list.
                if (((p.flags & ApplicationInfo.FLAG_SYSTEM) == 0) ){
                    apps.put(realName, name);
                    JSONObject obj = new JSONObject();
                    obj.put("n", realName);
                    obj.put("p", name);
                    list.put(obj);
                }
            }
        }

        return list;
    }

    /**
     * Launch an app, that has been installed on the device. The package name
     * of the app is passed in the input
     *
     * @param appName package name of the app
     */
    public void launchApp(String appName) {


        // Asks the package manager for the package's launch intent and starts it from the host
        // activity.
        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(appName);
        activity.startActivity(launchIntent);
        
    }
    
    /**
     * Sends DOWN, MOVE and UP to the view along a straight line, using the full display size. The
     * line runs 10 px in from the side edges for LEFT and RIGHT, and 50 px in from top and bottom
     * for UP and DOWN. Example on 1920x1080: UP goes from (960,1030) to (960,50), and LEFT from
     * (1910,540) to (10,540).
     */
    public void injectSwipe(View view, int direction) {
        final Point size = new Point();
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        
        long downTime = SystemClock.uptimeMillis();
        // stayTime stamps the UP event 1000 ms after the start. The events are sent without
        // waiting, so the gap exists only in their timestamps.
        long stayTime = SystemClock.uptimeMillis() + 1000;
        float x = (direction == LEFT)? (width-10) : 10;
        float x2 = (direction == LEFT)? (10) : (width-10);
        // For UP and DOWN the x values set above are replaced by the screen centre. width/2 is
        // integer division, so a width of 1921 gives 960.
        x2 = ( direction == UP || direction == DOWN ) ? (width/2) : (x2);
        x= (direction == UP || direction == DOWN) ? (width/2) : x;
        
        // Horizontal swipes stay on the middle row; UP starts near the bottom and ends near the
        // top, and DOWN does the reverse.
        float y = (direction == LEFT || direction == RIGHT)? (height/2) :((direction==UP) ? (height-50) : 50);
        float y2 = (direction == LEFT || direction == RIGHT)? (height/2) :((direction==UP) ? 50 : (height-50));
        
        // All three events share downTime, so the view sees them as one gesture.
        makeAndDispatchMotionEvent(view, MotionEvent.ACTION_DOWN, x,y,downTime,SystemClock.uptimeMillis());
        makeAndDispatchMotionEvent(view, MotionEvent.ACTION_MOVE, x2,y2,downTime, SystemClock.uptimeMillis());
        makeAndDispatchMotionEvent(view, MotionEvent.ACTION_UP, x2, y2, downTime, stayTime);
    }
    
    /**
     * Sends a DOWN and an UP at (x,y) in view coordinates. The UP is stamped 100 ms or 2000 ms
     * after the DOWN depending on type, with no real delay between the two.
     */
    public void injectTap(View view, int type, float x, float y) {
        long downTime = SystemClock.uptimeMillis();
        long stay = downTime + ((type == SHORT)?100:2000);
        
        
        makeAndDispatchMotionEvent(view, MotionEvent.ACTION_DOWN, x,y,downTime,SystemClock.uptimeMillis());
        makeAndDispatchMotionEvent(view, MotionEvent.ACTION_UP, x,y,downTime, stay);
    }
    
    /**
     * Fires the view's own click handlers on the UI thread instead of touch events; any type other
     * than SHORT gives a long click.
     */
    public void injectTap(final View view, final int type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run(){
                if ( type == SHORT )
                    view.performClick();
                else
                    view.performLongClick();
            }
        });
    }
    
    /**
     * Builds a single-pointer event with meta state 0 and hands its dispatch to the UI thread.
     * runOnUiThread runs it at once when the caller is already on that thread, and queues it
     * otherwise.
     */
    public void makeAndDispatchMotionEvent(final View view, int type, float x, float y, long downTime, long eventTime) {
        final MotionEvent event = MotionEvent.obtain(downTime, eventTime, type, x, y, 0);
        // a view id that names no view fails here, in serve, and not on the UI thread
        if ( view == null ) throw new NullPointerException("no view to touch");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run(){
                view.dispatchTouchEvent(event);
            }
        });
    }

    /**
     * Only logs each running process's name and pid; it returns nothing and changes no state.
     */
    public void getRunningApps () {
        ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
        
        for(int i=0; i<l.size(); i++) {
        Log.d(TAG, l.get(i).processName
                         + " " + l.get(i).pid);
        }
    }
}
