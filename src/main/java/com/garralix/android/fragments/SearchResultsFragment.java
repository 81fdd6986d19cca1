/*
 * Shows the results for one search query as a list under a collapsing header, and records searches
 * and result clicks through event tracking, analytics and a tracking endpoint. The static helpers
 * build the fragment and push it onto a navigation fragment, and onCreate reads the query back
 * from the arguments. onCreateView wires the app bar scroll listener, the header card, the search
 * overlay and the results adapter, whose data, empty and failure callbacks drive the header and
 * no-results animations. The static pendingHeaderImage is shared with callers: it is passed into
 * each header bind and cleared after the first load, an empty result or a failure. Reactions are
 * applied to the item JSON on the UI thread first, then sent on a background executor, and applied
 * again if the request fails.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.BottomPopupActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.activities.SearchResultsActivity;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.emojicon.EmojiGridView;
import com.garralix.android.emojicon.model.EmojiItem;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.EventTracker;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ReactionManager;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.EmojiconDialog;
import com.garralix.android.views.actions.SearchOverlayController;
import com.garralix.android.views.components.IconFontDrawable;
import com.garralix.android.views.holders.CraftItemGridHolder;
import com.garralix.android.views.holders.SearchHeaderHolder;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.ItemActionListener;
import com.garralix.android.views.lists.SearchResultsAdapter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsFragment extends BaseFragment {

    /**
     * Static, so it is shared by every instance. Whoever opens a search can set it before the
     * fragment binds its header; it is cleared in onDataLoaded, onEmptyChanged and onLoadFailure,
     * so at most one load uses it.
     */
    public static Drawable pendingHeaderImage;

    private View rootView;
    private CollapsingToolbarLayout collapsingToolbar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private SearchResultsAdapter resultsAdapter;

    // Width available to the header.
    private int screenWidth;
    private int containerPadding;
    private int whiteColor;
    private int blackColor;
    /**
     * Set to true once the adapter reports an empty list; from then on the offset listener stops
     * recoloring the toolbar icons.
     */
    boolean showingEmpty = false;
    /**
     * Read from the "track" argument and defaults to true; when false, result clicks skip the
     * analytics event and the tracking request.
     */
    private boolean trackSearch = true;
    // Card columns display mode
    private int displayMode;
    private View displayButtonsContainer;
    private View headerContainer;
    AppCompatImageView gridButton;
    AppCompatImageView rowsButton;
    private IconFontDrawable navigationIcon;
    private AppCompatImageView searchIcon;
    private AppBarLayout appBarLayout;

    /**
     * Tint for the display-mode button that matches displayMode; inactiveColor tints the other
     * one.
     */
    int selectedColor;
    int inactiveColor;
    //whether we are past the point to show a different state
    boolean pastThreshold = false;

    // Explore Header Card to show Icon and Title.
    SearchHeaderHolder exploreHeader;

    private SearchOverlayController searchBox;

    private AnimatorSet resultsAnimator;

    private String query;
    private EmojiconDialog emojiDialog;

    private View noResultsContainer;
    private TextView noResultsIcon;
    private TextView noResultsMessage;
    private Button newSearchButton;
    // Store the search info to reuse on orientation change.
    private JSONObject searchInfo;

    /**
     * Adapter position of the last opened craft item, or -1 when none; clearClickedPosition
     * refreshes that row when the cached view is returned.
     */
    int clickedPosition = -1;
    /**
     * Guards onDataLoaded so the canonical value is stored and the header revealed once per
     * fragment, even if later pages load.
     */
    boolean canonicalSent = false;

    /**
     * Sets query on the instance and in the arguments. onCreate reads it back from the arguments,
     * so it survives when the system recreates the fragment.
     */
    public static SearchResultsFragment newInstance(String query, boolean track) {
        Bundle args = new Bundle();
        args.putString("query", query);
        args.putBoolean("track", track);
        SearchResultsFragment searchResultsFragment = new SearchResultsFragment();
        searchResultsFragment.query = query;
        searchResultsFragment.setArguments(args);
        return searchResultsFragment;
    }

    /**
     * Does nothing for a null or empty query. The session key is "search" plus the query, so the
     * navigation fragment receives the same key for the same query.
     */
    public static void showSearch(NavigationFragment navigation, String query, boolean track) {
        if (!TextUtils.isEmpty(query)) {
            SearchResultsFragment searchFragment = SearchResultsFragment.newInstance(query, track);
            navigation.replaceFragment(searchFragment, searchFragment.getSessionKey());
            // Add the search term to the session
            SessionManager.getInstance().addSearchQuery(query);
        }
    }

    /**
     * Unlike showSearch, this always passes track = true and also logs a start event, an analytics
     * event with the current layout name, and a tracking request. The request's callbacks are
     * empty, so its result is ignored.
     */
    public static void openSearch(NavigationFragment navigation, String query, String from) {
        boolean isEmpty = TextUtils.isEmpty(query);
        if (!isEmpty) {
            showSearch(navigation, query, true);
            EventTracker.trackEvent("searchStart", "query", query);
            AnalyticsHelper.trackEventAsync("Search Results", "query", query, "From", from,
                    "View Mode", SessionManager.getInstance().getSearchResultsLayoutName());
            Api.getUncached("/api/search/track.json", "query", query).enqueue(new ApiCallback() {
                @Override
                public void onResponse(ApiResponse res) {
                }

                @Override
                public void onComplete(ApiResponse resp) {
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            final Bundle args = getArguments();
            query = args.getString("query");
            // A missing "track" flag defaults to true, matching the field's initial value.
            trackSearch = args.getBoolean("track", true);
        }
    }

    @Override
    public String getSessionKey() {
        return "search" + query;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When a content fragment exists and the view was already built, the cached view is reused
        // rather than inflated again; focusCurrentView then refreshes the row the user opened
        // before leaving.
        if (hasContentFragment() && rootView != null) {
            focusCurrentView();
            return rootView;
        }
        // Inflated with a null parent, so the root's layout params come from whatever container
        // later attaches it.
        rootView = inflater.inflate(R.layout.fragment_search_results, null);
        headerContainer = rootView.findViewById(R.id.header_container);
        displayButtonsContainer = rootView.findViewById(R.id.display_buttons_container);
        whiteColor = ResourceUtils.getColor(R.color.core_white);
        blackColor = ResourceUtils.getColor(R.color.core_black);

        collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar_layout);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        navigationIcon = IconFontDrawable.createArrow(getContext(), isTablet());

        navigationIcon.setColor(Color.WHITE);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(navigationIcon);
        // Once the header has scrolled past the threshold, touches on the toolbar are also sent to
        // the display buttons. Returning false leaves the event unconsumed, so the toolbar still
        // gets it.
        toolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (pastThreshold) {
                    displayButtonsContainer.dispatchTouchEvent(event);
                }
                return false;
            }
        });
        ViewCompat.setElevation(toolbar, 0);
        ViewCompat.setElevation(collapsingToolbar, 0);

        searchIcon = (AppCompatImageView) toolbar.findViewById(R.id.toolbar_search_icon);
        searchIcon.setColorFilter(whiteColor);

        // threshold is about screenWidth divided by 1.7777778: for 1440 px it is round(809.99997)
        // = 810, and step = 810 / 8 = 101 by integer division.
        screenWidth = DeviceUtils.getContainerMaxWidth();
        // The threshold when the header moves out of view
        final int threshold = Math.round(screenWidth / 1.7777778f);
        // The amount used to calculate steps
        final int step = threshold / 8;
        final int maxElevation = ResourceUtils.getDimensionPixelSize(R.dimen.search_bar_max_elevation);

        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
        setAppBarLayout(appBarLayout);
        ViewCompat.setElevation(appBarLayout, 0);
        // lastStep is kept between calls so elevation is only updated when the scroll offset
        // crosses into a new step bucket, not on every pixel.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            int lastStep;

            @Override
            public void onOffsetChanged(AppBarLayout layout, int offset) {
                // Only enable swipeRefresh when completely expanded
                swipeRefresh.setEnabled(offset == 0);
                // Distance the header has been scrolled
                final int absOffset = Math.abs(offset);

                pastThreshold = absOffset >= threshold;

                // Add or remove the elevation if needed
                if (offset == 0) {
                    ViewCompat.setElevation(layout, 0.0f);
                    lastStep = 0;
                } else {
                    // absOffset / step is integer division. With step 101, an offset of 250 gives
                    // bucket 2, and elevation becomes 250 / 810 × maxElevation. For a maxElevation
                    // of 16 px that is about 4.9 px, reaching the full value at the threshold.
                    int currentStep = Math.round(absOffset / step);
                    if (currentStep != lastStep) {
                        lastStep = currentStep;
                        ViewCompat.setElevation(layout, (float) absOffset / threshold * maxElevation);
                    }
                }

                // After the empty state is shown, onAnimationEnd has set the icons to black;
                // skipping this block keeps them black instead of flipping them back to white.
                if (!showingEmpty) {
                    if (absOffset >= threshold) {
                        // Change the navigation icon to be visible.
                        navigationIcon.setColor(blackColor);
                        searchIcon.setColorFilter(blackColor);
                    } else {
                        navigationIcon.setColor(whiteColor);
                        searchIcon.setColorFilter(whiteColor);
                    }
                }
            }
        });

        // Inside HomeActivity the icon opens that activity's overlay and searchBox stays null.
        // Everywhere else a local SearchOverlayController is built, so later searchBox calls are
        // null-checked.
        if (getActivity() != null && HomeActivity.class.isInstance(getActivity())) {
            searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isAttached is checked because the click can arrive after the fragment has
                    // left its activity, and the cast needs a live activity.
                    if (isAttached()) {
                        ((HomeActivity) getActivity()).showSearchOverlay(searchIcon, "search", null);
                    }
                }
            });
        } else {
            searchBox = new SearchOverlayController(getActivity(), this, rootView, searchIcon, "search");
        }

        if (!TextUtils.isEmpty(query) && searchBox != null) {
            // The box is pre-filled with the current query plus a trailing space.
            searchBox.setSearchText(query + " ");
        }

        if (AndroidVersions.lollipopOrLater) {
            rootView.findViewById(R.id.search_box_container).setZ(300f);
        }

        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setupToolbar(toolbar, "", true);
        }

        collapsingToolbar.setTitle("");

        noResultsContainer = rootView.findViewById(R.id.no_results_container);
        noResultsIcon = (TextView) rootView.findViewById(R.id.text_view_no_results_icon);
        noResultsIcon.setText("\uD83D\uDE41");
        noResultsMessage = (TextView) rootView.findViewById(R.id.text_view_no_results_message);
        newSearchButton = (Button) rootView.findViewById(R.id.btn_no_results_new_search);
        newSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BottomPopupActivity.start(getContext());
            }
        });

        containerPadding = ResourceUtils.getDimensionPixelSize(R.dimen.inner_container_padding);
        // On tablets wider than the content container the root gets the inner container style, and
        // the list gets top padding; onConfigurationChanged repeats this choice when the width
        // changes.
        if (DeviceUtils.isTabletWiderThanContainer(getContext())) {
            ViewUtils.applyInnerContainerStyle(getContext(), (ViewGroup) rootView, false);
            recyclerView.setPadding(0, containerPadding, 0, 0);
        }

        selectedColor = ResourceUtils.getColor(R.color.btn_explore_header_selected_color);
        inactiveColor = ResourceUtils.getColor(R.color.btn_explore_header_inactive_color);
        gridButton = (AppCompatImageView) rootView.findViewById(R.id.btn_display_grid);
        rowsButton = (AppCompatImageView) rootView.findViewById(R.id.btn_display_rows);

        // Runs before the header holder is built because displayMode is passed to its constructor.
        // setDisplayMode only recolors the buttons for 2 or 14; any other stored value leaves
        // their tints unchanged.
        setDisplayMode(SessionManager.getInstance().getSearchResultsLayout());
        gridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button tint and the adapter's search type are changed together, so the
                // highlighted button matches the layout in use.
                setDisplayMode(14);
                resultsAdapter.setSearchType(14);
            }
        });
        rowsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDisplayMode(2);
                resultsAdapter.setSearchType(2);
            }
        });

        View exploreHeaderContainer = rootView.findViewById(R.id.explore_header);
        exploreHeader = new SearchHeaderHolder(exploreHeaderContainer, LocaleInfo.getDefault(), screenWidth, displayMode);
        // Setup the header with the icon + title information.

        try {
            LocaleInfo user = LocaleInfo.getDefault();
            searchInfo = new JSONObject();
            searchInfo.put("query", query);
            searchInfo.put("label", AppTextUtils.capitalizeWords(query));
            searchInfo.put("slug", AppTextUtils.slugify(user, query));
            searchInfo.put("language", user.getLanguageCode());

            exploreHeader.bindCard((BaseActivity) getActivity(), searchInfo, 0, null, pendingHeaderImage);
            exploreHeader.itemView.setAlpha(0.0f);
            exploreHeader.itemView.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        emojiDialog = new EmojiconDialog(getContext());
        resultsAdapter = new SearchResultsAdapter(recyclerView, swipeRefresh, query, null, new ItemActionListener() {
            @Override
            public void onItemClick(JSONObject json, int position) {
                showEmojiPicker(json, position);
            }

            @Override
            public void onItemAction(final JSONObject json, final int position, final String reaction) {
                runOnActivity(new Runnable() {
                    @Override
                    public void run() {
                        updateItem(json, position, reaction);
                    }
                });
            }
        });

        resultsAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject json, int position, RecyclerView.ViewHolder viewHolder) {
                // Three item types are handled: craft items open the object, related-query rows
                // start a new search, and the placeholder opens the editor. Any other type does
                // nothing.
                if (json == null) return;
                String type = json.optString("type");
                boolean isCraftItem = "craft_item".equals(type);
                if (isCraftItem) {
                    // optLong returns 0 when rootId is missing, so tracking then reports 0.
                    Long rootId = json.optLong("rootId", 0L);
                    clickedPosition = position;
                    try {
                        // Marks the item JSON held by the adapter with the query that found it
                        // before it is passed to the opened object.
                        json.put("fromSearch", query);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    EventTracker.trackEvent("click", "query", query, "position", position, "rootId", rootId);
                    // The local click event is always sent; the analytics event and the tracking
                    // request depend on the flag the fragment was opened with.
                    if (trackSearch) {
                        AnalyticsHelper.trackEventAsync("Search Click", "query", query, "position", position, "rootId", rootId);
                        Api.getUncached("/api/search/track.json", "query", query, "position", position, "rootId", rootId).enqueue(new ApiCallback() {
                            @Override
                            public void onResponse(ApiResponse res) {
                            }

                            @Override
                            public void onComplete(ApiResponse resp) {
                            }
                        });
                    }
                    IntentLauncher.openVerticalObject(SearchResultsFragment.this, json);
                } else {
                    boolean isRow = "exploreRow".equals(type);
                    if (isRow) {
                        String relatedQuery = json.optString("query");
                        // The related query replaces this fragment in the content fragment when
                        // there is one, with tracking on because isRow is true here; otherwise it
                        // opens in a new results activity.
                        if (hasContentFragment()) {
                            showSearch(getContentFragment(), relatedQuery, isRow);
                        } else {
                            SearchResultsActivity.launch(getContext(), relatedQuery);
                        }
                        EventTracker.trackEvent("clickRelatedQuery", "query", query, "relatedQuery", relatedQuery);
                        AnalyticsHelper.trackEventAsync("Search Related Query", "Query", query, "Related Query", relatedQuery);
                    } else if ("new_card_placeholder".equals(type)) {
                        // Requires an attached activity because the editor is opened from it.
                        if (isAttached()) {
                            IntentLauncher.openEditorWithText(getActivity(), "home");
                            AnalyticsHelper.trackEvent("Search Create Item");
                        }
                    }
                }
            }
        });


        resultsAdapter.setDataListener(new BaseRecyclerAdapter.DataListener() {
            @Override
            public void onDataLoaded(JSONObject response) {
                // On the first load the header is rebound with the response's canonical value (an
                // empty string if absent) and faded in. canonicalSent is set even if binding
                // throws, so it is not retried.
                if (!canonicalSent) {
                    try {
                        searchInfo.put("canonical", response.optString("canonical"));
                        exploreHeader.bindCard((BaseActivity) getActivity(), searchInfo, 0, null, pendingHeaderImage);
                        ViewAnimations.show(exploreHeader.itemView);
                        // Reset the global pending image.
                        pendingHeaderImage = null;
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                    canonicalSent = true;
                }
            }
        });


        resultsAdapter.setListener(new BaseRecyclerAdapter.ListStateListener() {
            @Override
            public void onEmptyChanged(boolean isEmpty) {
                // Only the change to empty is handled; a false value leaves the current views as
                // they are.
                if (isEmpty) {
                    // Hide the current list.
                    collapsingToolbar.setBackgroundColor(Color.WHITE);
                    showingEmpty = isEmpty;

                    swipeRefresh.setVisibility(View.GONE);

                    noResultsMessage.setText(LocalizedStrings.getString(R.string.no_search_results_found_for, "\"" + query + "\""));
                    noResultsContainer.setAlpha(0.0f);
                    noResultsContainer.setVisibility(View.VISIBLE);

                    ObjectAnimator noResultsFade = ObjectAnimator.ofFloat(noResultsContainer, "alpha", 0, 1);
                    ObjectAnimator headerFade = ObjectAnimator.ofFloat(exploreHeader.itemView, "alpha", 1, 0);
                    // Set the related query section with this list.
                    if (searchBox != null) {
                        searchBox.setRecentSuggestions(resultsAdapter.getRelatedQueries());
                    }

                    // Before the header has been laid out its measured height is 0, so it is
                    // measured with a zero spec (unspecified size) to get its natural height as
                    // the animation's start value.
                    int endValue = headerContainer.getMeasuredHeight();
                    if (endValue == 0) {
                        headerContainer.measure(0, 0);
                        endValue = headerContainer.getMeasuredHeight();
                    }


                    // Over 500 ms, after a 200 ms delay, the header container shrinks from
                    // endValue to 0 while the no-results view fades in and the header card fades
                    // out. The set is kept in a field so onDetach can cancel it.
                    resultsAnimator = new AnimatorSet();
                    resultsAnimator.setInterpolator(new LinearOutSlowInInterpolator());
                    resultsAnimator.setDuration(500);

                    ValueAnimator headerEvaluator = ValueAnimator.ofInt(endValue, 0);
                    headerEvaluator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int value = (Integer) animation.getAnimatedValue();
                            // Writing the height into the existing layout params and requesting
                            // layout makes the collapse take effect frame by frame.
                            headerContainer.getLayoutParams().height = value;
                            headerContainer.requestLayout();
                        }
                    });

                    resultsAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Runs on normal end and, per the Animator contract, also after
                            // cancel. Clearing the field ends the onDetach check, and the icons
                            // turn black because the collapsing toolbar background is now white.
                            resultsAnimator = null;
                            navigationIcon.setColor(blackColor);
                            searchIcon.setColorFilter(blackColor);
                        }
                    });

                    resultsAnimator.playTogether(headerEvaluator, noResultsFade, headerFade);
                    resultsAnimator.setStartDelay(200);
                    resultsAnimator.start();

                    // Reset the pending header image.
                    pendingHeaderImage = null;

                    AnalyticsHelper.trackEventAsync("Search Result Empty", "Language", LocaleInfo.getDefault().getLanguageCode(), "Query", query);
                }
            }

            @Override
            public void onLoadStart() {
            }

            @Override
            public void onLoadFailure(Failure failure) {
                // A DNS failure, either as the cause or one level deeper, is shown as the offline
                // message; every other failure gets the generic API error toast.
                boolean isError = false;
                if (failure.cause != null) {
                    if (failure.cause instanceof UnknownHostException) {
                        isError = true;
                    } else if (failure.cause.getCause() != null && failure.cause.getCause() instanceof UnknownHostException) {
                        isError = true;
                    }
                }

                if (isError) {
                    ToastUtils.showToast(getContext(), LocalizedStrings.getString(R.string.working_offline_title));
                } else {
                    ToastUtils.showToastRes(getContext(), R.string.unknown_api_error);
                }

                // Reset the pendingHeaderImage on error.
                pendingHeaderImage = null;
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Stores the mode and tints the two buttons. 2 highlights the rows button and 14 the grid
     * button; other values change neither tint.
     */
    void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
        if (displayMode == 2) {
            gridButton.setColorFilter(inactiveColor);
            rowsButton.setColorFilter(selectedColor);
        } else if (displayMode == 14) {
            rowsButton.setColorFilter(inactiveColor);
            gridButton.setColorFilter(selectedColor);
        }
    }

    @Override
    public void onDetach() {
        // Animator and pending adapter and search box callbacks are stopped before super.onDetach(), so
        // none of them fire against this fragment's views afterwards.
        if (resultsAnimator != null && resultsAnimator.isRunning()) {
            resultsAnimator.cancel();
        }
        if (resultsAdapter != null) {
            resultsAdapter.cancelPendingCallbacks();
        }
        if (searchBox != null) {
            searchBox.cancelPendingCallbacks();
        }
        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only large screens re-check the container width. The list padding is set from the new
        // state, and the header gets the new thumb width and is rebound with the stored
        // searchInfo.
        if (isLargeScreen()) {
            boolean isTabletWider = DeviceUtils.isTabletWiderThanContainer(getContext());
            if (isTabletWider) {
                recyclerView.setPadding(0, containerPadding, 0, 0);
            } else {
                recyclerView.setPadding(0, 0, 0, 0);
            }
            screenWidth = DeviceUtils.getContainerMaxWidth();
            exploreHeader.setThumbWidth(screenWidth);

            exploreHeader.bindCard((BaseActivity) getActivity(), searchInfo, 0, null, pendingHeaderImage);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onStop also calls searchBox.onPause, so the overlay receives onPause on both pause and
        // stop; onResume then resumes it and restores its state.
        if (searchBox != null) {
            searchBox.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (searchBox != null) {
            searchBox.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (searchBox != null) {
            searchBox.onResume();
            searchBox.restoreState();
        }
    }

    @Override
    public boolean handleModalBackPress() {
        // The overlay gets the back press first; only if it does not consume it does the base
        // class handle it.
        if (searchBox != null) {
            boolean handled = searchBox.onBackPressed();
            if (handled) return handled;
        }
        return super.handleModalBackPress();
    }

    private void updateItem(final JSONObject item, final int position, final String reaction) {
        // The reaction is applied to the item JSON at once, and the returned flag tells the
        // request whether the user now has this reaction. Only the visible holder is updated here,
        // and only if it is a craft grid holder.
        final boolean hasReaction = ReactionManager.applyReaction(item, SessionManager.getInstance().getUserId(), reaction);

        final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder instanceof CraftItemGridHolder) {
            ((CraftItemGridHolder) holder).updateReactions(item);
        }

        // The request runs synchronously on the shared single executor, so it runs off the UI
        // thread. The item JSON is shared with the adapter, so follow-up changes are posted back
        // to the UI thread.
        CraftApplication.singleExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final ApiResponse response = Api.reactFromJson(item, reaction, hasReaction).execute();
                    // On an error response, if the fragment still has an activity, applyReaction
                    // is repeated with the same arguments on the UI thread, the row is refreshed
                    // from the item JSON, and the error dialog is shown.
                    if (response.getError() != null && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ReactionManager.applyReaction(item, SessionManager.getInstance().getUserId(), reaction);
                                resultsAdapter.notifyItemChanged(position);
                                DialogUtils.showRequestError(getActivity(), response.getError());
                            }
                        });
                    }
                } catch (Exception ex) {
                    // On an exception the same re-apply and row refresh run, but no dialog is
                    // shown; if the activity is gone, the exception is only logged.
                    ErrorLogger.log(ex);
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ReactionManager.applyReaction(item, SessionManager.getInstance().getUserId(), reaction);
                            resultsAdapter.notifyItemChanged(position);
                        }
                    });
                }
            }
        });
    }

    private void showEmojiPicker(final JSONObject item, final int position) {
        // The single dialog is reused, so each call replaces the previous listener, and the chosen
        // emoji is applied to the item passed in this call.
        emojiDialog.setListener(new EmojiGridView.EmojiCallback() {
            @Override
            public void onEmojiSelected(final EmojiItem emojiItem) {
                emojiDialog.dismiss();
                runOnActivity(new Runnable() {
                    @Override
                    public void run() {
                        String reaction = emojiItem.getEmoji();
                        boolean hasReaction = JsonResponseUtils.hasReaction(item, SessionManager.getInstance().getUserId(), reaction);
                        // Picking an emoji the user has already reacted with changes nothing and
                        // sends no request.
                        if (hasReaction) return;

                        ReactionManager.setCurrentReaction(item, reaction);
                        updateItem(item, position, reaction);
                    }
                });
            }
        });

        emojiDialog.show();
    }

    private void focusCurrentView() {
        // Posted to the list's queue so the refresh runs after the reused view is attached and
        // laid out again.
        recyclerView.post(() -> clearClickedPosition());
    }

    private void clearClickedPosition() {
        if (clickedPosition != -1) {
            // The position is checked against the current item count because the list may have
            // shrunk since the click; -1 is restored either way.
            if (clickedPosition < resultsAdapter.getItems().size()) {
                resultsAdapter.notifyItemChanged(clickedPosition);
            }
            clickedPosition = -1;
        }
    }
}
