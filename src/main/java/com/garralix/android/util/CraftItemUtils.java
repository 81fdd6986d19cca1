package com.garralix.android.util;

import org.json.JSONObject;

/**
 * Offline-copy and sync-state helpers for craft items, beside CraftItemUtils2.
 */
public class CraftItemUtils {

    /**
     * Stores the item in the session's offline items, keyed by its "offlineId".
     */
    public static void saveOffline(JSONObject item) {
        if (item != null) {
            SessionManager.getInstance().putOfflineItem(item);
        }
    }

    /**
     * True while save jobs for the item's offlineId are still queued. SaveCraftJob counts its jobs
     * per offlineId in SessionManager.adjustJobCount; a change of 0 only reads the count.
     */
    public static boolean isSyncing(JSONObject item) {
        if (item == null) {
            return false;
        }
        long offlineId = item.optLong("offlineId", 0);
        return offlineId > 0 && SessionManager.getInstance().adjustJobCount(String.valueOf(offlineId), 0) > 0;
    }

    /**
     * The save job's id for an offline item, e.g. 42 gives "craft_item_42", the same key the
     * editor's save jobs use.
     */
    public static String toOfflineId(long offlineId) {
        return "craft_item_" + offlineId;
    }

    /**
     * True once the craft has been saved to the server, that is it has a positive "id".
     */
    public static boolean hasSavedCraft(JSONObject craftItem) {
        return craftItem != null && craftItem.optLong("id", 0) > 0;
    }
}
