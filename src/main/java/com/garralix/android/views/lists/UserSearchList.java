/*
 * Searches users by a free-text query, requesting at most 50 results without caching and showing
 * them without pull-to-refresh. Every row is a UserSearchHolder, which reuses the user details row
 * with the "findfriends" tag and hides its header.
 */
package com.garralix.android.views.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.common.AsyncLayoutInflater;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.UserDetailsViewHolder;

public class UserSearchList extends RemoteListAdapter {

    protected String query;

    public UserSearchList(RecyclerView rv, String query) {
        // A null SwipeRefreshLayout is passed, so this list has no pull-to-refresh.
        super(rv, null, false);

        this.query = query;

        // Loads the first results at once, using the query stored just above.
        refresh();
    }

    @Override
    public ApiCall createRequest() {
        return Api.getUncached("/api/user/search.json", "q", query, "size", 50);
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // All view types share one holder, so the row type is never checked here.
        return UserSearchHolder.create(parent, getHelper());
    }

    @Override
    public int getStatus() {
        // Fixed status for this list, overriding the parent's value.
        return 2;
    }

    public static class UserSearchHolder extends UserDetailsViewHolder {
        public static UserSearchHolder create(ViewGroup parent, AsyncLayoutInflater helper) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user_details, parent, false);

            UserSearchHolder holder = new UserSearchHolder(view, helper);

            return holder;
        }

        public UserSearchHolder(View v, AsyncLayoutInflater helper) {
            super(v, "findfriends", helper);
        }

        @Override
        public boolean isHeaderVisible() {
            // Always false, so search rows never show the user details header.
            return false;
        }
    }
}
