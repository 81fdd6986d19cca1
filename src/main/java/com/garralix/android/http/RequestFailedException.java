/*
 * An unchecked exception type with no message, fields or added behaviour.
 */
package com.garralix.android.http;

public class RequestFailedException extends RuntimeException {}
