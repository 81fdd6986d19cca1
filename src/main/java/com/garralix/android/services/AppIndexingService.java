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
import com.google.android.gms.tasks.c;
import com.google.firebase.appindexing.b_2;
import com.google.firebase.appindexing.d;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class AppIndexingService extends IntentService {

    final static HashSet<String> indexedSearchQueries = new HashSet<String>();

    public AppIndexingService() {
        super("AppIndexingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        indexAllCraftItems();
        indexedSearchQueries.clear();
    }

    public static void indexAllCraftItems() {
        try {
            List<JSONObject> craftItems = CacheManager.getInstance().load();
            if (craftItems != null && craftItems.size() > 0) {
                ArrayList<d> indexables = new ArrayList<d>();

                for (JSONObject craftItem : craftItems) {
                    if (craftItem == null || craftItem.optLong("id", 0) <= 0) continue;

                    com.google.firebase.appindexing.d indexable = AppIndexingService.buildIndexable(craftItem);
                    if (indexable != null) {
                        indexables.add(indexable);
                    }
                }

                if (indexables.size() > 0) {
                    b_2.a().a(indexables.toArray(new com.google.firebase.appindexing.d[indexables.size()]))
                            .a(new c() {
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

    public static com.google.firebase.appindexing.d buildIndexable(JSONObject object) {
        if (object == null) return null;

        try {
            if (!JsonResponseUtils.hasEmptyVertical(object)) return null;

            String url = LinkUtils.appDeepLink(object);
            if (TextUtils.isEmpty(url)) return null;
            String type = object.optString("type", "");
            if ("craft_item".equals(type)) {
                JSONObject coverMedia = object.optJSONObject("coverMedia");

                com.google.firebase.appindexing.a.a_2 object1 = com.google.firebase.appindexing.a.c.a().c(url);
                String title = object.optString("title");
                if (TextUtils.isEmpty(title)) return null;
                object1.b(title);

                String subtitle = object.optString("subtitle");
                if (!TextUtils.isEmpty(subtitle)) {
                    object1.a(subtitle);
                }
                String description = object.optString("description");
                if (!TextUtils.isEmpty(description)) {
                    object1.e(description);
                }
                if (coverMedia != null) {
                    String coverMediaUrl = coverMedia.optString("url", "");
                    if (!TextUtils.isEmpty(coverMediaUrl)) {
                        object1.d(coverMediaUrl);
                    }
                }

                JSONObject author = object.optJSONObject("author");
                if (author != null) {
                    String authorName = author.optString("name");
                    if (!TextUtils.isEmpty(authorName)) {
                        com.google.firebase.appindexing.a.d authorObject = com.google.firebase.appindexing.a.c.b()
                                .b(authorName);
                        if (CraftItemUtils2.isAuthor(object)) {
                            authorObject.a(true);
                            object1.a(new d.a_2.a_3()
                                    .a(true)
                            );
                        }
                        object1.a(new com.google.firebase.appindexing.a.d[]{authorObject});
                    }
                }

                return object1.a();
            } else if ("search_query".equals(type)) {
                com.google.firebase.appindexing.a.a_2 object1 = com.google.firebase.appindexing.a.c.a().c(url);
                String title = object.optString("title");
                if (!TextUtils.isEmpty(title)) {
                    object1.b(title);
                }

                object1.a(LocalizedStrings.getString(R.string.see_more_projects));

                String imageUrl = object.optString("imageUrl", "");
                if (!TextUtils.isEmpty(imageUrl)) {
                    object1.d(imageUrl);
                }

                return object1.a();
            }
        } catch(Exception e) {
            ErrorLogger.log(e);
        }

        return null;
    }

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

            final com.google.firebase.appindexing.d parsedIndexable = AppIndexingService.buildIndexable(item);
            if (parsedIndexable != null) {
                b_2.a().a(new com.google.firebase.appindexing.d[]{parsedIndexable})
                        .a(new c() {
                            @Override
                            public void onFailure(Exception e) {
                                ErrorLogger.log(e);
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

    public static void removeObject(JSONObject item) {
        if (item == null) return;

        try {
            boolean isCraftItem ="craft_item".equals(item.optString("type"));
            if (isCraftItem && !CraftItemUtils2.isAuthor(item)) {
                b_2.a().a(new String[]{LinkUtils.appDeepLink(item)});
            }
        } catch(Exception e) {
            ErrorLogger.log(e);
        }
    }

    public static void removeAll() {
        try {
            b_2.a().b();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public static void logView(JSONObject craftItem, String appIndexingAction) {
        try {
            String url = LinkUtils.toCraftUrl(craftItem.optString("url"));
            String action = LinkUtils.toCraftUrl(craftItem.optString("url"));
            com.google.firebase.appindexing.a_2.a_3 builder = new com.google.firebase.appindexing.a_2.a_3(appIndexingAction);
            com.google.firebase.appindexing.a_2 appIndexingAction1 = null;
            if (!TextUtils.isEmpty(action)) {
                String title = craftItem.optString("title");
                if (!TextUtils.isEmpty(url)) {
                    builder.a(title, action);
                } else {
                    builder.a(title, action, url);
                }

                appIndexingAction1 = builder.a();
            }
            if (appIndexingAction1 != null) {
                com.google.firebase.appindexing.c.a().a(appIndexingAction1);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
