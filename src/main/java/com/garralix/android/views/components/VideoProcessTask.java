package com.garralix.android.views.components;

/**
 * A processed camera video, handed to CustomCameraView.VideoCallback.onVideoReady. No member of
 * it is used.
 */
public class VideoProcessTask {
}
