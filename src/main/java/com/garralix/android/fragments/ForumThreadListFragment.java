/*
 * Shows one forum's threads, read from the fragment arguments, as a pager page, a tab or its own
 * screen. onCreate reads the forum, its id and its language tag. onCreateView picks the layout and
 * adjusts the title, padding and button margin for each mode. onActivityCreated builds the
 * ForumThreadListAdapter from those views and values, and only then registers the broadcast
 * receiver whose handlers use the adapter. A tapped row's position is remembered so that row is
 * redrawn when the fragment resumes.
 */
package com.garralix.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.activities.ForumThreadEditActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.components.IconFontDrawable;
import com.garralix.android.views.holders.SubscribeViewHolder;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.ForumThreadListAdapter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONObject;

/**
 * This fragment shows a list of forum threads.
 */
public class ForumThreadListFragment extends FabFragment {
  /**
   * Adapter position of the last tapped thread, or -1 for none; onResume redraws that row and
   * resets the value.
   */
  private int pendingPosition = -1;

  public static ForumThreadListFragment newInstance(JSONObject forum) {
    // Defaults to a standalone list rather than a pager page.
    return newInstance(forum, false);
  }

  public static ForumThreadListFragment newInstance(JSONObject forum, boolean viewPagerFragment) {
    ForumThreadListFragment fragment = new ForumThreadListFragment();
    // With a null forum no arguments are set, so onCreate leaves forumId at 0, languageTag null
    // and attachedToViewPager false.
    if(forum != null) {
      Bundle args = new Bundle(2);
      CraftDataStore.putForumInBundle(args, forum);
      args.putBoolean("attachedToViewPager", viewPagerFragment);
      fragment.setArguments(args);
    }
    return fragment;
  }

  private JSONObject forumObject;
  private long forumId;
  private String languageTag;
  private ForumThreadListAdapter threadListController;
  private boolean attachedToViewPager;

  private RecyclerView recyclerView;
  private SwipeRefreshLayout swipeRefresh;

  private AppBarLayout appBarLayout11;
  private Toolbar toolbar;

  private FloatingActionButton fab;
  private ViewGroup subscribeSwitchContainer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);

    if(getArguments() != null) {
      attachedToViewPager = getArguments().getBoolean("attachedToViewPager", false);
      forumObject = CraftDataStore.getForumFromBundle(getArguments());
      // optLong gives 0 when the forum has no id, and a missing languageTag falls back to
      // LocaleInfo.DEFAULT as a string.
      if(forumObject != null) {
        forumId = forumObject.optLong("id");
        languageTag = forumObject.optString("languageTag", LocaleInfo.DEFAULT.toString());
      }
    }
  }

  /**
   * A reaction updates one thread in place and a new thread is inserted at the top; an edit or a
   * delete reloads the whole list. Every handler uses threadListController, which
   * onActivityCreated sets before registering this receiver.
   */
  BroadcastReceiver broadcastReceiver = new BroadcastManagerHelper.ActionReceiver() {
    @Override
    public void onForumThreadReaction(Intent intent, Long forumThreadId, JSONObject subscription, String event) {
      threadListController.updateThreadInfo(forumThreadId, subscription, event);
    }

    @Override
    public void onForumThreadCreate(Intent intent, Long like, JSONObject subscription) {
      threadListController.insertThread(subscription, 0);
    }

    @Override
    public void onForumThreadUpdate(Intent intent, long commentId) {
      threadListController.refresh();
    }

    @Override
    public void onForumThreadDelete(Intent intent, Long forumThreadId) {
      threadListController.refresh();
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = null;

    // Pager mode uses a separate home layout; both layouts must hold the views looked up below.
    if(attachedToViewPager) {
      rootView = inflater.inflate(R.layout.fragment_forum_thread_list_home, null);
    } else {
      rootView = inflater.inflate(R.layout.fragment_forum_thread_list, null);
    }

    swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
    recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

    setupRecyclerView(recyclerView);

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
            // Code 1009 makes onActivityResult reload the list.
            ForumThreadEditActivity.startForForum(ForumThreadListFragment.this, 1009, forumId);
          }
        });
      }
    });

    appBarLayout11 = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
    toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
    // In a pager or a tab, the custom title view is hidden and the list gets bottom padding of one
    // toolbar height. With clipToPadding false, rows still draw in that padding and the last row
    // can scroll above it.
    if(attachedToViewPager || isTabFragment()) {
      View titleTextView = toolbar.findViewById(R.id.toolbar_title_text_view);
      titleTextView.setVisibility(View.GONE);

      recyclerView.setPadding(0, 0, 0, ResourceUtils.getDimensionPixelSize(R.dimen.toolbar_size));
      recyclerView.setClipToPadding(false);
    }

    // Pager pages show the localized forums title; otherwise a BaseActivity host sets the forum's
    // own title. Any other host, or a null forum, leaves the toolbar untitled here.
    if(toolbar != null) {
      if(attachedToViewPager) {
        String title = LocalizedStrings.getString(R.string.tab_forums, new Object[0]);
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(ResourceUtils.getColor(R.color.core_black));
        ViewUtils.applyToolbarTitleStyle(toolbar, (CharSequence) title);
      } else if(getActivity() instanceof BaseActivity && forumObject != null) {
        ((BaseActivity) getActivity()).setupToolbar(toolbar, forumObject.optString("title"), true);
      }
    }
    // In a pager, the button sits 76 dp up, converted to pixels; otherwise the standard fab_margin
    // applies. The params are changed in place before the first layout.
    if(attachedToViewPager) {
      ViewGroup.MarginLayoutParams fabLayoutParams = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
      fabLayoutParams.bottomMargin = ScreenUtils.dpToPx(getContext(), 76);
    } else {
      ViewGroup.MarginLayoutParams fabLayoutParams = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
      fabLayoutParams.bottomMargin = ResourceUtils.getDimensionPixelOffset(R.dimen.fab_margin);
    }

    setAppBarLayout(appBarLayout11);
    // Pull-to-refresh works only when the app bar is fully expanded, at offset 0.
    appBarLayout11.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
      @Override
      public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        swipeRefresh.setEnabled(verticalOffset == 0);
      }
    });

    subscribeSwitchContainer = (ViewGroup) rootView.findViewById(R.id.subscribe_switch_container);

    // Pager pages start with the app bar expanded, without animation.
    if(attachedToViewPager && toolbar != null) {
      appBarLayout11.setExpanded(attachedToViewPager, false);
    }

    // Tab use needs a CommunityFragment parent.
    if(isTabFragment()) {
      CommunityFragment communityFragment = (CommunityFragment) getParentFragment();
      communityFragment.attachScrollListener(recyclerView, swipeRefresh);
    }

    return rootView;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A thread saved in the editor reloads the list so that it appears.
    if(requestCode == 1009 && resultCode == Activity.RESULT_OK) {
      threadListController.refresh();
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Built here rather than in onCreateView because it needs the views from onCreateView and the
    // forumId and languageTag read in onCreate.
    threadListController = new ForumThreadListAdapter(recyclerView, swipeRefresh, forumId, languageTag);
    threadListController.setPendingHolder(new SubscribeViewHolder.SubscribeRowAdder(subscribeSwitchContainer, recyclerView, forumId, "forum", ""));

    threadListController.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder holder) {
        // Stored before the comments screen opens, so onResume can redraw this row once the user
        // returns.
        ForumThreadListFragment.this.pendingPosition = position;

        ForumThreadCommentsListActivity.startWithThread(ForumThreadListFragment.this.getActivity(), item, forumId, languageTag);
        // Broadcasts the tapped thread's id as read.
        BroadcastManagerHelper.triggerForumThreadRead(getContext(), item.optLong("id"));
      }
    });

    threadListController.setListener(new BaseRecyclerAdapter.ListStateListener() {
      @Override
      public void onEmptyChanged(boolean empty) {
        // Only under a HomeActivity is an unread-threads update broadcast when the empty state
        // changes.
        if(getActivity() instanceof HomeActivity) {
          BroadcastManagerHelper.triggerUnreadForumThreadsUpdate(getContext());
        }
      }

      @Override
      public void onLoadStart() {

      }

      @Override
      public void onLoadFailure(Failure error) {
      }
    });

    // Unregistering first means a repeated onActivityCreated does not leave the receiver
    // registered twice.
    BroadcastManagerHelper.unregisterReceiver(getActivity(), broadcastReceiver);
    BroadcastManagerHelper.registerReceiver(getActivity(), broadcastReceiver, BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_CREATE,
        BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_UPDATE, BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_DELETE,
        BroadcastManagerHelper.BROADCAST_RECEIVER_FORUM_THREAD_REACTION);
  }

  @Override
  public void onDetach() {
    // Pairs with the registration in onActivityCreated. The adapter refresh below is skipped when
    // the adapter was never built.
    BroadcastManagerHelper.unregisterReceiver(getActivity(), broadcastReceiver);

    if(threadListController != null) {
      threadListController.refreshSafely();
    }
    super.onDetach();
  }

  /**
   * Returns null before onCreateView has run.
   */
  public RecyclerView focusCurrentView() {
    return recyclerView;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Redraws the row opened last, for example position 3 after returning from its comments. The
    // mark is then cleared, so a later resume with no tap redraws nothing.
    if(pendingPosition != -1) {
      threadListController.notifyItemChanged(pendingPosition);
    }
    pendingPosition = -1;
  }
}
