package com.garralix.android.views.components;

/**
 * A task of the camera view. CustomCameraView keeps one in a field; no member of it is used.
 */
public class CameraTask {
}
