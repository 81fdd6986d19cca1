/*
 * Shows the user's locally stored photo reports from the cache store in a two-column staggered
 * grid, with a placeholder tile that opens the photo editor. setupRecyclerView() creates the
 * placeholder item, adds it to the item list and sizes the grid. getRowType() gives the
 * placeholder its own view type, so createItemViewHolder() builds a PlaceholderViewHolder for it.
 * reload() asks ApiService to refresh the user's items and shows the spinner; refresh(boolean)
 * clears the spinner, turns paging off and hands on to the base refresh. onDetach() adds the
 * placeholder and the session's local-only items back into the list.
 */
package com.garralix.android.views.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.activities.NewEditorActivity;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.ContextUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.util.cache.CacheManager;
import com.garralix.android.util.cache.IdKeyedCache;
import com.garralix.android.util.cache.JsonIndexCache;
import com.garralix.android.views.GridSpacingItemDecoration;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.PhotoReportViewHolder;

import java.util.Collection;

import org.json.JSONObject;

/**
 * Adapter for locally stored photo reports, led by a placeholder item that opens the editor
 */
public class PhotoReportNewAdapter extends LocalListAdapter {

	int spanCount = 2;
	int spacing;
	int halfSpacing;
	int columnWidth;

	ViewUtils.Size photoSpec;
	ViewUtils.Size photoSpecAlt;
	StaggeredGridLayoutManager layoutManager;
	GridSpacingItemDecoration spacingDecoration;

	private JSONObject placeholderItem;

	public PhotoReportNewAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefresh) {
		super(recyclerView, swipeRefresh, true);
	}

	@Override
	public void reload() {
		// Does not call the base reload. The spinner turned on here is turned off in
		// refresh().
		ApiService.startRefreshUserCraftItems(getContext2());
		if (getSwipeRefresh() != null)
			getSwipeRefresh().setRefreshing(true);
	}

	@Override
	public void refresh(boolean showListAfterFirst) {
		// Cleared before the base refresh, so that refresh always runs with paging off.
		super.hasMore = false;
		if (getSwipeRefresh() != null) {
			getSwipeRefresh().setRefreshing(false);
		}
		super.refresh(showListAfterFirst);
	}

	@Override
	public void loadFromStore(boolean useIndex) {
		super.loadFromStore(useIndex);
	}

	@Override
	protected void setupRecyclerView() {

		try {
			// A JSONException from put() is logged and setup carries on, so the grid is still
			// built, only without the placeholder.
			placeholderItem = new JSONObject();
			placeholderItem.put("type", "placeholder");
			addPlaceholder();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

		spanCount = 2;

		spacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
		halfSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);

		// Same sizing as the remote feed: a 1080 px screen with a 32 px inset gives columnWidth
		// 508 and 492 for the alternate size.
		columnWidth = ScreenUtils.getScreenWidth(getContext2()) / 2 - spacing;
		photoSpec = ViewUtils.getAlignedSizeUp(columnWidth, 1.3333334f);
		photoSpecAlt = ViewUtils.getAlignedSizeUp(
				Math.round(ScreenUtils.getScreenWidth(getContext2()) - 3 * spacing) / 2, 1.3333334f);

		spacingDecoration = new GridSpacingItemDecoration(getContext2(), 0, 0, spanCount, true);

		layoutManager = new StaggeredGridLayoutManager(spanCount,
		                                               StaggeredGridLayoutManager.VERTICAL);
		layoutManager.setSpanCount(spanCount);
		layoutManager.setItemPrefetchEnabled(true);
		layoutManager.setGapStrategy(2);

		// Called last because createDecoration() and createLayoutManager() hand back the fields
		// built above.
		super.setupRecyclerView();
	}

	public void addPlaceholder() {
		// Does nothing while the base has no item list yet.
		if (getItems() == null) return;
		// JSONObject keeps Object's identity equals, so this finds only this exact placeholder
		// instance, and repeated calls add it once, at the end of the list.
		int idx = getItems().indexOf(placeholderItem);
		if (idx == -1) {
			getItems().add(placeholderItem);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Runs after the base detach; the session's non-null local-only items are then appended at
		// the end of the list.
		addPlaceholder();
		Collection<JSONObject> localOnly = SessionManager.getInstance().getLocalOnlyValues();
		if (localOnly.size() > 0) {
			for (JSONObject item : localOnly) {
				if (item != null)
					getItems().add(item);
			}
		}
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
	public int getRowType(int position) {
		// Only positions inside the item list that hold a non-null item are typed here: 7 for the
		// placeholder and 29 for any other item. Positions past the list, such as a footer row,
		// and null items get the base type.
		if (position < getItems().size()) {
			JSONObject item = getItems().get(position);
			if (item != null) {
				if ("placeholder".equals(item.optString("type"))) {
					return 7;
				} else {
					return 29;
				}
			}
		}
		return super.getRowType(position);
	}

	@Override
	public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
			case 7:
				// 7 is the type getRowType() gives the placeholder item; every other type becomes
				// a photo report holder.
				return PlaceholderViewHolder.createPlaceholder(parent, photoSpec);
			default:
				return PhotoReportViewHolder.create(parent, photoSpec, photoSpecAlt, false, false);
		}
	}

	@Override
	public void  onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof PhotoReportViewHolder) {
			((PhotoReportViewHolder) holder).bindItem(getItems().get(position), position,
			                                          itemClickListener, longClickListener);
		} else {
			// The placeholder holder and any other non-photo holders go to the base binding.
			super.onBindViewHolder(holder, position);
		}
	}

	@Override
	public IdKeyedCache getStore() {
		// Local items are read from the CacheManager singleton and filtered by its shared
		// indexFilter, returned from getQuery().
		return CacheManager.getInstance();
	}

	@Override
	protected JsonIndexCache.IndexFilter getQuery() {
		return CacheManager.indexFilter;
	}

	@Override
	public boolean hasFooter() {
		return true;
	}

	@Override
	public int getPageSize() {
		return 12;
	}

	// Placeholder

	public static class PlaceholderViewHolder extends BaseItemViewHolder {
		private LocaleInfo localeInfo;
		private View touchView;
		private TextView titleView;

		public static PlaceholderViewHolder createPlaceholder(ViewGroup parent, ViewUtils.Size size) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View root = inflater.inflate(R.layout.list_item_photo_report_new_placeholder, parent, false);
			// The tile takes the width of the size passed in, photoSpec here, so it lines up with
			// a photo column.
			root.getLayoutParams().width = size.width;
			return new PlaceholderViewHolder(root);
		}

		public PlaceholderViewHolder(final View root) {
			super(root);
			touchView = root.findViewById(R.id.touch_view);
			titleView = (TextView)root.findViewById(R.id.title_text_view);
			// Tapping the tile opens the editor from the holder's activity with a fixed set of
			// options, whatever item is bound.
			touchView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					NewEditorActivity.launchEditorWithOptions(
							ContextUtils.getActivity(root.getContext()), null, false, true, -1L, -1,
							"profile", true, -1L, -1L);
				}
			});
		}

		@Override
		public void bind(JSONObject item, int position, BaseRecyclerAdapter.OnItemClickListener itemClickListener) {
			// Fetched on the first bind and kept for the holder's life, so later binds reuse it;
			// the title is the same for every item.
			if (localeInfo == null)
				localeInfo = LocaleInfo.getDefault();

			titleView.setText(LocalizedStrings.getLocalizedString(localeInfo, R.string.last_step_take_photo_button));
		}
	}
}
