package com.garralix.android.common.flavor;

/**
 * Photography flavor: uses the Flavor defaults apart from its own API key.
 */
public class PhotographyFlavor extends Flavor {

    public PhotographyFlavor() {
        super(photographyType);
    }

    @Override
    public String getApiKey() {
        return "YOUR_PHOTOGRAPHY_API_KEY";
    }
}
