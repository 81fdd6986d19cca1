/*
 * Shows an onboarding card with an image, a text and a button, and works out whose profile it
 * belongs to. When the card becomes visible, it asks the parent ProfileFragment to hide or show
 * its floating action button. The base class always reports onboarding as not pending, so only a
 * subclass that overrides isOnboardingPending and turns off autoRefresh can reach the showFab
 * path.
 */
package com.garralix.android.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.garralix.android.R;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.SessionManager;

import org.json.JSONObject;

/**
 * Reads its user from getParentFragment() when that is a ProfileFragment, and from the userId argument otherwise.
 * Visibility changes are passed to the ProfileFragment only for the own profile.
 */
public class OnboardingProfileFragment extends BaseListFragment {

    protected long userId;
    protected boolean isOwnProfile;
    /**
     * pendingLoad is declared here with no reader in this class.
     */
    protected boolean pendingLoad = false;
    protected JSONObject userJson;

    protected AppCompatImageView profileImageView;
    protected TextView profileButton;
    protected TextView profileTextView;

    /**
     * While true, setUserVisibleHint always takes the hideFab path, even when onboarding is
     * pending.
     */
    boolean autoRefresh = true;

    /**
     * A null searchUser leaves the fragment's arguments untouched. Otherwise any earlier arguments
     * are replaced by a Bundle holding only userId, which is 0 when the JSON has no id.
     */
    public static void setUserArguments(Fragment fragment, JSONObject searchUser) {
        if (searchUser != null) {
            try {
                long userId = searchUser.optLong("id", 0);
                final Bundle args = new Bundle();
                args.putLong("userId", userId);
                fragment.setArguments(args);
            } catch (Exception error) {
                ErrorLogger.log(error);
            }
        }
    }

    /**
     * A null view is ignored and leaves the three fields as they were.
     */
    public void bindViews(View view) {
        if (view != null) {
            profileImageView = view.findViewById(R.id.onboarding_profile_image_view);
            profileTextView = view.findViewById(R.id.onboarding_profile_text_view);
            profileButton = view.findViewById(R.id.onboarding_profile_button);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A ProfileFragment getParentFragment() takes priority over arguments. userId stays 0 when its user JSON
        // is null.
        if (getParentFragment() instanceof ProfileFragment) {
            final ProfileFragment fragment = (ProfileFragment) getParentFragment();
            isOwnProfile = fragment.isMyProfile();
            userJson = fragment.getUser();
            if (userJson != null) {
                userId = userJson.optLong("id");
            }
        } else if (getArguments() != null) {
            // Without a userId key this gives -1, which the own-profile check compares with the
            // session user id.
            userId = getArguments().getLong("userId", -1);
            isOwnProfile = SessionManager.getInstance().getUserId() == userId;
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            // With the defaults here (no onboarding pending, autoRefresh true), every visible call
            // goes to notifyHostVisible.
            if (isOnboardingPending() && !autoRefresh) {
                notifyHostRevealed();
            } else {
                notifyHostVisible();
            }
        }
    }

    /**
     * Reads the parent on each call instead of the isOwnProfile field, so it is false whenever
     * there is no ProfileFragment parent, even if the arguments named the current user.
     */
    public boolean checkOwnProfile() {
        if (getParentFragment() instanceof ProfileFragment) {
            final ProfileFragment fragment = (ProfileFragment) getParentFragment();
            return fragment.isMyProfile();
        }
        return false;
    }

    /**
     * Notifies the profile host, only when this is the own profile.
     */
    public void notifyHostVisible() {
        if (!checkOwnProfile()) {
            return;
        }
        if (getUserVisibleHint()) {
            if (getParentFragment() instanceof ProfileFragment) {
                ((ProfileFragment) getParentFragment()).hideFab();
            }
        }
    }

    /**
     * Notifies the profile host, only while onboarding is pending on the own profile.
     */
    public void notifyHostRevealed() {
        if (!isOnboardingPending()) {
            return;
        }
        if (!checkOwnProfile()) {
            return;
        }
        if (getUserVisibleHint()) {
            if (getParentFragment() instanceof ProfileFragment) {
                ((ProfileFragment) getParentFragment()).showFab();
            }
        }
    }

    /**
     * The base card never reports pending onboarding.
     */
    public boolean isOnboardingPending() {
        return false;
    }

    /**
     * This fragment opts out of tracking.
     */
    @Override
    public boolean shouldTrack() {
        return false;
    }
}
