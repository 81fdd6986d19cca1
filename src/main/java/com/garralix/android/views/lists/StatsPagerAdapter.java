/*
 * Pager adapter for three tabs built from one JSON item: preview at 0, edit at 1 and stats at 2.
 * getItem creates each fragment once and keeps it in a field. The screen hosting the pager uses
 * those fields to route back presses, data updates, permission results and tab changes to the
 * right fragment. A field stays null until the pager first asks for its page, so every forwarding
 * method checks for null first. Positions outside 0–2 give a null fragment and a null title.
 */
package com.garralix.android.views.lists;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.fragments.EditorFragment;
import com.garralix.android.fragments.CraftItemStatsFragment;

import org.json.JSONObject;

public class StatsPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
    JSONObject data;
    private CraftItemFragment feedFragment;
    private EditorFragment editFragment;
    private CraftItemStatsFragment statsFragment;

    public StatsPagerAdapter(FragmentManager supportFragmentManager, JSONObject data) {
        super(supportFragmentManager);
        this.data = data;
    }

    public CraftItemFragment getFeedFragment() {
        return feedFragment;
    }

    public EditorFragment getEditFragment() {
        return editFragment;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            if (this.feedFragment == null) {
                // Created only on the first request for position 0 and reused afterwards, so the
                // fields always point to the instances the pager was given.
                this.feedFragment = CraftItemFragment.newInstanceFromJson(this.data);
            }
            return this.feedFragment;
        } else if (position == 1) {
            if (this.editFragment == null) {
                this.editFragment = EditorFragment.newInstance(this.data);
            }
            return this.editFragment;
        } else if (position != 2) {
            return null;
        } else {
            if (this.statsFragment == null) {
                // Unlike the other two tabs, the stats fragment is not built from data; updateData
                // hands it the item later.
                this.statsFragment = CraftItemStatsFragment.focusCurrentView();
            }
            return this.statsFragment;
        }
    }

    /**
     * Asks editor, then preview, then stats; the first that handles the back press stops the
     * chain, and false means none did.
     */
    public boolean handleBackPress() {
        EditorFragment editorFragment = this.editFragment;
        if (editorFragment != null) {
            boolean handled = editorFragment.handleModalBackPress();
            if (handled) {
                return handled;
            }
        }
        CraftItemFragment craftItemFragment = this.feedFragment;
        if (craftItemFragment != null) {
            boolean handled = craftItemFragment.handleModalBackPress();
            if (handled) {
                return handled;
            }
        }
        CraftItemStatsFragment stats = this.statsFragment;
        if (stats != null) {
            boolean handled = stats.handleModalBackPress();
            if (handled) {
                return handled;
            }
        }
        return false;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return LocalizedStrings.getString(R.string.preview);
        }
        if (position == 1) {
            return LocalizedStrings.getString(R.string.edit);
        }
        if (position != 2) {
            return null;
        }
        return "Stats";
    }

    @Override
    public int getCount() {
        // Must match the three positions getItem and getPageTitle handle.
        return 3;
    }

    public void setSearchQuery(String query) {
        if (this.feedFragment != null) {
            this.feedFragment.setTitle(query);
        }
    }

    public void updateData(LocaleInfo locale, JSONObject item, boolean silent) {
        if (this.feedFragment != null) {
            this.feedFragment.setItemWithRefresh(item, silent);
        }
        if (this.editFragment != null) {
            // On a silent update the editor first takes the item's "offlineId" (0 when missing),
            // then receives the item and the locale.
            if (silent) {
                this.editFragment.offlineId = item.optLong("offlineId");
            }
            this.editFragment.onItemUpdated(item);
            this.editFragment.applyLocale(locale);
        }
        if (this.statsFragment != null) {
            this.statsFragment.setCraftItem(item);
            // Stats gets the new item before refresh, so the refresh runs with the updated item.
            this.statsFragment.refresh();
        }
    }

    public void scrollFeedTo(int position) {
        if (this.feedFragment != null) {
            this.feedFragment.updateTitleTranslation(position);
        }
    }

    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only fragments that report being attached get the result; the editor is asked first.
        if (this.editFragment != null && this.editFragment.isAttached()) {
            this.editFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (this.feedFragment != null && this.feedFragment.isAttached()) {
            this.feedFragment.onPermissionResult(requestCode, permissions, grantResults);
        }
    }

    public void prepareTab(int tabIndex) {
        // Tab 0 refreshes the preview only if needed; tab 1 refreshes the editor and schedules a
        // layout; other tabs do nothing.
        if (tabIndex == 0) {
            if (this.feedFragment != null) {
                this.feedFragment.refreshIfNeeded();
            }
        } else if (tabIndex == 1 && this.editFragment != null) {
            this.editFragment.refresh();
            this.editFragment.scheduleLayout();
        }
    }

    public void onTabVisible(int tabIndex) {
        // Tab 0 resumes the preview pages; tab 1 gives focus back to the editor; other tabs do
        // nothing.
        if (tabIndex == 0) {
            if (this.feedFragment != null) {
                this.feedFragment.resumePages();
            }
        } else if (tabIndex == 1 && this.editFragment != null) {
            this.editFragment.restoreFocus();
        }
    }
}
