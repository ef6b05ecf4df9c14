package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.extractor.Extractor;

/*
 * Stand-in for ExoPlayer 2.9's TsExtractor (that API is not served): only the members the app calls.
 */
public final class TsExtractor implements Extractor {
    public final int mode;

    /**
     * The payload reader flags are ignored and nothing is parsed.
     */
    public TsExtractor(int mode, int defaultTsPayloadReaderFlags) {
        this.mode = mode;
    }
}
