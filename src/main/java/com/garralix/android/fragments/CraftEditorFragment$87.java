package com.garralix.android.fragments;

import android.text.Editable;

class CraftEditorFragment$87 extends CraftEditorFragment.EmptyStateWatcher {
    final CraftEditorFragment.EditTextBinding binding;
    Runnable pendingUpdate;
    final CraftEditorFragment fragment;
    final CraftEditorFragment.MaterialRow row;

    CraftEditorFragment$87(final CraftEditorFragment fragment, final CraftEditorFragment.MaterialRow row, final CraftEditorFragment.EditTextBinding binding) {
        fragment.super();
        this.fragment = fragment;
        this.row = row;
        this.binding = binding;
    }

    private static void applyValue(final CraftEditorFragment.MaterialRow row, final boolean empty) {
        row.setEmptyState(empty);
    }

    @Override // com.garralix.android.fragments.CraftEditorFragment.EmptyStateWatcher
    public void onEmptyChanged(final boolean empty) {
        this.pendingUpdate = () -> applyValue(row, empty);
    }

    @Override // com.garralix.android.fragments.CraftEditorFragment.EmptyStateWatcher, android.text.TextWatcher
    public void afterTextChanged(final Editable s) {
        super.afterTextChanged(s);
        if (this.pendingUpdate != null) {
            this.binding.handler.removeCallbacksAndMessages(null);
            this.binding.handler.postDelayed(this.pendingUpdate, 400L);
        }
    }
}
