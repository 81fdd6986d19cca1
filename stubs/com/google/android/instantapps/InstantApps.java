// Stand-in for com.google.android.instantapps.InstantApps (no registry serves instantapps): this
// build is never an instant app.
package com.google.android.instantapps;

import android.content.Context;

public class InstantApps {

    public static boolean isInstantApp(Context context) {
        return false;
    }
}
