/*
 * Shows the followers of the profile's user in a FollowersList, and builds the view once and
 * reuses it after that. Tapping a row opens that user's profile, with the avatar view passed
 * along. For the own profile, the onboarding block is bound, and the empty view fades in when the
 * list empties or when a load fails with no items. The onboarding button invites friends when the
 * profile belongs to the signed-in user and the invite dialog can show. Otherwise it starts a
 * project.
 */
package com.garralix.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ShareUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.views.holders.UserDetailsViewHolder;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.FollowersList;

import org.json.JSONObject;

public class UserFollowersFragment extends OnboardingProfileFragment {

    /**
     * Once set, onCreateView returns this view and does not create the adapter or listeners again.
     */
    private View rootView;
    private FollowersList adapter;
    /**
     * This is only assigned for the own profile. For other profiles it stays null, and the
     * listener's null checks skip the animations.
     */
    View emptyView;

    public static UserFollowersFragment newInstance(JSONObject user) {
        UserFollowersFragment fragment = new UserFollowersFragment();

        if (user != null) {
            setUserArguments(fragment, user);
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike the collections screen, the cached view is returned without being detached from
        // any previous parent.
        if (rootView != null) {
            return rootView;
        }
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (isOwnProfile) {
            bindViews(rootView);

            emptyView = rootView.findViewById(R.id.empty_view_container);

        }

        // The adapter is built in both modes and loads the list for userId.
        adapter = new FollowersList(recyclerView, swipeRefreshLayout, userId);

        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder viewHolder) {
                // Only user rows respond to a tap. The avatar's measured width and the avatar view
                // are passed to openUserProfile.
                if (viewHolder instanceof UserDetailsViewHolder) {
                    View avatar = ((UserDetailsViewHolder) viewHolder).getAvatarView();
                    IntentLauncher.openUserProfile(getActivity(), item, avatar.getMeasuredWidth(), avatar);
                }
            }
        });

        // The empty-view listener is only attached for the own profile.
        if (isOwnProfile) {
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
                    // After a failed load, the empty view appears only if no rows are shown. Rows
                    // that loaded earlier stay visible.
                    if (emptyView != null && adapter.getItems().size() == 0) {
                        ViewAnimations.fadeIn(emptyView);
                    }
                }
            });
        }

        // The toolbar title is the localized "followers" string.
        ViewUtils.setupToolbar(this, rootView, recyclerView, LocalizedStrings.getString(R.string.followers, new Object[0]));

        return rootView;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_user_followers_list;
    }

    @Override
    public void bindViews(View rootView) {
        super.bindViews(rootView);

        profileTextView.setText(R.string.followers_tab_empty_message);
        profileImageView.setImageResource(R.drawable.ic_onboarding_profile_followers);

        // The invite button depends on the signed-in user matching the profile's userId, and on
        // the invite dialog being able to show. Every other case gets the start-project button.
        if (SessionManager.getInstance().getUserId() == userId) {
            if (com.facebook.share.widget.AppInviteDialog.canShow()) {
                profileButton.setText(R.string.invite_friends_to_join);
                profileButton.setOnClickListener(this::inviteFriends);

            } else {
                setStartProjectButton();
            }
        } else {
            setStartProjectButton();
        }
    }

    /**
     * Both callbacks dismiss the progress dialog, but only onResponse records the analytics event
     * with the signed-in user's id.
     */
    private void inviteFriends(View v) {

        ShareUtils.shareWithBranch(getActivity(), getProgressHelper(), new ApiCallback() {
            @Override
            public void onComplete(ApiResponse result) {
                dismissBaseDialog();
            }

            @Override
            public void onResponse(ApiResponse apiResponse) {
                dismissBaseDialog();
                AnalyticsHelper.trackEventAsync("Invite Friends Home", new Object[]{"User ID",
                        SessionManager.getInstance().getUserIdString()});
            }
        });
    }

    private void setStartProjectButton(){
        profileButton.setText(R.string.start_a_project);
        profileButton.setOnClickListener(this::onStartProjectClick);
    }

    private void onStartProjectClick(View v) {
        // The start-project button calls shareWhatsapp with the "profileonboarding" tag.
        IntentLauncher.shareWhatsapp(getActivity(), "profileonboarding");
    }

    @Override
    public String getTrackingName() {
        return "Profile Followers View";
    }
}
