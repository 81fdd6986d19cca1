/*
 * Shows a dialog with a paged emoji picker. It has six pages, recents first and then five
 * categories, plus a row of tab views that switch pages when clicked. A page change marks its tab
 * as selected and stores the tab index in the recent emoji store, so the dialog reopens on that
 * tab. Each grid gets the dialog as its click handler and provider. The dialog returns the
 * listener from setListener through getCallback and passes new recent emojis on to the recents
 * grid.
 */
package com.garralix.android.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garralix.android.emojicon.R;
import com.garralix.android.emojicon.EmojiAdapters;
import com.garralix.android.emojicon.EmojiClickHandler;
import com.garralix.android.emojicon.EmojiGridView;
import com.garralix.android.emojicon.EmojiProvider;
import com.garralix.android.emojicon.RecentEmojiGrid;
import com.garralix.android.emojicon.RecentEmojiStore;
import com.garralix.android.emojicon.emoji.CarsCategory;
import com.garralix.android.emojicon.emoji.NatureCategory;
import com.garralix.android.emojicon.emoji.ObjectsCategory;
import com.garralix.android.emojicon.emoji.PeopleCategory;
import com.garralix.android.emojicon.emoji.PunctuationCategory;
import com.garralix.android.emojicon.model.EmojiItem;

import java.util.Arrays;

public class EmojiconDialog extends Dialog
		implements ViewPager.OnPageChangeListener, EmojiClickHandler, EmojiProvider {

	private ViewPager pager;
	private View[] tabViews;
	/**
	 * -1 means no tab is selected yet, so the first onPageSelected call always takes effect.
	 */
	private int selectedTab = -1;
	/**
	 * getCallback returns this as it is at call time, so it stays null until setListener runs.
	 */
	private EmojiGridView.EmojiCallback listener;
	private RecentEmojiStore recentEmojis;
	private PagerAdapter pagerAdapter;

	public EmojiconDialog(Context context) {
		super(context);
	}

	public void setListener(EmojiGridView.EmojiCallback listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.emojicon_dialog);
		setupViews();
	}

	private void setupViews() {
		pager = findViewById(R.id.emojis_pager);
		pager.setOnPageChangeListener(this);
		// Page order must match the tabViews indices below, because onPageSelected maps a page position
		// straight to a tab index.
		pagerAdapter = new EmojiAdapters.EmojiPagerAdapter(Arrays.asList(
				new RecentEmojiGrid(getContext(), null, null, this),
				new EmojiGridView(getContext(), PeopleCategory.DATA, this, this),
				new EmojiGridView(getContext(), NatureCategory.DATA, this, this),
				new EmojiGridView(getContext(), ObjectsCategory.DATA, this, this),
				new EmojiGridView(getContext(), CarsCategory.DATA, this, this),
				new EmojiGridView(getContext(), PunctuationCategory.DATA, this, this)
		));
		pager.setAdapter(pagerAdapter);

		// Six tabs, one per page. onPageSelected accepts only positions 0 to 5.
		tabViews = new View[6];
		tabViews[0] = findViewById(R.id.emojis_tab_0_recents);
		tabViews[1] = findViewById(R.id.emojis_tab_1_people);
		tabViews[2] = findViewById(R.id.emojis_tab_2_nature);
		tabViews[3] = findViewById(R.id.emojis_tab_3_objects);
		tabViews[4] = findViewById(R.id.emojis_tab_4_cars);
		tabViews[5] = findViewById(R.id.emojis_tab_5_punctuation);
		// Each click listener captures its own index through the final copy tab, so a click on tab
		// i moves the pager to page i.
		for (int i = 0; i < tabViews.length; i++) {
			final int tab = i;
			tabViews[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(tab);
				}
			});
		}

		// The backspace control from the layout is hidden in this dialog.
		findViewById(R.id.emojis_backspace).setVisibility(View.GONE);
		// Get recent emojis
		recentEmojis = RecentEmojiStore.getInstance(getContext());
		int initialTab = recentEmojis.getLastTab();
		// If the saved tab is recents but no recents exist, the dialog would open on an empty
		// page, so it falls back to the first category, tab 1.
		if (initialTab == 0 && recentEmojis.size() == 0) {
			initialTab = 1;
		}

		// Set initial tab
		if (initialTab == 0) {
			// ViewPager does not dispatch onPageSelected for setCurrentItem on the page it is
			// already on, and page 0 is the start. So this calls it directly to mark tab 0 and
			// store it.
			onPageSelected(initialTab); // Force call
		} else {
			// Jumps without animation. The page change reaches onPageSelected through the listener
			// registered above.
			pager.setCurrentItem(initialTab, false);
		}
	}

	/**
	 * Needs setupViews to have run, because pager is assigned there and its adapter is cast back
	 * to EmojiPagerAdapter.
	 */
	@Override
	public void addRecentEmoji(Context context, EmojiItem emoji) {
		((EmojiAdapters.EmojiPagerAdapter) pager.getAdapter()).getRecentsGrid().addRecentEmoji(context, emoji);
	}

	@Override
	public void onPageSelected(int position) {
		// Selecting the current tab again is ignored, which skips redundant store writes.
		if (selectedTab == position) {
			return;
		}

		// Positions outside 0 to 5 are ignored, so tabViews is never indexed out of range.
		if (position == 0 || position == 1 || position == 2 || position == 3 || position == 4 || position == 5) {
			if (selectedTab >= 0 && selectedTab < tabViews.length) {
				tabViews[selectedTab].setSelected(false);
			}
			tabViews[position].setSelected(true);

			selectedTab = position;
			// This saved value is what setupViews reads back through getLastTab on the next open.
			recentEmojis.setLastTab(position);
		}
	}


	/**
	 * Scroll progress is not used. Tabs change only on page selection.
	 */
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}



	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public EmojiGridView.EmojiCallback getCallback() {
		return listener;
	}
}
