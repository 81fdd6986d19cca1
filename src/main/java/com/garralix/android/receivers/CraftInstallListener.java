/*
 * Passes every install broadcast to Branch's InstallListener first and then, in debug builds only,
 * logs the intent's "referrer" extra.
 */
package com.garralix.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garralix.android.util.AppFlags;

import io.branch.referral.InstallListener;

public class CraftInstallListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A fresh Branch listener is created for each broadcast and sees the intent before this
        // app reads it.
        InstallListener installTracker = new InstallListener();
        installTracker.onReceive(context, intent);

        // now we can do our own stuff
        if (AppFlags.debug) {
            String referrer = intent.getStringExtra("referrer");
            Log.d(AppFlags.TAG, "InstallListener referrer[" + referrer + "]");
        }
    }

}
