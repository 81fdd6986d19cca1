/*
 * Shows a horizontal strip of photo-report cards built from JSON handed to the constructor, with
 * no request of its own. The constructor reads "count" and "list" from that data. setItems puts
 * the cached parent item first when a root id is given, and appends one shared footer object when
 * count is larger than the list. getRowType maps that footer to row type 11, which
 * createItemViewHolder turns into a "view all" card that opens the full list. footerItem and
 * sizeSpec are only created in setupRecyclerView, so setItems and createItemViewHolder rely on it
 * having run first.
 */
package com.garralix.android.views.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.activities.CraftItemListActivity;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.util.cache.CacheManager;
import com.garralix.android.views.EdgeSpacingItemDecoration;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.PhotoReportViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ExperienceAdapter extends RemoteListAdapter {
    /**
     * Single marker object reused for every load. indexOf finds it by reference, because
     * JSONObject keeps Object's equals, so calling setItems again on a list that already holds it
     * adds no second footer.
     */
    private JSONObject footerItem;
    private Long parentRootId;
    private Long contextId;
    private EdgeSpacingItemDecoration decoration;
    private LinearLayoutManager layoutManager;
    private ViewUtils.Size sizeSpec;
    /**
     * Total the server reports in "count". It can exceed the number of items in "list", and when
     * it does setItems adds the footer.
     */
    int count;

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        // Returns the horizontal manager built in setupRecyclerView; the field is still null if
        // this is called before that.
        return getLayoutManager();
    }

    /**
     * All items come from data, so the list is marked error-free with nothing more to load. When
     * data is null, count stays 0 and no items are set.
     */
    public ExperienceAdapter(RecyclerView recyclerView, JSONObject data, Long contextId, Long rootId) {
        super(recyclerView, null, false);
        this.hasError = false;
        this.hasMore = false;
        this.parentRootId = rootId;
        this.contextId = contextId;
        if (data != null) {
            this.count = data.optInt("count", 0);
            ArrayList<JSONObject> items = JsonResponseUtils.toJsonObjectList(data.optJSONArray("list"));
            // toJsonObjectList can give null, for example when "list" is missing, and then
            // setItems is skipped rather than handed a null list.
            if (items != null) {
                setItems(items);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    protected void setupRecyclerView() {
        try {
            this.footerItem = new JSONObject();
            this.footerItem.put("type", "footer");
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
        // Card size comes from the card-width dimension and the factor 1.3333334f, which equals
        // 4/3. The same size is passed for both dimensions of the photo-report holders and for the
        // view-all card.
        this.sizeSpec = ViewUtils.getAlignedSizeUp(ResourceUtils.getDimensionPixelSize(R.dimen.experience_horizontal_list_card_width), 1.3333334f);
        // Orientation 0 is LinearLayoutManager.HORIZONTAL, not reversed; scrollToTop uses this
        // same manager.
        this.layoutManager = new LinearLayoutManager(this.recyclerView.getContext(), 0, false);
        this.decoration = new EdgeSpacingItemDecoration(0);
        // With no item animator, the notifyItemChanged and notifyItemInserted calls in upsertItem
        // redraw the rows without animation.
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.setHasFixedSize(false);
        this.recyclerView.setAdapter(this);
        super.setupRecyclerView();
    }

    public LinearLayoutManager getLayoutManager() {
        return this.layoutManager;
    }

    @Override
    public RecyclerView.ItemDecoration createDecoration() {
        return this.decoration;
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
        // Only the footer row gives type 11 (see getRowType); every other type gets a photo-report
        // card.
        if (viewType == 11) {
            return ViewAllViewHolder.create(viewGroup, this.sizeSpec);
        }
        return PhotoReportViewHolder.create(viewGroup, this.sizeSpec, this.sizeSpec, false, true);
    }

    @Override
    public void setItems(List<JSONObject> items) {
        // The parent item is inserted before the footer check, so it counts toward items.size().
        // For example, count 12 with 8 listed items becomes 9 items once the parent is added; 9 <
        // 12, so the footer is appended and the list holds 10 objects.
        if (this.parentRootId != null) {
            addParentItem(items, this.parentRootId);
        }
        // Adds a "view all" footer when the server has more items than are shown
        if (this.count > items.size() && items.indexOf(this.footerItem) == -1) {
            try {
                // ViewAllViewHolder.bind reads these two fields back to build its label and to
                // open the full list.
                this.footerItem.put("count", this.count);
                this.footerItem.put("parentRootId", this.parentRootId);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            items.add(this.footerItem);
        }
        super.setItems(items);
    }

    public void addParentItem(List<JSONObject> items, Long rootId) {
        // rootId must be non-null because longValue() unboxes it; setItems checks this first. If
        // the cache has no item for the id, the list is left unchanged.
        JSONObject item = CacheManager.getInstance(getContext2()).getById(rootId.longValue());
        if (item != null) {
            // Removes any copy already in the list so the parent appears only once, at index 0.
            removeDuplicate(items, item);
            items.add(0, item);
        }
    }

    /**
     * Removes only the first matching item and returns at once, so the loop bound len, taken
     * before the removal, is never used on a shorter list.
     */
    public void removeDuplicate(List<JSONObject> items, JSONObject item) {
        int len = items.size();
        for (int i = 0; i < len; i++) {
            if (JsonResponseUtils.isSameItem(items.get(i), item)) {
                items.remove(i);
                return;
            }
        }
    }

    public void upsertItem(JSONObject item) {
        // Only acts when the adapter has no header; with a header, offset is 1 and the call
        // changes nothing.
        int offset = hasHeader() ? 1 : 0;
        if (offset == 0) {
            List<JSONObject> items = getItems();
            for (int i = offset; i < items.size(); i++) {
                JSONObject myItem = items.get(i);
                // An existing match is updated in place by copying the new fields into it, so the
                // row keeps its position and only that row is rebound.
                if (myItem != null && JsonResponseUtils.isSameItem(myItem, item)) {
                    JsonResponseUtils.copyFields(item, myItem);
                    notifyItemChanged(i);
                    return;
                }
            }
            // A new item goes to the front. The scroll is posted so it runs after the RecyclerView
            // has handled the insert.
            getItems().add(offset, item);
            notifyItemInserted(offset);
            this.recyclerView.post(() -> scrollToTop());
        }
    }

    private void scrollToTop() {
        this.layoutManager.scrollToPosition(0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Photo-report rows are bound here with both the click and long-click listeners; the
        // footer row goes through the base binding.
        if (holder instanceof PhotoReportViewHolder) {
            ((PhotoReportViewHolder) holder).bindItem((JSONObject) getItems().get(position), position, this.itemClickListener, this.longClickListener);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getRowType(int position) {
        // Positions past the item list (rows the base adapter adds) and items whose "type" is not
        // "footer" keep the base row type.
        if (position >= this.items.size() || !"footer".equals(this.items.get(position).optString("type"))) {
            return super.getRowType(position);
        }
        return 11;
    }

    @Override
    public ApiCall createRequest() {
        // No request is built; the list only ever holds the items passed in or added through
        // upsertItem.
        return null;
    }

    @Override
    public int getStatus() {
        return 2;
    }

    public static class ViewAllViewHolder extends BaseItemViewHolder {
        View contentView;
        View rootView;
        TextView titleView;

        public static ViewAllViewHolder create(ViewGroup parent, ViewUtils.Size sizeSpec) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_experience_view_all, parent, false);
            return new ViewAllViewHolder(view, sizeSpec);
        }

        public ViewAllViewHolder(View view, ViewUtils.Size sizeSpec) {
            super(view);
            this.rootView = view.findViewById(R.id.root_layout);
            // The root takes the card width, and the inner content takes both card dimensions, so
            // the view-all tile lines up with the photo cards beside it.
            this.rootView.getLayoutParams().width = sizeSpec.width;
            this.contentView = view.findViewById(R.id.main_layout);
            this.contentView.getLayoutParams().width = sizeSpec.width;
            this.contentView.getLayoutParams().height = sizeSpec.height;
            this.titleView = (TextView) view.findViewById(R.id.text_view);
        }

        @Override
        public void bind(final JSONObject object, int pos, BaseRecyclerAdapter.OnItemClickListener listener) {
            // The label shows the server total stored in the footer, not the number of cards on
            // screen; optInt falls back to 0 when "count" is missing.
            this.titleView.setText(LocalizedStrings.getString(R.string.view_all_photo_reports, Integer.valueOf(object.optInt("count", 0))));
            this.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the full photo-report list for the parent root id. optLong gives 0
                    // when the footer has no "parentRootId".
                    CraftItemListActivity.start(ViewAllViewHolder.this.itemView.getContext(), "Photo Reports", (String) null, (String) null, "photoReport", Long.valueOf(object.optLong("parentRootId")));
                }
            });
        }
    }
}
