package com.garralix.android.common.i18n;

/**
 * Reported when an item's language tag does not resolve to a locale the app knows.
 */
public class CraftLocaleNotFoundException extends Exception {

    public CraftLocaleNotFoundException(String message, Exception cause) {
        super(message, cause);
    }
}
