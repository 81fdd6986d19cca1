package com.garralix.android.views.videotrimmer.listeners;

import android.net.Uri;

import java.io.File;

/**
 * Events of K4LVideoTrimmer, delivered on the main thread.
 */
public interface TrimVideoListener {
    void onTrimStarted();

    void onTrimResult(Uri uri, File file, int width, int height);

    void onCancel();

    void onError(String message);
}
