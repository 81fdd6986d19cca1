/*
 * Keeps the current user's reactions in a static cache shaped type, then id string, then set of
 * reaction keys; it is filled from the server and changed by local toggles. loadReactions builds a
 * fresh map from the response and swaps it in whole. getCache, getReactionsForType and
 * getReactionSet create missing levels as they read, while containsReaction and getReactions read
 * without creating anything. Items map to cache keys through buildKey. applyReaction edits the
 * reaction data inside the item's own JSON, then broadcasts the toggle from the shared single
 * executor with a copy of the item.
 */
package com.garralix.android.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.garralix.android.CraftApplication;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReactionManager {

    /**
     * True from the moment a load request is sent until its onComplete runs.
     */
    static boolean loading;
    static HashMap<String, HashMap<String, HashSet<String>>> reactionCache;

    /**
     * Empties the cache but keeps the map object, and clears loading so the next loadReactions
     * call can send a request.
     */
    static public void clearCache() {
        if (reactionCache != null) {
            reactionCache.clear();
        }
        loading = false;
    }

    /**
     * Stores the reaction on the item under _currentEmojiReaction; a failure to store is logged.
     */
    public static void setCurrentReaction(JSONObject json, String reaction) {
        try {
            json.put("_currentEmojiReaction", reaction);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /** Loads the current user's reactions from the server */
    static public void loadReactions(final Context context) {
        // Sends a request unless a cache already exists and a load is in flight; with no cache, a
        // request goes out even while another is loading.
        if (reactionCache == null || !loading) {
            boolean isLoggedIn = SessionManager.getInstance().isLoggedIn();
            if (isLoggedIn) {
                loading = isLoggedIn;

                Api.getUncached("/api/secure/reaction/list-by-user.json")
                        .enqueue(new ApiCallback() {
                            @Override
                            public void onResponse(ApiResponse response) {
                                try {
                                    // The result maps each type to an object of id keys, each
                                    // holding an array of reaction strings. The new map is built
                                    // apart from the live cache, so readers see the old data until
                                    // the swap below.
                                    HashMap<String, HashMap<String, HashSet<String>>> cache = new HashMap<>();
                                    JSONObject result = response.getResult();
                                    if (result != null) {
                                        Iterator<String> keys = result.keys();
                                        while (keys.hasNext()) {

                                            String type = keys.next();

                                            JSONObject typeObj = result.optJSONObject(type);
                                            if (typeObj != null) {
                                                HashMap<String, HashSet<String>> typeCache = cache.get(type);
                                                if (typeCache == null) {
                                                    typeCache = new HashMap<>();
                                                }

                                                Iterator<String> idKeys = typeObj.keys();
                                                while (idKeys.hasNext()) {

                                                    String idKey = idKeys.next();
                                                    JSONArray valArr = typeObj.optJSONArray(idKey);
                                                    if (valArr != null) {
                                                        int valLen = valArr.length();
                                                        HashSet<String> valSet = typeCache.get(idKey);
                                                        if (valSet == null) {
                                                            valSet = new HashSet<>();
                                                        }
                                                        for (int i = 0; i < valLen; i++) {
                                                            String value = valArr.optString(i, null);
                                                            // Null and empty entries are skipped, so an id whose
                                                            // array holds only such values maps to an empty set.
                                                            if (!TextUtils.isEmpty(value)) {
                                                                valSet.add(value);
                                                            }
                                                        }
                                                        typeCache.put(idKey, valSet);
                                                    }
                                                }
                                                cache.put(type, typeCache);
                                            }
                                        }

                                        // broadcast the update
                                        BroadcastManagerHelper.triggerReactionsManagerUpdated(context);
                                    }

                                    // Swapped in even when the result is null, which leaves an
                                    // empty cache; the update broadcast above goes out only for a
                                    // non-null result.
                                    reactionCache = cache;

                                } catch (Exception e) {
                                    ErrorLogger.log(e);
                                }
                            }

                            @Override
                            public void onComplete(ApiResponse response) {
                                // Clearing loading here lets a later loadReactions call send a new
                                // request.
                                loading = false;
                                reactionCache = null; // drop the cache on error
                            }
                        });
            }
        }
    }

    /**
     * Toggle a reaction on an item in the cache
     * @param json Object to toggle a reaction on
     * @param reaction Reaction key to toggle
     */
    static public void toggleReaction(JSONObject json, String reaction)  {
        // Uses getTypeAndId, so a craft item toggles under craft_item_root and its rootId; a null
        // item is ignored.
        if (json != null) {
            Pair<String, Long> typeId = getTypeAndId(json);
            toggleReactionOn(typeId.first, typeId.second, reaction);
        }
    }

    static public void toggleReactionOn(String type, long id, String reaction) {
        // Skipped for an empty type or an id of 0 or less, such as the 0 that optLong gives for a
        // missing id.
        if (!TextUtils.isEmpty(type) && id > 0) {
            // containsReaction reads without creating entries, while getReactionSet creates the
            // type map and the set when missing, so a first add on an empty cache builds the whole
            // path.
            if (containsReaction(type, id, reaction)) {
                // already contains, remove it
                getReactionSet(type, Long.toString(id)).remove(reaction);
            } else {
                // doesn't contain the reaction so add it
                getReactionSet(type, Long.toString(id)).add(reaction);
            }
        }
    }

    /**
     * Creates an empty cache on first use, after which containsReaction treats the cache as
     * present.
     */
    static public HashMap<String, HashMap<String, HashSet<String>>> getCache() {
        if (reactionCache == null) {
            reactionCache = new HashMap<>();
        }
        return reactionCache;
    }

    static public HashMap<String, HashSet<String>> getReactionsForType(String type) {
        HashMap<String, HashSet<String>> reactions = getCache().get(type);
        if (reactions == null) {
            reactions = new HashMap<>();
            getCache().put(type, reactions);
        }
        return reactions;
    }

    /**
     * Id keys are decimal strings as made by Long.toString; an unknown id gets a new empty set
     * that is stored in the cache.
     */
    static public HashSet<String> getReactionSet(String type, String id) {
        HashSet<String> reactions = getReactionsForType(type).get(id);
        if (reactions == null) {
            reactions = new HashSet<>();
            getReactionsForType(type).put(id, reactions);
        }
        return reactions;
    }

    static public boolean hasReaction(JSONObject json, String reaction)  {
        if (json != null) {
            Pair<String, Long> typeId = ReactionManager.getTypeAndId(json);
            return containsReaction(typeId.first, typeId.second, reaction);
        }
        return false;
    }

    /**
     * Returns whichever element the HashSet iterates first, which does not follow insertion order;
     * null when the item has no entry.
     */
    static public String getFirstReaction(JSONObject json)  {
        HashSet<String> reactionsForType = getReactions(json);
        if (reactionsForType != null) {
            for (String reaction : reactionsForType) {
                return reaction;
            }
        }
        return null;
    }

    /**
     * Reads without creating entries and returns null for an unknown type or id; the set returned
     * is the one held in the cache, so changing it changes the cache.
     */
    public static HashSet<String> getReactions(JSONObject json) {
        Pair<String, Long> typeId = ReactionManager.getTypeAndId(json);
        if (typeId.first != null && typeId.second != null) {
            HashMap<String, HashSet<String>> reactionsForType = getCache().get(typeId.first);
            if (reactionsForType != null) {
                return reactionsForType.get(typeId.second.toString());
            }
        }
        return null;
    }

    static public Pair<String, Long> getTypeAndId(JSONObject json) {
        return buildKey(json, true);
    }

    /**
     * For {type: craft_item, rootId: 7, id: 9} this gives (craft_item_root, 7) when
     * excludeBranches is true and (craft_item, 7) when false; {type: comment, id: 5} gives
     * (comment, 5), and a missing type gives an empty string.
     */
    static public Pair<String, Long> buildKey(JSONObject json, boolean excludeBranches) {
        String type = json.optString("type");
        long id;
        if ("craft_item".equals(type)) {
            if (excludeBranches) {
                type = "craft_item_root";
            }
            id = json.optLong("rootId");
        } else {
            id = json.optLong("id");
        }
        return Pair.create(type, id);
    }

    /**
     * False when the cache is null, type or reaction is empty, id is 0 or less, or no set exists
     * for the pair.
     */
    public static boolean containsReaction(String type, long id, String reaction) {
        if (reactionCache != null) {
            if (!TextUtils.isEmpty(type) && id > 0 && !TextUtils.isEmpty(reaction)) {

                HashMap<String, HashSet<String>> typeCache = reactionCache.get(type);
                if (typeCache != null) {
                    HashSet<String> reactions = typeCache.get(Long.toString(id));
                    if (reactions != null) {
                        return reactions.contains(reaction);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the user had already reacted before this call, so the call removed the
     * reaction, and false when it added one; on an exception it returns whatever had been
     * determined by then.
     */
    public static boolean applyReaction(final JSONObject json, final long myUserId, final String reaction) {
        boolean didReact = false;
        try {
            JSONObject reactions;
            JSONArray reactionUserIds;
            int length;

            // The presence of a reactionsCount key picks the counts format; otherwise the
            // reactions object holds arrays of user ids.
            boolean hasReactionCounts = json.has("reactionsCount");
            if (hasReactionCounts) {
                reactions = json.optJSONObject("reactionsCount");
            } else {
                reactions = json.optJSONObject("reactions");
            }

            if (reactions == null) {
                reactions = new JSONObject();
                json.put("reactions", reactions);
            }

            if (hasReactionCounts) {
                // the object holds counts per reaction, so increment or decrement the count
                didReact = hasReaction(json, reaction); // current state
                // A count of 3 with a prior reaction becomes 2, a count of 1 or 0 becomes 0, and 3
                // without a prior reaction becomes 4. An absent key becomes 1 without a prior
                // reaction and stays absent with one.
                if (reactions.has(reaction)) {
                    int count = reactions.optInt(reaction);
                    if (didReact) {
                        if (count > 1) {
                            count -= 1;
                        } else {
                            count = 0;
                        }
                        reactions.put(reaction, count);
                    } else {
                        reactions.put(reaction, count + 1);
                    }
                } else if (!didReact) {
                    reactions.put(reaction, 1);
                }
                // Only the counts format also toggles the local cache; the user-id format leaves
                // the cache as it was.
                toggleReaction(json, reaction);

            } else {
                // the object holds user ids per reaction, so add or remove by searching the list
                reactionUserIds = reactions.optJSONArray(reaction);
                if (reactionUserIds == null) {
                    reactionUserIds = new JSONArray();
                    reactions.put(reaction, reactionUserIds);
                }

                // With [4, 9] and myUserId 9 the list becomes [4] and didReact is true; with
                // myUserId 5 it becomes [4, 9, 5] and didReact is false.
                length = reactionUserIds.length();

                if (length <= 0) {
                    reactionUserIds.put(myUserId);
                    didReact = false;

                } else {
                    JSONArray newUserIds = new JSONArray();
                    for (int i=0; i<length; i++) {
                        // Entries that do not read as a long become -1 and are copied to the new
                        // list as -1.
                        long existingUserId = reactionUserIds.optLong(i, -1L);
                        if (existingUserId > 0 && existingUserId == myUserId) {
                            didReact = true;
                            // leave out the user who is undoing
                        } else {
                            newUserIds.put(existingUserId);
                        }
                    }

                    if (!didReact) {
                        newUserIds.put(myUserId);
                    }
                    reactions.put(reaction, newUserIds);
                }
            }

            final boolean submitDidReact = didReact;
            // The save runs later on the single executor and receives a snapshot of the JSON object
            // taken now.
            final JSONObject submitJson = new JSONObject(json.toString());
            CraftApplication.singleExecutor.submit(() -> saveReaction(submitJson, reaction, submitDidReact));

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return didReact;
    }

    /**
     * Broadcasts the toggle with the item copy, the reaction key and whether the user had reacted
     * before.
     */
    private static void saveReaction(JSONObject json, String reaction, boolean didReact) {
        BroadcastManagerHelper.triggerToggleReaction(CraftApplication.requireInstance(), json, reaction, didReact);
    }
}
