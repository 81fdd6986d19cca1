package com.garralix.android.util;

import android.app.Activity;

import com.garralix.android.util.gcm.CraftGcmRegistrationIntentService;

/**
 * Work that runs once the home screen is created.
 */
public class AppStartup {

    /**
     * Registers the device for push messages while a user is signed in; the registration call
     * is a secure one. Runs in the background through the registration job.
     */
    public static void initialize(Activity activity) {
        if (activity != null && SessionManager.getInstance().isLoggedIn()) {
            CraftGcmRegistrationIntentService.startRegistration(activity.getApplicationContext());
        }
    }
}
