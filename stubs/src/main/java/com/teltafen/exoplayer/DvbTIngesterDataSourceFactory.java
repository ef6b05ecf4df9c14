package com.teltafen.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/**
 * Stand-in for the DVB-T tuner's data sources: without a carrier no stream can be opened.
 */
public class DvbTIngesterDataSourceFactory implements DataSource.Factory {

    public DvbTIngesterDataSourceFactory(DvbTIngester ingester) {
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            public long open(DataSpec dataSpec) throws IOException {
                throw new IOException("No DVB-T carrier for " + dataSpec.uri);
            }

            public int read(byte[] buffer, int offset, int readLength) {
                return -1;
            }

            public Uri getUri() {
                return null;
            }

            public void close() {
            }
        };
    }
}
