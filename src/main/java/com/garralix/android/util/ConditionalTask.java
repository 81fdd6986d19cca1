package com.garralix.android.util;

public class ConditionalTask implements Runnable {

    @Override
    public void run() {
        // Login state is read each time run() executes, not when the task is created. Subclasses
        // override one or both hooks.
        if (SessionManager.getInstance().isLoggedIn()) {
            onConditionTrue();
        } else {
            onConditionFalse();
        }
    }

    /**
     * Called from run() when the user is logged in.
     */
    public void onConditionTrue() {
        // No-op
    }

    /**
     * Called from run() when the user is not logged in.
     */
    public void onConditionFalse() {
        // No-op
    }
}
