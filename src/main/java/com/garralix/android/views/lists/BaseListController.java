/*
 * Shows the latest approved items as cards in a grid, reading pages from one uncached endpoint
 * that is asked for in the current locale. setupRecyclerView reads grid sizes from resources and
 * builds one of two setups: a staggered grid with zero item offsets, or a
 * SmoothScrollGridLayoutManager with GridSpacingDecoration. The constructor also adds a scroll
 * listener that shifts each visible card image vertically for a parallax effect, then starts the
 * first load through setRefreshing. createItemViewHolder computes a cell size once from the parent
 * width and caches it; detachLoadMoreListener clears that cache and re-applies the column count.
 * ItemViewHolder binds one item's JSON to the card and passes card, reaction, share and favorite
 * events to the listeners set on this controller.
 */
package com.garralix.android.views.lists;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.VideoPlayerActivity;
import com.garralix.android.CraftApplication;
import com.garralix.android.SharedObjects;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AppStateCache;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.BitmapUtils;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.ContextUtils;
import com.garralix.android.util.CountryFlags;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.TextViewUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.SmoothScrollGridLayoutManager;
import com.garralix.android.views.UserAvatarImageView;
import com.garralix.android.views.actions.CollectionPicker;
import com.garralix.android.views.callbacks.FinishCallback;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ReactionsContainerView;
import com.garralix.android.views.holders.BaseItemViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseListController extends RemoteListAdapter {
    /**
     * Width-to-height ratio of a cell: createItemViewHolder divides the cell width by it, so a
     * width of 400 gives a cell height of 300.
     */
    public static double aspectRatio = 1.3333333730697632;
    /**
     * Filled lazily by getQuarterSpacing; 0 means the resource has not been read yet.
     */
    static int quarterSpacing = 0;
    AppStateCache stateCache;
    private final Activity activity;
    /**
     * Fixed height of each card's image frame. Card images are taller than this frame, and the
     * scroll listener limits its parallax shift to half the difference.
     */
    int imageContainerHeight;
    private int columns;
    private int gutter;
    private int spacingVertical;
    private int gridInset;

    /**
     * Both -1 until the first view holder of type 2 is created; every holder after that reuses the
     * same size until detachLoadMoreListener sets them back to -1.
     */
    private int cachedCellWidth = -1;
    private int cachedCellHeight = -1;
    private GridSpacingDecoration gridDecoration;
    private NoSpacingDecoration noSpacingDecoration;
    private ItemListener itemListener;
    private ItemActionListener actionListener;
    private SmoothScrollGridLayoutManager smoothLayoutManager;
    private StaggeredGridLayoutManager staggeredLayoutManager;
    private Paint backgroundPaint;
    private View favoriteContainer;
    private String titleText;
    private String subtitleText;
    /**
     * Only when both this and rootIsList are true does onItemsLoaded read the response array
     * itself as the item list instead of each entry's "page"."list".
     */
    private boolean flatList = false;
    private boolean rootIsList = false;
    boolean compactMode;
    /**
     * Holds the last refresh state asked for while a load was in flight, since setRefreshing does
     * not start a second load then.
     */
    boolean pendingRefresh;
    boolean fullWidth;
    /**
     * Read once from the session in the constructor.
     */
    boolean showInviteCard;
    private LayoutInflater inflater;

    public BaseListController(Activity activity, RecyclerView listView,
            SwipeRefreshLayout swipeContainer, boolean isFullWidth, boolean fadeItemIn) {
        super(listView, swipeContainer, false, true);
        this.activity = activity;
        this.fullWidth = isFullWidth;
        stateCache = AppStateCache.indexFile();

        imageContainerHeight = ResourceUtils.getDimensionPixelSize(R.dimen.home_grid_image_view_height);
        showInviteCard = SessionManager.getInstance().shouldShowInviteFriendsHomeCard();
        inflater = (LayoutInflater) listView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Must run before the scroll listener below is added, because it creates the layout
        // manager fields that the listener reads on every scroll.
        setupRecyclerView();

        // Parallax effect for the image views in the card views
        final boolean translatePhotos = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && !isTablet;
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // scrollPadding stays -1 until the first item holder is seen; the two positions keep
            // the visible range of the previous scroll event.
            int scrollPadding = -1;
            int previousFirstPosition = -1;
            int previousLastPosition = -1;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int firstPosition;
                int lastPosition;
                if (isTablet) {
                    // The staggered grid reports one position per span; only the first span's
                    // value is used, and a null or empty result counts as position 0.
                    int[] firstItems = staggeredLayoutManager.findFirstVisibleItemPositions((int[]) null);
                    int[] lastItems = staggeredLayoutManager.findLastVisibleItemPositions((int[]) null);
                    firstPosition = firstItems != null && firstItems.length > 0 ?
                            firstItems[0] : 0;
                    lastPosition = lastItems != null && lastItems.length > 0 ?
                            lastItems[0] : 0;
                } else {
                    firstPosition = smoothLayoutManager.findFirstVisibleItemPosition();
                    lastPosition = smoothLayoutManager.findLastVisibleItemPosition();
                }
                // Positions whose holder is not an ItemViewHolder, including positions with no
                // holder, are skipped.
                for (int position = firstPosition; position <= lastPosition; position++) {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                    if (holder instanceof ItemViewHolder) {
                        ItemViewHolder itemHolder = (ItemViewHolder) holder;
                        if (previousLastPosition != lastPosition
                                || firstPosition != previousFirstPosition) {
                            JSONObject sourceItem = itemHolder.sourceItem;
                        }
                        if (translatePhotos && !itemHolder.translationLocked) {
                            CustomImageView item = itemHolder.imageView;
                            float currentTranslation = item.getTranslationY();
                            // Computed once from the first holder met and then used for all
                            // holders: an image height of 300 in a 240 frame allows 30 px each
                            // way.
                            if (scrollPadding == -1) {
                                scrollPadding = (itemHolder.imageHeight - imageContainerHeight) / 2;
                            }
                            // Each scrolled pixel moves the image a tenth of a pixel against the
                            // scroll: dy of 50 takes 5 from the current offset.
                            float translationZ = currentTranslation - (dy * 0.1f);
                            // With a limit of 30, a current offset of -28 and dy of 50 give -33,
                            // which is set to -30.
                            if (Math.abs(translationZ) > scrollPadding) {
                                // Clamp to the maximum offset in the scroll direction
                                translationZ = translationZ < 0 ? -scrollPadding : scrollPadding;
                            }

                            // put the translation back in the view
                            item.setTranslationY(translationZ);
                        }
                    }
                }
                // The range is saved only after the loop, so the check above compares against the
                // previous event.
                previousLastPosition = lastPosition;
                previousFirstPosition = firstPosition;
            }
        });
        // refresh is overridden below to go through setRefreshing(true).
        refresh();
    }

    public void setItemActionListener(ItemActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * While a load is running, the requested state is only stored in pendingRefresh and no new
     * load starts. Otherwise a request to refresh runs the base refresh, and the indicator gets
     * the requested state.
     */
    public void setRefreshing(boolean refreshing) {
        boolean loading = loadInFlight;
        if (loading) {
            // Buffer refresh commands while loading
            pendingRefresh = refreshing;
            return;
        }
        if (refreshing) {
            // Calls the base refresh directly; calling this class's refresh would come back into
            // setRefreshing without end.
            super.refresh();
        }
        // With no swipe container only the load is started, and the indicator step is skipped.
        if (getSwipeRefresh() != null) {
            getSwipeRefresh().setRefreshing(refreshing);
        }
    }

    @Override
    public void refresh() {
        setRefreshing(true);
    }

    @Override
    protected void setupRecyclerView() {
        titleText = LocalizedStrings.getString(R.string.comments);
        subtitleText = LocalizedStrings.getString(R.string.comments);

        // Must come first: both decorations and both layout managers are built from the columns,
        // gutter and spacing that it reads.
        readDimens();

        // Only the pair matching this flag is created; the other decoration and layout manager
        // fields stay null.
        final boolean isTablet = isTabletLayout();
        // After dimens are loaded, create decoration and layout manager
        if (isTablet) {
            noSpacingDecoration = new NoSpacingDecoration(
                    getContext2(), gutter, spacingVertical, columns, false, isTablet);
            staggeredLayoutManager = new StaggeredGridLayoutManager(columns,
                    isTablet ? StaggeredGridLayoutManager.VERTICAL
                            : StaggeredGridLayoutManager.HORIZONTAL);
            staggeredLayoutManager.setItemPrefetchEnabled(isTablet);
            staggeredLayoutManager.setGapStrategy(2);
        } else {
            gridDecoration = new GridSpacingDecoration(
                    getContext2(), gutter, spacingVertical, columns, true,
                    DeviceUtils.isTablet(getContext2()));
            smoothLayoutManager = new SmoothScrollGridLayoutManager(getContext2(), columns);
            smoothLayoutManager.setItemPrefetchEnabled(true);
            smoothLayoutManager.setInitialPrefetchItemCount(5);
        }

        // The objects built above are what createLayoutManager and createDecoration hand back.
        super.setupRecyclerView();

        // Tells RecyclerView that changes to the adapter's contents do not change the size of the
        // list view itself.
        getRecyclerView().setHasFixedSize(true);
    }

    /**
     * Runs at setup and again from detachLoadMoreListener. A single column gets a gutter of 0; two
     * columns with a vertical spacing of 16 get a gutter of 16.
     */
    private void readDimens() {
        columns = ResourceUtils.getInteger(R.integer.home_columns);
        compactMode = false;
        spacingVertical = ResourceUtils.getDimensionPixelOffset(R.dimen.home_grid_spacing_vertical);
        gutter = columns > 1 ? spacingVertical : 0;
        gridInset = ResourceUtils.getDimensionPixelOffset(R.dimen.craft_item_grid_item_inset);
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        // Chooses by the inherited isTablet flag; the chosen field is whichever one
        // setupRecyclerView created.
        return isTablet ? staggeredLayoutManager : smoothLayoutManager;
    }

    @Override
    protected void setupDecoration() {
        super.setupDecoration();
    }

    @Override
    public RecyclerView.ItemDecoration createDecoration() {
        return isTablet ? noSpacingDecoration : gridDecoration;
    }


    @Override
    public ApiCall createRequest() {
        // Asks for the list in the app's current locale, and the request carries the "longRequest"
        // tag.
        ApiCall call = Api.getUncached("/api/item/last-approved.json", "reqVertical",
                CraftApplication.requireInstance().getCurrentLocale());
        call.getRequest().setTag("longRequest");
        return call;
    }

    public int getLoadMoreThreshold() {
        return 4;
    }

    @Override
    public boolean hasHeader() {
        return false;
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Only view type 2 is built here; every other type gets null.
        if (viewType == 2) {
            // Cell size is computed once from the parent width
            if (cachedCellWidth == -1 && cachedCellHeight == cachedCellWidth) {
                int spanCount = columns;
                int availableWidth = parent.getWidth() - (gutter * spanCount) -
                        (gridInset * viewType);
                cachedCellWidth = availableWidth / spanCount;
                // The width is an int divided by the double ratio, and the result is rounded to
                // the nearest pixel.
                cachedCellHeight = Math.round((float) (cachedCellWidth / aspectRatio));
            }
            View view = inflater.inflate(R.layout.list_item_craft_item_grid, parent,
                    false);
            // All holders get the cached size, so a size taken from a parent that is not yet
            // measured stays until the cache is cleared.
            return new ItemViewHolder(view, cachedCellWidth, cachedCellHeight, columns);
        }

        return null;
    }

    @Override
    public void detachLoadMoreListener() {
        try {
            // The first fully visible position is saved before the column count changes so the
            // list can go back to it afterwards.
            int topPosition = 0;
            if (isTablet) {
                if (staggeredLayoutManager != null) {
                    int[] firstVisibleItems = staggeredLayoutManager.findFirstCompletelyVisibleItemPositions((int[]) null);
                    topPosition = firstVisibleItems != null ? firstVisibleItems[0] : 0;
                }
            } else {
                topPosition = smoothLayoutManager.findFirstCompletelyVisibleItemPosition();
            }

            // Clearing the cache makes the next createItemViewHolder call compute the cell size
            // again for the new column count.
            cachedCellHeight = -1;
            cachedCellWidth = -1;

            readDimens();

            if (isTablet) {
                if (staggeredLayoutManager != null) {
                    staggeredLayoutManager.setSpanCount(columns);
                }
            } else {
                smoothLayoutManager.setSpanCount(columns);
                // A new span size lookup is made for the phone grid so that it matches the span
                // count just set.
                smoothLayoutManager.setSpanSizeLookup(createSpanSizeLookup(smoothLayoutManager));
            }

            RecyclerView rv = getRecyclerView();

            // Setting the adapter again makes the RecyclerView lay out its items anew under the
            // changed span count.
            rv.setAdapter(this);

            rv.scrollToPosition(topPosition);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onItemsLoaded(JSONArray array, boolean fromCache) {
        // Adds no items itself; it walks each response entry's "page"."list" and decodes the
        // "coverMedia" of every item through BitmapUtils. For example,
        // [{"page":{"list":[{"coverMedia":{}}]}}] leads to one decode. Entries or items that are
        // not JSON objects, or that lack these keys, are skipped.
        int count = array.length();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                JSONArray itemsArr = null;
                if (rootIsList && flatList) {
                    itemsArr = array;
                } else {
                    JSONObject obj = array.optJSONObject(i);
                    if (obj != null) {
                        JSONObject pageObj = obj.optJSONObject("page");
                        if (pageObj != null) {
                            itemsArr = pageObj.optJSONArray("list");
                        }
                    }
                }
                if (itemsArr != null) {
                    int itemCount = itemsArr.length();
                    if (itemCount > 0) {
                        for (int j = 0; j < itemCount; j++) {
                            JSONObject item = itemsArr.optJSONObject(j);
                            if (item != null) {
                                JSONObject coverObj = item.optJSONObject("coverMedia");
                                if (coverObj != null) {
                                    BitmapUtils.decodeFromJson(coverObj);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Because 0 marks "not read", a resource value of 0 is read again on every call.
     */
    public static int getQuarterSpacing() {
        if (quarterSpacing == 0) {
            quarterSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_quarter);
        }
        return quarterSpacing;
    }

    /**
     * Called from the card's reactions view with the item and adapter position saved at the last
     * bind; a null listener means the click is ignored.
     */
    public interface ItemListener {
        void onFavoriteClicked(JSONObject craftItem, int position, View button, boolean isCollection);

        void onShareClicked(JSONObject craftItem, int position);
    }

    /**
     * Receives the reaction events from each card, with the item and position saved at the last
     * bind.
     */
    public interface ItemActionListener {
        void onReactionSelected(JSONObject craftItem, int position, String reactionId);

        void onAddReactionClicked(JSONObject craftItem, int position);
    }

    /**
     * Gives every item zero offsets on all sides, so the values passed to the constructor do not
     * change the layout. In the staggered grid, each holder sets its own quarter-spacing margins
     * instead.
     */
    public class NoSpacingDecoration extends RecyclerView.ItemDecoration {
        int halfSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
        private Context context;
        private int columnCount;
        private int gutter;
        private int offset;
        private boolean insetOuter;
        private boolean insetEdges;

        public NoSpacingDecoration(Context context, int gutter, int verticalSpacing,
                int columnCount, boolean insetOuter, boolean insetEdges) {
            this.context = context;
            this.columnCount = columnCount;
            this.gutter = gutter;
            this.offset = 0;
            this.insetOuter = false;
            this.insetEdges = false;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                RecyclerView.State state) {
            // No-spacing decoration
            outRect.set(0, 0, 0, 0);
        }
    }

    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        /**
         * Read when the decoration is built; only the top offset of the first row uses it.
         */
        int halfSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
        private int columnCount;
        private int spacing;
        private int verticalSpacing;
        private boolean insetOuter;
        private boolean insetEdges;

        public GridSpacingDecoration(
                Context context, int spacing, int verticalSpacing,
                int columns, boolean insetOuter, boolean insetEdges) {
            this.columnCount = columns;
            this.spacing = spacing;
            this.verticalSpacing = verticalSpacing;
            this.insetOuter = insetOuter;
            this.insetEdges = insetEdges;

            // The outer controller's backgroundPaint is created by the first GridSpacingDecoration
            // built and kept for later ones.
            if (backgroundPaint == null) {
                backgroundPaint = new Paint(Paint.DITHER_FLAG);
                backgroundPaint.setColor(Color.WHITE);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                RecyclerView.State state) {
            // A view with no adapter position, such as one being removed, gets no offsets.
            int position = parent.getChildAdapterPosition(view);
            if (position == RecyclerView.NO_POSITION) {
                outRect.set(0, 0, 0, 0);
                return;
            }

            // Types 8, 24 and 25 get no offsets; types 6, 21 and 11 get side spacing only, and a
            // type 21 item at position 0 also gets spacing on top.
            int viewType = getItemViewType(position);
            if (viewType == 8) {
                outRect.set(0, 0, 0, 0);
                return;
            }
            if (viewType == 24 || viewType == 25) {
                outRect.set(0, 0, 0, 0);
                return;
            }

            if (viewType == 6 || viewType == 21 || viewType == 11) {
                // Has own offsets
                if (position == 0) {
                    if (getItemViewType(position) == 21) {
                        outRect.set(spacing, spacing, spacing, 0);
                    } else {
                        outRect.set(spacing, 0, spacing, 0);
                    }
                } else {
                    outRect.set(spacing, 0, spacing, 0);
                }
                return;
            }

            // The column is taken straight from the adapter position, so every earlier position is
            // counted as filling one cell.
            int column = position % columns;
            // The phone grid is built with insetOuter true, so it takes this branch. With two
            // columns, a spacing of 16 and edge insets, column 0 gets left 16 and right 8, and
            // column 1 gets left 8 and right 16, so the gap between them is 16. Sides not set here
            // stay 0, because RecyclerView clears the rect before each call.
            int insetOuterInt = insetOuter ? 1 : 0;
            if (insetOuterInt != 0) {
                // apply insets
                if (insetEdges) {
                    if (column == 0) {
                        // Left-most
                        outRect.left = spacing;
                    } else if (column == columns - insetOuterInt) {
                        // Right-most
                        outRect.right = spacing;
                    }
                }
                if (column >= insetOuterInt) {
                    // Not the left-most column
                    outRect.left = spacing / (columns <= 2 ? columns : 2);
                }
                if (column < columns - insetOuterInt) {
                    // Before the right-most column
                    outRect.right = spacing / (columns <= 2 ? columns : 2);
                }
                if (position < columns) {
                    // First row
                    outRect.top = halfSpacing / 2;
                }
                outRect.bottom = verticalSpacing;
            } else {
                // Spreads the spacing evenly across columns: with three columns and a spacing of
                // 12, the left/right offsets are 0/8, 4/4 and 8/0.
                outRect.left = spacing * column / columns;
                outRect.right = spacing - ((spacing * (column + 1)) / columns);
                if (position >= columns) {
                    // All but the top row
                    outRect.top = verticalSpacing;
                }
            }
        }
    }

    public class ItemViewHolder extends BaseItemViewHolder {

        int statsHeight = 0;
        int actionsHeight = 0;
        /**
         * -1 until the constructor sets it from the cell width; the outer scroll listener reads it
         * to find the parallax limit.
         */
        private int imageHeight = -1;
        /**
         * While true, the outer scroll listener leaves this holder's image where it is.
         */
        public boolean translationLocked = false;
        /**
         * The raw item given to bind. The favorite toggle, the collections picker and the video
         * player use it, while the card's listeners get craftItem, the item resolved from it.
         */
        public JSONObject sourceItem;
        private CustomImageView imageView;
        private androidx.appcompat.widget.AppCompatTextView titleView;
        AnimatorSet animator;
        ViewStub favoriteSnackBarStub;
        JSONObject craftItem;
        int position;
        View imageContainer;
        View playIcon;
        boolean isCollectionItem;
        /**
         * After a collection pick or a change, the favorite icon is set again from CollectionCache
         * for the item.
         */
        private CollectionPicker.CollectionPickerListener collectionPickerListener
                = new CollectionPicker.CollectionPickerListener() {
            @Override
            public void onSelected(JSONObject item) {
                reactionsView
                        .setFavoriteIconState(CollectionCache.isCollection(item));
            }

            @Override
            public void onItemChanged(JSONObject item, JSONObject collection,
                    int position) {
                reactionsView
                        .setFavoriteIconState(CollectionCache.isCollection(item));
            }
        };
        private boolean imageLoaded = false;
        boolean experienceEnabled = true;
        boolean bound = false;
        private BaseActivity baseActivity;
        private UserAvatarImageView avatarView;
        private TextView usernameView;
        private TextView subtitleView;
        private TextView timeView;
        private View userArea;
        private View separator;
        private ImageView flagView;
        private ReactionsContainerView reactionsView;
        private View reactionsScrollView;
        private View actionsContainer;
        private RelativeLayout contentLayout;
        CardView cardView;
        private View statsContainer;
        private View titleContainer;
        private int containerHeight = -1;

        public ItemViewHolder(View v, int cellWidth, int cellHeight, int columns) {
            super(v);
            // Only staggered grid layout params get margins: a quarter spacing on each side,
            // taking the place of the decoration's offsets.
            if (v != null && v.getLayoutParams() != null && StaggeredGridLayoutManager.LayoutParams.class
                    .isInstance(v.getLayoutParams())) {
                int quarter = getQuarterSpacing();
                ((StaggeredGridLayoutManager.LayoutParams) v.getLayoutParams()).setMargins(quarter, quarter,
                        quarter, quarter);
            }
            favoriteSnackBarStub = (ViewStub) v.findViewById(R.id.favorite_snack_bar_stub);
            statsHeight = ResourceUtils.getDimensionPixelSize(R.dimen.home_grid_card_stats_container_height);
            actionsHeight = ResourceUtils
                    .getDimensionPixelSize(R.dimen.home_grid_card_actions_container_height);
            cardView = (CardView) v.findViewById(R.id.card_view);
            // With more than one column, the card gets 2 dp of elevation and the same corner
            // radius, and its divider is hidden but still takes up space.
            if (columns > 1) {
                // Multiple columns, add a little bit of elevation and corner radius
                float elevation = ScreenUtils.dpToPx(v.getContext(), 2);
                cardView.setCardElevation(elevation);
                cardView.setRadius(elevation);

                View divider = v.findViewById(R.id.fullcard_divider);
                divider.setVisibility(View.INVISIBLE);
            }
            // The image keeps a 4:3 shape from the cell width (516 wide gives 387 high), while its
            // frame keeps the fixed resource height; that difference is the parallax range.
            imageHeight = Math.round(cellWidth / 1.3333334f);
            containerHeight = imageContainerHeight;
            imageContainer = v.findViewById(R.id.image_view_container);
            imageContainer.getLayoutParams().width = cellWidth;
            imageContainer.getLayoutParams().height = containerHeight;
            imageView = (CustomImageView) v.findViewById(R.id.image_view);
            imageView.removeTouchFeedback();
            imageView.setVideoAutoPlayable(false);
            imageView.getLayoutParams().width = cellWidth;
            imageView.getLayoutParams().height = imageHeight;
            playIcon = v.findViewById(R.id.cover_photo_icon_play);
            // Stored in the outer field, so that field holds the favorite container of the most
            // recently created holder.
            favoriteContainer = v.findViewById(R.id.btn_favorite_container);
            // Passed to the favorite toggle; when clicked, it opens the collections picker for
            // sourceItem, with the picker listener above to update the icon.
            final View.OnClickListener finishedClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getBaseActivity() != null) {
                        getBaseActivity()
                                .openCollections(sourceItem,
                                        "lastApprovedItems",
                                        collectionPickerListener);
                    }
                }
            };

            favoriteContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        final BaseActivity baseActivity = getBaseActivity();
                        if (baseActivity == null) {
                            return;
                        }
                        // The toggle runs inside runWhenLoggedIn, and any exception up to that
                        // point is logged.
                        baseActivity.runWhenLoggedIn(new Runnable() {
                            @Override
                            public void run() {
                                // The callback gets a Boolean: the icon is set from it, and only
                                // true also plays the favorite animation.
                                CollectionCache.toggleFavorite("home", sourceItem, v,
                                        favoriteSnackBarStub, animator, finishedClickListener,
                                        new FinishCallback() {
                                            @Override
                                            public void onFinish(Object result) {
                                                handleResult((Boolean) result);
                                            }

                                            public void handleResult(Boolean result) {
                                                reactionsView
                                                        .setFavoriteIconState(result);
                                                if (result != null && result) {
                                                    animateFavorite();
                                                }
                                            }
                                        });
                            }
                        });
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            });
            titleView = (androidx.appcompat.widget.AppCompatTextView) v.findViewById(R.id.title_text_view);
            subtitleView = (TextView) v.findViewById(R.id.text_view_subtitle);
            // A card click goes to the adapter's itemClickListener with the resolved item, the
            // position and this holder.
            cardView.setOnClickListener(this::onCardClick);
            timeView = (TextView) v.findViewById(R.id.time);
            titleContainer = v.findViewById(R.id.title_container);
            userArea = v.findViewById(R.id.user_area);
            // The user area may be absent from the layout; the avatar and username are looked up
            // only when it is present, and bind checks for it again.
            if (userArea != null) {
                usernameView = (TextView) userArea.findViewById(R.id.username);
                avatarView = (UserAvatarImageView) userArea.findViewById(R.id.user_avatar);
                avatarView.removeTouchFeedback();
            }
            statsContainer = v.findViewById(R.id.stats_container);
            actionsContainer = v.findViewById(R.id.actions_container);
            contentLayout = (RelativeLayout) v.findViewById(R.id.content_layout);
            flagView = (ImageView) v.findViewById(R.id.image_view_flag);
            reactionsView = (ReactionsContainerView)v.findViewById(R.id.reactions_container);
            reactionsView.setShowLikePlaceholder(true);
            reactionsScrollView = v.findViewById(R.id.reactions_container_scroll_view);
            // Each event uses the craftItem and position from the last bind, and does nothing when
            // the matching listener is null.
            reactionsView.setReactionsContainerViewListener(new ReactionsContainerView.ReactionsContainerViewListener(){
                @Override
                public void onShareClicked(View v) {
                    if (itemListener != null) {
                        itemListener.onShareClicked(craftItem, position);
                    }
                }

                @Override
                public void onFavoriteClicked(View v) {
                    if (itemListener != null) {
                        itemListener.onFavoriteClicked(craftItem, position,
                                reactionsView.getBtnFavoriteIconImageView(), isCollectionItem);
                    }
                }

                @Override
                public void onAddReactionClicked(View v) {
                    if (actionListener != null) {
                        actionListener.onAddReactionClicked(craftItem, position);
                    }
                }

                @Override
                public void onReactionSelected(View v, String reactionId) {
                    if (actionListener != null) {
                        actionListener.onReactionSelected(craftItem, position, reactionId);
                    }
                }
            });
            separator = v.findViewById(R.id.separator);

            playIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.trackEventAsync("Experience Play",
                            new Object[]{"From", "Home"});
                    VideoPlayerActivity.sharedImageView = null;
                    // The player is started with the raw sourceItem, not the resolved craftItem.
                    VideoPlayerActivity.start(BaseListController.this.getContext2(), sourceItem, null);
                }
            });
        }

        /**
         * The activity is looked up from the item view's context and kept only when it is a
         * BaseActivity; otherwise null is returned and the lookup is tried again on the next call.
         */
        private BaseActivity getBaseActivity() {
            if (baseActivity == null) {
                Activity activity = ContextUtils.getActivity(itemView.getContext());
                if (activity != null && BaseActivity.class.isInstance(activity)) {
                    baseActivity = (BaseActivity) activity;
                }
            }
            return baseActivity;
        }

        private void onCardClick(View v) {
            if (BaseListController.this.itemClickListener != null) {
                BaseListController.this.itemClickListener.onItemClick(craftItem, position, this);
            }
        }

        @Override
        public void bind(JSONObject item, int position,
                BaseRecyclerAdapter.OnItemClickListener clickListener) {
            // A recycled holder first drops the previous item's media and pending image request,
            // so the old picture is not shown while the new one loads.
            imageView.clearMedia();
            bound = true;

            this.sourceItem = item;

            // Cancel relevant requests
            imageView.clearRequest();

            // A favorite animation still running from the item this holder showed before is
            // stopped.
            AnimatorSet anim = animator;
            if (anim != null && anim.isRunning()) {
                // Cancel animation
                anim.cancel();
            }

            // Hide the favorite snack bar if it was shown
            if (favoriteSnackBarStub.getTag() != null) {
                // The stub's tag holds the inflated snack bar view once it has been shown; it is
                // hidden and moved down by its own height.
                View snackBarView = (View) favoriteSnackBarStub.getTag();
                snackBarView.setVisibility(View.GONE);
                snackBarView.setTranslationY(snackBarView.getLayoutParams().height);
            }

            // An item without "rootId" is checked as id 0.
            isCollectionItem = CollectionCache
                    .isCollectionId(item.optLong("rootId", 0));

            // The listeners and most views use the resolved item, while the reactions at the end
            // are bound to the raw item.
            JSONObject craftItem = resolveCraftItem(item);
            this.craftItem = craftItem;
            this.position = position;

            experienceEnabled = CraftItemUtils2.isExperienceEnabled(craftItem);
            if (experienceEnabled) {
                playIcon.setVisibility(View.VISIBLE);
            } else {
                playIcon.setVisibility(View.GONE);
            }

            // The item's language tag sets the locale used for the title fallback, the relative
            // time, the byline, the layout direction of the actions and the flag.
            String craftItemLanguageTag = craftItem.optString("languageTag");
            LocaleInfo localeInfo = LocaleInfo.forLanguageTag(craftItemLanguageTag);
            setLocale(localeInfo);

            if (actionsContainer != null) {
                ViewUtils.applyLayoutDirection(actionsContainer, localeInfo);
            }

            // Reset
            imageLoaded = false;
            // The image loads only when "coverMedia" is present, at the layout width and
            // imageHeight; imageLoaded turns true only on success, so a failed or missing image
            // leaves it false.
            JSONObject coverMediaJson = craftItem.optJSONObject("coverMedia");
            if (coverMediaJson != null) {
                int width = imageView.getLayoutParams().width;
                int imageViewHeight = imageHeight;

                imageView.loadJsonSized(coverMediaJson, width, imageViewHeight)
                        .loadWithCallback(new CustomImageView.LoadCallback() {
                            @Override
                            public void onLoaded() {
                                imageLoaded = true;
                            }

                            @Override
                            public void onFailed() {

                            }
                        });
            }

            if (flagView != null) {
                if (!TextUtils.isEmpty(craftItemLanguageTag)) {
                    String[] parts = craftItemLanguageTag.split("-");
                    // A tag without a hyphen shows no flag. For example, "pt-BR" looks up "BR".
                    if (parts.length > 1) {
                        int flag = CountryFlags.getFlagResource(parts[1]);
                        flagView.setImageResource(flag);
                        flagView.setVisibility(View.VISIBLE);
                    } else {
                        flagView.setVisibility(View.GONE);
                    }
                } else {
                    flagView.setVisibility(View.GONE);
                }
            }

            // A missing or empty title falls back to the localized untitled text in the item's own
            // locale.
            String title = craftItem.optString("title", null);
            // Add fallback title
            if (TextUtils.isEmpty(title)) {
                title = LocalizedStrings.getLocalizedString(localeInfo, R.string.untitled);
            }

            TextViewUtils.setText(titleView, title);

            String subtitle = craftItem.optString("subtitle", null);
            boolean subtitleEmpty = TextUtils.isEmpty(subtitle);
            if (!subtitleEmpty) {
                // The subtitle is shown in lower case, and a missing or empty one hides its view.
                subtitleView.setText(subtitle.toLowerCase());
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                subtitleView.setVisibility(View.GONE);
            }

            CraftItemFragment.openCraftItemPageFor(craftItem, null, null, null, statsContainer);

            if (userArea != null) {
                // A missing or non-positive "created" value hides the time; otherwise the relative
                // time is shown in the item's locale.
                long timeStamp = craftItem.optLong("created");
                if (timeStamp > 0) {
                    timeView.setVisibility(View.VISIBLE);
                    String formattedTime = AppTextUtils
                            .getRelativeTimeFor(localeInfo, timeStamp);
                    timeView.setText(formattedTime);
                } else {
                    timeView.setVisibility(View.GONE);
                }

                JSONObject user = craftItem.optJSONObject("author");
                // The avatar is cleared first so an item without an author does not keep the
                // previous item's avatar.
                avatarView.clearAvatar();
                if (user != null) {
                    // Set avatar
                    avatarView.loadUserAtSize(user,
                                    avatarView.getLayoutParams().width,
                                    avatarView.getLayoutParams().height, true)
                            .clearImageListener();

                    String userName = user.optString("name");
                    usernameView.setText(LocalizedStrings.getLocalizedString(localeInfo,
                            R.string.by_user, userName));
                    userArea.setVisibility(View.VISIBLE);
                } else {
                    // With no author, the username is blanked and the whole user area is hidden.
                    usernameView.setText("");
                    userArea.setVisibility(View.GONE);
                }
            }

            // Reactions are bound with the signed-in user's id.
            reactionsView.bindReactions(item, SessionManager.getInstance().getUserId());
        }

        public void animateFavorite() {
            if (reactionsView!=null) {
                reactionsView.animateFavorite();
            }
        }

        /**
         * Rebinds only the reactions, from the JSON the caller passes, without touching the other
         * views.
         */
        public void updateReactions(JSONObject reaction) {
            reactionsView.bindReactions(reaction, SessionManager.getInstance().getUserId());
        }
    }
}
