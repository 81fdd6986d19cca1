package com.garralix.android.http;

/**
 * A ProgressCallback that hands the percent to onProgress(int) and the byte counts to
 * onProgressBytes(long,long). Used both as the upload listener and as the response handler of a
 * download.
 */
public abstract class ProgressListener implements ProgressCallback {

    public abstract void onProgress(int percent);

    public void onProgressBytes(long bytes, long contentLength) {
    }

    @Override
    public void onProgress(long bytes, long contentLength) {
        onProgressBytes(bytes, contentLength);
    }

    @Override
    public void onPercentChanged(int percent) {
        onProgress(percent);
    }
}
