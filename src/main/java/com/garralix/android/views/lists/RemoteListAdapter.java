/*
 * Loads list items from the API in two ways chosen by getStatus(): statuses 4, 5 and 6 stream a
 * response through loadPage, and the others fetch a whole JSON response through loadWithCache and
 * handle it in onHandleSuccess. request holds the current call: refresh replaces it with
 * createRequest(), a page that reports a nextUrl replaces it with the next-page call, and a null
 * request makes startLoad stop. loadPage runs the call synchronously and posts its list changes to
 * the main handler, checking loadRequest.isCancelled() before and inside the posts.
 * cancelPendingCallbacks closes the stream reader, cancels the call and releases the last
 * response. Subclasses shape results through hooks such as acceptItem, transformArray,
 * isStreamingEnabled and onPageLoaded.
 */
package com.garralix.android.views.lists;

import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.JsonStreamReader;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.MainThreadExecutor;

import java.io.InvalidObjectException;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recycler adapter that loads content from remote API.
 */
public abstract class RemoteListAdapter extends BaseRecyclerAdapter {
  /**
   * Replaced by the next-page call after each page. Null means startLoad stops paging.
   */
  protected ApiCall request;
  /**
   * Reader of the response being streamed; closeReader closes it on a new thread and sets the
   * field back to null.
   */
  protected JsonStreamReader fileReader;
  /**
   * Kept so cancelPendingCallbacks can release the last executed response.
   */
  protected ApiResponse lastResponse;
  /**
   * True while a streamed page is read; cleared in handleResult or when streaming throws.
   */
  protected boolean loading = false;
  /**
   * Whole responses keyed by request URL with parameters, used only when isSelectable() is true;
   * nothing in this class removes entries.
   */
  LinkedHashMap<String, JSONObject> responseCache = new LinkedHashMap<>();

  public RemoteListAdapter(RecyclerView recyclerView, SwipeRefreshLayout refreshLayout, boolean enableRefresh,
      boolean enablePaging) {
    super(recyclerView, refreshLayout, enableRefresh, enablePaging);
  }

  /**
   * The shorter constructors default to no refresh layout, refresh enabled and paging disabled.
   */
  public RemoteListAdapter(RecyclerView recyclerView) {
    this(recyclerView, null);
  }

  public RemoteListAdapter(RecyclerView recyclerView, SwipeRefreshLayout refreshLayout) {
    this(recyclerView, refreshLayout, true);
  }

  public RemoteListAdapter(RecyclerView recyclerView, SwipeRefreshLayout refreshLayout, boolean enableRefresh) {
    this(recyclerView, refreshLayout, enableRefresh, false);
  }

  public abstract ApiCall createRequest();

  /**
   * When true, a load after a refresh clears the items before it starts.
   */
  public boolean hasMorePages() {
    return true;
  }

  @Override
  protected void startLoad(final boolean preRefresh, final boolean afterRefresh) {
    // With no call left, hasMore turns false and the base load never runs.
    if (request == null) {
      hasMore = false;
      return;
    }
    if (afterRefresh && hasMorePages()) {
      // Clear array after refresh completed
      clearItems(getItems());
      notifyDataSetChanged();
    }
    super.startLoad(preRefresh, afterRefresh);
  }

  @Override
  public void onLoadRequest(LoadRequest loadRequest) {
    // A load that a newer one replaced before it started would run the newer one's request a
    // second time
    if (loadRequest.requestId < requestCounter) return;
    // Statuses 4, 5 and 6 stream through loadPage; every other status fetches a whole response
    // through loadWithCache.
    int status = getStatus();
    if (status != 4 && status != 6 && status != 5) {
      loadWithCache(loadRequest);
    } else {
      loadPage(loadRequest);
    }
  }

  @Override
  public void refresh(boolean refreshing) {
    if (hasHeader()) {
      cancelPendingCallbacks();
    }
    // The first-page call is created before the base refresh, so the load it starts uses it
    // instead of a leftover next-page call.
    request = createRequest();
    super.refresh(refreshing);
  }

  public void loadWithCache(final LoadRequest loadRequest) {
    final JSONObject jsonResponse =
        isSelectable() ? responseCache.get(request.getRequest().getUrlWithParams()) : null;
    if (jsonResponse != null) {
      // Handle success immediately
      MainThreadExecutor.mainHandler.post(new Runnable() {
        @Override
        public void run() {
          onHandleSuccess(jsonResponse, loadRequest.append);
        }
      });
    } else {
      request.enqueue(new HttpCallback() {
        @Override
        public void onResponse(ApiResponse response) {
          JSONObject jsonResponse = response.getJson();
          // Cache response if enabled
          if (isSelectable()) {
            responseCache.put(response.getRequest().getUrlWithParams(), jsonResponse);
          }
          if (loadRequest.isCancelled()) return;
          onHandleSuccess(jsonResponse, loadRequest.append);
        }

        @Override
        public void onComplete(ApiResponse response) {
          // onComplete reports the response's error through onFailure unless the load was
          // cancelled.
          if (loadRequest.isCancelled()) return;
          onFailure(response.getError());
        }

        @Override
        public void onRequest(ApiRequest request) {
          // The refresh indicator is finished when the call starts, not when it returns.
          finishRefresh();
        }
      });
    }
  }

  public void loadPage(final LoadRequest loadRequest) {
    ApiResponse response = null;
    // loadRequest.append drives the refreshing flag for this page.
    boolean refreshing = loadRequest.append;
    boolean wasFinished = false;
    try {
      // A call already finished returns at once; the outer finally still releases it.
      wasFinished = request.isFinished();
      if (wasFinished) {
        // Request was cancelled before return
        return;
      }
      response = request.execute();
      lastResponse = response;
      // Anything but 200 or 201 becomes a failure, using the response's own error or
      // Failure.fromCode(555) when it has none.
      if (response.getStatusCode() != HttpURLConnection.HTTP_OK &&
          response.getStatusCode() != HttpURLConnection.HTTP_CREATED) {
        // Handle failure
        final Failure failure = response.getError() != null
            ? response.getError() : Failure.fromCode(555);
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            onFailure(failure);
          }
        });
        return;
      }
      // Marks the page as loading before the stream is read; handleResult or the inner catch
      // clears both flags.
      loading = loadingMore = true;

      fileReader = new JsonStreamReader(response.getReader());
      if (request.isFinished()) {
        // Request was cancelled before reading began
        cancelPendingCallbacks();
        return;
      }

      try {
        // Reduces to a refreshing load with one span, or any load with two spans: the old items
        // are dropped at once, before new ones stream in.
        if ((refreshing && getSpanCount() == (refreshing ? 1 : 0)) || getSpanCount() == 2) {
          final int count = items.size();
          clearItems(items);
          onDetach();

          // The redraw is posted only when items were dropped, and it also empties the recycled
          // view pool so their old views are not reused.
          if (count > 0) {
            // Clear the recycled views of the dropped items
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                if (loadRequest.isCancelled()) return;
                recyclerView.getRecycledViewPool().clear();
                notifyDataSetChanged();
              }
            });
          }
        }

        // Stream JSON response
        response.fetchJson(fileReader, getStatus(), new JsonResponseUtils.JsonParseCallback() {
          // Starts at items.size() after any clearing above, so a cleared list streams from 0 and
          // an appended page continues after the existing items.
          private int index = items.size();

          @Override
          public void onComplete(JSONObject response) {
            if (loadRequest.isCancelled()) return;
            JSONArray list;
            String nextUrl = null;
            // Status 6 reads result as a flat array with no next page; status 5 reads
            // result.sections and status 4 result.list, both with result.nextUrl.
            if (getStatus() == 6) {
              list = response.optJSONArray("result");
            } else {
              JSONObject result = response.optJSONObject("result");
              String arrayKey = getStatus() == 5 ? "sections" : "list";
              if (result != null) {
                list = result.optJSONArray(arrayKey);
              } else {
                list = null;
              }
              if (result != null) {
                nextUrl = result.optString("nextUrl");
              }
            }

            final JSONArray finalList = list;
            final String finalNextUrl = nextUrl;
            mainHandler.post(() -> handleResult(loadRequest, finalNextUrl, response, finalList, refreshing));
          }

          private void handleResult(LoadRequest loadRequest, String finalNextUrl, JSONObject response,
                                          JSONArray list, boolean refreshing) {
            if (loadRequest.isCancelled()) return;
            // A non-empty nextUrl becomes the next call: a page whose result.nextUrl is set makes
            // the next load fetch that URL through Api.getFromUrl.
            if (!TextUtils.isEmpty(finalNextUrl)) {
              // Paging enabled, use simple url request
              request = Api.getFromUrl(finalNextUrl);
              hasMore = true;
            } else {
              // Paging complete
              hasMore = false;
            }

            // success must be true and the list non-empty; otherwise paging stops and an empty
            // result is reported, with hasError set only on a refreshing load.
            if (response.optBoolean("success", false) && list != null && list.length() > 0) {
              // Has items
              hasError = false;
            } else {
              // No more items
              hasMore = false;
              if (refreshing) {
                hasError = refreshing;
              }
              onItemsLoaded(new JSONArray(), hasError, null);
              // Toggle footer to hide progress bar
              updateFooter();
              // Refresh with no results
              notifyDataSetChanged();
            }

            // loadingMore is cleared before loadMoreIfNeeded, so a load-more deferred during this
            // page can start.
            loading = loadingMore = false;
            if (pendingLoadMore) {
              pendingLoadMore = false;
              // Load the next page if one was requested while loading
              loadMoreIfNeeded();
            }
            loadInFlight = false;
            // Checked before and after onAttach, so onPageLoaded is not called for a load
            // cancelled in between.
            if (loadRequest.isCancelled()) return;
            onAttach();
            if (loadRequest.isCancelled()) return;
            onPageLoaded(response);
          }

          @Override
          public void onItem(JSONObject item) {
            if (loadRequest.isCancelled()) return;
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                if (loadRequest.isCancelled()) return;
                // The footer dividers are shown once, on the first item after shouldShowFooter()
                // turns true.
                if (!hasItems && footerDecoration != null) {
                  // Show the footer once items can be displayed
                  boolean itemsVisible = shouldShowFooter();
                  if (itemsVisible) {
                    hasItems = itemsVisible;
                    footerDecoration.showDividers();
                  }
                }
                // Rejected items are skipped without advancing index.
                if (acceptItem(item, index)) {
                  if (isStreamingEnabled()) {
                    getItems().add(item);
                    if (index < getItems().size()) {
                      notifyItemChanged(index);
                    }
                  }
                  onItemInserted(item, index);
                  // index advances for every accepted item, even when streaming is off, so
                  // onItemInserted positions stay consecutive.
                  index++;
                }
              }
            });
          }

          @Override
          public void onArrayParsed(final JSONArray list) {
            if (loadRequest.isCancelled()) return;
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                boolean isCancelled = loadRequest.isCancelled();
                if (isCancelled) return;
                if (stateListener != null) {
                  // Reports empty when the array is null or has no elements.
                  stateListener.onEmptyChanged(list == null || list.length() <= 0 || isCancelled);
                }
                finishRefresh();
              }
            });
            onPageLoaded(list);
          }

          @Override
          public void onNamedArrayParsed(final JSONArray sections, final String sectionJson) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                onSectionLoaded(sections, sectionJson);
              }
            });
          }

          @Override
          public void onListStart(final String key) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                // onListStart is forwarded to onError with the list key.
                onError(key);
              }
            });
          }

          @Override
          public void onExtras(final JSONObject data) {
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                // Extra data goes to onItemLoaded, which hands it to dataListener.
                onItemLoaded(data);
              }
            });
          }
        });
      } catch (final Exception e) {
        loadInFlight = wasFinished;
        // Errors while streaming are logged and posted as failures; the inner finally closes the
        // reader in every case.
        loading = loadingMore = false;
        ErrorLogger.log(e);
        mainHandler.post(() -> onFailure(Failure.fromException(e)));
      } finally {
        closeReader();
      }
    } catch (final Exception e) {
      // Handle failure
      loadInFlight = false;
      ErrorLogger.log(e);
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          onFailure(Failure.fromException(e));
        }
      });
    } finally {
      releaseCall(response);
    }
  }

  protected void clearItems(List<JSONObject> items) {
    // Used by startLoad, loadPage and onHandleSuccess to drop the current items, so a subclass can
    // change how they are cleared.
    items.clear();
  }

  public void onHandleSuccess(JSONObject response, boolean refreshing) {
    // A null response is logged and ends the load without changing items.
    if (response == null) {
      loadInFlight = false;
      ErrorLogger.log(new InvalidObjectException("jsonResponse is null onHandleSuccess"));
      return;
    }
    JSONArray list = null;
    // Status 1 picks the next call in order: result.nextUrl, then getNextRequest(), else paging
    // stops; an empty nextUrl with getNextRequest() returning a call keeps hasMore true with that
    // call.
    if (getStatus() == 1) {
      JSONObject result = response.optJSONObject("result");
      if (result != null) {
        String nextUrl = result.optString("nextUrl");
        ApiCall nextRequest = getNextRequest();
        if (!TextUtils.isEmpty(nextUrl)) {
          request = Api.getFromUrl(nextUrl);
          hasMore = true;
        } else if (nextRequest != null) {
          request = nextRequest;
          hasMore = true;
        } else {
          hasMore = false;
        }
        list = result.optJSONArray("list");
      } else {
        hasMore = false;
      }
    } else if (getStatus() == 2) {
      list = response.optJSONArray("result");
      hasMore = false;
    } else if (getStatus() == 3) {
      JSONObject data = response.optJSONObject("result");
      if (data != null) {
        // Status 3 reads the array named by getTitle(); a missing result gives an empty array,
        // which leads to the empty state.
        list = data.optJSONArray(getTitle());
      } else {
        list = new JSONArray();
      }
      hasMore = false;
    }

    // Other statuses leave list null, so arraySize is 0 and the list block below is skipped.
    int arraySize;
    if (list != null) {
      list = transformArray(list);
      arraySize = list.length();
    } else {
      arraySize = 0;
    }
    // An empty later page in paging mode clears loadInFlight and returns here without touching
    // items, redrawn so the footer follows hasMore; an empty first page goes on to the empty
    // state below.
    if (isPagingEnabled() && arraySize == 0 && items.size() > 0) {
      // No more pages, done with load
      loadInFlight = false;
      notifyDataSetChanged();
      return;
    }

    // Reduces to a refreshing load with one span: old items are cleared before this page is added.
    if ((refreshing && getSpanCount() == (refreshing ? 1 : 0))) {
      // Clear immediately if refresh requested
      clearItems(items);
      onDetach();
    }

    if (list != null) {
      // Empty first page: hasError is set and listeners are told the list is empty.
      if (items.size() == 0 && arraySize == 0) {
        // No more items
        hasError = true;
        onItemsLoaded(list, hasError, response);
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
            // A first page gives 0 and a full redraw; with 10 items shown and hasMore true for
            // this page, the insert starts at 10 + 1 + 1 = 12.
            start = items.size() + 1 + (hasMore ? 1 : 0);
          }
          onItemsLoaded(list, hasError, response);
          items.addAll(toJsonList(list));
          updateFooter();
          if (start == 0 || hasFooter()) {
            notifyDataSetChanged();
          } else {
            notifyItemRangeInserted(start, arraySize);
          }
          if (stateListener != null) {
            stateListener.onEmptyChanged(false);
          }
        } else if (getSpanCount() == 2) {
          // Two spans replace the whole list and stop paging.
          hasMore = false;
          items = JsonResponseUtils.toJsonObjectList(list);
          updateFooter();
          notifyDataSetChanged();
          if (stateListener != null) {
            stateListener.onEmptyChanged(false);
          }
        }
        onAttach();
      }
    }
    loadInFlight = false;
    onResume();
  }

  public void closeReader() {
    try {
      if (fileReader != null) {
        // Captured locally because the field is nulled right away; the close runs on a new thread
        // so the caller does not wait for it, and a second call finds no reader.
        final JsonStreamReader reader = fileReader;
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              reader.close();
            } catch (Throwable e) {
              ErrorLogger.log(e);
            }
          }
        }).start();
        fileReader = null;
      }
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  @Override
  public void cancelPendingCallbacks() {
    // Order: the reader is closed, the call cancelled, the base callbacks cancelled, then the last
    // response released.
    closeReader();
    if (request != null) {
      request.cancel();
    }
    super.cancelPendingCallbacks();
    releaseCall(lastResponse);
  }

  public void releaseCall(ApiResponse response) {
    // Closes the response stream asynchronously and marks the current call complete; any exception
    // is logged, not thrown.
    try {
      if (response != null) {
        response.closeStreamAsync();
      }
      if (request != null) {
        request.onComplete();
      }
    } catch (Exception ex) {
      ErrorLogger.log(ex);
    }
  }

  public void refreshSafely() {
    // Cancels pending work, logging any exception instead of throwing it.
    try {
      cancelPendingCallbacks();
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  public void onItemLoaded(JSONObject data) {
    // Does nothing without a dataListener.
    if (dataListener != null) {
      dataListener.onDataLoaded(data);
    }
  }

  public void onSectionLoaded(JSONArray sections, String sectionName) {
    // Override this method to handle structured loading
  }

  public void onError(String key) {
    // Override this method to handle error messages
  }

  /**
   * Called with the whole response once a streamed page has been read.
   */
  public void onPageLoaded(JSONObject page) {
    // Override this method to handle the page
  }

  /**
   * When true, each streamed item is appended to the list here before onItemInserted. Adapters
   * that place the items themselves in onItemInserted leave it false.
   */
  public boolean isStreamingEnabled() {
    return false;
  }

  /**
   * Returning false drops the streamed item and leaves index unchanged.
   */
  public boolean acceptItem(JSONObject json, int index) {
    // Override this method to handle filtering
    return true;
  }

  public ApiCall getNextRequest() {
    // Consulted only for status 1, when a page has no nextUrl.
    return null;
  }

  public JSONArray transformArray(JSONArray list) {
    // Applied only in onHandleSuccess, before the empty checks, so it can turn a page into an
    // empty one; streamed pages skip it.
    return list;
  }
}
