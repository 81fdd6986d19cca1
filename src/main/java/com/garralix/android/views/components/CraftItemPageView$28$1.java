package com.garralix.android.views.components;

import android.view.View;

import com.garralix.android.fragments.CraftItemFragment;

/**
 * Error listener for one direction video. It carries the scroll target registered for that video.
 */
class CraftItemPageView$28$1 implements CustomImageView.ErrorListener {

    final CraftItemPageView$28 parent;
    final CraftItemFragment.ScrollTarget scrollTarget;

    CraftItemPageView$28$1(CraftItemPageView$28 parent, CraftItemFragment.ScrollTarget scrollTarget) {
        this.parent = parent;
        this.scrollTarget = scrollTarget;
    }

    @Override
    public void onError(Throwable t) {
        // Passes the failure and its target to the page view's error handling.
        CraftItemPageView.access$9000(parent.this$0, t, scrollTarget);
    }

    @Override
    public void onRetry(View view) {
        // A retry replays the same playback item.
        parent.this$0.playPlaybackItem(scrollTarget);
    }
}
