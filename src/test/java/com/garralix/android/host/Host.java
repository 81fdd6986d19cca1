package com.garralix.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garralix.android.http.api.ApiRequest;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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

    /** Calls the backend directly (as another device would), returning the whole answer. */
    public static JSONObject call(String token, String path, Object... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(backend().url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (token != null) c.setRequestProperty("Authorization", "Token " + token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(bytes);
        }
        return new JSONObject(bytes.toString("UTF-8"));
    }
}
