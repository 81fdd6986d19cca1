package com.garralix.android;

import com.garralix.android.common.flavor.WoodworkFlavor;

/**
 * Holds the flavor that CraftApplication reads at construction.
 */
public final class SharedObjects
{
    public static final WoodworkFlavor shared = new WoodworkFlavor();
}
