/*
 * Two static helpers. One builds an Apache HttpClient on a pooled connection manager meant for
 * several threads. The other drains a stream into a string.
 */
package com.teltafen.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class Utilities {

    /**
     * A client for the provider's server: plain http, and https through MySSLSocketFactory over
     * the platform's trusted certificates.
     */
    public static HttpClient getNewHttpClient() {
        try {
            HttpParams params = new BasicHttpParams();
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            // MySSLSocketFactory is given null. If building any part of the client throws, the
            // catch below takes over.
            registry.register(new Scheme("https", new MySSLSocketFactory(null), 443));
            // ThreadSafeClientConnManager pools connections, so the returned client can be shared
            // across threads.
            ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
            return new DefaultHttpClient(manager, params);
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback client has the library's default schemes, and callers are not told that
            // setup failed; only the printed stack trace shows it.
            return new DefaultHttpClient();
        }
    }

    /**
     * Appends '\n' after every line, so "a\r\nb" becomes "a\nb\n". Bytes are decoded with the
     * platform default charset.
     */
    public static String convertStreamToString(InputStream is) {
    // Reads the stream line by line and closes it afterwards
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder sb = new StringBuilder();

    String line = null;
    try {
        // readLine drops each line's terminator, and the loop appends '\n' whether or not the last
        // line had one.
        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }
    } catch (IOException e) {
        // A read error ends the loop, and the method returns what was read so far instead of
        // throwing.
        e.printStackTrace();
    } finally {
        try {
            // The stream is closed in every case, even after a read error, so the caller must not
            // use it afterwards.
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    return sb.toString();
}
}
