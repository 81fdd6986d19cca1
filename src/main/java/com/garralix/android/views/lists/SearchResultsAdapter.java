/*
 * Feeds a RecyclerView with search results fetched page by page from the search query endpoint. It
 * builds one list of JSON rows that mixes results, related-query cards and a single loader footer.
 * Each page passes through onItemLoaded and onSectionLoaded for page-wide data. Each result then
 * reaches onItemInserted, which pairs it with a highlight, drops repeated IDs, holds back results
 * in languages outside the user's set, and calls onRefresh to slot in related-query rows.
 * onPageLoaded and loadMoreIfNeeded request the second page by themselves; after that, the
 * footer's buttons ask for more results or release the held-back ones.
 */
package com.garralix.android.views.lists;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.activities.SearchResultsActivity;
import com.garralix.android.common.AsyncLayoutInflater;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.Failure;
import com.garralix.android.services.AppIndexingService;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.EventTracker;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.GridSpacingItemDecoration;
import com.garralix.android.views.HomeAdapter;
import com.garralix.android.views.SmoothScrollGridLayoutManager;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.CollectionHolderFactory;
import com.garralix.android.views.holders.CraftItemGridHolder;
import com.garralix.android.views.holders.CraftItemPictureHolder;
import com.garralix.android.views.holders.ExploreCardViewHolder;
import com.garralix.android.views.holders.ExploreTwoColumnViewHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * View types come from getRowType: searchType itself for results (13, 14 or 2), 15 and 16 for
 * single and two-column related rows, 11 for the related-queries strip, 990 for the loader footer,
 * and 23 for placeholder cards in the explore picture grid.
 */
public class SearchResultsAdapter extends RemoteListAdapter {

  /**
   * IDs of results already added, used to skip duplicates in later pages.
   */
  Set<Long> seenIds = new HashSet<Long>();

  /**
   * Results held back after a result in another language was found, until the user
   * chooses to show results from other languages. Reset before every query.
   */
  List<JSONObject> pendingItems = new ArrayList<JSONObject>();

  /**
   * Running position written into each item's "_position" field.
   */
  int itemPosition = 0;

  /**
   * False once a later page has been loaded; set again when the user asks for more results.
   */
  boolean moreResultsAvailable = true;

  /**
   * Index at which the next result is inserted into the list.
   */
  int insertIndex = 0;

  /**
   * Whether the last loaded page was the first one.
   */
  protected boolean wasFirstLoad = false;

  /**
   * Index into highlights of the entry to pair with the next result; highlights holds the
   * "highlights" section entries gathered since refresh().
   */
  int highlightIndex = 0;
  JSONArray highlights;

  /**
   * Result layout: 13 is the multi-column grid, 14 the three-column picture grid and 2 the
   * single-column list; getRowType returns it for every craft_item row.
   */
  protected int searchType;
  /**
   * Filled with two copies of the grid item width in setupRecyclerView, and only when still null
   * there.
   */
  int[] columnWidths;
  SmoothScrollGridLayoutManager layoutManager;
  /**
   * The "t" values of the latest matchedTerms array received; SearchResultViewHolder highlights
   * ingredients with them.
   */
  ArrayList<String> matchedTerms;
  private int gridSpacingSmall;
  private int gridSpacing;
  private int gridItemInset;
  private int homeColumns;
  private int exploreColumns;
  /**
   * Both stay -1 until the first grid holder is created; after that every grid holder reuses them.
   */
  private int cachedItemWidth = -1;
  private int cachedRowHeight = -1;
  private int spacingHalf;
  private int columnCount;
  private int itemSpacing;
  private int itemSpacingEdge;
  private boolean fullWidthItems;
  /**
   * 0 until the first related-row holder is created, then the container max width.
   */
  private int placeholderWidth;
  ItemActionListener callback;
  LocaleInfo localizer = LocaleInfo.getDefault();
  JSONObject pendingRelatedObject;
  /**
   * The single footer row, created lazily by createFooter and shared by the list, the language
   * check and the page handlers; its "state" and "loading" keys drive LoadMoreViewHolder.
   */
  JSONObject loaderFooter;

  /**
   * Taken from the first loaded item that carries the array. relatedQueryIndex is the next entry
   * to place and relatedQueryCount the array length; the count stays 0 for an empty array, so
   * onRefresh places nothing.
   */
  private JSONArray relatedQueries;
  private int relatedQueryIndex;
  private int relatedQueryCount;
  /**
   * Switches between 15 (single card) and 16 (two-column row). refresh() starts it at 15.
   */
  private int exploreRowViewType = 16;
  private String query;
  private int screenWidth;

  private GridSpacingItemDecoration gridDecoration;

  /**
   * A related row goes into each slot whose 1-based number since refresh() is a multiple of this
   * value; it is set by setSearchType only when updateLayout is false.
   */
  int exploreRowInterval;

  /**
   * Last query for which canonical indexing was attempted, so indexing runs once per query value.
   */
  String canonicalQuery;
  /**
   * True from the first onAttach() until refresh().
   */
  boolean prependMode;

  /**
   * True while results go to pendingItems. languageFallback is set once the user releases them,
   * and it turns the language check off until refresh().
   */
  boolean languageMismatch;
  boolean languageFallback;
  /**
   * Codes checked against the lowercased first two letters of each result's languageTag.
   */
  Set<String> knownLanguages;

  /**
   * With saved state the adapter restores itself instead of refreshing; otherwise refresh() resets
   * the per-query state before the base refresh runs.
   */
  public SearchResultsAdapter(
      RecyclerView recycler,
      SwipeRefreshLayout refresh,
      String query,
      Bundle savedState,
      ItemActionListener interactionCallback) {
    super(recycler, refresh, false, true);
    this.query = query;
    this.callback = interactionCallback;

    // Detect resume from instance state (orientation change etc).
    if (savedState != null) {
      restoreState(savedState);
    } else {
      refresh();
    }
  }

  /**
   * Order matters here. setSearchType with updateLayout false sets only searchType and
   * exploreRowInterval. The spacing fields must be read before refreshLayout. Because
   * gridDecoration is still null at this point, refreshLayout creates it rather than updating the
   * layout manager.
   */
  @Override
  protected void setupRecyclerView() {
    homeColumns = ResourceUtils.getInteger(R.integer.home_columns);
    setSearchType(SessionManager.getInstance().getSearchResultsLayout(), false);
    gridSpacingSmall = ResourceUtils.getDimensionPixelSize(R.dimen.home_grid_spacing) / 3;
    // With a single home column there is no edge spacing; otherwise a third of the home grid
    // spacing is used, e.g. 12px gives 4px.
    gridSpacing = homeColumns > 1 ? gridSpacingSmall : 0;
    gridItemInset = ResourceUtils.getDimensionPixelSize(R.dimen.craft_item_grid_item_inset);
    exploreColumns = 3;
    spacingHalf = ResourceUtils.getDimensionPixelOffset(R.dimen.spacing_inset_half);
    screenWidth = ViewUtils.getGridItemWidth(getContext2());

    if (columnWidths == null) columnWidths = new int[] { screenWidth, screenWidth };

    refreshLayout();
    recyclerView.addItemDecoration(gridDecoration);

    super.setupRecyclerView();
    if (searchType == 14 && footerDecoration != null) {
      footerDecoration.showDividers();
    }
  }

  /**
   * Any type other than 13 and 14 ends with one column and no spacing, so the type-2 branch leaves
   * the defaults as they are.
   */
  private void computeColumnLayout() {
    columnCount = 1;
    itemSpacing = 0;
    itemSpacingEdge = 0;
    fullWidthItems = false;

    if (searchType == 13) {
      columnCount = homeColumns;
      itemSpacing = gridSpacingSmall;
      itemSpacingEdge = gridSpacing;
    } else if (searchType == 14) {
      columnCount = exploreColumns;
      itemSpacing = ScreenUtils.dpToPx(getContext2(), 2);
      itemSpacingEdge = itemSpacing;
      fullWidthItems = true;
    } else if (searchType == 2) {
      columnCount = 1;
      itemSpacing = 0;
      itemSpacingEdge = 0;
    }
  }

  /**
   * The first call creates the decoration. Later calls update it and the layout manager in place,
   * which requires createLayoutManager to have run already. Footer dividers show only for the
   * explore picture grid.
   */
  private void refreshLayout() {
    computeColumnLayout();

    if (gridDecoration == null) {
      gridDecoration =
          new SearchGridItemDecoration(
              getContext2(), itemSpacingEdge, itemSpacing, columnCount, fullWidthItems);
    }
    else {
      gridDecoration.setSpanCount(columnCount);
      gridDecoration.setSpacing(itemSpacingEdge, itemSpacing, fullWidthItems);
      layoutManager.setSpanCount(columnCount);
      layoutManager.setSpanSizeLookup(createSpanSizeLookup(layoutManager));
    }

    if (footerDecoration != null) {
      if (searchType == 14) {
        footerDecoration.showDividers();
      } else {
        footerDecoration.hideDividers();
      }
    }
  }

  /**
   * Created once and reused; later span changes arrive through refreshLayout.
   */
  @Override
  public RecyclerView.LayoutManager createLayoutManager() {
    if (layoutManager == null) {
      computeColumnLayout();
      layoutManager = new SmoothScrollGridLayoutManager(getContext2(), columnCount);
      layoutManager.setItemPrefetchEnabled(true);
      layoutManager.setInitialPrefetchItemCount(5);
      layoutManager.setSpanCount(columnCount);
      layoutManager.setSpanSizeLookup(createSpanSizeLookup(layoutManager));
    }
    return layoutManager;
  }

  @Override
  public ApiCall createRequest() {
    // The explore picture grid asks for 24 results per request and every other layout for 12.
    String size = searchType == 14 ? "24" : "12";
    return Api.getWithFlag(
        "/api/search/query.json",
        isRefreshing(),
        new Object[] {
            "q", query,
            "external", true,
            "size", size
        }
    );
  }

  /**
   * Maps the view types from getRowType to holders. Anything not matched, including results in
   * layout 2, falls through to SearchResultViewHolder.
   */
  @Override
  public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    if (viewType == 11) {
      View view = LayoutInflater.from(parent.getContext()).inflate(
          R.layout.list_item_explore_row, parent, false);
      return new RelatedQueriesViewHolder(view);
    }

    if (viewType == 990) {
      View view = LayoutInflater.from(parent.getContext()).inflate(
          R.layout.list_item_search_results_load_more, parent, false);
      return new LoadMoreViewHolder(view);
    }

    if (viewType == 16) {
      if (placeholderWidth == 0) {
        placeholderWidth = DeviceUtils.getContainerMaxWidth();
      }
      return ExploreTwoColumnViewHolder.create(
          parent, LocaleInfo.getDefault(), placeholderWidth, "search", false);
    }

    if (viewType == 15) {
      if (placeholderWidth == 0) {
        placeholderWidth = DeviceUtils.getContainerMaxWidth();
      }
      return ExploreCardViewHolder.create(
          parent, LocaleInfo.getDefault(), placeholderWidth, true, "search");
    }

    if (viewType == 14) {
      return CraftItemPictureHolder.create(parent, screenWidth);
    }

    if (viewType == 13) {
      // Both cached values are -1 only before the first grid holder, so the width is computed
      // once. For example, width 1080, gridSpacing 4, two columns and inset 16 give (1080 - 8 -
      // 32) / 2 = 520. A parent not yet laid out reports width 0, so the container max width is
      // used instead.
      if (cachedItemWidth == -1 && cachedRowHeight == cachedItemWidth) {
        int width = parent.getWidth();
        if (width == 0) width = DeviceUtils.getContainerMaxWidth();
        cachedItemWidth =
            (width - (gridSpacing * homeColumns) - (gridItemInset * 2)) / homeColumns;
        cachedRowHeight = Math.round((float) (cachedItemWidth / HomeAdapter.aspectRatio));
      }
      return CraftItemGridHolder.create(
          parent, cachedItemWidth, homeColumns, false, callback);
    }

    // Placeholder card shown among explore results
    if (viewType == 23) {
      return CraftItemPictureHolder.create(parent, screenWidth);
    }

    View view = CollectionHolderFactory.inflateLayout(LayoutInflater.from(parent.getContext()),
        parent);
    return new SearchResultViewHolder(view, false, getHelper());
  }

  /**
   * With more than one row present, the footer is put back into idle state 0 and not loading.
   * getFooter creates the footer object if needed but does not add it to the list. With fewer rows
   * the base updateFooter runs. In both cases the listener hears of the failure and the refresh
   * indicator is stopped.
   */
  @Override
  protected void onFailure(Failure failure) {
    if (getItems().size() > 1) {
      try {
        getFooter().put("loading", false);
        getFooter().put("state", 0);
      } catch (Exception e) {
        ErrorLogger.log(e);
      }
      notifyDataSetChanged();
    } else {
      updateFooter();
      notifyDataSetChanged();
    }

    if (stateListener != null) {
      stateListener.onLoadFailure(failure);
    }
    finishRefresh();
  }

  /**
   * Positions past the list, and types not named here, fall back to the base row type. Placeholder
   * cards get type 23 only in the explore picture grid; elsewhere they share the result type.
   */
  @Override
  public int getRowType(int position) {
    if (getItems() != null && position < getItems().size()) {
      JSONObject item = getItems().get(position);
      String type = item.optString("type");
      if ("craft_item".equals(type)) {
        return searchType;
      }
      if ("exploreRowList".equals(type)) {
        return item.optInt("_viewType");
      }
      if ("exploreRow".equals(type)) {
        return item.optInt("_viewType");
      }
      if ("loaderFooter".equals(type)) {
        return 990;
      }
      if ("footer".equals(type)) {
        return 11;
      }
      if ("new_card_placeholder".equals(type)) {
        return (searchType == 14) ? 23 : searchType;
      }
    }
    return super.getRowType(position);
  }

  /**
   * Every per-query field must be cleared before super.refresh(), since onItemInserted and
   * onRefresh read them as the first page arrives. hasMore true makes onPageLoaded treat the next
   * page as the first one. knownLanguages, matchedTerms, canonicalQuery and moreResultsAvailable
   * are kept.
   */
  @Override
  public void refresh() {
    itemPosition = 0;
    highlights = new JSONArray();
    seenIds = new HashSet<Long>();
    exploreRowViewType = 15;
    pendingItems.clear();
    insertIndex = 0;
    highlightIndex = 0;
    languageMismatch = false;
    languageFallback = false;
    prependMode = false;
    pendingRelatedObject = null;
    loaderFooter = null;
    hasMore = true;
    relatedQueries = null;
    relatedQueryIndex = 0;
    relatedQueryCount = 0;
    super.refresh();
  }

  @Override
  public void refresh(boolean isRefreshing) {
    getHelper().nextSequence();
    super.refresh(isRefreshing);
  }

  /**
   * relatedQueries comes from the first item that has the array, while matchedTerms is replaced by
   * each item that has one. canonicalQuery is updated before the canonical check, so a query whose
   * item lacks a canonical value is not tried again. Errors are logged, and the base handler still
   * runs.
   */
  @Override
  public void onItemLoaded(JSONObject item) {
    try {
      if (relatedQueries == null) {
        relatedQueries = item.optJSONArray("relatedQueries");
        if (relatedQueries != null && relatedQueries.length() > 0) {
          relatedQueryCount = relatedQueries.length();
        }
      }

      JSONArray terms = item.optJSONArray("matchedTerms");
      if (terms != null) {
        int termCount = terms.length();
        matchedTerms = new ArrayList<String>(termCount);
        for (int matchIndex = 0; matchIndex < termCount; matchIndex++) {
          JSONObject mt = terms.optJSONObject(matchIndex);
          matchedTerms.add(mt.optString("t"));
        }
      }

      if (query != null && !query.equals(canonicalQuery)) {
        canonicalQuery = query;
        // Index the canonical form of a newly entered query.
        String canonical = item.optString("canonical", "");
        String canonicalUrl = item.optString("canonicalUrl", "");
        if (!TextUtils.isEmpty(canonical)) {
          JSONObject itemData = CraftItemUtils2
              .buildSearchQuery(query, canonical, canonicalUrl, localizer);
          if (itemData != null) {
            AppIndexingService.indexObject(itemData);
            AppIndexingService.logView(itemData, "ViewAction");
          }
        }
      }
    } catch (Exception e) {
      ErrorLogger.log(e);
    }

    super.onItemLoaded(item);
  }

  @Override
  public void onSectionLoaded(JSONArray items, String type) {
    try {
      // Only "highlights" arrays are kept. They accumulate across pages until refresh(), and null
      // entries are skipped.
      boolean hasHighlights = "highlights".equals(type);
      if (hasHighlights) {
        if (highlights == null) {
          highlights = new JSONArray();
        }

        int getCount = items.length();
        for (int i = 0; i < getCount; i++) {
          JSONObject obj = items.optJSONObject(i);
          if (obj != null) {
            highlights.put(obj);
          }
        }
      }
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Each result goes through these steps in order: attach its highlight, advance highlightIndex,
   * drop a repeated positive id, run the language check, stamp _position, then go into the list or
   * pendingItems, after which onRefresh may add a related row. An id that is missing or not
   * positive is never deduplicated.
   */
  @Override
  public void onItemInserted(JSONObject obj, int requestPosition) {
    try {
      String tag = obj.optString("languageTag");
      try {
        if (highlights != null && highlightIndex < highlights.length()) {
          JSONObject highlight = highlights.optJSONObject(highlightIndex);
          if (highlight != null) {
            String title = highlight.optString("t", null);
            // Each highlight part is parsed as bold markup only when it is non-empty. Otherwise
            // null is stored, and JSONObject.put with null removes the key.
            obj.put("highlightTitle", (title != null && !TextUtils.isEmpty(title) ?
                AppTextUtils.parseBoldHtml(title) : null));
            String subtitleTitle = highlight.optString("st", null);
            obj.put("highlightSubtitleTitle", (subtitleTitle != null && !TextUtils.isEmpty(subtitleTitle) ?
                AppTextUtils.parseBoldHtml(subtitleTitle) : null));
            String body = highlight.optString("b", null);
            obj.put("highlightBody", (body != null && !TextUtils.isEmpty(body) ?
                AppTextUtils.parseBoldHtml(body) : null));
          }
          else {
            // clear highlight fields
            obj.put("highlightTitle", null);
            obj.put("highlightSubtitleTitle", null);
            obj.put("highlightBody", null);
          }
        }
      } catch (Exception e) {
        ErrorLogger.log(e);
      }

      // Advanced on every call, including duplicates and calls with no highlight, so the n-th
      // highlight always pairs with the n-th result received since refresh(). Past the end of
      // highlights the fields are left as they are.
      highlightIndex++;

      long id = obj.optLong("id", -1);
      if (id > 0) {
        if (seenIds.contains(id)) {
          // already seen.
          return;
        }
        seenIds.add(id);
      }

      if (knownLanguages == null) {
        // Loaded once per adapter. refresh() does not clear it.
        knownLanguages = SessionManager.getInstance().getLanguageCodes();
      }

      // The first result in an unknown language switches the footer to the
      // "show results from other languages" state; later results are held back
      // until the user asks for them.
      if (!languageMismatch && !languageFallback && !TextUtils.isEmpty(tag)) {
        if (tag.length() >= 2) {
          // The first two letters of the tag are lowercased for the lookup, so "PT-br" is checked
          // as "pt".
          String language = tag.substring(0, 2);
          if (!TextUtils.isEmpty(language) && !knownLanguages.contains(language.toLowerCase())) {
            languageMismatch = true;
            // firstPause must be read before getFooter(), which creates loaderFooter. The footer
            // is added to the list only on that first pause, so it appears once; put returns the
            // footer itself.
            boolean firstPause = (loaderFooter == null);
            try {
              // With requestPosition 0 the footer goes to state 1, which LoadMoreViewHolder shows
              // with the no-results text; any other position gives state 2, which shows only the
              // language button.
              if (requestPosition == 0) {
                // no results in this state for this language.
                loaderFooter = getFooter().put("state", 1);
              } else {
                // show the preceding results and new load state for other languages.
                loaderFooter = getFooter().put("state", 2);
              }
              if (firstPause) {
                getItems().add(loaderFooter);
              }
              notifyDataSetChanged();
            } catch (Throwable e) {
              ErrorLogger.log(e);
              return;
            }
          }
        }
      }

      // _position counts placed and held results, plus 3 for each related row, and the explore
      // grid decoration lays items out by it.
      obj.put("_position", itemPosition);
      itemPosition++;

      if (prependMode) {
        // In prepend mode, results go in at insertIndex, which restarts from 0 whenever the list
        // is empty.
        if (getItems().size() == 0) {
          // update start index.
          if (insertIndex != 0) {
            insertIndex = 0;
          }
        }

        // The result that set languageMismatch is itself held back, as are all later ones until
        // the user releases them.
        if (languageMismatch) {
          pendingItems.add(obj);
        } else {
          getItems().add(insertIndex, obj);
        }
      } else {
        if (languageMismatch) {
          pendingItems.add(obj);
        } else {
          getItems().add(obj);
        }
      }

      // insertIndex counts rows placed since refresh() in both modes, and onRefresh uses it to
      // pick related-row slots. While results are held, insertIndex stops and onRefresh adds the
      // pendingItems count instead.
      if (!languageMismatch) {
        insertIndex++;
        onRefresh();
        notifyItemChanged(insertIndex);
        return;
      }

      onRefresh();
      return;
    } catch (Throwable e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Runs after each placed or held result and adds a related-query row when the next slot number
   * is a multiple of exploreRowInterval. With an interval of 13: after 12 results insertIndex is
   * 12, so the slot number is 13 and a row goes in at index 12, making insertIndex 13. The next
   * row comes once insertIndex reaches 25. Nothing more is added once relatedQueryIndex passes the
   * last entry.
   */
  public void onRefresh() {
    try {
      if (relatedQueryIndex > relatedQueryCount - 1) {
        return;
      }

      // diff is the number of entries after the current one: with 5 related queries and index 3,
      // diff is 1, so the row becomes a single card.
      int diff = (relatedQueryCount - 1) - relatedQueryIndex;
      if (diff < 2) {
        // Too few related queries left for a two-column row.
        exploreRowViewType = 15;
      }

      int currentInsert = insertIndex + (languageMismatch ? pendingItems.size() : 0);
      if (relatedQueries != null && relatedQueryCount > 0 && (++currentInsert) % exploreRowInterval == 0) {
        // Time to show related query big or small card.
        if (exploreRowViewType == 15) {
          JSONObject obj = relatedQueries.optJSONObject(relatedQueryIndex++);
          if (obj != null) {
            obj = JsonResponseUtils.copyObject(obj);
            obj.put("type", "exploreRow");
            obj.put("_viewType", exploreRowViewType);
            if (languageMismatch) {
              pendingItems.add(obj);
            } else {
              getItems().add(insertIndex, obj);
              insertIndex++;
            }
            itemPosition += 3;
          }
        } else if (exploreRowViewType == 16) {
          JSONObject compoundObj = new JSONObject();
          JSONArray itemList = new JSONArray();
          compoundObj.put("items", itemList);
          compoundObj.put("type", "exploreRowList");
          compoundObj.put("_viewType", exploreRowViewType);
          boolean hasItems = false;
          // Two entries are consumed even when one is missing; the row is added if either one
          // exists.
          for (int i = 0; i < 2; i++) {
            JSONObject obj = relatedQueries.optJSONObject(relatedQueryIndex++);
            if (obj != null) {
              obj = JsonResponseUtils.copyObject(obj);
              obj.put("type", "exploreRow");
              itemList.put(obj);
              hasItems = true;
            }
          }
          if (hasItems) {
            if (languageMismatch) {
              pendingItems.add(compoundObj);
            } else {
              getItems().add(insertIndex, compoundObj);
              insertIndex++;
            }
            itemPosition += 3;
          }
        }

        // The row type flips each time a slot is reached, even when nothing was added.
        exploreRowViewType = (exploreRowViewType == 15 ? 16 : 15);
      }
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Returns -1 for an empty list.
   */
  public int getLastPosition() {
    return getItems().size() - 1;
  }

  public JSONObject getFooter() {
    return createFooter(0);
  }

  /**
   * state applies only when the footer is first built. Later calls return the same object
   * unchanged, and getFooter passes 0.
   */
  protected JSONObject createFooter(int state) {
    if (loaderFooter == null) {
      loaderFooter = new JSONObject();
      try {
        loaderFooter.put("type", "loaderFooter");
        loaderFooter.put(
          "title",
          LocalizedStrings.getString(R.string.see_more_projects));
        loaderFooter.put("state", state);
      } catch (Exception e) {
        ErrorLogger.log(e);
      }
    }
    return loaderFooter;
  }

  /**
   * On the first page the footer is appended. If the language check already created it, it is only
   * marked not loading and refreshed at the last position. On later pages it is removed unless
   * results are held or it is in state 1, and moreResultsAvailable turns false.
   */
  @Override
  public void onPageLoaded(JSONObject obj) {
    super.onPageLoaded(obj);
    try {
      // hasMore is true only for the first page after refresh(). requestNextPage() clears it, so
      // later pages take the else branch.
      wasFirstLoad = hasMore;
      if (hasMore) {
        hasMore = false;
        // Insert the infinite loader block (footer)
        if (loaderFooter == null) {
          loaderFooter = getFooter();
          getItems().add(loaderFooter);
          notifyItemChanged(getItems().size());
        } else {
          int updatePosition = getLastPosition();
          loaderFooter.put("loading", false);
          notifyItemChanged(updatePosition);
        }
      } else {
        // Remove the footer unless items are still held back or it shows the
        // "no results in your language" state.
        if (loaderFooter != null && pendingItems.size() == 0 &&
            getFooter().optInt("state", 0) != 1) {
          int footerIndex = getItems().indexOf(loaderFooter);
          if (footerIndex != -1) {
            getItems().remove(footerIndex);
            notifyItemRemoved(footerIndex);
          }
        }

        moreResultsAvailable = false;
      }
    } catch (Throwable e) {
      ErrorLogger.log(e);
    }
  }

  @Override
  public void onAttach() {
    // From here on, onItemInserted places results at insertIndex instead of appending them.
    super.onAttach();

    if (!prependMode) {
      prependMode = true;
    }
  }

  /**
   * After the base check, the next page is requested while the first page is the latest one loaded
   * and more results are available. If a load is already running, the load-more listener is reset
   * instead. Once the second page has loaded, moreResultsAvailable is false, so only the footer
   * button asks for more.
   */
  @Override
  protected void loadMoreIfNeeded() {
    super.loadMoreIfNeeded();
    if (moreResultsAvailable && wasFirstLoad) {
      if (loading) {
        if (loadMoreListener != null) {
          loadMoreListener.reset();
        }
      } else {
        requestNextPage();
      }
    }
  }

  /**
   * Held results, including held related rows, go in at insertIndex in the order they were held.
   * The footer returns to idle state 0 and is dropped only after a page beyond the first; after
   * the first page it stays for the next request.
   */
  private void flushPendingItems() {
    try {
      for (JSONObject obj : pendingItems) {
        getItems().add(insertIndex, obj);
        insertIndex++;
      }

      getFooter().put("loading", false);
      getFooter().put("state", 0);
      if (!wasFirstLoad && loaderFooter != null) {
        getItems().remove(loaderFooter);
      }

      notifyDataSetChanged();
      pendingItems.clear();
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
  }

  /**
   * Clearing hasMore makes onPageLoaded treat the response as a later page.
   */
  private void requestNextPage() {
    // Show the loading state in the footer.
    try {
      if (loaderFooter != null) {
        loaderFooter.put("loading", true);
      }
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
    hasMore = false;
    pendingLoadMore = false;
    startLoad(false, false);
  }

  @Override
  public boolean shouldShowFooter() {
    // The explore picture grid has no base footer row.
    return searchType != 14;
  }

  public JSONArray getRelatedQueries() {
    return relatedQueries;
  }

  public void setSearchType(int type) {
    setSearchType(type, true);
  }

  /**
   * exploreRowInterval is set only when updateLayout is false, as during setup, so a later switch
   * keeps the earlier interval. The layout is rebuilt only when rows exist.
   */
  public void setSearchType(int type, boolean updateLayout) {
    searchType = type;
    if (!updateLayout) {
      if (type == 14) {
        exploreRowInterval = 16;
      } else if (type == 2) {
        exploreRowInterval = 13;
      }
    }
    if (updateLayout && getItems().size() > 0) {
      refreshLayout();
      notifyDataSetChanged();
    }
  }

  /**
   * The choice is also stored in the session, which setupRecyclerView reads to pick the starting
   * layout.
   */
  public void setAndSaveSearchType(int type) {
    setSearchType(type);
    SessionManager.getInstance().setSearchResultsLayout(type);
  }

  /**
   * Base paging is off; further pages come only through requestNextPage, from loadMoreIfNeeded or
   * the footer button.
   */
  @Override
  public boolean canLoadMore() {
    return false;
  }

  @Override
  public int getStatus() {
    return 4;
  }

  @Override
  public boolean isPagingEnabled() {
    return false;
  }

  @Override
  public int getEmptyTextRes() {
    return 0;
  }

  @Override
  protected long getItemIdBase() {
    return 800L;
  }

  /**
   * Results get the base grid offsets. In the explore grid, related rows get a bottom gap, and
   * every other row gets none.
   */
  public class SearchGridItemDecoration extends GridSpacingItemDecoration {
    public SearchGridItemDecoration(
        Context context, int topBottom, int spacing, int columnCount, boolean includeEdge) {
      super(context, topBottom, spacing, columnCount, includeEdge);
    }

    @Override
    public void getItemOffsets(
        Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      int position = parent.getChildAdapterPosition(view);
      if (position == RecyclerView.NO_POSITION) {
        outRect.set(0, 0, 0, 0);
        return;
      }
      if (getItems() == null || getItems().size() == 0 || position >= getItems().size()) {
        outRect.set(0, 0, 0, 0);
        return;
      }

      JSONObject obj = getItems().get(position);
      if (obj == null) {
        outRect.set(0, 0, 0, 0);
        return;
      }

      if (searchType == 14) {
        boolean isItem = "craft_item".equals(obj.optString("type"));
        if (isItem) {
          // Offsets follow the item's own running position, so inserted rows
          // do not shift the grid.
          int modifiedPosition = obj.optInt("_position", RecyclerView.NO_POSITION);
          applyOffsets(
              modifiedPosition == RecyclerView.NO_POSITION ? position : modifiedPosition,
              outRect, view, parent, state);
        } else if ("exploreRow".equals(obj.optString("type")) ||
            "exploreRowList".equals(obj.optString("type"))) {
          outRect.set(0, 0, 0, spacing);
        } else {
          outRect.set(0, 0, 0, 0);
        }
      } else {
        boolean isItem = "craft_item".equals(obj.optString("type"));
        if (isItem) {
          super.getItemOffsets(outRect, view, parent, state);
        } else {
          outRect.set(0, 0, 0, 0);
        }
      }
    }
  }

  /**
   * White list row whose ingredients are highlighted with the adapter's current matchedTerms.
   */
  public class SearchResultViewHolder extends CollectionHolderFactory {
    public SearchResultViewHolder(View itemView, boolean showAddressRow, AsyncLayoutInflater inflater) {
      super(itemView, showAddressRow, inflater, "search_results");
      itemView.setBackgroundColor(0xffffffff);
    }

    @Override
    public void bind(JSONObject item, int position, BaseRecyclerAdapter.OnItemClickListener listener) {
      super.bind(item, position, listener);
    }

    @Override
    public void bindIngredients(JSONObject item) {
      bindIngredientsHighlight(item, matchedTerms);
    }
  }

  /**
   * Shows the relatedQueries array of its row as a nested list and hides itself when that array is
   * empty.
   */
  public class RelatedQueriesViewHolder extends BaseItemViewHolder {

    JsonListAdapter relatedAdapter;
    RecyclerView relatedRecycler;

    public RelatedQueriesViewHolder(View itemView) {
      super(itemView);
      relatedRecycler = (RecyclerView) itemView.findViewById(R.id.explore_recycler_view);
    }

    @Override
    public void bind(JSONObject item, int position, BaseRecyclerAdapter.OnItemClickListener listener) {
      JSONArray relatedQueries = item.optJSONArray("relatedQueries");
      boolean noRelated = JsonResponseUtils.isEmptyArray(relatedQueries);
      if (noRelated) {
        itemView.setVisibility(View.GONE);
      } else {
        itemView.setVisibility(View.VISIBLE);
        // The nested adapter and its items are set on the first non-empty bind only; later binds
        // keep that list.
        if (relatedAdapter == null) {
          relatedAdapter = new JsonListAdapter(relatedRecycler, LocaleInfo.getDefault());
          relatedAdapter.setItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder viewHolder) {
              String relatedQuery = item.optString("query");
              SearchResultsActivity.launch(itemView.getContext(), relatedQuery);
              EventTracker.trackEvent("clickRelatedQuery", "query", query,
                  "relatedQuery", relatedQuery);
              AnalyticsHelper.trackEventAsync("Search Related Query",
                  new Object[] {
                      "Query", query,
                      "Related Query", relatedQuery});
            }
          });
          relatedAdapter.setItems(relatedQueries);
        }
      }
    }
  }

  /**
   * Footer row. In state 0 it shows a see-more button or a progress bar; in states 1 and 2 a
   * button that releases the held results, with the no-results text added in state 1.
   */
  public class LoadMoreViewHolder extends BaseItemViewHolder {

    /**
     * Loading flag from the previous bind, so the delayed loader starts only when loading begins.
     */
    boolean wasLoading;

    View.OnClickListener loadMoreClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Show the loader animation and request more search results.
        progressBar.setIndeterminate(true);
        progressBar.setActivated(true);
        loadMoreButton.setVisibility(View.INVISIBLE);
        progressBar.removeCallbacks(showLoaderRunnable);
        // The bar becomes visible only after 800 ms through showLoaderRunnable. Setting
        // moreResultsAvailable makes later binds treat the footer as loading.
        progressBar.postDelayed(showLoaderRunnable, 800);
        moreResultsAvailable = true;
        requestNextPage();
      }
    };

    View.OnClickListener languageClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Show the loader animation and add the held-back results.
        progressBar.setIndeterminate(true);
        progressBar.setActivated(true);
        loadMoreButton.setVisibility(View.INVISIBLE);
        progressBar.removeCallbacks(showLoaderRunnable);
        progressBar.postDelayed(showLoaderRunnable, 800);
        // Clearing languageMismatch before the flush lets onItemInserted and onRefresh place rows
        // directly again.
        languageMismatch = false;
        languageFallback = true;
        flushPendingItems();
      }
    };

    Runnable showLoaderRunnable = new Runnable() {
      @Override
      public void run() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        progressBar.setActivated(true);
      }
    };

    private TextView noResultsView;
    private TextView loadMoreButton;
    private ProgressBar progressBar;

    public LoadMoreViewHolder(View itemView) {
      super(itemView);

      noResultsView = (TextView) itemView.findViewById(R.id.text_view_no_results);
      loadMoreButton = (TextView) itemView.findViewById(R.id.button_load_more);
      progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar_loader);
      progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void bind(JSONObject item, int position, BaseRecyclerAdapter.OnItemClickListener listener) {
      // While moreResultsAvailable is true, the footer counts as loading whatever its own flag
      // says; otherwise its "loading" key decides, defaulting to false.
      boolean loading = moreResultsAvailable || item.optBoolean("loading", moreResultsAvailable);
      int state = item.optInt("state", 0);
      if (state == 0) {
        loadMoreButton.setText(R.string.see_more_projects);
        if (!loading) {
          loadMoreButton.setVisibility(View.VISIBLE);
          loadMoreButton.setOnClickListener(loadMoreClickListener);
          progressBar.removeCallbacks(showLoaderRunnable);
          progressBar.setVisibility(View.INVISIBLE);
        } else {
          loadMoreButton.setVisibility(View.INVISIBLE);
          loadMoreButton.setOnClickListener(null);
          // A load that starts after an idle bind waits 800 ms before the bar shows.
          if (!wasLoading && moreResultsAvailable) {
            progressBar.removeCallbacks(showLoaderRunnable);
            progressBar.postDelayed(showLoaderRunnable, 800);
          } else if (!moreResultsAvailable) {
            // not a new request, don't pretend it is.
            showLoaderRunnable.run();
          }
        }
      } else if (state == 2 || state == 1) {
        loadMoreButton.setVisibility(View.VISIBLE);
        loadMoreButton.setText(R.string.show_results_from_other_languages);
        loadMoreButton.setOnClickListener(languageClickListener);
        progressBar.setVisibility(View.INVISIBLE);
      }

      if (state == 1) {
        noResultsView.setVisibility(View.VISIBLE);
      } else {
        noResultsView.setVisibility(View.GONE);
      }

      wasLoading = loading;
    }
  }
}
