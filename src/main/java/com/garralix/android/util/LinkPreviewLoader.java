/*
 * Fetches link preview data for a URL from the server and keeps each result in a static map keyed
 * by URL for the life of the process. On a cache hit the callback is answered at once, on the
 * calling thread. On a miss an uncached request is sent with the URL as its id; the returned
 * preview is normalized, stored and then passed on. Errors reach the callback as a Failure with a
 * null preview.
 */
package com.garralix.android.util;

import android.text.TextUtils;

import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;

import java.util.HashMap;

import org.json.JSONObject;

public class LinkPreviewLoader {

    public interface PreviewCallback {
        void onResult(JSONObject preview, boolean shouldOpenOnClick, Failure error);
    }

    /**
     * Unbounded, and nothing in this class removes entries, so each fetched URL stays cached.
     */
    private static final HashMap<String, JSONObject> previewCache = new HashMap<>();

    public static void fetchPreview(final String url, final PreviewCallback callback) {

        JSONObject existing = previewCache.get(url);
        if (existing != null) {
            if (callback != null) {
                // onResponse sets shouldOpenPreview on every non-null cached object, so the
                // default of true is not used here.
                callback.onResult(existing, existing.optBoolean("shouldOpenPreview", true), null);
            }
        }
        else {

            Api.getUncached("/api/attachment/external/link/preview.json", "id", url).enqueue(new ApiCallback() {

                @Override
                public void onResponse(ApiResponse response) {
                    try {
                        JSONObject extras = response.getExtras();

                        JSONObject jResult = null;
                        boolean shouldOpenOptNewTab = false;

                        // Without extras the preview stays null. That null is cached and passed
                        // on, and because get then returns null, the next call for this URL
                        // fetches again.
                        if (extras != null) {
                            jResult = extras.optJSONObject("jresult");
                            if (jResult == null) {
                                jResult = new JSONObject();
                            }

                            // Gives the preview an id equal to the requested URL when the server
                            // sent none; for example, an empty server object ends up with only id,
                            // shouldOpenPreview and externalLink.
                            if (TextUtils.isEmpty(jResult.optString("id", ""))) {
                                jResult.put("id", url);
                            }

                            // The server flag defaults to false here and is copied into the
                            // preview, so later cache hits report the same value.
                            shouldOpenOptNewTab = extras.optBoolean("shouldOpenPreview", false);
                            jResult.put("shouldOpenPreview", shouldOpenOptNewTab);
                            jResult.put("externalLink", response.getResult());
                        }

                        previewCache.put(url, jResult);

                        if (callback != null) {
                            callback.onResult(jResult, shouldOpenOptNewTab, null);
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                        if (callback != null) {
                            callback.onResult(null, true, Failure.fromException(ex));
                        }
                    }
                }

                @Override
                public void onComplete(ApiResponse response) {
                    // Reports the response's error with no preview and the open-on-click flag set
                    // to true.
                    if (callback != null){
                        callback.onResult(null, true, response.getError());
                    }
                }

            });
        }
    }
}
