/*
 * Profile screen for the signed-in user, built by ProfileFragment, that adds a community button
 * and refreshes the profile when a condition fires. newInstance stores the session user, or an
 * empty JSON object when there is none, plus an optional tab to open. onCreateView reads two flags
 * from the app flavor; they hide the community button and gate bookmark-count updates from the
 * collections broadcast. With a content fragment, the built view is cached and returned on later
 * calls.
 */
package com.garralix.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.CommunityActivity;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.flavor.Flavor;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.ConditionalTask;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.SessionManager;

import org.json.JSONObject;

public class HomeTabsFragment extends ProfileFragment {
  private boolean hasPremiumAccess;
  private boolean hasCommunityAccess;

  public static HomeTabsFragment newInstance(String tab) {
    HomeTabsFragment fragment = new HomeTabsFragment();
    JSONObject user = SessionManager.getInstance().getUser();
    // A signed-out session gets an empty user object, so the bundle still has a user entry.
    if(user == null) {
      user = new JSONObject();
    }
    Bundle args = new Bundle();
    CraftDataStore.putUserInBundle(args, user);
    // An empty or null tab string is not stored, so no tabToOpen key is set.
    if(!TextUtils.isEmpty(tab)) {
      args.putString("tabToOpen", tab);
    }
    fragment.setArguments(args);
    return fragment;
  }

  View communityButton;
  private View cachedView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inside a content fragment the created view is reused
    if(hasContentFragment()) {
      // The first build is cached and returned, so the setup below runs once; without a content
      // fragment the view is rebuilt each time.
      if(this.cachedView != null) {
        return this.cachedView;
      }
    }

    // If either flag is true, the community button is hidden and bookmark count updates are
    // enabled.
    Flavor flavor = CraftApplication.requireInstance().getConfiguration();
    hasPremiumAccess = flavor.isVisible();
    hasCommunityAccess = flavor.isTrackable();

    this.cachedView = super.onCreateView(inflater, container, savedInstanceState);

    communityButton = this.cachedView.findViewById(R.id.btn_community);
    // Shown by default, then hidden again below when either flag is set.
    communityButton.setVisibility(View.VISIBLE);
    communityButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        CommunityActivity.start(getActivity());
      }
    });

    if(hasCommunityAccess || hasPremiumAccess) {
      communityButton.setVisibility(View.GONE);
    }

    // Starts true when signed out, so the first condition firing refreshes; when signed in, the
    // first firing only sets the flag.
    pendingRefresh = !SessionManager.getInstance().isLoggedIn();

    boolean isTab = hasContentFragment();
    if(!isTab) {
      // Pads the list by the bottom navigation height when not inside a content fragment.
      listContainer.setPadding(0, 0, 0, ResourceUtils.getDimensionPixelSize(R.dimen.bottom_bar_navigation_size));
    }

    registerListener(new ConditionalTask() {
      @Override
      public void onConditionTrue() {
        // Example: signed in at creation, pendingRefresh is false, so the first firing only sets
        // it and the second reloads the user, name and profile. From then on, every firing
        // reloads.
        if(pendingRefresh) {
          updateUser(SessionManager.getInstance().getUser());
          updateName();
          requestProfile(pendingRefresh);

        } else {
          pendingRefresh = true;
        }
      }
    });

    return this.cachedView;
  }

  BroadcastManagerHelper.ActionReceiver collectionsReceiver = new BroadcastManagerHelper.ActionReceiver("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COLLECTIONS_UPDATE") {
    @Override
    public void onCollectionsUpdate(Intent intent) {
      // Bookmark counts update only when one of the flavor flags is set.
      if(hasCommunityAccess || hasPremiumAccess) {
        updateBookmarksCount();
      }
    }
  };

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Registered for this receiver's own actions and removed again in onDetach.
    BroadcastManagerHelper.registerReceiver(getActivity(), collectionsReceiver, collectionsReceiver.getActions());
  }

  /**
   * Overwritten in onCreateView and read by the condition task registered there.
   */
  boolean pendingRefresh = false;

  @Override
  public void onDetach() {
    BroadcastManagerHelper.unregisterReceiver(getActivity(), collectionsReceiver);
    super.onDetach();
  }


  @Override
  public boolean focusCurrentView() {
    return true;
  }
}
