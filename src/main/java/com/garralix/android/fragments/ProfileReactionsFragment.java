/*
 * Shows a user's reactions in a list under a header toolbar, and tapping an item opens the reacted
 * object. The root view and adapter are built once and then cached. On the own profile, onboarding
 * text and an empty-state view are bound, and the empty view is shown or hidden as the list
 * empties or fills. getScreenState supplies a receiver for reaction-toggle broadcasts that edits
 * the list in place, scrolls to the top for a new reaction and updates the parent profile's
 * reactions count.
 */
package com.garralix.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.ReactionListAdapter;

import org.json.JSONObject;

public class ProfileReactionsFragment extends OnboardingProfileFragment {

  View emptyView;
  private ReactionListAdapter adapter;
  private View cachedView;

  public static ProfileReactionsFragment newInstance(JSONObject user) {
    ProfileReactionsFragment feedFragment = new ProfileReactionsFragment();
    if (user != null) {
      setUserArguments(feedFragment, user);
    }
    return feedFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The cached root is returned as it is, without detaching it from an earlier parent. The
    // adapter and header setup below run only on the first call.
    if (cachedView != null) {
      return cachedView;
    }

    cachedView = super.onCreateView(inflater, container, savedInstanceState);

    // Onboarding views and the empty-state container are bound only on the own profile; on other
    // profiles emptyView stays null and every empty-state toggle below is skipped.
    if (isOwnProfile) {
      bindViews(cachedView);
      emptyView = cachedView.findViewById(R.id.empty_view_container);
    }

    // Setup list
    adapter = new ReactionListAdapter(recyclerView, swipeRefreshLayout, userId);
    adapter.setOnItemClickListener(this :: onItemClick);
    adapter.setListener(new BaseRecyclerAdapter.ListStateListener() {

      @Override
      public void onEmptyChanged(boolean doShow) {
        if (emptyView != null) {
          if (doShow) {
            ViewAnimations.fadeIn(emptyView);
          } else {
            ViewAnimations.hide(emptyView);
          }
        }
      }

      @Override
      public void onLoadFailure(Failure failure) {
      }

      @Override
      public void onLoadStart() {
      }
    });

    // Add padding for header
    int paddingTop = ResourceUtils.getDimensionPixelSize(R.dimen.toolbar_size);
    // A top padding of one toolbar height keeps the first row below the header, and with clipping
    // off, rows still scroll underneath it.
    recyclerView.setPadding(0, paddingTop, 0, 0);
    recyclerView.setClipToPadding(false);

    // Setup header
    String title = LocalizedStrings.getString(R.string.reactions);
    ViewUtils.setupToolbar(ProfileReactionsFragment.this, cachedView, recyclerView, title);

    return cachedView;
  }

  private void onItemClick(JSONObject object, int index, RecyclerView.ViewHolder viewHolder) {
    openObject(object);
  }

  @Override
  public BroadcastManagerHelper.ActionReceiver getScreenState() {
    // The receiver reads adapter and recyclerView when a broadcast arrives, so it expects
    // onCreateView to have created them already.
    return new BroadcastManagerHelper.ActionReceiver("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_REACTION") {

      @Override
      public void onToggleReaction(Intent intent, JSONObject object, String reaction, boolean triggerUndo) {
        // An undo removes the matching reaction. Otherwise a local item holding the reaction, its
        // subject and the session user as author is inserted, so the list changes without a
        // reload.
        if (triggerUndo) {
          adapter.removeReaction(object, reaction);
        } else {
          try {
            JSONObject newReaction = new JSONObject();
            newReaction.put("reaction", reaction);
            newReaction.put("subject", object);
            newReaction.put("author", SessionManager.getInstance().getUser());
            // This branch runs only when triggerUndo is false, so the new item goes to position 0.
            adapter.getItems().add(triggerUndo ? 1 : 0, newReaction);
            adapter.notifyItemInserted(triggerUndo ? 1 : 0);

            // The scroll is posted so that it runs after the insert has been laid out.
            recyclerView.post(this :: scrollToTop);
          } catch (Exception e) {
            ErrorLogger.log(e);
          }
        }

        // The parent's reactions count gets triggerUndo in both branches, so it can tell an undo
        // from a new reaction.
        if (getParentFragment() instanceof ProfileFragment) {
          ((ProfileFragment) getParentFragment()).updateReactionsCount(triggerUndo);
        }

        // The empty state is recomputed from the item count after each change; for example,
        // undoing the last reaction leaves zero items and fades the empty view in.
        if (emptyView != null) {
          if (adapter.getItems().size() > 0) {
            ViewAnimations.hide(emptyView);
          } else {
            ViewAnimations.fadeIn(emptyView);
          }
        }
      }

      /**
       * Scroll list to top.
       */
      private void scrollToTop() {
        ProfileReactionsFragment.this.recyclerView.smoothScrollToPosition(0);
      }
    };
  }


  @Override
  public int getLayoutResId() {
    return R.layout.fragment_user_reactions_list;
  }

  @Override
  public String getTrackingName() {
    return "Profile Reactions View";
  }

  @Override
  public void bindViews(View rootView) {
    super.bindViews(rootView);

    profileTextView.setText(R.string.reactions_tab_empty_message);
    profileButton.setText(R.string.explore_new_projects);
    profileImageView.setImageResource(R.drawable.ic_onboarding_profile_reactions);
    // The button does something only when the host is a HomeActivity, which it switches to
    // explore.
    profileButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (getActivity() instanceof HomeActivity) {
          ((HomeActivity) getActivity()).openExplore();
        }
      }
    });
  }
}
