/*
 * Pages JSON items out of a local IdKeyedCache supplied by subclasses, with getQuery filtering the
 * keys and getPageSize sizing each slice. onLoadRequest posts loadFromStore to the main thread,
 * which reads the filtered key set, takes the slice at offset, fetches those objects, advances
 * offset, and then shows the empty state, appends (one span) or replaces (two spans) the items.
 * offset is shared state reset by refresh and by a load with next set. After the first load a
 * global layout listener waits for layout before checking whether the last row is visible and more
 * should load.
 */
package com.garralix.android.views.lists;

import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.util.CollectionUtils;
import com.garralix.android.util.MainThreadExecutor;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.util.cache.IdKeyedCache;
import com.garralix.android.util.cache.JsonIndexCache;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Adapter that displays items from a local store.
 */
public abstract class LocalListAdapter extends BaseRecyclerAdapter {

  /**
   * Start of the next slice of filtered keys; advanced by getPageSize() after each read and reset
   * to 0 by refresh and by a load with next set.
   */
  int offset = 0;
  /**
   * False until the first loadFromStore finishes; that first call waits for layout before checking
   * for more.
   */
  boolean initialized = false;

  public LocalListAdapter(RecyclerView recyclerView, SwipeRefreshLayout refreshLayout, boolean enableRefresh) {
    super(recyclerView, refreshLayout, enableRefresh);
  }

  @Override
  public void onLoadRequest(final LoadRequest loadRequest) {
    if (loadRequest.isCancelled()) return;
    // Cancellation is checked before posting and again when the store read runs on the main thread.
    MainThreadExecutor.mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (loadRequest.isCancelled()) return;
        loadFromStore(loadRequest.append);
      }
    });
  }

  @Override
  public void refresh(boolean refreshing) {
    offset = 0;
    super.refresh(refreshing);
  }

  public void loadFromStore(boolean next) {
    if (next) {
      offset = 0;
    }
    Set<String> keySet = getStore().filter(getQuery()).keySet();
    Stopwatch watch = new Stopwatch();
    int total = keySet.size();

    // Uses the offset before it advances: with page size 20 and 45 keys, offset 20 gives 45 > 40,
    // true, and offset 40 gives 45 > 60, false.
    hasMore = total > (offset + getPageSize());
    watch.mark("size-" + total);
    List<String> keys = CollectionUtils.subList(keySet, offset, getPageSize());
    watch.mark("getIndexKeys-" + offset + "-" + keys.size());
    List<JSONObject> list = getStore().getAll(keys.toArray(new String[0]));
    watch.mark("getList-" + list.size());

    offset += getPageSize();
    int arraySize;
    if (list != null) {
      list = transformList(list);
      arraySize = list.size();
    } else {
      arraySize = 0;
    }
    // An empty page in paging mode clears loadInFlight and finishes the refresh before returning.
    if (isPagingEnabled() && arraySize == 0) {
      // No more pages, done with load
      loadInFlight = false;
      finishRefresh();
      return;
    }

    // Reduces to next with a single span: the old rows are dropped before this page is added.
    if ((next && getSpanCount() == (next ? 1 : 0))) {
      items.clear();
      onDetach();
    }

    if (list != null) {
      // Reached only with paging off, since an empty page returns earlier when paging is on;
      // hasError marks the empty result.
      if (items.size() == 0 && arraySize == 0) {
        // No more items
        hasError = true;
        onItemsLoaded(JsonResponseUtils.toJsonArray(list), hasError);
        // Toggle footer to hide progress bar
        updateFooter();
        // Refresh with no results
        notifyDataSetChanged();
        if (stateListener != null) {
          stateListener.onEmptyChanged(true);
        }
        onAttach();
      } else {
        // Has items
        hasError = false;
        if (getSpanCount() == 1) {
          int start = 0;
          if (items.size() != 0) {
            // The first page gives 0 and a full redraw; with 20 items already shown and hasMore
            // true, the insert starts at 20 + 1 + 1 = 22.
            start = items.size() + 1 + (hasMore ? 1 : 0);
          }
          onItemsLoaded(JsonResponseUtils.toJsonArray(list), hasError);
          items.addAll(list);
          updateFooter();
          if (start == 0 || hasFooter()) {
            notifyDataSetChanged();
          } else {
            notifyItemRangeInserted(start, arraySize);
          }
        } else if (getSpanCount() == 2) {
          // Two spans replace the whole list with this page and stop paging.
          hasMore = false;
          items = list;
          updateFooter();
          notifyDataSetChanged();
        }
        if (stateListener != null) {
          stateListener.onEmptyChanged(false);
        }
        onAttach();
      }
    }
    watch.mark("post");
    loadInFlight = false;
    // Only the first load defers the check to the next global layout, when the rows have
    // positions; the listener removes itself so it runs once.
    if(initialized) {
      hideRefreshing();
    } else {
      initialized = true;
      getRecyclerView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          ViewUtils.removeGlobalLayoutListener(getRecyclerView(), this);
          hideRefreshing();
        }
      });
    }
    finishRefresh();
  }

  // Loads more items when the list is scrolled to its last item
  private void hideRefreshing() {
    if (getRecyclerView().getLayoutManager() instanceof LinearLayoutManager) {
      LinearLayoutManager llm = (LinearLayoutManager) getRecyclerView().getLayoutManager();
      // Asks for more only when the last row is already visible, so a page that does not fill the
      // screen still leads to the next one.
      if (llm.findLastVisibleItemPosition() == (llm.getItemCount() - 1)) {
        loadMoreIfNeeded();
      }
    }
  }

  public abstract IdKeyedCache getStore();

  public abstract int getPageSize();

  protected JsonIndexCache.IndexFilter getQuery() {
    return null;
  }

  /**
   * Applied to each fetched page before its size is counted, so a page emptied here counts as
   * empty.
   */
  public List<JSONObject> transformList(List<JSONObject> list) {
    return list;
  }
}
