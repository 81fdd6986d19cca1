package com.garralix.android.activities.lifecycle;

public interface LifecycleListener {
    void onResume();

    void onPause();

    void onStop();

    /**
     * Keyboard and app-visibility events forwarded by the host activity; listeners override the
     * ones they need.
     */
    default void onKeyboardWillShow() {
    }

    default void onKeyboardShown() {
    }

    default void onKeyboardHidden() {
    }

    default void onBackground() {
    }

    default void onForeground() {
    }

}
