package com.garralix.android.util;

/**
 * Camera event callbacks.
 */
public class CameraEvents {

    /**
     * Listener the camera view holds for its events. It declares no callbacks of its own.
     */
    public interface Listener {
    }
}
