package com.garralix.android.views.callbacks;

import com.garralix.android.views.components.CustomCameraView;

/**
 * Told when a picture capture has been processed: the save task and the bitmap task that hold the
 * result, or the error that stopped it.
 */
public interface PictureListener {
    void onPictureProcessed(CustomCameraView.PictureSaveTask saveTask, CustomCameraView.PictureBitmapTask bitmapTask, Throwable error);
}
