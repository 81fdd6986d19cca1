package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class CraftEditorFragment$RowBase$1 extends AnimatorListenerAdapter {
    final CraftEditorFragment.RowBase row;
    final View text;

    CraftEditorFragment$RowBase$1(final CraftEditorFragment.RowBase row, final View text) {
        this.row = row;
        this.text = text;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationEnd(final Animator animation) {
        this.text.setVisibility(View.GONE);
    }
}
