/*
 * Explore list header that reuses ExploreCardViewHolder with a shorter thumbnail and a top spacer
 * sized from the row height. All sizing happens in the constructor. updateHeight is left empty so
 * nothing recalculates the height later, and usesFullWidthThumb reports that the thumbnail does
 * not span the full width.
 */
package com.garralix.android.views.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;

public class ExploreHeaderHolder extends ExploreCardViewHolder {

	/**
	 * create passes its index argument to the constructor as thumbSizePx.
	 */
	public static ExploreHeaderHolder create(ViewGroup parent, LocaleInfo localeInfo, int index, int rowHeight, String appKey) {

		View card = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.list_item_explore_header, parent, false);
		return new ExploreHeaderHolder(card, localeInfo, index, rowHeight, appKey);
	}

	public ExploreHeaderHolder(View itemView, LocaleInfo locale, int thumbSizePx, int rowHeight, String appKey) {

		super(itemView, locale, thumbSizePx, appKey);

		int topPadding = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
		float ratio = 1.4f / 1.0f;
		// The thumbnail is the width divided by 1.4. For example, 280 pixels gives a 200-pixel
		// container height.
		int thumbHeight = Math.round(thumbSizePx / ratio);
		container.getLayoutParams().height = thumbHeight;

		View topPaddingView = (View) itemView.findViewById(R.id.top_space);
		// The spacer fills the row height minus half an inset and 4dp. For example, a 300-pixel
		// row with 16 pixels of padding and 8 pixels for 4dp gives a 276-pixel spacer.
		int topOffset = (topPadding + ScreenUtils.dpToPx(itemView.getContext(), 4));
		topPaddingView.getLayoutParams().height = rowHeight - topOffset;
	}

	@Override
	public void updateHeight() {

		// Height is set in the constructor
	}

	@Override
	public boolean usesFullWidthThumb() {

		return false;
	}


}
