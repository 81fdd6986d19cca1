package com.garralix.android.exception;

/**
 * Wraps an unexpected failure that was caught and reported, so reports name the place it came
 * from.
 */
public class ShouldNeverHappenException extends RuntimeException {
    public ShouldNeverHappenException(String message, Throwable cause) {
        super(message, cause);
    }
}
