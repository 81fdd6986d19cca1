package com.garralix.android.views;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Calls onLoadMore once the end of the list comes into view. It then waits until the item count
 * grows before it can fire again.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener implements Resettable {

  // Total item count seen when the last load finished.
  private int previousTotalItemCount;
  // True if we are still waiting for the last set of data to load.
  private boolean loading;

  private StaggeredGridLayoutManager layoutManager;

  /**
   * The listener starts in the loading state with a count of 0. The first scroll that sees any
   * items only records the count and does not request a load. For example, 20 items gives
   * previousTotalItemCount 20 and clears loading.
   */
  @Override
  public void reset() {
    this.previousTotalItemCount = 0;
    this.loading = true;
  }

  public EndlessScrollListener(StaggeredGridLayoutManager layoutManager) {
    this.layoutManager = layoutManager;
    reset();
  }

  // This happens many times a second during a scroll, so be wary of the code you place here.
  // We are given a few useful parameters to help us work out if we need to load some more data,
  // but first we check if we are waiting for the previous load to finish.
  @Override
  public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    super.onScrolled(recyclerView, dx, dy);

    int visibleItemCount = recyclerView.getChildCount();
    int totalItemCount = layoutManager.getItemCount();
    int[] positions = layoutManager.findFirstCompletelyVisibleItemPositions((int[]) null);
    // Falls back to position 0 when no first-visible position is reported.
    int firstVisibleItem = (positions != null && positions.length > 0) ? positions[0] : 0;

    // If it’s still loading, we check to see if the dataset count has
    // changed, if so we conclude it has finished loading and update the total item count.
    if (loading) {
      if (totalItemCount > previousTotalItemCount) {
        loading = false;
        previousTotalItemCount = totalItemCount;
      }
    } else if (firstVisibleItem + visibleItemCount >= totalItemCount) {
      // If it isn’t currently loading, we check to see if the end of the list is visible
      // and we need to load more data.
      // If we do need to load some more data, we execute onLoadMore to fetch the data.
      onLoadMore();
      // This is set after the call, so later scrolls do nothing until the count rises above
      // previousTotalItemCount. If a load adds no items, loading stays true until reset.
      loading = true;
    }
  }

  // Called when more data should be loaded
  public abstract void onLoadMore();
}
