/*
 * Builds a follow-recommendation list once the activity is created. Tapping a row opens that
 * user's profile, passing the row's avatar view and its measured width to
 * IntentLauncher.openUserProfile.
 */
package com.garralix.android.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.util.IntentLauncher;
import com.garralix.android.views.holders.UserDetailsViewHolder;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.FollowRecommendationAdapter;

import org.json.JSONObject;

/**
 * Fragment used for found a user in a list.
 */
public class ProfileMediaFragment extends BaseListFragment {

  protected FollowRecommendationAdapter adapter;

  public static ProfileMediaFragment newInstance() {
    ProfileMediaFragment profileMediaFragment = new ProfileMediaFragment();
    return profileMediaFragment;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Setup list
    adapter = new FollowRecommendationAdapter(recyclerView, swipeRefreshLayout);
    adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(JSONObject object, int position,
          RecyclerView.ViewHolder viewHolder) {

        // Only rows bound to a UserDetailsViewHolder react, because the avatar view comes from
        // that holder type; taps on other rows are ignored.
        if (viewHolder instanceof UserDetailsViewHolder) {
          View avatar = ((UserDetailsViewHolder) viewHolder).getAvatarView();
          IntentLauncher.openUserProfile(getActivity(), object, avatar.getMeasuredWidth(), avatar);
        }
      }
    });

  }
}
