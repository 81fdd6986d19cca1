/*
 * Shows rows loaded from one given URL with an uncached request. Every row uses a "show_more_list"
 * collection holder.
 */
package com.garralix.android.views.lists;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.CollectionHolderFactory;

public class UrlListAdapter extends RemoteListAdapter {

    String url;

    public UrlListAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout, String url) {

        super(recyclerView, swipeRefreshLayout, false);

        // Set before refresh() so createRequest(), which reads it, already has the URL.
        this.url = url;

        // The first load starts as soon as the adapter is constructed.
        refresh();
    }

    @Override
    public ApiCall createRequest(){

        // The URL is used as given, with no extra paging parameters added.
        return Api.getUncached(url);
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        BaseItemViewHolder holder = CollectionHolderFactory.create(parent, getHelper(), "show_more_list");
        return holder;
    }
}
