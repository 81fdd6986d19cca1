/*
 * Beauty flavor: paid and requires login, with the other settings left at the Flavor defaults.
 */
package com.garralix.android.common.flavor;

public class BeautyFlavor extends Flavor {

    public BeautyFlavor() {
        super(beautyType);
    }

    @Override
    public boolean requiresLogin() {
        return true;
    }

    @Override
    public String getApiKey() {
        return "YOUR_BEAUTY_API_KEY";

    }

    @Override
    public boolean isPaid() {
        return true;
    }
}
