/*
 * Shows search results from a query endpoint, leaving out the item whose id is primaryId, and
 * falls back to locally cached items when the query is empty. setQuery is the entry point: an
 * empty query resets paging and swaps in the cache synchronously, while a non-empty one goes to
 * the base class refresh. That refresh takes its requests from createRequest and passes responses
 * through transformArray.
 */
package com.garralix.android.views.lists;

import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.CraftApplication;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.util.cache.CacheManager;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.CollectionHolderFactory;

import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentListAdapter extends RemoteListAdapter {
  long primaryId;
  long fallbackId;
  long userId;
  protected String query = "";
  // Paging state of the cached (empty query) view.
  int firstPage;
  int page;
  boolean finished;

  public AttachmentListAdapter(RecyclerView recyclerView,
                               long primaryId,
                               long fallbackId,
                               long userId) {
    super(recyclerView, null, false);
    this.primaryId = primaryId;
    this.fallbackId = fallbackId;
    this.userId = userId;
  }

  public void loadIfEmpty() {
    if (TextUtils.isEmpty(query)) {
      setQuery("");
    }
  }

  private void loadCachedItems() {
    // A positive primaryId is looked up on its own, so 5 gives (5, 0); otherwise fallbackId is
    // passed as well, so primaryId 0 and fallbackId 9 give (0, 9).
    long overrideId = primaryId > 0 ? 0 : fallbackId;
    JSONArray cachedItems = CacheManager.getInstance().getCachedItems(primaryId, overrideId);
    setItems(toJsonList(cachedItems));
  }

  public void setQuery(String query) {
    this.query = query;
    // TextUtils.isEmpty treats null as empty too, so null also shows the cache; the cached view
    // restarts paging at page 1.
    int clearCache = TextUtils.isEmpty(query) ? 1 : 0;
    // An empty query shows the cached items instead of search results
    if (clearCache == 1) {
      firstPage = clearCache;
      page = firstPage;
      loading = false;
      finished = false;
      loadCachedItems();
      notifyDataSetChanged();
    } else {
      super.refresh();
    }
  }

  @Override
  public ExecutorService getExecutorService() {
    return CraftApplication.threadPool;
  }

  @Override public ApiCall createRequest() {
    Boolean cache = isLoadingStateFour();
    // userId is sent only when positive; otherwise null is passed in its place.
    return Api.getWithFlag("/api/search/query.json", cache,
        "q", query,
        "userId", userId > 0 ? userId : null,
        "external", true,
        "size", "10");
  }

  @Override
  public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    return CollectionHolderFactory.create(parent, getHelper(), "attachment_list");
  }

  @Override
  public boolean acceptItem(JSONObject item, int index) {
    // optLong returns 0 for a missing id, so when primaryId is 0, items without an id are dropped.
    return item != null && item.optLong("id") != primaryId;
  }

  @Override public JSONArray transformArray(JSONArray response) {
    JSONArray transformed = new JSONArray();
    int size = response.length();
    for (int index = 0; index < size; index++) {
      // optJSONObject yields null for entries that are not objects, and acceptItem rejects those.
      JSONObject post = response.optJSONObject(index);
      // Only accept relevant items
      if (acceptItem(post, index)) {
        transformed.put(post);
      }
    }
    return transformed;
  }

  @Override public boolean hasHeader() { return false; }

  @Override public boolean canLoadMore() { return true; }

  @Override public int getEmptyTextRes() { return 0; }
}
