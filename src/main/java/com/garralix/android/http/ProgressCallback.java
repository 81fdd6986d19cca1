package com.garralix.android.http;

/**
 * Receives the progress of a request or response body: the running byte count against the total,
 * and the percent whenever it changes.
 */
public interface ProgressCallback {

    void onProgress(long bytes, long contentLength);

    void onPercentChanged(int percent);
}
