/*
 * Shows collection items from CollectionCache in a horizontal RecyclerView, with no HTTP paging:
 * createRequest returns null, refresh reloads from the cache while auto-load is on, and reload
 * hands off to ApiService. Items can be reordered by groupByRoot so that those in the root
 * collection come first. When hasPlaceholder is true, which is the default, getItemCount and
 * getItemViewType add one trailing slot of view type 7 that is bound with itemListener. Other
 * positions map through getRowType, and createItemViewHolder builds a favorites card, row or card
 * holder depending on getItemLayout and mode. The cell size is computed lazily on the first holder
 * creation and shared with later holders through cellWidth, cellHeight and cachedWidth.
 */
package com.garralix.android.views.lists;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.EdgeSpacingItemDecoration;
import com.garralix.android.views.LinearLayoutManagerWrapper;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ImageViewGrid;
import com.garralix.android.views.components.ImageViewVerticalGrid;
import com.garralix.android.views.components.SquareFrameLayout;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.CollectionHolderFactory;
import com.garralix.android.views.holders.CollectionPlaceholderViewHolder;
import com.garralix.android.views.holders.CollectionRowHolder;
import com.garralix.android.views.holders.CollectionViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionAdapter extends RemoteListAdapter {

  /**
   * -1 means not yet computed. The row branch computes it once, while the card branch overwrites
   * it each time a holder is created.
   */
  protected int cachedWidth = -1;
  /**
   * When true and there is no root, the card width starts from the screen width. Either this or a
   * root makes the card width derive from the parent height.
   */
  protected boolean fillWidth = false;
  /**
   * Read with optLong, so a missing key gives 0. Stays null when no collection was passed in.
   */
  protected Long rootId;
  protected Long offlineId;
  /**
   * Twice the collection_card_inset dimension, set in setupRecyclerView. It is subtracted from
   * every computed card width.
   */
  protected int cardInset;
  /**
   * -1 means unset. The full constructor replaces it with 0.6, but the short constructor leaves it
   * at -1.
   */
  private float heightRatio = -1;
  protected JSONObject rootCollection;
  /**
   * Passed to CollectionCache.getItemsOfType. 0 stops loadItems from touching the list, and 4
   * picks the personal layouts and CollectionViewHolder.
   */
  private int mode = 2;

  /**
   * Gutter, padding and spacing hold pixel values converted from dp in setupRecyclerView.
   */
  private float gutter;
  private float padding;
  private float spacing;
  private boolean groupItems;

  /**
   * Both stay -1 until prepareCellSize runs, which happens on the first favorites card or
   * placeholder created.
   */
  int cellWidth = -1;
  int cellHeight = -1;
  /**
   * Handed to the placeholder on every bind. It is null until setItemListener is called.
   */
  CollectionPlaceholderViewHolder.OnTileClickListener itemListener;

  public CollectionAdapter(RecyclerView recyclerView, SwipeRefreshLayout refreshLayout, boolean cacheDisabled) {
    super(recyclerView, refreshLayout, cacheDisabled);
  }

  /**
   * The base gets no refresh layout and caching enabled. The root, grouping flag and mode are
   * assigned before any loading, because loadItems and groupByRoot read them.
   */
  public CollectionAdapter(RecyclerView recyclerView, JSONObject collection, int mode, boolean fillWidth, float heightRatio, boolean groupItems, BaseRecyclerAdapter.ListStateListener stateListener) {
    super(recyclerView, null, false);
    this.stateListener = stateListener;
    this.groupItems = groupItems;
    this.heightRatio = heightRatio;
    this.fillWidth = fillWidth;
    this.mode = mode;
    if (collection != null) {
      rootCollection = collection;
      rootId = rootCollection.optLong("rootId");
      offlineId = rootCollection.optLong("offlineId");
    }

    // -1 is the unset sentinel. For example, a height of 400 px with the 0.6 default gives a 240
    // px card.
    if (this.heightRatio == -1) {
      this.heightRatio = 0.6f;
    }

    // Fills the list from the cache immediately, so the adapter has content before any layout
    // pass.
    if (isAutoLoad()) {
      loadItems();
      refresh();
    }
  }

  /**
   * A null argument is ignored. offlineId is not reread, and the items are rebound but not
   * regrouped.
   */
  public void setRoot(JSONObject rootCollection) {
    if (rootCollection != null) {
      this.rootCollection = rootCollection;
      rootId = rootCollection.optLong("rootId");
      notifyDataSetChanged();
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // view type 7 is the trailing placeholder tile
    if (viewType == 7) {
      // Mode 4 uses the personal placeholder layout and keeps its inflated width.
      if (mode == 4) {
        return CollectionPlaceholderViewHolder.create(parent, R.layout.list_item_collection_placeholder_personal, mode);
      } else {
        // The placeholder width is set from cellHeight, the same value used for favorites card
        // widths, so it lines up with them.
        if (cellWidth == -1) prepareCellSize(parent);
        CollectionPlaceholderViewHolder holder = CollectionPlaceholderViewHolder.create(parent, R.layout.list_item_collection_placeholder_favorites, mode);
        holder.itemView.getLayoutParams().width = cellHeight;
        return holder;
      }
    }
    return super.onCreateViewHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Placeholder is checked first because its position lies past the end of items.
    if (holder instanceof CollectionPlaceholderViewHolder) {
      ((CollectionPlaceholderViewHolder) holder).bind(itemListener, LocaleInfo.getDefault());
    } else if (holder instanceof FavoritesCardHolder) {
      // Any Throwable from the lookup or the bind is swallowed, which leaves the view showing
      // whatever it last held.
      try {
        JSONObject item = items.get(position);
        ((FavoritesCardHolder) holder).bindCollection(item, rootCollection, position, itemClickListener);
      } catch (Throwable ignored) {
      }
    } else {
      super.onBindViewHolder(holder, position);
    }
  }

  @Override
  public int getItemCount() {
    // Example: 3 items gives a count of 4, and an empty list gives 1, so the placeholder always
    // gets a slot.
    int count = getItems().size();
    boolean placeholder = hasPlaceholder();
    // one extra slot for the placeholder tile
    if (placeholder) {
      if (count > 0) count += 1;
      else count = 1;
    }
    return count;
  }

  @Override
  protected void setupRecyclerView() {
    // The dp to px conversions depend on the screen density of getContext2.
    gutter = ScreenUtils.dpToPx(getContext2(), 1);
    padding = ScreenUtils.dpToPx(getContext2(), 5);
    spacing = ScreenUtils.dpToPx(getContext2(), 4);
    // This doubled value is the one subtracted from parent or screen widths in
    // createItemViewHolder.
    cardInset = ResourceUtils.getDimensionPixelSize(R.dimen.collection_card_inset) * 2;
    // Items are loaded before the base setup runs.
    loadItems();
    super.setupRecyclerView();
  }

  private void loadItems() {
    // If canLoad is false or mode is 0, the current list is left untouched.
    if (canLoad() && mode != 0) {
      List<JSONObject> items = CollectionCache.getItemsOfType(getMode());
      setItems(groupItems ? groupByRoot(items) : items);
    }
  }

  /**
   * Has side effects when grouping: the regrouped list replaces the adapter's items and
   * notifyDataSetChanged fires. Call it from the main thread, like any RecyclerView notify.
   */
  public List<JSONObject> getItems2() {
    if (groupItems) {
      List<JSONObject> items = groupByRoot(getItems());
      setItems(items);
      notifyDataSetChanged();
      return items;
    } else {
      return getItems();
    }
  }

  // moves the items contained in the root collection to the front
  public List<JSONObject> groupByRoot(List<JSONObject> items) {
    // Returns the input list itself when grouping is off, when the list is null or empty, or when
    // the root is missing or not a collection according to CollectionCache.
    if (groupItems && items != null && items.size() > 0) {
      if (rootCollection != null && CollectionCache.isCollection(rootCollection)) {
        List<JSONObject> result = new ArrayList<>(items.size());
        for (JSONObject item : items) {
          if (CollectionCache.containsItemInRootOf(item, rootCollection)) {
            // Because matches are inserted at index 0, their order is reversed. Example: if A and
            // C are in the root, then A, B, C becomes C, A, B.
            result.add(0, item);
          } else {
            result.add(item);
          }
        }
        return result;
      }
    }
    return items;
  }

  /**
   * Only mode 4 gets list_item_collection_item, and every other mode gets the favorites layout.
   * The row branch below is reached only by an override that returns list_item_collection_row.
   */
  public int getItemLayout() {
    if (mode == 4) return R.layout.list_item_collection_item;
    return R.layout.list_item_collection_item_favorites;
  }

  @Override
  public int getItemViewType(int position) {
    // Returns 7 for the slot just past the last item, or for any position when the list is null or
    // empty. Example: with 3 items, position 3 gives 7.
    if (hasPlaceholder()) {
      if ((getItems() != null && getItems().size() > 0 && position == getItems().size())
          || getItems() == null || getItems().size() == 0)
        return 7;
    }
    return super.getItemViewType(position);
  }

  @Override
  public int getRowType(int position) {
    // The item's "type" picks the row type: "craft_item" gives 2, "header" gives 6, and anything
    // else gives 22. Positions outside the list go to the base class.
    if (getItems() != null && getItems().size() > 0) {
      if (position < getItems().size()) {
        String type = getItems().get(position).optString("type");
        if ("craft_item".equals(type)) return 2;
        else if ("header".equals(type)) return 6;
        else return 22;
      }
    }
    return super.getRowType(position);
  }

  /**
   * The size comes from ViewUtils.getFavoritesRowSize and does not depend on the parent's current
   * size.
   */
  public ViewUtils.Size prepareCellSize(ViewGroup parent) {
    ViewUtils.Size size = ViewUtils.getFavoritesRowSize();
    cellWidth = size.width;
    cellHeight = size.height;
    return size;
  }

  @Override
  public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int cardType) {

    if (cardType == 22) {
      View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayout(), parent, false);
      // The view width is set to cellHeight, and the holder receives cellHeight first and
      // cellWidth as its third argument.
      if (getItemLayout() == R.layout.list_item_collection_item_favorites) {
        if (cellWidth == -1) prepareCellSize(parent);
        view.getLayoutParams().width = cellHeight;
        return new FavoritesCardHolder(view, cellHeight, cellWidth);
      } else if (getItemLayout() == R.layout.list_item_collection_row) {
        // Computed once from the parent width at the first row holder and reused by later ones.
        if (cachedWidth == -1) {
          cachedWidth = parent.getWidth() - cardInset;
        }
        return new CollectionRowHolder(view, isBookmarkEnabled(), cachedWidth, cachedWidth);
      } else {
        // width of the card
        if (rootCollection != null || isSingleRoot()) cachedWidth = parent.getWidth() - cardInset;
        else {
          if (fillWidth) {
            cachedWidth = ScreenUtils.getScreenWidth(parent.getContext()) - cardInset;
          }
        }

        if (rootCollection != null || fillWidth) {
          // height of the card
          int height = parent.getHeight();
          // Falls back from laid-out height to measured height to the layout params height when
          // the parent reports 0.
          if (height == 0) height = parent.getMeasuredHeight();
          if (height == 0) height = parent.getLayoutParams().height;

          // scale the card width from its height
          int width = Math.round(height * heightRatio);
          view.getLayoutParams().width = width;

          // new width of the card
          cachedWidth = width - cardInset;
        }
        if (mode == 4) {

          float ratio = 0.88f;
          // Ratio passed to CollectionViewHolder: 0.88 by default, or 1.52 when fillWidth is set
          // and heightRatio is not the -1 sentinel.
          if (fillWidth && heightRatio != -1) ratio = 1.52f;

          return new CollectionViewHolder(view, getContext2(), null, cachedWidth, rootId, offlineId, ratio);
        } else {
          return new CollectionCardHolder(view, cachedWidth);
        }
      }
    } else if (cardType == 2) {
      // Row type 2 is built by CollectionHolderFactory with "my_crafts". Other types, such as 6
      // for headers, get null here.
      return CollectionHolderFactory.create(parent, false, getHelper(), "my_crafts");
    }
    return null;
  }

  @Override
  public RecyclerView.LayoutManager createLayoutManager() {
    // Horizontal and not reversed, so the items scroll sideways.
    LinearLayoutManagerWrapper wrapper = new LinearLayoutManagerWrapper(getContext2(), RecyclerView.HORIZONTAL, false);
    return wrapper;
  }

  @Override
  public void refresh(boolean refreshing) {
    // The refreshing flag is ignored here. The paging flags are cleared and the list is reloaded
    // from the cache.
    if (isAutoLoad()) {
      // no HTTP initiated updates...
      hasMore = false;
      hasError = false;
      loadItems();
      notifyDataSetChanged();
    } else {
      super.refresh(refreshing);
    }
  }

  @Override
  public ApiCall createRequest() {
    // Returns null, so this adapter builds no request of its own.
    return null;
  }

  @Override
  public void reload() {
    // Only asks ApiService to refresh collections, without touching this list.
    ApiService.startRefreshCollections(getContext2());
  }

  @Override
  public int getStatus() {
    // Returns the constant 2 whatever the load state is.
    return 2;
  }

  public void removeItem(JSONObject item) {
    deleteItem(item, true);
  }

  /**
   * With cache true, the item is passed to CollectionCache.addCollection. The adapter list itself
   * is not changed here before the notify.
   */
  public void deleteItem(JSONObject item, boolean cache) {
    if (cache) CollectionCache.addCollection(getContext2(), item);
    notifyDataSetChanged();
  }

  @Override
  public RecyclerView.ItemDecoration createDecoration() {
    // The spacing is half the inset dimension, in pixels.
    return new EdgeSpacingItemDecoration(ResourceUtils.getDimensionPixelOffset(R.dimen.spacing_inset_half));
  }

  public int getMode() {
    return mode;
  }

  public void setItemListener(CollectionPlaceholderViewHolder.OnTileClickListener itemListener) {
    this.itemListener = itemListener;
  }

  /**
   * These hooks return fixed defaults that subclasses can override, and they gate bookmarks, the
   * placeholder slot, cache loading, auto-load and single-root width.
   */
  public boolean isBookmarkEnabled() {
    return true;
  }

  public boolean hasPlaceholder() {
    return true;
  }

  public boolean canLoad() {
    return true;
  }

  public boolean isAutoLoad() {
    return true;
  }

  public boolean isSingleRoot() {
    return false;
  }

  /**
   * Static holder for the favorites layout. It is bound only through bindCollection from
   * onBindViewHolder.
   */
  public static class FavoritesCardHolder extends BaseItemViewHolder {

    private CustomImageView coverImage;
    private ImageViewVerticalGrid accessGrid;
    private AppCompatImageView iconView;
    private TextView titleView;
    private TextView subtitleView;
    private int width;
    private int position;

    ViewUtils.Size cellSize;

    public FavoritesCardHolder(View itemView, int width, int code) {
      super(itemView);
      // Used as the target size when the first cover image is loaded.
      cellSize = ViewUtils.getAlignedSizeUp(width, 1.3333334f);
      this.width = width;
      // Stores the third constructor argument, while bindCollection takes its own position
      // parameter.
      this.position = code;

      iconView = itemView.findViewById(R.id.image_view_icon);
      coverImage = itemView.findViewById(R.id.image_view);
      coverImage.setMask(R.color.favorites_collection_mask);
      coverImage.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
      accessGrid = itemView.findViewById(R.id.image_view_vertical_grid);
      // The corner radius is 40 dp, converted with the item view's context.
      accessGrid.setCornerRadius(ScreenUtils.dpToPx(itemView.getContext(), 40));
      titleView = itemView.findViewById(R.id.title_text_view);
      subtitleView = itemView.findViewById(R.id.subtitle_text_view);
    }

    private void setBookmarked(boolean bookmarked) {
      if (bookmarked) {
        iconView.setImageResource(R.drawable.ic_favorite_on);
      } else {
        iconView.setImageResource(R.drawable.ic_favorite_off_white);
      }
    }

    @Override
    public void bind(JSONObject item, int position, BaseRecyclerAdapter.OnItemClickListener listener) {
      // The adapter routes this holder to bindCollection instead, so calling bind directly throws.
      throw new RuntimeException("shouldn't happen");
    }

    public void bindCollection(JSONObject item, JSONObject root, int position, BaseRecyclerAdapter.OnItemClickListener listener) {
      // Holders are reused, so the previous cover is cleared before the new one is chosen.
      coverImage.clearMedia();
      final long id = item.optLong("id", 0L);
      // items without a server id are shown dimmed
      if (id > 0) {
        if (itemView.getAlpha() != 1F) itemView.setAlpha(1);
      } else {
        if (itemView.getAlpha() == 1F) itemView.setAlpha(0.6f);
      }

      JSONArray images = item.optJSONArray("coverMedias");
      // Only the first cover entry is loaded. A missing or empty array, or a non-object first
      // entry, makes the cover INVISIBLE so its space is kept.
      if (images != null && (images == null || images.length() > 0)) {
        JSONObject jsonImage = images.optJSONObject(0);
        if (jsonImage != null) {
          coverImage.setVisibility(View.VISIBLE);
          coverImage.loadJsonWithSize(jsonImage, cellSize).clearLoadCallback();
        } else {
          coverImage.setVisibility(View.INVISIBLE);
        }
      } else {
        coverImage.setVisibility(View.INVISIBLE);
      }

      JSONArray accessList = item.optJSONArray("accessList");
      // Avatars are shown only when the access list has more than one entry, sized to the grid's
      // layout params.
      if (accessList != null && accessList.length() > 1) {
        accessGrid.setVisibility(View.VISIBLE);
        accessGrid.setAvatars(accessList, accessGrid.getLayoutParams().width, accessGrid.getLayoutParams().height);
      } else {
        accessGrid.setVisibility(View.GONE);
      }

      String name = item.optString("name");
      if (TextUtils.isEmpty(name)) name = LocalizedStrings.getString(R.string.untitled);
      titleView.setText(name);
      JSONArray craftItemRootIds = item.optJSONArray("craftItemRootIds");
      if (craftItemRootIds != null) {
        // Exactly one root id gives one_item, any other count goes through n_items, and a missing
        // array shows n_items with 0.
        subtitleView.setText(craftItemRootIds.length() == 1 ? LocalizedStrings.getString(R.string.one_item) : LocalizedStrings.getString(R.string.n_items, craftItemRootIds.length()));
      } else {
        subtitleView.setText(LocalizedStrings.getString(R.string.n_items, 0));
      }

      // The bookmark icon appears only when a root is given. Its state checks the item id against
      // the root's rootId, which is -1 when absent.
      if (root != null) {
        setBookmarked(CollectionCache.containsItemInRoot(item.optLong("id"), root.optLong("rootId", -1)));
        if (iconView.getVisibility() != View.VISIBLE) iconView.setVisibility(View.VISIBLE);
      } else {
        if (iconView.getVisibility() != View.GONE) iconView.setVisibility(View.GONE);
      }

      itemView.setOnClickListener(view -> {
        // Clicks reach the listener only for positive ids or items flagged "_placeholder", and
        // they report the position captured at bind time.
        if (listener != null && (id > 0 || item.optBoolean("_placeholder"))) {
          listener.onItemClick(item, position, FavoritesCardHolder.this);
        }
      });
    }
  }

  /**
   * Inner class: reads the adapter's getContext2, isBookmarkEnabled, getItemLayout, rootCollection
   * and rootId.
   */
  public class CollectionCardHolder extends BaseItemViewHolder {

    private ImageViewGrid coverGrid;
    private ImageViewVerticalGrid accessGrid;
    private AppCompatImageView bookmarkIcon;
    private View selectedBg;
    private TextView titleView;
    private TextView subtitleView;
    private FrameLayout mainLayout;
    private SquareFrameLayout imageContainer;
    private float coverRatio;
    private int coverWidth;

    public CollectionCardHolder(View itemView, int width) {
      // 0.88 is the default cover ratio that createItemViewHolder relies on.
      this(itemView, width, 0.88f);
    }

    public CollectionCardHolder(View itemView, int width, float ratio) {
      super(itemView);
      coverWidth = width;
      coverGrid = itemView.findViewById(R.id.image_view);
      mainLayout = itemView.findViewById(R.id.main_layout);
      accessGrid = itemView.findViewById(R.id.image_view_vertical_grid);
      accessGrid.setCornerRadius(ScreenUtils.dpToPx(CollectionAdapter.this.getContext2(), 40));
      selectedBg = itemView.findViewById(R.id.selected_bg_view);
      coverRatio = ratio;
      titleView = itemView.findViewById(R.id.title_text_view);
      subtitleView = itemView.findViewById(R.id.subtitle_text_view);
      imageContainer = itemView.findViewById(R.id.image_view_container);
      // The container gets the cover ratio and a gray background, then is measured with zero specs
      // before first use.
      imageContainer.setRatio(ratio);
      imageContainer.setBackgroundResource(R.color.collection_card_bg_gray);
      imageContainer.measure(0, 0);
      bookmarkIcon = itemView.findViewById(R.id.icon_text_view_bookmark);
      // The bookmark icon is hidden with GONE whenever the adapter disables bookmarks.
      bookmarkIcon.setVisibility(CollectionAdapter.this.isBookmarkEnabled() ? View.VISIBLE : View.GONE);
    }

    private void setBookmarked(boolean bookmarked) {
      if (bookmarked) {

        bookmarkIcon.setImageResource(R.drawable.ic_favorite_on);
        // The selected background goes through fadeInAlpha with 1f when bookmarked and 0f
        // otherwise, starting from its current alpha.
        ViewAnimations.fadeInAlpha(selectedBg, 200, 1f, selectedBg.getAlpha(), null);

      } else {

        bookmarkIcon.setImageResource(R.drawable.ic_favorite_off);
        ViewAnimations.fadeInAlpha(selectedBg, 200, 0f, selectedBg.getAlpha(), null);

      }
    }

    @Override
    public void bind(JSONObject item, int position, BaseRecyclerAdapter.OnItemClickListener listener) {
      // Images are reloaded first because the grid may still hold a recycled item's covers.
      coverGrid.reloadImages();
      final long id = item.optLong("id", 0L);
      // items without a server id are shown dimmed
      if (id > 0) {
        if (itemView.getAlpha() != 1F) itemView.setAlpha(1);
      } else {
        if (itemView.getAlpha() == 1F) itemView.setAlpha(0.6f);
      }

      JSONArray images = item.optJSONArray("coverMedias");
      if (images != null && (images == null || images.length() > 0)) {
        coverGrid.setVisibility(View.VISIBLE);
        // The personal layout makes the height width divided by ratio. Example: 220 / 0.88 gives
        // 250, while other layouts use a square 220 x 220.
        if (getItemLayout() == R.layout.list_item_collection_item) {
          coverGrid.setImages(images, coverWidth, Math.round(coverWidth / coverRatio));
        } else {
          coverGrid.setImages(images, coverWidth, coverWidth);
        }
      } else {
        coverGrid.setVisibility(View.INVISIBLE);
      }

      // Without a root, the bookmark state is not touched, so a recycled view keeps its last icon
      // and background.
      if (rootCollection != null) {
        setBookmarked(CollectionCache.containsItemInRoot(item.optLong("id"), rootId));
      }

      JSONArray accessList = item.optJSONArray("accessList");
      // Avatars are shown only when the access list has more than one entry.
      if (accessList != null && accessList.length() > 1) {
        accessGrid.setVisibility(View.VISIBLE);
        accessGrid.setAvatars(accessList, accessGrid.getLayoutParams().width, accessGrid.getLayoutParams().height);
      } else {
        accessGrid.setVisibility(View.GONE);
      }

      String name = item.optString("name");
      if (TextUtils.isEmpty(name)) name = LocalizedStrings.getString(R.string.untitled);
      titleView.setText(name);
      JSONArray craftItemRootIds = item.optJSONArray("craftItemRootIds");
      // Exactly one root id gives one_item. Other counts, including a missing array, go through
      // n_items.
      if (craftItemRootIds != null) {
        subtitleView.setText(craftItemRootIds.length() == 1 ? LocalizedStrings.getString(R.string.one_item) : LocalizedStrings.getString(R.string.n_items, craftItemRootIds.length()));
      } else {
        subtitleView.setText(LocalizedStrings.getString(R.string.n_items, 0));
      }

      itemView.setOnClickListener(view -> {
        // Clicks reach the listener only for positive ids or items flagged "_placeholder".
        if (listener != null && (id > 0 || item.optBoolean("_placeholder"))) {
          listener.onItemClick(item, position, CollectionCardHolder.this);
        }
      });

    }
  }
}
