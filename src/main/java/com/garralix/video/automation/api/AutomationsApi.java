package com.garralix.video.automation.api;

import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.util.ErrorLogger;

import org.json.JSONObject;

/**
 * Creates the video editor's automations (themes, filters, audio tracks and themed outputs) for a
 * set of clips.
 */
public class AutomationsApi {

    /**
     * Blocks the calling thread until the server has built the automations for clips (the
     * {"clips": [...]} object CraftItemUtils2.buildClips makes). Returns the "result" object of
     * the create-automations response, or null when the request fails.
     */
    public static JSONObject createSync(JSONObject clips) {
        ApiResponse response = Api.post("/api/video/editor/create-automations.json",
                "clips", clips != null ? clips.toString() : null,
                "optimizeFor", "editor").execute();
        if (response.getError() != null) {
            ErrorLogger.log("create-automations failed: " + response.getError().message);
            return null;
        }
        return response.getResult();
    }
}
