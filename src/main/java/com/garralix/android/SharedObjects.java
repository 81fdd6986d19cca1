package com.garralix.android;

import android.hardware.Camera;

import com.garralix.android.common.flavor.WoodworkFlavor;

/**
 * Holds the flavor that CraftApplication reads at construction.
 */
public final class SharedObjects
{
    public static final WoodworkFlavor shared = new WoodworkFlavor();

    /**
     * What the device's cameras offer, for the in-app camera (android.hardware.Camera).
     */
    public static final class CameraSupport
    {
        /**
         * True when the device has at least one camera.
         */
        public static boolean isAvailable()
        {
            return Camera.getNumberOfCameras() > 0;
        }

        /**
         * True when one of the cameras faces the user.
         */
        public static boolean isFrontCameraEnabled()
        {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++)
            {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Face detection is part of the camera API on every supported Android version, so an
         * opened camera may have it running.
         */
        public static boolean isFaceDetectionEnabled()
        {
            return true;
        }
    }
}
