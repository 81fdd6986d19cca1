/*
 * Adds horizontal gaps between RecyclerView items. Every item except the last gets spacing on its
 * right. The first item's left and the last item's right use edgeSpacing instead, or spacing when
 * edgeSpacing is -1.
 */
package com.garralix.android.views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EdgeSpacingItemDecoration extends RecyclerView.ItemDecoration {

	private final int spacing;
	private final int edgeSpacing;

	public EdgeSpacingItemDecoration(int spacing) {
		// -1 makes both edges fall back to spacing.
		this(spacing, -1);
	}

	public EdgeSpacingItemDecoration(int spacing, int edgeSpacing) {
		this.spacing = spacing;
		this.edgeSpacing = edgeSpacing;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		// A view without an adapter position, such as one being removed, gets no offsets.
		if (position == RecyclerView.NO_POSITION) {
			outRect.set(0, 0, 0, 0);
			return;
		}
		if (position == 0) {
			outRect.left = edgeSpacing == -1 ? spacing : edgeSpacing;
		}
		// With spacing 8, edgeSpacing 16 and 3 items: item 0 gets left 16 and right 8, item 1 gets
		// right 8, and item 2 gets right 16. A single item gets 16 on both sides.
		if (position == parent.getAdapter().getItemCount() - 1) {
			outRect.right = edgeSpacing == -1 ? spacing : edgeSpacing;
		} else {
			outRect.right = spacing;
		}
	}
}
