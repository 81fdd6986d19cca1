/*
 * Builds the explore feed from top-query results by turning a flat list of JSON items into rows of
 * three kinds: a header (18), two-item group rows (16) and single full-width cards (15). Each row
 * is tagged with "_viewType", which getRowType reads back. Items come from a list the application
 * already holds at construction, or from the request's JSON array through toJsonList. Both paths
 * run every item through addItem, which shares state in pendingGroup, currentViewType and
 * exploreItems, and then through onItemLoaded, which flushes a leftover single item and saves the
 * rows in the background. When a load fails and nothing is shown, it falls back to a static
 * in-memory copy or the saved snapshot; in onboarding mode addItem adds nothing and every row uses
 * a card holder.
 */
package com.garralix.android.views.lists;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.AppStateCache;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.views.GridLayoutManagerWrapper;
import com.garralix.android.views.GridSpacingItemDecoration;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.ExploreCardViewHolder;
import com.garralix.android.views.holders.ExploreHeaderHolder;
import com.garralix.android.views.holders.ExploreTwoColumnViewHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExploreAdapter extends RemoteListAdapter {
    /**
     * Static, so it is shared by every instance. It is filled from the saved snapshot the first
     * time a failure finds it empty, and later failures reuse it without reading the snapshot
     * again.
     */
    static final List<JSONObject> cache = new ArrayList();
    int columnWidth;
    int columns;
    int contentWidth;
    com.garralix.android.views.GridSpacingItemDecoration adapter;
    GridLayoutManagerWrapper layoutManager;
    AppStateCache stateCache;
    /**
     * A group row holding one item while it waits for its second; null when no group is open.
     */
    JSONObject pendingGroup = null;
    int insetSpacing;
    /**
     * Rows being built for the current load; toJsonList and loadInitialItems each replace it with
     * a new list.
     */
    ArrayList<JSONObject> exploreItems;
    LocaleInfo i18n;
    String source;
    final boolean isOnboarding;
    ExploreCardViewHolder.ItemClickListener listener;
    int screenWidth;
    int groupCount = 0;
    /**
     * 15 right after a full-width card placed at a multiple of ten, which makes the next item
     * full-width as well; 16 otherwise.
     */
    int currentViewType = 16;
    boolean wantGrid;

    public ExploreAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefresh, int columns, boolean wantGrid, String source, ExploreCardViewHolder.ItemClickListener listener) {
        super(recyclerView, swipeRefresh, false);
        this.listener = listener;
        // Onboarding mode is chosen only by this exact source string.
        this.isOnboarding = "onboardingconsistent".equals(source);
        this.source = source;
        this.i18n = LocaleInfo.getDefault();
        this.stateCache = AppStateCache.indexFile();
        this.columns = columns;
        this.wantGrid = wantGrid;
        // Runs last, so listener, locale, state cache and columns are already set when the first
        // items are laid out.
        loadInitialItems();
    }

    public void loadInitialItems() {
        List<JSONObject> request = CraftApplication.requireInstance().getJsonObjects();
        // When the application already holds items, the feed is laid out from them and marked
        // complete, with no flag for more pages.
        if (request != null && request.size() > 0) {
            this.hasError = false;
            this.hasMore = false;
            this.exploreItems = new ArrayList<>();
            Iterator<JSONObject> it = request.iterator();
            int i = 0;
            while (it.hasNext()) {
                // The position in the preloaded list is the layout index, so the first object
                // always becomes the header row.
                addItem(it.next(), i, false);
                i++;
            }
            setItems(this.exploreItems);
            // Called after setItems because it appends any leftover single item to exploreItems and
            // saves the snapshot.
            onItemLoaded(new JSONObject());
            notifyDataSetChanged();
        }
    }

    @Override
    protected void setupRecyclerView() {
        int pad = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
        this.insetSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_eights);
        this.screenWidth = DeviceUtils.getContainerMaxWidth();
        // Column width is the container width minus the half inset on both sides.
        this.columnWidth = (this.screenWidth - (pad * 2)) / 1;
        this.contentWidth = this.screenWidth;
        // A grid with one span, so every row, group rows included, takes the full width.
        this.layoutManager = new GridLayoutManagerWrapper(getContext2(), 1);
        this.adapter = new com.garralix.android.views.GridSpacingItemDecoration(getContext2(), this.insetSpacing, 1, false);
        super.setupRecyclerView();
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        return this.layoutManager;
    }

    @Override
    public RecyclerView.ItemDecoration createDecoration() {
        return this.adapter;
    }

    @Override
    public ApiCall createRequest() {
        // Asks for up to 96 top queries, and paging is disabled, so one response builds the whole
        // feed.
        return Api.getUncached("/api/search/top-queries.json", "size", (Object) 96);
    }

    @Override
    public void refresh() {
        // Resets the grouping state before the base refresh so the next load starts a new layout
        // from index 0 with no half-filled group.
        this.pendingGroup = null;
        this.groupCount = 0;
        setItems(new ArrayList());
        super.refresh();
    }

    @Override
    public int getRowType(int position) {
        // Positions past the item list (rows the base adapter adds) keep the base type; so does
        // every row in onboarding mode.
        if (getItems() == null || position >= getItems().size()) {
            return super.getRowType(position);
        }
        if (this.isOnboarding) {
            return super.getRowType(position);
        }
        // optInt returns 0 when a row has no "_viewType", and createItemViewHolder then treats it
        // as a card.
        return ((JSONObject) getItems().get(position)).optInt("_viewType");
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Onboarding rows are all cards, with image loading set to immediate priority.
        if (this.isOnboarding) {
            ExploreCardViewHolder cardHolder = ExploreCardViewHolder.create(parent, this.i18n, this.contentWidth, this.isOnboarding, this.source);
            cardHolder.setListener(this.listener);
            cardHolder.getImage().setPriorityImmediate(this.isOnboarding);
            return cardHolder;
        } else if (viewType == 18) {
            ExploreHeaderHolder headerHolder = ExploreHeaderHolder.create(parent, this.i18n, this.contentWidth, this.columns, this.source);
            headerHolder.setListener(this.listener);
            return headerHolder;
        } else if (viewType == 16) {
            ExploreTwoColumnViewHolder twoColumnHolder = ExploreTwoColumnViewHolder.createWithOptions(parent, this.i18n, this.contentWidth, true, this.source, this.wantGrid);
            twoColumnHolder.setItemClickListener(this.listener);
            return twoColumnHolder;
        } else {
            ExploreCardViewHolder cardHolder = ExploreCardViewHolder.create(parent, this.i18n, this.contentWidth, true, this.source);
            cardHolder.setListener(this.listener);
            return cardHolder;
        }
    }

    @Override
    public void onItemInserted(JSONObject item, int index) {
        addItem(item, index, true);
    }

    // Lays out the feed: a header first, then two-column pairs with a full-width card every ten items
    public void addItem(JSONObject item, int index, boolean isPagination) {
        if (item != null) {
            if (!this.isOnboarding) {
                try {
                    // Trace: index 0 is the header; 1 and 2 form a group; 3 is a card; 4–5, 6–7
                    // and 8–9 are groups; 10 is a card and sets currentViewType to 15; 11 is
                    // therefore a card too and resets it; 12–19 are groups; 20 and 21 repeat the
                    // pattern of 10 and 11.
                    if (index == 0) {
                        item.put("_viewType", 18);
                        this.exploreItems.add(item);
                        this.groupCount++;
                    } else if (index <= 2) {
                        if (this.pendingGroup == null) {
                            // The first item of a pair opens a group and adds nothing yet; the row
                            // is added only when the second item arrives.
                            this.pendingGroup = buildExploreGroup(item);
                            return;
                        }
                        this.pendingGroup.optJSONArray("items").put(item);
                        this.exploreItems.add(this.pendingGroup);
                        this.pendingGroup = null;
                        this.groupCount++;
                    } else if (index == 3) {
                        item.put("_viewType", 15);
                        this.exploreItems.add(item);
                        this.groupCount++;
                        // Resets the mode so items after index 3 start pairing, unless they land
                        // on a multiple of ten.
                        this.currentViewType = 16;
                    } else if (index > 3) {
                        if (this.currentViewType == 15) {
                            item.put("_viewType", this.currentViewType);
                            // Only the second of two back-to-back full-width cards gets the extra
                            // top spacing.
                            item.put("_topSpacing", this.insetSpacing);
                            this.exploreItems.add(item);
                            this.currentViewType = 16;
                            this.groupCount++;
                        } else if (index % 10 == 0 && this.currentViewType == 16) {
                            this.currentViewType = 15;
                            item.put("_viewType", 15);
                            this.exploreItems.add(item);
                            this.groupCount++;
                        } else if (this.pendingGroup == null) {
                            this.pendingGroup = buildExploreGroup(item);
                        } else {
                            this.pendingGroup.optJSONArray("items").put(item);
                            this.exploreItems.add(this.pendingGroup);
                            this.pendingGroup = null;
                            this.groupCount++;
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    protected JSONObject buildExploreGroup(JSONObject item) {
        JSONObject group = new JSONObject();
        try {
            JSONArray groupItems = new JSONArray();
            group.put("items", groupItems);
            group.put("type", "exploreList");
            // Group rows are tagged 16 on the wrapper object; the items inside keep whatever
            // fields they already had.
            group.put("_viewType", 16);
            groupItems.put(item);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return group;
    }

    @Override
    public void onItemLoaded(JSONObject data) {
        // The base handling runs first; then the leftover group is flushed and the rows are saved.
        super.onItemLoaded(data);
        // A group left with a single item is shown as a full-width card
        if (this.pendingGroup != null) {
            try {
                // The lone item is taken out of its wrapper and added as a full-width card, and
                // the wrapper is dropped.
                JSONObject item = this.pendingGroup.optJSONArray("items").optJSONObject(0);
                item.put("_viewType", 15);
                this.exploreItems.add(item);
                notifyDataSetChanged();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            this.pendingGroup = null;
        }
        // The list reference is captured now, so the background save writes this load's rows even
        // if exploreItems is replaced before the task runs.
        final List<JSONObject> loaded = this.exploreItems;
        CraftApplication.singleExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (loaded != null && loaded.size() > 0) {
                    try {
                        // The same key is read back in onFailure. Empty lists are never saved, so
                        // an earlier non-empty snapshot is kept.
                        ExploreAdapter.this.stateCache.saveItems("explore_page_v1", loaded);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }
        });
    }

    @Override
    protected void onFailure(Failure failure) {
        // Fallback only applies when nothing is shown; with rows already on screen, the failure
        // only ends loading and notifies the listener.
        if (getItems().size() == 0) {
            if (cache.size() == 0) {
                ArrayList cachedItems = this.stateCache.getItems("explore_page_v1");
                if (cachedItems == null || cachedItems.size() <= 0) {
                    // No rows and no saved snapshot: the adapter enters its error state.
                    this.hasError = true;
                } else {
                    // The snapshot is copied into the static cache so later failures, in this or
                    // any other instance, can skip reading the state file.
                    cache.addAll(new ArrayList(cachedItems));
                    setItems(cachedItems);
                }
            } else {
                setItems(cache);
            }
        }
        // Whatever the fallback did, loading stops, the footer is updated and the refresh
        // indicator is finished.
        this.hasMore = false;
        updateFooter();
        notifyDataSetChanged();
        if (this.stateListener != null) {
            this.stateListener.onLoadFailure(failure);
        }
        finishRefresh();
    }

    @Override
    public ArrayList<JSONObject> toJsonList(JSONArray array) {
        // Each response is laid out from scratch with indices starting at 0, so its first element
        // is always the header row. optJSONObject gives null for non-object entries; addItem skips
        // those, but the index still advances.
        this.exploreItems = new ArrayList<>();
        int len = array.length();
        for (int i = 0; i < len; i++) {
            addItem(array.optJSONObject(i), i, false);
        }
        // Flushes a group left with one item, for example with an even-length array, before the
        // rows are returned.
        onItemLoaded(new JSONObject());
        return this.exploreItems;
    }

    @Override
    public int getStatus() {
        return 2;
    }

    @Override
    public boolean isPagingEnabled() {
        // The whole feed arrives in one response of at most 96 items, so no further pages are
        // requested.
        return false;
    }
}
