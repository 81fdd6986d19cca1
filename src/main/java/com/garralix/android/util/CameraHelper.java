package com.garralix.android.util;

/**
 * Camera setup state held by the camera view. The view only keeps a reference to it.
 */
public class CameraHelper {
}
