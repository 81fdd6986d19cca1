/*
 * Home flavor: tracking on, sharing off and its own sponsor id, with the other settings taken from
 * the Flavor defaults.
 */
package com.garralix.android.common.flavor;

public class HomeFlavor extends Flavor {
    public HomeFlavor() {
        super(homeType);
    }

    @Override
    public String getApiKey() {
        return "YOUR_HOME_API_KEY";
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
        return "YOUR_HOME_SPONSOR_ID";
    }
}
