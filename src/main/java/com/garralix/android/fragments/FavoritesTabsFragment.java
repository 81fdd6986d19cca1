/*
 * Shows the user's favorites in a two-page ViewPager. Page 0 is a collection grid
 * (CollectionGridAdapter on recyclerView), and page 1 is a recently opened list (LastOpenedAdapter
 * on latestRecyclerView), with custom tab views and an app bar that slides away and gains
 * elevation as either list scrolls. A collections-update receiver, registered in onActivityCreated
 * and removed in onDestroyView, reloads the grid from CollectionCache whenever the user is logged
 * in. If the grid adapter does not exist yet, it defers the reload to pendingAction until the
 * fragment becomes visible. The scroll listener and animateHeader share headerOffset and
 * headerAnimator; scroll handling pauses while the animator runs.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.garralix.android.R;
import com.garralix.android.activities.BottomPopupActivity;
import com.garralix.android.activities.CollectionsPopupActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.ConditionalTask;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.util.cache.FavoritesHistoryCache;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.CollectionGridAdapter;
import com.garralix.android.views.lists.LastOpenedAdapter;
import com.garralix.android.views.lists.ViewArrayPagerAdapter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FavoritesTabsFragment extends OnboardingProfileFragment implements TabLayout.OnTabSelectedListener {

    public static FavoritesTabsFragment newInstance() {
        FavoritesTabsFragment f = new FavoritesTabsFragment();
        return f;
    }

    /**
     * Backs the recently opened page; this class only gives it the click listener, and reloadItems
     * never touches it.
     */
    private LastOpenedAdapter listController;
    /**
     * Null until onCreateView; the receiver uses it to decide between reloading now and deferring
     * to pendingAction.
     */
    protected CollectionGridAdapter contentAdapter;
    /**
     * Set true by any logged-in broadcast or by the first visible hint; while false, a visible
     * hint schedules one delayed reload.
     */
    boolean loggedIn = false;

    private View rootView;
    private SwipeRefreshLayout latestRefresher;
    private RecyclerView latestRecyclerView;

    private AppBarLayout appBarLayout;
    private ViewPager viewPager;
    private ViewArrayPagerAdapter pagerAdapter;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private TabLayout tabLayout;
    Runnable pendingAction;
    View emptyView;
    private View plusButton;
    /**
     * Both the farthest the app bar can slide up and the scroll distance over which elevation
     * ramps from 0 to shadowSize.
     */
    int toolbarHeight;
    /**
     * Accumulated scroll used as the app bar's upward translation, clamped to 0..toolbarHeight
     * before each use; animateHeader resets it to 0.
     */
    int headerOffset;
    float shadowSize;
    private int tabHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // A cached root view is returned as is, without rebuilding adapters or listeners.
        if (hasContentFragment() && rootView != null) {
            return rootView;
        }
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        toolbarHeight = ResourceUtils.getDimensionPixelSize(R.dimen.toolbar_size);
        tabHeight = ResourceUtils.getDimensionPixelSize(R.dimen.craft_item_tab_layout_height);
        shadowSize = ScreenUtils.dpToPx(recyclerView.getContext(), 4);

        isOwnProfile = true;

        userJson = SessionManager.getInstance().getUser();

        if (userJson != null) {
            userId = userJson.optLong("id");
        }

        latestRefresher = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_latest);
        latestRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_latest);

        // Both adapters share one click listener, so opening from either page records history the
        // same way.
        listController = new LastOpenedAdapter(latestRecyclerView, latestRefresher);
        listController.setOnItemClickListener(itemClickListener);

        contentAdapter = new CollectionGridAdapter(recyclerView, swipeRefreshLayout);
        contentAdapter.setOnItemClickListener(itemClickListener);

        appBarLayout = (AppBarLayout)rootView.findViewById(R.id.app_bar_layout);
        toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
        toolbarTitle = (TextView)toolbar.findViewById(R.id.toolbar_title_text_view);
        toolbarTitle.setText(LocalizedStrings.getString(R.string.tab_favorites));
        plusButton = toolbar.findViewById(R.id.toolbar_icon_plus);
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCreatePopup();
            }
        });

        // Under a HomeTabsFragment parent the own toolbar is hidden and its height is left out of
        // the list padding below.
        boolean hasHome = getParentFragment() != null && HomeTabsFragment.class.isInstance(getParentFragment());
        if (hasHome) {
            toolbar.setVisibility(View.GONE);
        }

        final float toolbarSize = ResourceUtils.getDimension(R.dimen.toolbar_size);
        ResourceUtils.getDimension(R.dimen.default_toolbar_elevation);

        recyclerView.addOnScrollListener(scrollListener);
        latestRecyclerView.addOnScrollListener(scrollListener);

        // For example, with tabHeight 48, toolbarSize 56 and spacing 8 pixels, base = 104 and
        // paddingTop = 112; under HomeTabsFragment, base = 48 and paddingTop = 56.
        float extraPadding = hasHome ? 0 : toolbarSize;
        int spacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
        int base = Math.round(tabHeight + extraPadding);
        int paddingTop = base + spacing;
        int bottomPadding = spacing;
        recyclerView.setPadding(0, paddingTop, 0, bottomPadding);
        recyclerView.setClipToPadding(false);
        latestRecyclerView.setPadding(0, paddingTop, 0, bottomPadding);
        latestRecyclerView.setClipToPadding(false);

        // The spinner travels from base to extra. In the example, extra = 112 + 56 = 168
        // standalone and 56 + 0 = 56 under HomeTabsFragment; the same value pads the empty view
        // below.
        int extra = Math.round(paddingTop + extraPadding);
        swipeRefreshLayout.setProgressViewOffset(true, base, extra);
        latestRefresher.setProgressViewOffset(true, base, extra);

        setupRecyclerView(latestRecyclerView);
        setupRecyclerView(recyclerView);

        if (isOwnProfile) {
            bindViews(rootView);
            emptyView = rootView.findViewById(R.id.empty_view_container);
            emptyView.setPadding(0, extra, 0, 0);

            profileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCreatePopup();
                }
            });
        }

        pagerAdapter = new ViewArrayPagerAdapter(rootView, R.id.swipe_refresh_layout, R.id.swipe_refresh_layout_latest);
        viewPager = (ViewPager)rootView.findViewById(R.id.view_pager);
        // A limit of 2 keeps both pages attached, so each list keeps its scroll position when the
        // user switches tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // The header is re-animated to match the scroll of the list just shown, because
                // the two pages share one app bar.
                if (i == 0) {
                    animateHeader(recyclerView);
                } else if (i == 1) {
                    animateHeader(latestRecyclerView);
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        tabLayout = (TabLayout)rootView.findViewById(R.id.tab_layout);
        // setCustomView below assumes the pager adapter provides at least two pages, so tabs 0 and
        // 1 exist.
        tabLayout.setupWithViewPager(viewPager, true);
        tabLayout.setOnTabSelectedListener(this);
        tabLayout.getTabAt(0).setCustomView(new TabItemView(getContext(), 0));
        tabLayout.getTabAt(1).setCustomView(new TabItemView(getContext(), 1));

        // When the registered condition turns false, the grid's items are cleared.
        registerListener(new ConditionalTask() {
            @Override
            public void onConditionFalse() {
                contentAdapter.clearItems();
            }
        });

        return rootView;
    }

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
            // The item is recorded in the history cache before it is opened.
            FavoritesHistoryCache.getInstance(getActivity()).markOpened(item);
            openObject(item);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered in onActivityCreated and removed in onDestroyView, so this registration lasts
        // only as long as the view.
        BroadcastManagerHelper.registerReceiver(getActivity(), syncReceiver, BroadcastManagerHelper.BROADCAST_RECEIVER_COLLECTIONS_UPDATE);
    }
    BroadcastReceiver syncReceiver = new BroadcastManagerHelper.ActionReceiver() {
        @Override
        public void onCollectionsUpdate(Intent intent) {
            // Every logged-in broadcast causes a full grid reload, whatever its action or extras;
            // logged-out broadcasts are ignored.
            boolean loggedIn = SessionManager.getInstance().isLoggedIn();
            if (loggedIn) {
                if (contentAdapter == null) {
                    // Before the grid adapter exists, the reload is stored and run by
                    // setUserVisibleHint on the next visible hint.
                    pendingAction = new Runnable() {
                        @Override
                        public void run() {
                            reload();
                        }
                    };
                } else {
                    reloadItems();
                }
                FavoritesTabsFragment.this.loggedIn = loggedIn;
            }
        }

        private void reload() {
            FavoritesTabsFragment.this.reloadItems();
        }
    };


    /**
     * Stops the spinner, then derives emptiness from the cache. For example, a single object with
     * _placeholder true becomes an empty list, marks an error, shows the empty view and only
     * notifies the adapter; three real items hide the empty view and are handed to setItems.
     */
    private void reloadItems() {
        if (contentAdapter != null) {
            swipeRefreshLayout.setRefreshing(false);
            boolean isEmpty = CollectionCache.getItemsOfType(2).size() == 0;
            contentAdapter.setHasError(isEmpty);
            List<JSONObject> items = CollectionCache.getItemsOfType(2);
            // a single placeholder entry means there is nothing to show
            if (items != null && items.size() == 1) {
                JSONObject obj = items.get(0);
                if (obj.optBoolean("_placeholder", false)) {
                    items = new ArrayList<JSONObject>();
                    isEmpty = true;
                    contentAdapter.setHasError(isEmpty);
                }
            }
            updateEmptyState(items);
            if (isEmpty) {
                contentAdapter.notifyDataSetChanged();
            } else {
                contentAdapter.setItems(items);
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
    public void onDestroyView() {
        BroadcastManagerHelper.unregisterReceiver(getActivity(), syncReceiver);
        super.onDestroyView();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            // A deferred broadcast reload takes priority; otherwise the first visible hint while
            // loggedIn is false posts one reload after 100 ms and sets the flag so it is not
            // repeated.
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
            } else if (!loggedIn) {
                loggedIn = visible;
                postDelayed2(100, new Runnable() {
                    @Override
                    public void run() {
                        reloadDeferred();
                    }
                });
            }
        }
    }

    private void reloadDeferred() {
        // Runs the same full grid reload as a broadcast.
        reloadItems();
    }

    @Override
    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_user_bookmarks_list;
    }

    @Override
    public void bindViews(View view) {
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

    /**
     * Targets page 1 on tablets and page 0 otherwise. If the pager is elsewhere, it scrolls there
     * and applies the selection 300 ms later, after the page animation; if already there, it
     * applies it at once through runIfActive. Exceptions are logged, not rethrown.
     */
    public void selectCurrentTab() {
        try {
            if (viewPager != null) {
                final int index = isTablet() ? 1 : 0;
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        applyTabSelection(index);
                    }
                };
                if (viewPager.getCurrentItem() != index) {
                    viewPager.setCurrentItem(index, true);
                    postDelayed2(300, r);
                } else {
                    runIfActive(r);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void applyTabSelection(int index) {
        // The grid recyclerView is scrolled to a position equal to the tab index, and that tab's
        // label is coloured as selected.
        ViewUtils.scrollRecyclerTo(recyclerView, index);
        ((TabItemView)tabLayout.getTabAt(index).getCustomView()).setSelectedState(true);
    }

    /**
     * Tab label colours follow selection; a reselected tab stays coloured as selected.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        ((TabItemView)tab.getCustomView()).setSelectedState(true);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        ((TabItemView)tab.getCustomView()).setSelectedState(false);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        ((TabItemView)tab.getCustomView()).setSelectedState(true);
    }

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // stop the listener if we are currently animating the header.
            if (FavoritesTabsFragment.this.headerAnimator != null && FavoritesTabsFragment.this.headerAnimator.isRunning()) {
                return;
            }

            // Each scroll event of either list recomputes the header from that list's own scroll
            // offset.
            int offset = recyclerView.computeVerticalScrollOffset();
            // At the very top the app bar is reset to flat and unshifted and the accumulated
            // offset is cleared.
            if (offset <= 0) {
                appBarLayout.setTranslationY(0);
                ViewCompat.setElevation(appBarLayout, 0);
                headerOffset = 0;
            } else {
                // Clamping happens before the translation and accumulation after it. For example,
                // with toolbarHeight 56, headerOffset 50 and dy 10, the bar moves to -50,
                // headerOffset becomes 60, and it is clamped to 56 on the next event.
                if (headerOffset > toolbarHeight) {
                    headerOffset = toolbarHeight;
                } else if (headerOffset < 0) {
                    headerOffset = 0;
                }

                appBarLayout.setTranslationY(-headerOffset);
                // dy is added only while moving toward a limit not yet reached, so scrolling down
                // pushes the bar up and scrolling up brings it back.
                if ((headerOffset < toolbarHeight && dy > 0) || (headerOffset > 0 && dy < 0)) {
                    headerOffset += dy;
                }
            }

            // Elevation grows linearly over the first toolbarHeight pixels. For example, offset 28
            // with toolbarHeight 56 gives factor 0.5 and half of shadowSize; 56 or more gives the
            // full shadow.
            float factor = 0;
            if (offset < 0) {
                factor = 0;
            } else if (offset >= 0 && offset < toolbarHeight) {
                factor = (float)offset / toolbarHeight;
            } else {
                factor = 1;
            }
            float targetElevation = factor * shadowSize;
            // Elevation is written only when it changes, which avoids redundant updates on every
            // scroll frame.
            if (targetElevation != ViewCompat.getElevation(appBarLayout)) {
                ViewCompat.setElevation(appBarLayout, targetElevation);
            }

        }
    };

    /**
     * The most recently started header animation; while it runs, the scroll listener and
     * animateHeader both return early.
     */
    Animator headerAnimator;
    /**
     * Resets headerOffset and computes the same target elevation as the scroll listener, then
     * animates elevation and slides the bar back to translation 0 together over 200 ms. If neither
     * value differs, no animator starts; if one is already running, nothing changes, headerOffset
     * included.
     */
    public void animateHeader(RecyclerView view) {
        if (headerAnimator != null && headerAnimator.isRunning()) {
            return;
        }

        headerOffset = 0;
        int offset = view.computeVerticalScrollOffset();
        float targetElevation = 0;
        if (offset <= 0) {
            targetElevation = 0;
        } else {
            if (offset >= toolbarHeight) {
                targetElevation = shadowSize;
            } else {
                float factor = (float)offset / toolbarHeight;
                targetElevation = factor * shadowSize;
            }
        }

        List<Animator> animators = new ArrayList<Animator>();

        float currentElevation = ViewCompat.getElevation(appBarLayout);
        if (currentElevation != targetElevation) {
            ValueAnimator elevationAnimator = ValueAnimator.ofFloat(currentElevation, targetElevation);
            elevationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float elevation = (Float)animation.getAnimatedValue();
                    ViewCompat.setElevation(appBarLayout, elevation);
                }
            });
            animators.add(elevationAnimator);
        }

        float currentOffsetY = appBarLayout.getTranslationY();
        if (currentOffsetY != 0) {
            ObjectAnimator slider = ObjectAnimator.ofFloat(appBarLayout, View.TRANSLATION_Y, currentOffsetY, 0);
            animators.add(slider);
        }
        if (animators.size() > 0) {

            AnimatorSet s = new AnimatorSet();
            s.setDuration(200);
            s.playTogether(animators);
            this.headerAnimator = s;
            headerAnimator.start();
        }

    }

    /***
     * custom view for each tab
     */
    private class TabItemView extends FrameLayout {

        int tabType = 0;
        TextView label;
        /**
         * setup runs during construction, so the label exists before any tab listener calls
         * setSelectedState.
         */
        public TabItemView(Context context, int type) {
            super(context);
            tabType = type;
            setup();
        }

        private void setup() {
            inflate(getContext(), R.layout.view_tab_craft_item, this);
            label = (TextView)findViewById(R.id.text_view);
            String text = "";
            // Type 0 is labelled folders and starts selected, type 1 recent offline; any other
            // type gets an empty label.
            if (tabType == 0) {
                text = LocalizedStrings.getString(R.string.folders);
                setSelectedState(true);

            } else if (tabType == 1) {
                text = LocalizedStrings.getString(R.string.recent_offline);
            }
            label.setText(text);
        }

        public void setSelectedState(boolean selected) {
            // Only the label's text colour marks selection; the two colour resources are the whole
            // visual difference.
            if (selected) {
                label.setTextColor(ResourceUtils.getColor(R.color.craft_item_tab_bar_item_selected));
            } else {
                label.setTextColor(ResourceUtils.getColor(R.color.craft_item_tab_bar_item));
            }
        }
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
