package com.garralix.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.legacy.widget.Space;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.activities.VideoPlayerActivity;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.CraftLocaleNotFoundException;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.AppStateCache;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.AvatarUtils;
import com.garralix.android.util.BitmapUtils;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.ContextUtils;
import com.garralix.android.util.CountryFlags;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.EventTracker;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.AppFlags;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.TextViewUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.callbacks.FinishCallback;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.BaseRecyclerAdapter.OnItemClickListener;
import com.garralix.android.views.lists.HomeTopStoriesAdapter;
import com.garralix.android.views.lists.RemoteListAdapter;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ReactionsContainerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loading and paging come from RemoteListAdapter; this class fills its hooks (request, JSON
 * flattening, per-item insertion, page completion and failure) and keeps its own running counters
 * so that rows it adds itself stay in step with the positions it records.
 */
public class HomeAdapter extends RemoteListAdapter {
    /**
     * Activity used to open the editor from the create-video card and handed to the offline
     * message card.
     */
    final private Activity hostActivity;
    private Drawable favoriteOffIcon, favoriteOnIcon;
    /**
     * Filled by initDimensions; columnSpacing equals verticalSpacing when there is more than one
     * column and 0 for a single column, and sectionInset is the quarter inset read in
     * setupRecyclerView.
     */
    private int gridSpacing, verticalSpacing, columnSpacing, columnCount, itemInset, sectionInset;
    private String commentsLabel, commentsTitle;
    private View favoriteContainer;
    /**
     * pendingRemove is set when the invite card finishes collapsing during a load, so that
     * onPageLoaded removes the row once the load is done.
     */
    boolean isLargeScreen, pendingRemove;
    /**
     * Only one decoration and layout manager pair is built per setupRecyclerView call: the
     * staggered pair for the tablet layout, the grid pair otherwise.
     */
    private GridItemDecoration gridDecoration;
    private StaggeredGridDecoration staggeredDecoration;
    private SmoothScrollGridLayoutManager gridLayoutManager;
    private StaggeredGridLayoutManager staggeredLayoutManager;
    /**
     * Screen width read at construction and read again in detachLoadMoreListener.
     */
    private int screenWidth;
    /**
     * -1 means "not yet measured"; the first grid card holder computes both from the parent's
     * width, and detachLoadMoreListener sets them back to -1 so they are measured again.
     */
    private int cachedItemWidth = -1;
    private int cachedItemHeight = -1;
    /**
     * Counts rows added to the current section in sectioned mode; it is reset to 0 on a new
     * header, and a value of 1 triggers the create-video placeholder after the section's first
     * item.
     */
    int sectionIndex;
    /**
     * Adapter position to index within its section; the grid decoration takes the column from this
     * value instead of the raw position, so headers and placeholders do not shift columns.
     */
    private Map<Integer, Integer> itemSubIndex = new HashMap<>();
    /**
     * Adapter position to section type string; GridCardHolder shows a language flag only where
     * this is "others".
     */
    private Map<Integer, String> positionTypes = new HashMap<>();
    /**
     * When both are true the adapter is in plain-list mode: onItemInserted appends without
     * headers, toJsonList passes items straight through, and getStatus and getTitle report the
     * list form.
     */
    private boolean singleSectionMode, hasLoaded = false;
    /**
     * itemCount is the position where the next row added by onItemInserted or addFooter lands,
     * headerCount counts headers added, and sectionItemIndex is the next index within the current
     * section.
     */
    int headerCount, sectionItemIndex, itemCount;
    /**
     * Set from the constructor and setLoading, and cleared at the end of onPageLoaded.
     */
    private boolean loading2;
    boolean offlineMode;
    /**
     * Every footer added by addFooter, in the order added since the last reset; onPageLoaded pairs
     * them with sections by index to fill in nextUrl.
     */
    private JSONArray footerPlaceholders = new JSONArray();
    private CardActionListener favoriteListener;
    private ReactionListener reactionListener;
    /**
     * Together with storiesEnabled, decides how many leading rows the grid decoration and the
     * spacer treat as sitting above the first section.
     */
    private boolean firstPage;
    /**
     * Height of the card's image container; the cover image inside it is sized taller, and half
     * the difference is the parallax travel.
     */
    int gridImageHeight;
    /**
     * The most recently created stories-row holder; page loads and setSectionsModel push stories
     * and listeners into it.
     */
    NestedSectionHolder topStoriesHolder;
    /**
     * Ids already inserted; onItemInserted skips any item whose id is present, and items without
     * an id all read as -1, so only the first of them gets in.
     */
    HashSet<Long> loadedIds = new HashSet<>();
    /**
     * Static, so it outlives any one adapter: replaced with the full row list after each page when
     * caching is on, and put back by onFailure into an empty list.
     */
    public static final ArrayList<JSONObject> cachedItems = new ArrayList<>();
    AppStateCache cacheManager;
    /**
     * Records a refresh asked for while a load was in flight; onPageLoaded replays it by calling
     * refresh.
     */
    boolean pendingRefresh;
    /**
     * 0 means not read yet; getInsetQuarter fills it on first use.
     */
    static int insetQuarterCache;
    /**
     * Width over height of a grid card image, about 4:3; a 300 px wide card gets a 225 px row
     * height.
     */
    public static double aspectRatio = 1.3333333730697632;
    /**
     * When caching is enabled a stories row is put in front of the first section and leading
     * offsets grow by one row.
     */
    static final boolean storiesEnabled = !AppFlags.cacheDisabled;
    SectionClickListener sectionClickListener;
    /**
     * Section object of the last item inserted in sectioned mode; a new item's section is compared
     * against it to decide whether a header and a footer are needed.
     */
    JSONObject currentSection;
    private Paint cardPaint;
    /**
     * Stays null until a "followings" header is added, then becomes true; hasFollowings() treats
     * null as false.
     */
    private Boolean hasFollowings;
    /**
     * Read at construction from the session's invite-card setting and cleared when the card is
     * closed or used.
     */
    boolean inviteFriendsVisible;
    private LayoutInflater layoutInflater;

    public void setLoading(boolean loading) {
        this.loading2 = loading;
    }

    public interface CardActionListener {
        void onCommentClick(JSONObject item, int position);

        void onFavoriteClick(JSONObject item, int position, View v, boolean isFavorite);
    }

    public interface ReactionListener {
        void onCardActionClick(JSONObject item, int position);

        void onReactionSelected(JSONObject item, int position, String reaction);
    }

    public interface SectionClickListener {
        void onSectionClick(JSONObject item, SectionFooterHolder holder);
    }

    public void setFavoriteListener(CardActionListener l) {
        favoriteListener = l;
    }

    public void setReactionListener(ReactionListener l) {
        reactionListener = l;
    }

    /**
     * Playable craft items for the stories row, kept with unopened stories first and newer ones
     * ahead of older within each group; experienceIds holds the ids already queued so an item
     * enters only once.
     */
    ArrayList<JSONObject> pendingItems = new ArrayList<>();
    HashSet<Long> experienceIds = new HashSet<>();

    /**
     * getItemOffsets gives every row zero offsets, so on the staggered layout spacing comes from
     * the margins GridCardHolder puts on staggered layout params.
     */
    public class StaggeredGridDecoration extends RecyclerView.ItemDecoration {
        private int spacing, verticalSpacing, offset;
        int halfInset = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
        private Context context;
        private boolean includeEdge, edgeFlag;

        public StaggeredGridDecoration(Context context, int spacing, int verticalSpacing, int mColsCount, boolean fixedSpacing, boolean includeEdge) {
            this.context = context;
            this.spacing = mColsCount;
            this.verticalSpacing = spacing;
            this.offset = 0;
            this.includeEdge = false;
            this.edgeFlag = false;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    /**
     * Spaces grid cells by their column within their section, taken from itemSubIndex, and leaves
     * full-width rows without offsets.
     */
    public class GridItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing, bottomSpacing, columnCount;
        int halfInset = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
        private boolean includeEdges, includeEdge;

        public GridItemDecoration(Context context, int spacing, int bottomSpacing, int mColsCount, boolean includeEdges, boolean includeEdge) {
            this.columnCount = mColsCount;
            this.spacing = spacing;
            this.bottomSpacing = bottomSpacing;
            this.includeEdges = includeEdges;
            this.includeEdge = includeEdge;
            // The white paint is created once, by whichever decoration is built first, and shared
            // through the adapter field.
            if (cardPaint == null) {
                cardPaint = new Paint(Paint.DITHER_FLAG);
                cardPaint.setColor(Color.WHITE);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            int position = parent.getChildAdapterPosition(view);
            // -1 is RecyclerView.NO_POSITION, returned for views that are not bound to an adapter
            // row, such as ones being removed.
            if (position == -1) {
                outRect.set(0, 0, 0, 0);
                return;
            }

            // The invite card spans the full width and takes no gutters.
            if (getItemViewType(position) == InviteFriendsHolder.VIEW_TYPE) {
                outRect.set(0, 0, 0, 0);
                return;
            }
            if (getItemViewType(position) == NewsletterHolder.VIEW_TYPE || getItemViewType(position) == NestedSectionHolder.VIEW_TYPE) {
                outRect.set(0, 0, 0, 0);
                return;
            }
            // Number of rows in front of the first section: 2 when both firstPage and
            // storiesEnabled hold, 1 when exactly one does, 0 otherwise.
            int startOffset;
            if (firstPage && storiesEnabled) {
                startOffset = 2;
            } else if (firstPage || storiesEnabled) {
                startOffset = 1;
            } else {
                startOffset = 0;
            }

            int type = getItemViewType(position);
            if (type == SectionHeaderHolder.VIEW_TYPE || type == SectionSpacerHolder.VIEW_TYPE || type == SectionFooterHolder.VIEW_TYPE) {
                // Header, spacer and footer rows get side insets equal to the spacing; only a
                // spacer sitting exactly at startOffset also gets that spacing on top.
                outRect.set(spacing, position == startOffset ? (type == SectionSpacerHolder.VIEW_TYPE ? spacing : 0) : 0, spacing, 0);
                return;
            }


            // column is taken from the item's index within its section when known
            Integer ssSubIndex = itemSubIndex.get(position);
            int adjusted;
            // Falls back to the adapter position when no section index was recorded for this row.
            if (ssSubIndex == null || ssSubIndex <= -1) {
                adjusted = position;
            } else
                adjusted = ssSubIndex;

            // With 2 columns, a card that is item 3 of its section lands in column 1, whatever its
            // adapter position.
            int col = (adjusted) % HomeAdapter.this.columnCount;

            // setupRecyclerView builds this decoration with includeEdges true, so this is the
            // branch in use there; includeEdge comes from DeviceUtils.isTablet.
            if (includeEdges) {

                if (includeEdge) {
                    if (col == 0) {
                        outRect.left = spacing;
                    } else if (col == HomeAdapter.this.columnCount - 1) {
                        outRect.right = spacing;
                    }
                }

                // Inner gutters divide the spacing by the column count when it is 1 or 2 and by 2
                // for more columns; with spacing 16 and 2 columns, column 0 gets right 8 and
                // column 1 gets left 8.
                if (col >= 1) {
                    outRect.left = spacing / (HomeAdapter.this.columnCount <= 2 ? HomeAdapter.this.columnCount : 2);
                }

                if (col < HomeAdapter.this.columnCount - 1) {
                    outRect.right = spacing / (HomeAdapter.this.columnCount <= 2 ? HomeAdapter.this.columnCount : 2);
                }

                // Only cards in the first row of their section get a small top inset, a quarter of
                // the inset dimension.
                if (adjusted < HomeAdapter.this.columnCount) {
                    outRect.top = halfInset / 2;
                }

                outRect.bottom = bottomSpacing;
            } else {
                // Splits the spacing so each column loses the same width: with spacing 12 and 3
                // columns, column 0 gets 0/8, column 1 gets 4/4 and column 2 gets 8/0 left/right.
                outRect.left = col * spacing / HomeAdapter.this.columnCount;
                outRect.right = spacing - (col + 1) * spacing / HomeAdapter.this.columnCount;
                if (adjusted >= HomeAdapter.this.columnCount) {
                    outRect.top = bottomSpacing;
                }
            }


            // Cards right under the leading rows lose their top inset: positions below columnCount
            // + 1, or, with followings on a non-tablet device, the position equal to type, which
            // here is GridCardHolder.VIEW_TYPE, 2.
            if (firstPage || storiesEnabled) {
                type = getItemViewType(position);
                if (type == GridCardHolder.VIEW_TYPE) {
                    if (position - 1 < HomeAdapter.this.columnCount ||
                            (hasFollowings() && !isTablet && position == type)
                    ) {
                        outRect.top = 0;
                    }
                }
            }
        }
    }

    /**
     * Reads dimensions and icons, builds the layout manager and decoration, then adds the scroll
     * listener that drives tracking and parallax.
     */
    public HomeAdapter(Activity activity, RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout,
                       boolean offlineMode,
                       boolean isLoading) {
        super(recyclerView, swipeRefreshLayout, false, true);

        screenWidth = ScreenUtils.getScreenWidth(recyclerView.getContext());
        hostActivity = activity;
        loading2 = isLoading;
        favoriteOffIcon = androidx.core.content.ContextCompat.getDrawable(getContext2(), R.drawable.ic_favorite_off);
        favoriteOnIcon = androidx.core.content.ContextCompat.getDrawable(getContext2(), R.drawable.ic_favorite_on);
        this.offlineMode = offlineMode;
        cacheManager = AppStateCache.indexFile();
        gridImageHeight = ResourceUtils.getDimensionPixelSize(R.dimen.home_grid_image_view_height);

        inviteFriendsVisible = SessionManager.getInstance().shouldShowInviteFriendsHomeCard();

        layoutInflater = (LayoutInflater) recyclerView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Creates the layout managers that the scroll listener below reads, so it has to run
        // before the listener is added.
        setupRecyclerView();

        // True only when the SDK level is above 19 and the device is not a tablet; it switches the
        // parallax on.
        final boolean tabletGraphics = Build.VERSION.SDK_INT <= 19 || isTablet ? false : true;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // maxOffset is the parallax limit, measured once from the first card seen; lastFirst
            // and lastLast hold the previous visible range so tracking fires only when the range
            // changes.
            int maxOffset = -1, lastFirst = -1, lastLast = -1;


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int first, last;

                // The staggered manager reports one position per span; the first span's entry
                // stands for the range.
                if (isTablet) {
                    int[] firstItems = staggeredLayoutManager.findFirstVisibleItemPositions((int[]) null);
                    int[] lastItems = staggeredLayoutManager.findLastVisibleItemPositions((int[]) null);

                    first = 0;
                    last = 0;
                    if (firstItems != null && firstItems.length > 0) {
                        first = firstItems[0];
                    }
                    if (lastItems != null && lastItems.length > 0) {
                        last = lastItems[0];
                    }
                } else {
                    first = gridLayoutManager.findFirstVisibleItemPosition();
                    last = gridLayoutManager.findLastVisibleItemPosition();
                }

                for (int i = first; i <= last; i++) {
                    RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
                    if (viewHolder instanceof GridCardHolder) {
                        GridCardHolder holder = (GridCardHolder) viewHolder;
                        // track recommended items only when the visible range changed
                        if (lastLast != (last) || first != lastFirst) {
                            if (holder.item != null) {
                                if ("followings".equals(holder.item.optString("_homeSection"))) {
                                    EventTracker.trackPreviewRecommended(holder.item);
                                }
                            }
                        }
                        // parallax effect on the cover image
                        if (tabletGraphics && !holder.isAnimating) {
                            CustomImageView iv = holder.coverImage;
                            float ty = iv.getTranslationY();

                            // Example: a 225 px image in a 180 px container gives (225 - 180) / 2
                            // = 22 px of travel each way.
                            if (maxOffset == -1) {
                                maxOffset = (holder.imageHeight - gridImageHeight) / 2;
                            }

                            // The image moves a tenth of the scroll distance against it: scrolling
                            // down 50 px shifts it up 5 px.
                            float target = ty - dy * .1f;

                            // Clamped to plus or minus maxOffset so the image never slides far
                            // enough to leave a gap at the container edge.
                            if (Math.abs(target) > maxOffset) {
                                iv.setTranslationY(target < 0 ? -maxOffset : maxOffset);
                            } else {
                                iv.setTranslationY(target);
                            }
                        }
                    }
                }

                // Stored after the loop so every card in this pass was compared with the previous
                // range.
                lastLast = last;
                lastFirst = first;

            }
        });
    }

    /**
     * Clears all row state and starts loading from the first page; while a load is in flight it
     * only records the request, and onPageLoaded replays it through refresh, which passes true.
     */
    public void reset(boolean showProgress) {
        boolean scrollTop = loadInFlight;
        if (scrollTop) {
            // A later call with false overwrites an earlier true, so a deferred reset happens only
            // if the last call during the load asked for progress.
            pendingRefresh = showProgress;
            return;
        }
        hasFollowings = null;
        // scrollTop is always false past the early return, so firstPage, singleSectionMode,
        // hasLoaded and the swipe indicator are all set to false here.
        firstPage = scrollTop;
        if (loadedIds == null) {
            loadedIds = new HashSet<>();
        }
        loadedIds.clear();
        // Items are cleared and the view told before the counters reset, so no holder binds
        // against a position the new load will reuse.
        getItems().clear();
        notifyDataSetChanged();
        setHasMore(true);
        if (positionTypes == null) {
            positionTypes = new HashMap<>();
        }
        if (itemSubIndex == null) {
            itemSubIndex = new HashMap<>();
        }
        // New collections rather than clear(), so any list already handed to the stories adapter
        // is left as it was.
        pendingItems = new ArrayList<>();
        experienceIds = new HashSet<>();
        positionTypes.clear();
        itemSubIndex.clear();
        footerPlaceholders = new JSONArray();
        singleSectionMode = scrollTop;
        hasLoaded = scrollTop;
        currentSection = null;
        headerCount = sectionItemIndex = itemCount = sectionIndex = 0;
        // Calls the base refresh directly, since this class's refresh calls reset and would loop.
        super.refresh();
        if (getSwipeRefresh() != null) {
            getSwipeRefresh().setRefreshing(scrollTop);
        }
    }

    @Override
    public void refresh() {
        // Always resets with the progress indicator shown.
        reset(true);
    }

    @Override
    protected void setupRecyclerView() {
        // The comments label and title are both read from the same string resource.
        sectionInset = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_quarter);
        commentsLabel = LocalizedStrings.getString(R.string.comments);
        commentsTitle = LocalizedStrings.getString(R.string.comments);
        initDimensions();

        boolean mWithHeaderDecorations = isTabletLayout();

        // createLayoutManager and createDecoration hand back these fields, so they are built here,
        // before the base setup.
        if (mWithHeaderDecorations) {

            staggeredDecoration = new StaggeredGridDecoration(getContext2(), columnSpacing, verticalSpacing, columnCount, false, mWithHeaderDecorations);
            staggeredLayoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
            staggeredLayoutManager.setItemPrefetchEnabled(true);
            // 2 is StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS, which lets
            // the manager move items between spans to close gaps.
            staggeredLayoutManager.setGapStrategy(2);
        } else {
            // Grid spacing uses columnSpacing for the gutter, verticalSpacing for the bottom, and
            // draws edge gutters only on tablets.
            gridDecoration = new GridItemDecoration(getContext2(), columnSpacing, verticalSpacing, columnCount, true, DeviceUtils.isTablet(getContext2()));
            gridLayoutManager = new SmoothScrollGridLayoutManager(getContext2(), columnCount);
            gridLayoutManager.setItemPrefetchEnabled(true);
            gridLayoutManager.setInitialPrefetchItemCount(5);
        }

        super.setupRecyclerView();

        // Row changes are treated as not changing the RecyclerView's own size.
        getRecyclerView().setHasFixedSize(true);
    }

    /**
     * Reads the column count and spacings from resources; called from setupRecyclerView and again
     * from detachLoadMoreListener so new resource values take effect.
     */
    private void initDimensions() {
        columnCount = ResourceUtils.getInteger(R.integer.home_columns);
        isLargeScreen = AndroidVersions.canUseMarshmallowFeatures(getContext2());
        gridSpacing = ResourceUtils.getDimensionPixelOffset(R.dimen.home_grid_spacing);
        verticalSpacing = ResourceUtils.getDimensionPixelOffset(R.dimen.home_grid_spacing_vertical);
        columnSpacing = columnCount > 1 ? verticalSpacing : 0;
        itemInset = ResourceUtils.getDimensionPixelOffset(R.dimen.craft_item_grid_item_inset);
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        // Chooses by isTablet, while setupRecyclerView chooses which pair to build by
        // isTabletLayout().
        return isTablet ? staggeredLayoutManager : gridLayoutManager;
    }

    @Override
    protected void setupDecoration() {
        super.setupDecoration();
    }

    @Override
    public RecyclerView.ItemDecoration createDecoration() {
        return isTablet ? staggeredDecoration : gridDecoration;
    }

    @Override
    public boolean isPagingEnabled() {
        return false;
    }

    @Override
    public boolean hasHeader() {
        return false;
    }

    @Override
    public ApiCall createRequest() {
        // Uncached request for the sectioned home pages; the tag marks it as a long request.
        ApiCall call = Api.getUncached("/api/home/sections/pages.json");
        call.getRequest().setTag("longRequest");
        return call;
    }

    /**
     * Maps each row's "type" to a holder type; rows with any other type, including content items,
     * get the base class's type.
     */
    @Override
    public int getItemViewType(int position) {
        if (getItems() != null && position < getItems().size()) {
            JSONObject obj = getItems().get(position);

            String type = obj.optString("type");
            if ("header".equals(type)) {
                String title = obj.optString("title");
                // A header with no title becomes a bare spacer row instead of a header.
                if (TextUtils.isEmpty(title)) {
                    return SectionSpacerHolder.VIEW_TYPE;
                }
                return SectionHeaderHolder.VIEW_TYPE;
            } else if ("footer".equals(type)) {
                return SectionFooterHolder.VIEW_TYPE;
            } else if ("list_header".equals(type)) {
                return InviteFriendsHolder.VIEW_TYPE;
            } else if ("placeholder".equals(type)) {
                return CreateVideoHolder.VIEW_TYPE;
            } else if ("stories".equals(type)) {
                return NestedSectionHolder.VIEW_TYPE;
            } else if ("footer_placeholder".equals(type)) {
                return EmptyHolder.VIEW_TYPE;
            } else if ("list_card".equals(type)) {
                return OfflineMessageHolder.VIEW_TYPE;
            } else if ("checkbox_row".equals(type)) {
                return NewsletterHolder.VIEW_TYPE;
            }
        }
        return super.getItemViewType(position);
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, final int viewType) {
        if (viewType == CreateVideoHolder.VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_new_craft_grid_v2, parent, false);
            return new CreateVideoHolder(view);
        } else if (viewType == GridCardHolder.VIEW_TYPE) {
            // Measured only once, from the first card holder's parent; the -1 pair is what makes
            // this run again after detachLoadMoreListener.
            if (cachedItemWidth == -1 && cachedItemHeight == cachedItemWidth) {
                // viewType is 2 here, so two insets are taken; with a 1080 px parent, 16 px
                // spacing, 2 columns and 8 px inset, (1080 - 32 - 16) / 2 = 516 px wide and 387 px
                // tall.
                cachedItemWidth = (parent.getWidth() - (columnSpacing * (columnCount)) - (itemInset * viewType)) / columnCount;
                double val = cachedItemWidth / aspectRatio;
                cachedItemHeight = Math.round((float) val);// row height from the item width and the aspect ratio
            }

            View view = layoutInflater.inflate(R.layout.list_item_craft_item_grid, parent, false);
            return new GridCardHolder(view, cachedItemWidth, cachedItemHeight, columnCount);
        } else if (viewType == SectionHeaderHolder.VIEW_TYPE) {
            return SectionHeaderHolder.create(parent);
        } else if (viewType == NestedSectionHolder.VIEW_TYPE) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_top_stories_row, parent, false);

            // Each new stories holder replaces the stored one, so updates go to the latest.
            topStoriesHolder = new NestedSectionHolder(view);

            return topStoriesHolder;
        } else if (viewType == SectionSpacerHolder.VIEW_TYPE) {

            // A plain View with no layout; SectionSpacerHolder gives it its height.
            View view =
                    new View(parent.getContext());
            return new SectionSpacerHolder(view);
        } else if (viewType == SectionFooterHolder.VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_section_footer, parent, false);

            return new SectionFooterHolder(view);
        } else if (viewType == EmptyHolder.VIEW_TYPE) {
            View view =
                    new View(parent.getContext());
            return new EmptyHolder(view);
        } else if (viewType == InviteFriendsHolder.VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_invite_friends, parent, false);
            return new InviteFriendsHolder(view);
        } else if (viewType == OfflineMessageHolder.VIEW_TYPE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_card_offline_message, parent, false);
            return new OfflineMessageHolder(hostActivity, v);
        } else if (viewType == NewsletterHolder.VIEW_TYPE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_header_checkbox, parent, false);
            return new NewsletterHolder(v);
        }

        // Unrecognised types get no holder.
        return null;
    }

    private boolean isOthersPosition(int position) {
        String value = positionTypes.get(position);
        return "others".equals(value);
    }

    private boolean hasFollowings() {
        return Boolean.TRUE.equals(hasFollowings);
    }

    /**
     * Title row for a section, spanning all columns, with an optional country flag for language
     * sections.
     */
    public static class SectionHeaderHolder extends BaseItemViewHolder {
        public static final int VIEW_TYPE = 6;
        private TextView titleText;
        private ImageView flagView;
        private Space topSpace;

        public static SectionHeaderHolder create(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_section_header, parent, false);
            return new SectionHeaderHolder(view);
        }

        public SectionHeaderHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.text_view_title);
            flagView = (ImageView) view.findViewById(R.id.image_view_flag);
            topSpace = (Space) view.findViewById(R.id.top_space);
            ViewUtils.setStaggeredFullSpan(view);
        }

        @Override
        public void bind(JSONObject item, final int position, OnItemClickListener listener) {
            // With stories on, a header at position 1 sits right under the stories row and drops
            // its top space.
            int topspacePosition = storiesEnabled ? 1 : 0;

            if (topspacePosition != 0 && position == topspacePosition) {
                topSpace.setVisibility(View.GONE);
            } else {
                topSpace.setVisibility(View.VISIBLE);
            }
            String sectionType = item.optString("sectionType");
            String title = item.optString("title");
            // An empty title hides the whole row.
            if (TextUtils.isEmpty(title)) {
                itemView.setVisibility(View.GONE);
                return;
            }

            titleText.setText(title);

            boolean isLanguage = "language".equals(sectionType);

            if (isLanguage) {
                String languageTag = item.optString("languageTag");

                // The flag comes from the region part of the tag: "pt-BR" gives "BR"; a tag
                // without a region hides the flag.
                if (!TextUtils.isEmpty(languageTag) && languageTag.split("-").length > 1) {
                    String[] tags = languageTag.split("-");
                    int flagResId = CountryFlags.getFlagResource(tags[1]);

                    flagView.setImageResource(flagResId);
                    flagView.setVisibility(View.VISIBLE);
                } else {
                    flagView.setVisibility(View.GONE);
                }
            } else {
                flagView.setVisibility(View.GONE);
            }


            itemView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Spacer between sections, whose height is set by setSpacing instead of by a layout.
     */
    public class SectionSpacerHolder extends SectionHeaderHolder {
        public static final int VIEW_TYPE = 21;

        public SectionSpacerHolder(View view) {
            super(view);

            setSpacing(sectionInset);
        }

        void setSpacing(int spacing) {
            boolean largeSpacing = isTabletLayout();
            if (largeSpacing) {
                // -1 is MATCH_PARENT; on the tablet layout the spacer is twice the spacing tall
                // and spans all columns.
                StaggeredGridLayoutManager.LayoutParams lp = new StaggeredGridLayoutManager.LayoutParams(-1, spacing * 2);
                lp.setFullSpan(largeSpacing);

                itemView.setLayoutParams(lp);
            } else {
                itemView.setLayoutParams(new ViewGroup.LayoutParams(-1, spacing));
            }
        }

        @Override
        public void bind(JSONObject item, int position, OnItemClickListener listener) {
            // Spacing is 0 on the first page, with stories, or with followings on a phone layout;
            // sectionInset with followings on the tablet layout.
            if (firstPage || storiesEnabled || (hasFollowings() && !isTabletLayout())) {
                setSpacing(0);
            } else if (hasFollowings() && isTabletLayout()) {
                setSpacing(sectionInset);
            } else {
                // firstPage is false by this branch, since the first test catches it, so this sets
                // 0.
                setSpacing(firstPage ? sectionInset : 0);
            }
        }
    }

    /**
     * Card that invites the user to make a new video in the section's language.
     */
    public class CreateVideoHolder extends BaseItemViewHolder {
        public static final int VIEW_TYPE = 7;
        private TextView titleText;
        CustomImageView avatarView;
        private TextView usernameText;
        private TextView timeText;
        private Button getStartedButton;
        String languageTag;
        private View cardView;
        View.OnClickListener clickListener;

        public CreateVideoHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.title_text_view);
            avatarView = (CustomImageView) view.findViewById(R.id.user_avatar);
            avatarView.removeTouchFeedback();
            usernameText = (TextView) view.findViewById(R.id.username);
            timeText = (TextView) view.findViewById(R.id.time);
            getStartedButton = (Button) view.findViewById(R.id.user_area_btn_get_started);
            cardView = view.findViewById(R.id.card_view);

            // One listener serves the card and the button; it reads languageTag when clicked, so
            // it uses the tag of the row bound last.
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject obj = CraftItemUtils2.createDraft("home");
                        obj.putOpt("languageTag", languageTag);
                        obj.putOpt("_forceOpenEditor", true);
                        // Opens the editor with a fresh draft tagged with the section's language
                        // and set to open the editor right away.
                        IntentLauncher.openEditor(hostActivity, obj, true, -1L);
                    } catch (JSONException e) {
                        ErrorLogger.log(e);
                    }
                }
            };
        }

        @Override
        public void bind(JSONObject item, int position, OnItemClickListener listener) {
            // All texts on this card use the section's locale rather than the app's.
            languageTag = item.optString("languageTag");
            LocaleInfo localeInfo = LocaleInfo.forLanguageTag(languageTag);
            AvatarUtils.loadCurrentUserAvatar(avatarView);
            String timeVal = LocalizedStrings.getLocalizedString(localeInfo, R.string.today);
            if (SessionManager.getInstance().isLoggedIn()) {
                JSONObject user = SessionManager.getInstance().getUser();
                usernameText.setText(user.optString("name"));
            } else {
                // Logged-out users see the fixed "You" label.
                usernameText.setText("You");
            }
            timeText.setText(timeVal);
            getStartedButton.setText(LocalizedStrings.getLocalizedString(localeInfo, R.string.get_started));

            titleText.setText(LocalizedStrings.getLocalizedString(localeInfo, R.string.create_new_craft_video,
                    LocalizedStrings.getString(R.string.vertical_name))
            );

            cardView.setOnClickListener(clickListener);
            getStartedButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Content card: cover image with parallax and expand animations, title, author, time, stats
     * and reactions, with clicks sent to the adapter's listeners.
     */
    public class GridCardHolder extends BaseItemViewHolder {
        public static final int VIEW_TYPE = 2;
        /**
         * item is the row as bound; currentItem is what resolveCraftItem returns for it and is
         * what clicks report.
         */
        public JSONObject item;
        private CustomImageView coverImage;
        private UserAvatarImageView avatarView;
        private ReactionsContainerView reactionsContainer;
        private RelativeLayout contentLayout;
        private View actionsContainer,
                statsContainer,
                titleContainer,
                reactionsScrollView,
                separatorView;
        private ImageView flagView;
        private TextView timeView, usernameView, subtitleView;
        private AppCompatTextView titleText;
        private View userArea;
        JSONObject currentItem;
        int currentPosition;
        ViewStub snackBarStub;
        CardView cardView;
        AnimatorSet animatorSet;
        int statsHeight = 0, actionsHeight = 0;
        /**
         * Read by the scroll listener to skip parallax while an animation owns the image.
         */
        public boolean isAnimating = false;
        private boolean hasImageLoaded = false;
        Rect hitRect = new Rect();
        private int animationDuration = 300;
        boolean isFavorite, isPlayable = true, isBound = false;
        View playIcon;
        View imageContainer;
        private int expandedHeight = -1, imageHeight = -1;


        public GridCardHolder(View v, int width, int heightPx, int columnCount) {
            super(v);

            // Only staggered layout params get the quarter-inset margins; grid rows are spaced by
            // the decoration.
            if (v != null && v.getLayoutParams() != null && StaggeredGridLayoutManager.LayoutParams.class.isInstance(v.getLayoutParams())) {
                int quarterInset = HomeAdapter.getInsetQuarter();
                ((StaggeredGridLayoutManager.LayoutParams) v.getLayoutParams()).setMargins(quarterInset, quarterInset, quarterInset, quarterInset);
            }

            snackBarStub = (ViewStub) v.findViewById(R.id.favorite_snack_bar_stub);
            statsHeight = ResourceUtils.getDimensionPixelSize(R.dimen.home_grid_card_stats_container_height);
            actionsHeight = ResourceUtils.getDimensionPixelSize(R.dimen.home_grid_card_actions_container_height);

            cardView = (CardView) v.findViewById(R.id.card_view);

            // With more than one column the card gets a 2 dp elevation and corner radius and hides
            // its divider.
            if (columnCount > 1) {
                final float radius = ScreenUtils.dpToPx(v.getContext(), 2);
                cardView.setCardElevation(radius);
                cardView.setRadius(radius);
                v.findViewById(R.id.fullcard_divider).setVisibility(View.INVISIBLE);
            }


            imageHeight = Math.round(width / 1.3333334f);// image height from the item width at a 4:3 ratio
            // The container starts at the fixed grid image height while the image inside keeps its
            // 4:3 height; the difference is the room used by the parallax.
            expandedHeight = gridImageHeight;

            imageContainer = v.findViewById(R.id.image_view_container);
            imageContainer.getLayoutParams().width = width;
            imageContainer.getLayoutParams().height = expandedHeight;

            coverImage = (CustomImageView) v.findViewById(R.id.image_view);
            coverImage.removeTouchFeedback();
            coverImage.setVideoAutoPlayable(false);
            coverImage.getLayoutParams().width = width;
            coverImage.getLayoutParams().height = imageHeight;

            playIcon = v.findViewById(R.id.cover_photo_icon_play);

            final View favoriteContainer = v.findViewById(R.id.btn_favorite_container);
            // Passed to CollectionCache.toggleFavorite and reports the current item and its
            // favorite state to favoriteListener when called.
            final View.OnClickListener favoriteClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (favoriteListener != null) {
                        favoriteListener.onFavoriteClick(currentItem, currentPosition, favoriteContainer, isFavorite);
                    }
                }
            };
            favoriteContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    try {
                        BaseActivity activity = ContextUtils.getBaseActivity(v.getContext());

                        // The toggle runs only through runWhenLoggedIn on the host activity. Any
                        // exception is logged rather than thrown out of the click handler.
                        if (activity != null) {
                            activity.runWhenLoggedIn(new Runnable() {
                                @Override
                                public void run() {
                                    // Toggles with the raw bound row, not the resolved item, and
                                    // updates the icon when the toggle finishes; the favorite
                                    // animation runs only when the result is true.
                                    CollectionCache.toggleFavorite("home",
                                            item,
                                            view,
                                            snackBarStub,
                                            animatorSet,
                                            favoriteClickListener, new FinishCallback<Boolean>() {
                                                @Override
                                                public void onFinish(Boolean isFav) {
                                                    reactionsContainer.setFavoriteIconState(isFav);

                                                    if (isFav != null && isFav)
                                                        refreshReactions();
                                                }
                                            });
                                }
                            });
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            });

            titleText = (AppCompatTextView) v.findViewById(R.id.title_text_view);
            subtitleView = (TextView) v.findViewById(R.id.text_view_subtitle);

            // The base class's item click listener gets the resolved item first; opening a
            // "followings" card is then tracked by its rootId.
            final View.OnClickListener cardClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(currentItem, currentPosition, GridCardHolder.this);
                    }

                    if (currentItem != null) {
                        String homeSection = currentItem.optString("_homeSection");
                        long rootId = currentItem.optLong("rootId");
                        boolean isFollowings = "followings".equals(homeSection);

                        if (isFollowings) {
                            EventTracker.trackEvent("viewRecommended", "rootId", rootId);
                        }
                    }
                }
            };


            cardView.setOnClickListener(cardClickListener);


            timeView = (TextView) v.findViewById(R.id.time);
            titleContainer = v.findViewById(R.id.title_container);
            userArea = v.findViewById(R.id.user_area);
            // The user area may be absent from the layout, so author, avatar and time are set only
            // when it exists.
            if (userArea != null) {
                usernameView = (TextView) userArea.findViewById(R.id.username);
                avatarView = (UserAvatarImageView) userArea.findViewById(R.id.user_avatar);
                avatarView.removeTouchFeedback();
            }
            statsContainer = v.findViewById(R.id.stats_container);

            actionsContainer = v.findViewById(R.id.actions_container);

            contentLayout = (RelativeLayout) v.findViewById(R.id.content_layout);


            flagView = (ImageView) v.findViewById(R.id.image_view_flag);


            reactionsContainer = (ReactionsContainerView) v.findViewById(R.id.reactions_container);
            // The reactions bar shows a like placeholder when there are no reactions.
            reactionsContainer.setShowLikePlaceholder(true);
            reactionsScrollView = v.findViewById(R.id.reactions_container_scroll_view);
            reactionsContainer.setReactionsContainerViewListener(new ReactionsContainerView.ReactionsContainerViewListener() {
                @Override
                public void onShareClicked(View view) {
                    if (favoriteListener != null) {
                        favoriteListener.onCommentClick(currentItem, currentPosition);
                    }
                }

                @Override
                public void onFavoriteClicked(View view) {
                    if (favoriteListener != null) {
                        AppCompatImageView imageView = reactionsContainer.getBtnFavoriteIconImageView();
                        favoriteListener.onFavoriteClick(currentItem, currentPosition, imageView, isFavorite);
                    }
                }

                @Override
                public void onAddReactionClicked(View view) {
                    if (reactionListener != null) {

                        reactionListener.onCardActionClick(currentItem, currentPosition);
                    }
                }

                @Override
                public void onReactionSelected(View view, String emoji) {
                    if (reactionListener != null) {
                        reactionListener.onReactionSelected(currentItem, currentPosition, emoji);
                    }
                }
            });

            separatorView = v.findViewById(R.id.separator);

            playIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.trackEventAsync("Experience Play", "From", "Home");
                    // Clears the shared image view before starting the player with the raw row.
                    VideoPlayerActivity.sharedImageView = null;
                    VideoPlayerActivity.start(getContext2(), item, null);
                }
            });
        }

        @Override
        public void bind(final JSONObject item, final int position, OnItemClickListener listener) {
            this.isBound = true;
            this.item = item;

            // Drops any image request from the row this holder showed before.
            coverImage.clearRequest();


            if (animatorSet != null && animatorSet.isRunning()) {
                animatorSet.cancel();
            }

            // The stub's tag holds the snack bar view once it has been inflated; it is hidden and
            // pushed down by its own height so it can slide in again.
            if (snackBarStub.getTag() != null) {
                View snackBarView = (View) snackBarStub.getTag();
                snackBarView.setVisibility(View.GONE);
                snackBarView.setTranslationY(snackBarView.getLayoutParams().height);
            }

            long rootId = item.optLong("rootId", 0);
            // Favorite state is looked up by rootId, which reads 0 when missing.
            isFavorite = CollectionCache.isCollectionId(rootId);

            // Everything shown comes from the resolved item; favorite state, reactions and the
            // play button use the raw row.
            final JSONObject craftItem = resolveCraftItem(item);
            currentItem = craftItem;
            currentPosition = position;

            isPlayable = CraftItemUtils2.isExperienceEnabled(craftItem);

            if (isPlayable) {
                playIcon.setVisibility(View.VISIBLE);
            } else {
                playIcon.setVisibility(View.GONE);
            }

            String languageTag = craftItem.optString("languageTag");
            final LocaleInfo localeInfo = LocaleInfo.forLanguageTag(languageTag);

            setLocale(localeInfo);

            if (actionsContainer != null) {
                ViewUtils.applyLayoutDirection(actionsContainer, localeInfo);
            }

            hasImageLoaded = false;
            JSONObject imgJson = craftItem.optJSONObject("coverMedia");


            if (imgJson != null) {


                // The image loads at the layout width and the 4:3 height, not the shorter
                // container height.
                int imgW = coverImage.getLayoutParams().width;
                int imgH = imageHeight;
                coverImage.loadJsonSized(imgJson, imgW, imgH)
                        .loadWithCallback(new CustomImageView.LoadCallback() {
                            @Override
                            public void onLoaded() {
                                hasImageLoaded = true;
                            }

                            @Override
                            public void onFailed() {

                            }
                        });


            } else {
                coverImage.clearMedia();
            }

            if (flagView != null) {
                // Flags show only in the "others" section; other sections keep the slot INVISIBLE
                // so layout does not shift, and an "others" row without a region tag hides it.
                boolean isOthers = isOthersPosition(position);

                if (isOthers) {
                    if (!TextUtils.isEmpty(languageTag) && languageTag.split("-").length > 1) {
                        String[] tags = languageTag.split("-");
                        int flagResId = CountryFlags.getFlagResource(tags[1]);

                        flagView.setImageResource(flagResId);
                        flagView.setVisibility(View.VISIBLE);
                    } else {
                        flagView.setVisibility(View.GONE);
                    }
                } else {
                    flagView.setVisibility(View.INVISIBLE);
                }
            }

            String title = craftItem.optString("title", null);
            if (TextUtils.isEmpty(title)) {
                // A missing or empty title falls back to the localized "untitled" text.
                title = LocalizedStrings.getLocalizedString(localeInfo, R.string.untitled);
            }

            TextViewUtils.setText(titleText, title);

            String subTitle = craftItem.optString("subtitle", null);
            boolean subtitleHidden = TextUtils.isEmpty(subTitle);
            if (!subtitleHidden) {
                // The subtitle is lowercased using the default locale.
                subtitleView.setText(subTitle.toLowerCase());
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                subtitleView.setVisibility(View.GONE);
            }

            CraftItemFragment.openCraftItemPageFor(craftItem, null, null, null, statsContainer);

            if (userArea != null) {
                long time = craftItem.optLong("created");
                // Zero or a missing "created" value hides the time.
                if (time > 0) {
                    timeView.setVisibility(View.VISIBLE);
                    String timeVal = AppTextUtils.getRelativeTimeFor(localeInfo, time);
                    timeView.setText(timeVal);
                } else {
                    timeView.setVisibility(View.GONE);
                }

                JSONObject author = craftItem.optJSONObject("author");

                // The old avatar is cleared first so a card without an author never shows the
                // previous row's one.
                avatarView.clearAvatar();

                if (author != null) {

                    avatarView.loadUserAtSize(
                            author,
                            avatarView.getLayoutParams().width,
                            avatarView.getLayoutParams().height,
                            true
                    ).clearImageListener();
                    String text = author.optString("name");
                    usernameView.setText(LocalizedStrings.getLocalizedString(localeInfo, R.string.by_user, text));
                    userArea.setVisibility(View.VISIBLE);
                } else {
                    usernameView.setText("");
                    userArea.setVisibility(View.GONE);
                }

            }

            reactionsContainer.bindReactions(item, SessionManager.getInstance().getUserId());

        }

        /**
         * Rebinds only the reactions, for updates that do not need a full bind.
         */
        public void bindReactions(JSONObject obj) {
            reactionsContainer.bindReactions(obj, SessionManager.getInstance().getUserId());
        }

        public CustomImageView getImageView() {
            return coverImage;
        }

        public void refreshReactions() {
            if (reactionsContainer != null) {
                reactionsContainer.animateFavorite();
            }
        }

        /**
         * Builds, but does not start, a height animation from the container's current height back
         * to expandedHeight, played together with the given animator.
         */
        public Animator buildHeightAnimation(Animator child) {
            AnimatorSet animatorSet = new AnimatorSet();

            ValueAnimator valueAnimator = ValueAnimator.ofInt(imageContainer.getHeight(), expandedHeight);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    imageContainer.getLayoutParams().height = val;
                    imageContainer.requestLayout();
                }
            });
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());


            if (child != null) {
                animatorSet.playTogether(child, valueAnimator);
            }

            return animatorSet;
        }

        /**
         * Grows the container to the full image height and slides the image back to 0 over 300 ms;
         * isAnimating is cleared and the listener told on both end and cancel.
         */
        public void animateIn(Animator transYAnimator, final Animator.AnimatorListener listener) {
            // Uses the current container height when no collapsed height is recorded.
            if (expandedHeight == -1) {
                expandedHeight = imageContainer.getHeight();
            }
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator transY = ObjectAnimator.ofFloat(coverImage, "translationY", coverImage.getTranslationY(), 0);
            transY.setDuration(animationDuration);

            ValueAnimator valueAnimator = ValueAnimator.ofInt(imageContainer.getHeight(), imageHeight);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    imageContainer.getLayoutParams().height = val;
                    imageContainer.requestLayout();
                }
            });
            valueAnimator.setDuration(animationDuration);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    isAnimating = false;
                    if (listener != null) {
                        listener.onAnimationCancel(animation);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    isAnimating = false;
                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                }
            });

            if (transYAnimator != null) {
                // An extra animator from the caller runs in step with the two built here.
                animatorSet.playTogether(transYAnimator, valueAnimator, transY);
            } else {
                animatorSet.playTogether(valueAnimator, transY);
            }

            animatorSet.start();


        }
    }

    /**
     * "See more" footer for a section; the title click sends the row and this holder to
     * sectionClickListener.
     */
    public class SectionFooterHolder extends BaseItemViewHolder {
        public static final int VIEW_TYPE = 11;
        private TextView titleView;
        private View mainLayout;

        public SectionFooterHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.text_view_title);
            mainLayout = view.findViewById(R.id.main_layout);
            ViewUtils.setStaggeredFullSpan(view);
        }

        @Override
        public void bind(final JSONObject item, final int position, OnItemClickListener listener) {
            String nextUrl = item.optString("nextUrl");
            boolean isPlaceholder = TextUtils.isEmpty(nextUrl);
            // Without a nextUrl the footer hides itself.
            if (isPlaceholder) {
                itemView.setVisibility(View.GONE);
            } else {
                itemView.setVisibility(View.VISIBLE);
            }
            titleView.setText(item.optString("title"));
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sectionClickListener != null) {
                        sectionClickListener.onSectionClick(item, SectionFooterHolder.this);
                    }
                }
            });

        }
    }

    /**
     * Zero-content full-width row standing for a footer whose section has no next page yet;
     * onPageLoaded can turn it into a real footer by changing its type.
     */
    public class EmptyHolder extends BaseItemViewHolder {
        public static final int VIEW_TYPE = 990;

        public EmptyHolder(View view) {
            super(view);
            ViewUtils.setStaggeredFullSpan(view);
        }

        @Override
        public void bind(JSONObject item, final int position, OnItemClickListener listener) {

        }
    }


    /**
     * Puts the item at position; returns false, adding nothing, when position lies past the end
     * of the list.
     */
    private boolean insertItem(int position, JSONObject item) {
        // A position equal to the size appends at the end.
        if (position < 0 || position > getItems().size()) {
            return false;
        }
        getItems().add(position, item);
        return true;
    }

    private JSONObject createPlaceholder(String languageTag) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("languageTag", languageTag);
            jsonObject.putOpt("type", "placeholder");
        } catch (JSONException e) {

        }

        return jsonObject;
    }

    /**
     * Footer built with position 0, as used by toJsonList.
     */
    private JSONObject createFooterItem(LocaleInfo localeInfo, String nextUrl, String sectionTitle, String sectionType) {
        return createFooter(localeInfo, nextUrl, sectionTitle, 0, sectionType);
    }

    /**
     * localeInfo must be non-null since its tag is read; position is stored so onPageLoaded can
     * redraw this row after filling in nextUrl.
     */
    private JSONObject createFooter(LocaleInfo localeInfo, String nextUrl, String sectionTitle, int position, String sectionType) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("title", LocalizedStrings.getLocalizedString(localeInfo, R.string.see_more_projects));

            // An empty nextUrl makes an EmptyHolder row instead of a visible footer.
            if (TextUtils.isEmpty(nextUrl))
                jsonObject.putOpt("type", "footer_placeholder");
            else
                jsonObject.putOpt("type", "footer");

            jsonObject.putOpt("nextUrl", nextUrl);

            jsonObject.putOpt("languageTag", localeInfo.getLanguageTag());
            jsonObject.putOpt("sectionTitle", sectionTitle);
            jsonObject.putOpt("position", position);
            jsonObject.putOpt("sectionType", sectionType);
        } catch (JSONException e) {

        }

        return jsonObject;
    }

    private JSONObject createHeader(String text, String sectionType, String languageTag) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("title", text);
            jsonObject.putOpt("type", "header");
            jsonObject.putOpt("sectionType", sectionType);
            // Only language sections keep the tag, which SectionHeaderHolder turns into a flag.
            if ("language".equals(sectionType) && languageTag != null)
                jsonObject.putOpt("languageTag", languageTag);
        } catch (JSONException e) {

        }

        return jsonObject;
    }

    private JSONObject createStoriesItem() {
        JSONObject stories = new JSONObject();
        try {
            stories.putOpt("type", "stories");
            // The stories row uses the default locale's tag.
            stories.putOpt("languageTag", LocaleInfo.getDefault().getLanguageTag());
        } catch (JSONException e) {

        }

        return stories;
    }

    /**
     * Redraws the first row with the same "id"; rows with no id read as 0.
     */
    public void updateItem(JSONObject updatedItem) {
        if (updatedItem == null) {
            return;
        }

        if (getItems() == null || getItems().size() <= 0)
            return;
        final int length = getItems().size();

        long updatedItemId = updatedItem.optLong("id");

        for (int i = 0; i < length; i++) {
            JSONObject item = getItems().get(i);
            long itemId = item.optLong("id");

            if (updatedItemId == itemId) {
                notifyItemChanged(i);
                break;
            }
        }
    }


    /**
     * Measures the screen and columns again, applies the new span count, sets this adapter again
     * so rows are laid out anew, and scrolls back to the first fully visible row.
     */
    @Override
    public void detachLoadMoreListener() {
        screenWidth = ScreenUtils.getScreenWidth(recyclerView.getContext());
        int top = 0;
        try {
            if (isTablet) {
                if (staggeredLayoutManager != null) {
                    int[] firstItems = staggeredLayoutManager.findFirstCompletelyVisibleItemPositions((int[]) null);
                    top = 0;

                    if (firstItems != null) {
                        // For the staggered layout the first span's position stands for the top.
                        top = firstItems[0];
                    }
                }
            } else {
                top = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
            }
            // Sizes go back to -1 so the next card holder measures them again at the new width.
            this.cachedItemHeight = -1;
            this.cachedItemWidth = -1;
            initDimensions();

            if (isTablet) {
                if (staggeredLayoutManager != null) {
                    staggeredLayoutManager.setSpanCount(columnCount);
                }
            } else {
                gridLayoutManager.setSpanCount(columnCount);
                // The grid needs a new span lookup built for the new span count.
                gridLayoutManager.setSpanSizeLookup(createSpanSizeLookup(gridLayoutManager));
            }

            getRecyclerView().setAdapter(this);

            getRecyclerView().scrollToPosition(top);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Row holding the stories adapter, fed from pendingItems.
     */
    public class NestedSectionHolder extends BaseItemViewHolder {
        public static final int VIEW_TYPE = 25;
        final RecyclerView recyclerView;
        final HomeTopStoriesAdapter sectionAdapter;

        public NestedSectionHolder(View view) {
            super(view);
            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            sectionAdapter = new HomeTopStoriesAdapter(recyclerView);
            // sectionsModel may still be null here; bind and setSectionsModel set it again.
            sectionAdapter.setOnItemClickListener(sectionsModel);
            ViewUtils.setStaggeredFullSpan(view);
            showCardsIfNeeded();
        }

        @Override
        public void bind(JSONObject item, final int position, OnItemClickListener listener) {
            // Set again on bind so a model given after creation reaches the stories adapter.
            sectionAdapter.setOnItemClickListener(sectionsModel);
        }

        public void refresh() {
            if (sectionAdapter != null) {
                sectionAdapter.refresh();
            }
        }

        public void updateCards() {
            if (sectionAdapter != null && recyclerView != null) {
                showCardsIfNeeded();
            }
        }

        private void showCardsIfNeeded() {
            // Pending stories are pushed only when no refresh runs and the stories adapter holds
            // at most one item; with two or more, onPageLoaded adds just the new ones.
            if (!HomeAdapter.this.isRefreshing() && pendingItems.size() > 0) {
                int currentItems = sectionAdapter.getItems().size();

                if (currentItems > 1)
                    return;

                sectionAdapter.addItems(pendingItems);
            }
        }
    }

    BaseRecyclerAdapter.OnItemClickListener sectionsModel;

    /**
     * Places one loaded item: it skips duplicates, starts the image decode, then appends it in
     * list mode or, in sectioned mode, adds leading rows, headers, footers and placeholders around
     * it, and finally queues playable items for the stories row.
     */
    @Override
    public void onItemInserted(JSONObject item, int index) {
        long id = item.optLong("id", -1);

        if (loadedIds.contains(id)) {
            return;
        }

        loadedIds.add(id);

        // Decodes the cover early so the card can show it sooner.
        if (item != null && item.optJSONObject("coverMedia") != null) {

            JSONObject img = item.optJSONObject("coverMedia");
            BitmapUtils.decodeFromJson(img);

        }

        if (hasLoaded && singleSectionMode) {
            getItems().add(item);
            notifyItemInserted(itemCount);

            // Reads currentSection, so list mode relies on it having been set by earlier sectioned
            // items.
            positionTypes.put(itemCount, currentSection.optString("type"));
            itemSubIndex.put(itemCount, sectionItemIndex);
            sectionItemIndex++;
            itemCount++;
        } else {
            // The stories row goes in front of the first item of a page, when stories are on.
            if (storiesEnabled && index == 0) {
                try {
                    getItems().add(createStoriesItem());
                    notifyItemChanged(itemCount);
                    itemCount++;
                    if (topStoriesHolder != null) {
                        topStoriesHolder.refresh();
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }

            // The invite card goes in only before any header exists and only for the first item of
            // a page.
            if (headerCount == 0 && index == 0 && inviteFriendsVisible) {
                try {
                    JSONObject inviteFriendsHeader = new JSONObject();
                    inviteFriendsHeader.put("type", "list_header");
                    getItems().add(inviteFriendsHeader);
                    notifyItemChanged(itemCount);
                    itemCount++;
                } catch (JSONException ex) {
                    ErrorLogger.log(ex);
                }
            }

            JSONObject itemSection = item.optJSONObject("section");

            // Items without a section object are not added to the list, and they skip the stories
            // step too.
            if (itemSection == null) {
                return;
            }

            boolean hasHeaderChanged = false;
            boolean skipFooter = false;
            String itemSectionType = itemSection.optString("type", "");
            String itemLanguageTag = itemSection.optString("languageTag", "");

            String prevTitle = null;
            String prevSectionType = null;
            String prevLanguageTag = null;

            // The first section gets a header but no footer, since nothing comes before it; with
            // followingsFirst a leading followings section gets neither.
            if (currentSection == null) {
                currentSection = itemSection;
                hasHeaderChanged = true;
                skipFooter = true;
                if (AppFlags.followingsFirst && "followings".equals(currentSection.optString("type"))) {
                    hasHeaderChanged = false;
                    skipFooter = false;
                }
            } else {
                // A footer is skipped when the previous section was followings under
                // followingsFirst, because that section's items were never listed.
                skipFooter = (AppFlags.followingsFirst && "followings".equals(currentSection.optString("type")));

                prevTitle = currentSection.optString("sectionTitle");
                prevLanguageTag = currentSection.optString("languageTag");
                prevSectionType = currentSection.optString("type");
                boolean isLanguageSection = "language".equals(prevSectionType);

                // A language section counts as new when its tag differs; any other section only
                // when its type differs.
                if (isLanguageSection && itemSectionType.equals(currentSection.optString("type")) &&
                        !itemLanguageTag.equals(currentSection.optString("languageTag")) //new language section
                        ) {
                    currentSection = itemSection;
                    hasHeaderChanged = true;
                } else if (!itemSectionType.equals(currentSection.optString("type"))) {//new header
                    currentSection = itemSection;
                    hasHeaderChanged = true;
                }
            }

            // With followingsFirst, followings items never reach the main list or the stories
            // queue.
            if (AppFlags.followingsFirst && "followings".equals(currentSection.optString("type"))) {
                return;
            }

            if (hasHeaderChanged) {
                LocaleInfo prevLocaleInfo = null;
                // The footer that closes the previous section uses that section's locale, or the
                // default one if the tag is unknown.
                if (prevLanguageTag != null) {
                    prevLocaleInfo = LocaleInfo.forLanguageTag(prevLanguageTag);
                    if (prevLocaleInfo == null)
                        prevLocaleInfo = LocaleInfo.getDefault();
                }

                String title = itemSection.optString("title", "");
                if ("language".equals(itemSectionType)) {

                    String localizedTitle;
                    try {
                        LocaleInfo localeInfo = LocaleInfo.forLanguageTag(itemLanguageTag);
                        Locale oldLocale = localeInfo.getLocale();
                        // Title is the language and country named in that language: "fr-FR" gives
                        // "français, France", later title-cased.
                        localizedTitle = oldLocale.getDisplayLanguage(oldLocale) + ", " + oldLocale.getDisplayCountry(oldLocale);
                    } catch (Exception ex) {
                        ErrorLogger.log(new CraftLocaleNotFoundException("languageTag: " + itemLanguageTag, ex));
                        // An unknown tag is logged and used as the title as it stands.
                        localizedTitle = itemLanguageTag;
                    }

                    if (TextUtils.isEmpty(title))
                        title = AppTextUtils.toTitleCase(localizedTitle);

                    if (!skipFooter)
                        addFooter("", prevLocaleInfo, prevTitle, prevSectionType);

                    getItems().add(createHeader(title, itemSectionType, itemLanguageTag));
                    notifyItemChanged(itemCount);
                } else if ("others".equals(itemSectionType)) {
                    if (TextUtils.isEmpty(title)) {
                        title = LocalizedStrings.getString(R.string.others);
                    }

                    if (!skipFooter)
                        addFooter("", prevLocaleInfo, prevTitle, prevSectionType);

                    getItems().add(createHeader(title, itemSectionType, null));
                    notifyItemChanged(itemCount);
                } else {
                    if (!skipFooter)
                        addFooter("", prevLocaleInfo, prevTitle, prevSectionType);

                    if (hasFollowings == null) {
                        // Becomes true on a followings header and is never set back to null here.
                        hasFollowings = itemSectionType.equals("followings") ? true : null;
                    }
                    getItems().add(createHeader(title, itemSectionType, null));
                    notifyItemChanged(itemCount);
                }
                try {
                    // Kept on the section so the next footer can reuse it as prevTitle.
                    currentSection.put("sectionTitle", title);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
                sectionItemIndex = 0;

                // The header shares sub-index 0 with the section's first item.
                positionTypes.put(itemCount, itemSectionType);
                itemSubIndex.put(itemCount, sectionItemIndex);
                headerCount++;
                itemCount++;
            }

            if (hasHeaderChanged) {
                sectionIndex = 0;
            }

            positionTypes.put(itemCount, itemSectionType);
            itemSubIndex.put(itemCount, sectionItemIndex);

            try {
                // Tags the item with its section type; cards and scroll tracking look for
                // "followings" in this field.
                item.put("_homeSection", itemSectionType);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            getItems().add(item);
            notifyItemChanged(itemCount);
            sectionItemIndex++;
            itemCount++;
            // after the first item of a section, add the create-video placeholder
            if (sectionIndex == 1 && !"followings".equals(itemSectionType)) {
                // insertItem adds nothing when itemCount is past the end of the list; the counters
                // still move on either way.
                boolean animate = insertItem(itemCount, createPlaceholder(itemLanguageTag));
                positionTypes.put(itemCount, itemSectionType);
                itemSubIndex.put(itemCount, sectionItemIndex);
                if (animate)
                    notifyItemChanged(itemCount);
                sectionItemIndex++;
                itemCount++;
            }
            sectionIndex++;
        }

        if (item != null && currentSection != null) {
            boolean isCraftItem = "craft_item".equals(item.optString("type"));
            if (isCraftItem) {
                JSONObject experience = item.optJSONObject("experience");

                if (experience != null && experience.optBoolean("enabled")) {
                    long id2 = item.optLong("id");
                    // An item already queued ends processing here.
                    if (experienceIds.contains(id2)) {
                        return;
                    }
                    SessionManager sessionManager = SessionManager.getInstance();
                    boolean uOpened = sessionManager.isStoryOpened(Long.valueOf(item.optLong("id")));
                    long uPublished = item.optLong("published");
                    int size = pendingItems.size();

                    // unopened stories first, then newest first
                    int i = 0;
                    for (; i < size; i++) {
                        JSONObject existing = pendingItems.get(i);
                        boolean eOpened = sessionManager.isStoryOpened(Long.valueOf(existing.optLong("id")));
                        // The new item goes before the first existing one it beats: for pending [A
                        // unopened 300, B opened 500] and new unopened C at 200, A stays ahead
                        // (300 > 200) and C goes before B, giving [A, C, B].
                        if ((!uOpened || eOpened)
                                && ((!uOpened && eOpened) || existing.optLong("published", 0) <= uPublished)) {
                            break;
                        }
                    }

                    experienceIds.add(id2);
                    pendingItems.add(i, item);
                }
            }
        }
    }


    /**
     * Appends a footer at itemCount and records it in footerPlaceholders so a later page can give
     * it a nextUrl.
     */
    private void addFooter(String nextUrl, LocaleInfo localeInfo, String sectionTitle, String sectionType) {
        JSONObject footerItem = createFooter(localeInfo, nextUrl,
                sectionTitle,
                itemCount, sectionType);
        footerPlaceholders.put(footerItem);
        getItems().add(footerItem);
        notifyItemChanged(itemCount);
        itemCount++;
    }

    /**
     * Marks the adapter as loaded and enters list mode only when exactly one header was added.
     */
    @Override
    public void onAttach() {
        super.onAttach();

        boolean load = !hasLoaded;

        if (load) {
            hasLoaded = true;
        }

        singleSectionMode = headerCount == 1;
    }

    /**
     * Finishes a page: in list mode it takes the next URL from the single section; otherwise it
     * closes the current section and fills in footers, then saves the list, replays deferred
     * actions and feeds the stories row.
     */
    @Override
    public void onPageLoaded(JSONObject page) {
        // A page without result or sections returns before any saving or replaying.
        if (page == null) {
            return;
        }

        JSONObject result = page.optJSONObject("result");

        if (result == null) {
            return;
        }

        JSONArray sections = result.optJSONArray("sections");

        if (sections == null || sections.length() <= 0) {
            return;
        }

        boolean isSingleSectionPage = singleSectionMode;

        String nextUrl = null;

        if (isSingleSectionPage) {
            JSONObject section = sections.optJSONObject(0);
            if (section != null) {
                JSONObject pageInfo = section.optJSONObject("page");
                if (pageInfo != null) {
                    nextUrl = pageInfo.optString("nextUrl");
                    if (!TextUtils.isEmpty(nextUrl)) {
                        // The next request follows the section's own nextUrl, and paging stays on.
                        request = Api.getUncached(nextUrl, new Object[0]);
                        setHasMore(isSingleSectionPage);
                    }
                }
            }
        } else {

            if (currentSection != null) {
                String currentSectionType = currentSection.optString("type");
                LocaleInfo currentLocale = LocaleInfo.forLanguageTag(currentSection.optString("languageTag"));
                if (currentLocale == null) {
                    currentLocale = LocaleInfo.getDefault();
                }

                // Only language and "others" sections get a footer title here; other types leave
                // it empty.
                String canonicalTitle = "";

                if ("language".equals(currentSectionType)) {
                    Locale oldLocale = currentLocale.getLocale();
                    canonicalTitle = AppTextUtils.toTitleCase(oldLocale.getDisplayLanguage(oldLocale) + ", " + oldLocale.getDisplayCountry(oldLocale));
                } else if ("others".equals(currentSectionType)) {
                    canonicalTitle = LocalizedStrings.getString(R.string.others);
                }
                // Closes the last section with an empty URL, which makes an EmptyHolder row until
                // a later page fills it.
                addFooter("", currentLocale, canonicalTitle, currentSectionType);
            }

            final int length = sections.length();

            for (int i = 0; i < length; i++) {
                JSONObject section = sections.optJSONObject(i);
                JSONObject pageInfo = section.optJSONObject("page");
                if (pageInfo != null) {
                    nextUrl = pageInfo.optString("nextUrl");

                    if (!TextUtils.isEmpty(nextUrl)) {
                        // The i-th section of this page is paired with the i-th footer added since
                        // the last reset.
                        JSONObject footerItem = footerPlaceholders.optJSONObject(i);

                        if (footerItem != null) {
                            try {
                                int pos = footerItem.optInt("position");
                                footerItem.put("nextUrl", nextUrl);
                                footerItem.put("type", "footer");
                                // The type change turns the row from an EmptyHolder into a visible
                                // SectionFooterHolder.
                                notifyItemChanged(pos);
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }
                }
            }
        }

        notifyDataSetChanged();

        if (pendingRemove) {
            pendingRemove = false;
            showRefreshing();
        }

        // The static copy is emptied first, so with caching off it stays empty.
        cachedItems.clear();
        if (!AppFlags.cacheDisabled) {
            cachedItems.addAll(getItems());
            // The save works on its own list of the same row objects, so later adds to the
            // adapter's list do not change what is written.
            final ArrayList<JSONObject> snapshot = new ArrayList<>(getItems());
            CraftApplication.singleExecutor.submit(() -> saveCache(snapshot));
        }

        loading2 = false;

        // Runs after caching so the replayed reset does not clear the list before it is saved.
        if (pendingRefresh) {
            pendingRefresh = false;
            refresh();
        }

        if (pendingItems.size() > 0) {
            if (topStoriesHolder != null) {
                if (topStoriesHolder.sectionAdapter != null) {
                    ArrayList<JSONObject> newStories = new ArrayList<>(pendingItems);
                    // removeAll matches by equals, which JSONObject does not override, so only the
                    // very same objects are filtered out.
                    newStories.removeAll(topStoriesHolder.sectionAdapter.getItems());
                    topStoriesHolder.sectionAdapter.addItems(newStories);
                }
            }
        }
    }


    /**
     * Writes rows under "home_page_v1"; an empty list writes nothing and errors are logged.
     */
    private void saveCache(ArrayList<JSONObject> items) {
        if (items.size() > 0) {
            try {
                cacheManager.saveItems("home_page_v1", items);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    public void showRefreshing() {
        // Removes the invite card row.
        for (int i = 0; i < getItems().size(); i++) {
            if ("list_header".equals(getItems().get(i).optString("type"))) {
                getItems().remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }


    @Override
    public int getStatus() {
        // Follows the same list-or-sections test as getTitle.
        return hasLoaded && singleSectionMode ? 4 : 5;
    }

    @Override
    public String getTitle() {
        return hasLoaded && singleSectionMode ? "list" : "sections";
    }

    /**
     * Flattens a sectioned response into rows; in list mode the array already holds items and
     * passes through as it is.
     */
    @Override
    public ArrayList<JSONObject> toJsonList(JSONArray responseArray) {
        if (hasLoaded && singleSectionMode) {
            return JsonResponseUtils.toJsonObjectList(responseArray);
        }

        ArrayList<JSONObject> contentItems = new ArrayList<>();
        final int length = responseArray.length();
        // A response with exactly one section switches the adapter to list mode.
        boolean isSingleSectionPage = length == 1;//only one section in response
        singleSectionMode = isSingleSectionPage;
        // The maps are rebuilt here from the new rows.
        positionTypes.clear();
        itemSubIndex.clear();
        int index = 0;
        for (int i = 0; i < length; i++) {
            itemSubIndex.put(index, index);
            index++;


            JSONObject section = responseArray.optJSONObject(i);
            String sectionType = section.optString("type", "");

            String headerTitle = "";

            boolean isLanguageSection = "language".equals(sectionType);

            LocaleInfo sectionLocale = null;

            String languageTag;
            if (isLanguageSection) {
                languageTag = section.optString("languageTag");

                sectionLocale = LocaleInfo.forLanguageTag(languageTag);

                // An unknown language tag falls back to the default locale for the title.
                Locale oldLocale = (sectionLocale != null ? sectionLocale : LocaleInfo.getDefault()).getLocale();
                headerTitle = AppTextUtils.toTitleCase(oldLocale.getDisplayLanguage(oldLocale) + ", " + oldLocale.getDisplayCountry(oldLocale));

                contentItems.add(createHeader(headerTitle, sectionType, languageTag));
            } else {
                if ("others".equals(sectionType)) {
                    headerTitle = LocalizedStrings.getString(R.string.others);
                    contentItems.add(createHeader(headerTitle, sectionType, null));
                }
                languageTag = null;
            }

            if (sectionLocale == null) {
                sectionLocale = LocaleInfo.getDefault();
            }

            JSONObject pageObject = section.optJSONObject("page");

            if (pageObject != null) {
                JSONArray pageItems = pageObject.optJSONArray("list");
                String nextUrl = pageObject.optString("nextUrl");

                if (pageItems != null) {
                    List<JSONObject> sectionItems = JsonResponseUtils.toJsonObjectList(pageItems);
                    contentItems.addAll(sectionItems);

                    if (sectionItems.size() > 0) {
                        // Each item's sub-index is its place within its section, starting at 0.
                        int secondPass = sectionItems.size();
                        for (int j = 0; j < secondPass; j++) {
                            itemSubIndex.put(index, j);
                            positionTypes.put(index, sectionType);
                            index++;
                        }
                    } else {
                        // An empty language section shows the create-video placeholder instead.
                        if (languageTag != null) {
                            contentItems.add(createPlaceholder(languageTag));
                            itemSubIndex.put(index, 0);
                            index++;
                        }
                    }
                }

                // true when the section has no next URL.
                boolean hasError = TextUtils.isEmpty(nextUrl);
                if (!hasError) {
                    // A single section pages by itself; with several, each gets a footer that
                    // carries its own URL.
                    if (isSingleSectionPage) {
                        request = Api.getUncached(nextUrl, new Object[0]);
                        setHasMore(isSingleSectionPage);
                    } else {
                        contentItems.add(createFooterItem(sectionLocale, nextUrl, headerTitle, sectionType));
                        index++;
                    }
                }
            }
        }
        // From here on, list mode takes responses as plain item arrays.
        hasLoaded = true;
        return contentItems;
    }

    /**
     * Finds the first row with the same id, swaps in the new object when replace is set, and
     * redraws it; rows with no id read as 0 and the new item's missing id as -1, so those never
     * match.
     */
    public void replaceItem(JSONObject craftItem, boolean replace) {
        if (getItems() == null || getItems().size() <= 0)
            return;

        int position = -1;
        long id = -1;

        long id1 = craftItem.optLong("id", -1);

        for (JSONObject item : getItems()) {
            id = item.optLong("id", 0);

            if (id == id1) {
                position = getItems().indexOf(item);

                break;
            }
        }

        if (position != -1) {
            if (replace) {
                getItems().set(position, craftItem);
            }
            notifyItemChanged(position);
        }
    }

    /**
     * Starts decoding every cover image in the response; the items are under each section's page
     * list, or are the array itself in list mode.
     */
    @Override
    public void onItemsLoaded(JSONArray arr, boolean isCachePage) {
        final int length = arr.length();
        JSONArray itms = null;

        if (length <= 0) {
            return;
        }

        for (int i = 0; i < length; i++) {
            if (hasLoaded && singleSectionMode) {
                itms = arr;
            } else {
                JSONObject section = arr.optJSONObject(i);
                JSONObject page = section != null ? section.optJSONObject("page") : null;
                itms = page != null ? page.optJSONArray("list") : null;
            }


            if (itms != null) {
                int count = itms.length();

                if (count <= 0) {
                    continue;
                }

                for (int item = 0; item < count; item++) {
                    JSONObject item2 = itms.optJSONObject(item);
                    JSONObject imgJson = item2 != null ? item2.optJSONObject("coverMedia") : null;

                    if (imgJson != null) {
                        BitmapUtils.decodeFromJson(imgJson);
                    }

                }
            }
        }
    }

    /**
     * Changes the offline card only when the state really changes.
     */
    public void updateOfflineCard(boolean offline, boolean animate) {
        setOfflineState(offline, animate, false);
    }

    JSONObject offlineCard;

    /**
     * offlineMode is stored before the loading check, so a change during a load is remembered but
     * the card is not touched until a forced call.
     */
    public void setOfflineState(boolean offline, boolean animate, boolean force) {
        if (!force && offline == offlineMode) {
            return;
        }

        offlineMode = offline;
        boolean isLoading = loading;

        if (isLoading) {
            return;
        }

        // The card is built once and reused, so contains and remove find the same object.
        if (offlineCard == null) {
            offlineCard = new JSONObject();
            try {
                offlineCard.put("type", "list_card");
                offlineCard.put("message", LocalizedStrings.getString(R.string.working_offline_message_homepage));
                offlineCard.put("cardType", "offlineMessage");
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

        }

        if (offlineMode) {
            if (getItems().contains(offlineCard)) {
                getItems().remove(offlineCard);
                // Without animate no change is notified; the caller must refresh the list itself.
                if (animate) {
                    notifyDataSetChanged();
                }
            }
        } else {
            if (!getItems().contains(offlineCard)) {
                getItems().add(0, offlineCard);
                if (animate) {
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On failure with an empty list and caching on, rows come back from the static copy, or from
     * the saved cache, which also fills the static copy; with neither, hasError is set.
     */
    @Override
    protected void onFailure(Failure failure) {
        if (getItems().size() == 0 && !AppFlags.cacheDisabled) {
            if (cachedItems.size() == 0) {
                // This local list shadows the static field.
                ArrayList<JSONObject> cachedItems = cacheManager.getItems("home_page_v1");
                if (cachedItems != null && cachedItems.size() > 0) {
                    HomeAdapter.cachedItems.addAll(new ArrayList<>(cachedItems));
                    getItems().addAll(cachedItems);
                } else {
                    hasError = true;
                }
            } else {
                getItems().addAll(HomeAdapter.cachedItems);
            }
        }

        // Paging stops and the offline card state is applied by force before the view is
        // refreshed.
        hasMore = false;
        setOfflineState(offlineMode, false, true);
        updateFooter();
        notifyDataSetChanged();
        if (stateListener != null) {
            stateListener.onLoadFailure(failure);
        }
        finishRefresh();
    }

    public void setListener(SectionClickListener listener) {
        sectionClickListener = listener;
    }

    /**
     * Also passed to an existing stories row, whose holder otherwise picks it up on bind.
     */
    public void setSectionsModel(BaseRecyclerAdapter.OnItemClickListener model) {
        this.sectionsModel = model;

        if (topStoriesHolder != null) {
            if (topStoriesHolder.sectionAdapter != null) {
                topStoriesHolder.sectionAdapter.setOnItemClickListener(model);
            }
        }
    }

    public void refreshTopStories() {
        if (topStoriesHolder != null) {
            topStoriesHolder.updateCards();
        }
    }

    /**
     * Side padding that centres the capped-width container on a wide screen: half of what the
     * screen is wider than the container (e.g. 1536 px and 1200 px give 168 px), never negative.
     */
    public static int getHorizontalPadding() {
        int screenWidth = ScreenUtils.getDisplayMetrics(CraftApplication.requireInstance()).widthPixels;
        return Math.max(0, (screenWidth - DeviceUtils.getContainerMaxWidth()) / 2);
    }

    /**
     * A dimension of 0 leaves the cache at 0, so it is read again on every call.
     */
    public static int getInsetQuarter() {
        if (insetQuarterCache == 0) {
            insetQuarterCache = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_quarter);
        }
        return insetQuarterCache;
    }

    /**
     * Row showing whether the email digest is on, with a dialog to choose daily, weekly or off.
     */
    public static class NewsletterHolder extends BaseItemViewHolder {
        public static final int VIEW_TYPE = 24;
        View switchContainer, touchFeedbackView;
        Switch notificationSwitch;
        TextView notificationText;
        String newsletterSetting;

        public NewsletterHolder(View view) {
            super(view);

            ViewUtils.setStaggeredFullSpan(view);

            switchContainer = view.findViewById(R.id.switch_container);
            notificationSwitch = (Switch) view.findViewById(R.id.notification_switch);
            notificationText = (TextView) view.findViewById(R.id.notification_text_view);
            touchFeedbackView = view.findViewById(R.id.touch_feedback_view);

            switchContainer.setVisibility(View.VISIBLE);
            newsletterSetting = SessionManager.getInstance().getDefaultDigestType();

            boolean isOn = !"off".equals(newsletterSetting);

            notificationSwitch.setChecked(isOn);
            // The switch ignores touches; the stored setting changes only through the dialog.
            notificationSwitch.setClickable(false);
            notificationSwitch.setFocusable(false);

            final String[] displayValues = new String[]{
                    LocalizedStrings.getString(R.string.daily_newsletter_message),
                    LocalizedStrings.getString(R.string.weekly_newsletter_message),
                    LocalizedStrings.getString(R.string.off)
            };

            final String[] settingValues = new String[]{"daily", "weekly", "off"};

            touchFeedbackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String newsletterVal = SessionManager.getInstance().getDefaultDigestType();

                    int selectedIndex;

                    if ("daily".equals(newsletterVal)) {
                        selectedIndex = 0;
                    } else if ("weekly".equals(newsletterVal)) {
                        selectedIndex = 1;
                    } else {
                        // Any setting other than "daily" or "weekly" preselects "off".
                        selectedIndex = 2;
                    }

                    DialogUtils.showListDialogWithSelection(
                            new androidx.appcompat.view.ContextThemeWrapper(view.getContext(), R.style.AppTheme_WhiteDialog),
                            "",
                            selectedIndex,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which indexes the setting and display arrays, which list the
                                    // same choices in the same order.
                                    newsletterSetting = settingValues[which];
                                    SessionManager.getInstance().setDefaultDigestType(newsletterSetting);
                                    notificationSwitch.setChecked(!"off".equals(newsletterSetting));
                                    dialog.dismiss();
                                }
                            },
                            displayValues);
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles only the switch shown; the stored setting is not changed.
                    notificationSwitch.toggle();
                }
            });
        }

        /**
         * Reuses the holder kept in the first child's tag, or inflates, adds and tags a new one
         * when the container is empty; returns null if the first child has no such holder or on
         * any error.
         */
        public static NewsletterHolder create(BaseActivity activity, ViewGroup parent, int resId) {

            try {
                NewsletterHolder holder;

                if (parent.getChildCount() == 0) {
                    View view = LayoutInflater.from(activity).inflate(resId, parent, false);
                    holder = new NewsletterHolder(view);

                    parent.addView(holder.itemView);

                    holder.itemView.setTag(holder);
                } else {
                    Object desiredResultItem = parent.getChildAt(0).getTag();
                    holder = null;
                    if (desiredResultItem != null && desiredResultItem instanceof NewsletterHolder) {
                        holder = (NewsletterHolder) desiredResultItem;
                    }
                }
                return holder;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void bind(JSONObject item, int position, OnItemClickListener listener) {

        }
    }

    /**
     * Offline notice whose button opens the editor.
     */
    public static class OfflineMessageHolder extends BaseItemViewHolder {
        public static final int VIEW_TYPE = 12;

        public OfflineMessageHolder(final Activity activity, View view) {
            super(view);

            view.findViewById(R.id.offline_button_new_project).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentLauncher.openEditorWithText(activity, "offlinemessage");
                }
            });

            ViewUtils.setStaggeredFullSpan(view);
        }

        @Override
        public void bind(JSONObject item, int position, OnItemClickListener listener) {

        }
    }

    public class InviteFriendsHolder extends BaseItemViewHolder {
        public static final int VIEW_TYPE = 8;
        private Button inviteButton;
        private View closeButton;
        private FrameLayout avatarsContainer;
        int avatarSize = ResourceUtils.getDimensionPixelSize(R.dimen.avatar_size_invite_friends_header);
        private JSONArray friendsData;

        /**
         * Shrinks the card to 0 height over 300 ms, then removes its row or leaves the removal for
         * onPageLoaded.
         */
        public void animateCollapse() {
            ValueAnimator anim = ValueAnimator.ofInt(itemView.getMeasuredHeight(), 0);
            anim.setDuration(300);

            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
                    layoutParams.height = val;
                    itemView.requestLayout();

                }
            });

            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // While a load runs, the row removal waits in pendingRemove until onPageLoaded
                    // picks it up. Otherwise the invite card row is removed right away.
                    if (loading) {
                        pendingRemove = loading;
                    } else {
                        showRefreshing();
                    }
                }
            });
            anim.start();
        }


        public InviteFriendsHolder(View view) {
            super(view);

            // Half-avatar steps make the three avatars overlap: with 40 px avatars they sit at 0,
            // 20 and 40 px.
            int leftMargin = avatarSize / 2;

            inviteButton = (Button) view.findViewById(R.id.btn_invite_friends);
            closeButton = view.findViewById(R.id.btn_close);
            avatarsContainer = (FrameLayout) view.findViewById(R.id.avatars_container);

            ViewUtils.setStaggeredFullSpan(view);

            inviteButton.setOnClickListener(view1 -> onInviteClicked(view, view1));

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Closing hides the card for good through the session setting before it
                    // collapses.
                    inviteFriendsVisible = false;
                    SessionManager.getInstance().setShowInviteFriendsHomeCard(false);
                    animateCollapse();
                    AnalyticsHelper.trackEventAsync("Invite Friends Home Dismiss", "User ID", SessionManager.getInstance().getUserIdString());
                }
            });

            for (int i = 0; i < 3; i++) {
                CustomImageView iv = new CustomImageView(view.getContext());
                iv.setBackgroundResource(R.drawable.rounded_picture_background_placeholder);
                AvatarUtils.loadAvatar(iv, null, avatarSize, avatarSize, true);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(avatarSize, avatarSize, Gravity.START);

                if (i > 0) {
                    params.leftMargin = i * leftMargin;
                }

                avatarsContainer.addView(iv, params);
            }

        }

        /**
         * Works only inside HomeActivity, and collapses the card once the share call responds;
         * elsewhere it shows an error toast.
         */
        private void onInviteClicked(View view, View view1) {
            if (view.getContext() instanceof HomeActivity) {
                inviteFriendsVisible = false;
                SessionManager.getInstance().setShowInviteFriendsHomeCard(false);
                ((HomeActivity) view.getContext()).shareCraft(new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        animateCollapse();
                        AnalyticsHelper.trackEventAsync("Invite Friends Home", "User ID", SessionManager.getInstance().getUserIdString());
                    }
                });
            } else {
                ToastUtils.showToastRes(view.getContext(), R.string.error_message_favorite);
            }
        }

        @Override
        public void bind(JSONObject item, int position, OnItemClickListener listener) {

            // Friends are requested at most once per holder while friendsData is null; a failed
            // request stores an empty array, so it is not tried again.
            if (com.facebook.AccessToken.getCurrentAccessToken() != null && friendsData == null) {

                new com.facebook.GraphRequest(com.facebook.AccessToken.getCurrentAccessToken(), "/me/friends", null, com.facebook.HttpMethod.GET,
                        new com.facebook.GraphRequest.Callback() {
                            @Override
                            public void onCompleted(com.facebook.GraphResponse response) {
                                if (response.getError() != null) {
                                    friendsData = new JSONArray();
                                } else if (response.getJSONObject() != null) {
                                    JSONObject object = response.getJSONObject();
                                    friendsData = object.optJSONArray("data");

                                    if (friendsData != null && friendsData.length() > 0) {
                                        // Fills the three avatar slots from the first three
                                        // friends and hides any slot without a friend.
                                        for (int i = 0; i < 3; i++) {
                                            JSONObject friend = friendsData.optJSONObject(i);

                                            if (friend != null) {
                                                CustomImageView iv = (CustomImageView) avatarsContainer.getChildAt(i);
                                                iv.setVisibility(View.VISIBLE);
                                                iv.loadUri(
                                                        com.facebook.internal.ImageRequest.getProfilePictureUri(friend.optString("id"), avatarSize, avatarSize)
                                                ).setRoundedCorners().clearLoadCallback();
                                            } else {
                                                avatarsContainer.getChildAt(i).setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                }
                            }
                        }).executeAsync();
            }
        }
    }
}
