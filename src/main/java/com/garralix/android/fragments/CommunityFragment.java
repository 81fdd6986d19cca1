/*
 * Shows a three-page community screen (forum, photo reports and last approved items) in a
 * ViewPager linked to a TabLayout with custom tab labels. Inflation attaches the forum and
 * photo-report child fragments at once; the third page's fragment is created the first time its
 * page or tab is selected. Page changes and list scrolls drive the app bar's elevation through
 * headerAnimator, headerHeight and maxHeaderTranslation, which the page listener,
 * updateHeaderForScroll and scrollListener share. The broadcast receiver is registered in onAttach
 * and unregistered in onDestroy.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.views.lists.ViewArrayPagerAdapter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class CommunityFragment extends FabFragment implements TabLayout.BaseOnTabSelectedListener {


    /**
     * Label text size in pixels, shared by every TabView instance; 0 means it has not been read
     * from resources yet.
     */
    static int tabTextSize;

    Fragment forumFragment;
    BaseListFragment2 lastApprovedFragment;
    PhotoReportFragment photoReportFragment;
    ViewPager viewPager;
    ViewArrayPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    /**
     * The current header animation set; while it runs, both updateHeaderForScroll and
     * scrollListener return without touching the header.
     */
    Animator headerAnimator;
    /**
     * Height of the tab strip in pixels; it is the scroll distance over which elevation ramps from
     * 0 to maxHeaderTranslation and the extra top padding given to lists.
     */
    private int headerHeight;
    /**
     * Running scroll offset kept by scrollListener, clamped to 0..headerHeight before each change
     * and reset to 0 at the top of a list.
     */
    private int headerOffset;
    private View rootView;
    private AppBarLayout appBarLayout;
    private View contentLayout;
    /**
     * Highest app bar elevation in pixels, 4dp converted for the device density.
     */
    float maxHeaderTranslation;
    /**
     * Extra space added above the header height when padding lists; it is set to 0 in
     * onCreateView.
     */
    private int extraTopOffset;

    /**
     * Returns a new CommunityFragment with no arguments.
     */
    public static CommunityFragment focusCurrentView() {
        return new CommunityFragment();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When a content fragment is present and a view already exists, the same view is returned,
        // so the pager, tabs and child fragments are not rebuilt.
        if (hasContentFragment() && (rootView != null)) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_community, null);

        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
        extraTopOffset = 0;
        headerHeight = ResourceUtils.getDimensionPixelSize(R.dimen.craft_item_tab_layout_height);

        maxHeaderTranslation = ScreenUtils.dpToPx(getContext(), 4);

        contentLayout = rootView.findViewById(R.id.content_layout);


        pagerAdapter = new ViewArrayPagerAdapter(rootView,
                R.id.fragment_container_forum,
                R.id.fragment_container_photo_report,
                R.id.fragment_container_last_approved
        );

        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        // A limit of 3 keeps all three pages attached, so switching pages does not tear down the
        // child fragments or their scroll positions.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Selecting the third page creates its fragment on first visit; later calls do
                // nothing because loadLastApprovedTab checks for null.
                if (position == 2) {
                    loadLastApprovedTab();
                }

                // Matches the header to the list on the newly shown page; the forum page can hold
                // either of two fragment types, each exposing its list differently.
                if (position == 0) {
                    if (forumFragment != null) {
                        if (forumFragment instanceof ForumListFragment) {
                            updateHeaderForScroll(((ForumListFragment)forumFragment).getRecyclerView());

                        } else if (forumFragment instanceof ForumThreadListFragment) {
                            updateHeaderForScroll(((ForumThreadListFragment)forumFragment).focusCurrentView());
                        }
                    }

                } else if (position == 1) {
                    if (photoReportFragment != null) {
                        updateHeaderForScroll(photoReportFragment.getRecyclerView());
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });


        int contentInset = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
        int padBottom = ResourceUtils.getDimensionPixelSize(R.dimen.bottom_bar_navigation_size);
        boolean hasContentFragment = hasContentFragment();

        // Without a content fragment, the pager gets bottom padding equal to the bottom bar plus
        // one inset, so the last items are not hidden under the bar.
        if (hasContentFragment == false) {
            viewPager.setPadding(0, 0, 0, padBottom + contentInset);
        } else {
            applyBottomBarPadding(viewPager);
        }


        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        // setupWithViewPager must run before the custom views are set, because it creates the
        // three tabs that getTabAt reads.
        tabLayout.setupWithViewPager(viewPager, true);
        tabLayout.setOnTabSelectedListener(CommunityFragment.this);
        // Each tab gets a TabView; the tab listener methods cast getCustomView to TabView, so
        // every tab needs one.
        tabLayout.getTabAt(0).setCustomView(new TabView(getContext(), 0));
        tabLayout.getTabAt(1).setCustomView(new TabView(getContext(), 1));
        tabLayout.getTabAt(2).setCustomView(new TabView(getContext(), 2));

        forumFragment = ForumListFragment.focusCurrentView();
        replaceFragment(forumFragment, R.id.fragment_container_forum, "forum");

        photoReportFragment = PhotoReportFragment.newInstance();
        replaceFragment(photoReportFragment, R.id.fragment_container_photo_report, "photoreport");

        return rootView;
    }

    /**
     * Creates and attaches the third page's fragment only once; both the page listener and
     * onTabSelected call it, so repeated selections are harmless.
     */
    void loadLastApprovedTab() {
        if (lastApprovedFragment == null) {
            lastApprovedFragment = BaseListFragment2.focusCurrentView();
            replaceFragment(lastApprovedFragment, R.id.fragment_container_last_approved, "lastapproved");
        }
    }


    protected void replaceFragment(Fragment frag, int frameId, String tag) {
        // commitAllowingStateLoss lets the transaction run even after the state has been saved,
        // but the change may then be lost if the fragment is restored.
        getChildFragmentManager().beginTransaction().setReorderingAllowed(true).replace(frameId, frag, tag).commitAllowingStateLoss();
    }

    /**
     * Listens for item update and delete broadcasts. It is registered in onAttach and unregistered
     * in onDestroy, and both handlers only pass through to super.
     */
    BroadcastManagerHelper.ActionReceiver broadcastReceiver = new BroadcastManagerHelper.ActionReceiver(
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE") {

        @Override
        public void onItemUpdate(Intent intent, long itemId, long parentRootId, long parentId, long projectRootId) {
            super.onItemUpdate(intent, itemId, parentRootId, parentId, projectRootId);
        }

        @Override
        public void onItemDelete(Intent intent, long itemId, long parentRootId, long parentId, boolean parentUpdated, long projectRootId) {
            super.onItemDelete(intent, itemId, parentRootId, parentId, parentUpdated, projectRootId);
        }
    };


    @Override public void onDestroy() {
        // A failed unregister is logged rather than thrown, so super.onDestroy still runs.
        try{ BroadcastManagerHelper.unregisterReceiver(getActivity(), broadcastReceiver); } catch (Exception e) { ErrorLogger.log(e); }
        super.onDestroy();
    }


    @Override
    public void onAnimationFinished() {
        super.onAnimationFinished();
    }

    /**
     * Registration is wrapped so that a failure is logged and attachment still completes.
     */
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{ BroadcastManagerHelper.registerReceiver(activity, broadcastReceiver, broadcastReceiver.getActions());} catch (Exception e) { ErrorLogger.log(e);}
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Selecting the third tab loads its fragment, just as selecting its page does.
        if (tab.getPosition() == 2) {
            loadLastApprovedTab();
        }
        ((TabView) tab.getCustomView()).setSelectedState(true);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        ((TabView) tab.getCustomView()).setSelectedState(false);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        ((TabView) tab.getCustomView()).setSelectedState(true);
    }



    /**
     * Tab label view that inflates a text layout, sets its size and lowercase text for its index,
     * and colours it by selection state.
     */
    private class TabView extends FrameLayout {

        int tabIndex;
        TextView label;


        public TabView(Context context, int tabIndex) {
            super(context);

            this.tabIndex = tabIndex;

            setupLabel();
        }

        private void setupLabel() {
            inflate(getContext(), R.layout.view_tab_craft_item, this);

            label = (TextView) findViewById(R.id.text_view);
            label.setAllCaps(false);

            // The size is read from resources once and then reused by every later TabView.
            if (tabTextSize == 0) {
                tabTextSize = ResourceUtils.getDimensionPixelSize(R.dimen.text_size_mediumish);
            }
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);

            String text = "";

            // Tab 0 starts in the accent colour because it is the page shown first; other indices
            // start unselected, and any index other than 0 to 2 gets empty text.
            if (tabIndex == 0) {
                text = LocalizedStrings.getString(R.string.tab_forums);
                setSelectedState(true);
            } else if (tabIndex == 1) {
                text = LocalizedStrings.getString(R.string.photos);
            } else if (tabIndex == 2) {
                text = LocalizedStrings.getString(R.string.projects);
            }
            label.setText(text.toLowerCase());
        }


        public void setSelectedState(boolean selected) {
            if (selected) {
                label.setTextColor(ResourceUtils.getColor(R.color.accent));
            } else {
                label.setTextColor(ResourceUtils.getColor(R.color.profile_tab_unselected));
            }
        }
    }

    /**
     * Adds the header scroll listener to a content list and pads the list and its refresh spinner
     * below the header.
     */
    public void attachScrollListener(RecyclerView recyclerView, SwipeRefreshLayout refreshLayout) {
        // With extraTopOffset 0, the offset equals headerHeight; for a header of 120px the list
        // gains 120px of top padding and the refresh spinner ends at 0 + 120 + 100 = 220px.
        final int headerTranslation = extraTopOffset + headerHeight;

        recyclerView.addOnScrollListener(scrollListener);

        ViewCompat.setPaddingRelative(recyclerView, ViewCompat.getPaddingStart(recyclerView), recyclerView.getPaddingTop() + headerTranslation, ViewCompat.getPaddingEnd(recyclerView), recyclerView.getPaddingBottom());
        refreshLayout.setProgressViewOffset(true, 0, Math.round(extraTopOffset + headerTranslation + 100));
    }

    /**
     * Animates the header's elevation and translation to match the scroll position of the given list.
     */
    public void updateHeaderForScroll(RecyclerView recyclerView) {

        // A page whose list is not ready yet gets no header update.
        if (recyclerView == null) {
            return;
        }

        // A running animation is left to finish instead of being replaced or stacked.
        if (headerAnimator != null && headerAnimator.isRunning()) {
            return;
        }

        final int headerHeight = this.headerHeight;
        headerOffset = 0;
        final int scrollY = recyclerView.computeVerticalScrollOffset();
        float targetElevation = 0;

        // Elevation scales with how far the list is scrolled within the header height; with
        // headerHeight 100, scrollY 25 and a maximum of 4px, the target is 25 / 100 × 4 = 1px.
        if (scrollY <= 0) {
            targetElevation = 0;

        } else if (scrollY >= headerHeight) {
            targetElevation = maxHeaderTranslation;

        } else {
            targetElevation = ((float)scrollY / (float)headerHeight) * maxHeaderTranslation;

        }

        List<Animator> animators = new ArrayList<Animator>();

        float elevation = ViewCompat.getElevation(appBarLayout);
        // Only the properties that differ from their targets are animated, and the set starts only
        // if at least one does, so a matching header starts nothing.
        if (elevation != targetElevation) {
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(elevation, targetElevation);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    ViewCompat.setElevation(appBarLayout, value);
                }
            });
            animators.add(valueAnimator);
        }

        float translationY = appBarLayout.getTranslationY();
        // Any leftover translation is animated back to 0 together with the elevation.
        if (translationY != 0) {
            animators.add(ObjectAnimator.ofFloat(appBarLayout, View.TRANSLATION_Y, translationY, 0));
        }

        if (animators.size() > 0) {
            AnimatorSet set = new AnimatorSet();
            set.setDuration(200);
            set.playTogether(animators);
            headerAnimator = set;
            headerAnimator.start();
        }
    }

    /**
     * Shared by every list passed to attachScrollListener; it updates the app bar directly on each
     * scroll instead of animating.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (headerAnimator != null && headerAnimator.isRunning()) {
                return;
            }

            final int headerHeight = CommunityFragment.this.headerHeight;
            final int scrollY = recyclerView.computeVerticalScrollOffset();
            float targetElevation = 0;

            // At the top of a list, translation, elevation and the stored offset all reset to 0.
            if (scrollY <= 0) {
                appBarLayout.setTranslationY(0);
                ViewCompat.setElevation(appBarLayout, 0.0f);
                headerOffset = 0;

            } else {

                // The stored offset is clamped before the scroll delta is added, so one large
                // delta can push it past headerHeight until the next event.
                if (headerOffset > headerHeight) {
                    headerOffset = headerHeight;
                } else if (headerHeight < 0) {
                    headerOffset = 0;
                }

                // The delta is added when scrolling down while the offset is below the header
                // height, or when scrolling up while the header height is positive.
                if ((headerOffset < headerHeight && dy > 0) || (headerHeight > 0 && dy < 0)) {
                    headerOffset += dy;
                }
            }

            if (scrollY < 0) {
                targetElevation = 0;

            } else if (scrollY < headerHeight && scrollY >= 0) {
                // Fraction of the header height scrolled; with headerHeight 100 and scrollY 50 it
                // is 0.5, and anything at or past 100 becomes 1.0.
                targetElevation = (scrollY / (float)headerHeight);

            } else {
                targetElevation = 1.0f;

            }

            // Converts the fraction into pixels of elevation, from 0 up to maxHeaderTranslation.
            targetElevation = maxHeaderTranslation * targetElevation;


            if (targetElevation != ViewCompat.getElevation(appBarLayout)) {
                ViewCompat.setElevation(appBarLayout, targetElevation);
            }

        }
    };

    @Override
    public String getTrackingName() {
        return "CommunityTab";
    }


    /**
     * Replaces the forum page's child fragment; the page listener handles it only if it is a
     * ForumListFragment or a ForumThreadListFragment.
     */
    public void setForumFragment(Fragment forumFragment) {
        this.forumFragment = forumFragment;
        replaceFragment(this.forumFragment, R.id.fragment_container_forum, "forum");
    }

}
