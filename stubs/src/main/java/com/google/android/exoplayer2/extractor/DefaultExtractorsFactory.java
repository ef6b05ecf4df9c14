package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.extractor.ts.TsExtractor;

/*
 * Stand-in for ExoPlayer 2.9's DefaultExtractorsFactory (that API is not served): only the members the app calls.
 */
public final class DefaultExtractorsFactory implements ExtractorsFactory {

    @Override
    public Extractor[] createExtractors() {
        // Only a TS extractor; ExoPlayer's covers every container.
        return new Extractor[] {new TsExtractor(0, 0)};
    }
}
