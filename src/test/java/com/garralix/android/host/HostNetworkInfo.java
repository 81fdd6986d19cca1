package com.garralix.android.host;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part: Robolectric's networks carry no type name, which a device's always do.
 */
@Implements(NetworkInfo.class)
public class HostNetworkInfo extends ShadowNetworkInfo {
    @RealObject
    private NetworkInfo realInfo;

    @Implementation
    protected String getTypeName() {
        return realInfo.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }
}
