package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.upstream.DataSpec;

/*
 * Stand-in for ExoPlayer 2.9's MediaSourceEventListener (that API is not served): only the members the app calls.
 */
public interface MediaSourceEventListener {

    final class LoadEventInfo {
        public final DataSpec dataSpec;
        public final long elapsedRealtimeMs;
        public final long loadDurationMs;
        public final long bytesLoaded;

        public LoadEventInfo(DataSpec dataSpec, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
            this.dataSpec = dataSpec;
            this.elapsedRealtimeMs = elapsedRealtimeMs;
            this.loadDurationMs = loadDurationMs;
            this.bytesLoaded = bytesLoaded;
        }
    }

    /**
     * Only trackType here; ExoPlayer's also carries data type, format and media times.
     */
    final class MediaLoadData {
        public final int trackType;

        public MediaLoadData(int trackType) {
            this.trackType = trackType;
        }
    }
}
