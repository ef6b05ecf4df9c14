/*
 * load() and Loaded exist only in this stub; ExoPlayer's MediaSource is driven through
 * prepareSource and createPeriod instead, and reads no bytes up front.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.SystemClock;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for ExoPlayer 2.9's MediaSource (that API is not served): only the members the app calls.
 */
public interface MediaSource {

    /** What the stand-in player learns from loading a source. */
    final class Loaded {
        public final MediaSourceEventListener.LoadEventInfo info;
        public final List<TrackGroup> video = new ArrayList<TrackGroup>();
        public final List<TrackGroup> audio = new ArrayList<TrackGroup>();
        public final List<TrackGroup> text = new ArrayList<TrackGroup>();
        public boolean live;
        public long durationMs;

        Loaded(MediaSourceEventListener.LoadEventInfo info) {
            this.info = info;
        }

        /** Reads the whole source (at most maxBytes) through a DataSource of the factory. */
        public static Loaded read(DataSource.Factory factory, Uri uri, int maxBytes, ByteArrayOutputStream out) throws IOException {
            DataSpec dataSpec = new DataSpec(uri);
            long start = SystemClock.elapsedRealtime();
            DataSource source = factory.createDataSource();
            try {
                source.open(dataSpec);
                byte[] buffer = new byte[4096];
                for (int n; out.size() < maxBytes && (n = source.read(buffer, 0, Math.min(buffer.length, maxBytes - out.size()))) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                source.close();
            }
            long now = SystemClock.elapsedRealtime();
            return new Loaded(new MediaSourceEventListener.LoadEventInfo(dataSpec, now, now - start, out.size()));
        }
    }

    /** Loads the source: the stand-in player calls it off the main thread. */
    Loaded load() throws IOException;
}
