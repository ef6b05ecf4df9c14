/*
 * Runs an embedded HTTP server that turns each request into an action on the host activity. serve
 * first merges a POST body's JSON keys into the request parameters, then dispatches on the "cmd"
 * parameter. Swipe and tap commands build MotionEvents and post them to a view on the UI thread.
 * "but" clicks a view found by its resource id name. "apps" and "runapp" share the apps map, which
 * getInstalledApps fills with label-to-package pairs. Every reply is HTTP 200; only "msg" changes
 * the body from OK or ERROR, and any failure is caught and logged.
 */
package com.teltafen.controller;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.teltafen.ui.MainTVActivity;
import com.teltafen.ui.VideoController;
import com.teltafen.utils.NanoHTTPD;
import com.teltafen.utils.SessionManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passed in is the target of every command and must be non-null before the first
 * request arrives.
 */
public class ControllerRegRemote extends NanoHTTPD {
	private Handler handler;
	public static String TAG = "REMOTE_CONTOLLER";
	Context context;
	Activity activity;
	/**
	 * Maps an app label to its package name; getInstalledApps adds entries and is never cleared
	 * here, so a later app with the same label replaces the earlier package.
	 */
	HashMap<String, String> apps = new HashMap<String, String>();

	public ControllerRegRemote(String host, int port, Activity activity) {
		super(host, port);
		this.activity = activity;
	}

	/**
	 * Logs the running processes before binding; if start() throws, the error is only logged and
	 * the method returns normally.
	 */
	public void startServer() {
		getRunningApps();
		try {
			start();
		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
		Log.d(TAG, "Server started");
	}

	public void stopServer() {
		stop();
	}

	/**
	 * Called for each request off the UI thread, so every view change below is posted to the UI
	 * thread rather than done here.
	 */
	@Override
	public Response serve(IHTTPSession session) {
		String msg = "OK";
		try {
			Method method = session.getMethod();
			String uri = session.getUri();
			Log.d(TAG, method + " " + uri);
			Map<String, String> parms = session.getParms();
			// POST body keys overwrite query parameters of the same name, e.g. "?cmd=apps" with
			// body {"cmd":"tap"} runs tap.
			if (Method.POST.equals(method)) {
				String json = session.getBody();
				if (null != json && !json.equals("")) {
					JSONObject req = new JSONObject(json);
					Iterator<String> iter = req.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						parms.put(key, req.getString(key));
					}
				}
			}
			// With no cmd parameter the equals call below throws; the catch at the end logs it and
			// the reply is still OK.
			String command = parms.get("cmd");
			Log.d(TAG, parms.toString());
			if (command.equals("pause")) {

			} else if (command.equals("stop")) {

			} else if (command.equals("swr")) {

			} else if (command.equals("swl")) {

			} else if (command.equals("swu")) {

				// Swipes act on the content root, so they reach whatever view hierarchy the
				// activity shows.
				View rootView = activity.findViewById(android.R.id.content);
				injectSwipe(rootView, UP);

			} else if (command.equals("swd")) {

				View rootView = activity.findViewById(android.R.id.content);
				injectSwipe(rootView, DOWN);

			} else if (command.equals("tap")) {
				// v must be a decimal view id; a non-numeric value throws NumberFormatException,
				// and an id with no view leaves rootView null.
				String viewName = parms.get("v");
				View rootView = activity.findViewById(android.R.id.content);
				if (viewName != null) {
					int viewId = new Integer(viewName);

					rootView = activity.findViewById(viewId);

				}

				// x and y are required and are passed to the chosen view's dispatchTouchEvent; a
				// missing one makes new Integer throw.
				injectTap(rootView, SHORT, new Integer(parms.get("x")),
						new Integer(parms.get("y")));
			} else if (command.equals("ltap")) {
				String viewName = parms.get("v");
				View rootView = activity.findViewById(android.R.id.content);
				if (viewName != null) {
					int viewId = new Integer(viewName);
					rootView = activity.findViewById(viewId);

				}
				// Same as tap, but the up event is stamped 2000 ms after the down event.
				injectTap(rootView, LONG, new Integer(parms.get("x")),
						new Integer(parms.get("y")));

			} else if (command.equals("but")) {
				String name = parms.get("nam");
				View rootView = activity.findViewById(android.R.id.content);
				// the view whose id nam names, else the root
				int viewId = name == null ? 0 : activity.getResources().getIdentifier(name, "id", activity.getPackageName());
				if (viewId != 0 && activity.findViewById(viewId) != null) {
					rootView = activity.findViewById(viewId);
				}
				// This path clicks through the view's click handlers rather than touch events, so
				// no coordinates are needed.
				injectTap(rootView, SHORT);

			} else if (command.equals("msg")) {
				// The cast requires the host to implement Icontroller; otherwise it throws and the
				// reply is OK.
				String message = parms.get("mess");
				((Icontroller) activity).showPopup(message);
				// the menus are VideoController's; another host only shows the message
				if (activity instanceof VideoController) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							((VideoController) activity).hideLeftMenu();
							((VideoController) activity).hideRightMenu();
							((VideoController) activity).hideBottomMenu();
							((VideoController) activity).hideTopMenu();
							((VideoController) activity).hideMoviesView();

						}
					});
				}

			} else if (command.equals("apps")) {
				// Also refreshes this.apps as a side effect, and returns early so the body is the
				// JSON array.
				JSONArray apps = getInstalledApps(false);
				
				msg = apps.toString();
				return new Response(Response.Status.OK, "application/json", msg);
			} else if (command.equals("isregistered")) {
				// Reads the stored sid: a missing sid or the literal "error" gives ERROR, any
				// other value gives OK.
				SessionManager sessionManager = new SessionManager(activity.getApplicationContext());
				HashMap<String, String> details = sessionManager.getPocketTvRegValues();
				String sid=details.get("sid");
				Log.d(TAG, "REGISTERED "+sid);
				if(sid==null){
					sid="error";
				}
				if (sid.equals("error")) {
					msg = "ERROR";
				} else {
					msg = "OK";
				}
				// The body is the bare word OK or ERROR.
				return new Response(Response.Status.OK, "application/json", msg);

			} else if (command.equals("runapp")) {
				// The lookup needs the exact label reported in "apps", case included.
				String name = parms.get("app");
				// refreshes the label -> package map
				getInstalledApps(false);
				String packName = this.apps.get(name);
				if (packName != null) {
					launchApp(packName);
					msg = "OK";
				} else {
					msg = "ERROR";
				}
			} else if (command.equals("config")) {

			} else if (command.equals("categ")) {

				((Icontroller) activity).showPopup("Should show categories view");

			} else if (command.equals("hcateg")) {
				((Icontroller) activity).showPopup("Should hide categories view");
			} else if (command.equals("register")) {
				// a, p and host may be null and are passed on unchanged.
				final String a = parms.get("a");
				final String pin = parms.get("p");
				final String host = parms.get("host");
				// The MainTVActivity cast runs inside the posted runnable, so a different host
				// fails on the main thread, outside this try.
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						((MainTVActivity) activity).registerDevice(a,pin,host);
					}
				});
			}

		}

		catch (Exception e) {
			// A failure leaves msg as it was, usually still OK, so the caller cannot see that the
			// command failed.
			e.printStackTrace();
		}
		return new Response(Response.Status.OK, "text/html", msg);
	}

	/**
	 * Lists launchable user apps as [{"n":label,"p":package}]. System apps are skipped, and so are
	 * apps whose label equals the package name ignoring case, e.g. label "com.example.tool" for
	 * package com.example.tool.
	 */
	public JSONArray getInstalledApps(boolean getSysPackages)
			throws JSONException {
		JSONArray apps = new JSONArray();
		PackageManager pm = activity.getPackageManager();
		List<ApplicationInfo> packages = pm
				.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			String packageName = packageInfo.packageName;
			CharSequence t = pm.getApplicationLabel(packageInfo);
			String appname = new StringBuilder(t.length()).append(t).toString();
			pm.getApplicationIcon(packageInfo);

			if (appname != null && packageName != null) {
				if (appname.equalsIgnoreCase(packageName)
						|| (packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					continue;
				}
				this.apps.put(appname, packageName);
				JSONObject app = new JSONObject();
				app.put("n", appname);
				app.put("p", packageName);
				apps.put(app);
			}

		}
		return apps;
	}

	/**
	 * Tap types and swipe directions share the int space: SHORT and LEFT are both 0, and LONG and
	 * RIGHT are both 1.
	 */
	final int SHORT = 0;
	final int LONG = 1;
	final int LEFT = 0;
	final int RIGHT = 1;
	final int UP = 2;
	final int DOWN = 3;

	/**
	 * The intent is started from the activity's context on the request thread.
	 */
	public void launchApp(String packageName) {
		PackageManager manager = activity.getPackageManager();
		Intent intent = manager.getLaunchIntentForPackage(packageName);
		activity.startActivity(intent);
	}

	/**
	 * Builds a three-point gesture from screen size and direction. On a 1920x1080 screen, UP runs
	 * from (960,1030) to (960,50), DOWN from (960,50) to (960,1030), RIGHT from (10,540) to
	 * (1910,540), and LEFT from (1910,540) to (10,540).
	 */
	public void injectSwipe(View rootView, int direction) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		int w = size.x;
		int h = size.y;

		// The up event is stamped one second after the down event; the down and move events use
		// the current time.
		long downTime = SystemClock.uptimeMillis();
		long eventTime = SystemClock.uptimeMillis() + 1000;

		float startX;
		float endX;
		float endY;
		float startY;

		if (direction == LEFT) {
			startX = w - 10;
		} else {
			startX = 10;
		}
		if (direction != LEFT) {
			endX = w - 10;
		} else {
			endX = 10;
		}
		// Vertical swipes override the horizontal x values chosen above and use the screen centre.
		if (direction == UP || direction == DOWN) {
			endX = w / 2;
		}
		if (direction == UP || direction == DOWN) {
			startX = w / 2;
		}
		if (direction == UP) {
			endY = 50;
		} else {
			endY = h - 50;
		}
		// Horizontal swipes keep y at mid-height from start to end.
		if (direction == RIGHT || direction == LEFT) {
			startY = h / 2;
		} else {
			if (direction == UP) {
				startY = h - 50;
			} else {
				startY = 50;
			}
		}
		if (direction == RIGHT || direction == LEFT) {
			endY = h / 2;
		}

		// Each event is posted to the UI thread on its own; the posts keep the order down, move,
		// up.
		makeAndDispatchMotionEvent(rootView, MotionEvent.ACTION_DOWN,
				startX, startY, downTime, SystemClock.uptimeMillis());
		makeAndDispatchMotionEvent(rootView, MotionEvent.ACTION_MOVE,
				endX, endY, downTime, SystemClock.uptimeMillis());
		makeAndDispatchMotionEvent(rootView, MotionEvent.ACTION_UP, endX,
				endY, downTime, eventTime);
	}

	/**
	 * The SHORT/LONG gap exists only in the event timestamps; both events are dispatched at once
	 * with no real delay.
	 */
	public void injectTap(View rootView, int type, float x, float y) {
		long downTime = SystemClock.uptimeMillis();
		long eventTime;
		if (type == SHORT) {
			eventTime = downTime + 100;
		} else {
			eventTime = downTime + 2000;
		}
		makeAndDispatchMotionEvent(rootView, MotionEvent.ACTION_DOWN, x, y,
				downTime, SystemClock.uptimeMillis());
		makeAndDispatchMotionEvent(rootView, MotionEvent.ACTION_UP, x, y,
				downTime, eventTime);
	}

	/**
	 * rootView must be non-null; a null view fails on the UI thread, where serve cannot catch it.
	 */
	public void injectTap(final View rootView, final int type) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (type == SHORT) {
					rootView.performClick();
				} else {
					rootView.performLongClick();
				}
			}
		});
	}

	public void makeAndDispatchMotionEvent(final View viewToTap, int motionEvent,
			float xposition, float yposition, long downTime, long eventTime) {
		// metaState is 0, so no modifier keys are set.
		final MotionEvent injectEvent = MotionEvent.obtain(downTime, eventTime, motionEvent,
				xposition, yposition, 0);
		// a view id that names no view fails here, in serve, and not on the UI thread
		if (viewToTap == null) {
			throw new NullPointerException("no view to touch");
		}

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				viewToTap.dispatchTouchEvent(injectEvent);
			}
		});
	}

	/**
	 * Only logs each running process name and pid; nothing is stored.
	 */
	public void getRunningApps() {

		ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses(); 
		for(int i = 0; i < procInfos.size(); i++)
		{
			Log.d(TAG, procInfos.get(i).processName+" "+procInfos.get(i).pid);   
		}
		
	}

}
