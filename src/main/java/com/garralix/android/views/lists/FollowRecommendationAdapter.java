/*
 * Shows recommended users to follow, fetched uncached from the follow-recommendation endpoint in
 * one request. Every row is a UserRecommendationViewHolder. That nested holder inflates the
 * user-details item layout, takes the adapter's helper as its async inflater, is tagged
 * "userstofollow", and returns false from isHeaderVisible.
 */
package com.garralix.android.views.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.common.AsyncLayoutInflater;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.UserDetailsViewHolder;

public class FollowRecommendationAdapter extends RemoteListAdapter {

    public FollowRecommendationAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout) {
        super(recyclerView, swipeRefreshLayout, true);
    }

    @Override
    public ApiCall createRequest() {
        return Api.getUncached("/api/graph/follow/recommendation.json");
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row uses this one holder type whatever the base adapter
        // asks for.
        return UserRecommendationViewHolder.create(parent, getHelper());
    }

    @Override
    public int getStatus() {
        return 2;
    }

    public static class UserRecommendationViewHolder extends UserDetailsViewHolder {

        public static UserRecommendationViewHolder create(ViewGroup parent, AsyncLayoutInflater asyncLayoutInflater) {

            // Inflated with attachToRoot false, because RecyclerView attaches the item view to its
            // parent itself.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user_details, parent, false);

            return new UserRecommendationViewHolder(itemView, asyncLayoutInflater);
        }

        @Override
        public boolean isHeaderVisible() {
            return false;
        }

        public UserRecommendationViewHolder(View itemView, AsyncLayoutInflater asyncLayoutInflater) {
            super(itemView, "userstofollow", asyncLayoutInflater);
        }

    }

}
