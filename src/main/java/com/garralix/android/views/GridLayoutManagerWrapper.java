/*
 * A GridLayoutManager that catches any exception thrown while laying out children, passes it to
 * ErrorLogger and leaves that layout pass unfinished. It also turns off predictive item
 * animations.
 */
package com.garralix.android.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.util.ErrorLogger;

public class GridLayoutManagerWrapper extends GridLayoutManager {
    public GridLayoutManagerWrapper(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public GridLayoutManagerWrapper(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // layout errors are logged instead of crashing
        try {
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Returning false makes RecyclerView skip the pre-layout pass it would otherwise run for
     * predictive animations.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
