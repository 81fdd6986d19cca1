/*
 * Shows collection rows in a grid that starts with one column, and it does no fetching of its own:
 * createRequest returns null, and canLoad and canLoadMore are false. firstLoad stays true until
 * onResume, replaceItems or a failure-driven loadItems clears it. While it is true, a footer is
 * reported and onItemsLoaded appends a "last viewed" header item. detachLoadMoreListener rebuilds
 * the layout with the column count from resources and reattaches the adapter at the first fully
 * visible row. Rows typed 6 bind as headers. CollectionHolderFactory holders get the row together
 * with the click and long-click listeners.
 */
package com.garralix.android.views.lists;

import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.views.DividerItemDecoration;
import com.garralix.android.views.GridLayoutManagerWrapper;
import com.garralix.android.views.GridSpacingItemDecoration;
import com.garralix.android.views.holders.CollectionHolderFactory;
import com.garralix.android.views.holders.MyCraftsHeaderViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionGridAdapter extends CollectionAdapter {

    private GridLayoutManager gridLayoutManager;
    private GridSpacingItemDecoration spacingDecoration;
    private int columnCount;
    private List<JSONObject> pendingItems = new ArrayList<>();

    public CollectionGridAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout) {

        super(recyclerView, swipeRefreshLayout, false);
    }

    @Override
    protected void setupRecyclerView() {

        // The footer divider decoration is registered and attached with its dividers hidden before
        // the parent setup runs.
        footerDecoration = new DividerItemDecoration(getContext2(),
                CollectionHolderFactory.class,
                ResourceUtils.getDrawable(R.drawable.list_divider_medium),
                ResourceUtils.getDimensionPixelSize(R.dimen.divider_height_medium));

        setFooterDecoration(footerDecoration);
        footerDecoration.hideDividers();
        getRecyclerView().addItemDecoration(footerDecoration);

        // Setup starts with a single column. detachLoadMoreListener later switches to the count
        // from resources.
        this.columnCount = 1;

        // The layout manager and the spacing decoration are built before the super call, so
        // createLayoutManager and createDecoration return non-null fields if the parent setup asks
        // for them.
        gridLayoutManager = new GridLayoutManagerWrapper(getContext2(), columnCount);
        spacingDecoration = new GridSpacingItemDecoration(getContext2(), 0,
                ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset), columnCount, false);

        super.setupRecyclerView();
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {

        return gridLayoutManager;
    }

    @Override
    public RecyclerView.ItemDecoration createDecoration() {

        return spacingDecoration;
    }

    @Override
    public int getItemLayout() {

        return R.layout.list_item_collection_row;
    }

    @Override
    public int getStatus() {
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // 6: header
        if (viewType == 6) {

            return MyCraftsHeaderViewHolder.create(parent);
        }

        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Positions typed 6 hold a header JSON. Only its "title" is read, and it is shown through
        // MyCraftsHeaderViewHolder.
        if (getItemViewType(position) == 6) {

            JSONObject headerJson = (JSONObject) getItems().get(position);
            ((MyCraftsHeaderViewHolder)holder).setTitle(headerJson.optString("title"), 0);

        } else if (holder instanceof CollectionHolderFactory) {

            ((CollectionHolderFactory)holder).bind(items.get(position), position, itemClickListener, longClickListener);

        } else {

            // Holders of any other kind fall back to the parent's binding.
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public boolean canLoadMore() {
        return false;
    }

    @Override
    public ApiCall createRequest(){
        return null;
    }

    /**
     * Marks the first load. It drives hasFooter, the header added in onItemsLoaded, and whether
     * loadItems acts at all.
     */
    boolean firstLoad = true;

    @Override
    public boolean hasFooter() {
        return firstLoad;
    }

    @Override
    public boolean hasPlaceholder() {
        return false;
    }

    @Override
    public boolean canLoad() {
        return false;
    }

    @Override
    public void refresh(boolean refreshing) {
        // Refresh requests are ignored. Rows arrive through onItemsLoaded or replaceItems.
        return;
    }

    @Override
    public void onResume() {

        super.onResume();

        // After the first resume, no header is appended and no footer is reported.
        if (firstLoad) {
            firstLoad = false;
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();

        getItems().addAll(pendingItems);
    }

    @Override
    public void onItemsLoaded(JSONArray data, boolean clear) {

        super.onItemsLoaded(data, clear);

        // The header is appended after the loaded rows, and only when some rows arrived. For
        // example, 3 loaded rows put the header at index 3.
        if (firstLoad && data.length() > 0) {
            getItems().add(createHeader(LocalizedStrings.getString(R.string.last_viewed_items)));
        }
    }

    private JSONObject createHeader(String title) {

        JSONObject json = null;

        try {

            json = new JSONObject();
            json.put("type", "header");
            json.put("title", title);

        } catch (Exception ex) {

            // If building the header fails, the error is logged and null is returned.
            ErrorLogger.log(ex);
        }

        return json;
    }

    @Override
    public void detachLoadMoreListener() {

        // The first fully visible position is taken before the span count changes, so the list can
        // scroll back to it after the adapter is reattached.
        int firstPosition = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
        cachedWidth = -1;
        columnCount = ResourceUtils.getInteger(R.integer.collections_columns);
        // The span-size lookup is rebuilt for the new column count.
        gridLayoutManager.setSpanCount(columnCount);
        gridLayoutManager.setSpanSizeLookup(createSpanSizeLookup(gridLayoutManager));
        // The spacing decoration is built with a fixed column count, so it is swapped for a new
        // one instead of being changed in place.
        getRecyclerView().removeItemDecoration(spacingDecoration);
        spacingDecoration = new GridSpacingItemDecoration(getContext2(), 0,
                ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset), columnCount, false);
        getRecyclerView().addItemDecoration(spacingDecoration);
        // Setting the same adapter again makes the RecyclerView drop its current views and rebind
        // them under the new grid.
        getRecyclerView().setAdapter(this);
        getRecyclerView().scrollToPosition(firstPosition);
    }

    @Override
    public void setItems(List<JSONObject> data) {
        super.setItems(data);
    }


    @Override
    protected void onFailure(Failure failure) {

        super.onFailure(failure);
        // After the parent handles a failure, loadItems clears the error on the first load so the
        // list is not left in its failed state.
        loadItems();
    }

    private void loadItems() {

        // This only acts once. Later failures keep whatever state the parent set.
        if (firstLoad) {

            hasError = false;
            hasMore = false;

            getItems().addAll(pendingItems);
            notifyDataSetChanged();

            firstLoad = false;
        }
    }

    public void replaceItems(List<JSONObject> data) {

        // Replaces every row, clears the error and more-pages flags, and ends the first load, so
        // no header gets appended after this.
        getItems().clear();

        hasError = false;
        hasMore = false;
        getItems().addAll(data);
        notifyDataSetChanged();

        firstLoad = false;
    }
}
