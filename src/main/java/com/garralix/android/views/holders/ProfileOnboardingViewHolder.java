/*
 * Wraps a ProfileOnboardingCustomView created in code rather than inflated. bind does nothing, so
 * the view's content does not depend on the item, position or listener passed in.
 */
package com.garralix.android.views.holders;

import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.views.ProfileOnboardingCustomView;
import com.garralix.android.views.lists.BaseRecyclerAdapter;

import org.json.JSONObject;

public class ProfileOnboardingViewHolder extends BaseItemViewHolder {

    public static ProfileOnboardingViewHolder create(ViewGroup parent) {
        return new ProfileOnboardingViewHolder(new ProfileOnboardingCustomView(parent.getContext()));
    }

    public ProfileOnboardingViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(JSONObject item, int position, BaseRecyclerAdapter.OnItemClickListener listener) {

    }
}
