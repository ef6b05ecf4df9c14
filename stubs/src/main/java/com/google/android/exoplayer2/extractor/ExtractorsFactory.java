package com.google.android.exoplayer2.extractor;

/*
 * Stand-in for ExoPlayer 2.9's ExtractorsFactory (that API is not served): only the members the app calls.
 */
public interface ExtractorsFactory {
    Extractor[] createExtractors();
}
