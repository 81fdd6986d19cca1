/*
 * Gives the cooking flavor its settings by overriding Flavor's defaults, and Flavor's static block
 * registers one instance under "cooking".
 */
package com.garralix.android.common.flavor;

import com.garralix.android.common.ResourceUtils;

/**
 * Cooking flavor: public, social, synced daily, with analytics on, tracking off, and the diet
 * settings and dinner notification switch offered.
 */
public class CookingFlavor extends Flavor {
    public CookingFlavor() {
        super(cookingType);
    }

    /**
     * Builds on logPackage instead of basePackage, which gives "com.craftlog.android.cooking".
     */
    @Override
    public String packageName() {
        return logPackage + "." + getName().toLowerCase();
    }

    /**
     * Returns the bare name "cooking", without the "craft-" prefix that the base adds.
     */
    @Override
    public String displayName() {
        return getName();
    }

    /**
     * Requests "list_item_craft_item" instead of the base's "list_item_craft_item_default".
     */
    @Override
    public int listItemLayout(Class<?> clazz) {
        return ResourceUtils.getResourceId("list_item_craft_item", clazz);
    }

    @Override
    public String getApiKey() {
       return "YOUR_COOKING_API_KEY";
    }

    @Override
    public boolean isSocial() {
        return true;
    }

    @Override
    public boolean isPublic() {
        return true;
    }

    /**
     * Replaces the base "weekly" interval.
     */
    @Override
    public String getSyncInterval() {
        return "daily";
    }

    @Override
    public boolean isSyncEnabled() {
        return true;
    }

    @Override
    public boolean isAnalyticsEnabled() {
        return true;
    }

    /**
     * Turns off tracking, which the base class leaves on.
     */
    @Override
    public boolean isTrackable() {
        return false;
    }

    @Override
    public boolean isShareable() {
        return true;
    }

    @Override
    public boolean isDietEnabled() {
        return true;
    }

    @Override
    public boolean isNotificationSwitchEnabled() {
        return true;
    }
}
