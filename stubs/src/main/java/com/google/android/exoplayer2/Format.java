package com.google.android.exoplayer2;

import com.google.android.exoplayer2.metadata.Metadata;

/*
 * Stand-in for ExoPlayer 2.9's Format (that API is not served): only the members the app calls.
 */
public final class Format {
    public final String id;
    public final String sampleMimeType;
    public final int bitrate;
    public final int width;
    public final int height;
    public final String language;
    public final Metadata metadata;

    public Format(String id, String sampleMimeType, int bitrate, int width, int height, String language) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.language = language;
        this.metadata = null;
    }

    /**
     * Logs only id, mime type, bitrate, resolution and language; ExoPlayer's version also adds
     * codecs, frame rate, channels and sample rate.
     */
    public static String toLogString(Format format) {
        if (format == null) return "null";
        StringBuilder builder = new StringBuilder("id=").append(format.id).append(", mimeType=").append(format.sampleMimeType);
        if (format.bitrate > 0) builder.append(", bitrate=").append(format.bitrate);
        if (format.width > 0) builder.append(", res=").append(format.width).append("x").append(format.height);
        if (format.language != null) builder.append(", language=").append(format.language);
        return builder.toString();
    }
}
