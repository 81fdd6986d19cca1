/*
 * Builds the My Crafts folder list from FolderCache. The list can hold a drafts row, the cached
 * folders of folderType, a counted collections header, the loaded entries and a pending-sync
 * section. onDetach runs after the base class and appends the drafts row when drafts exist, then
 * the folders and the offline items. onItemsLoaded adds the header once per reset, on the first
 * non-empty page. setupRecyclerView builds the layout manager and the spacing decoration, which
 * createLayoutManager and createDecoration hand back. GridSpacingDecoration reads folders and
 * hasDrafts to space rows, and detachLoadMoreListener re-applies the layout settings and restores
 * the scroll position.
 */
package com.garralix.android.views.lists;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.activities.MyDraftsActivity;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.BitmapUtils;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.cache.CacheManager;
import com.garralix.android.util.cache.FolderCache;
import com.garralix.android.util.cache.JsonIndexCache;
import com.garralix.android.util.cache.JsonStore;
import com.garralix.android.views.DividerItemDecoration;
import com.garralix.android.views.GridLayoutManagerWrapper;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.CollectionHolderFactory;
import com.garralix.android.views.holders.CollectionRowHolder;
import com.garralix.android.views.holders.MyCraftsHeaderViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FolderAdapter extends LocalListAdapter {

    /**
     * Filled only by onDetach. GridSpacingDecoration reads its size, so onDetach must run before
     * any layout pass.
     */
    private List<JSONObject> folders;
    /**
     * Makes onItemsLoaded add the collections header only once; refresh and onDetach both clear
     * it.
     */
    boolean headerAdded;
    /**
     * True when onDetach found no folders. refresh sets it back to true, and showRefreshing acts
     * only while it is true.
     */
    private boolean isEmpty;
    private int spanCount;
    private int insetSpacing;
    private int spacingInset;
    private GridLayoutManager layoutManager;
    private int itemSpacing;
    private GridSpacingDecoration decoration;
    private DividerItemDecoration divider;
    private int contentWidth = -1;
    private boolean refreshRequested;
    /**
     * True when onDetach added the drafts row; the decoration uses it for the item at position 0.
     */
    private boolean hasDrafts;
    String collectionsTitle;
    String pendingSyncTitle;
    /**
     * Cleared by refresh; onDetach fills a local of the same name instead of this field.
     */
    private List<JSONObject> pendingItems = new ArrayList<>();

    JsonIndexCache.IndexFilter filter;

    public boolean isRefreshRequested() {
        return refreshRequested;
    }

    /**
     * Marks a refresh as requested, starts server refreshes of collections and of the user's craft
     * items, and shows the spinner when one exists. Nothing here stops the spinner.
     */
    @Override
    public void reload() {
        refreshRequested = true;
        ApiService.startRefreshCollections(getContext2());
        ApiService.startRefreshUserCraftItems(getContext2());

        if (getSwipeRefresh() != null) {
            getSwipeRefresh().setRefreshing(true);
        }
    }

    /**
     * Resets every per-load flag, including hasDrafts and headerAdded, so the drafts row and the
     * header can be added again. The base refresh is always called with false.
     */
    @Override
    public void refresh(boolean refreshing) {
        refreshRequested = false;
        isEmpty = true;
        headerAdded = false;
        hasDrafts = false;
        pendingItems.clear();
        super.refresh(false);
    }

    /**
     * Acts only while no folders were found. It copies the current rows, clears the list, lets
     * onDetach append the drafts, folder and pending rows, and then puts the copied rows back
     * behind them. The error state is set only when the rebuilt list is empty and isEmpty is still
     * true, for example with no drafts, folders, pending items or earlier rows. The spinner is
     * then stopped.
     */
    public void showRefreshing() {
        if (isEmpty) {
            List<JSONObject> items = new ArrayList<>(getItems());

            getItems().clear();
            onDetach();
            getItems().addAll(items);

            setHasError(getItems().size() > 0 ? false : isEmpty);

            notifyDataSetChanged();

            if (getSwipeRefresh() != null) {
                getSwipeRefresh().setRefreshing(false);
            }
        }
    }

    /**
     * initDimensions runs first because spanCount and itemSpacing feed the layout manager and
     * decoration built below. The divider applies to CollectionHolderFactory rows, is registered
     * as the footer decoration and starts hidden. createLayoutManager and createDecoration simply
     * return the fields set here, so both are null before this method runs.
     */
    @Override
    protected void setupRecyclerView() {
        initDimensions();
        // add divider decoration
        divider = new DividerItemDecoration(getContext2(),
                CollectionHolderFactory.class,
                ResourceUtils.getDrawable(R.drawable.list_divider_medium),
                ResourceUtils.getDimensionPixelSize(R.dimen.divider_height_medium));

        setFooterDecoration(divider);
        divider.hideDividers();
        getRecyclerView().addItemDecoration(divider);

        layoutManager = new GridLayoutManagerWrapper(getContext2(), spanCount);

        // The constructor keeps only the last argument; passing true makes getItemOffsets take its
        // rtl branch.
        decoration = new GridSpacingDecoration(getContext2(), itemSpacing, spanCount, true);
        super.setupRecyclerView();
    }

    /**
     * spanCount is fixed at 1, so the grid has a single column. insetSpacing is twice the
     * three-quarter inset and is subtracted from the parent width for folder rows.
     */
    private void initDimensions() {
        spanCount = 1;
        itemSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.my_crafts_list_spacing);
        insetSpacing = ResourceUtils.getDimensionPixelOffset(R.dimen.spacing_inset_three_quarter) * 2;
        spacingInset = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
    }

    /**
     * Appends rows after the base class. When CacheManager counts any drafts, a drafts row comes
     * first, with the count filled into the unpublished_recipes string, so 3 drafts show 3. Every
     * cached folder of folderType follows, then the pending-sync header and the non-null offline
     * items. isEmpty ends up true only when no folders were found.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        hasDrafts = false;
        List<JSONObject> items = getItems();

        int unpublishedCount = CacheManager.getInstance().getDraftCount();

        if (unpublishedCount > 0) {
            items.add(buildDraftsItem(LocalizedStrings.getString(R.string.unpublished_recipes, unpublishedCount)));
            hasDrafts = true;
        }

        // Cleared so the next non-empty page adds the collections header again.
        headerAdded = false;

        folders = CollectionCache.getItemsOfType(folderType());

        if (folders.size() > 0) {
            isEmpty = false;
            items.addAll(folders);
            notifyDataSetChanged();
        } else {
            isEmpty = true;
        }

        Collection<JSONObject> pendingItems = SessionManager.getInstance().getOfflineItemValues();
        if (pendingItems.size() > 0) {
            items.add(buildHeader(pendingSyncTitle, 0));
            for (JSONObject pendingItem : pendingItems) {
                if (pendingItem != null)
                    items.add(pendingItem);
            }
        }
    }

    /**
     * Keeps the first item per rootId in input order. Items without a rootId share key 0, so only
     * one of them survives. Example: rootIds 9, 4, 9 keep 9 and 4. With offline items present,
     * craft items held offline are dropped before they can claim a rootId.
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
            // Same first-per-rootId filtering, without the offline check.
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
     * On the first non-empty page after a reset, appends the collections header. When
     * FolderCache's sorted list exists, its size is added in brackets, so 3 collections give the
     * title followed by " (3)". Each non-null entry's coverMedia object, when present, is then
     * passed to BitmapUtils.decodeFromJson. An empty array changes nothing.
     */
    @Override
    public void onItemsLoaded(JSONArray array, boolean local) {
        JSONObject obj;
        JSONObject coverMedia;
        if(array.length() > 0) {
            if(!headerAdded) {
                headerAdded = true;
                ArrayList<JSONObject> collectionsList = FolderCache.getInstance().getSorted();
                if (collectionsList != null) {
                    String count = " (" + collectionsList.size() + ")";
                    String header = collectionsTitle + count;
                    getItems().add(buildHeader(header, 0));
                } else {
                    getItems().add(buildHeader(collectionsTitle, 0));
                }
            }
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
     * Uses the base type while the list is empty or loading, or the position is out of range.
     * Otherwise drafts maps to 27, header to 6, collection_folder to 4, and any other type,
     * including none, to 2.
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
            } else if ("collection_folder".equals(type)) {
                return 4;
            } else return 2;
        } else {
            return super.getItemViewType(position);
        }
    }

    /**
     * During the first page load this reports one row, which getItemViewType passes to the base
     * class.
     */
    @Override
    public int getItemCount() {
        boolean preCards = isLoadingFirstPage();
        int pre = preCards ? 1 : 0;

        return pre != 0 ? pre : super.getItemCount();
    }

    @Override
    public int getPageSize() {
        return 12;
    }

    /**
     * Passes no RecyclerView or SwipeRefreshLayout to the base class; reload and showRefreshing
     * check the SwipeRefreshLayout for null before using it.
     */
    protected FolderAdapter() {
        super(null, null, false);
    }


    /**
     * Type 2 gets a white collection card tagged my_crafts, and type 4 gets a folder row inflated
     * from list_item_collection_row. Other types return null.
     */
    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 2) {
            CollectionHolderFactory item = CollectionHolderFactory.create(parent, true, getHelper(), "my_crafts");
            item.itemView.setBackgroundColor(Color.WHITE);
            return item;
        } else if (viewType == 4) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_collection_row, parent, false);
            // The width is measured only while contentWidth is -1, as it starts and as
            // detachLoadMoreListener sets it, and is then reused for later rows. Example: 1080 px
            // parent - 72 px insetSpacing = 1008 px.
            if (contentWidth == -1)
                contentWidth = parent.getWidth() - insetSpacing;
            // Both size arguments receive the same contentWidth, and hasDividers always returns
            // false here.
            return new CollectionRowHolder(v, hasDividers(), contentWidth, contentWidth);
        }
        return null;
    }

    /**
     * Header (6) and drafts (27) holders are built here; all other types go to the base class.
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
     * Binds by the type getItemViewType reports. 27 sets the drafts title, 6 sets the header title
     * and spacing, and collection cards get the item from the items field with both listeners.
     * Folder rows and other holders go to the base class.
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
     * Types 0, 1, 2, 27 and 6 span the manager's full count, and all others, such as folder rows
     * (4), take one span. While the span count is 1, both values are 1.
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
     * Returns the manager built in setupRecyclerView, which is null before that method runs.
     */
    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        return layoutManager;
    }

    /**
     * Returns the decoration built in setupRecyclerView, which is null before that method runs.
     */
    @Override
    public RecyclerView.ItemDecoration createDecoration() {
        return decoration;
    }

    /**
     * Builds a header row read by getItemViewType and onBindViewHolder. A failing put is logged
     * and the partly filled object is still returned.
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
     * Builds a drafts row that getItemViewType maps to 27. A failing put is logged and the partly
     * filled object is still returned.
     */
    private JSONObject buildDraftsItem(String title) {
        JSONObject draftsObj = null;
        try {
            draftsObj = new JSONObject();
            draftsObj.put("type", "drafts");
            draftsObj.put("title", title);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return draftsObj;
    }

    /**
     * Spacing for folder rows, read from the adapter's folders, hasDrafts and spanCount.
     * verticalGap and horizontalGap stay 0, so edgeSpacing is the only source of a non-zero
     * offset.
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int edgeSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);

        private int verticalGap = 0;
        private int horizontalGap = 0;
        private boolean rtl;

        /**
         * Keeps only isRtL. context, scrollHeight and spanCount are not stored, so spanCount in
         * getItemOffsets is the adapter's field.
         */
        public GridSpacingDecoration(Context context, int scrollHeight, int spanCount, boolean isRtL) {
            rtl = isRtL;
        }

        /**
         * Example with 3 folders and one column: position 1 (folderIndex 0) gets edgeSpacing above
         * and below, position 2 only below, position 3 none, and positions past the folders none.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int itemPosition = parent.getChildAdapterPosition(view);

            // Position -1 (no adapter position) and position 0 get no offset, except the drafts
            // row at 0 when there are no folders, which gets edgeSpacing below it.
            if (itemPosition == -1 || itemPosition == 0) {
                if (folders.size() > 0 || (itemPosition != 0 || !hasDrafts)) {
                    outRect.set(0, 0, 0, 0);
                } else {
                    outRect.set(0, 0, 0, edgeSpacing);
                }
                return;
            }

            int folderIndex = itemPosition - 1; //the headers offset the indexes

            // Rows whose index falls past the folder count get no offset.
            if (folderIndex >= folders.size()) {
                outRect.set(0, 0, 0, 0);
                return;
            }

            // A lone folder gets only the top edgeSpacing, with nothing below it.
            if (folders.size() == 1 && folderIndex == 0) {
                outRect.set(0, edgeSpacing, 0, 0);
                return;
            }

            // position is the column within the row. With spanCount 1 it is always 0, so left
            // takes horizontalGap.
            int position = folderIndex % spanCount;
            int right, left;
            right = left = 0;
            if (position == 0) {
                left = horizontalGap;
            } else if (position == (spanCount - 1)) {
                right = horizontalGap;
            }

            // rtl holds the constructor flag. When it is true, rtlInt is 1, which also shifts the
            // column math and leaves the last folder without a bottom gap.
            int rtlInt = rtl ? 1 : 0;
            if (rtlInt != 0) {
                if (isRtl(parent)) {
                    outRect.left = left * (position + rtlInt) / spanCount;
                    outRect.right = right - right * position / spanCount;
                } else {
                    outRect.left = left - left * position / spanCount;
                    outRect.right = right * (position + rtlInt) / spanCount;
                }
                // Add top margin only for the first row
                if (folderIndex < spanCount) outRect.top = edgeSpacing;
                if (folders.size() > 0) {
                    if (folderIndex < folders.size() - rtlInt) {
                        outRect.bottom = edgeSpacing;
                    }
                }
            } else {
                // Taken when built with false: offsets come only from verticalGap, split by column
                // and mirrored for right-to-left layouts, with a top gap from the second row on.
                rtlInt = isRtl(parent) ? 1 : 0;
                if (rtlInt != 0) {
                    outRect.left = verticalGap - verticalGap * (position + rtlInt) / spanCount;
                    outRect.right = verticalGap * position / spanCount;
                } else {
                    outRect.left = verticalGap * position / spanCount;
                    outRect.right = verticalGap - verticalGap * (position + 1) / spanCount;
                }
                if (folderIndex >= spanCount) {
                    outRect.top = verticalGap;
                }
            }
        }
    }

    /**
     * True only when AndroidVersions reports JellyBean MR2 or later and the RecyclerView is laid
     * out right to left.
     */
    public boolean isRtl(RecyclerView rv) {
        boolean isRtL = AndroidVersions.isJellyBeanMr2OrLater();

        return isRtL && rv.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Records the first fully visible position and clears contentWidth so the next folder row
     * measures its width again. It then resets the dimensions, applies spanCount and a fresh span
     * lookup to the existing manager, sets the adapter again so views are rebound, and scrolls
     * back to the recorded position.
     */
    @Override
    public void detachLoadMoreListener() {
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        contentWidth = -1;
        initDimensions();
        layoutManager.setSpanCount(spanCount);
        layoutManager.setSpanSizeLookup(createSpanSizeLookup(layoutManager));
        getRecyclerView().setAdapter(this);
        getRecyclerView().scrollToPosition(position);
    }

    public int folderType() {
        return 4;
    }

    /**
     * Pages come from FolderCache, while the drafts count and the cached folders come from
     * CacheManager and CollectionCache.
     */
    @Override
    public JsonStore getStore() {
        return FolderCache.getInstance();
    }

    @Override
    protected JsonIndexCache.IndexFilter getQuery() {
        return filter;
    }

    public boolean hasDividers() {
        return false;
    }

    @Override
    public boolean hasFooter() {
        return true;
    }

    /**
     * Shows the drafts title and opens MyDraftsActivity when tapped; the click listener is set
     * once when the holder is built.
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
