package com.garralix.android.views.callbacks;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

/**
 * Told when a captured picture has been written to disk: the file and its URI, the bitmap, whether
 * it was mirrored, the error if saving failed, and the capture time.
 */
public interface CameraStateListener {
    void onFinishSavingPictureBitmap(File file, Uri uri, Bitmap bitmap, boolean mirrored, Exception error, long timestamp);
}
