/*
 * Supplies the five fixed tab pages of a fragment pager. Each page's NavigationFragment wrapper is
 * built once on first request and cached in a field and in tabFragments, while the create tab gets
 * a new empty Fragment every time. Two configuration flags read in the constructor decide where
 * the single forum fragment is shown: under favorites when forumsEnabled, otherwise under explore
 * when exploreForumEnabled. The remaining methods reach into the cached fragments to refresh the
 * feed, route Back, reset tabs or swap the forum fragment, and do nothing for pages not yet built.
 */
package com.garralix.android.views.lists;

import androidx.fragment.app.Fragment;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.flavor.Flavor;
import com.garralix.android.fragments.FavoritesTabsFragment;
import com.garralix.android.fragments.CommunityFragment;
import com.garralix.android.fragments.ExploreFragment;
import com.garralix.android.fragments.ForumListFragment;
import com.garralix.android.fragments.ForumThreadListFragment;
import com.garralix.android.fragments.HomeFragment;
import com.garralix.android.fragments.HomeTabsFragment;
import com.garralix.android.fragments.NavigationFragment;
import com.garralix.android.util.AppFlags;

import org.json.JSONObject;

public class TabPagerAdapter2 extends androidx.fragment.app.FragmentPagerAdapter {
    /**
     * Tab positions compared in getItem. getPageTitle switches on the literal values 0 to 4, so
     * the two must agree.
     */
    public static int feedTab = 0;
    public static int exploreTab = 1;
    public static int createTab = 2;
    public static int favoritesTab = 3;
    public static int profileTab = 4;
    private HomeFragment homeFeed;
    private NavigationFragment feedPage;
    private ExploreFragment explore;
    private FavoritesTabsFragment bookmarks;
    private HomeTabsFragment userProfile;

    private NavigationFragment explorePage;
    private NavigationFragment favoritesPage;
    private NavigationFragment profilePage;

    private String username = null;
    private boolean forumsEnabled;
    private Fragment forumFragment;
    private final boolean exploreForumEnabled;

    /**
     * Indexed by tab position and filled only when a wrapper is first built. The create slot is
     * never filled, so loadTab ignores that tab.
     */
    Fragment[] tabFragments = new Fragment[5];

    /**
     * forumsEnabled comes from the flavor's isVisible and exploreForumEnabled from isTrackable.
     * The forum fragment is built once when either holds, as a community or a list fragment
     * depending on AppFlags.useCommunity, and stays null otherwise.
     */
    public TabPagerAdapter2(androidx.fragment.app.FragmentManager fm) {
        super(fm);
        Flavor f = CraftApplication.requireInstance().getConfiguration();
        forumsEnabled = f.isVisible();
        exploreForumEnabled = f.isTrackable();
        if (forumsEnabled || exploreForumEnabled) {
            if (AppFlags.useCommunity) {
                forumFragment = CommunityFragment.focusCurrentView();
            }
            else {
                forumFragment = ForumListFragment.focusCurrentView();
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        if (position == feedTab) {
            // The inner fragment and its wrapper are created separately, but only a newly built
            // wrapper is told to show it, so repeat calls return the same wrapper untouched.
            if (homeFeed == null) {
                homeFeed = HomeFragment.newInstance();
            }
            if (feedPage == null) {
                feedPage = NavigationFragment.newInstance();
                feedPage.setBackgroundColor(ResourceUtils.getColor(R.color.accent));
                feedPage.setForceBaseLayout(true);
                feedPage.showFragment(homeFeed, "home");
                tabFragments[position] = feedPage;
            }

            return feedPage;
        }

        if (position == exploreTab) {
            // The forum goes to explore only when favorites does not already take it. Forums on
            // places it under favorites. Forums off with explore forum on places it here. Both off
            // shows ExploreFragment here and bookmarks under favorites.
            boolean showForum = exploreForumEnabled && !forumsEnabled;

            // ExploreFragment is built only when this tab will show it, so getExplore() returns
            // null in forum mode.
            if (!showForum && explore == null) {
                explore = ExploreFragment.focusCurrentView();
            }
            if (explorePage == null) {
                explorePage = NavigationFragment.newInstance();
                if (showForum) {
                    explorePage.showFragment(forumFragment, "forum");
                }
                else {
                    explorePage.showFragment(explore, "explore");
                }
                tabFragments[position] = explorePage;
            }

            return explorePage;
        }

        if (position == createTab) {
            // Nothing is cached for the create tab, so its tabFragments slot stays null.
            return new Fragment();
        }

        if (position == favoritesTab) {
            if (bookmarks == null) {
                bookmarks = FavoritesTabsFragment.newInstance();
            }
            if (favoritesPage == null) {
                favoritesPage = NavigationFragment.newInstance();
                if (forumsEnabled) {
                    favoritesPage.showFragment(forumFragment, "forum");
                }
                else {
                    favoritesPage.showFragment(bookmarks, "bookmarks");
                }
                tabFragments[position] = favoritesPage;
            }

            return favoritesPage;
        }

        if (position == profileTab) {

            if (userProfile == null) {
                userProfile = HomeTabsFragment.newInstance(username);
            }
            if (profilePage == null) {
                profilePage = NavigationFragment.newInstance();
                profilePage.showFragment(userProfile, "userprofile");
                tabFragments[position] = profilePage;
            }

            return profilePage;
        }

        // Positions outside 0 to 4 give null.
        return null;
    }

    /**
     * -2 is PagerAdapter.POSITION_NONE and -1 is POSITION_UNCHANGED. Because && binds tighter than
     * ||, a page qualifies if it is a ForumListFragment or a wrapper currently showing a
     * ForumThreadListFragment. Even then, it qualifies only while forumFragment itself is a
     * ForumThreadListFragment.
     */
    @Override
    public int getItemPosition(Object object) {

        if ((object instanceof ForumListFragment || object instanceof NavigationFragment && ((NavigationFragment) object).getCurrentFragment() instanceof ForumThreadListFragment)
                && forumFragment instanceof ForumThreadListFragment
                ) {
            return -2;
        }
        return -1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return LocalizedStrings.getString(R.string.tab_feed);
            case 1:
                return LocalizedStrings.getString(R.string.explore_header);
            case 2:
                return LocalizedStrings.getString(R.string.tab_create);
            case 3:
                return LocalizedStrings.getString(R.string.tab_favorites);
            case 4:
                return LocalizedStrings.getString(R.string.tab_profile);
        }
        return null;
    }


    @Override
    public int getCount() {
        // Matches the length of tabFragments, which loadTab indexes by position.
        return 5;
    }

    /**
     * Defaults to canRetry false and force true. Like the other overloads, it does nothing until
     * the feed tab has been built.
     */
    public void refreshHome() {
        refreshHome(false);
    }

    public void refreshHome(boolean canRetry) {
        refreshHome(canRetry, true);
    }

    public void refreshHome(boolean canRetry, boolean force) {
        if (homeFeed != null) {
            homeFeed.updateFeed(canRetry, force);
        }
    }

    /**
     * Null data and an unbuilt feed tab are both ignored.
     */
    public void setHomeData(JSONObject data) {
        if (homeFeed != null && data != null) {
            homeFeed.onSelected(data);
        }
    }

    /**
     * In community mode forumFragment is kept, and the new fragment goes to the CommunityFragment
     * the wrapper currently shows. Otherwise it replaces forumFragment and is shown again in the
     * hosting wrapper. Favorites wins when forumsEnabled, which mirrors the placement in getItem(int).
     * Nothing is shown when the hosting wrapper has not been built yet.
     */
    public void setForumFragment(Fragment fragment) {

        if (!AppFlags.useCommunity) {
            forumFragment = fragment;
        }

        if (forumsEnabled && favoritesPage != null) {
            if (AppFlags.useCommunity) {
                if (favoritesPage.getCurrentFragment()!=null
                        && favoritesPage.getCurrentFragment() instanceof CommunityFragment) {
                    ((CommunityFragment)favoritesPage.getCurrentFragment()).setForumFragment(fragment);
                }
            } else {
                favoritesPage.showFragment(forumFragment, "forum");
            }
        } else if (exploreForumEnabled && !forumsEnabled && explorePage != null) {
            if (AppFlags.useCommunity) {
                if (explorePage.getCurrentFragment()!=null
                        && explorePage.getCurrentFragment() instanceof CommunityFragment) {
                    ((CommunityFragment)explorePage.getCurrentFragment()).setForumFragment(fragment);
                }
            } else {
                explorePage.showFragment(forumFragment, "forum");
            }
        }
    }

    public HomeFragment getHomeFeed() {
        return homeFeed;
    }

    public HomeTabsFragment getUserProfile() {
        return userProfile;
    }

    public ExploreFragment getExplore() {
        return explore;
    }

    /**
     * Checks feed, explore, favorites, then profile. Offers Back to the first built wrapper whose
     * getUserVisibleHint() is true; returns true when its handleModalBackPress() took it, and false
     * otherwise or when none is built.
     */
    public boolean isAnyTabVisible() {

        if (feedPage != null) {
            boolean itemState1 = feedPage.getUserVisibleHint();
            if (itemState1) {
                boolean viewState = feedPage.handleModalBackPress();
                // A visible wrapper that does not take Back does not end the search; the wrappers
                // after it are still tried.
                if (itemState1 && viewState) {
                    return itemState1;
                }
            }
        }

        if (explorePage != null) {
            boolean itemState1 = explorePage.getUserVisibleHint();
            if (itemState1) {
                boolean viewState = explorePage.handleModalBackPress();
                if (itemState1 && viewState) {
                    return itemState1;
                }
            }
        }

        if (favoritesPage != null) {
            boolean itemState1 = favoritesPage.getUserVisibleHint();
            if (itemState1) {
                boolean viewState = favoritesPage.handleModalBackPress();
                if (itemState1 && viewState) {
                    return itemState1;
                }
            }
        }

        if (profilePage != null) {
            boolean itemState1 = profilePage.getUserVisibleHint();
            if (itemState1) {
                boolean viewState = profilePage.handleModalBackPress();
                if (itemState1 && viewState) {
                    return itemState1;
                }
            }
        }

        return false;
    }

    public NavigationFragment getFeedPage() {
        return feedPage;
    }

    public void loadTab(int position) {
        // position must be 0 to 4. For a built, user-visible wrapper, one level is popped; when
        // nothing could be popped, notifyChildShown() is called instead.
        Fragment tab = tabFragments[position];
        if (tab != null && tab.getUserVisibleHint()) {
            if (NavigationFragment.class.isInstance(tab)) {
                NavigationFragment navigation = (NavigationFragment) tab;
                if (!navigation.popFragment()) {
                    navigation.notifyChildShown();
                }
            }
        }
    }

    /**
     * Opens the notifications of the profile tab; does nothing before the profile page exists.
     */
    public void openNotificationsPage() {
        if (userProfile != null) {
            userProfile.openNotifications();
        }
    }

    /**
     * Set when the app is opened to show a fresh home feed; the feed is refreshed at once.
     */
    public void setRefreshOnOpen(boolean refresh) {
        // true runs refreshHome(), which calls updateFeed(false, true) on the feed if it is built;
        // false does nothing.
        if (refresh) {
            refreshHome();
        }
    }

    /**
     * No-op before the profile tab is built.
     */
    public void refreshUserProfile() {
        if (userProfile != null) {
            userProfile.loadIfVisible();
        }
    }

    public void reloadTab(int position) {
        // Favorites resets bookmarks even when the favorites wrapper shows the forum instead, and
        // profile opens its first tab. Other positions, and pages not yet built, are ignored.
        if (position == favoritesTab && bookmarks != null) {
            bookmarks.selectCurrentTab();
            return;
        }
        if (position == profileTab && userProfile != null) {
            userProfile.openFirstTab();
        }
    }
}
