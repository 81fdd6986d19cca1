/*
 * Runs the home screen: a feed whose header, search bar and category strip move, fade and shrink
 * with the scroll, an intro splash that shrinks into the header, and the paths that open, react to
 * or favorite a card. onCreateView builds the views, wires the HomeAdapter callbacks and schedules
 * the splash 1200 ms later. The receiver registered in onAttach(Activity) and dropped in onDetach
 * often only sets flags (needsRefresh, pendingRefresh, pendingSearchRefresh), which onResume and
 * onHiddenChanged consume later. Animated card opening waits until sectionCounter reaches
 * sectionCountThreshold, so the scroll and the card animation both finish first.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import believe.cht.fadeintextview.FadeLetterTextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.ContentSettingsActivity;
import com.garralix.android.activities.CraftItemListActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.FontProvider;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.flavor.Flavor;
import com.garralix.android.emojicon.EmojiGridView;
import com.garralix.android.emojicon.model.EmojiItem;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;
import com.garralix.android.services.AppIndexingService;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.ConditionalTask;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.FollowManager;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.AppFlags;
import com.garralix.android.util.ReactionManager;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.TransitionUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.EmojiconDialog;
import com.garralix.android.views.HomeAdapter;
import com.garralix.android.views.actions.CollectionPicker;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Also acts as the CollectionPicker listener: a collection chosen in the picker is handed to
 * onSelected, which passes it to the feed adapter.
 */
public class HomeFragment extends FabFragment implements CollectionPicker.CollectionPickerListener {
    /**
     * Resting point for the settings button, filled lazily by focusCurrentView and reused by
     * animateSearchBar and repositionSettingsButton.
     */
    Point cachedOffset;

    /**
     * Callback that scrollToTop invokes once the search bar has been reached, either at once or
     * after the smooth scroll settles.
     */
    public static interface OnCompleteListener {
        void onComplete();
    }

    /**
     * Range for the search bar card elevation; the scroll listener interpolates between these two
     * as the header scrolls away.
     */
    float elevationMin;
    float elevationMax;

    /**
     * Kept in a field so cancelSearchAnimation can stop a running open or close before a new one
     * starts on the same views.
     */
    AnimatorSet searchAnimator;

    private boolean useGridLayout;
    private AppBarLayout appBarLayout;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private HomeAdapter feedAdapter;

    private String transitionCoverPhoto;
    private String transitionTitle;
    private String transitionUserArea;
    private String transitionFavoriteContainer;
    private String transitionToolbar;
    private String transitionAppBarLayout;
    private String transitionReactionsContainer;
    private String transitionSeparatorLine;
    private String transitionViewCountText;

    /**
     * delayHandler carries only the delayed splash start and is cleared in onDestroy; uiHandler is
     * cleared in onDestroyView.
     */
    private Handler delayHandler = new Handler();
    Handler uiHandler = new Handler();

    /**
     * Starts false so the first onReceive call only flips it; feed and top-search refreshes from
     * onReceive happen on later calls.
     */
    private boolean hasResumed = false;
    /**
     * Last offset pushed to offsetListener: 0 when the feed is at the top, otherwise the negated
     * drag offset in the range 0 to -maxHeaderScroll.
     */
    private int appBarOffset = 0;
    /**
     * Set in onCreateView to the toolbar's total height minus 10 px; it caps how far the app bar
     * offset can move and is the card top that openItemWithTransition scrolls to.
     */
    private int maxHeaderScroll = 0;
    /**
     * -1 means not yet read; captureHeaderHeight copies topHeaderContainer's measured height once,
     * and only the -1 check triggers that read.
     */
    private int headerHeight = -1;

    private boolean hasPendingLoad = false;
    private boolean isPendingDeepLink = false;
    private boolean isScrollingToTop = false;
    private boolean voiceSearchEnabled;

    /**
     * Set when a collection add or delete arrives while the activity is transparent; onResume then
     * posts refreshFeedIfNeeded 150 ms later.
     */
    boolean needsRefresh = false;
    /**
     * Set by onToggleFollow when a reload cannot run right away; processPendingRefresh checks it
     * before pendingRefresh and clears it.
     */
    boolean pendingSearchRefresh = false;

    CraftItemFragment storiesFragment;

    /**
     * Set when an item opens through the navigation path, so onStart can play the card's
     * return animation and then clear it.
     */
    RecyclerView.ViewHolder pendingViewHolder;

    View headerLayout;
    private CardView searchBar;
    private ViewGroup splashView;
    private TextView splashTitle;
    AppCompatImageView verticalIconImageView;

    private TextView badgeTextView;
    View settingsHeaderButton;
    private View settingsHeaderBackground;
    View backgroundHeaderView;
    /**
     * Height of the splash background header, 0 until a measure or layout pass reports it; the
     * scroll listener, the delayed splash runnable and two layout listeners all try to fill it.
     */
    int backgroundHeaderHeight;

    private View rightIconsContainer;
    private IconTextView searchIcon;

    private View rootView;
    private View mainContent;
    private View topHeaderContainer;
    private View topSearchesScrollView;
    private View searchAnimationContainer;
    private EditText searchEditText;
    private View searchBarButton;
    private View micIcon;
    private View clearIcon;

    /**
     * Only assigned when AppConstants.isSyncing is set and the host is HomeActivity; while null
     * the scroll listener skips the app bar offset step.
     */
    AppBarLayout.OnOffsetChangedListener offsetListener = null;
    /**
     * Set to true in onCreateView; it lets the category strip collapse once the header is fully
     * scrolled away.
     */
    boolean collapsibleSearch;
    /**
     * searchBarHeight is the bar without the category strip and totalSearchBarHeight the bar with
     * it; the scroll listener sizes the bar between these two values.
     */
    int searchBarHeight = 0;
    int categoriesHeight = 0;
    int totalSearchBarHeight = 0;

    Drawable searchIconDrawable;
    Drawable searchAnimatedDrawable;
    private AppCompatImageView searchAnimationImage;
    /**
     * True only on hosts that allow the Marshmallow features and when this is the activity's
     * primary tab; it selects the animated path in openItemWithTransition.
     */
    boolean useAnimatedSearch;
    /**
     * Copied from AndroidVersions.supportsAnimatedVectors; when true onCreateView shows the
     * animated search image and hides the plain search icon and menu button.
     */
    boolean isLegacyLayout = AndroidVersions.supportsAnimatedVectors;
    private View craftlogView;
    /**
     * Set when the adapter reports an empty-state change while the screen is covered or hidden;
     * processPendingRefresh refreshes the top stories and clears it.
     */
    private boolean pendingRefresh;
    /**
     * Read from the application configuration in onCreate; when false the settings header button
     * stays hidden and user updates do not toggle it.
     */
    private boolean showSettings;
    private EmojiconDialog emojiPopup;
    private Long currentUserId;

    /**
     * Forwards taps on the search bar's menu button to the activity's search, and does nothing
     * under any other host.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).openSearch();
            }
        }
    };

    /**
     * Becomes true when the splash height animation ends; only then does the scroll listener
     * resize the splash and fade the settings button and craftlog view.
     */
    public boolean isHeaderAnimated = false;
    /**
     * Zero means not computed yet, so focusCurrentView fills each value once.
     */
    int cachedX = 0;
    int cachedY = 0;
    /**
     * Read once per instance; focusCurrentView pulls the resting point in from the screen edges by
     * half of this size.
     */
    int toolbarSize = ResourceUtils.getDimensionPixelSize(R.dimen.toolbar_size);

    /**
     * Returns the screen size minus half a toolbar on each axis. Note the crossing: cachedX holds
     * the height term and cachedY the width term, and the Point is built as (cachedY, cachedX), so
     * x comes from the width. For a 1080 x 1920 screen with a 112 px toolbar the result is (1024,
     * 1864). The Point is cached, so later screen size changes are not picked up.
     */
    public Point focusCurrentView() {
        final Point p = ScreenUtils.getScreenSize(getActivity());

        if (cachedX == 0) {
            cachedX = p.y - toolbarSize / 2;
        }

        if (cachedY == 0) {
            cachedY = p.x - toolbarSize / 2;
        }

        if (cachedOffset == null) {
            cachedOffset = new Point(cachedY, cachedX);
        }

        return cachedOffset;
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Plays the close animation of the settings button and tabs; skipped when the fragment is not
     * attached, in which case the listener is never called.
     */
    public void hideSearchBar(final AnimatorListenerAdapter listener) {
        if (isAttached()) {
            animateSearchBar(false, listener);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The elevations are read before super.onCreate; they only need the resources, not
        // restored state.
        elevationMin = getResources().getDimensionPixelSize(R.dimen.search_bar_elevation);
        elevationMax = getResources().getDimensionPixelSize(R.dimen.search_bar_max_elevation);

        super.onCreate(savedInstanceState);

        final CraftApplication app = CraftApplication.getInstance(getActivity());
        // Whether the settings button is offered at all comes from the application configuration,
        // read once per fragment creation.
        showSettings = app.getConfiguration().isAnalyticsDefault();

        // Only calls setRetainInstance() when a content fragment is present.
        boolean hasStories = hasContentFragment();
        // Instance retention is only requested with a content fragment present; otherwise the
        // default is left untouched.
        if (hasStories) {
            setRetainInstance(hasStories);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // reuse the existing view instead of inflating it again
        if (rootView != null) {
            // The cached root is returned as is, so everything below runs only on the first call
            // for this instance, including listener wiring and the splash.
            return rootView;
        }

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_home, null);

        // The activity hides its header before the feed appears, and the grid flag it reports is
        // later passed to the HomeAdapter.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).hideHeaderNow();
            useGridLayout = ((HomeActivity) getActivity()).isGridLayout();
        }

        settingsHeaderButton = rootView.findViewById(R.id.btn_settings_header);
        settingsHeaderBackground = rootView.findViewById(R.id.btn_settings_header_background);

        // On Lollipop and later the button is raised to a Z of 1000 so it draws above sibling
        // views while animateSearchBar moves it.
        if (showSettings) {
            if (AndroidVersions.lollipopOrLater) {
                settingsHeaderButton.setZ(1000f);
            }

            settingsHeaderButton.setOnClickListener(v -> openSettings(v));
        } else {
            settingsHeaderButton.setVisibility(View.GONE);
        }

        // The mic icon is shown only when the device reports a speech recognizer; setSearchText
        // keeps to this same flag.
        voiceSearchEnabled = DeviceUtils.hasSpeechRecognizer(getContext());
        collapsibleSearch = true;

        searchBarHeight = ResourceUtils.getDimensionPixelSize(R.dimen.search_bar_size);
        categoriesHeight = ResourceUtils.getDimensionPixelSize(R.dimen.search_bar_categories_size);
        totalSearchBarHeight = searchBarHeight + categoriesHeight;

        // isPrimaryTab is false when the fragment has no activity yet, so the animated path also
        // depends on the activity being present here.
        useAnimatedSearch = AndroidVersions.canUseMarshmallowFeatures(getAppContext()) && isPrimaryTab();

        // Example: a total toolbar height of 200 px gives 190 px, both as the app bar drag limit
        // and as the card top that a transition scrolls to.
        maxHeaderScroll = ViewUtils.getToolbarTotalHeight(getContext()) - 10;

        // A single popup is kept for the fragment; showEmojiPopup swaps its listener for each
        // card.
        emojiPopup = new EmojiconDialog(getContext());
        currentUserId = SessionManager.getInstance().getUserId();

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        // With clipping off, cards can draw into the refresh layout's padding behind the header.
        swipeRefreshLayout.setClipToPadding(false);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        setupRecyclerView(recyclerView);

        mainContent = rootView.findViewById(R.id.main_content);

        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        backgroundHeaderView = rootView.findViewById(R.id.background_header_view);
        setupRecyclerView(recyclerView);

        // Change animations are turned off so a rebound card (for example after a reaction) is not
        // cross-faded with its cached view.
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof androidx.recyclerview.widget.SimpleItemAnimator) {
            androidx.recyclerview.widget.SimpleItemAnimator defaultAnimator = (androidx.recyclerview.widget.SimpleItemAnimator) animator;
            defaultAnimator.setSupportsChangeAnimations(false); // disables default change animation, which "fades in" the new cached view
        }

        searchBar = rootView.findViewById(R.id.search_bar_view);
        topSearchesScrollView = searchBar.findViewById(R.id.top_searches_scroll_view);
        topHeaderContainer = rootView.findViewById(R.id.top_header_container);

        // Before Lollipop the bar's real height comes from its first layout pass. With collapsing
        // enabled the bar alone is the total minus the strip: a measured 110 px with a 48 px strip
        // gives 62 px. The layout params are then pinned to the measured total.
        if (!AndroidVersions.lollipopOrLater) {
            searchBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewUtils.removeGlobalLayoutListener(searchBar, this);
                    totalSearchBarHeight = searchBar.getMeasuredHeight();

                    if (collapsibleSearch) {
                        searchBarHeight = totalSearchBarHeight - categoriesHeight;
                    } else {
                        searchBarHeight = totalSearchBarHeight;
                    }

                    searchBar.getLayoutParams().height = totalSearchBarHeight;
                    searchBar.requestLayout();
                }
            });
        }

        // Without this listener the activity's app bar is never shifted by feed scrolling.
        if (AppConstants.isSyncing) {
            if (getActivity() instanceof HomeActivity) {
                offsetListener = ((HomeActivity) getActivity()).getAppBarListener();
            }
        }

        // Intercepts nothing, so touches always reach the feed items.
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return false;
            }
        });

        // The single scroll listener drives the whole header. It keeps its own running scroll
        // count rather than reading the view's offset alone, and every pixel rule below is derived
        // from that count.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // totalScroll sums dy since the feed last sat at the top; previousTotalScroll is its
            // value at the last event and feeds the app bar delta.
            int totalScroll = 0;
            int previousTotalScroll = 0;
            // How far the app bar is pushed up, kept between 0 and maxHeaderScroll.
            int dragOffset = 0;

            // categoryScroll counts scrolling done after the header is fully hidden;
            // searchBarTargetHeight is the height the bar is being driven towards.
            int categoryScroll = 0;
            int searchBarTargetHeight = 0;
            int lastHeaderTranslation;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The view's offset only decides whether the feed is at the very top; everything
                // else uses totalScroll.
                final int verticalOffset = recyclerView.computeVerticalScrollOffset();

                // At the top the count is reset so a fling that overshoots cannot leave a stale
                // value.
                if (recyclerView.computeVerticalScrollOffset() <= 0) {
                    totalScroll = 0;
                }

                // Upward moves (negative dy) are ignored while the count is 0, so a pull at the
                // top never drives it negative.
                if (dy >= 0 || totalScroll != 0) {
                    totalScroll += dy;
                }

                // Picks up the header height lazily if the splash code has not set it yet.
                if (backgroundHeaderHeight == 0) {
                    backgroundHeaderHeight = backgroundHeaderView.getMeasuredHeight();
                }

                // At the top the splash is shown at full header height, the icon is upright and
                // the settings button and craftlog view are fully visible (size and fade only
                // after the header animation).
                if (verticalOffset <= 0) {
                    if (splashView.getVisibility() != View.VISIBLE) {
                        splashView.setVisibility(View.VISIBLE);
                    }

                    if (isHeaderAnimated) {
                        splashView.getLayoutParams().height = backgroundHeaderHeight;
                        splashView.requestLayout();
                    }

                    verticalIconImageView.setRotation(0);

                    if (isHeaderAnimated) {
                        settingsHeaderButton.setAlpha(1);

                        if (craftlogView != null) {
                            craftlogView.setAlpha(1);
                            if (craftlogView.getVisibility() != View.VISIBLE) {
                                craftlogView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    // Once scrolling passes the whole background header, the splash collapses to
                    // nothing, the icon is turned upside down and the header buttons are hidden.
                    if (totalScroll > backgroundHeaderHeight) {
                        if (splashView.getVisibility() != View.GONE) {
                            splashView.setVisibility(View.GONE);
                        }

                        if (isHeaderAnimated) {
                            splashView.getLayoutParams().height = 0;
                            splashView.requestLayout();
                        }

                        verticalIconImageView.setRotation(180);

                        if (isHeaderAnimated) {
                            settingsHeaderButton.setAlpha(0);

                            if (craftlogView != null) {
                                craftlogView.setAlpha(0);
                                if (craftlogView.getVisibility() != View.GONE) {
                                    craftlogView.setVisibility(View.GONE);
                                }
                            }
                        }
                    } else {
                        // Between the two, the splash shrinks by each dy while the icon turns in
                        // proportion to the scroll.
                        if (splashView.getVisibility() != View.VISIBLE) {
                            splashView.setVisibility(View.VISIBLE);
                        }

                        if (isHeaderAnimated) {
                            splashView.getLayoutParams().height -= dy;
                            splashView.requestLayout();
                        }

                        // Example: a 500 px header scrolled by 150 px turns the icon by 150 / 500
                        // * 180 = 54 degrees.
                        verticalIconImageView.setRotation((float) totalScroll / backgroundHeaderHeight * 180);

                        // The buttons fade over the first 60% of the header: with 500 px the range
                        // is 300 px, so 150 px of scroll gives alpha 1 - 150 / 300 = 0.5, and the
                        // result is clamped to 0..1.
                        float fadeRange = backgroundHeaderHeight * .6f;
                        float alpha = 1 - (totalScroll / fadeRange);

                        if (alpha < 0) {
                            alpha = 0;
                        } else if (alpha > 1) {
                            alpha = 1;
                        }

                        if (isHeaderAnimated) {
                            settingsHeaderButton.setAlpha(alpha);

                            if (craftlogView != null) {
                                craftlogView.setAlpha(alpha);
                                if (craftlogView.getVisibility() != View.VISIBLE) {
                                    craftlogView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }

                // Mirrors feed scrolling onto the app bar. At the top the offset is forced to 0.
                // Otherwise the offset reported is minus the drag offset as clamped to
                // 0..maxHeaderScroll, and only then is this event's delta added, so the reported
                // value trails the scroll by one event.
                if (offsetListener != null) {
                    if (totalScroll == 0) {
                        previousTotalScroll = totalScroll;

                        appBarOffset = 0;
                        offsetListener.onOffsetChanged(appBarLayout, 0);

                    } else {

                        // Delta since the previous event: positive while scrolling down the list,
                        // negative while scrolling back.
                        int dt = (totalScroll - previousTotalScroll);

                        if (dragOffset > maxHeaderScroll) {
                            dragOffset = maxHeaderScroll;
                        } else if (dragOffset < 0) {
                            dragOffset = 0;
                        }

                        appBarOffset = -dragOffset;
                        offsetListener.onOffsetChanged(appBarLayout, appBarOffset);

                        // The drag offset moves only when it can still go in that direction: down
                        // while under the limit, up while above 0.
                        if ((dragOffset < maxHeaderScroll && dt > 0) || (dragOffset > 0 && dt < 0))
                            dragOffset += dt;

                        previousTotalScroll = totalScroll;
                    }
                }

                // headerHeight must be known before it is used as a divisor and translation limit
                // below.
                captureHeaderHeight();

                // Elevation rises linearly with the scroll share of the header: min 4 px, max 12
                // px, header 200 px and 100 px scrolled give 4 + 8 * 0.5 = 8 px. At or past the
                // max it is set once to the max; below, it is floored at 0.
                float percentage = totalScroll / (float) headerHeight;
                float adder = (elevationMax - elevationMin) * (percentage);
                float newElevation = elevationMin + adder;

                if (newElevation >= elevationMax && searchBar.getCardElevation() != elevationMax) {
                    searchBar.setCardElevation((int) elevationMax);
                } else if (newElevation < elevationMax) {
                    if (newElevation < 0) {
                        newElevation = 0;
                    }
                    searchBar.setCardElevation((int) newElevation);
                }

                // Three bands by totalScroll: at 0 everything is reset and the bar gets its full
                // height; below headerHeight the header and bar slide up by exactly the scroll;
                // from headerHeight on they stay pinned at -headerHeight and the category strip
                // starts to collapse.
                if (totalScroll == 0) {
                    lastHeaderTranslation = totalScroll;
                    topHeaderContainer.setTranslationY(0);
                    searchBar.setTranslationY(0);
                    searchBarTargetHeight = totalSearchBarHeight;
                    applySearchBarHeight();
                    categoryScroll = 0;
                    topSearchesScrollView.setTranslationY(0);


                } else if (totalScroll < headerHeight) {
                    // Header and search bar move together, 1 px of translation per pixel scrolled,
                    // with the strip still in place.
                    lastHeaderTranslation = totalScroll;
                    topHeaderContainer.setTranslationY(-totalScroll);
                    searchBar.setTranslationY(-totalScroll);
                    searchBarTargetHeight = totalSearchBarHeight;
                    applySearchBarHeight();
                    categoryScroll = 0;
                    topSearchesScrollView.setTranslationY(0);
                } else if (totalScroll >= headerHeight) {
                    // The pinned translation is set only when it changed, to avoid repeated layout
                    // work on each scroll event.
                    if (topHeaderContainer.getTranslationY() != -headerHeight) {
                        lastHeaderTranslation = headerHeight;
                        topHeaderContainer.setTranslationY(-headerHeight);
                        searchBar.setTranslationY(-headerHeight);
                    }

                    // The target is first clamped between the bar-only height and the full height,
                    // so it always stays in that range even after large flings.
                    if (collapsibleSearch) {
                        if (searchBarTargetHeight > totalSearchBarHeight) {
                            searchBarTargetHeight = totalSearchBarHeight;
                        } else if (searchBarTargetHeight < searchBarHeight) {
                            searchBarTargetHeight = searchBarHeight;
                        }

                        // Once the strip has scrolled its full height it is moved fully up and the
                        // bar shrinks to its own height; before that the strip moves by
                        // categoryScroll and the bar takes the current target.
                        if (categoryScroll >= categoriesHeight && topSearchesScrollView.getTranslationY() != categoriesHeight) {
                            topSearchesScrollView.setTranslationY(-categoriesHeight);
                            searchBarTargetHeight = searchBarHeight;
                            applySearchBarHeight();
                        } else if (categoryScroll < categoriesHeight) {
                            topSearchesScrollView.setTranslationY(-categoryScroll);
                            applySearchBarHeight();
                        }

                        // Lowering the target after applying it means the next event applies this
                        // event's shrink.
                        searchBarTargetHeight -= dy;
                    }

                    // Only grows in the pinned band; the other bands reset it to 0, so the strip
                    // collapse always starts when the header is fully hidden.
                    categoryScroll += dy;
                }
            }

            // Writes the target height only when it differs from the current layout height,
            // avoiding a layout request per scroll event.
            private void applySearchBarHeight() {
                if (searchBar.getLayoutParams().height != searchBarTargetHeight) {
                    searchBar.getLayoutParams().height = searchBarTargetHeight;
                    searchBar.requestLayout();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }
        });

        // Shared-element names are resolved from localized strings once, when the view is first
        // created.
        this.transitionCoverPhoto = LocalizedStrings.getString(R.string.transition_craft_item_cover_photo);
        this.transitionTitle = LocalizedStrings.getString(R.string.transition_craft_item_title);
        this.transitionUserArea = LocalizedStrings.getString(R.string.transition_craft_item_user_area);
        this.transitionFavoriteContainer = LocalizedStrings.getString(R.string.transition_craft_item_favorite_container);
        this.transitionToolbar = LocalizedStrings.getString(R.string.transition_toolbar);
        this.transitionAppBarLayout = LocalizedStrings.getString(R.string.transition_app_bar_layout);
        this.transitionReactionsContainer = LocalizedStrings.getString(R.string.transition_craft_item_reactions_container);
        this.transitionSeparatorLine = LocalizedStrings.getString(R.string.transition_craft_item_separator_line);
        this.transitionViewCountText = LocalizedStrings.getString(R.string.transition_view_count_text);

        // The progress spinner offset needs the search bar's final bottom edge, so it is set after
        // the first layout and the listener removes itself at once.
        mainContent.requestFocus();
        mainContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewUtils.removeGlobalLayoutListener(mainContent, this);
                int offset = ScreenUtils.dpToPx(getContext(), 20);
                // The spinner starts at the bar's bottom edge and pulls down to 20 dp below it, so
                // it never appears behind the header.
                swipeRefreshLayout.setProgressViewOffset(false, searchBar.getBottom(), searchBar.getBottom() + offset);
            }
        });

        craftlogView = rootView.findViewById(R.id.craftlog);
        craftlogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
                startActivity(intent);
            }
        });

        // The logo container's first child shows the same welcome text as the splash title, which
        // starts invisible and is faded in by the splash.
        RelativeLayout textContainer = rootView.findViewById(R.id.text_logo_container);
        TextView textLogoView = (TextView) textContainer.getChildAt(0);
        splashTitle = rootView.findViewById(R.id.splash_title);
        splashTitle.setAlpha(0);
        String welcomeText = splashTitle.getText().toString();
        splashTitle.setText(welcomeText);
        textLogoView.setText(welcomeText);

        // Taps on the bar and on the read-only text field go through scrollToTop rather than
        // focusing the field.
        View.OnClickListener searchClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollToTop((OnCompleteListener) null);
            }
        };

        searchBar.setOnClickListener(searchClickListener);

        // Loaded once here; the receiver and onReceive trigger later reloads.
        refreshTopSearches();


        // The animated image starts with the static search icon; getBackToSearchIcon and onResume
        // swap it later.
        if (isLegacyLayout) {
            searchAnimationContainer = searchBar.findViewById(R.id.image_view_animation_container);
            searchAnimationContainer.setVisibility(View.VISIBLE);

            searchIconDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_menu_search_comp);
            searchAnimatedDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_menu_to_search_animated);

            searchAnimationImage = (AppCompatImageView) searchBar.findViewById(R.id.image_view_animation);
            searchAnimationImage.setImageDrawable(searchIconDrawable);
        }

        // The field is made non-editable and non-focusable so it behaves as a button;
        // setSearchText still writes into it to show the current query.
        searchEditText = (EditText) rootView.findViewById(R.id.search_bar_edit_text);
        searchEditText.setClickable(false);
        searchEditText.setKeyListener(null);
        searchEditText.setFocusable(false);
        searchEditText.setFocusableInTouchMode(false);
        searchEditText.setCursorVisible(false);
        searchEditText.setOnClickListener(searchClickListener);

        searchBarButton = searchBar.findViewById(R.id.btn_bars_search_bar);
        badgeTextView = (TextView) searchBar.findViewById(R.id.btn_bars_text_view_badge);
        rightIconsContainer = searchBar.findViewById(R.id.right_icons_container);
        micIcon = searchBar.findViewById(R.id.search_bar_mic_icon);

        // The mic is shown only when voice search is available; otherwise setSearchText hides the
        // whole right icon group for empty queries.
        if (voiceSearchEnabled) {
            micIcon.setVisibility(View.VISIBLE);
        } else {
            micIcon.setVisibility(View.GONE);
        }

        micIcon.setClickable(true);
        micIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).startVoiceSearch();
                }
            }
        });

        // Clearing asks the activity to close search and resets the scroll flag when that
        // animation ends; the text is cleared at once, even when the host is not HomeActivity.
        clearIcon = searchBar.findViewById(R.id.search_bar_clear_icon);
        clearIcon.setClickable(true);
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).closeSearch(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            isScrollingToTop = false;

                            onSearchClosed();
                        }
                    });
                }

                searchEditText.setText("");
            }
        });

        // The menu button starts transparent; its visibility is hidden entirely when
        // isLegacyLayout holds.
        searchBarButton.setOnClickListener(menuClickListener);
        searchBarButton.setAlpha(0);

        searchIcon = (IconTextView) rootView.findViewById(R.id.icon_search);

        if (isLegacyLayout) {
            searchIcon.setVisibility(View.GONE);
            searchBarButton.setVisibility(View.GONE);
        }

        // On tablets wider than the content container the root is restyled as an inner container;
        // updateFeedPadding adds the matching side padding.
        if (DeviceUtils.isTabletWiderThanContainer(getContext())) {
            ViewUtils.applyInnerContainerStyle(getContext(), (ViewGroup) rootView, false);
        }

        headerLayout = rootView.findViewById(R.id.header_layout);

        // An unspecified measure gives the header a height before first layout, which
        // updateFeedPadding uses as the feed's top padding.
        if (headerLayout.getMeasuredHeight() == 0) {
            headerLayout.measure(0, 0);
        }

        updateFeedPadding();

        // The content starts a full screen height below its place; the splash slides it up to 0
        // over 1000 ms.
        final View mainContentContainer = rootView.findViewById(R.id.main_content_container);
        mainContentContainer.setTranslationY(ScreenUtils.getDisplayMetrics(getActivity()).heightPixels);

        splashView = (ViewGroup) rootView.findViewById(R.id.splash);
        final View logoContainer = splashView.findViewById(R.id.logo_container);
        verticalIconImageView = (AppCompatImageView) logoContainer.findViewById(R.id.vertical_icon_image_view);
        // Starts at 360 degrees so the splash can spin it back to 0.
        verticalIconImageView.setRotation(360f);

        if (Flavor.woodworkType.equals(CraftApplication.requireInstance().getConfigValue())) {
            verticalIconImageView.setImageResource(R.drawable.ic_vertical);
        }

        final View splashBrand = splashView.findViewById(R.id.splash_brand);
        CraftApplication.requireInstance().setupTextView(splashView, R.id.splash_title, R.id.splash_brand);

        // Hidden until the splash height animation ends, when it fades in over 200 ms.
        settingsHeaderButton.setAlpha(0);

        // After a 1200 ms pause the splash needs the background header height. If a forced measure
        // still gives 0, it waits for a layout that reports a non-zero height. It does nothing
        // once getActivity() is null. Errors are logged because this runs from the handler with no caller to
        // throw to. onDestroy drops the pending run.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getActivity() == null) {
                        return;
                    }

                    // The runnable may fire before layout, so it forces a measure and only falls
                    // back to a layout listener when the height is still 0; the splash then starts
                    // once, from whichever path got the height.
                    if (backgroundHeaderView.getMeasuredHeight() == 0) {
                        backgroundHeaderView.measure(0, 0);
                        if (backgroundHeaderHeight == 0) {
                            backgroundHeaderHeight = backgroundHeaderView.getMeasuredHeight();
                        }
                    }

                    if (backgroundHeaderHeight == 0) {
                        backgroundHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (backgroundHeaderView.getMeasuredHeight() != 0) {
                                    ViewUtils.removeGlobalLayoutListener(backgroundHeaderView, this);
                                    backgroundHeaderHeight = backgroundHeaderView.getMeasuredHeight();

                                    animateSplashLogo(logoContainer, splashBrand, mainContentContainer);
                                }
                            }
                        });

                    } else {
                        animateSplashLogo(logoContainer, splashBrand, mainContentContainer);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }, 1200);

        // A second, independent check right after scheduling the splash: it fills the header
        // height now, or waits for the first layout with a non-zero height, then calls
        // onHeaderMeasured, whose body is empty.
        if (backgroundHeaderHeight == 0) {
            backgroundHeaderHeight = backgroundHeaderView.getMeasuredHeight();
        }

        if (backgroundHeaderHeight == 0) {
            backgroundHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int measuredHeight = backgroundHeaderView.getMeasuredHeight();
                    if (measuredHeight > 0) {
                        ViewUtils.removeGlobalLayoutListener(backgroundHeaderView, this);
                        backgroundHeaderHeight = backgroundHeaderView.getMeasuredHeight();

                        onHeaderMeasured();
                    }
                }
            });
        } else {
            onHeaderMeasured();
        }

        // The adapter takes the recycler and refresh layout so it can drive loading and the
        // spinner itself; the current permission state and the grid choice are passed in.
        feedAdapter = new HomeAdapter(getActivity(), recyclerView, swipeRefreshLayout, checkPermissions(), useGridLayout);
        feedAdapter.setListener(new BaseRecyclerAdapter.ListStateListener() {
            @Override
            public void onLoadStart() {
            }

            @Override
            public void onEmptyChanged(boolean isEmpty) {
                // Defers the refresh while the activity is transparent or getUserVisibleHint() is false.
                // processPendingRefresh consumes the flag later.
                if (isActivityTransparent() || !getUserVisibleHint()) {
                    pendingRefresh = true;
                }
            }

            @Override
            public void onLoadFailure(final Failure failure) {
                // noop
            }
        });

        // Section taps route through openStoriesOrItem, which handles the stories placeholder and
        // craft items.
        feedAdapter.setSectionsModel((object, i, viewHolder) -> openStoriesOrItem(object, i, viewHolder));

        // Section footers open the full list: inside the content fragment when there is one,
        // otherwise in a separate activity, with the same four fields from the section model.
        feedAdapter.setListener(new HomeAdapter.SectionClickListener() {
            @Override
            public void onSectionClick(JSONObject model, HomeAdapter.SectionFooterHolder holder) {
                if (hasContentFragment()) {
                    final CraftItemListFragment fragment = CraftItemListFragment.newInstance(
                            model.optString("sectionTitle"),
                            model.optString("languageTag"),
                            model.optString("nextUrl"),
                            model.optString("sectionType"));

                    getContentFragment().replaceFragment(fragment, fragment.getSessionKey());
                } else {
                    CraftItemListActivity.start((Activity) getContext(),
                            model.optString("sectionTitle"),
                            model.optString("languageTag"),
                            model.optString("nextUrl"),
                            model.optString("sectionType"));
                }
            }
        });
        // Card taps on woodwork items on Lollipop and later take the transition path; other
        // verticals open through the launcher.
        feedAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final JSONObject model, final int position, final RecyclerView.ViewHolder holder) {
                String vertical = model.optString("vertical");

                if (vertical != null) {
                    if ("woodwork".equals(vertical) && AndroidVersions.lollipopOrLater) {
                        if (appBarOffset == 0) {
                            openItemWithTransition(model, position, holder);
                        } else {
                            openItemWithTransition(model, position, holder);
                        }
                    } else {
                        IntentLauncher.openVerticalObject(getSelf(), model);
                    }
                }
            }
        });

        // A card's action button shows the emoji popup; a reaction picked on the card itself is
        // submitted directly, on the activity.
        feedAdapter.setReactionListener(new HomeAdapter.ReactionListener() {
            @Override
            public void onCardActionClick(final JSONObject craftItem, final int position) {
                showEmojiPopup(craftItem, position);
            }

            @Override
            public void onReactionSelected(final JSONObject craftItem, final int position, final String reaction) {
                runOnActivity(new Runnable() {
                    @Override
                    public void run() {
                        submitReaction(craftItem, position, reaction);
                    }
                });
            }
        });

        // Comment taps go to checkExperience; favorite taps go to the collections flow on the
        // activity thread.
        feedAdapter.setFavoriteListener(new HomeAdapter.CardActionListener() {

            @Override
            public void onCommentClick(final JSONObject model, final int position) {
                checkExperience(model);
            }

            @Override
            public void onFavoriteClick(final JSONObject model, final int position, final View view, final boolean isFavorited) {
                runOnActivity(() -> handleFavorite(isFavorited, model, view));
            }

            private void handleFavorite(final boolean isFavorited, final JSONObject model, final View view) {
                // The inline popup is used only on small screens for items not yet favorited.
                // Every other case under HomeActivity gets the dialog.
                if (!isLargeScreen() && !isFavorited && getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).openCollections(model, "home", view);
                } else if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).openCollections(model, "home");
                }
            }
        });

        // Without permissions the offline card is updated right away; the adapter got the same
        // permission state at construction.
        boolean hasPermissions = checkPermissions();

        if (!hasPermissions) {
            refreshFeedAfterVisibility(checkPermissions(), hasPermissions);
        }

        // The registered task switches the adapter's refresh state on and off as its condition
        // changes.
        registerListener(new ConditionalTask() {
            @Override
            public void onConditionFalse() {
                setRefreshing(false);
            }

            @Override
            public void onConditionTrue() {
                setRefreshing(true);
            }
        });

        return rootView;
    }

    /**
     * On Lollipop and later the settings button first plays its open animation and the settings
     * screen starts when that ends; earlier versions start it at once. Either way a host other
     * than HomeActivity opens nothing.
     */
    private void openSettings(final View v) {
        boolean isCreated = AndroidVersions.lollipopOrLater;

        if (isCreated) {
            animateSearchBar(isCreated, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (getActivity() instanceof HomeActivity) {
                        ContentSettingsActivity.start(getActivity());
                    }
                }
            });
        } else if (getActivity() instanceof HomeActivity) {
            ContentSettingsActivity.start(getActivity());
        }
    }

    /**
     * A stories placeholder opens the share action instead of an item. Craft items are tracked,
     * then opened inside getParentFragment() when it is a NavigationFragment, or as a separate screen otherwise.
     * Any other type does nothing.
     */
    private void openStoriesOrItem(final JSONObject craftItem, final int position, final RecyclerView.ViewHolder viewHolder) {
        // Items are told apart by the type field; the placeholder and craft item values are
        // checked in turn.
        boolean isStories = "_storiesPlaceholder".equals(craftItem.optString("type"));

        if (isStories) {
            IntentLauncher.shareWhatsapp(getActivity(), "stories");
        } else {
            boolean isCraftItem = "craft_item".equals(craftItem.optString("type"));
            if (isCraftItem) {

                AnalyticsHelper.trackEventAsync(
                        "Stories View",

                        "Item ID", craftItem.optLong("id"),
                        "Item Root ID", craftItem.optInt("rootId"),
                        "Language", craftItem.optInt("languageTag")
                );

                // Inside a navigation fragment the item replaces the current child under the tag
                // "item" followed by the id, for example "item42".
                if (getParentFragment() != null && NavigationFragment.class.isInstance(getParentFragment())) {
                    final CraftItemFragment fragment = CraftItemFragment.newInstanceFromJson(craftItem);
                    ((NavigationFragment) getParentFragment()).replaceFragment(fragment, "item" + craftItem.opt("id"));
                } else {
                    IntentLauncher.openVerticalObject(getActivity(), craftItem);
                }
            }
        }
    }

    /**
     * Refresh state is held by the adapter; reset with true starts a reload and with false ends
     * the refresh state.
     */
    private void setRefreshing(boolean refreshing) {
        feedAdapter.reset(refreshing);
    }

    /**
     * The top searches are loaded into the search bar; when the response arrives the activity
     * reloads its suggestions. The completion callback does nothing.
     */
    private void refreshTopSearches() {
        ViewUtils.loadTopSearches(getActivity(), searchBar, new ApiCallback() {
            @Override
            public void onComplete(ApiResponse response) {
            }

            @Override
            public void onResponse(ApiResponse response) {
                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).refreshSuggestions();
                }
            }
        });

    }

    /**
     * Shrinks the splash from its current height to the background header height while raising the
     * logo towards its resting spacing. Example: header 600 px, half inset 8 px and logo 100 px
     * put the logo centre 296 - 50 = 246 px down; with a 40 px end spacing it moves up 206 px.
     * When the centre lies at or above the spacing, the spacing itself is used as the distance.
     */
    private void animateSplashLogo(final View logoContainer, final View logoTextView, final View mainContentContainer) {

        // The logo height is needed for the centring math, so an unlaid-out container is measured
        // first.
        if (logoContainer.getMeasuredHeight() == 0) {
            logoContainer.measure(0, 0);
        }

        int endPadding = ResourceUtils.getDimensionPixelSize(R.dimen.home_header_logo_vertical_spacing_top);
        int halfHeight = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
        int logoHeight = logoContainer.getMeasuredHeight();

        float logoTranslationY = ((backgroundHeaderHeight - halfHeight) / 2f) - logoHeight / 2f;

        final int translationRange = logoTranslationY > endPadding
                ? Math.round(logoTranslationY - endPadding)
                : endPadding;

        // The splash starts from whatever height it has now; the gap to the header height divides
        // every height step below.
        int startHeight = splashView.getMeasuredHeight();
        float deltaHeight = startHeight - backgroundHeaderHeight;

        List<Animator> animations = new ArrayList<>();

        // The brand text fades out in 200 ms, the content slides up in 1000 ms, and after a 400 ms
        // delay the icon turns back to 0 and the height shrinks over 600 ms.
        final ObjectAnimator titleAlpha = ObjectAnimator.ofFloat(logoTextView, "alpha", 1f, 0f);
        titleAlpha.setDuration(200);
        animations.add(titleAlpha);

        final ObjectAnimator translateAnimation = ObjectAnimator.ofFloat(mainContentContainer, "translationY", mainContentContainer.getTranslationY(), 0);
        translateAnimation.setDuration(1000);
        animations.add(translateAnimation);

        ObjectAnimator rotateAnimation = ObjectAnimator.ofFloat(verticalIconImageView, "rotation", 360f, 0);
        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        rotateAnimation.setStartDelay(400);
        rotateAnimation.setDuration(600);
        animations.add(rotateAnimation);

        final ValueAnimator heightAnimator = ValueAnimator.ofInt(startHeight, backgroundHeaderHeight);

        heightAnimator.setStartDelay(400);
        heightAnimator.setDuration(600);
        final float finalDeltaHeight = deltaHeight;
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int intervalHeight = (int) animation.getAnimatedValue();
                // percent runs from 0 to 1 as the height moves from start to target: from 1900 px
                // to 600 px, a frame at 1250 px gives -650 / -1300 = 0.5, so the logo rises half
                // its distance.
                float percent = (intervalHeight - startHeight) / finalDeltaHeight;

                splashView.getLayoutParams().height = intervalHeight;

                // The absolute value keeps the logo moving up whether the splash grows or shrinks.
                int translateTop = Math.round(translationRange * Math.abs(percent));
                logoContainer.setTranslationY(-Math.round(translateTop));
                splashView.requestLayout();
            }
        });

        final AnimatorSet set;
        // When the height animation ends the header is marked animated, so the scroll listener
        // begins resizing it; the activity enables its own header animation, shows the tabs, and
        // the settings button fades in.
        heightAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isHeaderAnimated = true;

                if (getActivity() instanceof HomeActivity) {
                    HomeActivity activity = (HomeActivity) getActivity();
                    activity.setHeaderAnimationEnabled(true);
                    activity.animateInTabs();
                }

                settingsHeaderButton.animate().alpha(1f)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(200);
            }
        });
        animations.add(heightAnimator);

        if (getActivity() instanceof HomeActivity) {
            set = new AnimatorSet();
            set.playTogether(animations);

        } else {
            set = new AnimatorSet();
            set.playTogether(animations);
        }

        // With a content fragment, after the whole set ends its content view gets the bottom
        // padding, and 600 ms later the activity's pending actions run if the fragment is still
        // attached.
        if (hasContentFragment()) {
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    View detail = getContentFragment().findContentView();

                    if (detail != null) {
                        int bottomPadding = ResourceUtils.getDimensionPixelSize(R.dimen.home_bottom_padding);
                        detail.setPadding(0, 0, 0, bottomPadding);

                        if (getActivity() instanceof HomeActivity) {
                            postDelayed2(600, new Runnable() {
                                @Override
                                public void run() {
                                    if (isAttached()) {
                                        ((HomeActivity) getActivity()).runPendingActions();
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }

        final FadeLetterTextView encouragementView = (FadeLetterTextView) splashView.findViewById(R.id.splash_wonderful);

        // In test mode, or when the app was last opened within the past 24 hours (86,400,000 ms),
        // the greeting is skipped and the splash set starts right away.
        boolean abort = AppFlags.testMode;
        if (abort || (SessionManager.getInstance().getLastOpenedTime() >= System.currentTimeMillis() - 86400000)) {
            finishSplash(set, encouragementView, true);
            SessionManager.getInstance().updateLastOpened();
            return;
        }

        try {
            String phrase = getString(R.string.emo_message1, new Object[0]);
            // Letter timing spreads 1400 ms over the words: a four-word phrase gives 350 ms.
            int speed = (int) (1400f / phrase.split(" ").length);
            encouragementView.setAnimateWords(true);
            encouragementView.setLetterDuration(speed);
            encouragementView.setTypeface(FontProvider.getLocalizedRoundedTypeface(getActivity()));
            encouragementView.setText(phrase);
            splashTitle.setAlpha(0);

            final int finalSpeed = speed;
            // When the greeting view calls back, the greeting and title cross-fade and the shrink
            // set starts; any failure setting this up falls back to finishing at once.
            encouragementView.setCallback(() -> animateWelcomeText(finalSpeed, encouragementView, set));
        } catch (Exception e) {
            ErrorLogger.log(e);
            finishSplash(set, encouragementView, true);
        }

        // The open time is stored on both paths, so the greeting plays again only after a 24-hour
        // gap.
        SessionManager.getInstance().updateLastOpened();
    }

    /**
     * Cross-fades the greeting into the title using the letter timing: at 350 ms per letter the
     * title fades in over 850 ms and the greeting out over 650 ms, and the splash set starts when
     * both end.
     */
    private void animateWelcomeText(final int finalSpeed, final FadeLetterTextView encouragementView, final AnimatorSet set) {
        List<Animator> animations = new ArrayList<>();
        AnimatorSet textSwap = new AnimatorSet();

        final ObjectAnimator titleAlpha = ObjectAnimator.ofFloat(splashTitle, "alpha", 0f, 1f);
        titleAlpha.setDuration(finalSpeed + 500);
        animations.add(titleAlpha);

        final ObjectAnimator messageAlpha = ObjectAnimator.ofFloat(encouragementView, "alpha", 1f, 0f);
        messageAlpha.setDuration(finalSpeed + 300);
        animations.add(messageAlpha);

        textSwap.playTogether(animations);
        textSwap.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The title is already visible here, so it is not forced to full opacity.
                        finishSplash(set, encouragementView, false);
                    }
                });

        textSwap.start();
    }

    /**
     * Starts the splash shrink and removes the greeting view from the splash. When hideTitle is
     * true the title is set fully opaque first, as on the paths that skip the cross-fade.
     */
    public void finishSplash(AnimatorSet set, View encouragementView, final boolean hideTitle) {
        if (hideTitle) {
            splashTitle.setAlpha(1);
        }

        // The set starts before the greeting is removed, so the view is detached while the shrink
        // begins.
        set.start();
        encouragementView.setVisibility(View.GONE);
        splashView.removeView(encouragementView);
    }

    /**
     * Places the first card just under the header: the top padding is the header height less a
     * quarter inset, the sides get the adapter's padding only on wide tablets, and the bottom is
     * kept.
     */
    public void updateFeedPadding() {
        // Reads the measured height, so the header must have been measured first, as onCreateView
        // does.
        int verticalOffset = headerLayout.getMeasuredHeight() - ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_quarter);
        int horizontalOffset = 0;

        if (DeviceUtils.isTabletWiderThanContainer(getContext())) {
            horizontalOffset = HomeAdapter.getHorizontalPadding();
        }

        recyclerView.setPadding(horizontalOffset, verticalOffset,
                horizontalOffset, recyclerView.getPaddingBottom());
    }

    /**
     * Swipe-to-refresh reloads the feed only under HomeActivity.
     */
    @Override
    public void onRefresh() {
        if (getActivity() instanceof HomeActivity) {
            reloadFeed();
        }
    }

    private void onHeaderMeasured() {
    }

    /**
     * Reads the height only while it is -1; a 0 read during an early call stays, as only -1
     * triggers a read.
     */
    public void captureHeaderHeight() {
        if (headerHeight == -1) {
            headerHeight = topHeaderContainer.getMeasuredHeight();
        }
    }

    @Override
    public void onItemChanged(final JSONObject craftItem, final JSONObject updatedObject, final int updatedObjectPosition) {
    }

    @Override
    public String getTrackingName() {
        return "Home View";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Pairs with the registration in onAttach(Activity), so broadcasts stop once the fragment
     * leaves the activity.
     */
    @Override
    public void onDetach() {
        BroadcastManagerHelper.unregisterReceiver(getActivity(), broadcastReceiver);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Drops the delayed splash runnable, so it cannot run after destruction.
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }

        super.onDestroy();
    }

    /**
     * Receives the actions registered in onAttach(Activity). Several handlers only set flags when
     * the screen is not in front, leaving the real work to onResume or processPendingRefresh.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastManagerHelper.ActionReceiver() {

        // Marks the first following update after creation, which never fetches.
        boolean firstEvent = true;

        @Override
        public void onTopQueriesShouldRefresh(final Intent intent) {
            refreshTopSearches();
        }

        // Only add and delete actions matter. While the activity is transparent the refresh is
        // deferred through needsRefresh; otherwise the list is redrawn unless the adapter is
        // already refreshing.
        @Override
        public void onCollectionsUpdate(final Intent intent) {
            if (intent != null) {
                String action = intent.getStringExtra("action");

                if ("deleteItem".equals(action) ||
                        "addItem".equals(action)) {
                    final boolean finalHasResumed = isActivityTransparent();

                    if (finalHasResumed) {
                        needsRefresh = finalHasResumed;
                    } else if (!feedAdapter.isRefreshing()) {
                        feedAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        public void onHomeShouldRefresh(final Intent intent) {
            reloadFeed();
        }

        // The updated item arrives as JSON in the intent and replaces the feed's copy; a missing
        // or malformed extra is logged and ignored.
        @Override
        public void onItemUpdate(final Intent intent, final long craftItemId, final long parentId, final long rootId, final long languageTag) {
            try {
                String jsonString = intent.getStringExtra("Extra.CRAFT_ITEM_JSON");
                JSONObject updatedCraftItem = new JSONObject(jsonString);

                feedAdapter.replaceItem(updatedCraftItem, true);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public void onItemUpdateError(final Intent intent, final long craftItemId, final long parentId, final long rootId, final long languageTag) {

        }

        @Override
        public void onItemDelete(final Intent intent, final long craftItemId, final long parentId, final long rootId, final boolean isError, final long languageTag) {

        }

        // Reaction changes elsewhere redraw the list, except in test mode.
        @Override
        public void onReactionsManagerUpdated(final Intent intent) {
            if (!AppFlags.testMode) {
                if (feedAdapter != null) {
                    feedAdapter.notifyDataSetChanged();
                }
            }
        }

        // Fetches only from the second update on, with at least one followed query and no request
        // in flight; it then calls updateFeed(false, true). The first event is consumed even when
        // the count is 0.
        @Override
        public void onFollowingsUpdate(final Intent intent) {
            int followingCount = FollowManager.followCount("search_query");

            if (followingCount > 0) {
                boolean shouldFetch = firstEvent;

                if (!shouldFetch && feedAdapter != null && !feedAdapter.isRequestInFlight() && !AppFlags.testMode) {
                    updateFeed(shouldFetch, !firstEvent);
                }
            }

            firstEvent = false;
        }

        // Toggling a followed query shows the spinner, and once no search requests are pending it
        // either reloads now or sets pendingSearchRefresh. With requests still pending it does
        // nothing more.
        @Override
        public void onToggleFollow(final Intent intent, final String type, final String key, final boolean isFollowing) {
            boolean isQuery = "search_query".equals(type);
            if (isQuery && feedAdapter != null) {
                swipeRefreshLayout.setRefreshing(isQuery);

                if (FollowManager.pendingSearchRequests.get() == 0) {
                    // A reload runs now only when the fragment is resumed, visible and search is
                    // closed; otherwise it waits for processPendingRefresh.
                    if (isResumed() && getUserVisibleHint() && !isHomeActive()) {
                        reloadFeed();
                    } else {
                        pendingSearchRefresh = isQuery;
                    }
                }
            }
        }

        @Override
        public void onSystemLocaleChanged(final Intent intent) {
            refreshTopSearches();
        }

        // The settings button is shown only when the application holds at least one JSON object; a
        // null or empty list hides it.
        @Override
        public void onUserUpdate(final Intent intent) {
            if (showSettings) {
                final CraftApplication app = CraftApplication.requireInstance();

                ArrayList<JSONObject> objects = app.getJsonObjects();

                if (objects != null && objects.size() > 0) {
                    settingsHeaderButton.setVisibility(View.VISIBLE);
                } else {
                    settingsHeaderButton.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Points the user at the settings button once the follow screen closed asking for settings.
     */
    public void showSettingsHint() {
        // Does nothing before onCreateView has found the button.
        if (settingsHeaderButton != null) {
            settingsHeaderButton.setVisibility(View.VISIBLE);
            settingsHeaderButton.animate().alpha(1f).setDuration(200);
        }
    }

    /**
     * A reload leaves the following flag off and starts a refresh.
     */
    public void reloadFeed() {
        updateFeed(false, true);
    }

    /**
     * Gate for animated item opening: openItemWithTransition sets the counter to 0 and each
     * onItemOpened call adds 1. Opening goes on only when the counter equals the threshold.
     * Starting at 2 and 2 means nothing is pending at first.
     */
    int sectionCounter = 2;
    int sectionCountThreshold = 2;

    /**
     * isFollowing is passed to the adapter as its loading flag and isRefresh starts or ends the
     * refresh state.
     */
    public void updateFeed(final boolean isFollowing, final boolean isRefresh) {
        if (feedAdapter != null) {
            feedAdapter.setLoading(isFollowing);
            setRefreshing(isRefresh);
        }
    }

    /**
     * Each finished step (card animation or scroll settle) calls here; the step that brings the
     * counter to the threshold opens the item, and any later calls do nothing. Example with
     * threshold 2: scroll settles (1), animation ends (2), item opens.
     */
    public void onItemOpened(final JSONObject craftItem, final int position, final RecyclerView.ViewHolder viewHolder) {
        sectionCounter++;

        if (sectionCounter == sectionCountThreshold && getActivity() instanceof HomeActivity) {
            // Without a navigation parent the activity plays the transition; with one the item is
            // opened inside it.
            if (getParentFragment() == null || !(getParentFragment() instanceof NavigationFragment)) {
                ((HomeActivity) getActivity()).openItemWithTransition(craftItem, position, viewHolder);
            } else {
                openItemFallback(craftItem, position, viewHolder);
            }
        }
    }

    /**
     * Plays the card's own opening before the item is shown. If a previous opening is still
     * counting, the tap is ignored. The holder must be a GridCardHolder, as it is cast without a
     * check.
     */
    public void openItemWithTransition(final JSONObject craftItem, final int position, final RecyclerView.ViewHolder viewHolder) {

        HomeActivity activity = (HomeActivity) getActivity();
        boolean isCreated = useAnimatedSearch;
        if (isCreated) {
            // The pending check must come before the counter is reset below.
            boolean isPending = isSectionPending();
            if (isPending) {
                return;
            }

            onSearchOpened();

            final HomeAdapter.GridCardHolder holder = (HomeAdapter.GridCardHolder) viewHolder;
            holder.isAnimating = isCreated;

            final Animator searchAnimation;
            // Without a content fragment the item opens inline at once and the search bar is
            // hidden; with one, the bar fades out over 200 ms as part of the card animation.
            if (!hasContentFragment()) {
                activity.openItemInline(craftItem, position, viewHolder);
                searchBar.setVisibility(View.GONE);
                searchAnimation = null;
            } else {
                searchAnimation = ObjectAnimator.ofFloat(searchBar, View.ALPHA, searchBar.getAlpha(), 0).setDuration(200);
            }

            sectionCounter = 0;

            // A card no longer laid out cannot be animated, so the plain opening path is used.
            final View view = recyclerView.getLayoutManager().findViewByPosition(position);

            if (view == null) {
                openItemFallback(craftItem, position, viewHolder);
                return;
            }

            // A card already at the drag limit needs only its animation (threshold 1); any other
            // card also needs its scroll to settle (threshold 2).
            final int top = view.getTop();
            if (top == maxHeaderScroll) {
                sectionCountThreshold = 1;
            } else {
                sectionCountThreshold = 2;

                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                        if (newState == 0) {
                            HomeFragment.this.recyclerView.removeOnScrollListener(this);
                            recyclerView.removeOnScrollListener(this);

                            onItemOpened(craftItem, position, viewHolder);
                        }
                    }
                });

                // Scrolls the card to the drag limit: a top of 500 px with a 190 px limit scrolls
                // 310 px.
                int scrollY = top - maxHeaderScroll;
                recyclerView.smoothScrollBy(0, scrollY);
            }

            // On older SDKs the animation step is counted at once.
            if (AndroidVersions.hasLollipopSdk()) {
                holder.animateIn(searchAnimation, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        onItemOpened(craftItem, position, viewHolder);
                    }
                });
            } else {
                onItemOpened(craftItem, position, viewHolder);
            }
        } else {
            openItemFallback(craftItem, position, viewHolder);
        }
    }

    public void onSearchOpened() {

    }

    public void onSearchClosed() {
    }

    public void onSearchFocusGained(){

    }

    /**
     * Inside a navigation fragment the holder is kept for onStart's return animation and the item
     * opens there; otherwise the activity opens it inline and plays its transition.
     */
    protected void openItemFallback(final JSONObject craftItem, final int position, final RecyclerView.ViewHolder viewHolder) {
        // The host is cast before the branch, so both paths expect a HomeActivity host.
        HomeActivity activity = (HomeActivity) getActivity();
        if (getParentFragment() != null && NavigationFragment.class.isInstance(getParentFragment())) {
            this.pendingViewHolder = viewHolder;
            openVertical(craftItem);
        } else {
            activity.openItemInline(craftItem, position, viewHolder);
            activity.openItemWithTransition(craftItem, position, viewHolder);
        }
    }

    /**
     * Brings the search bar back with a fade-in.
     */
    public void resetSearchBar() {
        ViewAnimations.fadeIn(searchBar);
    }

    public boolean canShowSearch() {
        return true;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final List<androidx.core.util.Pair> pairs = new ArrayList();

        // When system bar transitions are supported, the status and navigation bar backgrounds are
        // paired with the window's standard transition names.
        if (AndroidVersions.supportsSystemBarTransitions) {
            final View statusBar = getActivity().findViewById(android.R.id.statusBarBackground);
            final View navigationBar = getActivity().findViewById(android.R.id.navigationBarBackground);

            final androidx.core.util.Pair<View, String> pair = androidx.core.util.Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME);
            final androidx.core.util.Pair<View, String> navPair = androidx.core.util.Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME);

            pairs.add(pair);
            pairs.add(navPair);
        }

        boolean isLollipopSdk = AndroidVersions.hasLollipopSdk();

        // On Lollipop and later the app bar gets a fade transition and shared elements entering
        // the window animate their bounds.
        if (isLollipopSdk) {
            TransitionUtils.applyTransition(getActivity(), new Fade(), appBarLayout);

            getActivity().getWindow().setSharedElementEnterTransition(new ChangeBounds());
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        // Registered before super.onAttach so broadcasts are received from attachment on.
        // onDetach unregisters.
        BroadcastManagerHelper.registerReceiver(getActivity(), broadcastReceiver,
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COLLECTIONS_UPDATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE_ERROR",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FOLLOWINGS_UPDATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_HAS_UPDATED_REACTIONS_MANAGER",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_TOP_QUERIES_SHOULD_REFRESH",
                "com.garralix.android.util.BroadcastManagerHelper.SYSTEM_LOCALE_CHANGED",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_HOME_SHOULD_REFRESH");

        super.onAttach(activity);
    }

    /**
     * Pending posts on uiHandler are dropped with the view; the root is kept, so onCreateView
     * returns it on a later call.
     */
    @Override
    public void onDestroyView() {
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * The first call only marks hasResumed; later calls refresh the offline card with the
     * visibility and reload the top searches when visible.
     */
    @Override
    public void onReceive(final Intent intent, final boolean isVisibleToUser) {
        super.onReceive(intent, isVisibleToUser);

        if (hasResumed) {
            refreshFeedAfterVisibility(isVisibleToUser, hasResumed);

            if (isVisibleToUser) {
                refreshTopSearches();
            }
        } else {
            hasResumed = true;
        }
    }

    /**
     * Passes the visibility on to the adapter's offline card; isDowngrading is not read.
     */
    public void refreshFeedAfterVisibility(final boolean isVisibleToUser, final boolean isDowngrading) {
        feedAdapter.updateOfflineCard(isVisibleToUser, true);
    }


    /**
     * The popup's listener is replaced on every call, so a pick always applies to the card that
     * last opened it.
     */
    private void showEmojiPopup(final JSONObject craftItem, final int position) {
        emojiPopup.setListener(new EmojiGridView.EmojiCallback() {
            @Override
            public void onEmojiSelected(EmojiItem emoji) {
                emojiPopup.dismiss();

                runOnActivity(new Runnable() {
                    @Override
                    public void run() {
                        String reaction = emoji.getEmoji();

                        // Picking a reaction the current user already has on the item does
                        // nothing; otherwise it becomes the current reaction and is submitted.
                        if (JsonResponseUtils.hasReaction(craftItem, currentUserId.longValue(), reaction)) {
                            return;
                        }

                        ReactionManager.setCurrentReaction(craftItem, reaction);
                        submitReaction(craftItem, position, reaction);
                    }
                });
            }
        });

        emojiPopup.show();
    }

    /**
     * Updates the item first: the reaction is applied to the JSON and the visible row rebound,
     * then the request runs on the single executor so the UI does not wait.
     */
    private void submitReaction(final JSONObject craftItem, final int position, final String reaction) {
        boolean isAdding = ReactionManager.applyReaction(craftItem, SessionManager.getInstance().getUserId(), reaction);
        // Rows scrolled off screen have no holder and rebind from the JSON when shown again.
        final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);

        if (holder instanceof HomeAdapter.GridCardHolder) {
            ((HomeAdapter.GridCardHolder) holder).bindReactions(craftItem);
        }

        // The flag returned by applyReaction is passed both as unlike and as isAdding.
        CraftApplication.singleExecutor.submit(() -> sendLike(craftItem, reaction, isAdding, position, isAdding));
    }

    private void sendLike(final JSONObject craftItem, final String reaction, final boolean unlike, final int position, final boolean isAdding) {
        try {
            final ApiResponse response = Api.reactFromJson(craftItem, reaction, unlike).execute();

            // On an error response or an exception, applyReaction runs again with the same
            // arguments and the row is redrawn. Both run on the UI thread, and only while getActivity() is
            // not null.
            if (response.getError() != null) {

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onLikeResult(craftItem, reaction, position, response);
                        }
                    });
                }
            } else {
                // On success with isAdding false the item is indexed and a like action logged.
                if (!isAdding) {
                    AppIndexingService.indexObject(craftItem);
                    AppIndexingService.logView(craftItem, "LikeAction");
                }
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ReactionManager.applyReaction(craftItem, SessionManager.getInstance().getUserId(), reaction);
                        feedAdapter.notifyItemChanged(position);
                    }
                });
            }
        }
    }

    /**
     * Runs on the UI thread; besides the repeat of applyReaction and the redraw, it shows the
     * response error in a dialog.
     */
    private void onLikeResult(final JSONObject craftItem, final String reaction, final int position, final ApiResponse response) {
        ReactionManager.applyReaction(craftItem, SessionManager.getInstance().getUserId(), reaction);
        feedAdapter.notifyItemChanged(position);
        // getActivity() is read after the redraw; sendLike only posts this while the activity is
        // present.
        DialogUtils.showRequestError(getActivity(), response.getError());
    }

    /**
     * True while an animated opening has counted fewer steps than it needs.
     */
    public boolean isSectionPending() {
        return sectionCounter < sectionCountThreshold;
    }

    /**
     * A collection picked in the picker updates the matching feed item through the adapter.
     */
    @Override
    public void onSelected(final JSONObject collection) {
        feedAdapter.updateItem(collection);
    }

    @Override
    public void onLayoutUpdated(boolean isDualMode) {
        super.onLayoutUpdated(isDualMode);

        // Lays the feed out again (HomeAdapter recomputes width and columns; paging goes on) when getUserVisibleHint() holds or the layout is dual.
        if (getUserVisibleHint() || isDualMode) {
            feedAdapter.detachLoadMoreListener();
        }
    }

    /**
     * Empty or null queries clear the field and show the mic (with voice) or hide the whole icon
     * group (without); any other query is shown with the clear icon (with voice) or the icon group
     * (without).
     */
    public void setSearchText(final String query) {
        final boolean onEmpty = TextUtils.isEmpty(query);

        if (onEmpty) {
            searchEditText.setText("");

            if (voiceSearchEnabled) {
                clearIcon.setVisibility(View.GONE);
                micIcon.setVisibility(View.VISIBLE);
            } else {
                rightIconsContainer.setVisibility(View.GONE);
            }
        } else {
            searchEditText.setText(query);

            if (voiceSearchEnabled) {
                clearIcon.setVisibility(onEmpty ? View.GONE : View.VISIBLE);
                micIcon.setVisibility(View.GONE);
            } else {
                rightIconsContainer.setVisibility(onEmpty ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Shows and returns the back-to-search animation on the animated search image. That image is
     * only found in onCreateView when isLegacyLayout holds, so this expects that layout.
     */
    @TargetApi(21)
    public Drawable getBackToSearchIcon() {
        final AnimatedVectorDrawable icon = (AnimatedVectorDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.ic_back_to_search_animated);

        // On Marshmallow and later the drawable is reset so it starts from its first frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            icon.reset();
        }

        searchAnimationImage.setImageDrawable(icon);

        return icon;
    }

    /**
     * Scrolls the feed until its offset equals headerHeight, so the header is just fully hidden,
     * then opens search. From an offset of 50 px with a 200 px header it scrolls 150 px. When the
     * offset is already at or past the header, search opens and the listener is called at once.
     */
    public void scrollToTop(final OnCompleteListener listener) {
        captureHeaderHeight();

        final int offset = recyclerView.computeVerticalScrollOffset();
        if (offset >= headerHeight) {
            if (getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).openSearch();
            }

            if (listener != null) {
                listener.onComplete();
            }

            return;
        }

        // Flags the scroll for the clear-icon handler; it is cleared when scrolling settles and
        // again when the search animation ends.
        isScrollingToTop = true;

        onSearchClosed();

        int scrollOffset = headerHeight - recyclerView.computeVerticalScrollOffset();
        recyclerView.smoothScrollBy(0, scrollOffset);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The idle state (0) ends the one-shot listener before search opens, so later
                // scrolls do not open it again.
                if (newState == 0) {
                    recyclerView.removeOnScrollListener(this);

                    if (getActivity() instanceof HomeActivity) {
                        ((HomeActivity) getActivity()).openSearch(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                isScrollingToTop = false;
                            }
                        });
                    }

                    // Cleared without waiting for the search animation, so the listener fires as
                    // soon as scrolling stops.
                    isScrollingToTop = false;

                    if(listener != null) {
                        listener.onComplete();
                    }
                }
            }
        });
    }

    /**
     * Reports whether search is open in a HomeActivity host; false otherwise, including while
     * detached.
     */
    public boolean isHomeActive() {
        if (getActivity() != null && HomeActivity.class.isInstance(getActivity())) {
            return ((HomeActivity) getActivity()).isSearchOpen();
        }

        return false;
    }

    /**
     * A pending search refresh wins: it is cleared and the adapter reset starts. Otherwise a
     * pending empty-state refresh refreshes the top stories when the feed has items and is not
     * refreshing, then is cleared (initialRequest is false there).
     */
    public void processPendingRefresh() {
        boolean initialRequest = pendingSearchRefresh;

        if (initialRequest) {
            pendingSearchRefresh = false;

            setRefreshing(initialRequest);
        } else if (pendingRefresh) {
            // Skipped for an empty or refreshing feed, yet the flag is still cleared below.
            if (feedAdapter != null && feedAdapter.getItems().size() > 0 && !feedAdapter.isRefreshing()) {
                feedAdapter.refreshTopStories();
            }

            pendingRefresh = initialRequest;
        }
    }

    /**
     * When an item was opened inside a navigation fragment, the kept card plays its return height
     * animation once the recycler has laid out.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (pendingViewHolder != null) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    final boolean hasContent = hasContentFragment();

                    final Animator searchAnimation;

                    // With a content fragment the search bar fades back in over 200 ms after 50
                    // ms, together with the card; otherwise the card animates alone.
                    if (hasContent) {
                        searchAnimation = ObjectAnimator.ofFloat(searchBar, View.ALPHA,
                                searchBar.getAlpha(),
                                1.0f)
                                .setDuration(200);
                        searchAnimation.setStartDelay(50);
                    } else {
                        searchAnimation = null;
                    }

                    ((HomeAdapter.GridCardHolder) pendingViewHolder)
                            .buildHeightAnimation(searchAnimation)
                            .start();

                    // Cleared after use so a later start does not replay the animation.
                    pendingViewHolder = null;
                }
            });

            // When set, the stories fragment's state is reset along with the card's return.
            if (storiesFragment != null) {
                storiesFragment.resetState();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pending refreshes and the icon reset happen only when getUserVisibleHint() holds.
        final boolean isActive = getUserVisibleHint();

        if (isActive) {
            processPendingRefresh();

            if (hasContentFragment() && getActivity() instanceof HomeActivity) {
                final HomeActivity activity = (HomeActivity) getActivity();

                if (!activity.isSearchOpen() && isLegacyLayout) {
                    searchAnimationImage.setImageDrawable(searchIconDrawable);
                }
            }

            // Top stories refresh unless a refresh is running; if the activity is transparent,
            // pendingRefresh is set so the refresh runs again when processed. Errors are logged
            // and do not stop onResume.
            try {
                if (feedAdapter != null && !feedAdapter.isRefreshing()) {
                    feedAdapter.refreshTopStories();
                }

                if (isActivityTransparent()) {
                    pendingRefresh = isActive;
                }
            } catch (final Exception e) {
                ErrorLogger.log(e);
            }

            // The 150 ms delay lets the resume finish before the list is redrawn.
            if (needsRefresh) {
                postDelayed2(150, () -> refreshFeedIfNeeded());
            }
        }
    }

    /**
     * Redraws only when no refresh is running, since a refresh rebinds the list itself.
     */
    private void refreshFeedIfNeeded() {
        if (!feedAdapter.isRefreshing()) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);

        // Pending refreshes are processed when the fragment is shown again.
        if (!hidden) {
            processPendingRefresh();
        }
    }

    /**
     * Moves the settings button straight to the resting point, with no animation.
     */
    public void repositionSettingsButton() {
        final Point p = focusCurrentView();

        this.settingsHeaderButton.setTranslationX(p.x);
        this.settingsHeaderButton.setTranslationY(p.y);
    }

    /**
     * Stops an open or close still running so the new animation starts from the button's current
     * values.
     */
    public void cancelSearchAnimation() {
        if (searchAnimator != null && searchAnimator.isRunning()) {
            searchAnimator.cancel();
        }
    }

    /**
     * Moves the settings button from its place to the resting point (open) or back (close) over
     * 200 ms, fades its background and adds the activity's tab animations. Y moves linearly with
     * t, while X follows origin.x * sin(v * PI) with v from 0 to 0.5; at v = 0.25 X has covered
     * 71% of its distance, so the path curves. Errors are logged.
     */
    public void animateSearchBar(final boolean asOpen, Animator.AnimatorListener listener) {
        try {
            if (!isAttached()) {
                return;
            }

            cancelSearchAnimation();

            List<Animator> animators = new ArrayList<>();

            searchAnimator = new AnimatorSet();
            searchAnimator.setDuration(200);

            // Opening decelerates into place; closing accelerates away.
            if (asOpen) {
                searchAnimator.setInterpolator(new DecelerateInterpolator());
            } else {
                searchAnimator.setInterpolator(new AccelerateInterpolator());
            }

            // Resting point from focusCurrentView, computed once and cached.
            final Point origin = focusCurrentView();

            final ValueAnimator translateY;
            final ValueAnimator translateX;

            if (asOpen) {
                translateY = ValueAnimator.ofFloat(0f, 1f);
                translateX = ValueAnimator.ofFloat(0f, .5f);
            } else {
                translateY = ValueAnimator.ofFloat(1f, 0f);
                translateX = ValueAnimator.ofFloat(.5f, 0f);
            }

            translateY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {

                    float newValue = (float) animation.getAnimatedValue();
                    settingsHeaderButton.setTranslationY(origin.y * newValue);
                }
            });

            translateX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {

                    float newValue = (float) animation.getAnimatedValue();
                    settingsHeaderButton.setTranslationX((float) (origin.x * Math.sin(newValue * Math.PI)));
                }
            });

            animators.add(translateX);
            animators.add(translateY);
            // The background fades from its current alpha, so an interrupted run continues from
            // where it stopped.
            animators.add(ObjectAnimator.ofFloat(settingsHeaderBackground, View.ALPHA, settingsHeaderBackground.getAlpha(), asOpen ? 1 : 0));

            // Tab animations from the activity join the same set, sharing its duration and
            // interpolator.
            if (getActivity() instanceof HomeActivity) {
                animators.addAll(((HomeActivity) getActivity()).buildTabAnimations(asOpen));
            }

            searchAnimator.playTogether(animators);

            if (listener != null) {
                searchAnimator.addListener(listener);
            }

            searchAnimator.start();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * New data scrolls the feed back to its first item.
     */
    @Override
    public void onDataReady() {
        ViewUtils.scrollRecyclerTo(recyclerView, 0);
    }

    /**
     * False when detached or under any other host.
     */
    public boolean isPrimaryTab() {
        if (getActivity() != null && getActivity() instanceof HomeActivity) {
            HomeActivity activity = (HomeActivity) getActivity();

            return activity.primaryTab;
        }

        return false;
    }

    /**
     * Only shows the spinner; ending it is left to the adapter.
     */
    public void showRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

}
