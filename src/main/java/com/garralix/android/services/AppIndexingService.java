/*
 * Publishes craft items and search queries to the Firebase app index. buildIndexable turns one
 * JSON object into an Indexable, or into null when the object is filtered out. indexAllCraftItems
 * reindexes everything in CacheManager in one batch, and the service's worker runs it before
 * clearing the set of indexed queries. indexObject indexes a single object, submitting each
 * search-query slug at most once until that set is cleared or an update fails. removeObject,
 * removeAll and logView wrap the matching Firebase calls, and every failure is only logged.
 */
package com.garralix.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.garralix.android.R;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.LinkUtils;
import com.garralix.android.util.cache.CacheManager;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.DigitalDocumentBuilder;
import com.google.firebase.appindexing.builders.Indexables;
import com.google.firebase.appindexing.builders.PersonBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class AppIndexingService extends IntentService {

    /**
     * Holds the slugs of search queries already submitted. indexObject adds to it, a failed update
     * removes the slug again, and onHandleIntent clears it after a full reindex.
     */
    final static HashSet<String> indexedSearchQueries = new HashSet<String>();

    public AppIndexingService() {
        super("AppIndexingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread. Clearing the set after the reindex lets each
        // search query be indexed again by a later indexObject call.
        indexAllCraftItems();
        indexedSearchQueries.clear();
    }

    public static void indexAllCraftItems() {
        try {
            List<JSONObject> craftItems = CacheManager.getInstance().getSorted();
            if (craftItems != null && craftItems.size() > 0) {
                ArrayList<Indexable> indexables = new ArrayList<Indexable>();

                for (JSONObject craftItem : craftItems) {
                    // Null items and items whose id is missing or not positive are skipped;
                    // optLong returns 0 when "id" is absent.
                    if (craftItem == null || craftItem.optLong("id", 0) <= 0) continue;

                    Indexable indexable = AppIndexingService.buildIndexable(craftItem);
                    if (indexable != null) {
                        indexables.add(indexable);
                    }
                }

                if (indexables.size() > 0) {
                    // All items go out in one update call; only a failure is observed, and it is
                    // logged.
                    FirebaseAppIndex.getInstance().update(indexables.toArray(new Indexable[indexables.size()]))
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    logError(e);
                                }
                            });
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private static void logError(Exception e) {
        ErrorLogger.log(e);
    }

    /**
     * Returns null for a null object, when hasEmptyVertical returns false, when the deep link is
     * empty, for types other than craft_item and search_query, for a craft item without a title,
     * and on any exception.
     */
    public static Indexable buildIndexable(JSONObject object) {
        if (object == null) return null;

        try {
            if (!JsonResponseUtils.hasEmptyVertical(object)) return null;

            String url = LinkUtils.appDeepLink(object);
            if (TextUtils.isEmpty(url)) return null;
            String type = object.optString("type", "");
            // A craft item needs a title. The subtitle becomes the description, the description
            // becomes the text, and the cover media url becomes the image; each is set only when
            // non-empty.
            if ("craft_item".equals(type)) {
                JSONObject coverMedia = object.optJSONObject("coverMedia");

                DigitalDocumentBuilder object1 = Indexables.digitalDocumentBuilder().setUrl(url);
                String title = object.optString("title");
                if (TextUtils.isEmpty(title)) return null;
                object1.setName(title);

                String subtitle = object.optString("subtitle");
                if (!TextUtils.isEmpty(subtitle)) {
                    object1.setDescription(subtitle);
                }
                String description = object.optString("description");
                if (!TextUtils.isEmpty(description)) {
                    object1.setText(description);
                }
                if (coverMedia != null) {
                    String coverMediaUrl = coverMedia.optString("url", "");
                    if (!TextUtils.isEmpty(coverMediaUrl)) {
                        object1.setImage(coverMediaUrl);
                    }
                }

                JSONObject author = object.optJSONObject("author");
                if (author != null) {
                    String authorName = author.optString("name");
                    if (!TextUtils.isEmpty(authorName)) {
                        PersonBuilder authorObject = Indexables.personBuilder()
                                .setName(authorName);
                        // When isAuthor is true for the item, the author is marked as the user and
                        // the document is flagged as working offline.
                        if (CraftItemUtils2.isAuthor(object)) {
                            authorObject.setIsSelf(true);
                            object1.setMetadata(new Indexable.Metadata.Builder()
                                    .setWorksOffline(true)
                            );
                        }
                        object1.setAuthor(new PersonBuilder[]{authorObject});
                    }
                }

                return object1.build();
            } else if ("search_query".equals(type)) {
                DigitalDocumentBuilder object1 = Indexables.digitalDocumentBuilder().setUrl(url);
                String title = object.optString("title");
                if (!TextUtils.isEmpty(title)) {
                    object1.setName(title);
                }

                object1.setDescription(LocalizedStrings.getString(R.string.see_more_projects));

                String imageUrl = object.optString("imageUrl", "");
                if (!TextUtils.isEmpty(imageUrl)) {
                    object1.setImage(imageUrl);
                }

                return object1.build();
            }
        } catch(Exception e) {
            ErrorLogger.log(e);
        }

        return null;
    }

    /**
     * Search queries are deduplicated by slug. The slug is recorded before the update is
     * submitted, so a second call with the same slug returns early even while the first update is
     * still pending.
     */
    public static void indexObject(JSONObject item) {
        if (item == null) return;

        try {
            if (!JsonResponseUtils.hasEmptyVertical(item)) return;

            String type = item.optString("type");
            String slug = item.optString("slug");
            // a search query is indexed only once
            if ("search_query".equals(type)) {
                if (indexedSearchQueries.contains(slug)) return;
                indexedSearchQueries.add(slug);
            }

            final Indexable parsedIndexable = AppIndexingService.buildIndexable(item);
            if (parsedIndexable != null) {
                FirebaseAppIndex.getInstance().update(new Indexable[]{parsedIndexable})
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                ErrorLogger.log(e);
                                // Removing the slug after a failure lets a later indexObject call
                                // for the same query try again.
                                if ("search_query".equals(type) && !TextUtils.isEmpty(slug)) {
                                    indexedSearchQueries.remove(slug);
                                }
                            }
                        });
            }

        } catch(Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Only craft items that isAuthor does not mark as the user's own are removed; the user's own
     * items stay in the index.
     */
    public static void removeObject(JSONObject item) {
        if (item == null) return;

        try {
            boolean isCraftItem ="craft_item".equals(item.optString("type"));
            if (isCraftItem && !CraftItemUtils2.isAuthor(item)) {
                FirebaseAppIndex.getInstance().remove(new String[]{LinkUtils.appDeepLink(item)});
            }
        } catch(Exception e) {
            ErrorLogger.log(e);
        }
    }

    public static void removeAll() {
        try {
            FirebaseAppIndex.getInstance().removeAll();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Builds an Action of the given type from the item's title and craft URL and ends it. Nothing
     * is sent when the URL is empty, and a null craftItem throws into the catch, where it is
     * logged.
     */
    public static void logView(JSONObject craftItem, String appIndexingAction) {
        try {
            String url = LinkUtils.toCraftUrl(craftItem.optString("url"));
            String action = LinkUtils.toCraftUrl(craftItem.optString("url"));
            Action.Builder builder = new Action.Builder(appIndexingAction);
            Action appIndexingAction1 = null;
            if (!TextUtils.isEmpty(action)) {
                String title = craftItem.optString("title");
                if (!TextUtils.isEmpty(url)) {
                    builder.setObject(title, action);
                } else {
                    builder.setObject(title, action, url);
                }

                appIndexingAction1 = builder.build();
            }
            if (appIndexingAction1 != null) {
                FirebaseUserActions.getInstance().end(appIndexingAction1);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
