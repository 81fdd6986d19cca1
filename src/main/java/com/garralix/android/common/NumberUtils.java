package com.garralix.android.common;

/**
 * Number parsing for values that come from outside the app, such as link paths.
 */
public class NumberUtils {

    /**
     * Returns 0 for null or anything that is not a whole number.
     */
    public static long parseLong(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
