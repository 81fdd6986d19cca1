/*
 * Keeps lists of JSON objects in one shared IdKeyedCache subclass, storing each list as a single
 * entry under a key the caller chooses. Callers get the instance through getInstance or indexFile,
 * write with saveItems and read back with getItems, which unwraps the stored entry.
 */
package com.garralix.android.util;

import android.content.Context;

import com.garralix.android.CraftApplication;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.util.cache.IdKeyedCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppStateCache extends IdKeyedCache {

    /**
     * Volatile so the unsynchronized check in getInstance sees a fully built instance.
     */
    private static volatile AppStateCache instance;
    /**
     * Passes a null context, so on first use it succeeds only if
     * CraftApplication.getInstance(null) returns non-null; once the instance exists it simply
     * returns it.
     */
    public static AppStateCache indexFile() {
        return getInstance(null);
    }

    /**
     * Double-checked locking: once the instance exists, the lock is skipped. Otherwise the
     * application must be obtainable, or a NullPointerException is thrown and nothing is stored,
     * so a later call can try again.
     */
    public static AppStateCache getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        synchronized (AppStateCache.class) {
            if (instance == null) {
                if (CraftApplication.getInstance(context) == null) {
                    throw new NullPointerException("Can't get Session instance because application context is null");
                }
                instance = new AppStateCache();
            }
        }
        return instance;
    }

    @Override
    protected String getDirName() {
        return "app_state_cache";
    }

    @Override
    public int getMaxSize() {
        return 0;
    }

    /**
     * Wraps the list in an object whose id is the key and whose items array holds the list, then
     * stores it under the same key; any failure is logged and swallowed, so the caller gets no
     * error.
     */
    public void saveItems(String key, List<JSONObject> items) {
        try {
            JSONArray array = new JSONArray();
            for (JSONObject result : items) {
                array.put(result);
            }
            JSONObject entry = new JSONObject();
            entry.put("id", key);
            entry.put("items", array);
            store(key, entry, true);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Returns null, not an empty list, when nothing is stored under the key.
     */
    public ArrayList<JSONObject> getItems(String cacheKey) {
        final JSONObject cached = (JSONObject) get(cacheKey);
        if (cached != null) {
            return JsonResponseUtils.toJsonObjectList(cached.optJSONArray("items"));
        }
        return null;
    }

    @Override
    public JSONObject toJsonEntry(String itemKey, JSONObject object) throws Exception {
        JSONObject item = new JSONObject();
        try {
            item.put("id", object.optString("id"));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return item;
    }

}
