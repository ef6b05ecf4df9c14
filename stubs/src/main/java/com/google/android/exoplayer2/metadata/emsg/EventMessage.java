package com.google.android.exoplayer2.metadata.emsg;

import com.google.android.exoplayer2.metadata.Metadata;

/*
 * Stand-in for ExoPlayer 2.9's EventMessage (that API is not served): only the members the app calls.
 */
public final class EventMessage implements Metadata.Entry {
    public final String schemeIdUri;
    public final String value;
    public final long id;

    /**
     * ExoPlayer's also holds a duration and message bytes.
     */
    public EventMessage(String schemeIdUri, String value, long id) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
        this.id = id;
    }
}
