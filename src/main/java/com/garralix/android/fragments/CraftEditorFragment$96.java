package com.garralix.android.fragments;

class CraftEditorFragment$96 extends CraftEditorFragment.EmptyStateWatcher {
    final CraftEditorFragment.ThumbnailPanel panel;
    final CraftEditorFragment fragment;

    CraftEditorFragment$96(final CraftEditorFragment fragment, final CraftEditorFragment.ThumbnailPanel panel) {
        fragment.super();
        this.fragment = fragment;
        this.panel = panel;
    }

    @Override // com.garralix.android.fragments.CraftEditorFragment.EmptyStateWatcher
    public void onEmptyChanged(final boolean empty) {
        panel.onTextEmptyChanged(empty);
    }
}
