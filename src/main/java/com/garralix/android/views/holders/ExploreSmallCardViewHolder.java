/*
 * Provides a compact explore card that inflates the small-card layout at the width it is given. It
 * sets the follow button's text to the extra-small text dimension and otherwise behaves as
 * ExploreCardViewHolder.
 */
package com.garralix.android.views.holders;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;

public class ExploreSmallCardViewHolder extends ExploreCardViewHolder {

    public static ExploreSmallCardViewHolder create(ViewGroup parent, LocaleInfo locale, int width, String source, boolean followEnabled) {
        View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_explore_row_small_card, parent, false);
        return new ExploreSmallCardViewHolder(header, locale, width, source, followEnabled);
    }

    public ExploreSmallCardViewHolder(View itemView, LocaleInfo locale, int width, String source, boolean followEnabled) {
        // The primitive followEnabled is boxed and never null here, so isFollowEnabled returns
        // exactly this flag.
        super(itemView, locale, width, followEnabled, source);

        if (followButton != null) {
            // COMPLEX_UNIT_PX is used because the dimension is passed as a pixel value.
            followButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimension(R.dimen.text_size_xxsmall));
        }
    }

    @Override
    public boolean usesFullWidthThumb() {
        return false;
    }

}
