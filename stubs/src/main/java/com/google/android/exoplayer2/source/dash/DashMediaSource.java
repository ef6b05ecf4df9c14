package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/*
 * Stand-in for ExoPlayer 2.9's DashMediaSource (that API is not served): only the members the app calls.
 */
/** Reads the manifest: an MPD of type "dynamic" is live. */
public final class DashMediaSource implements MediaSource {
    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    DashMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public Loaded load() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The manifest is only text-searched: one placeholder video track is reported whatever the
        // MPD lists, with no audio, text or duration.
        Loaded loaded = Loaded.read(dataSourceFactory, uri, 1024 * 1024, data);
        String manifest = new String(data.toByteArray(), "UTF-8");
        if (!manifest.contains("<MPD")) {
            throw new IOException("Not a DASH manifest: " + uri);
        }
        loaded.video.add(new TrackGroup(new Format("0", "video/avc", 0, 0, 0, null)));
        loaded.live = manifest.contains("type=\"dynamic\"");
        return loaded;
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        /**
         * The chunk source factory and both setters below are ignored.
         */
        public Factory(DefaultDashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
            this.dataSourceFactory = manifestDataSourceFactory;
        }

        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            return this;
        }

        public Factory setLivePresentationDelayMs(long livePresentationDelayMs, boolean overridesManifest) {
            return this;
        }

        public DashMediaSource createMediaSource(Uri uri) {
            return new DashMediaSource(uri, dataSourceFactory);
        }
    }
}
