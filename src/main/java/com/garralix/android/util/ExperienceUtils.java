package com.garralix.android.util;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Checks on a craft item's video experience.
 */
public class ExperienceUtils {

    /**
     * True when a newer local version of the item exists (CraftItemUtils2.getLatestVersion).
     */
    public static boolean isOutdated(JSONObject craftItem) {
        return craftItem != null && CraftItemUtils2.getLatestVersion(craftItem) != craftItem;
    }

    /**
     * The newest local version of the item: its offline copy, the session's copy or a newer
     * cached one.
     */
    public static JSONObject getUpdated(JSONObject craftItem) {
        return CraftItemUtils2.getLatestVersion(craftItem);
    }

    /**
     * True when the item has an enabled experience with a video URL pattern to play.
     */
    public static boolean isExperienceReady(JSONObject craftItem) {
        if (craftItem == null) {
            return false;
        }
        JSONObject experience = craftItem.optJSONObject("experience");
        return experience != null && experience.optBoolean("enabled")
                && !TextUtils.isEmpty(experience.optString("urlPattern"));
    }
}
