/*
 * Sewing flavor: tracking on and sharing off, while the other settings keep the Flavor defaults,
 * so no sponsor id is set.
 */
package com.garralix.android.common.flavor;

public class SewingFlavor extends Flavor {

    public SewingFlavor() {
        super(sewingType);
    }

    @Override
    public String getApiKey() {
        return "YOUR_SEWING_API_KEY";
    }

    @Override
    public boolean isTrackable() {
        return true;
    }

    @Override
    public boolean isShareable() {
        return false;
    }
}
