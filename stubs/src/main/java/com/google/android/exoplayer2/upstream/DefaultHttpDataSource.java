package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * Stand-in for ExoPlayer 2.9's DefaultHttpDataSource (that API is not served): only the members the app calls.
 */
public class DefaultHttpDataSource implements HttpDataSource {
    private final String userAgent;
    private final TransferListener listener;
    private final int connectTimeoutMillis, readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    private HttpURLConnection connection;
    private InputStream in;
    private DataSpec dataSpec;

    public DefaultHttpDataSource(String userAgent, TransferListener listener, int connectTimeoutMillis,
            int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.listener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        // With false no redirect is followed and a 3xx then fails the code check, whereas
        // ExoPlayer always follows same-protocol redirects itself and, when allowed,
        // cross-protocol ones too.
        connection.setInstanceFollowRedirects(allowCrossProtocolRedirects);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            // A plain IOException is thrown here, where ExoPlayer throws
            // InvalidResponseCodeException carrying the code.
            throw new IOException("Response code: " + code + " for " + dataSpec.uri);
        }
        in = connection.getInputStream();
        if (listener != null) listener.onTransferStart(this, dataSpec, true);
        return connection.getContentLength();
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int read = in.read(buffer, offset, readLength);
        if (read > 0 && listener != null) listener.onBytesTransferred(this, dataSpec, true, read);
        return read;
    }

    @Override
    public Uri getUri() {
        return dataSpec == null ? null : dataSpec.uri;
    }

    @Override
    public void close() throws IOException {
        if (connection != null) {
            if (in != null) in.close();
            connection.disconnect();
            connection = null;
            if (listener != null) listener.onTransferEnd(this, dataSpec, true);
        }
    }
}
