package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/*
 * Stand-in for ExoPlayer 2.9's LoadErrorHandlingPolicy (that API is not served): only the members the app calls.
 */
public interface LoadErrorHandlingPolicy {

    long getBlacklistDurationMsFor(int dataType, long loadDurationMs, IOException exception, int errorCount);

    long getRetryDelayMsFor(int dataType, long loadDurationMs, IOException exception, int errorCount);

    int getMinimumLoadableRetryCount(int dataType);
}
