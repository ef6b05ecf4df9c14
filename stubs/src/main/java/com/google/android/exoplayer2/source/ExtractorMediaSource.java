package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/*
 * Stand-in for ExoPlayer 2.9's ExtractorMediaSource (that API is not served): only the members the app calls.
 */
/** Progressive and transport streams: ready once data arrives; igmp, udp and dvb streams are live. */
public final class ExtractorMediaSource implements MediaSource {
    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    /**
     * The extractors factory, handler and listener are dropped.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
            Handler eventHandler, Object eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public Loaded load() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Reads just the first 64 KiB and finds no tracks, so the track lists stay empty and
        // durationMs stays 0.
        Loaded loaded = Loaded.read(dataSourceFactory, uri, 64 * 1024, data);
        if (data.size() == 0) {
            throw new IOException("No data from " + uri);
        }
        String scheme = uri.getScheme();
        loaded.live = "igmp".equals(scheme) || "udp".equals(scheme) || "dvb".equals(scheme);
        return loaded;
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * Both setters ignore their argument.
         */
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            return this;
        }

        public Factory setExtractorsFactory(ExtractorsFactory extractorsFactory) {
            return this;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri, dataSourceFactory, null, null, null);
        }
    }
}
