/*
 * Tracks whether the device has a connected network while an activity is alive, and forwards each
 * connectivity change to a callback. The state starts from the current network at construction and
 * is updated after each callback; unregister must be called with the same activity to stop the
 * receiver.
 */
package com.garralix.android.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;

public class ReceiverRegistrar {
    private BroadcastReceiver receiver;
    private boolean enabled;

    public interface ReceiveCallback {
        void onReceive(Intent intent, boolean connected);
    }

    public ReceiverRegistrar(Activity activity, final ReceiveCallback callback) {
        if (activity != null) {
            // With a null activity nothing is registered and isEnabled stays false.
            enabled = NetworkUtils.hasConnectedNetwork(activity);

            receiver = new BroadcastManagerHelper.ActionReceiver() {
                @Override
                public void onConnectivityChanged(Intent intent, boolean isConnected) {
                    // The callback still reads the previous state through isEnabled.
                    callback.onReceive(intent, isConnected);
                    enabled = isConnected;
                }
            };

            BroadcastManagerHelper.registerReceiver(activity, receiver, "android.net.conn.CONNECTIVITY_CHANGE");
        }
    }

    /**
     * Failures to unregister are logged, not thrown.
     */
    public void unregister(Activity activity) {
        try {
            BroadcastManagerHelper.unregisterReceiver(activity, receiver);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
