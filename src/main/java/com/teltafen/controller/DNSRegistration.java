/*
 * Advertises this device over mDNS with JmDNS and browses for peers, turning each resolved peer
 * into a Device in a DeviceManager and a name/ip map in a list. The constructor starts the HTTP
 * server at once and posts setUp to a Handler, so setUp runs about 10 ms later on that Handler's
 * looper thread. setUp takes a Wi-Fi multicast lock, stores the SSID and starts a worker thread
 * that creates JmDNS, attaches the listeners and registers the service. stop() tears this down and
 * expects setUp to have run, because it releases the lock that setUp creates.
 */
package com.teltafen.controller;

import android.app.Activity;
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

public class DNSRegistration implements ServiceTypeListener
{

    /**
     * This device registers under TYPE and browses it; TYPE_IOS is only browsed. Peers of both
     * types feed the same device collections.
     */
    private final String TYPE = "_fscdna._tcp.local.";
    private final String TYPE_IOS = "_fscdn._tcp.local.";
    final static String TAG = "DNS_MODULE";
    WifiManager.MulticastLock lock;
    private ServiceInfo serviceInfo;
    private JmDNS jmdns = null;
    private ServiceListener listener = null;
    public static String SSID;
    Controller controller;
    DeviceManager deviceManager = new DeviceManager();
    ControllerRegRemote controllerReg;
    Handler handler = new Handler();
    /**
     * Points at the map built for the most recent resolve; each resolve creates a fresh map before
     * adding it to devices.
     */
    HashMap<String, String> mMap;
    /**
     * Gets one entry with keys "name" and "ip" per serviceResolved call with an address, so a peer
     * that resolves twice appears twice; serviceRemoved does not touch this list.
     */
    ArrayList<HashMap<String, String>> devices = new ArrayList<HashMap<String, String>>();
    Activity activity;

    public DeviceManager getDeviceManager()
    {
        return deviceManager;
    }
    
    /**
     * Returns the live list, so callers see entries that the JmDNS listener threads add later.
     */
    public ArrayList<HashMap<String,String>> getDeviceDetails()
    {
        return devices;
    }

    public DNSRegistration(final Activity act)
    {
        activity = act;
        // The server below starts before this runnable runs, so it is already listening when the
        // service is advertised.
        handler.postDelayed(new Runnable()
        { 
            public void run()
            { 
                setUp(act); 
            } 
        }, 10);

        // Without an IPv4 address (Wi-Fi off) the server listens on every interface. The server
        // port 9292 is the same port advertised in the mDNS record.
        InetAddress address = DNSRegistration.getLocalIpAddress();
        controllerReg = new ControllerRegRemote(address == null ? null : address.getHostAddress(), 9292, act);
        controllerReg.startServer();
    }

    private void setUp(Activity activity)
    {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        getLocalIpAddress();
        // The lock is reference counted, so each acquire needs its own release; stop() releases it
        // once.
        lock = wifi.createMulticastLock("mylockthereturn");
        lock.setReferenceCounted(true);
        lock.acquire();
        try
        {            
            //Find the SSID of the connected WiFi
            WifiInfo info = wifi.getConnectionInfo();
            SSID = info.getSSID();
            //Start DNS thread and register the service
            Runnable dns = new Runnable()
            {
                public void run()
                {
                    // JmDNS setup and registration block, so they run on this thread, off the UI thread.
                    try
                    {
                        // Lifts StrictMode limits for this worker thread only, so the network work
                        // that follows runs without policy violations.
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);
                        // Binds JmDNS to the same address the server was given, either the
                        // configured one or the first non-loopback IPv4 address.
                        jmdns = JmDNS.create(DNSRegistration.getLocalIpAddress());
                    } 
                    catch (IOException e) 
                    {
                        e.printStackTrace();
                    }
                    try 
                    {
                        // Makes JmDNS call serviceTypeAdded for every service type seen on the
                        // network, which attaches a LoggingListener to that type.
                        jmdns.addServiceTypeListener(DNSRegistration.this);
                    } 
                    catch (IOException e) 
                    {
                        e.printStackTrace();
                    }
                    // Add a service listener
                    jmdns.addServiceListener(TYPE, listener = new PeerListener());
                    
                    jmdns.addServiceListener(TYPE_IOS, listener = new PeerListener());
                    // Register a service
                    Map<String, String> props = new HashMap<String, String>();
                    // "__k" carries the model as a friendly name and "__o" an OS tag; peers read
                    // these back in PeerListener.serviceResolved.
                    props.put("__k", Build.MODEL);
                    props.put("__o", "Android");
                    String name = Build.MODEL;
                    // Must match the port the server was started on in the constructor, since
                    // peers connect to the advertised port.
                    int port = 9292;
                    int weight = 0;
                    int priority = 0;
                    
                    serviceInfo = ServiceInfo.create(TYPE, name, port, weight, priority, props);
                    try 
                    {
                        jmdns.registerService(serviceInfo); 
                    }
                    catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                }
            };
            new Thread(dns).start();

        } 
        catch (Exception e)
        {
            // Only failures here are caught; exceptions thrown later inside the worker thread do
            // not reach this handler.
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Get IPv4 address from first non-loopback interface
     * @return address or null
     */
    public static InetAddress getLocalIpAddress() {
        // A configured address takes precedence over interface scanning; a host name that cannot
        // be resolved throws UnknownHostException, an IOException, so the method returns null.
        String setting = Config.getInstance().getLocalAddress();
        try {
            if (setting != null && !setting.isEmpty()) {
                return InetAddress.getByName(setting);
            }
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.getHostAddress().contains(":")) {
                    
                    return inetAddress;
                    }
                }
            }
        } catch (IOException ex) {
            Log.e("Exception", ex.toString());
        }
        return null;
    }

    public void stop()
    {
        // jmdns is null if stop() runs before the worker thread has assigned it.
        if (jmdns != null) 
        {
            if (listener != null) 
            {
                jmdns.removeServiceListener(TYPE, listener);
                listener = null;
            }
            
            jmdns.unregisterAllServices();
            try
            {
                jmdns.close();
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            }
            jmdns = null;
        }
        controllerReg.stopServer();
        lock.release();
    }

    class PeerListener implements ServiceListener
    {

        @Override
        public void serviceResolved(ServiceEvent event)
        {
            String ipaddr = "";
            // Only the first advertised address is used, both for the Device and for the "ip"
            // entry.
            if (event.getInfo().getInetAddresses() != null && event.getInfo().getInetAddresses().length > 0)
            {
                
                ipaddr = event.getInfo().getInetAddresses()[0].getHostAddress();
                Device device = new Device(event.getInfo().getName(),
                                            event.getInfo().getInetAddresses()[0],
                                            event.getInfo().getPort());
                
                String friendlyName = event.getInfo().getPropertyString("__k");
                Log.d("DNS", "Device Type is;  "+ event.getInfo().getPropertyString("__o"));
                Log.d("DNS", "Device getPropertyString;  "+ friendlyName);
                mMap = new HashMap<String, String>();
                mMap.put("name", event.getInfo().getName());
                mMap.put("ip", ipaddr);
                devices.add(mMap);            
                
                // Without "__k" no friendly name is set, and Device.getFriendlyName falls back to
                // the service instance name.
                if (friendlyName != null)
                {
                    device.setFriendlyName(friendlyName);
                }
                deviceManager.addDevice(device);
                Log.d(TAG, deviceManager.getDeviceNames().toString());
            }
            Log.d(TAG, "Devices on ArrayList:  " + devices.size());
            Log.d(TAG, "Service resolved: "+ event.getInfo().getQualifiedName() + " port:" + event.getInfo().getPort() + " " + ipaddr);
        }
        
        @Override
        public void serviceRemoved(ServiceEvent event)
        {
            // Removal is keyed by the instance name, the same value given to the Device
            // constructor in serviceResolved.
            deviceManager.remove(event.getInfo().getName());
        }
        
        @Override
        public void serviceAdded(ServiceEvent event)
        {
            Log.d(TAG, "service added " + event.getName() + " type " + event.getType());
            // Request service info to trigger resolve
            jmdns.requestServiceInfo(event.getType(), event.getName(), 1);
        }
    }

    @Override
    public void subTypeForServiceTypeAdded(ServiceEvent event)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void serviceTypeAdded(ServiceEvent event)
    {
        final String type = event.getType();
        System.out.println("TYPE: "+type);

        // Adds a new LoggingListener for each reported type, including TYPE and TYPE_IOS, so those
        // types also get logging next to their PeerListener.
        jmdns.addServiceListener(type, new LoggingListener());
    }

    /**
     * Only logs events, and asks JmDNS to resolve each added service so that its address can be
     * logged.
     */
    class LoggingListener implements ServiceListener
    {

        @Override
        public void serviceResolved(ServiceEvent event)
        {
            String ipaddr = "";
            if (event.getInfo().getInetAddresses()!=null && event.getInfo().getInetAddresses().length > 0)
            {
                
                ipaddr = event.getInfo().getInetAddresses()[0].getHostAddress();
            }
            Log.d(TAG, "Service resolved: "+ event.getInfo().getQualifiedName() + " port:" + event.getInfo().getPort() + " " + ipaddr);
        }
        
        @Override
        public void serviceRemoved(ServiceEvent event)
        {
            Log.d(TAG, "Service removed: "+ event.getName());
        }
        
        @Override
        public void serviceAdded(ServiceEvent event)
        {
            Log.d(TAG, "service added " + event.getName() + " type " + event.getType());  
            jmdns.requestServiceInfo(event.getType(), event.getName(), 1);
        }
    }

    /**
     * The activity must implement Icontroller, or the cast throws ClassCastException.
     */
    public void notifyUser(String str)
    {
        ((Icontroller) activity).notifyUser(str);
    }
}
