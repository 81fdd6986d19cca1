/*
 * Shows a profile's list of items through a WaitingApprovalAdapter, and tapping a row opens that
 * item with openObject. The root view and adapter are built on the first onCreateView and cached
 * for later calls. On the own profile, or for an admin, rows can be deleted by long press, and
 * each delete asks a ProfileFragment parent to update its projects count.
 */
package com.garralix.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.WaitingApprovalAdapter;

import org.json.JSONObject;

public class ProfileBaseListFragment extends OnboardingProfileFragment {

  View emptyView;
  BaseRecyclerAdapter adapter;

  public static ProfileBaseListFragment newInstance() {
    ProfileBaseListFragment fragment = new ProfileBaseListFragment();
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set in onCreate so the flag is already false when the inherited onCreateView runs.
    autoRefresh = false;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // emptyView holds the whole root view from super.onCreateView; later calls return it
    // detached from the old pager, so the adapter is built only once.
    if (emptyView != null) {
      if (emptyView.getParent() != null) ((ViewGroup) emptyView.getParent()).removeView(emptyView);
      return emptyView;
    }
    emptyView = super.onCreateView(inflater, container, savedInstanceState);

    // Setup list
    adapter = new WaitingApprovalAdapter(recyclerView, swipeRefreshLayout);
    adapter.setOnItemClickListener(this :: onItemClick);

    // Long-press delete is enabled only when isOwnProfile is set or the session user is an admin,
    // and updateParentState runs after a delete.
    if (isOwnProfile || SessionManager.getInstance().isAdmin()) {
      BaseRecyclerAdapter.enableDeleteOnLongClick(getContext(), adapter, this :: updateParentState);
    }

    return emptyView;
  }

  private void onItemClick(JSONObject object, int index, RecyclerView.ViewHolder viewHolder) {
    openObject(object);
  }

  private void updateParentState() {
    // If the parent is another fragment type, or there is no parent, nothing is updated.
    if (getParentFragment() instanceof ProfileFragment) {
      ((ProfileFragment) getParentFragment()).updateProjectsCount(false);
    }
  }

  @Override
  public boolean isOnboardingPending() {
    return false;
  }

  @Override
  public int getLayoutResId() {
    return R.layout.fragment_base_list;
  }
}
