package com.garralix.android.views.components;

import android.view.View;
import android.view.ViewTreeObserver;

import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.ListItemHolder;

/**
 * One-shot layout listener that sizes a step's vertical divider.
 */
class CraftItemPageView$28$4 implements ViewTreeObserver.OnGlobalLayoutListener {

    final CraftItemPageView$28 parent;
    final ListItemHolder holder;
    final View divider;

    CraftItemPageView$28$4(CraftItemPageView$28 parent, ListItemHolder holder, View divider) {
        this.parent = parent;
        this.holder = holder;
        this.divider = divider;
    }

    @Override
    public void onGlobalLayout() {
        // It removes itself first so later layout passes don't run it again.
        ViewUtils.removeGlobalLayoutListener(holder.rootView, this);
        int totalHeight = holder.rootView.getMeasuredHeight();
        // The row's measured height is known only after layout. The divider is stretched to match
        // it.
        divider.setMinimumHeight(totalHeight);
    }
}
