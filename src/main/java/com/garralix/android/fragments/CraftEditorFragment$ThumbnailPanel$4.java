package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class CraftEditorFragment$ThumbnailPanel$4 extends AnimatorListenerAdapter {
    final CraftEditorFragment.ThumbnailPanel panel;
    final View view;

    CraftEditorFragment$ThumbnailPanel$4(final CraftEditorFragment.ThumbnailPanel panel, final View view) {
        this.panel = panel;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        if (this.panel.itemContainer.indexOfChild(this.view) != -1) {
            this.panel.itemContainer.removeView(this.view);
        }
    }
}
