package com.garralix.android.views.callbacks;

import android.graphics.Bitmap;

/**
 * Receives a captured or decoded bitmap once it is ready.
 */
public interface BitmapListener {
    void onBitmapReady(Bitmap bitmap);
}
