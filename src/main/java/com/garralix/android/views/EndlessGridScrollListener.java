/*
 * Requests the next page of grid data when scrolling reaches the end of the loaded items, in
 * either direction. After each request, loading stays true until the layout manager reports more
 * items than previousTotal. This means onLoadMore fires at most once each time the item count
 * grows.
 */
package com.garralix.android.views;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessGridScrollListener extends RecyclerView.OnScrollListener implements Resettable {

	private int previousTotal;
	private boolean loading;
	private GridLayoutManager layoutManager;

	@Override
	public void reset() {
		previousTotal = 0;
		loading = true;
	}

	/**
	 * reset starts in the loading state with a total of 0. The first scroll over any items
	 * therefore only records the count and does not trigger a load.
	 */
	public EndlessGridScrollListener(GridLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
		reset();
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);
		int visibleItemCount = recyclerView.getChildCount();
		int totalItemCount = layoutManager.getItemCount();
		int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

		if (loading) {
			// Example: after a load the count goes from 20 to 40, so loading clears and 40 is
			// remembered.
			if (previousTotal < totalItemCount) {
				loading = false;
				previousTotal = totalItemCount;
			}
		} else if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			onLoadMore();
			loading = true;
		}
	}

	public abstract void onLoadMore();
}
