/*
 * Lists recently opened items and can put a synthetic "collectionsRow" header item at index 0. The
 * forceRefresh flag picks between a secure last-opened list and a user's last-opened bookmarks.
 * For the secure list, the last page of results is written to FavoritesHistoryCache on a
 * background executor, and a failed load that leaves nothing but the header falls back to that
 * cache. headerVisible decides whether clearItems, moveHeaderToTop and addItem keep the header
 * first; it is cleared for good when the header row reports an empty state or a failure, or when
 * setEmpty(true) is called. addItem and removeItem change the list and the history cache together.
 */
package com.garralix.android.views.lists;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.AppFlags;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.cache.FavoritesHistoryCache;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.CollectionHolderFactory;
import com.garralix.android.views.holders.CollectionsRowViewHolder;
import com.garralix.android.views.holders.ProfileOnboardingViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter for the Last Opened list
 */
public class LastOpenedAdapter extends RemoteListAdapter {

	private final long userId;
	private final boolean forceRefresh;
	private CollectionsRowViewHolder.FolderCreateListener headerListener;

	boolean headerVisible = true;
	/**
	 * One header object per adapter; indexOf and remove find it by identity, so the same object is
	 * always reinserted.
	 */
	private final JSONObject headerItem = createHeaderItem();

	public LastOpenedAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeRefresh, long userId, boolean forceRefresh) {
		super(recyclerView, swipeRefresh, false);
		this.forceRefresh = forceRefresh;
		this.userId = userId;
		// The header sits at index 0 before refresh(), so the first load starts with it in place.
		getItems().add(0, headerItem);
		notifyDataSetChanged();
		refresh();
	}

	public LastOpenedAdapter(RecyclerView recyclerView, SwipeRefreshLayout swipeContainer) {
		// The plain list of the last opened items: always the secure list, with no header row. The
		// first load starts once the fields are set.
		super(recyclerView, swipeContainer, false);
		this.forceRefresh = true;
		this.userId = 0;
		headerVisible = false;
		refresh();
	}

	private static JSONObject createHeaderItem() {
		JSONObject header = new JSONObject();
		try {
			// getRowType maps this type to the collections row (view type 28).
			header.put("type", "collectionsRow");
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return header;
	}

	@Override
	public ApiCall createRequest() {
		// The secure list takes no user id; the bookmarks list is for userId. Both ask for 50
		// items.
		if (forceRefresh) {
			return Api.getUncached("/api/secure/collection/item/last-opened.json", "size", 50);
		} else {
			return Api.getUncached("/api/collection/item/last-opened-bookmarks.json", "size", 50, "userId", userId);
		}
	}

	@Override
	public void refresh(boolean didPrune) {
		if (forceRefresh) {
			try {
				// The flag is stored in the header item's JSON before every refresh, not on the
				// adapter.
				headerItem.put("_forceRefresh", forceRefresh);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		super.refresh(didPrune);
	}

	/**
	 * The flags are written only for the secure list, but the list is notified in both cases.
	 */
	public void applyScrollToTop(boolean remove) {
		if (forceRefresh) {
			try {
				headerItem.put("_forceRefresh", forceRefresh);
				headerItem.put("_scrollToTop", remove);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	protected void clearItems(List<JSONObject> items) {
		// After clearing, a visible header goes back to index 0, so a reload keeps it on top.
		items.clear();
		if (headerVisible) {
			items.add(0, headerItem);
			notifyDataSetChanged();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		moveHeaderToTop(true);
	}

	/**
	 * Does nothing when the header is hidden or already first. When it is absent, indexOf gives -1
	 * and remove does nothing, so the header is added back at the top.
	 */
	private void moveHeaderToTop(boolean notify) {
		if (!headerVisible)
			return;

		int index = getItems().indexOf(headerItem);
		if (index == 0)
			return;

		getItems().remove(headerItem);
		getItems().add(0, headerItem);
		if (notify) {
			notifyDataSetChanged();
		}
	}

	@Override
	public int getRowType(int position) {
		List<JSONObject> items = getItems();
		// Only "placeholder" and "collectionsRow" items are mapped here; everything else, and an
		// empty list, goes to the base mapping.
		if (items != null && items.size() > 0) {
			String type = items.get(position).optString("type");
			if ("placeholder".equals(type)) {
				return 7;
			}
			if ("collectionsRow".equals(type)) {
				return 28;
			}
		}
		return super.getRowType(position);
	}

	@Override
	public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
			case 7:
				return ProfileOnboardingViewHolder.create(parent);
			case 28:
				CollectionsRowViewHolder holder = CollectionsRowViewHolder.create(parent, userId, forceRefresh, 2, new BaseRecyclerAdapter.ListStateListener() {
					// This flag belongs to the listener and shadows the adapter's field of the
					// same name.
					boolean headerVisible = true;
					@Override
					public void onEmptyChanged(boolean isEmpty) {
						removeHeader(isEmpty);
					}

					@Override
					public void onLoadStart() {

					}

					@Override
					public void onLoadFailure(Failure failure) {
						removeHeader(true);
					}

					// Only the first callback can remove the header: the local flag is cleared on
					// every call, even when the list is not empty.
					private void removeHeader(boolean isEmpty) {
						if (isEmpty && headerVisible) {
							getItems().remove(headerItem);
							// Once this is cleared, clearItems() and moveHeaderToTop() stop
							// restoring the header.
							LastOpenedAdapter.this.headerVisible = false;
							notifyDataSetChanged();
						}
						headerVisible = false;
					}
				});
				holder.setFolderListener(headerListener);
				return holder;

			default:
				CollectionHolderFactory factory = CollectionHolderFactory.create(parent, getHelper(), "my_favorites_tab");
				factory.itemView.setBackgroundResource(R.color.white);
				return factory;
		}
	}

	@Override
	public void onItemsLoaded(JSONArray response, boolean hasNext) {
		super.onItemsLoaded(response, hasNext);
		// Only the secure list is cached, and only when hasNext is false; the write runs on the
		// single executor, and errors there are logged.
		if (!hasNext && forceRefresh) {
			CraftApplication.singleExecutor.submit(() -> {
				cacheItems(response);
			});
		}
	}

	private static void cacheItems(JSONArray response) {
		try {
			FavoritesHistoryCache.getInstance().putAll(response);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * True when there are no items or only the header item.
	 */
	private boolean isEmptyOrCollectionsRowOnly() {
		List<JSONObject> items = getItems();
		return (items == null || items.size() == 0 ||
				(items.size() == 1 && "collectionsRow".equals(items.get(0).optString("type"))));
	}

	@Override
	protected void onFailure(Failure error) {
		if (forceRefresh && isEmptyOrCollectionsRowOnly()) {
			// The cached-history fallback is skipped while AppFlags.enabled is set. An empty cache
			// marks an error instead.
			if (!AppFlags.enabled) {
				// Fall back to the cached history
				ArrayList<JSONObject> values = FavoritesHistoryCache.getInstance().getSorted();
				if (values != null && values.size() > 0) {
					// The cached items replace the list, and the header is put back on top without
					// a separate notify, since notifyDataSetChanged runs below.
					setItems(values);
					moveHeaderToTop(false);
				} else {
					hasError = true;
				}
			}
		}
		// Every failure ends paging, updates the footer, tells the state listener and finishes the
		// refresh, whether or not the cache was used.
		hasMore = false;
		this.updateFooter();
		notifyDataSetChanged();
		if (stateListener != null) {
			stateListener.onLoadFailure(error);
		}
		finishRefresh();
	}

	@Override
	public void updateFooter() {
		super.updateFooter();
	}

	/**
	 * With no collections the header row is taken out and stays out; otherwise it is put back at
	 * the top.
	 */
	public void setEmpty(boolean isEmpty) {
		headerVisible = !isEmpty;
		if (isEmpty) {
			getItems().remove(headerItem);
		} else {
			moveHeaderToTop(false);
		}
		notifyDataSetChanged();
	}

	public void setHeaderListener(CollectionsRowViewHolder.FolderCreateListener listener) {
		this.headerListener = listener;
	}

	public void addItem(JSONObject data) {
		try {
			List<JSONObject> items = getItems();
			if (items == null)
				return;

			// The header goes first so that index 1 below lands right after it.
			moveHeaderToTop(true);

			// An earlier copy with the same id is removed without notifying, so the item shows
			// once, at the top: id 42 at index 5 moves to index 1.
			removeItem(data.optLong("id", -1), false);

			int insertIdx = headerVisible ? 1 : 0;
			if (insertIdx > 0) {
				items.add(insertIdx, data);
			} else {
				items.add(insertIdx, data);
			}
			notifyDataSetChanged();

			// The cache key is the id as a decimal string; an item without an id is stored under
			// "-1".
			String javaHistoryCacheKey = Long.toString(data.optLong("id", -1));
			FavoritesHistoryCache.getInstance(recyclerView.getContext()).store(javaHistoryCacheKey, data, true);
		} catch (Throwable t) {
			ErrorLogger.log(t);
		}
	}

	public void removeItem(long itemId) {
		removeItem(itemId, true);
	}

	public void removeItem(long itemId, boolean sync) {
		try {
			List<JSONObject> items = getItems();
			if (items == null)
				return;

			moveHeaderToTop(true);

			int foundIdx = -1;
			int idx = 0;

			// Only craft items are compared, and the first match ends the search; a craft item
			// with no id counts as id 0.
			for (JSONObject item : items) {
				try {
					if (CraftItemUtils2.isCraftItem(item)) {
						long curId = item.optLong("id", 0);
						if (curId == itemId) {
							foundIdx = idx;
							break;
						}
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
				idx++;
			}

			if (foundIdx >= 0) {
				items.remove(foundIdx);
			}
			// addItem passes false here because it notifies once after inserting.
			if (sync) {
				notifyDataSetChanged();
			}

			// The cache entry is removed even when no list item matched.
			String javaHistoryCacheKey = Long.toString(itemId);
			FavoritesHistoryCache.getInstance(recyclerView.getContext()).remove(javaHistoryCacheKey);
		} catch (Throwable t) {
			ErrorLogger.log(t);
		}
	}
}
