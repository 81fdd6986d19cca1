package com.garralix.android.views.components;

import android.view.View;

import com.garralix.android.util.IntentLauncher;

import org.json.JSONObject;

/**
 * Click handler for one attachment row in a direction step.
 */
class CraftItemPageView$28$3 implements android.view.View.OnClickListener {

    final CraftItemPageView$28 parent;
    final JSONObject object;

    CraftItemPageView$28$3(CraftItemPageView$28 parent, JSONObject object) {
        this.parent = parent;
        this.object = object;
    }

    @Override
    public void onClick(View view) {
        // The menu is opened before launching, and the callback closes it once the call returns.
        parent.this$0.openMenu();
        IntentLauncher.openCraftItemWithCallback(parent.this$0.getContext(), object, new CraftItemPageView$28$3$1(this));
    }
}
