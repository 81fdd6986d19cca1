package com.garralix.android.http;

/**
 * Upload progress listener. The percent arrives in onProgress(int), which by default passes it on
 * to update(int); override either one.
 */
public abstract class ProgressListener2 extends ProgressListener {

    @Override
    public void onProgress(int percent) {
        update(percent);
    }

    public void update(int percent) {
    }
}
