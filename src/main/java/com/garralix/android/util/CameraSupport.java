package com.garralix.android.util;

import android.hardware.Camera;

/**
 * Camera capability checks for the in-app camera.
 */
public class CameraSupport {

    /**
     * True when the device has at least one camera the in-app camera can open.
     */
    public static boolean isAvailable() {
        try {
            return Camera.getNumberOfCameras() > 0;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    /**
     * True when one of the cameras faces the user, so the camera can be switched to it.
     */
    public static boolean isFrontCameraEnabled() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int count = Camera.getNumberOfCameras();
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return true;
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return false;
    }

    /**
     * True when the platform has camera face detection (API 14 and later), which the camera then
     * stops before it sets itself up.
     */
    public static boolean isFaceDetectionEnabled() {
        return AndroidVersions.isSdkAtLeast(14);
    }
}
