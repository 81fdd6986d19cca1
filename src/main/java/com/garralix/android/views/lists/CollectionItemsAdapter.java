/*
 * Shows a horizontal row of collection cards taken from CollectionCache, with a placeholder tile
 * fixed at position 0. Every card position is shifted by one for the tile: getItemCount adds it,
 * position 0 maps to view type 7, and onBindViewHolder passes position - 1 to the base class for
 * cards. The items come from the cache through refreshPlaceholderCallback rather than from paged
 * requests: createRequest returns null and reload asks ApiService to refresh collections. Card
 * size is derived from the parent height, and the width minus horizontalSpacing from
 * setupRecyclerView is given to each CollectionViewHolder.
 */
package com.garralix.android.views.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.EdgeSpacingItemDecoration;
import com.garralix.android.views.LinearLayoutManagerWrapper;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.CollectionPlaceholderViewHolder;
import com.garralix.android.views.holders.CollectionViewHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Horizontal adapter of collections, led by a placeholder tile.
 */
public class CollectionItemsAdapter extends RemoteListAdapter {
  protected JSONObject collectionJson;
  protected int horizontalSpacing;
  /**
   * -1 until the first card is created; from then on every card gets this same width.
   */
  protected int itemWidth = -1;
  /**
   * Read from collectionJson by setCollectionData, -1 when the key is absent, and handed to each
   * CollectionViewHolder at creation; holders built earlier keep the values they were given.
   */
  protected Long rootId;
  protected Long offlineId;
  /**
   * Replaced in the constructor by the caller's set, which is passed by reference to every
   * CollectionViewHolder.
   */
  Set<Long> collectionIds = new HashSet<>();
  private CollectionPlaceholderViewHolder.OnTileClickListener placeholderCallback;
  LocaleInfo locale;
  private float dimensionOne;
  private float dimensionFive;
  private float dimensionFour;

  public CollectionItemsAdapter(RecyclerView recycler, JSONObject collectionJson, Set<Long> collectionIds,
      LocaleInfo locale) {
    super(recycler);
    this.locale = locale;
    setCollectionData(collectionJson);
    this.collectionIds = collectionIds;
  }

  public void setCollectionData(JSONObject collectionJson) {
    this.collectionJson = collectionJson;
    offlineId = collectionJson.optLong("offlineId", -1);
    rootId = collectionJson.optLong("rootId", -1);
  }

  @Override
  protected void setupRecyclerView() {
    dimensionOne = ScreenUtils.dpToPx(getContext2(), 1);
    dimensionFive = ScreenUtils.dpToPx(getContext2(), 5);
    dimensionFour = ScreenUtils.dpToPx(getContext2(), 4);
    int spacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_small);
    int largeSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_large);
    ResourceUtils.getDimensionPixelSize(R.dimen.collection_card_inset);
    // With spacing_small at 8 px and spacing_large at 16 px, horizontalSpacing is 8*2 + 16*2 = 48
    // px, the amount taken off each card's width.
    this.horizontalSpacing = spacing * 2 + largeSpacing * 2;
    // Runs before super.setupRecyclerView, so the cached collections are in place when the base
    // setup runs.
    refreshPlaceholderCallback();
    super.setupRecyclerView();
  }

  public void setPlaceholderCallback(CollectionPlaceholderViewHolder.OnTileClickListener callback) {
    this.placeholderCallback = callback;
  }

  public void refreshPlaceholderCallback() {
    // Fills the list with the cached collections of the placeholder's type.
    List<JSONObject> cached =
        CollectionCache.getItemsOfType(getPlaceholderType());
    setItems(cached);
  }

  @Override
  public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    switch (viewType) {
      case 2:
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.list_item_collection_item, parent, false);
        // Each card is as tall as the parent and as wide as that height times
        // AppConstants.SCALE_THRESHOLD, rounded; only the first card sets itemWidth, so later
        // cards reuse it even if the parent height changes.
        int parentHeight = ViewUtils.getViewHeight(parent);
        view.getLayoutParams().height = parentHeight;
        int width = Math.round(parentHeight * AppConstants.SCALE_THRESHOLD);
        view.getLayoutParams().width = width;
        if (itemWidth == -1) {
          itemWidth = width - horizontalSpacing;
        }
        return new CollectionViewHolder(view, getContext2(), collectionIds, itemWidth, rootId, offlineId);
    }
    return null;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Type 7 is the placeholder tile, built with getPlaceholderType() so it matches the cached
    // items shown; other types go to the base adapter.
    if (viewType == 7) {
      return CollectionPlaceholderViewHolder.create(parent, R.layout.list_item_collection_placeholder_personal,
          getPlaceholderType());
    }
    return super.onCreateViewHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (getItemViewType(position) == 7) {
      CollectionPlaceholderViewHolder vh = (CollectionPlaceholderViewHolder) holder;
      vh.bind(placeholderCallback, locale);
    } else {
      // Cards bind one position lower because the tile fills position 0: adapter position 1 binds
      // item 0.
      super.onBindViewHolder(holder, position - 1);
    }
  }

  @Override
  public int getItemCount() {
    int span = super.getItemCount();
    // Adds one row for the tile; with no items the count is 1, so the tile is always shown.
    span = span > 0 ? (span + 1) : 1;
    return span;
  }

  @Override
  public int getItemViewType(int position) {
    if (position == 0) {
      return 7;
    } else {
      return super.getItemViewType(position);
    }
  }

  @Override
  public RecyclerView.LayoutManager createLayoutManager() {
    // Horizontal and not reversed, so the tile sits at the start of the row.
    return new LinearLayoutManagerWrapper(getContext2(), LinearLayout.HORIZONTAL, false);
  }

  @Override
  public void reload() {
    // Refreshes through ApiService instead of a request of this adapter; the new data is not
    // applied here.
    ApiService.startRefreshCollections(getContext2());
  }

  @Override
  public ApiCall createRequest() {
    // With a null request, RemoteListAdapter.startLoad sets hasMore to false and returns, so reload
    // goes through ApiService instead of paging.
    return null;
  }

  @Override
  public int getStatus() {
    // Status 2 reads "result" as a flat array with no paging, and onLoadRequest() routes it
    // through loadWithCache.
    return 2;
  }

  /**
   * Stores the collection in CollectionCache and redraws every row; this adapter's item list is
   * not changed here.
   */
  public void appendCollection(JSONObject json) {
    CollectionCache.addCollection(getContext2(), json);
    notifyDataSetChanged();
  }

  @Override
  public RecyclerView.ItemDecoration createDecoration() {
    return new EdgeSpacingItemDecoration(ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half),
        ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half));
  }

  public void setLocale(LocaleInfo locale) {
    // Null and an equal locale are ignored, avoiding a full redraw when nothing changed; a new
    // locale rebinds the tile through notifyDataSetChanged.
    if (locale == null) return;
    if (locale.equals(this.locale)) return;
    this.locale = locale;
    notifyDataSetChanged();
  }

  public int getPlaceholderType() {
    // Used both to pick cached items in refreshPlaceholderCallback and to build the tile, so an
    // override changes both.
    return 4;
  }
}
