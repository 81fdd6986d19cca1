/*
 * Describes a failed API call as a numeric code, a user-facing message, a reason and an optional
 * cause. Static factories build one from server JSON, a plain message, an exception or an HTTP
 * status.
 */
package com.garralix.android.http.api;

import android.text.TextUtils;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;

import org.json.JSONObject;

public class Failure {
    public int code;
    public String message;
    public String reason;
    public Throwable cause;

    public Failure(int code, String message, String reason) {
        this.code = code;
        this.message = message;
        this.reason = reason;
    }



    public Throwable getCause() {
        return this.cause;
    }

    public void setCause(Throwable e) {
        this.cause = e;
    }

    /**
     * Reads "code" and "message" from the JSON, with a missing code read as 0. An empty message
     * falls back to the default message, which then serves as both message and reason. Null JSON
     * gives null.
     */
    public static Failure fromJson(JSONObject json) {
        Failure result = null;

        if(json != null) {
            String reason = json.optString("message");
            if(reason == null || (reason != null && TextUtils.isEmpty(reason))) {
                reason = getDefaultMessage();
            }

            result = new Failure(json.optInt("code"),
                    reason,
                    reason);
        }

        return result;
    }

    /**
     * Null input gives null; otherwise the code is -1 and the message doubles as the reason.
     */
    public static Failure fromMessage(String message) {
        Failure result = null;

        if(message != null) {
            result = new Failure(-1, message, message);
        }

        return result;
    }

    public static Failure fromException(Exception e) {
        Failure result = null;

        if(e != null) {
            result = new Failure(-1, e.getLocalizedMessage(), e.getLocalizedMessage());
            result.setCause(e);
        }

        return result;
    }

    /**
     * For status 503 the message is the default message plus " (503)", while the reason stays the
     * bare default.
     */
    public static Failure fromCode(int responseCode) {
        return new Failure(-1, getDefaultMessage() + " (" + responseCode + ")", getDefaultMessage());
    }

    /**
     * Loaded lazily from the app's string resources on first use, then reused.
     */
    public static String defaultMessage;
    public static String getDefaultMessage() {
        if(defaultMessage == null) {
            defaultMessage = CraftApplication.requireInstance().getApplicationContext().getResources().getString(R.string.unknown_api_error);
        }
        return defaultMessage;
    }

    @Override
    public String toString() {
        return "Failure. code: "+ this.code + " | message: " + this.message + " | reason: " + this.reason;
    }
}
