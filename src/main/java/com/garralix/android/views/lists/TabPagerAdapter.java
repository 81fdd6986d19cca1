/*
 * Supplies the profile's tab pages as fragments and maps each visible position to a fixed slot, so
 * each kind of page keeps one slot number. createFragment() turns a position into a slot, taking
 * the reversed order and the optional drafts tab into account, and builds and caches one fragment
 * per slot. getItemId() reports the same slot as the page id. getCount() sizes the tab set from
 * the draft check, the extra tab and the admin tab.
 */
package com.garralix.android.views.lists;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garralix.android.CraftApplication;
import com.garralix.android.common.flavor.Flavor;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.fragments.DraftsFragment;
import com.garralix.android.fragments.FavoritesListFragment;
import com.garralix.android.fragments.NavigationFragment;
import com.garralix.android.fragments.OnboardingProfileFragment;
import com.garralix.android.fragments.ProfileBaseListFragment;
import com.garralix.android.fragments.ProfileBookmarksFragment;
import com.garralix.android.fragments.UserCollectionsFragment;
import com.garralix.android.fragments.UserCraftItemsFragment;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.cache.CacheManager;

import org.json.JSONObject;

public class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

	public TabPagerAdapter(FragmentManager fm, boolean hasForumTab, boolean reversed, NavigationFragment callback,
	                       JSONObject config) {
		super(fm);
		this.config = config;
		this.callback = callback;
		Flavor configuration = CraftApplication.requireInstance().getConfiguration();
		this.isPremium = configuration.isTrackable();
		this.reversed = reversed;
		this.hasForumTab = hasForumTab;
		this.showsExtraTab = configuration.isVisible();
		// Fixed here, as the profile's waiting-approval tab is: only the own profile of an admin.
		this.adminTab = hasForumTab && SessionManager.getInstance().isAdmin();
	}

	boolean reversed;
	boolean hasForumTab;
	/**
	 * One fragment per slot, 0 to 4, built on first request and reused after that.
	 */
	public Fragment[] fragmentCache = new Fragment[5];
	private final boolean showsExtraTab;
	private final NavigationFragment callback;
	private final JSONObject config;
	private final boolean isPremium;
	private final boolean adminTab;

	@Override
	public Fragment getItem(int i) {
		return createFragment(i);
	}


	/** Pages are named by slot, so a rebuilt adapter with another tab count finds each page at its own slot. */
	@Override
	public long getItemId(int position) {
		int i = reversed ? getCount() - 1 - position : position;
		// Example: not reversed with the drafts tab hidden, position 0 gets id 1; reversed with 4
		// tabs and drafts shown, position 0 gets id 3.
		return isFirstTabShown() ? i : i + 1;
	}

	public Fragment createFragment(int i) {
		// Same reverse mapping as getItemId(): with 4 tabs, position 0 becomes 4 - (1 + 0) = 3.
		i = reversed ? (getCount() - ((reversed ? 1 : 0) + i)) : i;

		if (!isFirstTabShown()) {
			// Without the drafts tab, slot 0 is skipped, so the positions start at the collections
			// slot.
			++i;
		}
		Fragment fragment = fragmentCache[i];
		if (fragment == null) {
			if (i == 0) {
				fragment = DraftsFragment.newInstance();
			} else if (i == 1) {
				fragment = UserCollectionsFragment.newInstance(config);
			} else if (i == 2) {
				if (hasForumTab) {
					fragment = FavoritesListFragment.newInstance();
				} else {
					fragment = ProfileBookmarksFragment.newInstance(config);
				}
			} else if (i == 3) {
				fragment = UserCraftItemsFragment.newInstance();
			} else if (i == 4) {
				// Slot 4 is reached only when the admin tab adds a page to the count.
				fragment = ProfileBaseListFragment.newInstance();
			} else {
				fragment = new OnboardingProfileFragment();
			}
			if (fragment != null)
				((BaseFragment)fragment).setContentFragment(callback);
			fragmentCache[i] = fragment;
		}
		return fragment;
	}

	/**
	 * Evaluated once as a field initializer, after super(fm) and before the constructor body, so
	 * the tab count does not follow later draft changes while this adapter lives.
	 */
	private boolean hasCachedItems = hasCachedItems();

	public boolean hasCachedItems() {
		// The same draft count as the profile's drafts tab, so the drafts page is there with its tab.
		return CacheManager.getInstance().getDraftCount() + SessionManager.getInstance().getPendingDraftCount() > 0;
	}

	public boolean isFirstTabShown() {
		return (this.hasForumTab && hasCachedItems);
	}

	@Override
	public int getCount() {
		int count;
		if (isFirstTabShown()) {
			if (hasExtraTab()) {
				count = 4;
			} else {
				count = 3;
			}
		} else {
			if (hasExtraTab()) {
				count = 3;
			} else {
				count = 2;
			}
		}

		// hasExtraTab() always returns true, so the count is 3 or 4, plus one on an admin's own
		// profile.
		boolean isAdmin = adminTab;
		if (isAdmin) {
			count += isAdmin ? 1 : 0;
		}
		return count;
	}

	public boolean hasExtraTab() {
		return true;
	}
}
