/*
 * Lists the user's drafts from CacheManager, filtered by CacheManager.DEFAULT_FILTER, in pages of
 * 20, each drawn as a white collection card tagged my_drafts. reload first starts a server refresh
 * of the user's craft items and then runs the base reload.
 */
package com.garralix.android.views.lists;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.cache.CacheManager;
import com.garralix.android.util.cache.JsonIndexCache;
import com.garralix.android.util.cache.JsonStore;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.CollectionHolderFactory;

import org.json.JSONObject;

public class MyDraftsAdapter extends LocalListAdapter {

    public MyDraftsAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefresh) {
        super(recyclerView, swipeRefresh, true);
    }

    /**
     * Only type 2 gets a holder; any other type returns null from here.
     */
    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 2) {
            CollectionHolderFactory item = CollectionHolderFactory.create(parent, getHelper(), "my_drafts");
            item.itemView.setBackgroundResource(R.color.white);
            return item;
        }
        return null;
    }

    /**
     * An exception while binding a card, such as a position outside items, is caught and dropped
     * with nothing logged. Other holders go to the base class.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof CollectionHolderFactory) {
            try {
                JSONObject item = items.get(position);
                ((CollectionHolderFactory) holder).bind(item, position, itemClickListener, longClickListener);
            } catch (Exception e) {}
        } else
            super.onBindViewHolder(holder, position);
    }

    /**
     * The craft-item refresh is started before the base reload runs.
     */
    @Override
    public void reload() {
        ApiService.startRefreshUserCraftItems(getContext2());

        super.reload();
    }

    @Override
    public JsonStore getStore() {
        return CacheManager.getInstance();
    }

    @Override
    protected JsonIndexCache.IndexFilter getQuery() {
        return CacheManager.DEFAULT_FILTER;
    }

    @Override
    public int getPageSize() {
        return 20;
    }
}
