/*
 * Shows a list of photo reports in a swipe-to-refresh recycler and reloads it when any of four
 * item or report broadcasts arrives. onCreateView builds the view only once and keeps it in
 * rootView, so later calls hand back the same view and adapter. Item taps go to openObject, admins
 * get long-press delete, and in tab mode the recycler is handed to the parent CommunityFragment.
 * The broadcast receiver is registered in onAttach and removed in onDetach.
 */
package com.garralix.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.PhotoReportFeedAdapter;

import org.json.JSONObject;

public class PhotoReportFragment extends BaseFragment {
    View rootView;
    PhotoReportFeedAdapter adapter;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;

    public PhotoReportFragment() {
    }

    public static PhotoReportFragment newInstance() {
        return new PhotoReportFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Returning the kept view keeps the existing adapter and its loaded items, instead of
        // inflating a second list with a fresh adapter.
        if (null != rootView) {
            return rootView;
        }

        rootView = inflater.inflate(
                R.layout.fragment_photo_report, container, false);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        adapter = new PhotoReportFeedAdapter(recyclerView, swipeRefresh, null, null);

        adapter.setOnItemClickListener(this::onPhotoSelected);

        // Long-press delete is wired only for admin sessions. The Runnable makes a parent
        // ProfileFragment recount its projects; under any other parent it does nothing.
        if (SessionManager.getInstance().isAdmin()) {
            BaseRecyclerAdapter.enableDeleteOnLongClick(getContext(), adapter, new Runnable() {
                @Override
                public void run() {
                    if (getParentFragment() instanceof ProfileFragment) {
                        ProfileFragment fragment = (ProfileFragment) getParentFragment();
                        fragment.updateProjectsCount(false);
                    }
                }
            });
        }
        // The cast assumes that when isTabFragment() is true the parent is a CommunityFragment,
        // which is then given both the recycler and the refresh layout to watch scrolling.
        if (isTabFragment()) {
            ((CommunityFragment) getParentFragment())
                    .attachScrollListener(recyclerView, swipeRefresh);
        }

        return rootView;
    }

    private void onPhotoSelected(JSONObject photo, int pos,
            RecyclerView.ViewHolder holder) {
        openObject(photo);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A failure while registering is logged rather than thrown, so attaching the fragment goes
        // ahead even without broadcast updates.
        try {
            BroadcastManagerHelper.registerReceiver(getActivity(), itemReceiver, itemReceiver.getActions());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onDetach() {
        try {
            BroadcastManagerHelper.unregisterReceiver(getActivity(), itemReceiver);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        super.onDetach();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Field initializers run at construction, so this receiver and its action list already exist
     * when onAttach registers it.
     */
    BroadcastManagerHelper.ActionReceiver itemReceiver = new BroadcastManagerHelper.ActionReceiver(
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_PHOTO_REPORT_SUCCESS",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_CRAFT_ITEMS_SUCCESS") {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);

            // The receiver is live from onAttach, but the adapter is only created in onCreateView,
            // so a broadcast arriving in between is skipped by this check.
            if (adapter != null) {
                adapter.refresh();
            }
        }
    };

}
