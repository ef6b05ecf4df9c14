/*
 * Represents a discovered peer at an address and port and sends it commands over HTTP. Each send
 * method builds an optional JSON body and calls sendCommand, which POSTs to the configured URL
 * prefix plus host, port and "/?cmd=" with the command name. The peer's response body comes back
 * as a string, or null on failure. Every call creates and shuts down its own HTTP client and
 * blocks until the exchange ends.
 */
package com.teltafen.controller;

import android.util.Log;
import android.view.View;

import com.teltafen.tvepg.config.Config;
import com.teltafen.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device {
    
    String name;
    String friendlyName;
    InetAddress address;
    int port;

    JSONArray apps;
    
    
    public Device(String name, InetAddress address, int port) {
        this.name = name;
        this.address = address;
        this.port = port;
    }
    
    public String getName() {
        return name;
    }
    
    public String getFriendlyName() {
        // Falls back to the service instance name when no friendly name was set.
        if (friendlyName != null)
            return friendlyName;
        return this.name;
    }
    
    public void setFriendlyName(String n) {
        friendlyName = n;
    }
    
    public void sendHello() {
        try {
            JSONObject oj = new JSONObject();
            oj.put("mess", "Hello from " + getFriendlyName());
            sendCommand("msg", oj);
        } catch (JSONException ex) { 
            Logger.getLogger(Device.class.getName()).log(Level.SEVERE, null, ex); 
        }
    }
    /**
     * Indexed by dir in sendSwipe, so dir must be 0 to 3 or an ArrayIndexOutOfBoundsException is
     * thrown.
     */
    static String[] swipes = {"swu", "swd", "swl", "swr"};
    public void sendSwipe(View v, int dir) {
        try {
            JSONObject oj = null;
            // With a null view the swipe is sent with no body, since connect skips the entity when
            // the object is null.
            if (v != null) {
                oj = new JSONObject();
                oj.put("v", v.getId());
            }
            sendCommand(swipes[dir], oj);
        } catch (JSONException ex) { 
            Logger.getLogger(Device.class.getName()).log(Level.SEVERE, null, ex); 
        }
    }
    public void sendTap(View v, int x, int y) {
        try {
            JSONObject oj = new JSONObject();
            if (v != null) oj.put("v", v.getId());
            oj.put("x", x);
            oj.put("y", y);
            sendCommand("tap", oj);
        } catch (JSONException ex) { 
            Logger.getLogger(Device.class.getName()).log(Level.SEVERE, null, ex); 
        }
    }
    public void sendLongTap(View v, int x, int y) {
        try {
            JSONObject oj = new JSONObject();
            if (v != null) oj.put("v", v.getId());
            oj.put("x", x);
            oj.put("y", y);
            sendCommand("ltap", oj);
        } catch (JSONException ex) { 
            Logger.getLogger(Device.class.getName()).log(Level.SEVERE, null, ex); 
        }
    }
    
    public String sendCommand(String cmd, JSONObject o) {
        return connect(Config.getInstance().getUrlPrefix() + address.getHostName() + ":" + port + 
                "/?cmd=" + cmd, o);
    }
    
    
    public String connect(String urlStr, JSONObject o) {
        String response = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost request = new HttpPost(urlStr);
            // The JSON is sent as UTF-8 bytes in the POST body.
            if (o != null)
                request.setEntity(new ByteArrayEntity(
                      o.toString().getBytes("UTF8")));
            
            HttpResponse httpResponse = null;
            try {
                httpResponse = httpClient.execute(request);
                Log.i("Got response status", httpResponse.getStatusLine().toString());
                HttpEntity resEntity = httpResponse.getEntity();
                if (resEntity != null) {
                    InputStream is = resEntity.getContent();
                    response = Utilities.convertStreamToString(is);
                    is.close();
                }
            } catch (Exception ex) {
                // Any failure while sending or reading returns null, and the finally block still
                // shuts the connection manager down.
                return null;
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(Device.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Null as well when the response had no entity.
        return response;
    }
}
