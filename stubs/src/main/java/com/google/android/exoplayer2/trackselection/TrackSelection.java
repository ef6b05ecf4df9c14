package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

/*
 * Stand-in for ExoPlayer 2.9's TrackSelection (that API is not served): only the members the app calls.
 */
public interface TrackSelection {

    /**
     * Declares no method here, unlike ExoPlayer's factory, which creates the selections.
     */
    interface Factory {
    }

    TrackGroup getTrackGroup();

    int length();

    Format getFormat(int index);

    /** The index within the selection of the group's track, or C.INDEX_UNSET. */
    int indexOf(int indexInTrackGroup);
}
