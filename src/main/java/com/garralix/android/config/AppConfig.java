package com.garralix.android.config;

import com.garralix.android.CraftApplication;

public class AppConfig {
    /**
     * The running flavor's package name, e.g. "com.garralix.android.woodwork". Intent actions are
     * built on it, the same way IntentLauncher.buildVerticalIntent builds them for a named flavor.
     */
    public static String packageName() {
        return CraftApplication.requireInstance().getConfiguration().packageName();
    }
}
