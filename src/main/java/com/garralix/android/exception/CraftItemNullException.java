package com.garralix.android.exception;

/**
 * Reported when a screen is opened for a craft item whose object is missing.
 */
public class CraftItemNullException extends RuntimeException {
    public CraftItemNullException(String message) {
        super(message);
    }
}
