/*
 * Keeps an in-memory index of the signed-in user's collections, stored as JSON objects, and of the
 * item root ids each one holds, with lookups by collection and by folderType. setCollections
 * rebuilds everything from a full list. addCollection, addItemToCollection and
 * removeItemFromCollection patch both the collection JSON and the index maps in place, and many
 * changes end in a collections-refresh broadcast and a save of the list through SessionManager.
 * All state is static and shared by the whole process, and updates are guarded by synchronized
 * blocks on the maps and the list. redeemInvite, shareCollectionInvite and toggleFavorite pair
 * these local edits with calls to the collection API, and toggleFavorite undoes its local edit
 * when the server refuses it.
 */
package com.garralix.android.util;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewStub;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.CollectionItemsActivity;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.services.ApiService;
import com.garralix.android.services.AppIndexingService;
import com.garralix.android.views.callbacks.FinishCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionCache {
    // Collections of the current user
    public static List<JSONObject> collections = new ArrayList<>();

    // Each item root id mapped to the ids of the collections holding it
    public static Map<Long, Set<Long>> rootItems = new HashMap<>();

    // Item root ids held by any collection
    public static Set<Long> rootIds = new HashSet<>();

    // Folders per item
    public static Map<Long, Set<Long>> folderItems = new HashMap<>();

    /**
     * These are folderType values, used as the keys of rootIdsByType and itemsByType; each
     * collection carries its type in its folderType field.
     */
    private static final int TYPE_COLLECTION = 2;
    private static final int TYPE_FAVORITE = 4;

    // Treat root Ids by collection type
    public static Map<Integer, Set<Long>> rootIdsByType =
            new HashMap<Integer, Set<Long>>() {{
                // Entries for both known types exist from class load. Later code replaces or
                // clears these sets but never removes the keys, so containsInType and
                // isFavoriteKey can always read them for these two types.
                put(TYPE_COLLECTION, new LinkedHashSet<Long>());
                put(TYPE_FAVORITE, new LinkedHashSet<Long>());
            }};

    // Treat collections by type
    public static Map<Integer, List<JSONObject>> itemsByType =
            new HashMap<Integer, List<JSONObject>>() {{
                put(TYPE_COLLECTION, new ArrayList<JSONObject>());
                put(TYPE_FAVORITE, new ArrayList<JSONObject>());
            }};

    public static final LinkedList<JSONObject> queue = new LinkedList<>();

    public static boolean ready;

    // Check if an item is a favorite or not
    public static boolean isFavorite(JSONObject craftItem) {
        // A missing rootId reads as 0 and is looked up like any other id.
        long rootId = craftItem.optLong("rootId");
        return isFavoriteId(rootId);
    }

    public static boolean isFavoriteId(long rootId) {
        return containsInType(TYPE_FAVORITE, rootId);
    }

    public static boolean isFavoriteObject(JSONObject obj) {
        // A null object is never a favorite.
        return obj != null && isFavoriteKey(obj.optLong("rootId"));
    }

    public static boolean isFavoriteKey(Long rootId) {
        // This does the same set lookup as containsInType for the favorite type.
        return rootIdsByType.get(TYPE_FAVORITE).contains(rootId);
    }

    public static boolean isCollection(JSONObject raftItem) {
        if (raftItem == null) {
            return false;
        }
        long rootId = raftItem.optLong("rootId");
        return isCollectionId(rootId);
    }

    public static boolean isCollectionId(long rootId) {
        return containsInType(TYPE_COLLECTION, rootId);
    }

    /**
     * Here rootId is matched against collection ids, not item root ids, through findCollection's
     * linear scan.
     */
    public static boolean hasCollection(long rootId) {
        JSONObject collection = findCollection(rootId);
        return collection != null;
    }

    /**
     * rootId selects the set of collection ids that hold that item root, and itemId is checked
     * against that set, so it is compared as a collection id.
     */
    public static boolean containsItemInRoot(Long itemId, Long rootId) {
        Set<Long> items = rootItems.get(rootId);
        if (items == null) {
            return false;
        }
        return items.contains(itemId);
    }

    /**
     * Uses the signed-in user's id from SessionManager.
     */
    public static boolean hasRole(JSONObject collection, int roleCodes) {
        long userId = SessionManager.getInstance().getUserId();
        return hasRole(Long.valueOf(userId), collection, roleCodes);
    }

    /**
     * Finds the first accessList entry whose user.id equals userId and tests that entry's roles
     * bit field against roleCodes. A null argument, a missing accessList or no matching entry
     * gives false.
     */
    public static boolean hasRole(Long userId, JSONObject collection, int roleCodes) {
        boolean hasRole = false;
        if (userId != null && collection != null) {
            JSONArray items = collection.optJSONArray("accessList");
            JSONObject userItem = null;
            if (items != null) {
                int size = items.length();
                for (int i = 0; i < size; i++) {
                    JSONObject item = items.optJSONObject(i);
                    JSONObject userObj = item.optJSONObject("user");
                    // userId.equals receives the boxed long, so the comparison is by value.
                    if (userId.equals(userObj.optLong("id"))) {
                        userItem = item;
                        break;
                    }
                }
            }
            if (userItem != null) {
                int roles = userItem.optInt("roles");
                // All requested bits must be set. With roles 6 and roleCodes 2, 6 & 2 = 2, so the
                // check passes; with roleCodes 3, 6 & 3 = 2, which differs from 3, so it fails.
                hasRole = (roles & roleCodes) == roleCodes;
            }
        }
        return hasRole;
    }

    // Inform list of collections for user client
    public static void setCollections(Context context, List<JSONObject> collectionsArg) {
        // Clean up
        resetState();

        // Update list of collections
        collections = collectionsArg;

        // collections is now the caller's own list. It is saved before the indexes are rebuilt, so
        // a placeholder appended below is in the list but not in this save.
        saveCollections();

        // Cache item root ids for each colllection
        synchronized (collections) {
            // resetState only replaced the list and the root maps, so the per-type indexes are
            // cleared here and then refilled in list order.
            itemsByType.get(TYPE_COLLECTION).clear();
            itemsByType.get(TYPE_FAVORITE).clear();
            rootIdsByType.get(TYPE_COLLECTION).clear();
            rootIdsByType.get(TYPE_FAVORITE).clear();

            for (JSONObject collection : collections) {
                addToTypeIndex(collection);

                JSONArray itemRootIds = collection.optJSONArray("craftItemRootIds");

                if (itemRootIds == null) {
                    continue;
                }
                int size = itemRootIds.length();
                if (size <= 0) {
                    continue;
                }
                for (int i = 0; i < size; i++) {
                    // Entries that can't be read as a number give -1 and are skipped.
                    long rootId = itemRootIds.optLong(i, -1);

                    if (rootId == -1) {
                        continue;
                    }
                    try {
                        // notifyChange and moveToFront are false, so the collection JSON and the
                        // type-list order stay as loaded, no broadcast fires per item, and only
                        // the maps are filled. Each id is prepended, so ids [1, 2, 3] end up in
                        // the type set as [3, 2, 1]. A failure for one id is dropped and the loop
                        // goes on.
                        addItemToCollection(rootId, collection, null, false, false);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        // Creates the type list if it has no entry, so the size check below always has a list.
        List<JSONObject> items = itemsByType.get(TYPE_COLLECTION);

        if (items == null) {
            items = new ArrayList<>();
            itemsByType.put(TYPE_COLLECTION, items);
        }
        int size = items.size();

        // With no collection of TYPE_COLLECTION, a placeholder board from RelatedQueryUtils is
        // filed under its own folderType and appended to the list, so listeners see at least one
        // board.
        if (size == 0) {
            JSONObject placeholderBoard = RelatedQueryUtils.createFavoriteBoardPlaceholder();
            addToTypeIndex(placeholderBoard);
            collections.add(placeholderBoard);
        }

        // Listeners are told only after the list and the indexes are in their final state.
        BroadcastManagerHelper.triggerCollectionsRefresh(context);
    }

    public static void addCollection(Context context, JSONObject collection) {
        // Its idempotent - so add only if its not already there
        synchronized (collections) {
            for (JSONObject item : collections) {
                if (item.optLong("id", 0L) == collection.optLong("id", -1)) {
                    return;
                }
            }
            int index = 0;

            // if there's a placeholder and the created type matches, update the placeholder
            if (collections.size() == 1) {
                try {
                    JSONObject boardObj = collections.get(0);
                    if (boardObj != null && boardObj.optBoolean("_placeholder", false)) {
                        int boardType = boardObj.optInt("folderType", 0);
                        int collType = collection.optInt("folderType", -1);

                        if (collType == boardType) {
                            // keep placeholder
                            index = -1;

                            // mark as updated from backend
                            boardObj.put("_placeholder", false);

                            // keep the root IDs from the placeholder
                            JSONArray rootIds = boardObj.optJSONArray("craftItemRootIds");
                            JSONArray coverMedias = boardObj.optJSONArray("coverMedias");

                            // copy the response
                            JsonResponseUtils.copyFields(collection, boardObj);

                            // restore the copied IDs
                            boardObj.put("craftItemRootIds", rootIds);
                            boardObj.put("coverMedias", coverMedias);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    // If the merge fails partway, the new collection is inserted at the front as a
                    // separate entry.
                    index = 0;
                }
            }

            // otherwise add new collection
            if (index >= 0) {
                collections.add(index, collection);
                insertIntoTypeIndex(collection, index);
            }
        }

        // The broadcast and the save run outside the lock after the list change is complete; the
        // duplicate return above skips both.
        BroadcastManagerHelper.triggerCollectionsRefresh(context);
        saveCollections();
    }

    private static void addToTypeIndex(JSONObject collection) {
        insertIntoTypeIndex(collection, -1);
    }

    /**
     * An index of -1 appends; any other value inserts at that position and must be within the type
     * list's bounds. A folderType seen for the first time gets a new list, and a collection
     * without folderType is filed under 0.
     */
    private static void insertIntoTypeIndex(JSONObject collection, int index) {
        synchronized (itemsByType) {
            int type = collection.optInt("folderType");
            List<JSONObject> items = itemsByType.get(type);
            if (items == null) {
                items = new ArrayList<>();
                itemsByType.put(type, items);
            }
            if (index != -1) {
                items.add(index, collection);
            } else {
                items.add(collection);
            }
        }
    }

    /**
     * folderItems is keyed by item root id and holds collection ids; an unknown root id gives
     * false.
     */
    public static boolean containsFolderItem(JSONObject collection, Long rootId) {
        Set<Long> items = folderItems.get(rootId);
        if (items == null) {
            return false;
        }
        return items.contains(collection.optLong("id"));
    }

    /**
     * Removing from an unknown root id does nothing.
     */
    public static void removeFolderItem(JSONObject collection, Long rootId) {
        synchronized (folderItems) {
            Set<Long> items = folderItems.get(rootId);
            if (items != null) {
                items.remove(collection.optLong("id"));
            }
        }
    }

    public static void addItem(Long rootId, JSONObject collection) throws JSONException {
        addItem(rootId, collection, true);
    }

    public static void addItem(Long rootId, JSONObject collection, boolean notifyChange)
            throws JSONException {
        addItem(rootId, collection, null, notifyChange);
    }

    public static void addItem(Long rootId, JSONObject collection, JSONObject coverMedia)
            throws JSONException {
        addItem(rootId, collection, coverMedia, true);
    }

    /**
     * Returns a new LinkedHashSet with elem first and the rest in their old order. A LinkedHashSet
     * keeps the first copy of an element, so an element already present moves to the front.
     * Example: {5, 7} with 9 gives [9, 5, 7]; {5, 7} with 7 gives [7, 5]. The input set isn't
     * changed, so callers must store the result.
     */
    public static Set<Long> prependId(Set<Long> targetSet, Long elem) {
        ArrayList<Long> list = new ArrayList<>(targetSet);
        list.add(0, elem);
        return new LinkedHashSet<>(list);
    }

    public static void addItem(Long rootId, JSONObject collection, JSONObject coverMedia, boolean notifyChange)
            throws JSONException {
        addItemToCollection(rootId, collection, coverMedia, notifyChange, true);
    }

    /**
     * Records that the collection holds the item root rootId. The collection id is prepended to
     * the item's set, and rootId to its type's set. With notifyChange, the collection JSON changes
     * too: rootId goes into craftItemRootIds, and coverMedia, if given, goes to the front of
     * coverMedias. With moveToFront, the collection moves to the head of its type list and a
     * refresh is broadcast.
     */
    public static void addItemToCollection(Long rootId, JSONObject collection, JSONObject coverMedia, boolean notifyChange, boolean moveToFront)
            throws JSONException {
        synchronized (rootItems) {
            Long itemId = collection.optLong("id");

            int folderType = collection.optInt("folderType");

            // delete this cache key
            collection.remove("craftItemRootIds_HASHSET");

            rootIds.add(rootId);
            Set<Long> items = rootItems.get(rootId);
            if (items == null) {
                items = new HashSet<>();
                rootItems.put(rootId, items);
            }
            // prependId builds a new set, so the stored set is replaced rather than changed;
            // adding a collection that is already listed moves it to the front.
            rootItems.put(rootId, prependId(items, itemId));

            Set<Long> rootIds = rootIdsByType.get(folderType);
            if (rootIds == null) {
                rootIds = new LinkedHashSet<>();
                rootIdsByType.put(folderType, rootIds);
            }

            // Register rootId
            rootIdsByType.put(folderType, prependId(rootIds, rootId));

            if (notifyChange) {
                // Prepend root id to the collection's root ids
                JSONArray rootIdArray = new JSONArray();
                rootIdArray.put(rootId);

                JSONArray craftItemRootIds = collection.optJSONArray("craftItemRootIds");

                // appendAll receives the collection's current craftItemRootIds, which is null when
                // the field is absent, together with the array that starts with rootId; that array
                // then becomes the new craftItemRootIds.
                JsonResponseUtils.appendAll(craftItemRootIds, rootIdArray);

                collection.put("craftItemRootIds", rootIdArray);

                if (coverMedia != null) {
                    try {
                        // The new cover goes first, so [a, b] becomes [coverMedia, a, b]; when
                        // there is no array, a one-element array is made. Failures here are logged
                        // and don't undo the index changes above.
                        JSONArray coverMedias = collection.optJSONArray("coverMedias");
                        if (coverMedias == null) {
                            JSONArray newCoverMedias = new JSONArray();
                            newCoverMedias.put(coverMedia);
                            collection.put("coverMedias", newCoverMedias);
                        } else {
                            int size = coverMedias.length();
                            if (size >= 0) {
                                JSONArray newCoverMedias = new JSONArray();
                                newCoverMedias.put(coverMedia);
                                for (int i = 0; i < size; i++) {
                                    newCoverMedias.put(coverMedias.optJSONObject(i));
                                }
                                collection.put("coverMedias", newCoverMedias);
                            }
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }

            // indexOf matches with equals, which for JSONObject is identity, so only the exact
            // object held in the type list is moved.
            if (moveToFront) {
                // move the collection to the front of its type list
                synchronized (itemsByType) {

                    List<JSONObject> collectionsOfType = itemsByType.get(folderType);
                    if (collectionsOfType != null) {
                        int position = collectionsOfType.indexOf(collection);
                        if (position != -1) {
                            JSONObject col = collectionsOfType.get(position);
                            collectionsOfType.remove(position);
                            collectionsOfType.add(0, col);
                        }
                    }
                }
            }

            if (moveToFront) {
                // The application instance supplies the Context, because none is passed in.
                BroadcastManagerHelper.triggerCollectionsRefresh(CraftApplication.requireInstance());
            }
        }
    }

    /**
     * For each collection holding the item's root id, this calls removeItemFromCollection without
     * a per-collection broadcast. It passes the item's coverMedia, so that cover also leaves each
     * collection's coverMedias, and it broadcasts once at the end. An item without a positive
     * rootId, or one held by no collection, returns early.
     */
    public static void updateCoverMedia(JSONObject craftItem) {
        if (craftItem == null) {
            return;
        }
        long rootId = craftItem.optLong("rootId", 0);
        if (rootId <= 0) {
            return;
        }

        synchronized (rootItems) {
            Set<Long> collections = rootItems.get(rootId);
            if (collections == null) {
                return;
            }
            synchronized (collections) {
                // iterate over a copy, since removing the item changes this set
                for (Long collectionId : new ArrayList<>(collections)) {
                    if (collectionId == null) {
                        continue;
                    }
                    JSONObject collection = findCollection(collectionId);
                    if (collection == null) {
                        continue;
                    }
                    // removeItemFromCollection locks rootItems again; this thread already holds
                    // that lock, and Java monitors are reentrant. It also saves the list on every
                    // call.
                    removeItemFromCollection(rootId, collection, craftItem.optJSONObject("coverMedia"), false);
                }
            }
            BroadcastManagerHelper.triggerCollectionsRefresh(CraftApplication.requireInstance());
        }
    }

    public static void removeItem(Long rootIdArg, JSONObject collection, JSONObject coverMedia) {
        removeItemFromCollection(rootIdArg, collection, coverMedia, true);
    }

    /**
     * Reverses addItemToCollection for one collection. The collection id leaves the item's set,
     * rootIdArg leaves craftItemRootIds, covers with coverMedia's id leave coverMedias, and the
     * root leaves its type set once no other collection of that type holds it. The list is saved
     * at the end even when notifyChange is false.
     */
    public static void removeItemFromCollection(Long rootIdArg, JSONObject collection, JSONObject coverMedia, boolean notifyChange) {
        synchronized (rootItems) {
            Long itemId = collection.optLong("id");
            Set<Long> items = rootItems.get(rootIdArg);
            if (items != null) {
                items.remove(itemId);
                // When the last collection lets go of the item, its root id leaves both rootIds
                // and rootItems, so hasRootIds and containsItemInRoot stop seeing it.
                if (items.size() <= 0) {
                    rootIds.remove(rootIdArg);
                    rootItems.remove(rootIdArg);
                }
            }

            // Any exception in this block is logged by the catch below, and the rest of the block
            // is skipped.
            try {
                // Remove item root
                JSONArray craftItemRootIds = collection.optJSONArray("craftItemRootIds");
                JSONArray newRootIds = new JSONArray();
                // Every copy of rootIdArg is dropped; the other ids keep their order.
                int size = craftItemRootIds.length();
                for (int i = 0; i < size; i++) {
                    long id = craftItemRootIds.optLong(i);
                    if (id != rootIdArg) {
                        newRootIds.put(id);
                    }
                }
                collection.put("craftItemRootIds", newRootIds);

                // Remove cover media if needed
                if (coverMedia != null) {
                    JSONArray coverMedias = collection.optJSONArray("coverMedias");
                    if (coverMedias != null) {
                        int coverMediaSize = coverMedias.length();
                        if (coverMediaSize > 0) {
                            Long coverId = coverMedia.optLong("id");
                            JSONArray newCoverMedias = new JSONArray();
                            for (int i = 0; i < coverMediaSize; i++) {
                                JSONObject coverMediaItem = coverMedias.optJSONObject(i);
                                // Entries are matched by id only. A coverMedia without an id reads
                                // 0 and drops every entry that also lacks one.
                                if (coverMediaItem.optLong("id") != coverId) {
                                    newCoverMedias.put(coverMediaItem);
                                }
                            }
                            collection.put("coverMedias", newCoverMedias);
                        }
                    }
                }

                // Delete from global cache
                int collectionType = collection.optInt("folderType");

                // The count runs after the collection id left rootItems above, so it covers only
                // other collections of this type; at 0 the root id leaves the type set. Example:
                // an item in two collection boards keeps its root in the set after the first
                // removal and loses it after the second.
                int newTypeCount = countItemsOfType(rootIdArg, collectionType);

                Set<Long> rootIds = rootIdsByType.get(collectionType);

                if (newTypeCount <= 0) {
                    rootIds.remove(rootIdArg);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            if (notifyChange) {
                BroadcastManagerHelper.triggerCollectionsRefresh(CraftApplication.requireInstance());
            }

        }
        // Saved outside the lock.
        saveCollections();
    }

    // Find collection by id
    public static JSONObject findCollection(Long id) {
        // This is a linear scan of the list. An entry without an id reads 0, so asking for 0 can
        // match one; a null id gives null.
        if (id != null) {
            for (JSONObject collection : collections) {
                if (collection.optLong("id") == id) {
                    return collection;
                }
            }
        }
        return null;
    }

    public static List<JSONObject> getItemsOfType(int type) {
        return itemsByType.get(type);
    }

    /**
     * Counts the collections of a type, while sizeOfType counts the distinct item root ids filed
     * under it.
     */
    public static int countOfType(int type) {
        List<JSONObject> items = itemsByType.get(type);
        return items != null ? items.size() : 0;
    }

    public static int sizeOfType(int type) {
        Set<Long> ids = rootIdsByType.get(type);

        return ids != null ? ids.size() : 0;
    }

    /**
     * Only collections still present in the list are counted; ids in rootItems whose collection
     * isn't found are passed over.
     */
    public static int countItemsOfType(long rootId, int type) {
        int count = 0;
        Set<Long> items = rootItems.get(rootId);
        if (items != null && items.size() > 0) {
            for (Long id : items) {
                JSONObject collection = findCollection(id);
                if (collection != null) {
                    if (collection.optInt("folderType") == type) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * The type must have an entry in rootIdsByType; TYPE_COLLECTION and TYPE_FAVORITE always do.
     */
    public static boolean containsInType(int type, Long rootId) {
        return rootIdsByType.get(type).contains(rootId);
    }

    public static boolean containsItemInRootOf(JSONObject collection, JSONObject craftItem) {
        if (craftItem == null || collection == null) {
            return false;
        }

        // A missing rootId reads as -1.
        long rootId = craftItem.optLong("rootId", -1);

        Set<Long> items = rootItems.get(rootId);

        if (items == null) {
            return false;
        }

        return items.contains(collection.optLong("id"));
    }

    /**
     * Asks the server to redeem the invite token. On success it shows a confirmation with the
     * collection name, adds the returned collection locally and opens it, then starts a full
     * refresh so the cache matches the server.
     */
    public static void redeemInvite(Activity activity, String inviteToken, String collectionName) {
        Api.getUncached("/api/secure/collection/folder/redeem-invite.json", "token", inviteToken)
                .enqueue(new HttpCallback() {
                    @Override
                    public void onRequest(ApiRequest request) {
                    }

                    @Override
                    public void onResponse(ApiResponse response) {
                        if (response.getError() == null) {
                            JSONObject result = response.getResult();
                            ErrorLogger.log(String.valueOf(result));
                            ToastUtils.showToast(activity, LocalizedStrings.getString(R.string.your_access_to_collection_has_been_granted, collectionName));
                            if (result != null) {
                                // addCollection ignores a collection whose id is already cached,
                                // so redeeming a board that is already known only reopens it.
                                CollectionCache.addCollection(activity, result);

                                CollectionItemsActivity.startFromActivity(activity, result);
                            }

                            // refresh collections
                            ApiService.startRefreshCollections(activity);
                        }
                    }

                    @Override
                    public void onComplete(ApiResponse response) {
                        // Errors are shown here, once the request has finished, rather than in
                        // onResponse.
                        if (response.getError() != null) {
                            ToastUtils.showErrorToast(activity, response.getError());
                        }
                    }
                });
    }

    // Prepend the cover media to, or remove it from, every collection holding the item
    public static void updateCollectionCovers(Long rootId, JSONObject coverMedia, boolean remove) {
        // A null coverMedia is let through only when removing.
        if (rootId != null && (remove || coverMedia != null)) {
            Set<Long> collectionIds = rootItems.get(rootId);
            synchronized (rootItems) {
                try {
                    // An item root with no collections gets an empty set, so the loop below does
                    // nothing.
                    if (collectionIds == null) {
                        collectionIds = new HashSet<>();
                        rootItems.put(rootId, collectionIds);
                    }
                    // Removal drops every entry that matches coverMedia by id or by offlineId.
                    // Missing fields read 0 on coverMedia but -1 on the entries, so a field absent
                    // on both sides never counts as a match. Example: a coverMedia with offlineId
                    // 12 and no id removes an entry with offlineId 12 but keeps an entry that has
                    // no ids.
                    long mediaId = coverMedia.optLong("id", 0L);
                    long offlineId = coverMedia.optLong("offlineId", 0L);
                    for (Long collectionId : collectionIds) {
                        JSONObject collection = findCollection(collectionId);
                        if (collection != null) {
                            JSONArray coverMedias = collection.optJSONArray("coverMedias");
                            JSONArray newCoverMedias = new JSONArray();
                            // When adding, the cover goes first and the old entries follow
                            // unchanged, duplicates included.
                            if (!remove) {
                                newCoverMedias.put(coverMedia);
                            }
                            if (coverMedias != null) {
                                int size = coverMedias.length();
                                for (int i = 0; i < size; i++) {
                                    JSONObject coverMediaItem = coverMedias.optJSONObject(i);
                                    if (remove) {
                                        if (coverMediaItem.optLong("offlineId", -1L) != offlineId
                                                && coverMediaItem.optLong("id", -1L) != mediaId) {
                                            newCoverMedias.put(coverMediaItem);
                                        }
                                    } else {
                                        newCoverMedias.put(coverMediaItem);
                                    }
                                }
                            }
                            collection.put("coverMedias", newCoverMedias);
                        }
                    }
                    // One broadcast runs after all collections are updated; an exception skips it.
                    BroadcastManagerHelper.triggerCollectionsRefresh(CraftApplication.requireInstance());
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        }
    }

    /**
     * Creates an invite token for the collection on the server and wraps it in a Branch short link
     * carrying the collection's name, id and first cover image. It then opens the share sheet with
     * the invite text and the link. The loading overlay is shown before the request and dismissed
     * both when the link is created and when the request completes.
     */
    public static void shareCollectionInvite(Context context, JSONObject item) {
        String myname = AppTextUtils.capitalizeFirst(SessionManager.getInstance().getUsername());
        final LoadingOverlay overlay = new LoadingOverlay(context);

        String name = item.optString("name");

        String itemId = item.optString("id");

        // Both strings are formatted with the quoted collection name and the capitalized username
        // of the signed-in user.
        final String subject = LocalizedStrings.getString(R.string.collection_invite_email_subject, "\"" + name + "\"", myname);
        final String body2 = LocalizedStrings.getString(R.string.collection_invite_body, "\"" + name + "\"", myname);

        overlay.show();

        Api.getUncached("/api/secure/collection/folder/create-invite.json", "folderId", itemId)
           .enqueue(new HttpCallback() {
               @Override
               public void onRequest(ApiRequest request) {

               }

               @Override
               public void onResponse(ApiResponse response) {
                   JSONObject result = response.getResult();
                   if (null != result) {

                       String token = result.optString("token");

                       io.branch.indexing.BranchUniversalObject branchObj = new io.branch.indexing.BranchUniversalObject()
                               .setCanonicalIdentifier("collection-invite/" + token)
                               .setTitle(subject)
                               .setContentDescription(body2)
                               .setContentIndexingMode(io.branch.indexing.BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                               .addContentMetadata("collection_invite_token", token)
                               .addContentMetadata("collection_id", itemId)
                               .addContentMetadata("collection_name", name)
                               .addContentMetadata("user_id", SessionManager.getInstance().getUser().optString("id"));
                       if (item != null) {
                           JSONArray cmList = item.optJSONArray("coverMedias");

                           // Only the first cover media's url becomes the link image; without
                           // cover media the link has none.
                           if (cmList != null && cmList.length() > 0) {
                               JSONObject cmItem = cmList.optJSONObject(0);
                               if (cmItem != null) {
                                   String imageUrl = cmItem.optString("url");
                                   if (imageUrl != null) {
                                       branchObj.setContentImageUrl(imageUrl);
                                   }
                               }
                           }
                       }

                       io.branch.referral.util.LinkProperties analyticsObj = new io.branch.referral.util.LinkProperties()
                               .setChannel("app")
                               .setFeature("collection_invite");

                       // Link creation is asynchronous. On success the shared text is the invite
                       // body, " - " and the url; on failure the Branch error message is shown as
                       // a toast.
                       branchObj.generateShortUrl(context, analyticsObj,
                               new io.branch.referral.Branch.BranchLinkCreateListener() {
                                   @Override
                                   public void onLinkCreate(String url, io.branch.referral.BranchError error) {
                                       overlay.dismiss();

                                       if (null == error) {

                                           String message = body2 + " - " + url;

                                           IntentLauncher.shareText(context, LocalizedStrings.getString(R.string.invite_someone_with), message);
                                       } else {
                                           ToastUtils.showToast(context, error.getMessage());
                                       }
                                   }
                               });
                   }
               }

               @Override
               public void onComplete(ApiResponse response) {
                   // Runs for every outcome: it dismisses the overlay and logs the body, and it
                   // shows a dialog only when there is an error.
                   overlay.dismiss();
                   ErrorLogger.log("onFailure - " + response.getBodyString());
                   if (response.getError() != null) {
                       DialogUtils.showRequestError(context, response.getError());
                   }
               }
           });
    }

    // Clean up
    public static void resetState() {
        // Only the list and the root maps are replaced; folderItems and the per-type maps keep
        // their contents, and setCollections clears the per-type maps itself.
        collections = new ArrayList<>();
        rootItems = new HashMap<>();
        rootIds = new HashSet<>();
    }

    // Check if any Item Root Ids present ?
    public static boolean hasRootIds() {
        // True once any collection holds at least one item root.
        return rootIds != null && rootIds.size() > 0;
    }

    public static boolean isHidden(JSONObject collection) {
        return false;
    }

    private static void saveCollections() {
        // Stores the current list for offline use through SessionManager.
        SessionManager.getInstance().setOfflineCollections(collections);
    }

    /**
     * With more than one TYPE_COLLECTION board, the choice is handed to onCollection. Otherwise
     * the first board is used: the item is added or removed locally at once, the UI is updated,
     * and a background task makes the same change on the server, creating the board first if its
     * id isn't positive. If the server refuses, the local change is undone on the main thread.
     * Returns the slide animation when the item was added, otherwise null.
     */
    public static AnimatorSet toggleFavorite(final String from, final JSONObject item, final View view, final ViewStub stub, final AnimatorSet animatorSet, final View.OnClickListener onCollection, final FinishCallback<Boolean> callback) {
        AnimatorSet aSet = null;

        if (CollectionCache.countOfType(CollectionCache.TYPE_COLLECTION) > 1) {
            if (onCollection != null) {
                onCollection.onClick(view);
            }
        } else {
            List<JSONObject> collections = CollectionCache.getItemsOfType(CollectionCache.TYPE_COLLECTION);

            if (collections != null && collections.size() > 0 && item != null && item.optLong("rootId", 0) > 0) {
                final JSONObject collection = collections.get(0);
                final long collectionId = collection.optLong("id");
                final String collectionName = collection.optString("name");
                final long rootId = item.optLong("rootId", 0);
                // The current state decides the direction: an item the board already holds is
                // removed, and any other item is saved. The same flag picks the broadcast action
                // and the endpoint below.
                final boolean alreadyAdded = CollectionCache.containsItemInRootOf(collection, item);

                if (!alreadyAdded) {
                    try {
                        // This addItem passes true for both notifyChange and moveToFront, so the
                        // board's JSON is updated, the board moves to the front of its type list,
                        // and a refresh is broadcast.
                        CollectionCache.addItem(rootId, collection);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }

                    aSet = ViewUtils.slideMainContainer(true, stub, animatorSet, onCollection);

                    if (null != callback) {
                        callback.onFinish(true);
                    }
                } else {
                    // Passes the item's cover so it also leaves the board's coverMedias.
                    CollectionCache.removeItem(rootId, collection, item.optJSONObject("coverMedia"));


                    if (null != callback) {
                        callback.onFinish(false);
                    }
                }

                BroadcastManagerHelper.triggerCollectionsUpdate(view.getContext(), alreadyAdded ? "deleteItem" : "addItem", CollectionCache.TYPE_COLLECTION, item, collection);

                final String url = "/api/secure/collection/item/" + (alreadyAdded ? "delete" : "save") + ".json";

                // Server calls run off the main thread on CraftApplication.singleExecutor, and
                // every UI step is posted back through MainThreadExecutor.
                CraftApplication.singleExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        long colId = collectionId;

                        // A board id of 0 or less means the board isn't on the server yet, so it
                        // is created with the board's name. The result's fields are then copied
                        // into the cached board so later reads see the real id.
                        if (colId <= 0) {
                            final JSONObject result = Api.post("/api/secure/collection/folder/create.json", "type", CollectionCache.TYPE_COLLECTION, "name", collectionName)
                                    .execute()
                                    .getResult();
                            if (result == null) {
                                // the board couldn't be made, so the item isn't saved: take it out again and tell the user
                                MainThreadExecutor.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.showFavoriteError(view.getContext());
                                        CollectionCache.removeItem(rootId, collection, item.optJSONObject("coverMedia"));
                                    }
                                });
                                return;
                            }
                            colId = result.optLong("id");
                            // update the board, in case this is the placeholder
                            JsonResponseUtils.copyFields(result, collection);

                            // A full refresh follows so the cache picks up the created board.
                            ApiService.startRefreshCollections(CraftApplication.requireInstance());
                        }

                        // If the create result has no id, colId stays 0; nothing is sent, and the
                        // local change stays as it is.
                        if (colId > 0) {
                            final ApiResponse response = Api.getUncached(url, "folderId", colId, "craftItemRootId", rootId).execute();
                            response.getJson(); // parses the body, which sets getError() for a failure answered with HTTP 200

                            if (response.getError() != null) {
                                if (view.getContext() != null) {
                                    MainThreadExecutor.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtils.showToast(view.getContext(), response.getError().message);
                                            // Undoes the local change: an add is removed again,
                                            // and a removal is added back with the item's cover.
                                            if (!alreadyAdded) {
                                                CollectionCache.removeItem(rootId, collection, item.optJSONObject("coverMedia"));
                                            } else {
                                                try {
                                                    CollectionCache.addItem(rootId, collection, item.optJSONObject("coverMedia"));
                                                } catch (Exception e) {
                                                    ErrorLogger.log(e);
                                                }
                                            }
                                        }
                                    });
                                }
                            } else {
                                final long collectionFolderId = colId;
                                MainThreadExecutor.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only a save is tracked as an analytics event and
                                        // indexed, while a delete removes the item from the index.
                                        // Both paths end with a refresh broadcast and a server
                                        // refresh.
                                        if (!alreadyAdded) {
                                            AnalyticsHelper.trackEventAsync("Item Favorite",
                                                    "Item ID", item.optLong("id"),
                                                    "Item Root ID", rootId,
                                                    "Collection ID", collectionFolderId,
                                                    "Language", item.optString("languageTag"),
                                                    "From", from);

                                            AppIndexingService.indexObject(item);
                                            AppIndexingService.logView(item, "BookmarkAction");
                                        } else {
                                            AppIndexingService.removeObject(item);
                                        }

                                        BroadcastManagerHelper.triggerCollectionsRefresh(view.getContext());
                                        ApiService.startRefreshCollections(view.getContext());
                                    }
                                });
                            }
                        }

                    }
                });

            }
        }
        return aSet;
    }

    /**
     * True when the collection is the user's favorites folder (folderType TYPE_FAVORITE).
     */
    public static boolean isFavorites(JSONObject collection) {
        return collection != null && collection.optInt("folderType", -1) == TYPE_FAVORITE;
    }
}
