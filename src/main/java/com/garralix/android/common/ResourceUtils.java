package com.garralix.android.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Static resource lookups against the application context, so views and helpers that have no
 * Context at hand can read dimensions, colors and the like. init() must run first (the
 * application does it in onCreate).
 */
public class ResourceUtils {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static int getDimensionPixelSize(int id) {
        return appContext.getResources().getDimensionPixelSize(id);
    }

    public static int getDimensionPixelOffset(int id) {
        return appContext.getResources().getDimensionPixelOffset(id);
    }

    public static float getDimension(int id) {
        return appContext.getResources().getDimension(id);
    }

    public static int getColor(int id) {
        return ContextCompat.getColor(appContext, id);
    }

    public static int getInteger(int id) {
        return appContext.getResources().getInteger(id);
    }

    public static Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(appContext, id);
    }

    public static String getString(int id, Object... args) {
        if (args == null || args.length < 1) {
            return appContext.getString(id);
        }
        return appContext.getString(id, args);
    }

    /**
     * Reads the id of the resource called name from a generated resource class, e.g.
     * getResourceId("list_item_craft_item", R.layout.class). Returns 0 when there is none.
     */
    public static int getResourceId(String name, Class<?> resourceClass) {
        try {
            return resourceClass.getField(name).getInt(null);
        } catch (Exception e) {
            Log.e("craft", "no resource " + name + " in " + resourceClass.getName(), e);
            return 0;
        }
    }
}
