/*
 * Builds locale-scoped ids for related-query JSON objects and caches them on the object under a
 * per-locale key. Also creates a placeholder favorite board and a lazily attached search media
 * object.
 */
package com.garralix.android.util;

import android.text.TextUtils;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.i18n.LocaleInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelatedQueryUtils {

    /**
     * Uses the application's current config value as the locale id.
     */
    public static String getRelatedQueryId(JSONObject relatedQuery) {
        String localeId = CraftApplication.requireInstance().getConfigValue();
        return buildRelatedQueryId(relatedQuery, localeId);
    }

    /**
     * With localeId en and no canonical, {query: oak table} gives en#oak table; with neither key
     * the id is en#.
     */
    public static String buildRelatedQueryId(JSONObject relatedQuery, String localeId) {
        String relatedQueryId;
        String canonical = relatedQuery.optString("canonical");
        if (TextUtils.isEmpty(canonical)) {
            canonical = relatedQuery.optString("query");
        }

        relatedQueryId = localeId + '#' + canonical;
        return relatedQueryId;
    }

    public static String getOrCreateRelatedQueryId(JSONObject relatedQuery) {
        String localeId = CraftApplication.requireInstance().getConfigValue();
        return getOrCreateRelatedQueryIdFor(relatedQuery, localeId);
    }

    /**
     * The id is stored on the object under _relatedQueryId_ plus the locale, so later calls return
     * the stored string even if canonical or query change, and each locale keeps its own entry.
     */
    public static String getOrCreateRelatedQueryIdFor(JSONObject relatedQuery, String localeId) {
        String relatedQueryId;
        String key = "_relatedQueryId_" + localeId;
        relatedQueryId = relatedQuery.optString(key, null);
        if (relatedQueryId == null) {
            relatedQueryId = buildRelatedQueryId(relatedQuery, localeId);
            try {
                relatedQuery.put(key, relatedQueryId);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        return relatedQueryId;
    }

    /**
     * The board id is the negated clock time, for example -1000 at time 1000, and the name is the
     * new-board hint string formatted with the app's configuration name.
     */
    public static org.json.JSONObject createFavoriteBoardPlaceholder() {

        JSONObject fakeCollectionFolder = new JSONObject();
        try {
            String name = LocalizedStrings
                    .getString(R.string.new_favorite_board_hint, CraftApplication.requireInstance().getConfiguration().getName());

            fakeCollectionFolder.put("id", -System.currentTimeMillis());
            fakeCollectionFolder.put("name", name);
            fakeCollectionFolder.put("type", "collection_folder");
            fakeCollectionFolder.put("folderType", 2);
            fakeCollectionFolder.put("craftItemRootIds", new JSONArray());
            fakeCollectionFolder.put("coverMedias", new JSONArray());
            fakeCollectionFolder.put("_placeholder", true);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return fakeCollectionFolder;
    }

    /**
     * Returns the existing media when present. Otherwise it builds a url with
     * LinkUtils.buildSearchUrl, using the default locale when locale is null, and stores the new
     * object under media; if that throws, the new object is still returned but may not be
     * attached.
     */
    public static JSONObject getOrCreateMedia(LocaleInfo locale, JSONObject relatedQuery) {
        JSONObject media = relatedQuery.optJSONObject("media");
        if (media == null) {
            try {
                media = new JSONObject();
                if (locale == null) {
                    locale = LocaleInfo.getDefault();
                }

                String urlPath = LinkUtils.buildSearchUrl(locale, relatedQuery);
                media.put("url", urlPath);
                relatedQuery.put("media", media);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        return media;
    }
}
