/*
 * Draws a divider drawable below child views of a RecyclerView and reserves space for it under
 * those items. A filter can limit dividers to children whose view holder is exactly one given
 * class. Horizontal bounds come from the two padding fields when either is nonzero, and otherwise
 * from the parent's own padding. Hiding and showing change only the drawable's alpha, so the
 * reserved space stays in both states.
 */
package com.garralix.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	private Drawable divider;
	private boolean visible;
	/**
	 * When null, every child gets a divider. Otherwise only holders whose class equals this one
	 * get one, so subclasses do not match.
	 */
	private Class<?> filterClass;
	private int dividerHeight;
	private int rightPadding = 0;
	private int leftPadding = 0;

	public DividerItemDecoration(Context context, Class<?> filterItem, Drawable divider, int dividerHeight) {
		this.divider = divider;
		this.dividerHeight = dividerHeight;
		this.visible = true;
		this.filterClass = filterItem;
	}

	public DividerItemDecoration(Context context) {
		this(context, null);
	}

	public DividerItemDecoration(Context context, Class<?> filterItem) {
		// Uses the app's list divider drawable and the divider height dimension.
		this(context, filterItem, ResourceUtils.getDrawable(R.drawable.list_divider), ResourceUtils.getDimensionPixelSize(R.dimen.divider_height));
	}

	/**
	 * Drawing in onDrawOver paints the dividers on top of the item views.
	 */
	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
		drawDividers(c, parent);
	}

	public void drawDividers(Canvas c, RecyclerView parent) {
		final int left;
		final int right;

		if (leftPadding != 0 || rightPadding != 0) {
			left = leftPadding;
			right = parent.getWidth() - rightPadding;
		} else {
			left = parent.getPaddingLeft();
			right = parent.getWidth() - parent.getPaddingRight();
		}

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			if (filterClass != null) {
				Object itemClass = parent.getChildViewHolder(child).getClass();
				if (!filterClass.equals(itemClass)) continue;
			}
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			// The divider starts just below the child's bottom margin and is dividerHeight tall.
			// Example: child bottom 200, margin 8 and height 2 give a top of 208 and a bottom of
			// 210.
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + dividerHeight;
			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if (filterClass != null) {
			if (filterClass.equals(parent.getChildViewHolder(view).getClass())) {
				// The offset reserved here is the drawable's intrinsic height, while drawDividers
				// sizes the divider by dividerHeight.
				outRect.set(0, 0, 0, divider.getIntrinsicHeight());
			}
		} else {
			outRect.set(0, 0, 0, divider.getIntrinsicHeight());
		}
	}

	public void hideDividers() {
		// The visible flag makes repeated calls do nothing. Because only the alpha changes, the
		// gap from getItemOffsets remains.
		if (visible) {
			visible = false;
			this.divider.setAlpha(0);
		}
	}

	public void showDividers(){
		if (!visible) {
			visible = true;
			this.divider.setAlpha(255);
		}
	}
}
