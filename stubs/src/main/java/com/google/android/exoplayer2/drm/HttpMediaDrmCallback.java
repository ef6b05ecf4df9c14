package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.upstream.HttpDataSource;

/*
 * Stand-in for ExoPlayer 2.9's HttpMediaDrmCallback (that API is not served): only the members the app calls.
 */
public final class HttpMediaDrmCallback {
    public final String defaultLicenseUrl;

    /**
     * The data source factory is ignored.
     */
    public HttpMediaDrmCallback(String defaultLicenseUrl, HttpDataSource.Factory dataSourceFactory) {
        this.defaultLicenseUrl = defaultLicenseUrl;
    }
}
