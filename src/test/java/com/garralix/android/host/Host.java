package com.garralix.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garralix.android.http.api.ApiRequest;

import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * The host's part for the tests and the start command: starts the backend replacement with the
 * seed on loopback, points the app at it, and runs the main looper while the app talks to it.
 */
public final class Host {
    private static Backend backend;

    private Host() {
    }

    public static synchronized Backend backend() throws Exception {
        if (backend == null) {
            backend = Backend.start(0, "stubs/backend/seed/seed.json");
        }
        System.setProperty(ApiRequest.BASE_URL_PROPERTY, backend.url());
        return backend;
    }

    /** Runs the main looper until done holds or ten seconds pass; returns done's last answer. */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }
}
