/*
 * Answers device capability questions from the running API level. Most flags are static finals
 * computed once when the class loads, and several names are aliases of the Lollipop check. A few
 * methods combine a flag with tablet detection, offline mode or the flavor's config value.
 */
package com.garralix.android.util;

import android.content.Context;
import android.os.Build;

import com.garralix.android.CraftApplication;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.flavor.Flavor;

public class AndroidVersions {
    /**
     * Compares the running device's API level with sdk; on API 23, isSdkAtLeast(21) is true and
     * isSdkAtLeast(24) is false.
     */
    static public boolean isSdkAtLeast(int sdk) { return Build.VERSION.SDK_INT >= sdk; }

    // special capability checks depending on actual SDK
    public final static boolean lollipopOrLater = isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP); // 21

    public final static boolean nougatOrLater = isSdkAtLeast(Build.VERSION_CODES.N);

    /**
     * Static finals are initialized in textual order, so this alias and the feature flags below
     * must stay after lollipopOrLater to read its computed value.
     */
    public final static boolean lollipopOrLaterCopy = lollipopOrLater;
    public final static boolean marshmallowOrLater = isSdkAtLeast(Build.VERSION_CODES.M);
    public final static boolean oreoOrLater = isSdkAtLeast(Build.VERSION_CODES.O);

    /**
     * True when the flavor's cookingType equals the application's current config value.
     */
    public static boolean isDefaultLanguage() {
        return Flavor.cookingType.equals(CraftApplication.requireInstance().getConfigValue());
    }

    public final static boolean pieOrLater = isSdkAtLeast(Build.VERSION_CODES.P);
    public final static boolean kitKatOrLater = isSdkAtLeast(Build.VERSION_CODES.KITKAT);

    /**
     * Lollipop features: the raised centre FAB, circular reveals, the favorite animation,
     * animated vector drawables and system bar transitions.
     */
    public final static boolean useCenterFab = lollipopOrLater;
    public final static boolean supportsReveal = lollipopOrLater;
    public final static boolean SUPPORTS_FAVORITE_ANIMATION = lollipopOrLater;
    public final static boolean supportsAnimatedVectors = lollipopOrLater;
    public final static boolean supportsSystemBarTransitions = lollipopOrLater;

    /**
     * Requires both a non-tablet device and API 23 or later.
     */
    public static boolean canUseMarshmallowFeatures(Context context) { return !DeviceUtils.isTablet(context) && isMarshmallowOrLater(); }


    public static boolean isMarshmallowOrLater() {
        return marshmallowOrLater;
    }


    /**
     * Offline mode turns this off even on Lollipop devices.
     */
    public static boolean isReleaseLollipop() {
        return !AppConstants.isOfflineMode && lollipopOrLater;
    }


    public static boolean isAndroid7_1OrLater() {
        return isSdkAtLeast(25);
    }
    public static boolean isJellyBeanMr2OrLater() {
        return Build.VERSION.SDK_INT >= 18;
    }

    public static boolean hasLollipopApis() {
        return lollipopOrLater;
    }

    public static boolean hasLollipopFeatures() {
        return lollipopOrLater;
    }

    public static boolean hasLollipopSdk() {
        return lollipopOrLater;
    }

    /**
     * Devices before Lollipop.
     */
    public static boolean isLegacyDevice() {
        return !lollipopOrLater;
    }

}
