/*
 * Adjusts how an app bar reacts to flings from its nested scrolling content. onNestedPreScroll
 * records whether the latest drag moved down. onNestedFling forces the fling's sign to match that
 * direction, and for upward flings it decides whether to mark the fling as consumed before passing
 * it on.
 */
package com.garralix.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

public final class FlingBehavior extends AppBarLayout.Behavior {

    private boolean scrollingDown;

    public FlingBehavior() {
        super();
    }

    public FlingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {

        // flip the fling when it goes against the last pre-scroll direction
        if ((velocityY > 0 && !scrollingDown) || (velocityY < 0 && scrollingDown)) {
            velocityY = velocityY * -1;
        }
        // For an upward fling on a list, consumed is true once the first attached child has
        // adapter position 4 or more. For example, position 5 gives true and position 2 gives
        // false.
        if (target instanceof RecyclerView && velocityY < 0) {
            final RecyclerView recyclerView = (RecyclerView) target;
            final View firstChild = recyclerView.getChildAt(0);
            final int childAdapterPosition = recyclerView.getChildAdapterPosition(firstChild);
            consumed = childAdapterPosition > 3;
        } else if (target instanceof NestedScrollView && velocityY < 0) {
            final NestedScrollView nestedScrollView = (NestedScrollView) target;
            // For a scroll view, consumed is true while the view is scrolled away from its top
            // offset.
            consumed = velocityY > 0 || nestedScrollView.computeVerticalScrollOffset() > 0;
        }
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        // This is recorded after super, so the next fling sees the direction of the last
        // pre-scroll. A dy of 0 counts as not moving down.
        scrollingDown = dy > 0;
    }
}
