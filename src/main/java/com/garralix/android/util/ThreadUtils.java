/*
 * Tells whether the caller runs on the main looper's thread, and sleeps only off that thread,
 * logging any exception from the sleep.
 */
package com.garralix.android.util;

import android.os.Looper;

public class ThreadUtils {
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void sleepOffMainThread(long timeMs) {
        if (!isMainThread()) {
            try {
                Thread.sleep(timeMs);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
}
