/*
 * Pages photo reports from the item list endpoint into a two-column staggered grid, narrowed to
 * one parent root or one user when those ids are given. The constructor stores the filter ids and
 * starts a refresh. setupRecyclerView() sizes the photos from the screen width and builds the grid
 * layout and spacing, which the base setup then picks up through createLayoutManager() and
 * createDecoration(). createRequest() builds each page request from the stored filter.
 */
package com.garralix.android.views.lists;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.GridSpacingItemDecoration;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.PhotoReportViewHolder;

/**
 * Adapter for the API feed of photo reports, filtered by parent root or by user when given
 */
public class PhotoReportFeedAdapter extends RemoteListAdapter {

	private final Long userId;
	/**
	 * Takes precedence over userId in createRequest() whenever it is above zero.
	 */
	private final Long parentRootId;

	int spanCount = 2;
	int spacing;
	int halfSpacing;
	int columnWidth;

	ViewUtils.Size photoSpec;
	ViewUtils.Size photoSpecAlt;
	StaggeredGridLayoutManager layoutManager;
	GridSpacingItemDecoration spacingDecoration;

	public PhotoReportFeedAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefresh, Long userId, Long parentRootId) {
		super(recyclerView, swipeRefresh, false);
		this.userId = userId;
		this.parentRootId = parentRootId;
		// The filter fields are set before refresh(), so anything it starts can already read them in
		// createRequest().
		refresh();
	}

	@Override
	public void reload() {
		// Set back to true before the base reload, so the reload starts with paging allowed even
		// if an earlier page had cleared it.
		super.hasMore = true;
		super.reload();
	}

	@Override
	protected void setupRecyclerView() {

		spanCount = 2;

		spacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
		halfSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);

		// Half the screen width minus one inset: with a 1080 px screen and a 32 px inset, 540 - 32
		// = 508.
		columnWidth = ScreenUtils.getScreenWidth(getContext2()) / 2 - spacing;
		photoSpec = ViewUtils.getAlignedSizeUp(columnWidth, 1.3333334f);
		// Splits the width left after three insets into two columns: (1080 - 96) / 2 = 492 in the
		// same example, which is spacing / 2 narrower than columnWidth; the int division drops an
		// odd pixel.
		photoSpecAlt = ViewUtils.getAlignedSizeUp(
				Math.round(ScreenUtils.getScreenWidth(getContext2()) - 3 * spacing) / 2, 1.3333334f);

		spacingDecoration = new GridSpacingItemDecoration(getContext2(), 0, 0, spanCount, true);

		layoutManager = new StaggeredGridLayoutManager(spanCount,
		                                               StaggeredGridLayoutManager.VERTICAL);
		layoutManager.setSpanCount(spanCount);
		layoutManager.setItemPrefetchEnabled(true);
		// 2 is StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS, which lets items
		// shift between columns to close gaps.
		layoutManager.setGapStrategy(2);

		// Called last, because createDecoration() and createLayoutManager() only return the fields
		// built above, which stay null until this point.
		super.setupRecyclerView();
	}

	@Override
	public RecyclerView.ItemDecoration createDecoration() {
		return spacingDecoration;
	}

	@Override
	public RecyclerView.LayoutManager createLayoutManager() {
		return layoutManager;
	}

	@Override
	public ApiCall createRequest() {
		Boolean refreshCache = true;
		// A null or non-positive parentRootId falls through to userId, and with both absent the
		// feed is unfiltered; for example, parentRootId 0 with userId 5 sends userId=5.
		if (parentRootId != null && parentRootId > 0) {
			return Api.getUncached("/api/item/list-photo-reports.json",
			                       "parentRootId", parentRootId, "size", "20", "refreshCache", refreshCache);
		} else if (userId != null) {
			return Api.getUncached("/api/item/list-photo-reports.json",
			                       "userId", userId, "size", "20", "refreshCache", refreshCache);
		} else {
			return Api.getUncached("/api/item/list-photo-reports.json",
			                       "size", "20", "refreshCache", refreshCache);
		}
	}

	@Override
	public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
			default:
				return PhotoReportViewHolder.create(parent, photoSpec, photoSpecAlt, false, false);
		}
	}

	@Override
	public void  onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Any throwable while binding, an out-of-range position included, is logged and not
		// rethrown, so one bad row does not stop the rest from binding.
		try {
			if (holder instanceof PhotoReportViewHolder) {
				((PhotoReportViewHolder) holder).bindItem(getItems().get(position), position,
														  itemClickListener, longClickListener);
			} else {
				super.onBindViewHolder(holder, position);
			}
		} catch (Throwable t) {
			ErrorLogger.log(t);
		}
	}

	@Override
	public boolean canLoadMore() {
		return true;
	}

	@Override
	public int getStatus() {
		return 1;
	}
}
