package com.garralix.android.fragments;

import android.animation.ValueAnimator;
import android.view.View;

class CraftEditorFragment$ThumbnailPanel$2 implements ValueAnimator.AnimatorUpdateListener {
    final CraftEditorFragment.ThumbnailPanel panel;
    final View view;

    CraftEditorFragment$ThumbnailPanel$2(final CraftEditorFragment.ThumbnailPanel panel, final View view) {
        this.panel = panel;
        this.view = view;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public void onAnimationUpdate(final ValueAnimator animation) {
        this.view.getLayoutParams().height = (int) animation.getAnimatedValue();
        this.view.requestLayout();
    }
}
