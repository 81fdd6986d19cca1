/*
 * Lists the items of one collection. They are requested as a single uncached page of 20, starting
 * at 0, using the root ids in the collection info's "craftItemRootIds". reload checks connectivity
 * first. When offline, it builds the list from pending folder owners and cached items and sets
 * usingLocalCache; when online, it clears that flag and refreshes from the server. Rows typed 2
 * use a CollectionHolderFactory holder with the row background; other types get no holder here.
 */
package com.garralix.android.views.lists;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.util.NetworkUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.cache.CacheManager;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.CollectionHolderFactory;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class CollectionItemListAdapter extends RemoteListAdapter {

    protected Long folderId;
    protected JSONObject collectionInfo;
    /**
     * True while the rows come from loadLocalItems instead of the server. It is cleared by refresh
     * and by an online reload.
     */
    boolean usingLocalCache;

    public CollectionItemListAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout, Long folderId, JSONObject collectionInfo) {

        super(recyclerView, swipeRefreshLayout, false);

        this.folderId = folderId;
        this.collectionInfo = collectionInfo;
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        // 2: collection grid row
        if (viewType == 2) {

            BaseItemViewHolder holder = CollectionHolderFactory.create(parent, getHelper(), "collection_item_list");
            holder.itemView.setBackgroundResource(R.color.collection_items_row_bg_color);
            return holder;
        }

        return null;
    }

    @Override
    public ApiCall createRequest(){

        // The root ids are joined into the single "ids" parameter.
        return Api.getUncached("/api/item/get-list.json",
                "size", "20",
                "ids", JsonResponseUtils.joinValues(collectionInfo.optJSONArray("craftItemRootIds")),
                "start", "0");
    }

    public boolean isUsingLocalCache() {
        return usingLocalCache;
    }

    public void loadLocalItems() {

        usingLocalCache = true;
        getItems().clear();

        // The list cannot be swiped to refresh while it shows local data.
        setSwipeEnabled(false);

        Set<Long> rootIds = JsonResponseUtils.toLongSet(collectionInfo.optJSONArray("craftItemRootIds"));
        List<JSONObject> pending = SessionManager.getInstance().findPendingFolderOwners(collectionInfo);

        if (rootIds != null) {

            if (pending != null) {

                for (JSONObject item : pending) {

                    // Pending items whose "rootId" (0 when it is missing) is already among the
                    // root ids are skipped, so the cached copy appears instead. For example, with
                    // ids {5, 7} and pending rootIds 5 and 9, only 9 is added, followed by the
                    // cached items for 5 and 7.
                    if (!rootIds.contains(item.optLong("rootId", 0))) {
                        getItems().add(item);
                    }
                }
            }

            getItems().addAll(CacheManager.getInstance().getCachedItems(rootIds));

        } else if (pending != null){

            // With no root ids at all, the list shows only the pending items.
            getItems().addAll(pending);
        }

        notifyDataSetChanged();

        // Closes the refresh state even though no request was made.
        finishRefresh();
    }

    @Override
    public void refresh() {

        usingLocalCache = false;
        super.refresh();
    }

    @Override
    public void reload() {

        boolean hasNetwork = NetworkUtils.hasConnectedNetwork(CraftApplication.requireInstance());

        if (hasNetwork == false) {

            loadLocalItems();

        } else {

            usingLocalCache = false;
            // hasNetwork is true on this branch, so this calls refresh(true).
            refresh(hasNetwork);
        }
    }
}
