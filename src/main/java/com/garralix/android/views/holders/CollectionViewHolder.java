/*
 * Binds a collection JSON item into a tile with a cover grid, an avatar grid, a title, an item
 * count and a selection highlight. Selection state comes from the caller's selectedIds set when it
 * is non-null. Otherwise it comes from CollectionCache membership against a primary or secondary
 * filter id. Items with a negative id are dimmed and also get the filter-based check. Only items
 * with a positive id react to clicks.
 */
package com.garralix.android.views.holders;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.components.ImageViewGrid;
import com.garralix.android.views.components.ImageViewVerticalGrid;
import com.garralix.android.views.components.SquareFrameLayout;
import com.garralix.android.views.lists.BaseRecyclerAdapter;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionViewHolder extends BaseItemViewHolder {
    Context context;
    private TextView titleView;
    private TextView subtitleView;
    private Long primaryFilterId;
    private Long secondaryFilterId;
    private SquareFrameLayout imageContainer;
    private TextView checkIcon;
    private View selectedBgView;
    private ImageViewGrid coverGrid;
    private ImageViewVerticalGrid accessGrid;

    /**
     * Shared with the caller and read on each bind; when null, selection is decided by the filter
     * ids in bindRelation instead.
     */
    Set<Long> selectedIds;
    int imageWidth;
    private FrameLayout mainLayout;
    /**
     * Width-to-height ratio of the image container, also used to size cover images: imageWidth 300
     * at 0.88 gives round(340.9) = 341 px of height.
     */
    private float ratio;

    public CollectionViewHolder(View view, Context context, Set<Long> selectedIds, int imageWidth, Long primaryFilterId, Long secondaryFilterId) {
        // Uses the default ratio 0.88.
        this(view, context, selectedIds, imageWidth, primaryFilterId, secondaryFilterId, 0.88f);
    }

    public CollectionViewHolder(View view, Context context, Set<Long> selectedIds, int imageWidth, Long primaryFilterId, Long secondaryFilterId, float ratio) {
        super(view);
        this.ratio = ratio;
        this.context = context;
        this.imageWidth = imageWidth;
        this.primaryFilterId = primaryFilterId;
        this.secondaryFilterId = secondaryFilterId;
        this.selectedIds = selectedIds;
        mainLayout = (FrameLayout) view.findViewById(R.id.main_layout);
        selectedBgView = view.findViewById(R.id.selected_bg_view);
        coverGrid = (ImageViewGrid) view.findViewById(R.id.image_view);
        coverGrid.setVisibility(View.VISIBLE);
        accessGrid = view.findViewById(R.id.image_view_vertical_grid);
        // A 40 dp corner radius, converted to pixels for the current screen density.
        accessGrid.setCornerRadius(ScreenUtils.dpToPx(context, 40));
        titleView = (TextView) view.findViewById(R.id.title_text_view);
        subtitleView = (TextView) view.findViewById(R.id.subtitle_text_view);
        imageContainer = (SquareFrameLayout) view.findViewById(R.id.image_view_container);
        imageContainer.setRatio(ratio);
        imageContainer.setDefaultDimenSpec(0);
        view.findViewById(R.id.icon_text_view_bookmark).setVisibility(View.GONE);
        checkIcon = (TextView) view.findViewById(R.id.icon_text_view_check);
        checkIcon.setVisibility(View.GONE);
    }

    /**
     * Fades the highlight toward alpha 1 or 0 and passes in the view's current alpha, so a rebind
     * during a fade starts from wherever the last one left off.
     */
    private void setSelectedState(boolean selected) {
        if (selected) {
            ViewAnimations.fadeInAlpha(selectedBgView, 200, 1, selectedBgView.getAlpha(), null);
        } else {
            ViewAnimations.fadeInAlpha(selectedBgView, 200, 0, selectedBgView.getAlpha(), null);
        }
    }

    @Override
    public void bind(final JSONObject item, int position, final BaseRecyclerAdapter.OnItemClickListener listener) {
        // Runs on every bind before any new images are handed to the grid.
        coverGrid.reloadImages();
        // A missing id reads as 0, which is neither dimmed nor clickable.
        final long id = item.optLong("id", 0);
        // Negative ids dim the tile to 0.7. The alpha is compared first so an unchanged value is
        // not set again on every rebind.
        if (id < 0) {
            if (mainLayout.getAlpha() != 0.7f) {
                mainLayout.setAlpha(0.7f);
            }
            bindRelation(item, id);
        } else {
            if (mainLayout.getAlpha() != 1f) {
                mainLayout.setAlpha(1f);
            }
        }
        JSONArray images = item.optJSONArray("coverMedias");
        // Cover images are passed only for a non-empty "coverMedias" array, with height derived
        // from imageWidth and ratio.
        if (images != null && images.length() > 0) {
            coverGrid.setImages(images, imageWidth, Math.round(imageWidth / ratio));
        }

        // With a selection set, membership of the item id decides the highlight. For a negative id
        // this runs after bindRelation above, so the set's result is the one applied last.
        if (selectedIds != null) {
            boolean selected = selectedIds.contains(item.optLong("id"));
            if (selected) {
                setSelectedState(true);
            } else {
                setSelectedState(false);
            }
        } else {
            bindRelation(item, id);
        }
        JSONArray access = item.optJSONArray("accessList");
        // The avatar grid appears only with two or more entries, so a single-entry list hides it
        // like an empty one. It is sized from its own layout params.
        if (access != null && access.length() > 1) {
            accessGrid.setVisibility(View.VISIBLE);
            accessGrid.setAvatars(access, accessGrid.getLayoutParams().width, accessGrid.getLayoutParams().height);
        } else {
            accessGrid.setVisibility(View.GONE);
        }

        String rawTitle = item.optString("name");
        // A missing or empty name shows the localized "untitled" string.
        String displayTitle = TextUtils.isEmpty(rawTitle) ?
                LocalizedStrings.getString(R.string.untitled) :
                rawTitle;

        titleView.setText(displayTitle);
        JSONArray craftItems = item.optJSONArray("craftItemRootIds");
        // One id shows the singular string; any other length, 0 included, uses n_items with that
        // count. A missing array also shows n_items with 0.
        if (craftItems != null) {
            String numItems;
            if (craftItems.length() == 1) {
                numItems = LocalizedStrings.getString(R.string.one_item);
            } else {
                numItems = LocalizedStrings.getString(R.string.n_items, craftItems.length());
            }
            subtitleView.setText(numItems);
        } else {
            subtitleView.setText(LocalizedStrings.getString(R.string.n_items, 0));
        }

        // A fresh listener each bind captures this row's item and id. It fires only for id > 0 and
        // reports position + 1 to the adapter listener.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (id > 0) {
                        listener.onItemClick(item, position + 1, CollectionViewHolder.this);
                    }
                }
            }
        });
    }

    /**
     * The primary filter wins when it is positive, and the secondary filter is checked only
     * otherwise. With neither positive, the highlight is left as it was. craftItemId receives the
     * row's own id.
     */
    private void bindRelation(JSONObject item, long craftItemId) {
        if (primaryFilterId != null && primaryFilterId > 0) {
            boolean selected = CollectionCache.containsItemInRoot(craftItemId, primaryFilterId);
            if (selected) {
                setSelectedState(true);
            } else {
                setSelectedState(false);
            }
        } else if (secondaryFilterId != null && secondaryFilterId > 0) {
            boolean selected = CollectionCache.containsFolderItem(item, secondaryFilterId);
            if (selected) {
                setSelectedState(true);
            } else {
                setSelectedState(false);
            }
        }
    }

}
