package com.garralix.android.views.components;

import org.json.JSONObject;

/**
 * Load callback for direction media. Success and failure both leave the view untouched.
 */
class CraftItemPageView$28$2 implements CustomImageView.LoadCallback {

    final CraftItemPageView$28 parent;
    final JSONObject object;

    CraftItemPageView$28$2(CraftItemPageView$28 parent, JSONObject object) {
        this.parent = parent;
        this.object = object;
    }

    @Override
    public void onLoaded() {
        // do nothing
    }

    @Override
    public void onFailed() {
        // do nothing
    }
}
