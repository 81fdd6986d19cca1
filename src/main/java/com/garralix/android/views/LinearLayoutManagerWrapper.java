/*
 * A LinearLayoutManager that catches any Exception from its layout pass and hands it to
 * ErrorLogger instead of letting it propagate, and that turns off predictive item animations.
 */
package com.garralix.android.views;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.util.ErrorLogger;

/**
 * LinearLayoutManager whose layout pass logs exceptions instead of throwing them.
 */
public class LinearLayoutManagerWrapper extends LinearLayoutManager {
    public LinearLayoutManagerWrapper(Context context) {
        super(context);
    }

    /**
     * Orientation and reverseLayout pass straight to LinearLayoutManager.
     */
    public LinearLayoutManagerWrapper(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // layout errors are logged instead of crashing
        try {
            // If the superclass throws, that pass stops partway and the list keeps whatever it had
            // laid out so far.
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // With false, RecyclerView skips the predictive pre-layout pass when animating item
        // changes.
        return false;
    }
}
