/*
 * A grid layout manager whose smoothScrollToPosition runs its own scroller. The scroller moves at
 * 40 ms per inch of screen instead of the LinearSmoothScroller default of 25, which makes it
 * slower. When it ends, the target item's top is lined up with the top of the list. The scroller
 * gets its direction from the layout manager.
 */
package com.garralix.android.views;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SmoothScrollGridLayoutManager extends GridLayoutManagerWrapper {
    public SmoothScrollGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public SmoothScrollGridLayoutManager(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new GridSmoothScroller(recyclerView.getContext()) {

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Direction toward the target position comes from the layout manager.
                return super.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Example: at 440 dpi this gives 40 / 440, about 0.091 ms per pixel, so the linear
                // part of a 1000 px scroll takes about 91 ms.
                return 40f / displayMetrics.densityDpi;
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    class GridSmoothScroller extends LinearSmoothScroller {
        public GridSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(final int targetPosition) {
            // Asks the enclosing layout manager for the direction toward the target, so it follows
            // that manager's orientation.
            return SmoothScrollGridLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected int getVerticalSnapPreference() {
            // -1 is SNAP_TO_START: the target's top edge is aligned with the top of the list.
            return -1;
        }
    }
}
