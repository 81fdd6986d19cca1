/*
 * Shows a user's craft items on their profile. The own profile uses PhotoReportNewAdapter; another
 * user's profile uses PhotoReportFeedAdapter with that userId. The view is built once and reused,
 * and onCreate switches autoRefresh off first. A receiver registered from attach to detach
 * refreshes the list on first save, update or delete of items whose modes pass
 * CraftItemUtils2.hasFlagFour, and on report or craft-items success. It refreshes only on the own
 * profile.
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
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.PhotoReportFeedAdapter;
import com.garralix.android.views.lists.PhotoReportNewAdapter;

import org.json.JSONObject;

public class UserCraftItemsFragment extends OnboardingProfileFragment {

    BaseRecyclerAdapter listAdapter;
    View rootView;

    public UserCraftItemsFragment() {
        // Required empty public constructor
    }

    public static UserCraftItemsFragment newInstance() {
        return new UserCraftItemsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the inherited flag is already false when onCreateView runs.
        autoRefresh = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The kept view carries the adapter and its loaded items, so returning it skips a reload
        // when the fragment comes back.
        if (null != rootView) {
            // Back from the back stack the old pager still holds the kept view, so it is detached.
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }

        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // The adapter choice is made once, when the view is first built, from isOwnProfile.
        if (isOwnProfile) {
            listAdapter = new PhotoReportNewAdapter(recyclerView, swipeRefreshLayout);
        } else {
            listAdapter = new PhotoReportFeedAdapter(recyclerView, swipeRefreshLayout, userId, null);
        }
        listAdapter.setOnItemClickListener(this::onItemClick);

        if (isOwnProfile) {
            // Long-press delete exists only on the own profile; afterwards the parent
            // ProfileFragment, if that is the parent, recounts its projects.
            BaseRecyclerAdapter.enableDeleteOnLongClick(getContext(), listAdapter, new Runnable() {
                @Override
                public void run() {
                    if (getParentFragment() instanceof ProfileFragment) {
                        ProfileFragment fragment = (ProfileFragment) getParentFragment();
                        fragment.updateProjectsCount(false);
                    }
                }
            });
        }

        return rootView;
    }

    private void onItemClick(JSONObject object, int pos,
            RecyclerView.ViewHolder viewHolder) {
        openObject(object);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_photo_report;
    }

    @Override
    public boolean isOnboardingPending() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered at attach time, before the view exists; refreshList checks listAdapter for
        // null to cover broadcasts in that gap.
        BroadcastManagerHelper.registerReceiver(getActivity(), broadcastReceiver, broadcastReceiver.getActions());
    }

    @Override
    public void onDetach() {
        BroadcastManagerHelper.unregisterReceiver(getActivity(), broadcastReceiver);
        super.onDetach();
    }

    BroadcastManagerHelper.ActionReceiver broadcastReceiver = new BroadcastManagerHelper.ActionReceiver(
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_WILL_FIRST_SAVE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_PHOTO_REPORT_SUCCESS",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_CRAFT_ITEMS_SUCCESS") {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
        }

        @Override
        public void onItemWillFirstSave(Intent intent, long itemId, int modes) {
            // First save gets modes as a parameter, while update and delete below read them from
            // the "modes" extra, defaulting to 0.
            if (CraftItemUtils2.hasFlagFour(modes)) {
                refreshList();
            }
        }

        @Override
        public void onItemUpdate(Intent intent, long position, long id, long creatorUserId, long modified) {
            int modes = intent.getIntExtra("modes", 0);
            if (CraftItemUtils2.hasFlagFour(modes)) {
                refreshList();
            }
        }

        @Override
        public void onItemDelete(Intent intent, long position, long i, long l, boolean deleteProject, long id) {
            int modes = intent.getIntExtra("modes", 0);
            if (CraftItemUtils2.hasFlagFour(modes)) {
                refreshList();
            }
        }

        @Override
        public void onUserPhotoReportSuccess(Intent intent) {
            refreshList();
        }

        @Override
        public void onUserCraftItemsSuccess() {
            refreshList();
        }

        private void refreshList() {
            // Another user's profile never refreshes from these broadcasts; the null check covers
            // broadcasts that arrive before onCreateView.
            if (isOwnProfile && null != listAdapter) {
                listAdapter.refresh();
            }
        }
    };

}
