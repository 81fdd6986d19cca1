package com.garralix.android.views.lists;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.CraftApplication;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.Logger;
import com.garralix.android.util.cache.FavoritesHistoryCache;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.CollectionHolderFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows up to 50 last-opened collection items. Fresh results are saved locally; when a request
 * ends with an empty list, the saved items are shown instead.
 */
public class LastOpenedAdapter extends RemoteListAdapter {

    public LastOpenedAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeContainer) {
        super(recyclerView, swipeContainer, true);
    }

    @Override
    public ApiCall createApiCall() {
        return Api.getUncached("/api/secure/collection/item/last-opened.json",
                "size", 50);
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return CollectionHolderFactory.create(parent, getHelper(), "my_favorites_tab");
    }

    @Override
    public void onItemsLoaded(JSONArray importedArr, boolean fromCache) {
        super.onItemsLoaded(importedArr, fromCache);
        // Only network results are saved, so cached data is never written back.
        if (!fromCache) {
            // Cache items that were opened
            CraftApplication.singleExecutor.submit(() -> {
                cacheOpenedItems(importedArr);
            });
        }
    }

    private static void cacheOpenedItems(JSONArray items) {
        try {
            FavoritesHistoryCache.getInstance().saveItems(items);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    protected void onRequestComplete(Failure f) {
        // Fall back to the locally cached items when nothing was loaded
        if (getItems().size() == 0 && !Logger.debugMode) {
            ArrayList<JSONObject> previouslyOpened = FavoritesHistoryCache.getInstance()
                    .getSavedItems();
            if (previouslyOpened != null && previouslyOpened.size() > 0) {
                addItems(previouslyOpened);
            } else {
                // The error state is set only when there is also nothing saved to show.
                hasError = true;
            }
        }
        // Paging is off: after any request there is never more to load.
        hasMore = false;
        updateFooter();
        notifyDataSetChanged();
        if (stateListener != null) {
            stateListener.onRequestComplete(f);
        }
        // Runs last, after the items, footer and state listener are updated.
        finishRefresh();
    }
}
