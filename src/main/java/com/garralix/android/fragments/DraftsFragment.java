/*
 * Shows the user's drafts in a list that reloads whenever an item is updated or deleted, or the
 * user's items finish loading. The superclass's onCreateView() supplies the layout, recyclerView
 * and swipeRefreshLayout, and the adapter is then built on them. Tapping a row passes its JSON to
 * openObject(). The view is inflated once and reused on later onCreateView() calls. One receiver,
 * created with the fragment, is registered in onAttach() and removed in onDetach().
 */
package com.garralix.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.views.lists.MyDraftsAdapter;

import org.json.JSONObject;

public class DraftsFragment extends OnboardingProfileFragment {

    public static DraftsFragment newInstance() {
        return new DraftsFragment();
    }


    View rootView;

    MyDraftsAdapter adapter;

    /**
     * Whichever of the three actions a broadcast carries, the base receiver handles it first and
     * then the adapter reloads its whole list.
     */
    BroadcastManagerHelper.ActionReceiver itemReceiver = new BroadcastManagerHelper.ActionReceiver(
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_CRAFT_ITEMS_SUCCESS") {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            adapter.reload();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null rootView means the view was built on an earlier pass, so the same view,
        // adapter and list state are returned instead of being built again.
        if (rootView != null) {
            // Back from the back stack the old pager still holds the kept view, so it is detached.
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // The adapter is created only on the first pass, after super.onCreateView() has set the
        // recyclerView and swipeRefreshLayout it is given.
        adapter = new MyDraftsAdapter(recyclerView, swipeRefreshLayout);

        adapter.setOnItemClickListener(this::onItemOpened);

        return rootView;
    }

    /**
     * Position and holder are ignored; only the row's JSON decides what opens.
     */
    private void onItemOpened(JSONObject itemDetail, int position, RecyclerView.ViewHolder holder) {
        this.openObject(itemDetail);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_my_drafts;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered on attach and unregistered in onDetach(), so each registration has exactly one
        // matching removal.
        BroadcastManagerHelper.registerReceiver(getActivity(), itemReceiver, itemReceiver.getActions());
    }

    @Override
    public void onDetach() {
        BroadcastManagerHelper.unregisterReceiver(getActivity(), itemReceiver);
        super.onDetach();
    }

}
