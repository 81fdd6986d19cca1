/*
 * Lists the users and search queries that the profile's user follows, in a FollowingsList. The
 * view is built once and reused after that. Tapping a user row opens that profile, and tapping a
 * "search_query" item opens search results. An animated empty view and a find-people onboarding
 * button exist only for the own profile. A toggle-follow receiver supplied by getScreenState
 * reloads the list at once and sets refreshNeeded, which makes onResume reload it once more.
 */
package com.garralix.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.activities.UsersToFollowListActivity;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.holders.UserDetailsViewHolder;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.FollowingsList;

import org.json.JSONObject;

public class UserFollowingsFragment extends OnboardingProfileFragment {

    private View rootView;
    private FollowingsList adapter;
    /**
     * This stays null for other profiles, so the list listener's animations do nothing there.
     */
    View emptyView;
    /**
     * Set by the follow-toggle receiver and cleared after the reload in onResume.
     */
    boolean refreshNeeded = false;

    public static UserFollowingsFragment newInstance(JSONObject user) {
        UserFollowingsFragment fragment = new UserFollowingsFragment();

        if (user != null) {
            setUserArguments(fragment, user);
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A rebuilt view is not made; the cached one is returned as it is.
        if (rootView != null) {
            return rootView;
        }

        rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (isOwnProfile) {
            bindViews(rootView);

            emptyView = rootView.findViewById(R.id.empty_view_container);

        }

        adapter = new FollowingsList(recyclerView, swipeRefreshLayout, userId);
        adapter.setOnItemClickListener(this::handleItemClick);

        // The listener is set in both modes, but it only has an effect when emptyView exists.
        adapter.setListener(new BaseRecyclerAdapter.ListStateListener() {
            @Override
            public void onLoadStart() {

            }

            @Override
            public void onEmptyChanged(boolean isLoading) {
                if (emptyView != null) {
                    if (isLoading) {
                        ViewAnimations.fadeIn(emptyView);
                    } else {
                        ViewAnimations.hide(emptyView);
                    }
                }
            }

            @Override
            public void onLoadFailure(Failure failure) {

            }
        });

        // The toolbar title is the localized "following" string.
        ViewUtils.setupToolbar(this, rootView, recyclerView, LocalizedStrings.getString(R.string.following, new Object[0]));

        return rootView;
    }

    private void handleItemClick(JSONObject item, int position, RecyclerView.ViewHolder viewHolder) {
        String type = item.optString("type");
        // The holder type is checked first, so a user row opens a profile whatever its "type".
        // Other rows respond only when the type is "search_query", and any other type is ignored.
        if (viewHolder instanceof UserDetailsViewHolder) {
            View avatar = ((UserDetailsViewHolder) viewHolder).getAvatarView();
            IntentLauncher.openUserProfile(getActivity(), item, avatar.getMeasuredWidth(), avatar);
        } else if ("search_query".equals(type)) {
            IntentLauncher.openSearchResults(getActivity(), item);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_user_followings_list;
    }

    @Override
    public BroadcastManagerHelper.ActionReceiver getScreenState() {
        // The receiver listens only for the toggle-follow action. Its arguments are not used, so
        // any follow change triggers a full reload.
        return new BroadcastManagerHelper.ActionReceiver("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW") {
            @Override
            public void onToggleFollow(Intent intent, String followedType, String followedRemoteId, boolean isFollowed) {
                // The receiver reloads immediately and sets refreshNeeded, so onResume reloads
                // again.
                refreshNeeded = true;
                // The empty view is hidden before the reload, so it does not stay on screen while
                // the new list loads.
                if (emptyView != null) {
                    ViewAnimations.hide(emptyView);
                }
                adapter.reload();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter check guards a resume that comes before onCreateView. In that case the flag
        // stays set for a later resume.
        if (refreshNeeded && adapter != null) {
            if (emptyView != null) {
                ViewAnimations.hide(emptyView);
            }
            adapter.reload();
            refreshNeeded = false;
        }
    }

    @Override
    public void bindViews(View rootView) {
        super.bindViews(rootView);

        // The empty-state text, the find-people label and the image are set for the own profile
        // only.
        profileTextView.setText(R.string.you_arent_following_anyone_at_this_time);
        profileButton.setText(R.string.find_people);
        profileImageView.setImageResource(R.drawable.ic_onboarding_profile_followings);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The find-people button opens the list of suggested users to follow.
                UsersToFollowListActivity.open(getActivity());
            }
        });
    }

    @Override
    public String getTrackingName() {
        return "Profile Following View";
    }
}
