/*
 * Shows a list that cannot be swiped to refresh. Every row, whatever its view type, uses
 * CollectionUserViewHolder.create(parent, 1), and createRequest returns null, so this adapter
 * builds no request of its own.
 */
package com.garralix.android.views.lists;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.http.api.ApiCall;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.CollectionUserViewHolder;

public class ItemListAdapter extends RemoteListAdapter {

    public ItemListAdapter(RecyclerView recyclerView) {

        super(recyclerView, null, false);

        setSwipeEnabled(false);
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return CollectionUserViewHolder.create(parent, 1);
    }

    @Override
    public ApiCall createRequest(){
        return null;
    }

}
