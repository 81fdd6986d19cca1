/*
 * Shows the list of forums through ForumList and opens a forum's thread list when a row is tapped.
 * Inside a tab, the app bar is hidden and the list's scrolling is given to the parent
 * CommunityFragment. On its own screen, a toolbar title is set and pull-to-refresh works only with
 * the app bar fully expanded. When the loaded list holds exactly one forum, that forum is handed
 * straight to the host activity. The add-thread button is set up but hidden.
 */
package com.garralix.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.activities.CommunityActivity;
import com.garralix.android.activities.ForumThreadEditActivity;
import com.garralix.android.activities.ForumThreadListActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.components.IconFontDrawable;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.ForumList;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONObject;

public class ForumListFragment extends FabFragment {

  /**
   * Static factory method.
   */
  public static ForumListFragment focusCurrentView() {
    // No arguments are set; all setup happens in onCreateView.
    ForumListFragment fragment = new ForumListFragment();
    return fragment;
  }

  public RecyclerView recyclerView;
  private ForumList listController;
  private SwipeRefreshLayout swipeRefresh;
  private FloatingActionButton fab;
  private Toolbar toolbar;
  /**
   * Passed to ForumThreadEditActivity by the add button. Nothing here assigns it, so it keeps its
   * default of 0.
   */
  private long forumId;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_forum_list, null);
    swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
    recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

    setupRecyclerView(recyclerView);
    getParentFragment();

    boolean isTabFragment = isTabFragment();
    // Outside a tab, the custom title view is hidden and the title goes on the Toolbar itself. A
    // CommunityActivity host uses setToolbarTitleRes; any other host sets, colours and styles the
    // title directly.
    if(!isTabFragment) {
      toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
      View titleTextView = toolbar.findViewById(R.id.toolbar_title_text_view);
      titleTextView.setVisibility(View.GONE);
      if(getActivity() instanceof CommunityActivity) {
        setToolbarTitleRes(toolbar, R.string.tab_forums, true);
      } else {
        String title = LocalizedStrings.getString(R.string.tab_forums, new Object[0]);
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(ResourceUtils.getColor(R.color.core_black));
        ViewUtils.applyToolbarTitleStyle(toolbar, (CharSequence) title);
      }
    }

    AppBarLayout appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);

    // As a tab, the parent shows the app bar. Otherwise the bar is registered and refresh is
    // allowed only at offset 0, so a pull while the bar is collapsing moves the bar instead of
    // starting a refresh.
    if(isTabFragment()) {
      appBarLayout.setVisibility(View.GONE);
    } else {
      setAppBarLayout(appBarLayout);
      appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
          swipeRefresh.setEnabled(verticalOffset == 0);
        }
      });
    }

    // fab
    fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

    IconFontDrawable d = new IconFontDrawable(getContext(), R.string.icon_plus);
    fab.setImageDrawable(d.setColorRes(R.color.white));
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        runOnActivity(new Runnable() {
          @Override
          public void run() {
            // Request code 1009 is matched in onActivityResult.
            ForumThreadEditActivity.startForForum(getSelf(), 1009, forumId);
          }
        });
      }
    });
    fab.setVisibility(View.GONE);

    listController = new ForumList(recyclerView, swipeRefresh);

    listController.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder holder) {
        // A tap opens the thread list for the tapped forum as a new activity.
        ForumThreadListActivity.start(getActivity(), item);
      }
    });

    listController.setListener(new BaseRecyclerAdapter.ListStateListener() {
      @Override
      public void onLoadStart() {
      }

      @Override
      public void onLoadFailure(Failure error) {
      }

      // Runs whenever the empty state changes. With exactly one forum, a HomeActivity shows its
      // thread list in place and a CommunityActivity takes it as community data. Any other host or
      // count does nothing; for example, two forums stay listed.
      @Override
      public void onEmptyChanged(boolean success) {
        // If there is only one item, just open that item
        if(listController.getItems().size() == 1) {
          JSONObject object = (JSONObject) listController.getItems().get(0);
          Activity activity = getActivity();
          if(activity instanceof HomeActivity) {
            ((HomeActivity) activity).showForumThreadList(object);
          } else if(activity instanceof CommunityActivity) {
            ((CommunityActivity) activity).setCommunityData(object);
          }
        }
      }
    });

    // The parent must be a CommunityFragment here, or the cast throws.
    if(isTabFragment()) {
      CommunityFragment communityFragment = ((CommunityFragment) getParentFragment());
      communityFragment.attachScrollListener(recyclerView, swipeRefresh);
    }

    return rootView;
  }

  public RecyclerView getRecyclerView() {
    return recyclerView;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A successful result from the 1009 edit screen is consumed with no further action; every
    // other result goes to the superclass.
    if(requestCode == 1009 && resultCode == Activity.RESULT_OK) {
      // result consumed
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onDetach() {
    // Skipped when onCreateView never ran and the controller was never built.
    if(listController != null) {
      listController.refreshSafely();
    }
    super.onDetach();
  }

  @Override
  public String getTrackingName() {
    return "Forum View";
  }
}
