/*
 * Builds the personal-collections list from locally cached entries whose published value is
 * positive, served from CacheManager in pages of 12. Each row is a JSON object, and its type value
 * picks the view type: drafts, header and collectionsRow rows get their own holders, and every
 * other type is drawn as a collection card. onDetach runs after the base class and appends the
 * shared tipRow when it should show, then a pending-sync header followed by the offline items from
 * SessionManager. reload starts the server refreshes and shows the spinner, and refresh resets the
 * per-load flags before the base class reloads. The collections row holder removes tipRow once its
 * own load reports back.
 */
package com.garralix.android.views.lists;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.activities.MyDraftsActivity;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Failure;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.BitmapUtils;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.cache.CacheManager;
import com.garralix.android.util.cache.JsonIndexCache;
import com.garralix.android.util.cache.JsonStore;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.CollectionHolderFactory;
import com.garralix.android.views.holders.CollectionsRowViewHolder;
import com.garralix.android.views.holders.MyCraftsHeaderViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateCollectionAdapter extends LocalListAdapter {


    /**
     * Starts at -1 and is put back to -1 by detachLoadMoreListener.
     */
    private int savedPosition;
    private CollectionsRowViewHolder.FolderCreateListener folderListener;
    private int spanCount;
    String personalCollectionsTitle;
    String pendingSyncLabel;
    String lastUpdatedLabel;
    /**
     * Cleared by both refresh and onDetach.
     */
    boolean rowsAdded;
    private int insetSpacing;
    /**
     * True until onDetach finds cached collections of folderType; refresh sets it back to true.
     */
    private boolean emptyCollections;
    private int spacingInset;
    /**
     * Set by reload and cleared again by the next refresh.
     */
    private boolean refreshRequested;
    private List<JSONObject> collections;
    private List<JSONObject> pendingItems;

    /**
     * One JSON object built in the constructor and reused. onDetach, hideTip and requestRefresh
     * all act on this same instance, so adding it to items, finding it and removing it all concern
     * this one object.
     */
    private JSONObject tipRow;
    LocaleInfo localeInfo;

    /**
     * Keeps only index entries whose published value is above 0; a missing value reads as 0, so
     * that entry is left out. Example: published 0 is dropped and published 5 is kept.
     */
    JsonIndexCache.IndexFilter filter = new JsonIndexCache.IndexFilter() {
        @Override
        public boolean onFilterIndex(String key, JSONObject value) {
            return value.optLong("published", 0) > 0;
        }
    };

    @Override
    public int getPageSize() {
        return 12;
    }

    /**
     * Sets up the base list state first, builds tipRow, stores both listeners, and resolves the
     * three labels once through the given LocaleInfo. The labels are plain strings kept in fields,
     * so they do not follow a later locale change.
     */
    public CreateCollectionAdapter(LocaleInfo info, RecyclerView recyclerView, SwipeRefreshLayout swipeRefresh, BaseRecyclerAdapter.OnItemClickListener listener, CollectionsRowViewHolder.FolderCreateListener folderCreateListener) {
        super(recyclerView, swipeRefresh, false);
        savedPosition = -1;
        rowsAdded = false;
        emptyCollections = true;
        refreshRequested = false;
        collections = new ArrayList<>();
        pendingItems = new ArrayList<>();
        tipRow = getCollectionsRow();

        setFolderListener(folderCreateListener);
        setOnItemClickListener(listener);
        localeInfo = info;
        personalCollectionsTitle = LocalizedStrings.getLocalizedString(info, R.string.my_personal_collections);
        pendingSyncLabel = LocalizedStrings.getLocalizedString(info, R.string.pending_sync);
        lastUpdatedLabel = LocalizedStrings.getLocalizedString(info, R.string.last_updated);
    }

    /**
     * Marks a refresh as requested and resets the tipRow flags through hideRefreshing. It then
     * starts refreshes of collections and of the user's craft items, and shows the swipe spinner
     * when a SwipeRefreshLayout exists. Nothing here stops the spinner.
     */
    @Override
    public void reload() {
        refreshRequested = true;
        hideRefreshing();
        ApiService.startRefreshCollections(getContext2());
        ApiService.startRefreshUserCraftItems(getContext2());

        if (getSwipeRefresh() != null) {
            getSwipeRefresh().setRefreshing(true);
        }
    }

    /**
     * Clears the per-load state so onDetach and the collections row start fresh, and empties
     * pendingItems. The base refresh is always called with false, whatever the argument.
     */
    @Override
    public void refresh(boolean refreshing) {
        hideRefreshing();
        rowsAdded = false;
        refreshRequested = false;
        emptyCollections = true;
        pendingItems.clear();
        super.refresh(false);
    }

    /**
     * Only updates tipRow through requestRefresh(false); it does not touch the SwipeRefreshLayout.
     */
    public void hideRefreshing() {
        requestRefresh(false);
    }

    /**
     * Writes two flags onto the shared tipRow. If the first put throws, the error is logged and
     * the second put is skipped.
     */
    public void requestRefresh(boolean scrollTop) {
        try {
            tipRow.put("_forceRefresh", true);
            tipRow.put("_scrollToTop", scrollTop);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The dimension fields are filled before the base setup runs.
     */
    @Override
    protected void setupRecyclerView() {
        initDimensions();
        super.setupRecyclerView();
    }

    /**
     * insetSpacing is twice the three-quarter inset, so 36 px gives 72 px; spanCount is fixed at
     * 1.
     */
    private void initDimensions() {
        spanCount = 1;
        insetSpacing = ResourceUtils.getDimensionPixelOffset(R.dimen.spacing_inset_three_quarter) * 2;
        spacingInset = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
    }

    /**
     * Appends the trailing rows after the base class. When any cached collection of folderType
     * exists, tipRow goes in with _showTipRow false. When none exists, ApiService reports data
     * ready and there are more than 10 drafts, it goes in with _showTipRow true. Otherwise it is
     * taken out of the list if present. Example: no collections, data ready and 11 drafts show the
     * tip; 10 drafts remove it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        List<JSONObject> items = getItems();

        collections = CollectionCache.getItemsOfType(folderType());
        if (collections.size() > 0) {
            emptyCollections = false;
            try {
                tipRow.put("_showTipRow", false);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            items.add(tipRow);
            notifyDataSetChanged();
        } else {
            emptyCollections = true;
            boolean showTip = ApiService.isDataReady();
            if (showTip && CacheManager.getInstance().getDraftCount() > 10) {
                try {
                    tipRow.put("_showTipRow", showTip);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                items.add(tipRow);
                notifyDataSetChanged();
            } else {
                int idx = items.indexOf(tipRow);
                if (idx != -1) {
                    try {
                        items.remove(tipRow);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    notifyDataSetChanged();
                }
            }
        }

        // Cleared here so the next load starts with no rows counted as added.
        rowsAdded = false;

        // This local shadows the pendingItems field, which stays untouched here. The pending-sync
        // header is added whenever the collection is non-empty, even if every entry in it is null
        // and skipped.
        Collection<JSONObject> pendingItems = SessionManager.getInstance().getOfflineItemValues();
        if (pendingItems.size() > 0) {
            items.add(buildHeader(pendingSyncLabel, 0));
            for (JSONObject pendingItem : pendingItems) {
                if (pendingItem != null)
                    items.add(pendingItem);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Keeps the first item for each rootId in input order and drops later ones. Items with no
     * rootId all share key 0, so only the first of them stays. Example: rootIds 5, 5, 7 keep the
     * first 5 and the 7. When the session holds offline items, matching craft items are removed
     * before the rootId check, so they never claim a rootId.
     */
    @Override
    public List<JSONObject> transformList(List<JSONObject> jsonObjects) {

        SessionManager session = SessionManager.getInstance();

        if (session.hasOfflineItems()) {
            List<JSONObject> filtered = new ArrayList<>();
            Set<Long> rootIds = new LinkedHashSet<>();
            for (JSONObject item : jsonObjects) {
                // craft items that are also held offline are skipped
                if ("craft_item".equals(item.optString("type")) &&
                        (!"craft_item".equals(item.optString("type")) || session.hasItemByRemoteId(item.optLong("id"))))
                    continue;

                long rootId = item.optLong("rootId", 0L);
                if (!rootIds.contains(rootId)) {
                    filtered.add(item);
                    rootIds.add(rootId);
                }
            }
            return filtered;
        } else {
            // Same first-per-rootId filtering, with no offline check.
            List<JSONObject> filtered = new ArrayList<>();
            Set<Long> rootIds = new LinkedHashSet<>();
            for (JSONObject item : jsonObjects) {
                long rootId = item.optLong("rootId", 0L);
                if (!rootIds.contains(rootId)) {
                    filtered.add(item);
                    rootIds.add(rootId);
                }
            }
            return filtered;
        }
    }

    /**
     * Hands the coverMedia object of each array entry, when present, to
     * BitmapUtils.decodeFromJson. Null entries and entries without coverMedia are skipped, and no
     * rows are added here.
     */
    @Override
    public void onItemsLoaded(JSONArray array, boolean local) {
        JSONObject obj;
        JSONObject coverMedia;
        if (array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                obj = array.optJSONObject(i);
                if (obj == null) continue;
                coverMedia = obj.optJSONObject("coverMedia");
                if (coverMedia == null) continue;

                BitmapUtils.decodeFromJson(coverMedia);
            }
        }
    }

    /**
     * Falls back to the base type while the list is null or empty, the position is past the end,
     * or the first page is loading. Otherwise drafts maps to 27, header to 6, collectionsRow to
     * 28, and any other value, including a missing one, to 2.
     */
    @Override
    public int getItemViewType(int position) {
        if (getItems() == null ||
                getItems().size() <= 0 ||
                position >= getItems().size() ||
                isLoadingFirstPage()) {
            return super.getItemViewType(position);
        }

        JSONObject item = getItems().get(position);
        if (item != null) {
            String type = item.optString("type");
            if ("drafts".equals(type)) {
                return 27;
            } else if ("header".equals(type)) {
                return 6;
            } else if ("collectionsRow".equals(type)) {
                return 28;
            } else return 2;
        } else {
            return super.getItemViewType(position);
        }
    }

    /**
     * While the first page loads, the list reports exactly one row, which getItemViewType then
     * hands to the base class; after that the base count applies.
     */
    @Override
    public int getItemCount() {
        boolean preCards = isLoadingFirstPage();
        int pre = preCards ? 1 : 0;

        return pre != 0 ? pre : super.getItemCount();
    }

    /**
     * Type 2 gets a collection card with a white background and the my_crafts tag, and type 28
     * gets the collections row. Every other type returns null from here. Types 6 and 27 are built
     * in onCreateViewHolder before the base class is asked.
     */
    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 2) {
            CollectionHolderFactory item = CollectionHolderFactory.create(parent, true, getHelper(), "my_crafts");
            item.itemView.setBackgroundColor(Color.WHITE);
            return item;
        } else if (viewType == 28) {
            return createCollectionsRow(parent);
        }
        return null;
    }

    public BaseItemViewHolder createCollectionsRow(ViewGroup parent) {
        // tipVisible makes removal happen at most once: the first callback clears it. An empty
        // load or any error removes tipRow; a non-empty load only clears the flag.
        CollectionsRowViewHolder createDone = CollectionsRowViewHolder.create(parent, SessionManager.getInstance().getUserId(), true, folderType(), new BaseRecyclerAdapter.ListStateListener() {

            boolean tipVisible = true;

            @Override
            public void onEmptyChanged(boolean success) {
                hideTip(success);
            }

            private void hideTip(boolean success) {
                if (success && tipVisible) {
                    try {
                        getItems().remove(tipRow);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    notifyDataSetChanged();
                }
                this.tipVisible = false;
            }

            @Override
            public void onLoadFailure(Failure failure) {
                hideTip(true);
            }

            @Override
            public void onLoadStart() {
            }
        });

        // The holder gets whichever folderListener is set at creation time, so a later
        // setFolderListener call does not reach rows already built.
        createDone.setFolderListener(folderListener);
        return createDone;
    }

    /**
     * Header (6) and drafts (27) rows are built here; all other types go to the base class.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        if (i == 6) {
            return MyCraftsHeaderViewHolder.create(viewGroup);
        } else if (i == 27) {
            return DraftsViewHolder.create(viewGroup);
        } else {
            return super.onCreateViewHolder(viewGroup, i);
        }
    }

    /**
     * Drafts rows get their title. Headers get their title and headerSpacing, which is 0 when
     * absent. Collection cards get the item from the items field together with both click
     * listeners. Any other holder is left to the base class.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 27) {
            JSONObject item = getItems().get(position);
            ((DraftsViewHolder) holder).bind(item.optString("title"));

        } else if (getItemViewType(position) == 6) {
            JSONObject headerItem = getItems().get(position);
            ((MyCraftsHeaderViewHolder) holder).setTitle(headerItem.optString("title"), headerItem.optInt("headerSpacing"));
        } else if (holder instanceof CollectionHolderFactory) {
            JSONObject item = items.get(position);
            ((CollectionHolderFactory) holder).bind(item, position, itemClickListener, longClickListener);
        } else
            super.onBindViewHolder(holder, position);
    }

    /**
     * Types 0, 1, 2, 27 and 6 take the manager's full span count; all others, such as the
     * collections row (28), take one span.
     */
    @Override
    public GridLayoutManager.SpanSizeLookup createSpanSizeLookup(final GridLayoutManager layoutManager) {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = getItemViewType(position);
                // these view types span the full row
                switch (type) {
                    case 0:
                    case 1:
                    case 2:
                    case 27:
                    case 6:
                        return layoutManager.getSpanCount();
                    default:
                        return 1;
                }
            }
        };
    }

    /**
     * Builds a header row for getItemViewType and onBindViewHolder to read. If a put throws, the
     * error is logged and the object is returned with the keys set so far.
     */
    private JSONObject buildHeader(String title, int spacing) {
        JSONObject headerObj = null;
        try {
            headerObj = new JSONObject();
            headerObj.put("type", "header");
            headerObj.put("title", title);
            headerObj.put("headerSpacing", spacing);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return headerObj;
    }

    /**
     * Resets savedPosition and the dimensions, then sets this adapter on the RecyclerView again,
     * which drops its current views and binds them anew.
     */
    @Override
    public void detachLoadMoreListener() {
        savedPosition = -1;
        initDimensions();
        getRecyclerView().setAdapter(this);
    }

    /**
     * Pages are read from CacheManager through the published filter that getQuery returns.
     */
    @Override
    public JsonStore getStore() {
        return CacheManager.getInstance();
    }

    @Override
    protected JsonIndexCache.IndexFilter getQuery() {
        return filter;
    }

    /**
     * Type 4 selects the cached collections in onDetach and is passed to the collections row
     * holder.
     */
    public int folderType() {
        return 4;
    }

    public void setFolderListener(CollectionsRowViewHolder.FolderCreateListener folderListener) {
        this.folderListener = folderListener;
    }

    @Override
    public boolean hasFooter() {
        return true;
    }


    /**
     * Row that shows a title and opens MyDraftsActivity on a tap. The click listener is set once
     * when the holder is built, not on each bind.
     */
    public static class DraftsViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        public static DraftsViewHolder create(ViewGroup parent) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_my_drafts, parent, false);
            return new DraftsViewHolder(v);
        }

        public DraftsViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.text_view_title);

            itemView.setOnClickListener(v -> openDrafts(v));
        }

        private static void openDrafts(View v) {
            MyDraftsActivity.launch(v.getContext());
        }

        public void bind(String title) {
            titleView.setText(title);
        }
    }
}
