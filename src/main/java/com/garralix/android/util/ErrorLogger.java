package com.garralix.android.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * The one error-reporting class. Every entry goes to logcat under AppFlags.TAG. Once crash
 * reporting is set up (CraftApplication.initAnalytics) it also goes to Crashlytics: throwables as
 * non-fatal reports, messages into the crash log. Entries logged before that are held and handed
 * over by flush().
 */
public class ErrorLogger {
    /**
     * Oldest entries are dropped past this count, so a process without crash reporting does not
     * keep them all.
     */
    private static final int MAX_PENDING = 50;
    /**
     * Holds a Throwable or a String per entry, in logging order.
     */
    private static final LinkedList<Object> pending = new LinkedList<>();

    public static void log(Throwable t) {
        log(null, t);
    }

    public static void log(String message) {
        log(message, null);
    }

    public static void log(String message, Throwable t) {
        if (t != null) {
            Log.e(AppFlags.TAG, message != null ? message : String.valueOf(t.getMessage()), t);
        } else {
            Log.e(AppFlags.TAG, String.valueOf(message));
        }

        if (isReportingReady()) {
            flush();
            send(message, t);
        } else {
            synchronized (pending) {
                if (message != null) {
                    pending.add(message);
                }
                if (t != null) {
                    pending.add(t);
                }
                while (pending.size() > MAX_PENDING) {
                    pending.removeFirst();
                }
            }
        }
    }

    /**
     * Hands the entries held so far to Crashlytics. Does nothing while crash reporting is not set
     * up; the entries stay held.
     */
    public static void flush() {
        if (!isReportingReady()) {
            return;
        }
        Object[] entries;
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            entries = pending.toArray();
            pending.clear();
        }
        for (Object entry : entries) {
            if (entry instanceof Throwable) {
                send(null, (Throwable) entry);
            } else {
                send((String) entry, null);
            }
        }
    }

    /**
     * Tags later crash reports with the user's id and username. A null user clears them.
     */
    public static void setUser(JSONObject user) {
        if (!isReportingReady()) {
            return;
        }
        try {
            Crashlytics.setUserIdentifier(user != null ? Long.toString(user.optLong("id")) : null);
            Crashlytics.setUserName(user != null ? user.optString("username", null) : null);
        } catch (Throwable th) {
            Log.e(AppFlags.TAG, "error", th);
        }
    }

    private static boolean isReportingReady() {
        try {
            return Fabric.isInitialized();
        } catch (Throwable th) {
            return false;
        }
    }

    private static void send(String message, Throwable t) {
        try {
            if (message != null) {
                Crashlytics.log(message);
            }
            if (t != null) {
                Crashlytics.logException(t);
            }
        } catch (Throwable th) {
            Log.e(AppFlags.TAG, "error", th);
        }
    }
}
