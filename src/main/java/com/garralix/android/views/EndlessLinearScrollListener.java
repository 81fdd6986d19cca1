package com.garralix.android.views;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Same load-more logic as EndlessGridScrollListener, but checked only while scrolling down.
 */
public abstract class EndlessLinearScrollListener
	extends RecyclerView.OnScrollListener
	implements Resettable {

	private int previousTotal = 0; // The total number of items in the dataset after the last load
	private boolean loading = true; // True if we are still waiting for the last set of data to load.

	private LinearLayoutManager layoutManager;

	public EndlessLinearScrollListener(LinearLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	@Override
	public void reset() {
		loading = true;
		previousTotal = 0;
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);

		// Upward and purely horizontal scrolls skip the whole check, including ending a pending
		// load. The loading flag clears only on a downward scroll after new items have arrived.
		if (dy > 0) { //check for scroll down
			int visibleItemCount = recyclerView.getChildCount();
			int totalItemCount = layoutManager.getItemCount();
			int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

			if (loading) {
				if (previousTotal < totalItemCount) {
					loading = false;
					previousTotal = totalItemCount;
				}
			} else if (firstVisibleItem + visibleItemCount >= totalItemCount) {
				onLoadMore();
				loading = true;
			}
		}
	}

	public abstract void onLoadMore();
}
