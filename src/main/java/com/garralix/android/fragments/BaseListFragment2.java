/*
 * Hosts a list inside a parent fragment and ties the list's taps and reactions to actions.
 * onCreateView builds the view and BaseListController once, then returns the same view on later
 * calls. A reaction is applied to the item's JSON and its row redrawn at once, then sent to the
 * server on CraftApplication.singleExecutor. On an error response or a thrown exception, the same
 * reaction is applied again on the UI thread and the row is redrawn. The parent supplies the
 * content fragment and, when used as a tab, must be a CommunityFragment.
 */
package com.garralix.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.services.AppIndexingService;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ReactionManager;
import com.garralix.android.util.SessionManager;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.views.lists.BaseListController;
import com.garralix.android.views.lists.BaseRecyclerAdapter;

import org.json.JSONObject;

/**
 * List fragment that is embedded in another fragment; the content fragment is taken from the parent.
 */
public class BaseListFragment2 extends BaseFragment {
  /**
   * Returns a fresh instance with no arguments; all setup happens in onCreateView.
   */
  public static BaseListFragment2 focusCurrentView() {
    BaseListFragment2 fragment = new BaseListFragment2();
    return fragment;
  }

  /**
   * Kept for the life of the fragment instance, so the layout, controller and listeners are built
   * only once.
   */
  View rootView;

  BaseListController listController;
  SwipeRefreshLayout swipeRefresh;
  RecyclerView recyclerView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // On a second call the cached view is returned as it is. The controller and listener setup
    // below is skipped, so it is not repeated.
    if(rootView != null) {
      return rootView;
    }

    rootView = inflater.inflate(R.layout.fragment_base_list, container, false);
    swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
    recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
    recyclerView.setBackgroundResource(R.color.white);
    rootView.setBackgroundResource(R.color.white);

    listController = new BaseListController(getActivity(), recyclerView, swipeRefresh, checkPermissions(), false);
    listController.setOnItemClickListener((object, position, holder) -> onItemClick(object, position, holder));
    listController.setItemListener(new BaseListController.ItemListener() {
      @Override
      public void onShareClicked(JSONObject object, int position) {
        checkExperience(object);
      }

      @Override
      public void onFavoriteClicked(JSONObject object, int position, View buttonView, boolean buttonIsDown) {

      }
    });
    listController.setItemActionListener(new BaseListController.ItemActionListener() {
      @Override
      public void onAddReactionClicked(JSONObject object, int position) {
        // The picker is shown only while attached and when the host is a BaseActivity; otherwise
        // the tap does nothing. The chosen emoji goes to onLikeClicked.
        if(isAttached()) {
          if(getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showEmojiPicker(object, position, new BaseActivity.EmojiSelectionListener() {
              @Override
              public void onEmojiSelected(JSONObject object, int position, String reaction) {
                BaseListFragment2.this.onLikeClicked(object, position, reaction);
              }
            });
          }
        }
      }

      private void handleReaction(JSONObject object, int position, String reaction) {
        BaseListFragment2.this.onLikeClicked(object, position, reaction);
      }

      @Override
      public void onReactionSelected(JSONObject object, int position, String reaction) {
        runOnActivity(() -> handleReaction(object, position, reaction));
      }
    });

    // Only admins get delete on long click. After a delete, setParentRefreshing updates the
    // project count when the parent is a ProfileFragment.
    if(SessionManager.getInstance().isAdmin()) {
      BaseRecyclerAdapter.enableDeleteOnLongClick(getContext(), listController, () -> setParentRefreshing());
    }

    // As a tab, the parent is cast to CommunityFragment, so any other parent type throws
    // ClassCastException here. The parent then receives the list's scroll and refresh views.
    if(isTabFragment()) {
      CommunityFragment communityFragment = (CommunityFragment) getParentFragment();
      communityFragment.attachScrollListener(recyclerView, swipeRefresh);
    }

    return rootView;
  }


  private void onItemClick(JSONObject object, int position, RecyclerView.ViewHolder holder) {
    openObject(object);
  }

  private void setParentRefreshing() {
    if(getParentFragment() instanceof ProfileFragment) {
      ((ProfileFragment) getParentFragment()).updateProjectsCount(false);
    }
  }

  /**
   * The reaction is applied to the JSON and the visible row redrawn before the network call.
   * findViewHolderForAdapterPosition returns null when the row is off screen; then only the data
   * changes, and the row shows it when bound again. The boolean from applyReaction is passed as
   * both isFavorite and shouldTrackLike.
   */
  private void onLikeClicked(JSONObject object, int position, String reaction) {
    boolean isFavorite = ReactionManager.applyReaction(object, SessionManager.getInstance().getUserId(), reaction);
    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
    if(holder instanceof BaseListController.ItemViewHolder) {
      ((BaseListController.ItemViewHolder) holder).updateReactions(object);
    }

    CraftApplication.singleExecutor.submit(() -> performLikeRequest(object, reaction, isFavorite, position, isFavorite));
  }

  /**
   * Runs on the background executor. An error in the response goes to onLikeError on the UI
   * thread, but only while an activity is present. A success indexes the object and logs a
   * LikeAction view only when shouldTrackLike is false. A thrown exception is logged and goes to
   * onLikeFailure.
   */
  private void performLikeRequest(JSONObject object, String reaction, boolean isFavorite, int position, boolean shouldTrackLike) {
    try {
      ApiResponse likeResponse = Api.reactFromJson(object, reaction, isFavorite).execute();
      if(likeResponse.getError() != null) {
        if(getActivity() != null) {
          getActivity().runOnUiThread(() -> onLikeError(object, reaction, position, likeResponse));
        }
      } else if(!shouldTrackLike) {
        AppIndexingService.indexObject(object);
        AppIndexingService.logView(object, "LikeAction");
      }
    } catch(Exception ex) {
      ErrorLogger.log(ex);
      getActivity().runOnUiThread(() -> onLikeFailure(object, reaction, position));
    }
  }

  /**
   * Applies the same reaction a second time to the item's JSON, redraws the row through the
   * controller and shows the server's error.
   */
  private void onLikeError(JSONObject object, String reaction, int position, ApiResponse response) {
    ReactionManager.applyReaction(object, SessionManager.getInstance().getUserId(), reaction);
    listController.notifyItemChanged(position);
    DialogUtils.showRequestError(getActivity(), response.getError());
  }

  /**
   * Same as onLikeError but shows no dialog; used when the request threw instead of returning an
   * error.
   */
  private void onLikeFailure(JSONObject object, String reaction, int position) {
    ReactionManager.applyReaction(object, SessionManager.getInstance().getUserId(), reaction);
    listController.notifyItemChanged(position);
  }

  @Override
  public NavigationFragment getContentFragment() {
    // Delegates to the parent, which must be a non-null BaseFragment.
    return ((BaseFragment) super.getParentFragment()).getContentFragment();
  }

  @Override
  public boolean hasContentFragment() {
    return true;
  }
}
