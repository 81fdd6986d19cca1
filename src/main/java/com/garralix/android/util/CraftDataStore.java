/*
 * Passes JSON objects between screens through static in-memory maps instead of serialising them:
 * each put* method stores the object in the map for its kind under its id and writes only that id
 * into the Intent or Bundle. The matching get*FromIntent reads the id from the Intent, removes and
 * returns the cached object, and otherwise falls through to get*FromBundle. That method looks the
 * id up in the same map and, on a miss, parses a JSON string kept in the Bundle under a second
 * key. Each HashMap cache is locked on itself around every access. The class also holds the
 * current user data, viewer data and LoginAccount as plain static fields, and a weak item cache
 * read through the same craftItemId extra.
 */
package com.garralix.android.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class CraftDataStore {

    /**
     * Process-wide references with no locking: a setter replaces the reference and the getter
     * hands back that same object, so edits made through one caller are visible to every other.
     */
    static private JSONObject currentUserData;
    static private LoginAccount currentAccount;
    static private JSONObject currentViewerData;

    /**
     * The constructor numbers are initial capacities, not size limits. An entry leaves its map
     * only when a get*FromIntent finds it or, for items, when getItemFromBundle does; anything put
     * and never read back through those stays in memory.
     */
    static private HashMap<Long, JSONObject> itemCache = new HashMap<Long, JSONObject>(50);
    static private HashMap<Long, JSONObject> userCache = new HashMap<Long, JSONObject>(5);
    static private HashMap<Long, JSONObject> collectionCache = new HashMap<Long, JSONObject>(5);
    static private HashMap<Long, JSONObject> forumCache = new HashMap<Long, JSONObject>(5);
    static private HashMap<Long, JSONObject> forumThreadCache = new HashMap<Long, JSONObject>(5);
    static private HashMap<Long, JSONObject> forumThreadCommentCache = new HashMap<Long, JSONObject>(5);
    static private HashMap<String, JSONObject> attachmentCache = new HashMap<String, JSONObject>(5);
    /**
     * Package-visible and wrapped by Collections.synchronizedMap rather than locked by hand.
     * Because it is a WeakHashMap, an entry can be cleared by the garbage collector once its Long
     * key is no longer strongly referenced, so a lookup may come back null.
     */
    static Map<Long, JSONObject> weakItemCache = Collections.synchronizedMap(new WeakHashMap<Long, JSONObject>());

    public static void setCurrentUserData(JSONObject data) {
        currentUserData = data;
    }

    public static JSONObject getCurrentUserData() {
        return currentUserData;
    }

    public static LoginAccount getCurrentAccount() {
        return currentAccount;
    }

    public static void setCurrentAccount(LoginAccount a) {
        currentAccount = a;
    }

    /**
     * One-shot read for the screen started with putItemInIntent: the cached item is returned and
     * dropped from the map, and the bundle path is used when the intent is null or the map has no
     * entry.
     */
    public static JSONObject getItemFromIntent(Intent intent, Bundle savedInstanceState) {
        if (intent != null) {
            long dataStoreId = intent.getLongExtra("craftItemId", -1);
            // An intent without the extra ends the lookup here; savedInstanceState is not
            // consulted in that case.
            if (dataStoreId == -1) {
                return null;
            }

            JSONObject item;
            synchronized (itemCache) {
                item = itemCache.get(dataStoreId);
                if (item != null) {
                    itemCache.remove(dataStoreId);
                    return item;
                }
            }
        }
        return getItemFromBundle(savedInstanceState);
    }

    public static void putItemInIntent(Intent intent, JSONObject item) {
        if (item == null) return;
        long id = item.optLong("id");
        // Items with no positive id are keyed by offlineId instead, e.g. {"id":0,"offlineId":17}
        // is stored and passed as 17. With neither field the key is 0, and two such items
        // overwrite each other.
        if (id <= 0) {
            // using offlineId
            id = item.optLong("offlineId");
        }
        // Only the key travels in the intent; the object itself stays in itemCache until read
        // back.
        intent.putExtra("craftItemId", id);
        synchronized (itemCache) {
            itemCache.put(id, item);
        }
    }

    /**
     * Same keying as putItemInIntent, but writes the id into a Bundle; a null item leaves the
     * Bundle untouched.
     */
    public static void putItemInBundle(Bundle outBundle, JSONObject item) {
        if (item != null) {
            long id = item.optLong("id");
            if (id <= 0) {
                // using offlineId
                id = item.optLong("offlineId");
            }
            outBundle.putLong("craftItemId", id);
            synchronized (itemCache) {
                itemCache.put(id, item);
            }
        }
    }

    /**
     * Restores an item after recreation: first from itemCache by the saved id, then from a JSON
     * string under "craftItem" in the same Bundle. Either way, an item for which
     * CraftItemUtils2.isAuthor is true gets "shouldRefresh": true added to it.
     */
    public static JSONObject getItemFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return null;
        }
        long dataStoreId = savedInstanceState.getLong("craftItemId", -1);
        if (dataStoreId == -1) {
            return null;
        }

        JSONObject item = null;
        synchronized (itemCache) {
            item = itemCache.get(dataStoreId);
            if (item != null) {
                // Unlike the other bundle readers, this one also removes the cached item, so a
                // second restore from the same Bundle has to come from the stored string.
                itemCache.remove(dataStoreId);
                try {
                    boolean refresh = CraftItemUtils2.isAuthor(item);
                    if (refresh) {
                        item.put("shouldRefresh", refresh);
                    }
                } catch (Exception e) {
                    // A failing isAuthor check is only logged; the item is still returned, just
                    // without the flag.
                    ErrorLogger.log(e);
                }
                return item;
            }
        }
        //noinspection ConstantConditions
        if (item == null) {
            try {

                String itemJson = savedInstanceState.getString("craftItem");
                // A missing or empty string returns null here.
                if (TextUtils.isEmpty(itemJson)) {
                    return item;
                }
                // Malformed JSON throws before item is assigned, so the result stays null; if
                // isAuthor throws after a successful parse, the parsed item is returned without
                // the flag.
                item = new JSONObject(itemJson);
                boolean refresh = CraftItemUtils2.isAuthor(item);
                if (refresh) {
                    item.put("shouldRefresh", refresh);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        return item;
    }

    /**
     * Builds the extras in a throwaway Bundle through putUserInBundle, so the intent and bundle
     * paths share one key ("userId") and one cache.
     */
    public static void putUserInIntent(Intent intent, JSONObject craftUser) {
        Bundle b = new Bundle(2);
        putUserInBundle(b, craftUser);
        intent.putExtras(b);
    }

    public static void putUserInBundle(Bundle outBundle, JSONObject craftUser) {
        // craftUser must not be null because optLong is called on it directly; a user with no id
        // is stored under 0.
        long id = craftUser.optLong("id");
        outBundle.putLong("userId", id);
        synchronized (userCache) {
            userCache.put(id, craftUser);
        }
    }

    /**
     * Same one-shot pattern as getItemFromIntent, against userCache and the "userId" extra.
     */
    public static JSONObject getUserFromIntent(Intent intent, Bundle savedInstanceState) {
        if (intent != null) {
            long dataStoreId = intent.getLongExtra("userId", -1);
            if (dataStoreId == -1) {
                return null;
            }

            JSONObject user;
            synchronized (userCache) {
                user = userCache.get(dataStoreId);
                if (user != null) {
                    userCache.remove(dataStoreId);
                    return user;
                }
            }
        }

        return getUserFromBundle(savedInstanceState);
    }

    /**
     * Reads userCache without removing, so repeated restores from the same Bundle get the same
     * cached object; only on a miss is the "user" JSON string parsed, with parse errors logged and
     * null returned.
     */
    public static JSONObject getUserFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return null;
        }
        long dataStoreId = savedInstanceState.getLong("userId", -1);
        if (dataStoreId == -1) {
            return null;
        }

        JSONObject user;
        synchronized (userCache) {
            user = userCache.get(dataStoreId);
        }
        if (user == null) {
            try {
                String userJson = savedInstanceState.getString("user");
                if (!TextUtils.isEmpty(userJson)) {
                    user = new JSONObject(userJson);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        return user;
    }

    /**
     * A null collection is ignored here, whereas putCollectionInBundle calls optLong on its
     * argument without a check.
     */
    public static void putCollectionInIntent(Intent intent, JSONObject craftCollection) {
        if (craftCollection == null) return;
        long id = craftCollection.optLong("id");
        intent.putExtra("collectionId", id);
        synchronized (collectionCache) {
            collectionCache.put(id, craftCollection);
        }
    }

    public static JSONObject getCollectionFromIntent(Intent intent, Bundle savedInstanceState) {
        if (intent != null) {
            long dataStoreId = intent.getLongExtra("collectionId", -1);
            if (dataStoreId == -1) {
                return null;
            }

            JSONObject collection;
            synchronized (collectionCache) {
                collection = collectionCache.get(dataStoreId);
                if (collection != null) {
                    collectionCache.remove(dataStoreId);
                    return collection;
                }
            }
        }

        return getCollectionFromBundle(savedInstanceState);
    }

    /**
     * Non-destructive variant of getCollectionFromIntent: the cached entry is left in place, and
     * on a miss the "collection" JSON string extra of the intent itself is parsed. The intent must
     * not be null; parse errors are logged and give null.
     */
    public static JSONObject readCollectionFromIntent(Intent intent) {
        long dataStoreId = intent.getLongExtra("collectionId", -1);
        if (dataStoreId == -1) {
            return null;
        }

        JSONObject collection;
        synchronized (collectionCache) {
            collection = collectionCache.get(dataStoreId);
        }
        if (collection != null) return collection;

        try {
            String json = intent.getStringExtra("collection");
            if (!TextUtils.isEmpty(json)) {
                collection = new JSONObject(json);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        return collection;
    }

    public static void putCollectionInBundle(Bundle outBundle, JSONObject craftCollection) {
        long id = craftCollection.optLong("id");
        outBundle.putLong("collectionId", id);
        synchronized (collectionCache) {
            collectionCache.put(id, craftCollection);
        }
    }

    /**
     * A null savedInstanceState returns null. getCollectionFromIntent passes it through even
     * when the intent is null.
     */
    public static JSONObject getCollectionFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState == null) return null;
        long dataStoreId = savedInstanceState.getLong("collectionId", -1);
        if (dataStoreId == -1) return null;

        JSONObject collection;
        synchronized (collectionCache) {
            collection = collectionCache.get(dataStoreId);
        }
        if (collection != null) {
            return collection;
        }
        try {
            String json = savedInstanceState.getString("collection", null);
            if (!TextUtils.isEmpty(json)) {
                collection = new JSONObject(json);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return collection;
    }

    /**
     * Reads the flag written by createRefreshIntent; a null intent or a missing extra reads as
     * false.
     */
    public static boolean getShouldRefresh(Intent data) {
        if (data != null) {
            return data.getBooleanExtra("shouldRefresh", false);
        }
        return false;
    }

    /**
     * Builds a data-only Intent carrying "shouldRefresh", the key getShouldRefresh reads back.
     */
    public static Intent createRefreshIntent(boolean refresh) {
        Intent result = new Intent();
        result.putExtra("shouldRefresh", refresh);
        return result;
    }

    public static JSONObject getCurrentViewerData() {
        return currentViewerData;
    }

    public static void setCurrentViewerData(JSONObject currentViewerData) {
        CraftDataStore.currentViewerData = currentViewerData;
    }

    /**
     * The forum, thread and comment puts share one pattern: the argument must not be null, its id
     * (0 when absent) keys the cache and goes into the extra, and a repeated id replaces the
     * earlier object.
     */
    public static void putForumInIntent(Intent intent, JSONObject forum) {
        long id = forum.optLong("id");
        intent.putExtra("forumId", id);
        synchronized (forumCache) {
            forumCache.put(id, forum);
        }
    }

    public static void putForumInBundle(Bundle outBundle, JSONObject forum) {
        long id = forum.optLong("id");
        outBundle.putLong("forumId", id);
        synchronized (forumCache) {
            forumCache.put(id, forum);
        }
    }

    /**
     * Removes the cached forum when it is found through the intent, while getForumFromBundle only
     * reads it.
     */
    public static JSONObject getForumFromIntent(Intent intent, Bundle savedInstanceState) {
        if (intent != null) {
            long dataStoreId = intent.getLongExtra("forumId", -1);
            if (dataStoreId == -1) {
                return null;
            }

            JSONObject forum;
            synchronized (forumCache) {
                forum = forumCache.get(dataStoreId);
                if (forum != null) {
                    forumCache.remove(dataStoreId);
                    return forum;
                }
            }
        }
        return getForumFromBundle(savedInstanceState);
    }

    /**
     * A null savedInstanceState returns null, and getForumFromIntent passes it through unchecked.
     */
    public static JSONObject getForumFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState == null) return null;
        long dataStoreId = savedInstanceState.getLong("forumId", -1);
        if (dataStoreId == -1) return null;

        JSONObject forum;
        synchronized (forumCache) {
            forum = forumCache.get(dataStoreId);
        }
        if (forum == null) {
            try {
                String json = savedInstanceState.getString("forum", null);
                if (!TextUtils.isEmpty(json)) {
                    forum = new JSONObject(json);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        return forum;
    }

    public static void putForumThreadInIntent(Intent intent, JSONObject forumThread) {
        long id = forumThread.optLong("id");
        intent.putExtra("forumThreadId", id);
        synchronized (forumThreadCache) {
            forumThreadCache.put(id, forumThread);
        }
    }

    public static void putForumThreadInBundle(Bundle outBundle, JSONObject forumThread) {
        long id = forumThread.optLong("id");
        outBundle.putLong("forumThreadId", id);
        synchronized (forumThreadCache) {
            forumThreadCache.put(id, forumThread);
        }
    }

    /**
     * Same as getForumFromIntent, with the "forumThreadId" key and forumThreadCache.
     */
    public static JSONObject getForumThreadFromIntent(Intent intent, Bundle savedInstanceState) {
        if (intent != null) {
            long dataStoreId = intent.getLongExtra("forumThreadId", -1);
            if (dataStoreId == -1) {
                return null;
            }

            JSONObject forumThread;
            synchronized (forumThreadCache) {
                forumThread = forumThreadCache.get(dataStoreId);
                if (forumThread != null) {
                    forumThreadCache.remove(dataStoreId);
                    return forumThread;
                }
            }
        }

        return getForumThreadFromBundle(savedInstanceState);
    }

    /**
     * Cache lookup first, then the "forumThread" JSON string from the Bundle; a parse failure is
     * logged and gives null.
     */
    public static JSONObject getForumThreadFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return null;
        }
        long dataStoreId = savedInstanceState.getLong("forumThreadId", -1);
        if (dataStoreId == -1) {
            return null;
        }

        JSONObject forumThread;
        synchronized (forumThreadCache) {
            forumThread = forumThreadCache.get(dataStoreId);
        }
        if (forumThread == null) {
            try {
                String json = savedInstanceState.getString("forumThread", null);
                if (!TextUtils.isEmpty(json)) {
                    forumThread = new JSONObject(json);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        return forumThread;
    }

    /**
     * Stores the comment under its id in forumThreadCommentCache and puts that id in the intent as
     * "forumThreadCommentId".
     */
    public static void putForumThreadCommentInIntent(Intent intent, JSONObject forumThreadComment) {
        long id = forumThreadComment.optLong("id");
        intent.putExtra("forumThreadCommentId", id);
        synchronized (forumThreadCommentCache) {
            forumThreadCommentCache.put(id, forumThreadComment);
        }
    }

    public static JSONObject getForumThreadCommentFromIntent(Intent intent, Bundle savedInstanceState) {
        if (intent != null) {
            long dataStoreId = intent.getLongExtra("forumThreadCommentId", -1);
            if (dataStoreId == -1) {
                return null;
            }

            JSONObject forumThreadComment;
            synchronized (forumThreadCommentCache) {
                forumThreadComment = forumThreadCommentCache.get(dataStoreId);
                if (forumThreadComment != null) {
                    forumThreadCommentCache.remove(dataStoreId);
                    return forumThreadComment;
                }
            }
        }

        return getForumThreadCommentFromBundle(savedInstanceState);
    }

    /**
     * Mirrors getForumThreadFromBundle with the "forumThreadCommentId" long and the
     * "forumThreadComment" string.
     */
    public static JSONObject getForumThreadCommentFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return null;
        }
        long dataStoreId = savedInstanceState.getLong("forumThreadCommentId", -1);
        if (dataStoreId == -1) {
            return null;
        }

        JSONObject forumThreadComment;
        synchronized (forumThreadCommentCache) {
            forumThreadComment = forumThreadCommentCache.get(dataStoreId);
        }
        if (forumThreadComment == null) {
            try {
                String json = savedInstanceState.getString("forumThreadComment", null);
                if (!TextUtils.isEmpty(json)) {
                    forumThreadComment = new JSONObject(json);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        return forumThreadComment;
    }

    /**
     * Parses a JSON string extra directly, without any cache. Any failure, including a null
     * intent, a missing extra or malformed JSON, is caught, logged and turned into null.
     */
    public static JSONObject parseJsonExtra(Intent intent, String key) {
        JSONObject result = null;
        try {
            result = new JSONObject(intent.getStringExtra(key));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return result;
    }

    /**
     * Attachments are keyed by their string id. optString with a null fallback gives null when
     * "id" is absent, so an attachment without an id is neither cached nor referenced in the
     * intent.
     */
    public static void putAttachmentInIntent(Intent intent, JSONObject attachment) {
        String id = attachment.optString("id", null);
        if (!TextUtils.isEmpty(id)) {
            intent.putExtra("attachmentId", id);
            synchronized (attachmentCache) {
                attachmentCache.put(id, attachment);
            }
        }
    }

    /**
     * One-shot read as for items; a missing or empty "attachmentId" extra returns null without
     * trying savedInstanceState.
     */
    public static JSONObject getAttachmentFromIntent(Intent intent, Bundle savedInstanceState) {
        if (intent != null) {
            String dataStoreId = intent.getStringExtra("attachmentId");
            if (TextUtils.isEmpty(dataStoreId)) {
                return null;
            }

            JSONObject attachment;
            synchronized (attachmentCache) {
                attachment = attachmentCache.get(dataStoreId);
                if (attachment != null) {
                    attachmentCache.remove(dataStoreId);
                    return attachment;
                }
            }
        }

        return getAttachmentFromBundle(savedInstanceState);
    }

    public static JSONObject getAttachmentFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return null;
        }
        // A missing key falls back to an empty string and so takes the same null exit as an empty
        // id.
        String dataStoreId = savedInstanceState.getString("attachmentId", "");
        if (TextUtils.isEmpty(dataStoreId)) {
            return null;
        }

        JSONObject attachment;
        synchronized (attachmentCache) {
            attachment = attachmentCache.get(dataStoreId);
        }
        if (attachment == null) {
            try {
                String json = savedInstanceState.getString("attachment", null);
                if (!TextUtils.isEmpty(json)) {
                    attachment = new JSONObject(json);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        return attachment;
    }

    /**
     * Stores the item under its "id" only, with no offlineId fallback, and writes both id and
     * rootId into the intent. The "craftItemId" extra is the key putItemInIntent also uses, so
     * getItemFromIntent on such an intent looks in itemCache, not here.
     */
    public static void putItemInWeakCache(Intent intent, JSONObject item) {
        if (item != null && intent != null) {
            long id = item.optLong("id");
            long rootId = item.optLong("rootId");
            weakItemCache.put(id, item);
            intent.putExtra("craftItemId", id);
            intent.putExtra("craftItemRootId", rootId);
        }
    }

    /**
     * Reads without removing. The Long.MIN_VALUE default and the id > 0 test skip intents with no
     * extra and items keyed 0 or negative; a hit still depends on the entry not having been
     * collected.
     */
    public static JSONObject getItemFromWeakCache(Intent intent) {
        if (intent != null) {
            long id = intent.getLongExtra("craftItemId", Long.MIN_VALUE);
            if (id > 0) {
                return weakItemCache.get(id);
            }
        }
        return null;
    }

    /**
     * Account details for the signed-in user, filled by one constructor per provider. String
     * fields start as empty strings rather than null, so they can be read without null checks even
     * when a constructor skips them; only pictureUri starts null.
     */
    public static class LoginAccount {
        public String provider = new String();
        public String accountId = new String();
        public String displayName = new String();
        public String accessToken = new String();
        public String userKey = new String();
        public String sessionToken= new String();
        public String token = new String();
        public String expiresAt = new String();
        public String pictureUrl = new String();
        public String idToken = new String();
        public Uri pictureUri = null;
        /**
         * Milliseconds since the epoch when the object was built; stays 0 when the Google
         * constructor gets a null user.
         */
        public long loginTime;

        public static final String FB_PROVIDER = "facebook";
        public static final String GOOGLE_PROVIDER = "google";

        /**
         * Facebook sign-in. The parameters do not line up with the fields: the first argument is
         * stored in userKey and the last in sessionToken, while the access token's own string goes
         * to token. A null profile or access token leaves the related fields empty.
         */
        public LoginAccount(String sessionToken, com.facebook.Profile profile, com.facebook.AccessToken accessToken, String token) {
            loginTime = System.currentTimeMillis();
            provider = FB_PROVIDER;
            if (profile != null) {
                // Stores a fixed 512×512 picture URL; getPictureUriAt builds other sizes from
                // accountId instead.
                pictureUrl = profile.getProfilePictureUri(512, 512).toString();
                displayName = profile.getName();
                accountId = profile.getId();
            }
            userKey = sessionToken;
            if (accessToken != null) {
                this.token = accessToken.getToken();
                // Expiry as milliseconds since the epoch, stored as a decimal string.
                expiresAt = new Long(accessToken.getExpires().getTime()).toString();
            }
            this.sessionToken = token;
        }

        /**
         * Google sign-in through a Firebase user. A null user leaves every field at its default,
         * including an empty provider, so isFacebook and isGoogle are both false and
         * getPictureUriAt returns null.
         */
        public LoginAccount(com.google.firebase.auth.FirebaseUser user, String idToken) {
            // google
            if (user != null) {
                loginTime = System.currentTimeMillis();
                provider = GOOGLE_PROVIDER;
                displayName = user.getDisplayName();
                userKey = user.getEmail();
                this.idToken = idToken;
                accountId = user.getUid();
                if (user.getPhotoUrl() != null) {
                    pictureUri = user.getPhotoUrl();
                    pictureUrl = pictureUri.toString();
                }
            }
        }

        /**
         * For Facebook accounts the Facebook SDK builds a URI of the requested size from
         * accountId; for Google, w and h are ignored and the stored photo URI is returned, which
         * may be null.
         */
        public Uri getPictureUriAt(int w, int h) {
            if (isFacebook()) return com.facebook.internal.ImageRequest.getProfilePictureUri(accountId, w, h);
            if (isGoogle()) return pictureUri;
            return null;
        }

        public boolean isFacebook() {
            return FB_PROVIDER.equals(provider);
        }

        public boolean isGoogle() {
            return GOOGLE_PROVIDER.equals(provider);
        }
    }

}
