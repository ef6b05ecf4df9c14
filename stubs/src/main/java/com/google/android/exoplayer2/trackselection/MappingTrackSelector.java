package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroupArray;

/*
 * Stand-in for ExoPlayer 2.9's MappingTrackSelector (that API is not served): only the members the app calls.
 */
public abstract class MappingTrackSelector extends TrackSelector {

    public static final class MappedTrackInfo {
        public final int length;
        private final int[] rendererTypes;
        private final TrackGroupArray[] trackGroups;

        MappedTrackInfo(int[] rendererTypes, TrackGroupArray[] trackGroups) {
            this.rendererTypes = rendererTypes;
            this.trackGroups = trackGroups;
            this.length = rendererTypes.length;
        }

        public int getRendererCount() {
            return length;
        }

        public int getRendererType(int rendererIndex) {
            return rendererTypes[rendererIndex];
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return trackGroups[rendererIndex];
        }

        /**
         * Every track reads as handled here, whereas ExoPlayer returns the support its renderer
         * reported for that format; likewise its getUnmappedTrackGroups lists the groups no
         * renderer took, not an empty array.
         */
        public int getTrackSupport(int rendererIndex, int groupIndex, int trackIndex) {
            return RendererCapabilities.FORMAT_HANDLED;
        }

        public int getAdaptiveSupport(int rendererIndex, int groupIndex, boolean includeCapabilitiesExceededTracks) {
            return rendererTypes[rendererIndex] == C.TRACK_TYPE_VIDEO ? RendererCapabilities.ADAPTIVE_SEAMLESS
                    : RendererCapabilities.ADAPTIVE_NOT_SUPPORTED;
        }

        public TrackGroupArray getUnmappedTrackGroups() {
            return TrackGroupArray.EMPTY;
        }
    }
}
