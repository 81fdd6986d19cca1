// Stand-in for Fabric's io.fabric.sdk.android.Fabric (no registry serves Fabric): it starts no kit
// and sends nothing anywhere; it only remembers that it was set up.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static boolean initialized;

    public static void with(Context context, Kit... kits) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
