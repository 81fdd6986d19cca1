/*
 * Describes each app flavor as a set of feature switches, ids and naming rules, and subclasses
 * override only the defaults they change. A class-wide registry maps each flavor's name to one
 * instance. The static block fills it when the class is first initialized, and forName reads it.
 */
package com.garralix.android.common.flavor;

import com.garralix.android.common.ResourceUtils;

import java.util.HashMap;

public abstract class Flavor {

    /**
     * basePackage feeds packageName(), and logPackage is used by CookingFlavor's override.
     */
    public static String basePackage = "com.garralix.android";
    public static String logPackage = "com.craftlog.android";

    /**
     * These type names are passed to the subclass constructors. They must stay declared above the
     * static block, because static initializers run in text order and the registered flavors read
     * them while it runs. "male" and "female" are not registered.
     */
    public static String maleType = "male";
    public static String femaleType = "female";
    public static String homeType = "home";
    public static String sewingType = "sewing";
    public static String woodworkType = "woodwork";
    public static String beautyType = "beauty";
    public static String photographyType = "photography";
    public static String cookingType = "cooking";

    public String name;
    /**
     * Keyed by getName(). It is declared before the static block so that it exists when register
     * runs.
     */
    final static HashMap<String, Flavor> registry = new HashMap<>();

    static {
        register(new HomeFlavor());
        register(new SewingFlavor());
        register(new WoodworkFlavor());
        register(new BeautyFlavor());
        register(new PhotographyFlavor());
        register(new CookingFlavor());
    }

    /**
     * A second flavor with the same name replaces the earlier entry.
     */
    public static void register(Flavor flavor) {
        registry.put(flavor.getName(), flavor);
    }

    public Flavor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null for a name that was never registered, such as "male".
     */
    public static Flavor forName(String name) {
        return registry.get(name);
    }

    public abstract String getApiKey();

    public boolean isPaid() {
        return false;
    }

    public boolean isSocial() {
        return false;
    }

    public boolean isPublic() {
        return false;
    }

    public String getSyncInterval() {
        return "weekly";
    }

    public boolean isSyncEnabled() {
        return false;
    }

    /**
     * Follows isAnalyticsEnabled unless overridden, so CookingFlavor's override turns both on.
     */
    public boolean isAnalyticsDefault() {
        return isAnalyticsEnabled();
    }

    public boolean isAnalyticsEnabled() {
        return false;
    }

    /**
     * E.g. "home" gives "com.garralix.android.home".
     */
    public String packageName() {
        return basePackage + "." + getName().toLowerCase();
    }

    public String displayName() {
        return "craft-" + getName();
    }

    public int listItemLayout(Class<?> clazz) {
        return ResourceUtils.getResourceId("list_item_craft_item_default", clazz);
    }

    public boolean isTrackable() {
        return true;
    }

    /**
     * Whether the follow onboarding offers the diet (content settings) screen.
     */
    public boolean isDietEnabled() {
        return false;
    }

    /**
     * Whether the editor overlay offers the (dinner) notification switch.
     */
    public boolean isNotificationSwitchEnabled() {
        return false;
    }

    public boolean isShareable() {
        return true;
    }

    public boolean requiresLogin() {
        return false;
    }

    public String getSponsorId() {
        return null;
    }

    public boolean isVisible() {
        return true;
    }
}
