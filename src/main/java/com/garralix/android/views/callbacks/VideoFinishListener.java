package com.garralix.android.views.callbacks;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

/**
 * Told when a recorded video has been processed: the file and its URI, a thumbnail, the video's
 * width, height and rotation, and whether it was mirrored.
 */
public interface VideoFinishListener {
    void onFinishVideoProcessing(File file, Uri uri, Bitmap bitmap, int width, int height, int rotation, boolean mirrored);
}
