/*
 * Shows a list of explore items with a floating search overlay above it, and tapping an item opens
 * search results for that item's "query" field, either in place as a content fragment or as a
 * separate activity. The view is inflated once and reused while a content fragment exists. A
 * broadcast receiver is registered in onAttach and unregistered in onDetach, and its callbacks
 * refresh or redraw the adapter and index updated top queries. The search overlay controller is
 * driven from the lifecycle callbacks, back presses and activity results, and it tells a hosting
 * HomeActivity to hide or show its header as it opens and closes.
 */
package com.garralix.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.garralix.android.R;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.activities.SearchResultsActivity;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.services.AppIndexingService;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.EventTracker;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.actions.SearchOverlayController;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.ExploreAdapter;

import org.json.JSONObject;

public class ExploreFragment extends FabFragment {
    private RecyclerView recyclerView;
    private ExploreAdapter exploreAdapter;
    private FloatingSearchView searchView;
    private SearchOverlayController searchPanel;
    /**
     * Set by the first broadcast passed to onReceive, so that only later broadcasts refresh the
     * adapter.
     */
    private boolean resumed;
    /**
     * Root view kept across onCreateView calls so the same view can be returned while a content
     * fragment is present.
     */
    private View cachedView;

    /**
     * Creates the fragment with no arguments and sets no fields on it.
     */
    public static ExploreFragment focusCurrentView() {
        final ExploreFragment fragment = new ExploreFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inside a content fragment a view built by an earlier call is returned as is, so the
        // list, adapter and overlay are not rebuilt.
        if (hasContentFragment() && cachedView != null) {
            return cachedView;
        }

        cachedView = inflater.inflate(R.layout.fragment_explore, null);

        final int padding = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
        final int halfPadding = (int) ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);

        final int avatarSize = ScreenUtils.dpToPx(getContext(), 48);
        // Each item is a 48dp avatar plus half the inset on each side; at density 2 with a half
        // inset of 8px that gives 96 + 16 = 112px.
        final int itemWidth = avatarSize + 2 * halfPadding;
        final int bottomBarHeight = (int) ResourceUtils.getDimensionPixelSize(R.dimen.bottom_bar_navigation_size);
        recyclerView = (RecyclerView) cachedView.findViewById(R.id.recycler_view);

        // When standalone, the bottom padding is the inset plus the bottom bar height so the last
        // rows can scroll clear of the bar; inside a content fragment applyBottomBarPadding is
        // used instead.
        if (!hasContentFragment()) {
            recyclerView.setPadding(0, 0, 0, padding + bottomBarHeight);
        } else {
            applyBottomBarPadding(recyclerView);
        }

        setupRecyclerView(recyclerView);

        searchView = (FloatingSearchView) cachedView.findViewById(R.id.floating_search_view);
        searchView.setQueryTextSize((int) ResourceUtils.getDimensionPixelSize(R.dimen.text_size_xsmall));
        searchPanel = new SearchOverlayController(getContext(), this, cachedView, null,
                cachedView.findViewById(R.id.search_box_overlay), searchView, "exploresearch");
        searchPanel.setListener(new SearchOverlayController.SearchOverlayListener() {
            @Override
            public void onOpening() {
            }

            @Override
            public void onClosed() {
                // The header is changed only when the host is a HomeActivity, and any other host
                // is left alone.
                if (getActivity() != null && getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).showHeader();
                }
            }

            @Override
            public void onOpened() {
                if (getActivity() != null && getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).hideHeaderNow();
                }
            }
        });
        // The adapter is sized by the itemWidth computed above.
        exploreAdapter = new ExploreAdapter(recyclerView, null, itemWidth, false, "exploretab", null);
        exploreAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject object, int position, RecyclerView.ViewHolder viewHolder) {
                // Clicks that arrive once the fragment is no longer attached are ignored.
                final boolean valid = isAttached();

                if (valid) {
                    // With org.json, a missing key yields an empty string here rather than null.
                    final String query = object.optString("query");

                    // Inside a content fragment the results open in place; otherwise a
                    // SearchResultsActivity is launched, and both get the same source tag.
                    if (hasContentFragment()) {
                        SearchResultsFragment.openSearch(getContentFragment(), query, "exploretab");
                    } else {
                        SearchResultsActivity.launchFrom(getContext(), query, "exploretab");
                    }
                    // The same query is reported twice, once to the event tracker and once
                    // asynchronously to analytics.
                    EventTracker.trackEvent("clickRelatedQuery", new Object[]{"query", query});
                    AnalyticsHelper.trackEventAsync("Search Related Query", new Object[]{"Query", query});
                }
            }
        });
        return cachedView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (searchPanel != null) {
            searchPanel.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (searchPanel != null) {
            searchPanel.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (searchPanel != null) {
            searchPanel.restoreState();
        }
    }

    @Override
    public boolean handleModalBackPress() {
        boolean backPressHandled = false;

        // The search overlay gets the first chance to consume back, and the superclass handles it
        // only if the overlay declines.
        if (searchPanel != null) {
            backPressHandled = searchPanel.onBackPressed();

            if (backPressHandled) {
                return backPressHandled;
            }
        }
        return super.handleModalBackPress();
    }

    @Override
    public void onDetach() {
        try {
            // This undoes the registration made in onAttach; any exception is logged so that
            // super.onDetach still runs.
            BroadcastManagerHelper.unregisterReceiver(getActivity(), searchListener);

            if (searchPanel != null) {
                searchPanel.cancelPendingCallbacks();
            }
        } catch (final Exception e) {
            ErrorLogger.log(e);
        }
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        try {
            if (searchPanel != null) {
                searchPanel.cancelPendingCallbacks();
            }
        } catch (final Exception e) {
            ErrorLogger.log(e);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (searchPanel != null) {
            searchPanel.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onReceive(Intent intent, boolean screenOff) {
        super.onReceive(intent, screenOff);
        // The first broadcast only sets the flag, and every later one refreshes the adapter, so
        // two broadcasts give one refresh.
        if (resumed) {
            exploreAdapter.refresh();
        } else {
            resumed = true;
        }
    }

    @Override
    public void onAnimationFinished() {
        super.onAnimationFinished();

        if (isAttached() && getUserVisibleHint()) {
            // After the transition ends, items are loaded only if the fragment is attached, marked
            // visible and its list is empty; a list that already has items is kept.
            if (exploreAdapter != null && exploreAdapter.getItems().size() <= 0) {
                exploreAdapter.refresh();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Follow toggles and top-query updates and refreshes are all delivered to
            // searchListener below.
            BroadcastManagerHelper.registerReceiver(activity, searchListener, BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW,
                    BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_UPDATED, BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_REFRESHED);
        } catch (final Exception e) {
            ErrorLogger.log(e);
        }
    }

    BroadcastManagerHelper.ActionReceiver searchListener = new BroadcastManagerHelper.ActionReceiver() {
        @Override
        public void onToggleFollow(Intent intent, String feedType, String userId, boolean followed) {
            // Only follow changes with feed type "search_query" matter, and the list is redrawn
            // right away only when isActivityTransparent() is true or the fragment is not marked
            // visible.
            if ("search_query".equals(feedType) && exploreAdapter != null) {
                if (ExploreFragment.this.isActivityTransparent() || !ExploreFragment.this.getUserVisibleHint()) {
                    exploreAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onTopQueriesUpdated(Intent intent, JSONObject json) {
            if (json != null) {
                // The null default makes a missing key come back as null, and the next check skips
                // that case as well as an empty string.
                final String query = json.optString("query", null);

                if (query != null && !TextUtils.isEmpty(query)) {
                    // Builds a search-query object from the query, its canonical fields and the
                    // default locale, then indexes it and logs a "ViewAction" view for it.
                    final JSONObject searchQuery = CraftItemUtils2.buildSearchQuery(query,
                            json.optString("canonical"), json.optString("canonicalUrl"), LocaleInfo.getDefault());

                    AppIndexingService.indexObject(searchQuery);
                    AppIndexingService.logView(searchQuery, "ViewAction");
                }
            }
        }

        @Override
        public void onTopQueriesRefreshed(Intent intent) {
            // A broadcast can arrive after onAttach but before onCreateView creates the adapter,
            // hence the null check.
            if (exploreAdapter != null) {
                exploreAdapter.refresh();
            }
        }
    };

    @Override
    public void onDataReady() {
        // Returns the list to position 0 whenever new data is ready, so a refreshed list starts at
        // the top.
        ViewUtils.scrollRecyclerTo(recyclerView, 0);
    }

    @Override
    public String getTrackingName() {
        return "ExploreTab";
    }
}
