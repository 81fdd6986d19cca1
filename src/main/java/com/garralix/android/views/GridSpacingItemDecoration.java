/*
 * Spaces grid items in a RecyclerView so every column gets an equal share of the horizontal
 * spacing. Each gap is split between neighbouring items according to column. With includeEdge, the
 * outer edges also get full spacing, every item gets verticalSpacing below, and first-row items
 * get it above too. Without includeEdge, only inner gaps are made, and rows after the first get
 * verticalSpacing above. Under right-to-left layout, left and right swap.
 */
package com.garralix.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.util.AndroidVersions;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

	protected int spanCount;
	protected int spacing;
	protected int verticalSpacing;
	protected boolean includeEdge;

	public GridSpacingItemDecoration(Context context, int spacing, int spanCount, boolean includeEdge) {
		this(context, spacing, spacing, spanCount, includeEdge);
	}

	public GridSpacingItemDecoration(Context context, int spacing, int verticalSpacing, int spanCount, boolean includeEdge) {
		this.spanCount = spanCount;
		this.spacing = spacing;
		this.verticalSpacing = verticalSpacing;
		this.includeEdge = includeEdge;
	}

	public void setSpacing(int spacing, int verticalSpacing, boolean includeEdge) {
		this.spacing = spacing;
		this.verticalSpacing = verticalSpacing;
		this.includeEdge = includeEdge;
	}

	/**
	 * The new value is read only by later offset calculations.
	 */
	public void setSpanCount(int spanCount) {
		this.spanCount = spanCount;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		// Views without an adapter position, such as ones being removed, get no offsets.
		if (position == RecyclerView.NO_POSITION) {
			outRect.set(0, 0, 0, 0);
			return;
		}
		applyOffsets(position, outRect, view, parent, state);
	}

	public void applyOffsets(int position, Rect outRect, View view, RecyclerView parent, RecyclerView.State state){
		// Assumes each item takes one column, so the column is the position modulo spanCount.
		int column = position % spanCount; // item column
		if(includeEdge) {
			if (isRtl(parent)) {
				// Mirrors the left-to-right split, so column 0 gets the full edge spacing on its
				// right side.
				outRect.right = spacing - column * spacing / spanCount;
				outRect.left = (column + 1) * spacing / spanCount;
			} else {
				// Example with spacing 12, spanCount 3 and includeEdge: column 0 gets left 12 and
				// right 4, column 1 gets 8 and 8, and column 2 gets 4 and 12. Each adjacent right
				// and left pair adds up to 12.
				outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
				outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)
			}

			if (position < spanCount) { // top edge
				outRect.top = verticalSpacing;
			}
			outRect.bottom = verticalSpacing; // item bottom
		} else {
			boolean rtl = isRtl(parent);
			if(rtl){
				outRect.right = column * spacing / spanCount;
				outRect.left = spacing - (column + 1) * spacing / spanCount;
			} else {
				// With the same spacing 12 and 3 columns but no edges: column 0 gets left 0 and
				// right 8, column 1 gets 4 and 4, and column 2 gets 8 and 0.
				outRect.left = column * spacing / spanCount;
				outRect.right = spacing - (column + 1) * spacing / spanCount;
			}
			if (position >= spanCount) {
				outRect.top = verticalSpacing; // item top
			}
		}
	}

	public boolean isRtl(RecyclerView parent) {
		boolean rtl = AndroidVersions.isJellyBeanMr2OrLater();
		// Layout direction is checked only when the version check passes. Otherwise left-to-right
		// is assumed.
		return rtl && parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}
}
