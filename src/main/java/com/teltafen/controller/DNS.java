/*
 * Advertises this device over mDNS with JmDNS and collects peers that advertise either of two
 * service types. The constructor starts a Controller server on port 9292. Ten milliseconds later,
 * setUp takes a Wi-Fi multicast lock and, on a new thread, creates JmDNS, adds listeners and
 * registers this device's own service on the same port. PeerListener turns each resolved peer into
 * a Device in deviceManager and a name/ip map in devices, skipping this device's own address. stop
 * undoes this and releases the lock, so setUp must have run first.
 */
package com.teltafen.controller;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;

import com.teltafen.tvepg.config.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

public class DNS implements ServiceTypeListener {

	/**
	 * Both types are browsed, but this device registers itself only under TYPE.
	 */
	private final String TYPE = "_fscdna._tcp.local.";
	private final String TYPE_IOS = "_fscdn._tcp.local.";
	static final String TAG = "DNS_MODULE";
	private JmDNS jmdns = null;
	private ServiceInfo serviceInfo;
	private ServiceListener listener = null;
	WifiManager.MulticastLock lock;
	/**
	 * Static, so the last SSID read by any instance is shared by all.
	 */
	public static String SSID;
	Activity activity;

	/**
	 * Holds only the most recently resolved peer's map; each resolution replaces it.
	 */
	HashMap<String, String> mMap;
	Controller controller;
	ControllerRegRemote controllerReg;
	DeviceManager deviceManager = new DeviceManager();
	/**
	 * Created without a Looper argument, so it binds to the constructing thread, which must have a
	 * Looper, such as the main thread.
	 */
	Handler handler = new Handler();

	public DeviceManager getDeviceManager() {
		return deviceManager;
	}

	/**
	 * Entries are only appended, on each resolution, and are never removed, even when a service
	 * goes away.
	 */
	ArrayList<HashMap<String, String>> devices = new ArrayList<HashMap<String, String>>();

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<HashMap<String, String>> getDeviceDetails() {
		return devices;
	}

	public DNS(final Activity act) {
		activity = act;
		// Deferring setUp lets the Controller server below start first.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				setUp(act);
			}
		}, 10);

		// no IPv4 address (Wi-Fi off): the server listens on every interface
		InetAddress address = getLocalIpAddress();
		controller = new Controller(address == null ? null : address.getHostAddress(), 9292, act);
		controller.startServer();
	
	}

	private void setUp(Activity act) {
		WifiManager wifi = (WifiManager) act.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		getLocalIpAddress();

		lock = wifi.createMulticastLock("mylockthereturn");
		// With reference counting, each acquire needs a matching release; stop releases once.
		lock.setReferenceCounted(true);
		lock.acquire();
		try {

			WifiInfo info = wifi.getConnectionInfo();
			SSID = info.getSSID();
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					try {
						// A thread policy applies only to the calling thread, so this affects just
						// this background thread.
						StrictMode
								.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
										.permitAll().build());
						jmdns = JmDNS.create(getLocalIpAddress());

					} catch (IOException e1) {
						e1.printStackTrace();
					}
					try {
						jmdns.addServiceTypeListener(DNS.this);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					jmdns.addServiceListener(TYPE, listener = new PeerListener());
					jmdns.addServiceListener(TYPE_IOS, listener = new PeerListener());
					Map<String, String> map = new HashMap<String, String>();
					String deviceName = Build.MODEL;
					// __k is read back by PeerListener as the peer's friendly name.
					map.put("__k", deviceName);// friendly name
					map.put("__o", "Android"); // type
					// Weight and priority are both 0; the port matches the Controller server
					// started in the constructor.
					serviceInfo = ServiceInfo.create(TYPE, deviceName,
							9292, 0, 0, map);
					try {
						jmdns.registerService(serviceInfo);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			Thread t = new Thread(runnable);
			t.start();

		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
	}

	public static InetAddress getLocalIpAddress() {
		String setting = Config.getInstance().getLocalAddress();
		try {
			if (setting != null && !setting.isEmpty()) {
				return InetAddress.getByName(setting);
			}
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& !inetAddress.getHostAddress()
									.contains(":")) {
						return inetAddress;
					}
				}
			}
		} catch (IOException ex) {
			Log.e("Exception", ex.toString());
		}
		return null;
	}

	/**
	 * Removes the listener, withdraws the service and closes JmDNS before stopping the server and
	 * releasing the lock.
	 */
	public void stop() {
		if (jmdns != null) {
			if (listener != null) {
				jmdns.removeServiceListener(TYPE, listener);
				listener = null;
			}
			jmdns.unregisterAllServices();
			try {
				jmdns.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			jmdns = null;
		}
		controller.stopServer();
		lock.release();
	}

	@Override
	public void serviceTypeAdded(ServiceEvent event) {
		String type = event.getType();
		System.out.println("TYPE: " + type);

		// Every service type seen on the network gets a LoggingListener, which only requests
		// details and logs them.
		jmdns.addServiceListener(type, new LoggingListener());
	}
	
	public void notifyUser(String message)
	{
		((Icontroller) activity).notifyUser(message);
	}

	@Override
	public void subTypeForServiceTypeAdded(ServiceEvent event) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	class LoggingListener implements ServiceListener {
		@Override
		public void serviceAdded(ServiceEvent event) {
			Log.d(TAG,
					"service added " + event.getName() + " type "
							+ event.getType());
			// Requests resolution with a 1 ms timeout; the result arrives later through
			// serviceResolved.
			jmdns.requestServiceInfo(event.getType(), event.getName(), 1L);
		}

		@Override
		public void serviceRemoved(ServiceEvent event) {
			Log.d(TAG, "Service removed: " + event.getName());
		}

		@Override
		public void serviceResolved(ServiceEvent event) {
			String ip = "";
			if (event.getInfo().getInetAddresses() != null
					&& event.getInfo().getInetAddresses().length > 0) {
				ip = event.getInfo().getInetAddresses()[0].getHostAddress();
			}
			Log.d(TAG,
					"Service resolved: " + event.getInfo().getQualifiedName()
							+ " port:" + event.getInfo().getPort() + " " + ip);
		}
	}

	class PeerListener implements ServiceListener {
		@Override
		public void serviceAdded(ServiceEvent event) {
			Log.d(TAG,
					"service added " + event.getName() + " type "
							+ event.getType());
			jmdns.requestServiceInfo(event.getType(), event.getName(), 1L);
		}

		@Override
		public void serviceRemoved(ServiceEvent event) {
			// Removal is keyed by service name and touches only deviceManager, not devices.
			deviceManager.remove(event.getInfo().getName());
		}

		@Override
		public void serviceResolved(ServiceEvent event) {
			// A peer is recorded only when it has at least one address, and its first address is
			// used for both the Device and the map.
			String ip = "";
			if (event.getInfo().getInetAddresses() != null
					&& event.getInfo().getInetAddresses().length > 0) {
				ip = event.getInfo().getInetAddresses()[0].getHostAddress();

				Device device = new Device(event.getInfo().getName(), event
						.getInfo().getInetAddresses()[0], event.getInfo()
						.getPort());

				String name = event.getInfo().getPropertyString("__k");
				String type = event.getInfo().getPropertyString("__o");
				Log.d("DNS", "Device Type is;  " + type);
				mMap = new HashMap<String, String>();
				mMap.put("name", event.getInfo().getName());
				mMap.put("ip", ip);

				// Skips this device's own advertisement. If no local address is known, every peer
				// is added.
				if (DNS.getLocalIpAddress() == null || !ip.equals(DNS.getLocalIpAddress().getHostAddress())) {
					devices.add(mMap);
				}

				// The advertised __k name, when present, becomes the friendly name.
				if (name != null) {
					device.setFriendlyName(name);
				}

				deviceManager.addDevice(device);
				Log.d(TAG, deviceManager.getDeviceNames().toString());
			}
			Log.d(TAG, "Devices on ArrayList:  " + devices.size());
			Log.d(TAG,
					"Service resolved: " + event.getInfo().getQualifiedName()
							+ " port:" + event.getInfo().getPort() + " " + ip);
		}
	}
}
