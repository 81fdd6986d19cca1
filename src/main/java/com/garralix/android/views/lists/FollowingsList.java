/*
 * Lists what one user follows, both other users and saved search queries, from a single uncached
 * request filtered to those two types. Each row's "type" field selects its view type: 19 builds a
 * user details row and 20 builds a query row.
 */
package com.garralix.android.views.lists;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.FollowingQueryViewHolder;
import com.garralix.android.views.holders.UserDetailsViewHolder;

import org.json.JSONObject;

public class FollowingsList extends RemoteListAdapter {

    protected long userId;

    public FollowingsList(RecyclerView rv, SwipeRefreshLayout sc, long userId) {
        super(rv, sc, false);

        this.userId = userId;
        refresh();
    }

    @Override
    public ApiCall createRequest() {
        // The two types are sent as one comma-separated value.
        return Api.getUncached("/api/user/followings-by-type.json", "userId", userId,
                "type", "user,search_query");
    }


    @Override
    public int getRowType(int position) {
        // The bounds check lets positions outside the item list fall through to the parent's row
        // type.
        if (this.getItems() != null && position < this.getItems().size()) {
            JSONObject item = (JSONObject) this.getItems().get(position);
            String type = item.optString("type");
            if("user".equals(type)) {
                // Items with any other or empty type also use the parent's row type.
                return 19;
            } else if("search_query".equals(type)) {
                return 20;
            }
        }

        return super.getRowType(position);
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Only type 19 gets a user row; every other view type, including any the parent returns,
        // gets a query row.
        if(viewType == 19) {
            return UserDetailsViewHolder.create(parent, "profilefollowings", getHelper());
        } else {
            return FollowingQueryViewHolder.create(parent);
        }
    }
}
