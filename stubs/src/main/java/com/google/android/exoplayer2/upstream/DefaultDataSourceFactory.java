package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/*
 * Stand-in for ExoPlayer 2.9's DefaultDataSourceFactory (that API is not served): only the members the app calls.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.context = context.getApplicationContext();
        this.userAgent = userAgent;
    }

    /** http(s) through DefaultHttpDataSource; file, content and resource URIs through the ContentResolver. */
    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private DataSource http;
            private InputStream in;
            private Uri uri;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                uri = dataSpec.uri;
                String scheme = uri.getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    http = new DefaultHttpDataSource(userAgent, null, 8000, 8000, false);
                    return http.open(dataSpec);
                }
                in = context.getContentResolver().openInputStream(uri);
                if (in == null) throw new IOException("Cannot open " + uri);
                // The length is always unknown, even for files, whose remaining length ExoPlayer's
                // file source reports; asset URIs, which ExoPlayer reads from the APK, fail in the
                // ContentResolver here.
                return -1;
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                return http != null ? http.read(buffer, offset, readLength) : in.read(buffer, offset, readLength);
            }

            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public void close() throws IOException {
                if (http != null) http.close();
                if (in != null) in.close();
            }
        };
    }
}
