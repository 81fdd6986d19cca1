package com.garralix.android.util;

/**
 * Filter descriptions for the camera.
 */
public class FilterUtils {

    /**
     * The camera's current filter entry. The camera only holds a reference to it.
     */
    public static class FilterInfo {
    }
}
