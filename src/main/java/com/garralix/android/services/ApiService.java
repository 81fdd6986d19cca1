/*
 * Runs background data loads as a started service. Static start helpers send action strings to
 * onStartCommand, which dispatches them to load methods. Each load method submits an asynchronous
 * API call. In the callback, onResponse fills CollectionCache, FolderCache, FollowManager or
 * CacheManager and sends broadcasts; onComplete clears the sync flag again. Progress lives in
 * public static flags shared with the rest of the app: INITIALIZE_DATA skips any load whose flag
 * is set, and resetSyncFlags clears the flags from outside.
 */
package com.garralix.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.FollowManager;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.cache.CacheManager;
import com.garralix.android.util.cache.FolderCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiService extends Service {

    /**
     * Because these flags are static, every service instance and caller shares them. A load sets
     * its flag before submitting, and onComplete clears it again.
     */
    public static boolean collectionsSyncing = false;
    public static boolean followingsSyncing = false;
    public static boolean offlineItemsSyncing = false;
    public static boolean photoReportsSyncing = false;
    public static boolean userGraphSyncing = false;

    /**
     * Each loaded flag is set in onResponse and cleared in onComplete; isDataReady needs both.
     */
    public static boolean collectionsLoaded = false;
    public static boolean offlineItemsLoaded = false;

    private static Map<Long, String> cachedEntries = new HashMap<Long, String>(300);

    /**
     * Once set, later offline-item responses no longer call indexAllCraftItems for the rest of the
     * process.
     */
    static boolean indexingDone = false;

    private boolean running = false;

    /**
     * startService can throw IllegalStateException when the app is in the background on Android
     * 8.0 and later; the catch logs it instead of crashing the caller.
     */
    public static void startInitialize(Context context) {
        try {
            Intent intent = new Intent(context, ApiService.class);
            intent.setAction("ApiService.INITIALIZE_DATA");
            context.startService(intent);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public static void startRefreshUserCraftItems(Context context) {
        try {
            Intent intent = new Intent(context, ApiService.class);
            intent.setAction("ApiService.ACTION_REFRESH_USER_CRAFT_ITEMS");
            context.startService(intent);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public static void startRefreshCollections(Context context) {
        try {
            Intent intent = new Intent(context, ApiService.class);
            intent.setAction("ApiService.ACTION_REFRESH_COLLECTIONS");
            context.startService(intent);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Unlike the other start helpers, this has no try, so an exception from startService reaches
     * the caller. A null context, a null id or -1 returns before any intent is built.
     */
    public static void startDeleteMedia(Context context, Long mediaId) {
        if (context == null || mediaId == null || mediaId == -1) return;

        Intent intent = new Intent(context, ApiService.class);
        intent.setAction("ApiService.ACTION_DELETE_MEDIA");
        intent.putExtra("ApiService.MEDIA_ID", mediaId);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service that the system restarts can receive a null intent; this returns early
        // and stays sticky.
        if (intent == null) return START_STICKY;

        if ("ApiService.ACTION_SAVE".equals(intent.getAction())) {
            String craftItemJson = intent.getStringExtra("Extra.CRAFT_ITEM_JSON");
            if (craftItemJson != null) {
                try {
                    JSONObject craftItemJsonObject = new JSONObject(craftItemJson);
                    JSONObject saveParams = new JSONObject();
                    saveParams.put("Extra.OFFLINE_ID", intent.getLongExtra("Extra.OFFLINE_ID", -1));
                    saveParams.put("craft", craftItemJsonObject);
                    saveParams.put("shouldTriggerWillUpdate", intent.getBooleanExtra("shouldTriggerWillUpdate", true));
                } catch (Exception e) {}
            }
        } else if ("ApiService.ACTION_DELETE_MEDIA".equals(intent.getAction())) {
            intent.getLongExtra("ApiService.MEDIA_ID", -1);
        } else if ("ApiService.ACTION_REFRESH_COLLECTIONS".equals(intent.getAction())) {
            refreshCollections();
        } else if ("ApiService.ACTION_REFRESH_USER_GRAPH".equals(intent.getAction())) {
            refreshUserGraph();
        } else if ("ApiService.ACTION_REFRESH_USER_CRAFT_ITEMS".equals(intent.getAction())) {
            refreshCraftItems();
        } else if ("ApiService.ACTION_REFRESH_USER_PHOTO_REPORTS".equals(intent.getAction())) {
            refreshUserPhotoReports(false);
        } else if ("ApiService.INITIALIZE_DATA".equals(intent.getAction())) {
            // Nothing loads without a session. Each load is skipped while its flag shows a request
            // in flight, so repeated initialize calls do not send duplicate requests.
            if (SessionManager.getInstance().isLoggedIn()) {
                if (!collectionsSyncing) {
                    loadCollections(true);
                }

                if (!followingsSyncing) {
                    loadFollowings(true);
                }
                if (!offlineItemsSyncing) {
                    loadOfflineItems(true);
                }
                if (!photoReportsSyncing) {
                    refreshUserPhotoReports(true);
                }
            }
        }

        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void refreshCollections() {
        loadCollections(true);
    }

    /**
     * With backgroundThread true the load always runs and sets the flag. With false it runs only
     * while the flag is already set: refreshCollections passes true, so it always loads.
     */
    private void loadCollections(boolean backgroundThread) {
        if (!backgroundThread && !collectionsSyncing) return;
        collectionsSyncing = true;

        ApiCall apiCall = Api.getUncached("/api/secure/collection/folder/list-all-for-user.json", "refreshCache", "true", "status", Integer.toString(3));
        apiCall.getRequest().setTag("longRequest");
        apiCall.submitAsync(new HttpCallback() {
            @Override
            public void onRequest(ApiRequest apiRequest) {
            }

            @Override
            public void onResponse(ApiResponse apiResponse) {
                // A null result array stores an empty list in CollectionCache, so readers see no
                // collections rather than the previous ones.
                JSONArray collections = apiResponse.getResultArray();
                if (collections != null) {
                    List<JSONObject> flatFolderList = JsonResponseUtils.toJsonObjectList(collections);
                    CollectionCache.setCollections(ApiService.this, flatFolderList);
                } else {
                    CollectionCache.setCollections(ApiService.this, new ArrayList<JSONObject>());
                }
                FolderCache.getInstance().putAll(collections);

                if(!collectionsSyncing) {
                    collectionsSyncing = true;
                }

                if(!collectionsLoaded) {
                    collectionsLoaded = true;
                }
            }

            @Override
            public void onComplete(ApiResponse apiResponse) {
                // When this runs after onResponse, CollectionCache ends up holding FolderCache's
                // sorted folders instead of the flat list stored there.
                List<JSONObject> folders = FolderCache.getInstance().getSorted();
                CollectionCache.setCollections(ApiService.this, folders);

                if(collectionsSyncing) {
                    collectionsSyncing = false;
                }

                collectionsLoaded = false;
            }
        });
    }

    private void refreshUserGraph() {
        loadFollowings(false);
    }

    /**
     * Same gate as loadCollections: refreshUserGraph passes false, so it loads only while
     * followingsSyncing is already set. INITIALIZE_DATA passes true and always loads.
     */
    private void loadFollowings(boolean backgroundThread) {
        if (!backgroundThread && !followingsSyncing) return;

        followingsSyncing = true;

        Api.getUncached("/api/secure/graph/follow/my-followings.json", "type", "search_query,user").
                submitAsync(new HttpCallback() {
                    @Override
                    public void onRequest(ApiRequest apiRequest) {}

                    @Override
                    public void onResponse(ApiResponse apiResponse) {
                        JSONObject follows = apiResponse.getResult();
                        FollowManager.loadFollows(follows);

                        if(!followingsSyncing) {
                            followingsSyncing = true;
                        }

                        // Listeners are told about the update only after FollowManager holds the
                        // new follows.
                        BroadcastManagerHelper.triggerFollowingsUpdate(ApiService.this);
                    }

                    @Override
                    public void onComplete(ApiResponse apiResponse) {
                        if(followingsSyncing) {
                            followingsSyncing = false;
                        }
                    }
                });
    }

    private void refreshCraftItems() {
        loadOfflineItems(false);
    }

    private void loadOfflineItems(boolean backgroundThread) {
        if (!backgroundThread && !offlineItemsSyncing) return;

        offlineItemsSyncing = true;

        ApiCall apiCall = Api.getUncached("/api/secure/item/list-for-offline.json", "refreshCache", "true");
        apiCall.getRequest().setTag("longRequest");
        apiCall.submitAsync(new HttpCallback() {
            @Override
            public void onRequest(ApiRequest apiRequest) {}

            @Override
            public void onResponse(ApiResponse apiResponse) {
                JSONArray craftItems = apiResponse.getResultArray();
                if (craftItems != null) {
                    // The items must be in CacheManager before indexAllCraftItems runs, because
                    // that method reads its list from CacheManager.getSorted().
                    CacheManager.getInstance().putAll(craftItems);
                    if (!indexingDone) {
                        indexingDone = true;
                        AppIndexingService.indexAllCraftItems();
                    }
                }

                if(!offlineItemsSyncing) {
                    offlineItemsSyncing = true;
                }

                if(!offlineItemsLoaded) {
                    offlineItemsLoaded = true;
                }

                // The success broadcast goes out even when the result array was null and nothing
                // was cached.
                BroadcastManagerHelper.triggerUserCraftItemsSuccess(ApiService.this);
            }

            @Override
            public void onComplete(ApiResponse apiResponse) {
                if(offlineItemsSyncing) {
                    offlineItemsSyncing = false;
                }

                offlineItemsLoaded = false;

                BroadcastManagerHelper.triggerUserCraftItemsError(ApiService.this, apiResponse.getError().message);
            }
        });

    }

    private void refreshUserPhotoReports(boolean backgroundThread) {
    }

    /**
     * Clears only the three flags set by the load methods; the photo-report, user-graph and loaded
     * flags keep their values. cachedEntries is replaced with an empty map.
     */
    public static void resetSyncFlags() {
        collectionsSyncing = false;
        followingsSyncing = false;
        offlineItemsSyncing = false;

        cachedEntries = new HashMap<Long, String>(300);
    }

    /**
     * True only when both loaded flags are set, that is, when each load has had onResponse run
     * without onComplete clearing the flag yet.
     */
    public static boolean isDataReady() {
        return offlineItemsLoaded && collectionsLoaded;
    }
}
