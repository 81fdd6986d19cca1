/*
 * Lays out two small explore cards side by side inside list_container. Each card's width is half
 * of the full width minus the spacing, adjusted to a 16:9 ratio, and the padding between the cards
 * is mirrored for right-to-left locales. bind takes the first two entries of the item's "items"
 * array, one for each card.
 */
package com.garralix.android.views.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.lists.BaseRecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExploreTwoColumnViewHolder extends BaseItemViewHolder {
    String title;
    LinearLayout container;
    ExploreSmallCardViewHolder leftCard;
    ExploreSmallCardViewHolder rightCard;

    public static ExploreTwoColumnViewHolder create(ViewGroup parent, LocaleInfo locale, int fullWidth, String source, boolean followEnabled) {
        return createWithOptions(parent, locale, fullWidth, false, source, followEnabled);
    }

    public static ExploreTwoColumnViewHolder createWithOptions(ViewGroup parent, LocaleInfo locale, int fullWidth, boolean showPlayIcon, String source, boolean followEnabled) {
        View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_explore_row_two_columns, parent, false);
        return new ExploreTwoColumnViewHolder(header, locale, fullWidth, showPlayIcon, source, followEnabled);
    }

    public ExploreTwoColumnViewHolder(View itemView, LocaleInfo locale, int fullWidth, boolean showPlayIcon, String source, boolean followEnabled) {
        super(itemView);
        this.title = source;

        container = itemView.findViewById(R.id.list_container);

        // The spacing is subtracted once before halving. For example, a fullWidth of 360 with a
        // spacing of 8 gives (360 - 8) / 2 = 176 before alignment.
        int spacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_eights);
        // Each card gets half the spacing on its inner side, so the two halves together make one
        // full spacing between the cards.
        int innerSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_eights) / 2;
        int gridItemWidth = (fullWidth - spacing) / 2;
        // Only the width of the size aligned to the 16:9 ratio is kept. Both cards use it, and
        // each derives its own height from it.
        gridItemWidth = ViewUtils.getAlignedSizeUp(gridItemWidth, 1.7777778f).width;
        leftCard = ExploreSmallCardViewHolder.create(container, locale, gridItemWidth, source, followEnabled);
        rightCard = ExploreSmallCardViewHolder.create(container, locale, gridItemWidth, source, followEnabled);
        // When the default locale is right-to-left, the padding sides are swapped, so the
        // half-spacing sits on the opposite side of each card.
        if (LocaleInfo.getDefault() != null && LocaleInfo.getDefault().isRtl()) {
            rightCard.getContainer().setPadding(0, 0, innerSpacing, 0);
            leftCard.getContainer().setPadding(innerSpacing, 0, 0, 0);
        } else {
            leftCard.getContainer().setPadding(0, 0, innerSpacing, 0);
            rightCard.getContainer().setPadding(innerSpacing, 0, 0, 0);
        }
        // The left card is added first, then the right one.
        container.addView(leftCard.itemView);
        container.addView(rightCard.itemView);
    }

    /**
     * Both cards share one listener, which is what they notify on follow changes.
     */
    public void setItemClickListener(ExploreCardViewHolder.ItemClickListener listener) {
        leftCard.setListener(listener);
        rightCard.setListener(listener);
    }

    @Override
    public void bind(JSONObject item, int position, BaseRecyclerAdapter.OnItemClickListener listener) {
        JSONArray items = item.optJSONArray("items");
        // Without an "items" array, both cards keep whatever they showed before. Both cards
        // receive the row's position, not their index within the array.
        if (items != null) {
            leftCard.bind(items.optJSONObject(0), position, listener);
            rightCard.bind(items.optJSONObject(1), position, listener);
        }
    }

}
