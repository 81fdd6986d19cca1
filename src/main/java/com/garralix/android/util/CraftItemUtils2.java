/*
 * Helpers for craft items held as JSON objects. They walk the verticalDetail.directionGroups.list
 * → directions → medias tree to find, list, count or turn media into playback clips. They also
 * build draft, search-query and in-app media objects, and delete items either through the delete
 * API or locally. Deleted remote ids and offlineIds are recorded in one shared set, which
 * isDeleted and isDeletedId read under the same lock. Several methods read the signed-in user and
 * the offline and remote items through SessionManager, and read cached copies through
 * CacheManager.
 */
package com.garralix.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.services.AppIndexingService;
import com.garralix.android.util.cache.CacheManager;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CraftItemUtils2 {

    /**
     * Written by deleteItem and read by isDeletedId. Remote ids and offlineIds go into the same
     * set, and every access synchronizes on the set itself.
     */
    public static final HashSet<Long> deletedIds = new HashSet<>();

    /**
     * The flag passed to onFinished is true for a local-only delete, which comes with a null
     * response, and false after the server delete has answered.
     */
    public interface Callback {
        void onFinished(boolean deleted, ApiResponse response);
        void onFailure(ApiResponse response, Failure error);
    }

    /**
     * Matches only an exact "craft_item" type; a missing type reads as empty and gives false.
     */
    public static boolean isCraftItem(JSONObject object) {
        if (object == null) {
            return false;
        }
        String type = object.optString("type", "");
        return ("craft_item".equals(type));
    }

    /**
     * Entries that are not objects, or that have no coverMedia object, are skipped; an empty array
     * does nothing.
     */
    public static void refreshCoverMedia(JSONArray list) {
        int size = list.length();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null) {
                    JSONObject coverMedia = item.optJSONObject("coverMedia");
                    if (coverMedia != null) {
                        BitmapUtils.decodeFromJson(coverMedia);
                    }
                }
            }
        }
    }

    /**
     * Any failure while reading the extra or parsing it is logged, and null is returned.
     */
    public static JSONObject getCraftItemFromIntent(Intent i) {
        try {
            String json = i.getStringExtra("Extra.CRAFT_ITEM_JSON");
            return new JSONObject(json);
        } catch (Throwable th) {
            ErrorLogger.log(th);
        }
        return null;
    }

    /**
     * Tests bit 0x04 only: 6 (binary 110) gives true, 3 (binary 011) gives false.
     */
    public static boolean hasFlagFour(int num) {
        return (num & 0x04) != 0;
    }

    /**
     * Checks coverMedia first, then walks every group, direction and media in order, and returns
     * the first media whose offlineId matches. A missing offlineId reads as 0, so passing 0
     * matches the first media that has none.
     */
    public static JSONObject findMediaByOfflineId(JSONObject item, long offlineId) {
        if (item == null) return null;

        JSONObject media = item.optJSONObject("coverMedia");
        if (media != null && media.optLong("offlineId", 0) == offlineId) {
            return media;
        }

        JSONObject verticalDetail = item.optJSONObject("verticalDetail");
        JSONObject directionGroups = null;
        if (verticalDetail != null) {
            directionGroups = verticalDetail.optJSONObject("directionGroups");
        }
        if (directionGroups != null) {
            JSONArray dgList = directionGroups.optJSONArray("list");
            if (dgList != null) {
                int dgListSize = dgList.length();
                for (int i = 0; i < dgListSize; i++) {
                    JSONObject orderGroup = dgList.optJSONObject(i);
                    if (orderGroup == null) {
                        continue;
                    }

                    JSONArray directions = orderGroup.optJSONArray("directions");
                    if (directions == null) {
                        continue;
                    }

                    int size2 = directions.length();
                    for (int j = 0; j < size2; j++) {
                        JSONObject direction = directions.optJSONObject(j);
                        if (direction == null) {
                            continue;
                        }
                        JSONArray medias = direction.optJSONArray("medias");
                        if (medias == null) {
                            continue;
                        }
                        int mediasSize = medias.length();

                        for (int k = 0; k < mediasSize; k++) {
                            JSONObject mediaListItem = medias.optJSONObject(k);
                            if (mediaListItem != null && mediaListItem.optLong("offlineId", 0) == offlineId) {
                                return mediaListItem;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first non-null media in document order across all groups and directions,
     * ignoring coverMedia. Returns null when the tree is absent or holds no media object.
     */
    public static JSONObject getFirstMedia(JSONObject item) {
        if (item != null) {
            JSONObject verticalDetail = item.optJSONObject("verticalDetail");
            JSONObject directionGroups = null;
            if (verticalDetail != null) {
                directionGroups = verticalDetail.optJSONObject("directionGroups");
            }
            if (directionGroups != null) {
                JSONArray dgList = directionGroups.optJSONArray("list");
                if (dgList != null) {
                    int dgListSize = dgList.length();
                    for (int i = 0; i < dgListSize; i++) {
                        JSONObject orderGroup = dgList.optJSONObject(i);
                        if (orderGroup == null) {
                            continue;
                        }

                        JSONArray directions = orderGroup.optJSONArray("directions");
                        if (directions == null) {
                            continue;
                        }

                        int size2 = directions.length();
                        for (int j = 0; j < size2; j++) {
                            JSONObject direction = directions.optJSONObject(j);
                            if (direction == null) {
                                continue;
                            }
                            JSONArray medias = direction.optJSONArray("medias");
                            if (medias == null) {
                                continue;
                            }
                            int mediasSize = medias.length();

                            for (int k = 0; k < mediasSize; k++) {
                                JSONObject media = medias.optJSONObject(k);
                                if (media != null) {
                                    return media;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Appends to the given array in the exact reverse of getMediaList order, because groups,
     * directions and medias are each read from last to first. Example: group A with medias a1, a2
     * followed by group B with b1 gives b1, a2, a1.
     */
    public static void collectMediaReversed(JSONObject item, JSONArray media) {
        if (item != null) {
            JSONObject verticalDetail = item.optJSONObject("verticalDetail");
            JSONObject directionGroups = null;
            if (verticalDetail != null) {
                directionGroups = verticalDetail.optJSONObject("directionGroups");
            }
            if (directionGroups != null) {
                JSONArray dgList = directionGroups.optJSONArray("list");
                if (dgList != null) {
                    int dgListSize = dgList.length();
                    for (int i = 0; i < dgListSize; i++) {
                        JSONObject orderGroup = dgList.optJSONObject(dgListSize - 1 - i);
                        if (orderGroup == null) {
                            continue;
                        }

                        JSONArray directions = orderGroup.optJSONArray("directions");
                        if (directions == null) {
                            continue;
                        }

                        int size2 = directions.length();
                        for (int j = 0; j < size2; j++) {
                            JSONObject direction = directions.optJSONObject(size2 - 1 - j);
                            if (direction == null) {
                                continue;
                            }
                            JSONArray directionMedias = direction.optJSONArray("medias");
                            if (directionMedias == null) {
                                continue;
                            }
                            int directionMediasSize = directionMedias.length();

                            for (int k = 0; k < directionMediasSize; k++) {
                                media.put(directionMedias.optJSONObject(directionMediasSize - 1 - k));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects every direction media in document order, ignoring coverMedia. It always returns a
     * list, which is empty when the item or its tree is missing.
     */
    public static ArrayList<JSONObject> getMediaList(JSONObject item) {
        ArrayList<JSONObject> result = new ArrayList<>();
        if (item != null) {
            JSONObject verticalDetail = item.optJSONObject("verticalDetail");
            JSONObject directionGroups = null;
            if (verticalDetail != null) {
                directionGroups = verticalDetail.optJSONObject("directionGroups");
            }
            if (directionGroups != null) {
                JSONArray dgList = directionGroups.optJSONArray("list");
                if (dgList != null) {
                    int dgListSize = dgList.length();
                    for (int i = 0; i < dgListSize; i++) {
                        JSONObject orderGroup = dgList.optJSONObject(i);
                        if (orderGroup == null) {
                            continue;
                        }

                        JSONArray directions = orderGroup.optJSONArray("directions");
                        if (directions == null) {
                            continue;
                        }

                        int size2 = directions.length();
                        for (int j = 0; j < size2; j++) {
                            JSONObject direction = directions.optJSONObject(j);
                            if (direction == null) {
                                continue;
                            }
                            JSONArray directionMedias = direction.optJSONArray("medias");
                            if (directionMedias == null) {
                                continue;
                            }
                            int directionMediasSize = directionMedias.length();

                            for (int k = 0; k < directionMediasSize; k++) {
                                // Non-object entries come back from optJSONObject as null and are
                                // still added, so the list size equals the total media count.
                                result.add(directionMedias.optJSONObject(k));
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Counts each entry of verticalDetail.<section>.list plus its children: "ingredients" for
     * ingredientGroups, "directions" for any other section. Example: two groups with 3 and 2
     * directions give 2 + 3 + 2 = 7. A non-object entry still counts 1.
     */
    public static int countItems(JSONObject item, String section) {
        if (TextUtils.isEmpty(section) || item == null) {
            return 0;
        }
        int result = 0;
        String for1 = "directions";
        if ("ingredientGroups".equals(section)) {
            for1 = "ingredients";
        }
        JSONObject verticalDetail = item.optJSONObject("verticalDetail");
        if (verticalDetail != null) {
            JSONObject dObj = verticalDetail.optJSONObject(section);
            if (dObj != null) {
                JSONArray dArr = dObj.optJSONArray("list");
                if (dArr != null) {
                    int size = dArr.length();

                    for (int i = 0; i < size; i++) {
                        JSONObject obj = dArr.optJSONObject(i);
                        result++;
                        if (obj != null) {
                            JSONArray arr = obj.optJSONArray(for1);
                            if (arr != null) {
                                result += arr.length();
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * With a positive remote id the delete goes through the API, and the local cleanup runs only
     * in onResponse. Otherwise the item is treated as offline-only and cleaned up at once, without
     * a request.
     */
    public static void deleteItem(final Context context, final JSONObject item, final Callback callback) {
        if (item.optLong("id", -1) > 0) {
            final long id = item.optLong("id", -1);
            final long rootId = item.optLong("rootId", -1);
            // Sends the item's id as the "id" parameter through Api.getUncached and handles the
            // result asynchronously.
            Api.getUncached("/api/item/delete.json", "id", item.optLong("id", -1)).enqueue(new HttpCallback() {
                @Override
                public void onRequest(ApiRequest apiRequest) {

                }

                @Override
                public void onComplete(ApiResponse response) {
                    if (callback != null) {
                        callback.onFailure(response, response.getError());
                    }
                }

                @Override
                public void onResponse(ApiResponse response) {
                    CraftItemUtils.saveOffline(item);
                    SessionManager.getInstance().removeOfflineItemById(item.optLong("offlineId", -1));
                    // Records both the remote id and a positive offlineId, so isDeleted matches
                    // either copy of the item.
                    synchronized (CraftItemUtils2.deletedIds) {
                        deletedIds.add(id);
                        final long offlineId = item.optLong("offlineId", 0);
                        if(offlineId > 0) {
                            deletedIds.add(offlineId);
                        }
                    }
                    if(id > 0) {
                        // The cache is keyed by the remote id as a string.
                        CacheManager.getInstance().remove(String.valueOf(id));
                        AppIndexingService.removeObject(item);
                    }
                    if (context != null) {
                        // The broadcast carries the parent root id and whether the item had a
                        // positive published value.
                        long parentId = item.optLong("parentRootId", 0);
                        final boolean wasPublished = (item.optLong("published", 0) > 0);
                        BroadcastManagerHelper.triggerItemDelete(context.getApplicationContext(), id, rootId, wasPublished, parentId);
                    }
                    if (callback != null) {
                        callback.onFinished(false, response);
                    }
                }
            });

        } else {
            // Offline-only path: the broadcast uses -1 for both ids, and only a positive offlineId
            // is recorded as deleted.
            CraftItemUtils.saveOffline(item);
            long offlineId = item.optLong("offlineId", -1);
            SessionManager.getInstance().removeOfflineItemById(offlineId);
            BroadcastManagerHelper.triggerItemDelete(context.getApplicationContext(), -1, -1, (item.optLong("published", 0) > 0), item.optLong("parentRootId"));
            if (offlineId > 0) {
                synchronized (CraftItemUtils2.deletedIds) {
                    deletedIds.add(offlineId);
                }
            }
            if (callback != null) {
                callback.onFinished(true, null);
            }
        }
    }

    /**
     * Produces {"clips": [...]}, with the cover clip first when a cover exists, followed by one
     * clip per direction media in document order; each clip is built by buildClip.
     */
    public static JSONObject buildClips(Context context, JSONObject craftItem) throws JSONException {
        if(craftItem == null){
            return null;
        }
        JSONObject result = new JSONObject();

        JSONArray clips = new JSONArray();
        JSONObject coverMedia = craftItem.optJSONObject("coverMedia");
        if(coverMedia != null) {
            clips.put(buildClip(context, coverMedia));
        }


        JSONObject verticalDetail = craftItem.optJSONObject("verticalDetail");
        if (verticalDetail != null) {
            JSONObject directionGroups = verticalDetail.optJSONObject("directionGroups");
            if (directionGroups != null) {
                JSONArray directionGroupList = directionGroups.optJSONArray("list");
                if (directionGroupList != null) {
                    int dgSize = directionGroupList.length();
                    for (int i = 0; i < dgSize; i++) {
                        JSONObject directionGroup = directionGroupList.optJSONObject(i);
                        if (directionGroup != null) {
                            JSONArray directions = directionGroup.optJSONArray("directions");

                            if (directions != null) {
                                int dSize = directions.length();
                                for (int j = 0; j < dSize; j++) {

                                    JSONObject direction = directions.optJSONObject(j);
                                    if (direction != null) {
                                        JSONArray medias = direction.optJSONArray("medias");
                                        if (medias != null) {
                                            int mediasSize = medias.length();
                                            for (int k = 0; k < mediasSize; k++) {
                                                JSONObject media = medias.optJSONObject(k);

                                                clips.put(buildClip(context, media));

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        result.put("clips", clips);
        return result;
    }

    /**
     * Returns an empty object when the media has no url. Videos keep their url, take their
     * duration from the media and use thumbUrl as the preview. Images get a fixed duration of 4000
     * and use their own url as the preview.
     */
    public static JSONObject buildClip(Context context, JSONObject media) throws JSONException {

        JSONObject clip = new JSONObject();

        boolean isVideo = media.optBoolean("isVideo", false);
        String mediaFile = media.optString("url");

        if(!TextUtils.isEmpty(mediaFile)) {
            long duration;
            if (isVideo) {
                // Remote videos go through the video proxy
                String playbackUrl = mediaFile;
                if(!mediaFile.startsWith("file://")) {
                    playbackUrl = CraftApplication.requireInstance().getVideoProxy().getProxyUrl(mediaFile);
                }

                Uri url = Uri.parse(playbackUrl);

                // The stored duration is rounded to a whole number, e.g. 2.6 becomes 3; a missing
                // duration gives 0.
                duration = Math.round(media.optDouble("duration", 0.0));
                //thumb
                String thumbUrl = media.optString("thumbUrl",null);
                if(thumbUrl != null){
                    clip.put("mediaFilePreview",thumbUrl);
                }

            } else {
                duration = 4000L;
                clip.put("mediaFilePreview",mediaFile);
                // Example: a url containing /m/i/abc becomes /m/iv/abc/4000, while the untouched
                // url stays in mediaFilePreview.
                mediaFile = mediaFile.replace("/m/i/","/m/iv/") + "/" + duration;
            }
            clip.put("mediaFile", mediaFile);
            clip.put("isVideo", isVideo);
            clip.put("duration", duration);

        }

        return clip;
    }

    /**
     * True when bit 0x04 of the "modes" field is set, e.g. modes 5 gives true. A null item or a
     * missing modes field gives false.
     */
    public static boolean isModeEnabled(JSONObject craftItem) {
        if(craftItem!=null){
            int  modesFlags = craftItem.optInt("modes", 0);
            boolean replayEnabled = hasFlagFour(modesFlags);
            if(replayEnabled){
                return replayEnabled;
            }
        }
        return  false;

    }

    /**
     * True for the signed-in author, or when an "experience" object exists whose "enabled" flag is
     * true or absent. A non-author with no experience object gets false, since the last line
     * returns isAuthor, which is false there.
     */
    public static boolean isExperienceEnabled(JSONObject craftItem) {

        // Enabled for the author, or when the experience is enabled
        JSONObject experience = craftItem.optJSONObject("experience");
        boolean isAuthor = CraftItemUtils2.isAuthor(craftItem);
        if (isAuthor || (experience != null && experience.optBoolean("enabled",true))) {
            return true;
        }
        return isAuthor;
    }



    /**
     * Adds the string form of localeInfo to languages.draft once, creating the draft array if it
     * is missing. If the item has no languages object, one is created with that draft and an empty
     * published array. Any exception is logged.
     */
    public static void addDraftLanguage(LocaleInfo localeInfo, JSONObject item) {
        try {
            JSONObject languages = item.optJSONObject("languages");
            if (languages != null) {
                JSONArray draft = languages.optJSONArray("draft");
                if (draft == null) {
                    draft = new JSONArray();
                    languages.put("draft", draft);
                }

                String language = localeInfo.toString();
                int size = draft.length();
                if (size > 0) {
                    boolean languageFound = false;
                    for (int i = 0; i < size; i++) {
                        String draftLanguage = draft.optString(i);
                        // languageFound is overwritten on each pass, so the break is what keeps a
                        // match true.
                        languageFound = language.equals(draftLanguage);
                        if (languageFound) {
                            break;
                        }
                    }
                    if (!languageFound) {
                        draft.put(language);
                    }
                } else {
                    draft.put(language);
                }
            } else {
                JSONObject languageAttribute = new JSONObject();
                JSONArray draft = new JSONArray();
                draft.put(localeInfo.toString());
                languageAttribute.putOpt("draft", draft);
                languageAttribute.putOpt("published", new JSONArray());
                item.put("languages", languageAttribute);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Prefers the session's offline copy found by offlineId, then the session item found by remote
     * id. Next comes a CacheManager copy, taken only if its lastUpdated is greater; otherwise the
     * item itself is returned. Example: a cached lastUpdated of 200 against 150 on the item
     * returns the cached copy, while equal values keep the item.
     */
    public static JSONObject getLatestVersion(JSONObject item) {
        if (item != null) {
            SessionManager sm = SessionManager.getInstance();
            JSONObject offlined = sm.getOfflineItem(item.optLong("offlineId", -1));
            if (offlined != null) {
                return offlined;
            } else if (item.optLong("id", -1) > 0) {
                JSONObject synced = sm.getItemByRemoteId(item.optLong("id", -1));
                if (synced != null) {
                    return synced;
                }
                synced = (JSONObject) CacheManager.getInstance().findBy("id", item.optLong("id", 0));
                if (synced != null && synced.optLong("lastUpdated") > item.optLong("lastUpdated")) {
                    return synced;
                }
            }
        }
        return item;
    }

    /**
     * Compares the signed-in user's id with the author's id as ints; false when the item, author
     * or user is missing.
     */
    public static boolean isAuthor(JSONObject item) {
        if (item == null) {
            return false;
        }

        JSONObject author = item.optJSONObject("author");
        if (author == null) {
            return false;
        }
        JSONObject me = SessionManager.getInstance().getUser();
        if (me == null) {
            return false;
        }

        return me.optInt("id") == author.optInt("id");
    }

    /**
     * Prefix match on the raw string, e.g. "zh-TW" and "ko_KR" give true, while "en" and null give
     * false.
     */
    public static boolean isCjkLocale(String localeString) {
        return (localeString != null && (localeString.startsWith("ja") || localeString.startsWith("ko") || localeString.startsWith("zh")));
    }

    public static JSONObject createDraft(String tracking) {
        JSONObject obj = new JSONObject();
        try {
            // The creation time in milliseconds makes the offlineId positive, so deleteItem and
            // isDeletedId treat it as a real offline id.
            obj.put("offlineId", System.currentTimeMillis());
            obj.put("author", SessionManager.getInstance().getUser());
            obj.put("newCraft", true);
            // A new craft is written in the device's language until the author picks another.
            obj.put("languageTag", LocaleInfo.getDefault().getLanguageTag());
            obj.put("vertical", CraftApplication.requireInstance().getConfigValue());
            obj.put("_openEditor", true);
            if (!TextUtils.isEmpty(tracking)) {
                obj.put("_editorFromTracking", tracking);
            }
        } catch (JSONException ex) {
            ErrorLogger.log(ex);
        }
        return obj;
    }

    public static JSONObject buildSearchQuery(final String query, final String title, final String url, final LocaleInfo localeInfo) {
        return buildSearchQueryItem(query, title, url, localeInfo, null);
    }

    /**
     * The title is the localized explore_title with the raw title's words capitalized. The slug
     * comes from slugify unless slugOverride is non-empty. Country is the locale's lowercase
     * country, or "us" when localeInfo is null. JSON errors are logged, and the partly filled
     * object is returned.
     */
    public static JSONObject buildSearchQueryItem(final String query,
                                                  final String rawTitle,
                                                  final String url,
                                                  final LocaleInfo localeInfo,
                                                  final String slugOverride) {
        JSONObject obj = null;
        try {
            obj = new JSONObject();

            final String finalTitle = LocalizedStrings.getString(R.string.explore_title, new Object[]{AppTextUtils.capitalizeWords(rawTitle)});

            final String finalSlug = slugOverride == null || TextUtils.isEmpty(slugOverride)
                    ? AppTextUtils.slugify(localeInfo, rawTitle)
                    : slugOverride;


            obj.put("type", "search_query");

            obj.put("query", query);
            obj.put("label", finalTitle);
            obj.put("title", finalTitle);
            obj.put("slug", finalSlug);
            obj.put("url", url);
            // On a fresh object "language" is always absent, so it is set whenever localeInfo is
            // given.
            if (obj.optString("language", null) == null && localeInfo != null) {
                obj.put("language", localeInfo.getLanguageCode());
            }
            obj.put("country", (localeInfo != null && localeInfo.getLocale().getCountry() != null) ? localeInfo.getLocale().getCountry().toLowerCase() : "us");
            // Runs last because buildSearchUrl receives the object with all the fields above
            // already set.
            obj.put("imageUrl", LinkUtils.buildSearchUrl(localeInfo, obj));
        } catch (JSONException ex) {
            ErrorLogger.log(ex);
        }
        return obj;
    }

    /**
     * Returns null unless the config exists with enabled true, so isEnabled below is always true
     * and isVideo is stored as true. The thumbnail comes from the given cover, or else from the
     * first direction media through getFirstMedia. The url comes from buildExperienceUrlWith with
     * "inapp".
     */
    public static JSONObject buildInappMedia(JSONObject craftItem, JSONObject inappConfig, JSONObject cover, String experienceVersion){
        if (inappConfig == null || !inappConfig.optBoolean("enabled")) {
            return null;
        }
        boolean isEnabled = inappConfig.optBoolean("enabled");
        JSONObject media = new JSONObject();
        try{
            if (cover != null) {
                media.put("id", cover.optString("id"));
                media.put("thumbUrl", cover.optString("url"));
                media.put("b64", cover.optString("b64"));
            } else {
                JSONObject coverMedia = getFirstMedia(craftItem);
                if (coverMedia != null) {
                    media.put("b64", coverMedia.optString("b64"));
                    media.put("thumbUrl", coverMedia.optString("url"));
                }
            }

            String url = AppTextUtils.buildExperienceUrlWith(inappConfig, "inapp", experienceVersion);
            media.put("url", url);
            media.put("isVideo", isEnabled);
            media.put("p", 1.3333334f);
        }catch (Exception ex){
            ErrorLogger.log(ex);
        }
        return media;

    }

    /**
     * Missing ids read as 0, and isDeletedId ignores values that are not positive, so an item with
     * neither id is never reported as deleted.
     */
    public static boolean isDeleted(JSONObject obj) {
        final long offlineId = obj.optLong("offlineId", 0);
        final long id = obj.optLong("id", 0);
        return isDeletedId(offlineId, id);
    }

    public static boolean isDeletedId(long offlineId, long id) {
        synchronized (deletedIds) {
            return (offlineId > 0 && deletedIds.contains(offlineId)) || (id > 0 && deletedIds.contains(id));
        }

    }

    /**
     * Sets shouldRefresh to true on a craft_item activity whose id is present and not yet held by
     * the session. Other items are left unchanged, and errors are logged.
     */
    public static void refreshIfChanged(JSONObject item) {

        if(item == null){
            return;
        }
        try{
            boolean lastActivityIsCraftItem =  "craft_item".equals(item.optString("subjectType"));

            if(lastActivityIsCraftItem) {
                long lastActivityCraftId = item.optLong("id",-1);

                boolean alreadyExist = SessionManager.getInstance().hasItemByRemoteId(lastActivityCraftId);
                if(lastActivityCraftId!=-1 && !alreadyExist){
                    item.put("shouldRefresh",lastActivityIsCraftItem);
                }
            }

        }catch (Exception ex){
            ErrorLogger.log(ex);

        }

    }

    /**
     * True for an item not published yet; a missing "published" counts as 0.
     */
    public static boolean isDraft(JSONObject item) {
        return item != null && item.optLong("published", 0) <= 0;
    }
}
