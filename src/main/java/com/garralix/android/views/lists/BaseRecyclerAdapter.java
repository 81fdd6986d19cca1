/*
 * Keeps a list of JSONObject rows for a RecyclerView and wires the view to it: adapter, layout
 * manager with an endless-scroll listener, item decoration and an optional pull-to-refresh. The
 * constructor assigns the view fields, runs setupRecyclerView, and only then may call refresh, so
 * the scroll listener already exists when refresh resets it. Every load goes through startLoad,
 * which disables pull-to-refresh, tells the ListStateListener, and submits a numbered LoadRequest
 * to an executor whose run calls the onLoadRequest hook. Results come back through onItemsLoaded
 * or onFailure. The hasError and hasMore flags decide the row count and view types, and
 * requestCounter/latestRequest let a request tell that a newer one was issued.
 */
package com.garralix.android.views.lists;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.AsyncLayoutInflater;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.DividerItemDecoration;
import com.garralix.android.views.EndlessGridScrollListener;
import com.garralix.android.views.EndlessLinearScrollListener;
import com.garralix.android.views.EndlessScrollListener;
import com.garralix.android.views.LinearLayoutManagerWrapper;
import com.garralix.android.views.Resettable;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.LoadingViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter over a list of JSONObject rows. While hasMore is set it adds one footer row after the
 * items. When hasError is set it shows a single empty-state row instead of any items. Subclasses
 * supply the item holders through createItemViewHolder and the loading through onLoadRequest.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Computed once in the constructor from the RecyclerView's context and read back through
     * isTabletLayout.
     */
    protected final boolean isTablet;

    /**
     * getItemCount and binding read this list directly, so any change to it must be followed by a
     * notify call before the view next lays out.
     */
    protected List<JSONObject> items = new ArrayList<>();
    protected OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder holder);
    }

    public interface ListStateListener {
        void onLoadStart();
        void onLoadFailure(Failure failure);
        void onEmptyChanged(boolean empty);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(JSONObject item, int position, RecyclerView.ViewHolder holder);
    }

    /**
     * Delegates with stable ids turned off.
     */
    public BaseRecyclerAdapter(RecyclerView rv, SwipeRefreshLayout sf, boolean load) {
        this (rv, sf, load, false);
    }

    /**
     * Loads immediately and turns stable ids off.
     */
    public BaseRecyclerAdapter(RecyclerView rv, SwipeRefreshLayout sf) {
        this (rv, sf, true);
    }

    /**
     * Java runs an overridden setupRecyclerView before the subclass's own field initializers. A
     * subclass that needs state during setup must build it inside its override, as
     * TopQueriesAdapter does with configureLayout.
     */
    public BaseRecyclerAdapter(RecyclerView rv, SwipeRefreshLayout sf, boolean load, boolean hasStableIds) {
        isTablet = DeviceUtils.isTablet(rv.getContext());

        setHasStableIds(hasStableIds);
        swipeRefresh = sf;
        recyclerView = rv;
        // With no animator, inserts, removals and changes are applied to the view without
        // animation.
        recyclerView.setItemAnimator(null);
        // Runs after both view fields are assigned, because setup reads recyclerView and
        // swipeRefresh.
        setupRecyclerView();
        if (load) {
            // Runs after setup so that refresh can reset the endless-scroll listener that
            // attachLayoutManager created.
            refresh();
        }
    }

    /**
     * The base getStatus returns 1, so this is false unless a subclass overrides getStatus to
     * return 4.
     */
    public boolean isLoadingStateFour() {
        return getStatus() == 4;
    }

    /**
     * The order is adapter, then layout manager with its scroll listener, then decoration, then
     * the refresh callback. A pull on the SwipeRefreshLayout ends in reload, which calls refresh.
     */
    protected void setupRecyclerView() {
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(this);

        RecyclerView.LayoutManager layoutManager = createLayoutManager();
        attachLayoutManager(layoutManager);

        setupDecoration();

        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reload();
                }
            });
        }
    }

    /**
     * createDecoration can be called up to three times here, and only the object from the last
     * call is kept and added. A divider decoration is stored as footerDecoration and starts with
     * its dividers hidden until updateFooter shows them.
     */
    protected void setupDecoration() {
        if (createDecoration() != null) {
            if (createDecoration() instanceof DividerItemDecoration) {
                footerDecoration = (DividerItemDecoration) createDecoration();
                recyclerView.addItemDecoration(footerDecoration);
                footerDecoration.hideDividers();
            } else {
                RecyclerView.ItemDecoration decoration = createDecoration();
                recyclerView.addItemDecoration(decoration);
            }
        }
    }

    /**
     * Built on the first call to getCollectionsRow and then reused, so every caller gets the same
     * object.
     */
    JSONObject collectionsRowJson;
    /**
     * Returns a row whose "type" is "collectionsRow". If building it throws, the error is logged
     * and null is returned, and the next call tries again.
     */
    public JSONObject getCollectionsRow() {
        if (collectionsRowJson == null) {
            try {
                collectionsRowJson = new JSONObject()
                        .put("type", "collectionsRow");
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
        return collectionsRowJson;
    }

    public void setListener(ListStateListener listener) {
        stateListener = listener;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * startLoad submits every LoadRequest here, so a subclass that overrides this changes where
     * onLoadRequest runs.
     */
    public ExecutorService getExecutorService() {
        return CraftApplication.singleExecutor;
    }

    /**
     * The refresh control is disabled while a load runs, so a pull cannot start a second load, and
     * finishRefresh turns it back on. The spinner is shown through post, so it is queued on the
     * view rather than set at once.
     */
    protected void startLoad(boolean showIndicator, final boolean append) {
        if (swipeRefresh != null) {
            swipeRefresh.setEnabled(false);
            if (showIndicator) {
                swipeRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(true);
                    }
                });
            }
        }

        if (stateListener != null) {
            stateListener.onLoadStart();
        }

        // isRequestInFlight reports this flag.
        loadInFlight = true;
        ExecutorService executor = getExecutorService();
        // The counter is incremented before the request is built, so the first id is 1. After two
        // calls requestCounter is 2, and request 1 then finds 1 < 2 in isCancelled.
        executor.submit(new LoadRequest(append, ++requestCounter));
    }

    protected void onFailure(Failure failure) {
        // Set before notifyDataSetChanged so that the recount shows the single empty row:
        // getItemCount returns 1 no matter how many items are held.
        hasError = true;
        updateFooter();
        notifyDataSetChanged();
        if (footerDecoration != null) {
            footerDecoration.hideDividers();
        }
        if (stateListener != null) {
            stateListener.onLoadFailure(failure);
        }
        // Clears the spinner and enables pull-to-refresh again, so the user can retry after a
        // failure.
        finishRefresh();
    }

    /**
     * True only when a SwipeRefreshLayout exists and its spinner is showing.
     */
    public boolean isRefreshing() {
        if (swipeRefresh != null) {
            boolean isRefreshing = swipeRefresh.isRefreshing();
            if (isRefreshing) {
                return isRefreshing;
            }
        }
        return false;
    }

    public void finishRefresh() {
        if (swipeRefresh != null) {
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });
            // Re-enabling happens at once, while clearing the spinner is queued through post and
            // so happens later.
            swipeRefresh.setEnabled(true);
        }
    }

    /**
     * Empty hook. The three-argument form forwards here and drops its JSONObject.
     */
    public void onItemsLoaded(JSONArray data, final boolean append) {

    }

    public void onItemsLoaded(JSONArray data, boolean append, JSONObject json) {
        onItemsLoaded(data, append);
    }

    public List<JSONObject> getItems() {
        return items;
    }

    /**
     * Stores the given list itself, not a copy, and does not notify the view.
     */
    public void setItems(List<JSONObject> items) {
        this.items = items;
    }

    /**
     * Null-safe: false both for a null list and for an empty one.
     */
    public boolean hasItemsList() {
        return items != null && items.size() > 0;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * For example, hasError gives 1 row however many items there are. With 10 items, hasMore adds
     * a footer for 11 rows; without hasMore there are 10 rows.
     */
    @Override
    public int getItemCount() {
        boolean showEmpty = hasError;
        if (!showEmpty) {
            boolean paginate = hasMore;
            if (paginate) {
                return items.size() + 1;
            } else {
                return items.size();
            }
        }

        return (showEmpty ? 1 : 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == FOOTER_TYPE) {
            // The footer only exists while hasMore is set and hasError is not, so here the loader
            // is shown.
            boolean hasLoader = (!hasError && items.isEmpty() || hasMore);
            ((LoadingViewHolder) holder).setLoading(hasLoader);
        } else if (getItemViewType(position) == EMPTY_TYPE) {
            ((EmptyViewHolder) holder).bind(getEmptyTextRes());
        } else if (holder instanceof BaseItemViewHolder) {
            // Any exception from the lookup or from bind is dropped, which leaves that row with
            // whatever it showed before. Holders that are not BaseItemViewHolder are not bound.
            try {
                JSONObject item = items.get(position);
                ((BaseItemViewHolder) holder).bind(item, position, itemClickListener);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types 0 and 1 are reserved for the empty and footer rows; every other type goes to
        // createItemViewHolder.
        if (viewType == EMPTY_TYPE) {
            return EmptyViewHolder.create(parent);
        } else if (viewType == FOOTER_TYPE) {
            // The footer holder gets getItemIdBase, which is 0 unless a subclass overrides it.
            return LoadingViewHolder.create(parent, getItemIdBase());
        } else {
            return createItemViewHolder(parent, viewType);
        }
    }

    /**
     * hasError makes every position the empty row. Otherwise, with hasMore, the last position is
     * the footer: with 10 items the count is 11, and position 10 equals 11 - 1, so it gets
     * FOOTER_TYPE.
     */
    @Override
    public int getItemViewType(int position) {
        if (hasError) {
            return EMPTY_TYPE;
        } else {
            int footer = hasMore ? FOOTER_TYPE : 0;
            boolean needLoader = footer != 0;
            if (needLoader) {
                if (position == getItemCount() - footer) {
                    return footer;
                } else {
                    // getRowType must not return 0 or 1, or the row is built as the empty row or
                    // the footer.
                    return getRowType(position);
                }
            }
            return getRowType(position);
        }
    }

    public void refresh() {
        refresh(false);
    }

    /**
     * The scroll listener is reset first, so its own tracking starts over before the new load.
     * This passes append as true, while a load-more passes false.
     */
    public void refresh(boolean showIndicator) {
        if (loadMoreListener != null) {
            loadMoreListener.reset();
        }
        startLoad(showIndicator, true);
    }

    /**
     * Does nothing without a footerDecoration. Dividers and hasItems are on only when the list has
     * items and shouldShowFooter agrees.
     */
    public void updateFooter() {
        if (footerDecoration != null) {
            boolean HAS_ITEMS = hasItemsList();
            if (HAS_ITEMS && shouldShowFooter()) {
                footerDecoration.showDividers();
                hasItems = HAS_ITEMS;
            } else {
                footerDecoration.hideDividers();
                hasItems = false;
            }
        }
    }

    public Context getContext2() {
        return recyclerView.getContext();
    }

    /**
     * GridLayoutManager extends LinearLayoutManager, so the grid test must come before the linear
     * one. Any other manager gets no endless listener, and loadMoreListener stays as it was.
     */
    protected void attachLayoutManager(RecyclerView.LayoutManager layoutManager) {
        RecyclerView.OnScrollListener endlessScroll = null;
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager casted = (StaggeredGridLayoutManager) layoutManager;
            endlessScroll = new EndlessScrollListener(casted) {
                @Override
                public void onLoadMore() {
                    loadMoreIfNeeded();
                }
            };
        } else if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager casted = (GridLayoutManager) layoutManager;
            endlessScroll = new EndlessGridScrollListener(casted) {
                @Override
                public void onLoadMore() {
                    loadMoreIfNeeded();
                }
            };
            // Only grid layouts get the span lookup, which lets full-width row types cover every
            // column.
            casted.setSpanSizeLookup(createSpanSizeLookup(casted));
        } else if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager casted = (LinearLayoutManager) layoutManager;
            endlessScroll = new EndlessLinearScrollListener(casted) {
                @Override
                public void onLoadMore() {
                    loadMoreIfNeeded();
                }
            };
        }
        if (endlessScroll != null) {
            // Each of the three listener classes must implement Resettable, or this cast throws
            // ClassCastException.
            loadMoreListener = (Resettable) endlessScroll;
            recyclerView.addOnScrollListener(endlessScroll);
        }
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * When canLoadMore is false, any pending request is cleared. Otherwise the next page starts
     * only if there are items, hasMore is set and loadingMore is not. If not, pendingLoadMore
     * records that a load-more was asked for.
     */
    protected void loadMoreIfNeeded() {
        boolean paginate = canLoadMore();
        if (!paginate) {
            pendingLoadMore = paginate;
            return;
        }

        if (items.size() > 0 && hasMore && !loadingMore) {
            pendingLoadMore = false;
            startLoad(false, false);
        } else {
            pendingLoadMore = paginate;
        }
    }

    public RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManagerWrapper(getContext2());
    }

    public RecyclerView.ItemDecoration createDecoration() {
        return new DividerItemDecoration(getRecyclerView().getContext());
    }

    /**
     * The text resource shown in the empty row. Returning 0 makes EmptyViewHolder show blank text.
     */
    public int getEmptyTextRes() {
        return R.string.no_results_found;
    }

    public void reload() {
        refresh();
    }

    /**
     * Neither setter notifies the view, but both change getItemCount and getItemViewType, so
     * callers must notify afterwards.
     */
    public void setHasError(boolean b) {
        hasError = b;
    }

    public void setHasMore(boolean more) {
        hasMore = more;
    }

    /**
     * The lookup calls getItemViewType for each position, so it follows the current hasError and
     * hasMore. With 3 columns the footer spans 3 cells and an ordinary type-2 row takes 1.
     */
    public GridLayoutManager.SpanSizeLookup createSpanSizeLookup(final GridLayoutManager layoutManager) {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The listed types span layoutManager.getSpanCount(); every other type takes one cell.
                final int type = getItemViewType(position);
                if (type == EMPTY_TYPE || type == FOOTER_TYPE
                    || type == LINE_ITEM_TYPE
                        || type == CATALOG_ROW_TYPE
                        || type == LINE_ITEM_MENU_TYPE
                        || type == MENU_MENU_TYPE
                        || type == MEATBALL_ITEM_TYPE
                        || type == FEATURED_COLLECTION
                        || type == RECENT_COLLECTIONS_ROW
                        || type == CATEGORIES_ROW
                        || type == COLLECTIONS) {
                    return layoutManager.getSpanCount();
                }
                return 1;
            }
        };
    }

    /**
     * Returns the hasError flag unchanged.
     */
    public boolean isLoadingFirstPage() {
        return hasError;
    }

    public ArrayList<JSONObject> toJsonList(JSONArray data) {
        return JsonResponseUtils.toJsonObjectList(data);
    }

    public int getSpanCount() {
        return 1;
    }

    public void setFooterDecoration(DividerItemDecoration footerDecoration) {
        this.footerDecoration = footerDecoration;
    }

    // Protected and public fields
    protected SwipeRefreshLayout swipeRefresh;
    protected RecyclerView recyclerView;
    /**
     * Bound to the main looper. cancelPendingCallbacks removes everything queued on it.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    // Static fields
    private static final int EMPTY_TYPE = 0;
    /**
     * Types 0 (empty) and 1 (footer) are handled by this class. The types listed in
     * createSpanSizeLookup fill a whole grid row.
     */
    public static final int FOOTER_TYPE = 1;
    public static final int LINE_ITEM_TYPE = 6;
    public static final int CATALOG_ROW_TYPE = 8;
    public static final int LINE_ITEM_MENU_TYPE = 11;
    public static final int MENU_MENU_TYPE = 21;
    public static final int MEATBALL_ITEM_TYPE = 990;
    public static final int FEATURED_COLLECTION = 15;
    public static final int RECENT_COLLECTIONS_ROW = 16;
    public static final int CATEGORIES_ROW = 24;
    public static final int COLLECTIONS = 25;

    // Protected or static fields
    protected boolean hasError = false;

    /**
     * Starts true, so before the first result an adapter with no items has one row, the footer
     * showing its loader.
     */
    protected boolean hasMore = true; // true
    protected OnItemLongClickListener longClickListener;

    /**
     * requestCounter is the id of the newest request issued. latestRequest is the id of the last
     * request whose isCancelled check passed.
     */
    protected int latestRequest = 0;
    protected int requestCounter = 0;
    protected DividerItemDecoration footerDecoration;

    /**
     * While set, loadMoreIfNeeded does not start another page.
     */
    protected boolean loadingMore = false;
    /**
     * Set when a load-more was asked for but could not start.
     */
    protected boolean pendingLoadMore = false;
    protected boolean loadInFlight = false;

    /**
     * Reset by refresh and removed from the view by detachLoadMoreListener.
     */
    protected Resettable loadMoreListener;
    protected ListStateListener stateListener;
    boolean hasItems = false;

    /**
     * Called for every view type other than 0 and 1.
     */
    public abstract BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    private static class EmptyViewHolder extends RecyclerView.ViewHolder {

        private TextView textView;

        public static EmptyViewHolder create(ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View itemView = inflater.inflate(R.layout.list_item_empty, parent, false);
            final EmptyViewHolder holder = new EmptyViewHolder(itemView);
            return holder;
        }

        public EmptyViewHolder(View itemView) {
            super(itemView);
            this.textView = (TextView) itemView.findViewById(R.id.text_view);
        }

        public void bind(int emptyTextRes) {
            // Resource id 0 is not a valid resource for setText(int), so blank text is set
            // instead.
            if (emptyTextRes == 0) {
                this.textView.setText("");
            } else {
                this.textView.setText(emptyTextRes);
            }
        }
    }


    /**
     * The id is the position itself, so with stable ids on, an id follows the slot and not the
     * row. After removing item 0, the row that was at 1 reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Default type for every item row. It is full width in a grid only when it matches one of the
     * listed types.
     */
    public int getRowType(int position) {
        return 2;
    }

    public boolean canLoadMore() {
        return true;
    }

    /**
     * Runs from LoadRequest.run on the getExecutorService executor. A subclass can call
     * request.isCancelled() to drop results that a newer request has replaced.
     */
    public void onLoadRequest(LoadRequest request) {

    }

    public int getStatus() {
        return 1;
    }

    public void onItemInserted(JSONObject item, int position) {
    }

    public void onItemChanged(JSONObject item) {
    }

    public void onPageLoaded(JSONArray array) {
    }

    public String getTitle() {
        return "";
    }

    public boolean isPagingEnabled() {
        return true;
    }

    public void onAttach() {
    }

    protected long getItemIdBase() {
        return 0;
    }

    public boolean isOptionEnabled() {
        return false;
    }

    public boolean isSelectable() {
        return false;
    }

    /**
     * Read by updateFooter together with hasItemsList.
     */
    public boolean shouldShowFooter() {
        return true;
    }

    public boolean hasFooter() {
        return false;
    }

    public void onDetach() {
    }

    public boolean hasHeader() {
        return true;
    }

    public void onResume() {
    }

    public SwipeRefreshLayout getSwipeRefresh() {
        return swipeRefresh;
    }

    /**
     * Turns pull-to-refresh on or off; does nothing without a SwipeRefreshLayout.
     */
    public void setSwipeEnabled(boolean enabled) {
        if (swipeRefresh != null) {
            swipeRefresh.setEnabled(enabled);
        }
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * Only removes the listener from the view. The field stays set, so refresh still resets it.
     */
    public void detachLoadMoreListener() {
        if (loadMoreListener != null) {
            if (loadMoreListener instanceof RecyclerView.OnScrollListener) {
                recyclerView.removeOnScrollListener((RecyclerView.OnScrollListener) loadMoreListener);
            }
        }
    }

    /**
     * Removes only the first match and announces that single removal to the view.
     */
    public boolean removeItemByField(String pType, String pField, Object pValue) {
        int index = indexOfItem(pType, pField, pValue);
        if (index != -1) {
            getItems().remove(index);
            notifyItemRemoved(index);
            return true;
        }
        return false;
    }

    /**
     * Returns -1 for a null value, an empty field or type, or an empty adapter list. A match needs
     * the row's "type" to equal pType and the field value to equal pValue.
     */
    public int findItemIndex(List<JSONObject> temps, String pType, String pField, Object pValue) {
        if (pValue == null) {
            return -1;
        }
        boolean isEmptyField = TextUtils.isEmpty(pField);
        if (isEmptyField || TextUtils.isEmpty(pType) || getItems() == null || (getItems() != null && getItems().size() <= 0)) {
            return -1;
        }
        int index = -1;
        Object temp;
        int size = getItems().size();
        // Iterates a snapshot of temps, so changes to temps during the scan do not affect it.
        List<JSONObject> copy = new ArrayList<>(temps);
        JSONObject o;
        // The loop bound is the size of getItems(). Through indexOfItem that is the same list as
        // temps.
        for (int i = 0; i < size; i++) {
            o = copy.get(i);
            // The field is read as pValue's own type so that equals compares like with like. A
            // stored int 42 read by optLong gives 42L and matches pValue 42L, where opt would give
            // Integer 42 and not match. A missing field reads as -1, so a pValue of -1L matches
            // rows that lack the field.
            if (pValue instanceof Long) {
                temp = o.optLong(pField, -1);
            } else if (pValue instanceof Integer) {
                temp = o.optInt(pField, -1);
            } else if (pValue instanceof Double) {
                temp = o.optDouble(pField, -1);
            } else if (pValue instanceof String) {
                temp = o.optString(pField, null);
            } else {
                temp = o.opt(pField);
            }
            if (pType.equals(o.optString("type"))) {
                if (pValue.equals(temp)) {
                    index = i;
                    break;
                }
            }
        }
        return index;

    }

    public int indexOfItem(String pType, String pField, Object pValue) {
        return findItemIndex(getItems(), pType, pField, pValue);
    }

    public void cancelPendingCallbacks() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    public boolean isRequestInFlight() {
        return loadInFlight;
    }

    /**
     * Calls clear on the stored list itself, so that list must be mutable.
     */
    public void clearItems() {
        getItems().clear();
        notifyDataSetChanged();
    }

    public interface DataListener {
        void onDataLoaded(JSONObject json);
    }

    DataListener dataListener;
    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    /**
     * A null bundle leaves everything unchanged. Missing boolean keys read as false, so hasMore
     * becomes false.
     */
    public void restoreState(Bundle instance) {
        // Restore data and metadata
        if (instance != null) {
            hasMore = instance.getBoolean("adapterHasMore");
            hasError = instance.getBoolean("adapterShouldShowEmptyView");

            // With the error flag restored, saved rows are skipped and the list shows the single
            // empty row. An empty saved array also leaves the current items in place.
            if (!hasError) {
                String dataStr = instance.getString("adapterData", null);
                if (dataStr != null && !TextUtils.isEmpty(dataStr)) {
                    try {
                        JSONArray data = new JSONArray(dataStr);
                        if (data.length() > 0) {
                            setItems(JsonResponseUtils.toJsonObjectList(data));
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                        // JSON error
                    }
                }
            }

            // Restore list position
            Parcelable state = instance.getParcelable("adapterLayout");
            // Needs the layout manager that setupRecyclerView attached.
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            layoutManager.onRestoreInstanceState(state);

            // One full refresh at the end covers the restored flags, items and position together.
            notifyDataSetChanged();
        }
    }

    /**
     * An inner class, so isCancelled reads the adapter's current requestCounter, not a copy taken
     * when the request was made.
     */
    public class LoadRequest implements Runnable {
        boolean append;
        int requestId;

        public LoadRequest(boolean append, int id) {
            this.append = append;
            this.requestId = id;
        }

        /**
         * This has a side effect: a request that passes records itself as the latest. For example,
         * if requests 3 and 4 are issued, 3 reports cancelled whichever of them checks first.
         */
        public boolean isCancelled() {
            if (requestId < requestCounter) {
                return true;
            }
            latestRequest = requestId;
            return false;
        }

        @Override
        public void run() {
            // Hands itself to the hook, so the subclass sees append and can check isCancelled.
            onLoadRequest(this);
        }
    }

    AsyncLayoutInflater helper;

    /**
     * Created on first use with the RecyclerView's context and reused after that.
     */
    public AsyncLayoutInflater getHelper() {
        if (helper == null) {
            helper = new AsyncLayoutInflater(getContext2());
        }
        return helper;
    }

    /**
     * Adds without notifying the view. With number 5, a list of 4 takes the object and the next
     * call returns false.
     */
    public boolean addItemIfRoom(int number, JSONObject object) {
        if (getItems() != null && getItems().size() < number) {
            getItems().add(object);
            return true;
        }
        return false;
    }

    public boolean isTabletLayout() {
        return isTablet;
    }

    public static void enableDeleteOnLongClick(final Context context, final BaseRecyclerAdapter adapter) {
        enableDeleteOnLongClick(context, adapter, null);
    }

    /**
     * Installs a long-click listener that asks for confirmation only when the row's author check
     * passes or the session is an admin. For anyone else the long click does nothing.
     */
    public static void enableDeleteOnLongClick(final Context context, final BaseRecyclerAdapter adapter, final Runnable onDeleted) {
        adapter.setOnItemLongClickListener(new BaseRecyclerAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(final JSONObject item, int position, RecyclerView.ViewHolder holder) {
                if (CraftItemUtils2.isAuthor(item) || SessionManager.getInstance().isAdmin()) {
                    DialogUtils.showConfirmDialogRes(context, R.string.are_you_sure_you_want_to_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteItemConfirmed(adapter, item, onDeleted, context, dialog, which);
                        }
                    });
                }
            }

            private void deleteItemConfirmed(BaseRecyclerAdapter adapter, final JSONObject item, Runnable runnable, Context context, DialogInterface dialog, int which) {
                // The row is removed from the local list and redrawn before deleteItem is called,
                // so it disappears without waiting for that call.
                adapter.getItems().remove(item);
                adapter.notifyDataSetChanged();
                if (runnable != null) {
                    runnable.run();
                }
                CraftItemUtils2.deleteItem(context, item, null);
            }
        });
    }

}
