/*
 * Woodwork flavor: tracking on, sharing off and its own sponsor id, while the other settings keep
 * the Flavor defaults, so no login is required.
 */
package com.garralix.android.common.flavor;

public class WoodworkFlavor extends Flavor {

    public WoodworkFlavor() {
        super(woodworkType);
    }

    @Override
    public String getApiKey() {
        return "YOUR_WOODWORK_API_KEY";

    }

    @Override
    public boolean isTrackable() {
        return true;
    }

    @Override
    public boolean isShareable() {
        return false;
    }

    @Override
    public String getSponsorId() {
        return "YOUR_WOODWORK_SPONSOR_ID";
    }
}
