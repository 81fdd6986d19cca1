package com.garralix.android.views.components;

import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;

/**
 * Closes the menu in both outcomes, which balances the openMenu call made on click.
 */
class CraftItemPageView$28$3$1 extends ApiCallback {

    final CraftItemPageView$28$3 outer;

    CraftItemPageView$28$3$1(CraftItemPageView$28$3 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public void onComplete(ApiResponse response) {
        outer.parent.this$0.closeMenu();
    }

    @Override
    public void onResponse(ApiResponse response) {
        outer.parent.this$0.closeMenu();
    }
}
