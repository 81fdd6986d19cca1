/*
 * Search-results header built on ExploreCardViewHolder. It hides the subtitle, sizes the thumbnail
 * at 16:9, reports that the thumbnail does not span the full width, and enables following.
 */
package com.garralix.android.views.holders;

import android.view.View;

import com.garralix.android.common.i18n.LocaleInfo;

public class SearchHeaderHolder extends ExploreCardViewHolder {


	public SearchHeaderHolder(View itemView, LocaleInfo locale, final int thumbWidthWindow, int index) {

		super(itemView, locale, thumbWidthWindow, "searchheader");

		subtitle.setVisibility(View.GONE);
	}

	@Override
	public int getThumbHeight(){
		// The height is the width divided by 16/9. For example, a thumbWidth of 320 gives 180.
		float ratio = 16.0f / 9.0f;
		return Math.round(thumbWidth / ratio);
	}

	@Override
	public boolean usesFullWidthThumb() {
		return false;
	}

	@Override
	public boolean isFollowEnabled(){
		return true;
	}


}
