/*
 * Shows the signed-in user's favorites as one list, backed by a LastOpenedAdapter, and keeps it in
 * step with collections-update broadcasts. onCreateView builds the adapter with the current user's
 * id and wires item clicks, the header callback and the empty-state button. The receiver is
 * registered in onCreate and removed in onDestroy. While the adapter exists, it adds, removes or
 * refreshes items directly. Before that, it stores a single pendingAction that setUserVisibleHint
 * runs the next time the fragment becomes visible. refreshItems and updateEmptyState read
 * CollectionCache to toggle the empty view and the inherited autoRefresh flag.
 */
package com.garralix.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.activities.BottomPopupActivity;
import com.garralix.android.activities.CollectionsPopupActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.util.cache.FavoritesHistoryCache;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.LastOpenedAdapter;

import java.util.List;

import org.json.JSONObject;

public class FavoritesListFragment extends OnboardingProfileFragment {

    public FavoritesListFragment() {

    }

    public static FavoritesListFragment newInstance() {
        FavoritesListFragment f = new FavoritesListFragment();
        return f;
    }

    /**
     * Null until onCreateView runs; the receiver checks it to choose between updating now and
     * deferring to pendingAction.
     */
    private LastOpenedAdapter listAdapter;
    private View rootView;
    /**
     * Holds at most one deferred refresh; a later broadcast before the fragment is shown replaces
     * the earlier one, and setUserVisibleHint runs it once and clears it.
     */
    Runnable pendingAction;
    /**
     * Only set inside the own-profile branch of onCreateView; updateEmptyState does nothing while
     * it is null.
     */
    View emptyView;

    @Override
    public boolean checkOwnProfile() {
        return isOwnProfile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached root view is reused, but it must first be detached from its old parent, because
        // Android throws IllegalStateException when a view that already has a parent is added
        // again.
        if (hasContentFragment() && rootView != null) {
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Set before the adapter is built because the adapter receives it, and it makes the
        // bindViews branch below always run.
        isOwnProfile = true;

        userJson = SessionManager.getInstance().getUser();
        if (userJson != null) {
            // With no stored user, userId keeps whatever value the superclass holds.
            userId = userJson.optLong("id");
        }

        listAdapter = new LastOpenedAdapter(recyclerView, swipeRefreshLayout, userId, isOwnProfile);
        // Marking this true stops the first visible hint from scheduling the extra 100 ms refresh
        // in setUserVisibleHint.
        wasLoggedIn = true;
        listAdapter.setOnItemClickListener(itemClickListener);
        listAdapter.setHeaderListener(() -> notifyParentScroll());

        recyclerView.setClipToPadding(false);

        setupRecyclerView(recyclerView);


        if (isOwnProfile) {
            bindViews(rootView);
            emptyView = rootView.findViewById(R.id.empty_view_container);
            profileButton.setOnClickListener(this::onEmptyActionClick);
        }
        return rootView;
    }

    private void notifyParentScroll() {
        // Only a ProfileFragment parent is asked to open collections; any other parent, or none,
        // makes the header callback a no-op.
        if (getParentFragment() != null && getParentFragment() instanceof ProfileFragment) {
            ((ProfileFragment)getParentFragment()).openCollections();
        }
    }

    private void onEmptyActionClick(View view) {
        openCreatePopup();
    }

    /**
     * Inside HomeActivity the collections popup opens with no arguments; from any other host the
     * bottom popup opens with an empty string argument.
     */
    protected void openCreatePopup() {
        if (getActivity() instanceof HomeActivity) {
            CollectionsPopupActivity.startFromActivity(getActivity(), null, null);
        } else {
            BottomPopupActivity.start(getContext(), "");
        }
    }

    protected BaseRecyclerAdapter.OnItemClickListener itemClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder holder) {
            // The item is recorded in the history cache before it is opened; the analytics event
            // then reports its id, rootId and language tag.
            FavoritesHistoryCache.getInstance(getActivity()).markOpened(item);
            openObject(item);
            AnalyticsHelper.trackEventAsync("Favorite View", "Item ID", item.optString("id"), "Item Root ID", item.optInt("rootId"), "Language", item.optString("languageTag"));
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and removed in onDestroy, so the receiver outlives view
        // recreation and can fire while listAdapter is still null.
        BroadcastManagerHelper.registerReceiver(getActivity(), syncReceiver, BroadcastManagerHelper.BROADCAST_RECEIVER_COLLECTIONS_UPDATE);
    }
    BroadcastReceiver syncReceiver = new BroadcastManagerHelper.ActionReceiver() {
        @Override
        public void onCollectionsUpdate(Intent intent) {
            String action = intent.getStringExtra("action");
            intent.getStringExtra("craftItem");
            // Both ids default to -1 when the broadcast does not carry them.
            long id = intent.getLongExtra("craftItemId", -1);
            long rootId = intent.getLongExtra("craftItemRootId", -1);
            boolean resetList = intent == null || "refreshList".equals(action);
            boolean loggedIn = SessionManager.getInstance().isLoggedIn();
            // Broadcasts are ignored when logged out, and wasLoggedIn is then left unchanged.
            if (loggedIn && checkOwnProfile()) {

                if (listAdapter == null) {
                    // The captured resetList is applied later as refreshItems(resetList, false),
                    // so a deferred update never asks for scroll-to-top.
                    pendingAction = new Runnable() {
                        @Override
                        public void run() {
                            boolean pageChange = resetList;
                            refresh(pageChange);
                        }
                    };
                } else {
                    // A created collection gives refreshItems(true, true), since loggedIn is true
                    // here: the list is rebuilt from the cache and the adapter scrolls to top.
                    final boolean hasNewItem = "createCollection".equals(action);
                    if (hasNewItem) {
                        refreshItems(loggedIn, loggedIn);
                    } else if ("addItem".equals(action)) {
                        try {
                            // A null cached item means nothing is added; any exception while
                            // reading or adding is logged and not rethrown.
                            JSONObject item = CraftDataStore.getItemFromWeakCache(intent);
                            if (item != null) {
                                listAdapter.addItem(item);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    } else if ("deleteItem".equals(action)) {
                        // An item is removed from this list only when CollectionCache does not
                        // report its rootId as a collection id.
                        if (CollectionCache.isCollectionId(rootId) == false) {
                            listAdapter.removeItem(id);
                        }
                    } else {
                        // hasNewItem is always false on this path; only action "refreshList"
                        // resets the list, and any other action becomes listAdapter.refresh().
                        refreshItems(resetList, hasNewItem);
                    }
                }
                wasLoggedIn = loggedIn;
            }
        }

        private void refresh(boolean pageChange) {
            FavoritesListFragment.this.refreshItems(pageChange, false);
        }
    };

    /**
     * Does nothing before the adapter exists. A reset recomputes the empty flag and empty view
     * from the cache; otherwise the adapter reloads itself.
     */
    private void refreshItems(boolean resetList, boolean hasNewItem) {
        if (listAdapter != null) {
            if (resetList) {
                boolean isEmpty = CollectionCache.getItemsOfType(2).size() == 0;
                listAdapter.setEmpty(isEmpty);
                List<JSONObject> items = CollectionCache.getItemsOfType(2);
                updateEmptyState(items);
                // hasNewItem is passed through so only a newly created collection triggers the
                // scroll to top.
                listAdapter.applyScrollToTop(hasNewItem);
            } else {
                listAdapter.refresh();
            }
        }
    }
    /**
     * Non-empty items hide the empty view, turn autoRefresh off and call notifyHostVisible; null
     * or empty items fade it in, turn autoRefresh on and call notifyHostRevealed.
     */
    private void updateEmptyState(List<JSONObject> items) {
        if (emptyView != null) {
            if (items != null && items.size() > 0) {
                ViewAnimations.hide(emptyView);
                autoRefresh = false;
                notifyHostVisible();
            } else {
                autoRefresh = true;
                ViewAnimations.fadeIn(emptyView);
                notifyHostRevealed();
            }
        };
    }

    @Override
    public void onDestroy() {
        BroadcastManagerHelper.unregisterReceiver(getActivity(), syncReceiver);
        super.onDestroy();
    }

    /**
     * When still false at the first visible hint, it is set true and a refresh is posted after 100
     * ms, so that refresh happens at most once.
     */
    boolean wasLoggedIn = false;
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // A pending broadcast refresh takes priority; the else-if keeps the two refresh paths from
        // both running on the same hint.
        if (visible) {
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
            } else if (!wasLoggedIn) {
                wasLoggedIn = visible;
                postDelayed2(100, new Runnable() {
                    @Override
                    public void run() {
                        refreshDeferred();
                    }
                });

            }
        }
    }

    private void refreshDeferred() {
        // resetList is false, so this only calls listAdapter.refresh(); the hasNewItem argument
        // has no effect on that branch.
        refreshItems(false, true);
    }

    @Override
    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_user_bookmarks_list_v2;
    }

    @Override
    public void bindViews(View view) {
        // Sets the empty-state texts and image after the superclass has bound those views.
        super.bindViews(view);
        profileTextView.setText(R.string.tap_on_the_plus_to_create_your_first_bookmark);
        profileButton.setText(R.string.discover_projects);
        profileImageView.setImageResource(R.drawable.ic_onboarding_profile_bookmarks);
    }

    @Override
    public int getContainerId() {
        return R.id.swipe_refresh_layout;
    }

    @Override
    public void onDataReady() {
        ViewUtils.scrollRecyclerTo(recyclerView, 0);
    }

    @Override
    public boolean isOnboardingPending() {
        // Onboarding is never reported as pending for this screen.
        return false;
    }

    @Override
    public String getTrackingName() {
        return "My Favorites View";
    }
}
