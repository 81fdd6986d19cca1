/*
 * Shows a user's bookmarked items in a profile tab and opens each one according to its type.
 * newInstance stores the user in the arguments. The superclass builds the view from
 * getLayoutResId, and this class relies on it for recyclerView, userId and isOwnProfile, which go
 * into the LastOpenedAdapter. Inside a content fragment the built view is kept and reused. Each
 * click is recorded in FavoritesHistoryCache before navigating.
 */
package com.garralix.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.activities.CollectionItemsActivity;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.util.cache.FavoritesHistoryCache;
import com.garralix.android.views.lists.LastOpenedAdapter;

import org.json.JSONObject;

public class ProfileBookmarksFragment extends OnboardingProfileFragment {
    protected LastOpenedAdapter adapter;
    private View rootView;

    public ProfileBookmarksFragment() {
    }

    public static ProfileBookmarksFragment newInstance(JSONObject user) {
        ProfileBookmarksFragment fragment = new ProfileBookmarksFragment();
        // A null user leaves the fragment with no arguments at all.
        if (null != user) {
            setUserArguments(fragment, user);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is reused only when a content fragment hosts this one; otherwise a new view and
        // adapter are built on each call. A view can have only one parent, so it is detached
        // before being returned again.
        if (hasContentFragment() && null != rootView) {
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        this.swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        adapter = new LastOpenedAdapter(recyclerView, swipeRefreshLayout, userId, isOwnProfile);
        adapter.setOnItemClickListener(this::onItemClick);

        applyBottomBarPadding(recyclerView);

        return rootView;
    }

    private void onItemClick(JSONObject object, int position,
            RecyclerView.ViewHolder viewHolder) {

        // Every click is recorded in the history cache first, whatever the item's type.
        FavoritesHistoryCache.getInstance(getActivity()).markOpened(object);

        // Craft items open through IntentLauncher. Other types open as a collection: in place when
        // a content fragment hosts this one, otherwise in a new activity.
        if ("craft_item".equals(object.optString("type"))) {
            IntentLauncher.openVerticalObject(getSelf(), object);
        } else if (hasContentFragment()) {
            CollectionItemsFragment.openInFragment(this, object);
        } else {
            CollectionItemsActivity.startFromFragment(getSelf(), object);
        }
    }

    @Override
    public void scrollToTop() {
        if (null != recyclerView) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_profile_bookmarks;
    }

    @Override
    public void onDataReady() {
        // Called when the list data is ready, so the list starts at its first row.
        ViewUtils.scrollRecyclerTo(recyclerView, 0);
    }

    @Override
    public boolean isOnboardingPending() {
        return false;
    }

    @Override
    public String getTrackingName() {
        return "User Favorites View";
    }

}
