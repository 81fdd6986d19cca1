/*
 * Callback contract told when an EditTextBody is attached, updated or detached.
 */
package com.garralix.android.views.components;

public interface EditTextBodyListener {
    void onBodyAttached(EditTextBody component);

    void onBodyUpdated(EditTextBody component);

    void onBodyDetached(EditTextBody component);
}
