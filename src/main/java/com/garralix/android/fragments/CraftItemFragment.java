package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.BaseVideoActivity;
import com.garralix.android.activities.CraftItemActivity;
import com.garralix.android.activities.CraftItemTabActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.activities.StatsPageActivity;
import com.garralix.android.activities.lifecycle.LifecycleListener;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.AsyncLayoutInflater;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.JsonStreamReader;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.language.LanguageDialogs;
import com.garralix.android.services.AppIndexingService;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.ConditionalTask;
import com.garralix.android.util.ContextUtils;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.EventTracker;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.util.media.BaseVideoPlayer;
import com.garralix.android.util.media.MediaCallback;
import com.garralix.android.views.EmojiconDialog;
import com.garralix.android.views.ListItemHolder;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.ReusableListLinearLayout;
import com.garralix.android.views.actions.CollectionPicker;
import com.garralix.android.views.actions.SearchOverlayController;
import com.garralix.android.views.callbacks.FinishCallback;
import com.garralix.android.views.components.CommentView;
import com.garralix.android.views.components.CraftItemPageView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.HorizontalImageListView;
import com.garralix.android.views.components.IconFontDrawable;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.holders.CollectionHolderFactory;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.LanguageSpinnerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CraftItemFragment extends BaseFragment implements BaseVideoActivity.FileHandler, CollectionPicker.CollectionPickerListener, CraftItemPageView.CraftItemPageListener, LifecycleListener {

    /**
     * Static and shared by every instance of this fragment. onCreate adds each positive rootId it
     * opens, and loadRecommendations sends the set as the "lastOpened" parameter, so later pages
     * are told which items were opened before. Writers and the copy in loadRecommendations lock on
     * the set itself.
     */
    public static final HashSet<Long> recentRootIds = new HashSet<>();

    /**
     * Describes one media view that can be pinch-zoomed. addZoomTarget creates it,
     * layoutUpdateRunnable refreshes top and bottom as absolute positions, the touch listener
     * fills visibleRect from getGlobalVisibleRect when two fingers go down, and originalParent
     * keeps the parent an image view was taken from so resetZoom can add it back.
     */
    public static final class ZoomTarget {
        public boolean isVideo;
        public boolean isLeftAligned;
        public Rect visibleRect = new Rect();
        public float top;
        public float bottom;
        public CustomImageView mediaView;
        ViewGroup originalParent;
    }

    /**
     * Fills the view-count and comment-count labels of a card from obj and returns whether at
     * least one label became visible. A count is shown only above 1, so counts of 0 or 1 hide
     * their label. Example: viewCount 5 and no "threadReference" give commentCount -1, so the
     * comment label is hidden, the view label shows, the separator is hidden and the result is
     * true. Any of the views may be null and is then skipped.
     */
    public static boolean openCraftItemPageFor(JSONObject obj, TextView viewCountView, TextView commentCountView, View separatorView, View extraView) {
        boolean hasMetric;
        LocaleInfo userLocale = SessionManager.getUserLocale(obj);

        // The -1 default makes a missing "viewCount" fail the greater-than-1 test below, so the
        // label is hidden rather than showing zero.
        int viewCount = obj.optInt("viewCount", -1);
        JSONObject threadRef = obj.optJSONObject("threadReference");
        int commentCount = -1;
        if (threadRef != null) {
            // optInt without a default yields 0 when "commentCount" is absent; without a
            // "threadReference" object the value stays -1. Either way the label is hidden.
            commentCount = threadRef.optInt("commentCount");
        }

        if (commentCountView != null) {
            if (commentCount > 1) {
                commentCountView.setText(LocalizedStrings.getLocalizedString(userLocale, R.string.comment_count, new Object[]{Integer.valueOf(commentCount)}));
                commentCountView.setVisibility(View.VISIBLE);
                hasMetric = true;
            } else {
                commentCountView.setVisibility(View.GONE);
                hasMetric = false;
            }
        } else {
            hasMetric = false;
        }
        // hasMetric is only ever raised here, never lowered, so a visible comment label keeps the
        // result true even when the view count is hidden.
        if (viewCountView != null) {
            if (viewCount > 1) {
                viewCountView.setText(LocalizedStrings.getLocalizedString(userLocale, R.string.view_count, new Object[]{Integer.valueOf(viewCount)}));
                viewCountView.setVisibility(View.VISIBLE);
                hasMetric = true;
            } else {
                viewCountView.setVisibility(View.GONE);
            }
        }
        // The separator sits between the two labels, so it is shown only when both counts pass the
        // greater-than-1 test.
        if (separatorView != null) {
            separatorView.setVisibility(viewCount > 1 && commentCount > 1 ? View.VISIBLE : View.GONE);
        }
        return hasMetric;
    }

    LoadingOverlay loadingOverlay;

    /**
     * One autoplay candidate. scrollUpdateRunnable uses distance as scratch space for the gap to
     * the viewport centre, while top and bottom are absolute positions that layoutUpdateRunnable
     * refreshes after the page is laid out.
     */
    public static final class ScrollTarget {
        public float distance;
        public boolean isVideo;
        public float top;
        public float bottom;
        public CustomImageView mediaView;
    }

    /**
     * Static so one drawable can be shared across instances; onDestroyView sets it back to null.
     */
    public static Drawable placeholderDrawable;

    public Drawable coverDrawable;

    /**
     * The zoom target both fingers landed in during the current gesture; null when no zoom is in
     * progress. resetZoom clears it together with zoomTarget.
     */
    ZoomTarget zoomCandidate;

    CustomImageView zoomTarget;
    private JSONObject itemJson;
    Handler handler = new Handler();
    /**
     * Vertical gap added to every page offset stored by onLayoutChanged; onCreateView sets it to
     * two spacing dimensions plus 1dp.
     */
    int pageOffset;
    /**
     * Recommendation items whose cover media has not been preloaded yet. addItemToList queues
     * every item after the first, and recommendationLoadCheck polls one per check, so covers are
     * fetched one at a time as the user nears them. Access locks on the list itself.
     */
    LinkedList<JSONObject> pendingRecommendations = new LinkedList<>();
    /**
     * Bottom of the cover image, read lazily on the first scroll event where it is still 0; it
     * decides whether autoplay checks run during fast scrolling.
     */
    int coverBottom = 0;
    /**
     * Scroll position below which the toolbar stays pinned and its shadow grows. It is computed
     * lazily on the first scroll event while 0, and resetState sets it back to 0 so the next item
     * measures again.
     */
    int descriptionBottom = 0;
    /**
     * Guards loadRecommendations so it runs once per item. refreshUi clears it when renderCount is
     * 0, and resetState and matching item-update broadcasts clear it too, so a new or updated item
     * loads its own recommendations.
     */
    boolean recommendationsLoaded = false;

    /**
     * Opens a tapped media thumbnail in the modal preview using the thumbnail's current drawable.
     * When the opening animation ends the keyboard is hidden and, for video, looping is switched
     * on and playback starts; tapping the modal dismisses it.
     */
    HorizontalImageListView.OnItemClickListener mediaClickListener = new HorizontalImageListView.OnItemClickListener() {
        @Override
        public void onItemClick(final JSONObject obj, CustomImageView targetView, int position) {
            final boolean isVideo = obj.optBoolean("isVideo");
            modalContainer.setVisibility(View.VISIBLE);
            modalContainer.setPictureData(obj, modalCameraPreview, targetView.getDrawable());
            modalContainer.showWithListeners(targetView, null, new ModalContainerView.PreviewListener() {
                @Override
                public void onPreviewHidden() {

                }

                @Override
                public void onPreviewAnimationEnd(CustomImageView view) {
                    InputMethodUtils.hideKeyboard(getActivity().getWindow().getCurrentFocus());
                    if (isVideo) {
                        view.setVideoLoop(isVideo);
                        view.play();
                    }
                }
            }, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissModal();
                }
            });
        }
    };

    /**
     * Opens a tapped recommendation through the parent fragment and reports it. Analytics gets an
     * empty query when the page was not reached from search, while the EventTracker click event is
     * sent only when searchQuery is set, with both the clicked and the current root ids.
     */
    BaseRecyclerAdapter.OnItemClickListener recommendationClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(JSONObject item, int index, RecyclerView.ViewHolder container) {
            IntentLauncher.openVerticalObject(getParentFragment(), item);
            AnalyticsHelper.trackEventAsync("Open Recommendation", new Object[]{"Query", (searchQuery != null ? searchQuery : ""), "Item Root ID", Long.valueOf(item.optLong("rootId"))});

            if (searchQuery != null) {
                EventTracker.trackEvent("clickRecommended", "query", searchQuery, "rootId", Long.valueOf(item.optLong("rootId")), "fromRootId", Long.valueOf(itemJson.optLong("rootId")));
            }
        }
    };

    /**
     * Carries openFavoritesRunnable and showRecommendationsRunnable; resetState and onDestroyView
     * clear its queue so neither fires for a page that has been reset or torn down.
     */
    private Handler favoritesHandler = new Handler();
    /**
     * Posted by refreshUi 400 ms after an item arrives with "shouldOpenFavorites" set, and opens
     * the collection picker for the current item without an anchor view.
     */
    private Runnable openFavoritesRunnable = new Runnable() {
        @Override
        public void run() {
            openFavoriteSelector(null, itemJson, "craftitem", CraftItemFragment.this);
        }
    };

    /**
     * One-shot loader for recommendations. refreshUi posts it with a 1000 ms delay, and scrolling
     * past 80dp runs it at once after removing the delayed copy; the flag check keeps a second run
     * from reloading.
     */
    private Runnable showRecommendationsRunnable = new Runnable() {
        @Override
        public void run() {
            if (recommendationsLoaded == false) {
                recommendationsLoaded = true;
                loadRecommendations();
            }
        }
    };

    /**
     * Used only for layoutUpdateRunnable, so scheduleLayoutUpdate can cancel and repost it without
     * touching other callbacks.
     */
    private Handler layoutHandler = new Handler();

    /**
     * Receives a request to show another language of the item identified by rootId. onAttach picks
     * the parent fragment or the host context as this listener.
     */
    public interface LanguageSelectionListener {
        void onLanguageSelected(Long rootId, LocaleInfo desiredLanguage, ItemMatcher callback);
    }

    public interface Host {
    }

    private List<ScrollTarget> mediaTargets = new ArrayList<>();
    private List<ZoomTarget> zoomTargets = new ArrayList<>();
    /**
     * Carries scrollUpdateRunnable and recommendationLoadCheck, both posted with a 50 ms delay;
     * resetState and onDestroyView remove everything on it.
     */
    Handler updateHandler = new Handler();

    /**
     * Non-null while a scroll update is queued, so the scroll listener posts at most one at a
     * time; the runnable clears it when it runs, and resets clear it as well.
     */
    Runnable pendingScrollUpdate = null;

    private Runnable scrollUpdateRunnable;

    float lastFocusX;
    float lastFocusY;
    private boolean isStarted = false;

    /**
     * Static and created lazily as 600dp in pixels for the first context that needs it, then
     * reused by all instances.
     */
    static Integer preloadThreshold;

    /**
     * Decides, shortly after scrolling, whether the recommendation loader is close enough to act.
     * threshold is the distance from the visible bottom (scroll plus height minus toolbar) to the
     * loader's top. Example: loader top 3000, scrollY 1500, height 1800, toolbarHeight 168 give
     * 3000 - 3132 = -132, which is within the preload distance.
     */
    Runnable recommendationLoadCheck = new Runnable() {
        @Override
        public void run() {
            int threshold = ViewUtils.getAbsoluteTop(recommendationsLoader) - (contentScrollView.getScrollY() + contentScrollView.getHeight() - toolbarHeight);
            if (preloadThreshold == null) {
                preloadThreshold = ScreenUtils.dpToPx(getContext(), 600);
            }

            if (threshold <= preloadThreshold.intValue()) {
                // When flushOne() returns false and the recommendation list has nothing pending,
                // the next queued page request is started; otherwise one queued cover image is
                // preloaded at full cover size.
                if (!infiniteLoadingList.flushOne() && recommendationList.getPendingCount() == 0) {
                    startRecommendationLoader();
                } else if (!pendingRecommendations.isEmpty()) {
                    // Same lock as addItemToList and clearPendingRecommendations, which also touch
                    // this queue.
                    synchronized (pendingRecommendations) {
                        setCoverMedia(pendingRecommendations.poll(), screenWidth, coverHeight);
                    }
                }
            }
        }
    };

    /**
     * Set at the end of bindViews, once every view reference used by the scroll and touch
     * listeners has been assigned.
     */
    boolean viewsBound;

    /**
     * Pointer id recorded on ACTION_DOWN during zoom and set to -1 on ACTION_UP or ACTION_CANCEL.
     */
    int activePointerId;

    /**
     * Running total of how far the pinch focus point has moved since the zoom started;
     * handleZoomTouch divides it by zoomScale to pan the zoomed media.
     */
    float focusDeltaX;
    float focusDeltaY;

    /**
     * Builds a page from JSON alone, without shared-element transition, refresh or image-loaded
     * flags, and with recommendations enabled.
     */
    public static CraftItemFragment newInstanceFromJson(JSONObject json) {
        return newInstance(json, false, false, false);
    }

    public static CraftItemFragment newInstance(JSONObject json, boolean useSharedElementTransition, boolean isRefreshing, boolean isImageLoaded) {
        return newInstance(json, useSharedElementTransition, isRefreshing, isImageLoaded, true, false);
    }

    int itemsCachedLoadedCount = 0;
    List<CollectionHolderFactory> recommendationViews = new ArrayList<>();

    /**
     * Packs the item and the flags into arguments that onCreate reads back. With a null json no
     * arguments are set, so onCreate skips reading them and refreshUi later returns early because
     * itemJson stays null.
     */
    public static CraftItemFragment newInstance(JSONObject json, boolean useSharedElementTransition, boolean isRefreshing, boolean isImageLoaded, boolean shouldLoadRecommendations, boolean previewFromEditor) {
        CraftItemFragment fragment = new CraftItemFragment();
        if (json != null) {
            Bundle bundle = new Bundle();
            CraftDataStore.putItemInBundle(bundle, json);

            bundle.putBoolean(KEY_USING_SHARED_ELEMENT_TRANSITION, useSharedElementTransition);
            bundle.putBoolean(KEY_CRAFT_ITEM_PAGE_REFRESHING, isRefreshing);
            bundle.putBoolean(KEY_CRAFT_ITEM_PAGE_IMAGE_LOADED, isImageLoaded);
            bundle.putBoolean("shouldLoadRecommendation", shouldLoadRecommendations);
            bundle.putBoolean("_previewFromEditor", previewFromEditor);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    private static final String KEY_CRAFT_ITEM_PAGE_REFRESHING = "CraftItemFragment.IS_REFRESHING";
    private static final String KEY_CRAFT_ITEM_PAGE_IMAGE_LOADED = "CraftItemFragment.IS_IMAGE_LOADED";
    private static final String KEY_USING_SHARED_ELEMENT_TRANSITION = "USING_SHARED_ELEMENT_TRANSITION";

    /**
     * Read by the ConditionalTask registered in bindViews. bindViews clears it when the user is
     * logged in, because the page is refreshed there immediately.
     */
    boolean needsRefreshOnResume = true;

    /**
     * Incremented after each completed pass of layoutUpdateRunnable.
     */
    int layoutPassCount = 0;
    /**
     * Refreshes the absolute positions of the autoplay and zoom targets once page layout has
     * settled. While the async inflater still has queued inflations it reschedules itself 800 ms
     * later, since positions would shift again. The closing notifyScrollChanged makes the scroll
     * listener rerun with the new positions.
     */
    Runnable layoutUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (getViewTracker().getQueuedCount() > 0) {
                scheduleLayoutUpdate();
                return;
            }

            contentScrollView.getHeight();
            for (ScrollTarget target : mediaTargets) {
                target.top = ViewUtils.getAbsoluteTop(target.mediaView);
                target.bottom = target.top + target.mediaView.getHeight();
            }

            for (ZoomTarget target : zoomTargets) {
                target.top = ViewUtils.getAbsoluteTop(target.mediaView);
                target.bottom = target.top + target.mediaView.getHeight();
            }

            contentScrollView.notifyScrollChanged();
            layoutPassCount++;
        }
    };

    /**
     * Cache of absolute top positions used by isViewInScrollArea, so repeated visibility checks
     * avoid walking the view tree. Entries go stale after layout changes; onLayoutChanged and
     * onPageLoaded drop the loader's entry and resetState clears the map.
     */
    Map<View, Float> viewTopCache = new HashMap<>();

    int searchBarBackground = ResourceUtils.getColor(R.color.search_bar_background);

    /**
     * Every receiver this fragment has registered, so a page view's receiver is registered once
     * even when its view is rebound, and onDetach can unregister each one.
     */
    HashSet<BroadcastManagerHelper.ActionReceiver> broadcastReceivers = new HashSet<>();

    /**
     * Does nothing when the fragment has no content fragment to open the new page in.
     */
    public static void openItemFromFragment(BaseFragment fragment, JSONObject json) {
        if (fragment.getContentFragment() != null) {
            CraftItemFragment itemFragment = newInstance(json, false, false, false);
            fragment.getContentFragment().openItem(itemFragment, itemFragment.getItemId());
        }
    }

    /**
     * Restores the item and flags from the arguments and, when the fragment already has a root
     * view, refreshes at once. Keep-screen-on is set here for the tab activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadingOverlay = new LoadingOverlay(getContext(), true);
        // Makes the next onCreateView reload the item when it reuses an existing root view for
        // onboarding.
        needsReload = true;

        Long itemId = this.itemId;
        Bundle bundle = getArguments();

        if (bundle != null) {
            try {
                itemJson = CraftDataStore.getItemFromBundle(bundle);
                if (itemJson != null) {
                    // Locks the shared static set because other instances may add to it or read it
                    // at the same time.
                    synchronized (recentRootIds) {
                        long rootId = itemJson.optLong("rootId", -1L);
                        // A missing "rootId" reads as -1, and zero or negative ids are kept out of
                        // the set.
                        if (rootId > 0L) {
                            recentRootIds.add(rootId);
                        }
                    }
                }

                isPreviewFromEditor = bundle.getBoolean("_previewFromEditor", false);

                isImageLoaded = bundle.getBoolean(KEY_CRAFT_ITEM_PAGE_IMAGE_LOADED, false);
                isSharedElementTransition = bundle.getBoolean(KEY_USING_SHARED_ELEMENT_TRANSITION, false);
                isRefreshing = bundle.getBoolean(KEY_CRAFT_ITEM_PAGE_REFRESHING, false);
                shouldLoadRecommendations = bundle.getBoolean("shouldLoadRecommendation", true);
                // rootView is non-null here only when this instance already built its view in an
                // earlier onCreateView; onboarding pages skip the refresh.
                if (itemJson != null && rootView != null && !isOnboardingPending()) {
                    refreshItemUi(true);
                }
            } catch (Exception e) {
                ErrorLogger.log("Error creating json object from string", e);
            }
        }

        // Pages shown in the tab activity keep the screen awake as long as the window has this
        // flag.
        if (getActivity() != null && getActivity() instanceof CraftItemTabActivity) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Opens the item for editing. An item with a real id that SessionManager does not hold locally
     * is flagged "shouldRefresh" first. If itemId is still null, unboxing throws, the exception is
     * logged, and the item opens without the flag.
     */
    public void openCraftItemPage() {
        try {
            boolean isDownloaded = SessionManager.getInstance().hasItemByRemoteId(itemId.longValue());

            if (itemId.longValue() != -1L && !isDownloaded) {
                itemJson.put("shouldRefresh", true);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        IntentLauncher.openCraftItem(getActivity(), itemJson);
    }

    /**
     * Builds or reuses the page view. The onboarding branch returns the existing rootView,
     * reloading the item once when needsReload is set. Otherwise it inflates the layout, measures
     * widths, heights and spacings for the cover, cards and recommendations, and binds the views,
     * either directly or after a fresh server copy of the item is requested.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean isLoadingOnboardingFeed = isOnboardingPending();

        if (isLoadingOnboardingFeed && rootView != null) {
            if (needsReload) {
                setItemAndRefresh(itemJson, isLoadingOnboardingFeed, isLoadingOnboardingFeed, false, isLoadingOnboardingFeed);
                needsReload = false;
            }

            return rootView;
        }
        // A new async inflater per created view; getViewTracker() hands it to page views and
        // recommendation rows.
        viewTracker = new AsyncLayoutInflater(getContext());

        needsReload = false;
        pageOffset = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_plus_half) + ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_double) + ScreenUtils.dpToPx(getActivity(), 1);

        rootView = inflater.inflate(R.layout.fragment_craft_item_new, container, false);
        if (isTabFragment()) {
            applyBottomBarPadding(rootView);
        }

        toolbarSize = ResourceUtils.getDimensionPixelSize(R.dimen.toolbar_size);

        isInEditor = getParentFragment() != null && getParentFragment() instanceof CraftItemTabFragment;
        collectionsContainer = null;

        // Language fallback: the application's current locale, else the session's locale, replaced
        // by the first session locale when it is not among the session's locales.
        currentLanguage = CraftApplication.getInstance(getActivity()).getCurrentLocale();
        if (currentLanguage == null) {
            currentLanguage = SessionManager.getInstance().getCurrentLocale();
            Set<LocaleInfo> locales = SessionManager.getInstance().getLocales();
            if (locales != null && locales.size() > 0) {
                if (locales.contains(currentLanguage) == false) {
                    currentLanguage = SessionManager.getInstance().getLocales().iterator().next();
                }
            }
        }

        // On a tablet wider than the content container, pages use the container's maximum width
        // instead of the full display width.
        if (DeviceUtils.isTabletWiderThanContainer(getContext())) {
            containerWidth = DeviceUtils.getContainerMaxWidth();
        } else {
            containerWidth = ScreenUtils.getDisplayMetrics(ContextUtils.getContextOrDefault(getContext())).widthPixels;
        }

        screenWidth = containerWidth;
        // The cover uses a 4:3 frame: a 1080 px wide container gives a cover 1080 / 1.3333334 =
        // 810 px high.
        coverHeight = Math.round(screenWidth / 1.3333334f);
        cardWidth = ViewUtils.getGridItemWidth(getContext());
        cardHeight = ViewUtils.getGridItemHeight(getContext());

        halfSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
        directionNumberSize = ResourceUtils.getDimensionPixelSize(R.dimen.direction_number_size);
        insetSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);

        // Width of a recommendation card beside the direction number: the container minus three
        // insets and the number's size, capped at 400dp. With a 1080 px container, 48 px insets
        // and a 72 px number this gives 1080 - 216 = 864 px, kept if 400dp is wider.
        recommendationWidth = containerWidth - (insetSpacing * 3 + directionNumberSize);
        maxRecommendationWidth = ScreenUtils.dpToPx(getAppContext(), 400);
        if (recommendationWidth > maxRecommendationWidth) {
            recommendationWidth = maxRecommendationWidth;
        }

        lightGrayColor = ResourceUtils.getColor(R.color.search_bar_light_gray);
        halfScreenHeight = ScreenUtils.getDisplayMetrics(getContext()).heightPixels / 2;
        statusBarHeight = ScreenUtils.getStatusBarHeight(getContext());
        try {
            int actionBarHeight = 0;
            TypedValue tv = new TypedValue();
            if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            // Screen height minus the action bar height plus 5 px; when the theme does not resolve
            // the attribute, the action bar height stays 0.
            actionBarOffset = ScreenUtils.getDisplayMetrics(getContext()).heightPixels - actionBarHeight + 5;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        // "_forceRefresh" is one-shot: it is cleared on the item before the request, so a later
        // onCreateView binds from the stored JSON. The views are bound first so the page can show
        // the old copy while the uncached one loads.
        boolean forceRefresh = false;
        if (itemJson != null) {
            forceRefresh = itemJson.optBoolean("_forceRefresh", false);

            if (forceRefresh) {
                try {
                    itemJson.put("_forceRefresh", false);
                } catch (JSONException e) {
                    ErrorLogger.log(e);
                }

                bindViews(inflater, savedInstanceState);
                // Drafts have no server copy to fetch, so they keep the bound JSON.
                if (isDraft == false) {
                    final ApiCall detailRequest = Api.getUncached(
                            "/api/item/get-by-item.json",
                            new Object[]{"id", itemJson.optLong("id"),
                            "refreshCache", "true"}
                    );
                    // Cancelling the base dialog cancels the pending request.
                    setOnCancelListener(di -> detailRequest.cancel());
                    detailRequest.enqueue(new ApiCallback(getActivity(), forceRefresh) {
                        @Override
                        public void onResponse(ApiResponse response) {
                            // The fresh result replaces itemJson before refreshItem rebuilds the
                            // page from it.
                            itemJson = response.getResult();

                            dismissBaseDialog();
                            refreshItem();
                        }

                        @Override
                        public void onComplete(ApiResponse response) {
                            dismissBaseDialog();
                        }

                        @Override
                        public void onRequest(ApiRequest request) {

                        }
                    });
                }
            }
        }

        // In the editor, when the tab host starts on another tab, binding waits for postWithDelay,
        // and showCraftItemPage resumes the pages once they are bound.
        if (!forceRefresh) {
            if (isInEditor && ((CraftItemTabFragment) getParentFragment()).getInitialTab() != 0) {
                postWithDelay(() -> showCraftItemPage(inflater, savedInstanceState));
            } else {
                bindViews(inflater, savedInstanceState);
            }
        }

        return rootView;
    }

    private void showCraftItemPage(LayoutInflater inflater, Bundle savedInstanceState) {
        bindViews(inflater, savedInstanceState);
        resumePages();
    }

    private int containerWidth;

    private int screenWidth;
    private int coverHeight;

    /**
     * Holds the cover page at index 0 and full recommendation pages from index 1 onward; refreshUi
     * hides everything from index 1.
     */
    private ReusableListLinearLayout infiniteLoadingList;
    private CraftItemPageView coverPageView;

    private JSONObject coverMediaJson;
    /**
     * itemId and rootId are copied from itemJson by refreshUi and are -1 when the JSON lacks them;
     * they stay null until the first refreshUi.
     */
    private Long itemId;
    private Long rootId;
    private String searchQuery;
    /**
     * Starts from the argument flag, but refreshUi recomputes it as neither editable nor draft, so
     * the argument only matters until the first refresh.
     */
    private boolean shouldLoadRecommendations;

    /**
     * Binds views to the fragment root view.
     *
     * @param inflater
     */
    public void bindViews(LayoutInflater inflater, Bundle savedInstanceState) {
        // bindViews must run after rootView is inflated; it also creates the runnables and
        // listeners that refreshUi and the scroll handling use.
        roundedInfiniteView = rootView.findViewById(R.id.rounded_infinite);

        infiniteLoadingList = (ReusableListLinearLayout) rootView.findViewById(R.id.layout_infinite_loading);
        infiniteLoadingList.setVisibility(View.VISIBLE);

        mainContent = rootView.findViewById(R.id.main_content);
        pendingMessageView = rootView.findViewById(R.id.pending_message_text_view);

        recommendationsTitle = (TextView) rootView.findViewById(R.id.section_recommendations_text_view_title);
        // Before Marshmallow the recommendations title is shown at once; on later versions
        // addItemToList shows it when the fourth list position is bound.
        boolean isMarshmallow = AndroidVersions.marshmallowOrLater;
        if (isMarshmallow == false) {
            recommendationsTitle.setVisibility(View.VISIBLE);
        }

        // The cover page is obtained as list position 0, which is why recommendation pages start
        // at index 1.
        coverPageView = (CraftItemPageView) infiniteLoadingList.obtainView(0, obtainInflater(), R.layout.craft_item_view_wrapper).rootView;
        coverPageView.setCraftItemPageViewListener(this);
        coverPageView.bindItem(itemJson, false, true, false);
        coverPageView.setIsCoverCraftItemPageView(true);
        coverPageView.attachToActivity((BaseActivity) getActivity(), (BaseFragment) getParentFragment(), null);
        coverPageView.setViewTracked(true);
        coverPageView.setToolbarSpaceVisibility(View.VISIBLE);

        coverImageView = coverPageView.getCoverMediaImageView();

        titleArea = coverPageView.getTitleArea();
        contentContainer = coverPageView.getContentContainerLayout();
        // Each broadcast receiver is registered once. The set lets onDetach() unregister all of them.
        BroadcastManagerHelper.ActionReceiver craftBroadcastReceiver = coverPageView.getCraftBroadcastReceiver();
        if (!broadcastReceivers.contains(craftBroadcastReceiver)) {
            broadcastReceivers.add(craftBroadcastReceiver);
            BroadcastManagerHelper.registerReceiver(getActivity(), craftBroadcastReceiver, craftBroadcastReceiver.getActions());
        }

        zoomContainer = (ViewGroup) rootView.findViewById(R.id.zoom_fullscreen_container);
        zoomImageContainer = (FrameLayout) rootView.findViewById(R.id.zoom_image_view_container);
        zoomBackground = rootView.findViewById(R.id.zoom_container_bg);

        // The zoom container starts with the cover's height; handleZoomTouch resizes it to the
        // zoomed view.
        zoomImageContainer.getLayoutParams().height = coverHeight;

        // The zoom background and image get very high Z values so the image draws above its
        // background and both draw above the page content.
        ViewCompat.setTranslationZ(zoomBackground, 998.0F);
        ViewCompat.setTranslationZ(zoomImageContainer, 999.0F);

        modalContainer = (ModalContainerView) rootView.findViewById(R.id.modal_container_view);
        // While the modal opens, the editor's collections mask is hidden and the child state
        // reset; after it closes the mask returns and the child is paused.
        modalContainer.setModalContainerViewListener(new ModalContainerView.ModalContainerListener() {
            @Override
            public void onOpenStart(ModalContainerView container) {
                if (getParentFragment() != null && getParentFragment() instanceof CraftItemTabFragment) {
                    ((CraftItemTabFragment) getParentFragment()).hideCollectionsMask(true);
                }

                resetChild();
            }

            @Override
            public void onOpenEnd(ModalContainerView container) {
            }

            @Override
            public void onCloseStart(ModalContainerView container) {
                if (getParentFragment() != null && getParentFragment() instanceof CraftItemTabFragment) {
                    ((CraftItemTabFragment) getParentFragment()).showCollectionsMask(true);
                }
            }

            @Override
            public void onCloseEnd(ModalContainerView container) {
                pauseChild();
            }
        });

        // Preview size derived from the orientation and the modal's padding; the modal and
        // getDirectionSizeValue() both use it.
        modalCameraPreview = ViewUtils.getImageSizeForOrientation(getContext(), modalContainer.getPadding());
        modalContainer.setupModalCameraPreview(modalCameraPreview);

        // In the editor the toolbar and search controller come from getParentFragment(). In a HomeActivity the
        // activity's own search is used and searchBox stays null. Otherwise a search controller is
        // inflated from the stub.
        SearchOverlayController searchBox;
        if (isInEditor) {
            toolbarHeight = ((CraftItemTabFragment) getParentFragment()).getHeaderHeight();
            toolbar = ((CraftItemTabFragment) getParentFragment()).getToolbar();
            searchIcon = toolbar.findViewById(R.id.toolbar_search_icon);
            rootView.findViewById(R.id.toolbar).setVisibility(View.GONE);
            rootView.findViewById(R.id.toolbar_space).getLayoutParams().height = toolbarHeight;
            searchBox = ((CraftItemTabFragment) getParentFragment()).getSearchController();
        } else {
            shadowSize = ResourceUtils.getDimensionPixelSize(R.dimen.editor_toolbar_shadow_size);
            toolbarHeight = ResourceUtils.getDimensionPixelSize(R.dimen.toolbar_size);
            toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
            ViewCompat.setElevation(toolbar, 0.0F);

            searchIcon = toolbar.findViewById(R.id.toolbar_search_icon);

            if (HomeActivity.class.isInstance(getActivity())) {
                searchIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null) {
                            ((HomeActivity) getActivity()).showSearchOverlay(searchIcon, "craft", searchOverlayListener);
                        }
                    }
                });
                searchBox = null;
            } else {
                ViewStub stub = (ViewStub) rootView.findViewById(R.id.search_box_stub);
                searchBoxView = new SearchOverlayController(getContext(), this, rootView, searchIcon, stub, "craft");
                searchBox = searchBoxView;
            }
        }

        if (searchBox != null) {
            searchBox.setListener(searchOverlayListener);
        }

        titleTextView = ((TextView) toolbar.findViewById(R.id.toolbar_title_text_view));
        menuIcon = toolbar.findViewById(R.id.toolbar_icon_menu);
        rightIcon = (IconTextView) toolbar.findViewById(R.id.toolbar_icon_right);

        pencilIcon = LocalizedStrings.getString(R.string.icon_pencil, new Object[0]);
        plusIcon = LocalizedStrings.getString(R.string.icon_plus, new Object[0]);

        // The edit button on the right is hidden in the editor and in previews opened from the
        // editor; elsewhere it opens the item for editing.
        if (isInEditor == false) {
            if (isPreviewFromEditor) {
                rightIcon.setVisibility(View.GONE);
            } else {
                rightIcon.setOnClickListener(view -> onRightIconClicked(view));
            }
        } else {
            rightIcon.setVisibility(View.GONE);
        }

        languageSpinner = (AppCompatSpinner) toolbar.findViewById(R.id.toolbar_language_spinner);

        // A placeholder best match with no media view; scrollUpdateRunnable starts each search
        // from it, so when no real target is nearer, selected still has a null mediaView and
        // becomes null.
        final ScrollTarget target = new ScrollTarget();

        contentScrollView = (ObservableScrollView) rootView.findViewById(R.id.content_scroll_view);
        // Detects pinch gestures over zoomable media. With two or more pointers it keeps using the
        // current candidate, or else scans visible zoom targets once per gesture for one
        // containing both pointers. A single pointer while the zoom overlay shows ends the zoom.
        // It returns false unless zoom handles the event, so normal scrolling goes on.
        contentScrollView.setOnTouchEventListener(new View.OnTouchListener() {
            // Both of the first two pointers must be inside the candidate's visible rectangle; a
            // match records it as zoomCandidate, zoomTarget and the starting rectangle.
            public boolean containsBothPointers(ZoomTarget candidate, MotionEvent event) {
                int firstPointX = (int) event.getX(0);
                int firstPointY = (int) event.getY(0);

                int secondPointX = (int) event.getX(1);
                int secondPointY = (int) event.getY(1);

                boolean inside1 = candidate.visibleRect.contains(firstPointX, firstPointY);
                boolean inside2 = candidate.visibleRect.contains(secondPointX, secondPointY);

                if (inside1 && inside2) {
                    zoomCandidate = candidate;
                    zoomTarget = candidate.mediaView;
                    zoomStartRect = candidate.visibleRect;
                    return inside1;
                }
                return false;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (zoomTargets.size() > 0) {
                    if (event.getPointerCount() >= 2) {
                        if (zoomCandidate != null) {
                            return handleZoomTouch(zoomCandidate, event);
                        } else {
                            // The first two-finger event scans the zoom targets, collecting the
                            // visible ones in zoomedTargets; isZoomActive then makes later events
                            // test only that shorter list instead of rescanning.
                            if (!isZoomActive) {
                                for (ZoomTarget candidate : zoomTargets) {
                                    if (isVisibleInScroll(candidate.mediaView)) {
                                        candidate.mediaView.getGlobalVisibleRect(candidate.visibleRect);
                                        zoomedTargets.add(candidate);
                                        if (containsBothPointers(candidate, event)) {
                                            // zoomCandidate was just set by containsBothPointers,
                                            // so it is the candidate that matched.
                                            return handleZoomTouch(zoomCandidate, event);
                                        }
                                    }
                                }

                                isZoomActive = true;
                            } else {
                                if (zoomedTargets.size() > 0) {
                                    for (ZoomTarget candidate : zoomedTargets) {
                                        if (containsBothPointers(candidate, event)) {
                                            return handleZoomTouch(zoomCandidate, event);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (zoomContainer.getVisibility() != View.GONE) {
                            resetZoom();
                        }
                    }
                }

                return false;
            }
        });

        contentScrollView.setDisableFocus(true);

        // Onboarding pages are not restored from saved state, so the scroll position is not saved.
        if (isOnboardingPending()) {
            contentScrollView.setSaveEnabled(false);
        }

        // picks the fully visible media closest to the viewport center and starts it
        scrollUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                ScrollTarget selected = target;
                // Starting from the largest distance means the first eligible target always
                // replaces the placeholder.
                selected.distance = Integer.MAX_VALUE;
                for (ScrollTarget scrollTarget : mediaTargets) {
                    // Targets reaching above the viewport top or below its bottom are skipped, so
                    // only media fully on screen can start.
                    if (viewportTop >= scrollTarget.top || viewportBottom <= scrollTarget.bottom) {
                        continue;
                    }

                    // Example: viewportTop 1000, halfScreenHeight 960 and toolbarTranslation 168
                    // give a centre of 2128; a target spanning 1500 to 1900 lies above it with
                    // distance 228, and one spanning 2000 to 2500 contains it with distance 0.
                    float viewportCenter = viewportTop + (halfScreenHeight + toolbarTranslation);
                    if (scrollTarget.top <= viewportCenter && scrollTarget.bottom >= viewportCenter) {
                        scrollTarget.distance = 0;
                    } else if (scrollTarget.bottom <= viewportCenter) {
                        scrollTarget.distance = viewportCenter - scrollTarget.bottom;
                    } else {
                        if (scrollTarget.top >= viewportCenter) {
                            scrollTarget.distance = scrollTarget.top - viewportCenter;
                        }
                    }

                    if (scrollTarget.distance < selected.distance) {
                        selected = scrollTarget;
                    }
                }

                if (selected.mediaView == null) {
                    selected = null;
                }

                // Videos do not autoplay once the page is scrolled more than 80dp; images may.
                final boolean scrolledPastThreshold = contentScrollView.getScrollY() > ScreenUtils.dpToPx(getContext(), 80);

                // The playing media keeps playing when it is still fully visible, not a video past
                // the threshold, and is the new choice or there is no new choice; selected is then
                // cleared so it is not restarted. Otherwise it is closed before anything new
                // opens.
                if (selectedMedia != null) {
                    if (!(selectedMedia.isVideo && scrolledPastThreshold) && isVisibleInScroll(selectedMedia.mediaView)
                            && (selectedMedia.equals(selected) || selected == null || selectedMedia.mediaView.equals(selected.mediaView))) {
                        selected = null;
                    } else {
                        closeMedia(selectedMedia);
                        selectedMedia = null;
                    }
                }

                if (scrolledPastThreshold && selected != null && selected.isVideo) {
                    selected = null;
                }

                if (selected != null) {
                    openMedia(selected);
                    selectedMedia = selected;
                }
                // Cleared last so the scroll listener may queue the next update.
                pendingScrollUpdate = null;
            }
        };

        // The async inflater is paused globally while onScrollAwayFromEnd reports and resumed on
        // onScrollEnd.
        contentScrollView.setScrollEndingListener(new ObservableScrollView.ScrollEndingListener() {
            @Override
            public void onScrollEnd() {
                AsyncLayoutInflater.setPaused(false);
            }

            @Override
            public void onScrollAwayFromEnd() {
                AsyncLayoutInflater.setPaused(true);
            }
        });

        final int ignoredScrollDistance = ScreenUtils.dpToPx(getContext(), 80);
        final int autoPlayScroll = ScreenUtils.dpToPx(getContext(), 2);
        // Per scroll event: set up viewport bounds, queue autoplay, move the title, slide the
        // toolbar, update the page views, scale the toolbar shadow, and check on recommendations.
        // Later steps read the fields earlier steps update.
        contentScrollView.setOnScrollChangedListener(new ObservableScrollView.OnScrollChangedListener() {
            int lastScrollY;

            @Override
            public void onScrolled(int dx, int dy) {
                // The height is read lazily because it is 0 until layout; several resets set it
                // back to 0 to force a new read.
                if (scrollBaseHeight == 0) {
                    scrollBaseHeight = contentScrollView.getHeight();
                }

                int scrollY = contentScrollView.getScrollY();
                coverPageView.onParentScrolled(scrollY, dy, scrollBaseHeight, toolbarTranslation);
                // Example: scrollBaseHeight 1800, toolbarTranslation 168, scrollY 2000 and
                // statusBarHeight 63 give visibleHeight 1968, viewportBottom 3968 and viewportTop
                // 2105.
                visibleHeight = scrollBaseHeight + toolbarTranslation;
                viewportBottom = visibleHeight + scrollY;
                viewportTop = toolbarTranslation + scrollY - statusBarHeight;

                // Autoplay is reconsidered only while scrolling slowly (under 30 px per event) or
                // still above the cover's bottom, and only one update is queued at a time, 50 ms
                // ahead.
                if (pendingScrollUpdate == null && (Math.abs(dy) < 30 || scrollY < coverBottom)) {
                    pendingScrollUpdate = scrollUpdateRunnable;
                    updateHandler.postDelayed(pendingScrollUpdate, 50L);
                }

                if (coverBottom == 0) {
                    coverBottom = coverImageView.getBottom();
                }

                if (isInEditor == false) {
                    updateTitleTranslation(scrollY);
                }

                if (descriptionBottom == 0) {
                    // The description's bottom in scroll coordinates: cover bottom, plus the
                    // description container's bottom inside the cover page, the title area height
                    // and the content padding.
                    descriptionBottom = coverBottom + coverPageView.getDescriptionContainerViewBottom() + titleArea.getMeasuredHeight() + contentContainer.getPaddingTop();
                }

                // Above the description bottom the toolbar stays fully shown, directly or through
                // the editor's tab host.
                if (scrollY >= 0 && scrollY < descriptionBottom) {
                    toolbarTranslation = 0;
                    if (isInEditor) {
                        ((CraftItemTabFragment) getParentFragment()).onScrollOffset(scrollY, 0.0F);
                    } else {
                        toolbar.setTranslationY(0.0F);
                    }

                    updatePageVisibility(scrollY, dy);
                } else {
                    // The scroll change since the previous event; at or above the top it is taken
                    // as 0.
                    int scrollDelta = scrollY <= 0 ? 0 : scrollY - this.lastScrollY;

                    // The translation is clamped to 0..toolbarHeight before it is applied, then
                    // moved by scrollDelta afterwards, so the value shown lags one event. Example:
                    // toolbarHeight 168, translation 150 and a delta of +40 apply -150 now; the
                    // stored 190 is clamped to 168 on the next event.
                    if (toolbarTranslation > toolbarHeight) {
                        toolbarTranslation = toolbarHeight;
                    } else if (toolbarTranslation < 0) {
                        toolbarTranslation = 0;
                    }

                    if (isInEditor) {
                        ((CraftItemTabFragment) getParentFragment()).onScrollOffset(scrollY, -toolbarTranslation);
                    } else {
                        toolbar.setTranslationY(-toolbarTranslation);
                    }

                    updatePageVisibility(scrollY, dy);
                    boolean shouldMoveToolbar = toolbarTranslation < toolbarHeight && scrollDelta > 0;
                    boolean scrollingDownAfterUp = toolbarTranslation > 0 && scrollDelta < 0;
                    // Scrolling down slides the toolbar away until fully hidden, and scrolling up
                    // brings it back until fully shown.
                    if (shouldMoveToolbar || scrollingDownAfterUp) {
                        toolbarTranslation += scrollDelta;
                    }
                }

                if (isInEditor == false) {
                    // The shadow grows with scroll up to the description bottom. Example:
                    // descriptionBottom 1200 and scrollY 300 give a scale of 0.25 and a quarter of
                    // shadowSize as elevation; at or past 1200 the full shadow shows.
                    float shadowScale = 0;
                    if (scrollY >= 0) {
                        if (scrollY < descriptionBottom) {
                            shadowScale = (float) scrollY / descriptionBottom;
                        } else {
                            shadowScale = 1;
                        }
                    }
                    float newElevation = shadowScale * shadowSize;
                    // Elevation is set only when it changes, avoiding a redraw on each scroll
                    // event.
                    if (newElevation != ViewCompat.getElevation(toolbar)) {
                        ViewCompat.setElevation(toolbar, newElevation);
                    }
                }

                this.lastScrollY = scrollY;

                // Scrolling past 80dp loads recommendations at once instead of waiting for the
                // delayed post from refreshUi.
                if (recommendationsLoaded == false && scrollY > ignoredScrollDistance) {
                    recommendationsLoaderContainer.setVisibility(View.VISIBLE);
                    favoritesHandler.removeCallbacks(showRecommendationsRunnable);
                    showRecommendationsRunnable.run();
                }

                // Runs on each scroll event but is debounced, so the check happens 50 ms after
                // scrolling pauses.
                scheduleRecommendationCheck();
            }
        });

        recommendationsLoaderContainer = rootView.findViewById(R.id.section_recommendations_loader_container);

        recommendationsLoader = (ContentLoadingProgressBar) rootView.findViewById(R.id.section_recommendations_loader);

        recommendationsSection = rootView.findViewById(R.id.section_recommendations);
        recommendationList = (ReusableListLinearLayout) rootView.findViewById(R.id.section_recommendations_list);
        setupRecommendationsSection();

        // A logged-in user gets the refresh here, so the ConditionalTask below skips its first
        // refresh.
        boolean refreshPending = SessionManager.getInstance().isLoggedIn();
        if (refreshPending) {
            needsRefreshOnResume = false;
            refreshItemUi(refreshPending);
        }

        // onConditionTrue refreshes only while needsRefreshOnResume is set; onConditionFalse
        // refreshes and then sets the flag, so a later true condition refreshes again. Both skip
        // detached fragments.
        registerListener(new ConditionalTask() {
            @Override
            public void onConditionTrue() {
                boolean attached = isAttached();
                if (!attached) {
                    return;
                }

                if (needsRefreshOnResume) {
                    refreshItemUi(attached);
                }
            }

            @Override
            public void onConditionFalse() {
                try {
                    boolean attached = isAttached();
                    if (!attached) {
                        return;
                    }

                    refreshItemUi(attached);
                    needsRefreshOnResume = attached;
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        });

        // Outside the editor the fragment's toolbar becomes the activity's action bar without a
        // title; tablets get a white arrow as the navigation icon.
        if (getActivity() instanceof BaseActivity && !isInEditor) {
            if (isTablet()) {
                IconFontDrawable arrowDrawable = IconFontDrawable.createArrow(getContext(), isTablet());
                arrowDrawable.setColor(ResourceUtils.getColor(R.color.toolbar_white_icon_color));
                toolbar.setNavigationIcon(arrowDrawable);
            }

            ((BaseActivity) getActivity()).setupToolbar(toolbar, true);
            ((BaseActivity) getActivity()).getSupportActionBar().setTitle((CharSequence) null);

            if (getActivity() instanceof HomeActivity) {
                // Inside the home activity, navigation acts like the back button, so the page
                // closes the same way as with a hardware back press.
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getActivity() instanceof HomeActivity) {
                            getActivity().onBackPressed();
                        } else {
                            finishActivity();
                        }
                    }
                });
            }
        }

        viewsBound = true;
        // Posted so the tab activity's loading state is hidden after bindViews returns and the
        // view is queued on the main thread.
        rootView.post(() -> hideTabLoading());
    }

    private void onRightIconClicked(View view) {
        openCraftItemPage();
    }

    private void hideTabLoading() {
        if (getActivity() instanceof CraftItemTabActivity) {
            ((CraftItemTabActivity) getActivity()).hideLoading();
        }
    }

    /**
     * Asks for confirmation before converting; the conversion itself happens in
     * convertToCraftItem.
     */
    public void showConvertConfirm(JSONObject jsonObject, Runnable callback) {
        DialogUtils.showConfirmDialogRes(getContext(), R.string.convert_photo_report_confirm, (dialog, which) -> {
            convertToCraftItem(callback, jsonObject, dialog, which);
        });
    }

    /**
     * Acts only on drafts: the callback runs first, then the JSON is flagged
     * "_shouldConvertToCraftItem" and opened in the item screen.
     */
    private void convertToCraftItem(Runnable callback, JSONObject json, DialogInterface dialog, int which) {
        try {
            if (isDraft) {
                if (callback != null) {
                    callback.run();
                }
                json.put("_shouldConvertToCraftItem", isDraft);
                IntentLauncher.openCraftItem(getActivity(), json);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Removing before reposting debounces the check: a burst of scroll events yields one check 50
     * ms after the last.
     */
    public void scheduleRecommendationCheck() {
        updateHandler.removeCallbacks(recommendationLoadCheck);
        updateHandler.postDelayed(recommendationLoadCheck, 50L);
    }

    int collapseThreshold;

    /**
     * Title offset for a scroll position. Below the collapse threshold the title sits a full
     * toolbarSize down; beyond it the offset is (toolbarSize - 0.75 * (scrollY - threshold)) *
     * 0.75, floored at 0. Example with toolbarSize 168 and threshold 231: scrollY 100 gives 168,
     * 231 gives 126, 331 gives 69.75, and 500 gives 0.
     */
    public float computeTitleOffset(int scrollY) {
        // The threshold is computed once as 84dp, using the first context that asks.
        if (collapseThreshold == 0) {
            collapseThreshold = ScreenUtils.dpToPx(getContext(), 84);
        }

        int collapseThreshold = this.collapseThreshold;
        float offset;
        if (scrollY >= collapseThreshold) {
            float scrolled = scrollY > 0 ? (scrollY - collapseThreshold) * 0.75f : 0.0f;
            offset = (toolbarSize - scrolled) * 0.75f;
            offset = offset <= 0 ? 0 : offset;
        } else {
            offset = toolbarSize;
        }
        return offset;
    }

    /**
     * Returns an animator from the title's current offset to the one for scrollY, or null when
     * there is no title view or it is already there.
     */
    public Animator createTitleAnimator(int scrollY) {
        float newOffset = computeTitleOffset(scrollY);
        if (titleTextView != null && newOffset != titleTextView.getTranslationY()) {
            return ObjectAnimator.ofFloat(titleTextView, "translationY", new float[]{titleTextView.getTranslationY(), newOffset});
        }
        return null;
    }

    public void updateTitleTranslation(int scrollY) {
        if (titleTextView != null) {
            titleTextView.setTranslationY(computeTitleOffset(scrollY));
        }
    }

    /**
     * Does nothing until an item is set.
     */
    public void shareItem() {
        if (this.itemJson != null) {
            checkExperience(itemJson);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_craft_item, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    /**
     * Returns true only for the translation action, even though the other actions are also carried
     * out.
     */
    private boolean handleMenuItem(MenuItem item) {
        int id = item.getItemId();
        // Adding a translation: after a language is picked, the item is fetched from the server. A
        // language the item already has is fetched by rootId; otherwise the current language is
        // fetched with a 5000 ms timeout and turned into a new draft in the picked language.
        if (id == R.id.action_add_translation) {
            LanguageDialogs.showTranslationPicker(getActivity(), new LanguageDialogs.LanguageSelectedListener() {
                @Override
                public void onLanguagesSelected(final LocaleInfo language) {
                    try {
                        showChild();

                        // Reads the source language from a copy of the item so the analytics value
                        // reflects the item as it was before this request.
                        String translatedFrom = new JSONObject(getItemJson().toString()).optString("languageTag");
                        final String newLanguageTag = language.toString();

                        final boolean alreadyExists = languageTags.contains(newLanguageTag);
                        ApiCall request = alreadyExists ?
                                Api.getUncached("/api/item/get.json", new Object[]{"refreshCache", "true", "id", rootId, "languageTag", newLanguageTag}) :
                                Api.getUncached("/api/item/get.json", new Object[]{"id", itemJson.optLong("rootId"), "languageTag", itemJson.optString("languageTag"), "refreshCache", "true", AppConstants.TIMEOUT_KEY, 5000});
                        request.enqueue(new ApiCallback() {
                            @Override
                            public void onResponse(ApiResponse response) {
                                JSONObject result = response.getResult();
                                if (result != null) {
                                    try {
                                        // A new translation becomes a draft: it is marked
                                        // "newCraft", gets id -1, records the source and target
                                        // languages, and loses "published".
                                        if (!alreadyExists) {
                                            result.putOpt("newCraft", true);
                                            result.putOpt("id", -1);
                                            result.putOpt("translatedFrom", itemLanguage.toString());
                                            result.putOpt("languageTag", language.toString());
                                            if (result.has("published")) {
                                                result.remove("published");
                                            }

                                            CraftItemUtils2.addDraftLanguage(language, result);
                                        }
                                    } catch (Exception e) {
                                        ErrorLogger.log(e);
                                    }

                                    // In the editor the tab host saves the new draft; elsewhere
                                    // the progress state is just hidden.
                                    if (getParentFragment() != null && getParentFragment() instanceof CraftItemTabFragment) {
                                        ((CraftItemTabFragment) getParentFragment()).saveNewCraftItem(result, language);
                                    } else {
                                        hideChild();
                                    }
                                }
                            }

                            @Override
                            public void onComplete(ApiResponse response) {
                                hideChild();

                                // onComplete runs after the response too, so the progress state is
                                // hidden and the request error handed to DialogUtils in both
                                // cases.
                                DialogUtils.showRequestError(getActivity(), response.getError());
                            }
                        });

                        AnalyticsHelper.trackEventAsync("Item Create Translation", new Object[]{"Item ID", itemId, "Item Root ID", rootId, "Translated From", translatedFrom, "Language", newLanguageTag});
                    } catch (Exception e) {
                        ErrorLogger.log("Error adding new translation", e);
                    }
                }
            });
            return true;
        } else if (id == R.id.action_remove_item) {
            // Deleting asks for confirmation; the editor shows its progress state, while outside
            // the editor the dialog's cancel listener is removed so the delete cannot be cancelled
            // from it.
            DialogUtils.showConfirmDialogRes(getActivity(), R.string.warning_item_delete_message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (isInEditor) {
                        showChild();
                    } else {
                        setOnCancelListener((DialogInterface.OnCancelListener) null);
                    }
                    CraftItemUtils2.deleteItem(getActivity(), itemJson, new CraftItemUtils2.Callback() {
                        @Override
                        public void onFinished(boolean deleteComplete, ApiResponse response) {
                            // With a false result, this language is dropped and the first
                            // remaining one is loaded through whichever of getParentFragment() or getActivity() listens for
                            // languages. With none left, the result is set and the page closes. With
                            // a true result, the page closes directly.
                            if (!deleteComplete) {
                                // The cached cover media is updated and the activity told a
                                // refresh is needed, so finishWithResult can later report
                                // RESULT_OK.
                                CollectionCache.updateCoverMedia(itemJson);
                                availableLanguages.remove(itemLanguage);
                                notifyActivityRefresh(true);
                                if (availableLanguages.size() > 0) {
                                    if (getParentFragment() instanceof LanguageSelectionListener) {
                                        ((LanguageSelectionListener) getParentFragment()).onLanguageSelected(rootId, availableLanguages.get(0), null);
                                    } else if (getActivity() instanceof LanguageSelectionListener) {
                                        ((LanguageSelectionListener) getActivity()).onLanguageSelected(rootId, availableLanguages.get(0), null);
                                    } else {
                                        if (isInEditor) {
                                            hideChild();
                                        } else {
                                            dismissBaseDialog();
                                        }
                                    }
                                } else {
                                    finishWithResult();
                                    closeDeletedPage();
                                }
                            } else {
                                closeDeletedPage();
                            }
                        }

                        // A failed delete hides the progress state and shows an error toast.
                        @Override
                        public void onFailure(ApiResponse response, Failure error) {
                            if (isInEditor) {
                                hideChild();
                            } else {
                                dismissBaseDialog();
                            }
                            ToastUtils.showErrorToast(getActivity(), error);
                        }
                    });
                }
            });
        } else if (id == R.id.action_share) {
            shareItem();
        } else if (id == R.id.action_stats) {
            StatsPageActivity.open(getActivity(), itemJson);
        }

        return false;
    }

    /**
     * Hides the collection picker if it exists and, in the editor, the tab host's collections
     * mask.
     */
    public void collapseCollectionsPopup() {
        isFavoritePopupShown = false;

        if (collectionsPopup != null) {
            collectionsPopup.hide();
        }

        if (isInEditor && CraftItemTabFragment.class.isInstance(getParentFragment())) {
            ((CraftItemTabFragment) getParentFragment()).hideCollectionsMask();
        }
    }

    /**
     * Kept across onCreateView calls so onboarding pages can return the same view instead of
     * inflating again.
     */
    private View rootView;

    /** A page shown in a home tab closes as Back closes it there; otherwise its activity finishes. */
    private void closeDeletedPage() {
        if (getActivity() instanceof HomeActivity) {
            getActivity().onBackPressed();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Tab pages pop the content fragment's back stack; others finish their activity.
     */
    private void refreshOrFinish() {
        NavigationFragment nav = getContentFragment();
        if (isTabFragment()) {
            if (nav != null) {
                nav.popBackStackSafely();
            }
        } else {
            finishActivity();
        }
    }

    /**
     * A new receiver built for the listed actions. Its handlers react to deletion and updates of
     * this item, comment changes and reaction updates.
     */
    @Override
    public BroadcastManagerHelper.ActionReceiver getScreenState() {
        return new BroadcastManagerHelper.ActionReceiver("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_CREATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_UPDATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COMMENT_DELETE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_HAS_UPDATED_REACTIONS_MANAGER",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COLLECTIONS_UPDATE") {

            @Override
            public void onItemDelete(Intent intent, long deletedId, long deletedRootId, long offlineId, boolean isDraft, long localId) {
                // Deletions are handled only inside the tab activity: by matching id and root id,
                // or by offline id for non-tab pages.
                if (CraftItemTabActivity.class.isInstance(getActivity())) {
                    if (deletedId > 0L && itemId != null && rootId != null && deletedId == itemId.longValue() && deletedRootId == rootId.longValue()) {
                        refreshOrFinish();
                    } else if (offlineId > 0L && itemJson != null && itemJson.optLong("offlineId", 0L) == offlineId && !isTabFragment()) {
                        refreshOrFinish();
                    }
                }
            }

            @Override
            public void onCommentCreate(long searchId, JSONObject comment) {
                // Comment broadcasts go to updateComment, with a parentId of 0 when the comment
                // has none.
                addComment(comment, searchId, comment.optLong("parentId"));
            }

            @Override
            public void onCommentUpdate(long searchId, JSONObject comment) {
                updateComment(comment, searchId, false, comment.optLong("parentId"));
            }

            @Override
            public void onCommentDelete(long searchId, JSONObject comment) {
                updateComment(comment, searchId, true, comment.optLong("parentId"));
            }

            @Override
            public void onReactionsManagerUpdated(Intent intent) {
                refreshFragment();
            }

            @Override
            public void onItemUpdate(Intent intent, long updatedId, long updatedRootId, long offlineId, long searchId) {
                try {
                    // Senders can opt out with "Extra.UPDATE_CRAFT_ITEM_PAGE" set to false; the
                    // default is to update.
                    boolean updateProfile = intent.getBooleanExtra("Extra.UPDATE_CRAFT_ITEM_PAGE", true);
                    if (!updateProfile || itemJson == null) {
                        return;
                    }

                    // Updates in the same language replace the item in place. While
                    // isActivityTransparent() is true, the item is only stored and
                    // updateCraftItemPage is set. Another language makes getActivity() load that language.
                    if (updatedId > 0L && itemId != null && rootId != null && updatedId == itemId.longValue() && updatedRootId == rootId.longValue()) {
                        // Cleared so the refreshed item loads its own recommendations.
                        recommendationsLoaded = false;
                        LocaleInfo updatedLocale = LocaleInfo.forLanguageTag(intent.getStringExtra("Extra.CRAFT_ITEM_LANGUAGE_TAG"));
                        if (updatedLocale.equals(itemLanguage)) {
                            String updatedItem = intent.getStringExtra("Extra.CRAFT_ITEM_JSON");

                            JSONObject json = new JSONObject(updatedItem);
                            boolean onBackStack = isActivityTransparent();
                            if (onBackStack == false) {
                                setItemWithRefresh(json, onBackStack);
                            } else {
                                itemJson = json;
                                updateCraftItemPage = updateProfile;
                            }
                        } else {
                            if (getActivity() instanceof CraftItemActivity) {
                                ((CraftItemActivity) getActivity()).onLanguageSelected(Long.valueOf(updatedRootId), updatedLocale, null);
                            } else if (getActivity() instanceof HomeActivity) {
                                ((HomeActivity) getActivity()).onLanguageSelected(Long.valueOf(updatedRootId), updatedLocale, null);
                            }
                        }
                    } else if (offlineId > 0L && itemJson != null && itemJson.optLong("offlineId") == offlineId) {
                        recommendationsLoaded = false;
                        String updatedItem = intent.getStringExtra("Extra.CRAFT_ITEM_JSON");

                        JSONObject json = new JSONObject(updatedItem);
                        boolean onBackStack = isActivityTransparent();
                        if (onBackStack == false) {
                            setItemWithRefresh(json, onBackStack);
                        } else {
                            itemJson = json;
                            updateCraftItemPage = updateProfile;
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }

            @Override
            public void onCollectionsUpdate(Intent intent) {
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // getParentFragment() takes precedence over the context as the language listener.
        if (getParentFragment() != null && getParentFragment() instanceof LanguageSelectionListener) {
            listener = (LanguageSelectionListener) getParentFragment();
        } else if (context instanceof LanguageSelectionListener) {
            listener = (LanguageSelectionListener) context;
        }
    }

    /**
     * Tears down what onAttach and bindViews set up: listener, layout callbacks, player delegates
     * and broadcast receivers. Unregistering is wrapped per receiver so one failure does not stop
     * the rest.
     */
    @Override
    public void onDetach() {
        collectionsContainer = null;
        listener = null;
        layoutHandler.removeCallbacks(layoutUpdateRunnable);

        clearZoomOverlays();

        // The two shared player delegates are released here, since no view will use them after
        // detach.
        CustomImageView.PlayerDelegate[] pool = mediaPool;
        if (pool != null) {
            for (CustomImageView.PlayerDelegate delegate : pool) {
                delegate.release();
            }
        }

        HashSet<BroadcastManagerHelper.ActionReceiver> receivers = broadcastReceivers;
        if (receivers != null) {
            for (BroadcastManagerHelper.ActionReceiver receiver : receivers) {
                try {
                    BroadcastManagerHelper.unregisterReceiver(getActivity(), receiver);
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                }
            }
        }
        // cancelTasks runs on its own short-lived thread, so closing the response stream and
        // reader does not run on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                cancelTasks();
            }
        }).start();
        super.onDetach();
    }

    /**
     * Sets the paused state to false on each collected recommendation cover view.
     */
    public void clearZoomOverlays() {
        applyMediaState(false);
    }

    /**
     * mediaViews holds the cover image of each bound recommendation row, so this pauses or resumes
     * them together.
     */
    public void applyMediaState(boolean paused) {
        for (CustomImageView view : mediaViews) {
            view.setMediaPaused(paused);
        }
    }

    /**
     * A file delivered while the modal is closed is ignored.
     */
    @Override
    public void onFileReady(Uri path, File file, boolean isVideo) {
        if (modalContainer.isOpen()) {
            modalContainer.loadCropImage(file);
        }
    }

    void clearPendingRecommendations() {
        synchronized (pendingRecommendations) {
            pendingRecommendations.clear();
        }
    }

    public void closeSearchBox() {
        if (searchBoxView != null) {
            searchBoxView.close();
        }
    }

    /**
     * Returns the page to a blank state before another item is shown: drops queued recommendations
     * and inflations, recycles every page, cancels queued runnables, stops media, scrolls to the
     * top and zeroes counters and cached heights.
     */
    public void resetState() {
        clearPendingRecommendations();
        getViewTracker().nextSequence();

        if (viewTracker != null) {
            viewTracker.setInflateListener((AsyncLayoutInflater.OnInflateFinishedListener) null);
        }

        if (recommendationList != null) {
            recommendationList.clearPending();
        }

        recycleAllPages();

        if (searchBoxView != null) {
            searchBoxView.reset();
        }

        recommendationsLoaded = false;
        viewTopCache.clear();
        updateHandler.removeCallbacksAndMessages(null);

        pendingScrollUpdate = null;
        favoritesHandler.removeCallbacksAndMessages(null);
        favoritesHandler.removeCallbacks(showRecommendationsRunnable);

        isRefreshing = false;

        // A new map replaces the old offsets so pages from the previous item no longer receive
        // scroll updates.
        pageOffsets = new HashMap<>();
        updatePageTimers(0L);
        applyMediaState(true);
        selectedMedia = null;
        activeImageView = null;
        contentScrollView.smoothScrollBy(0, 0);
        contentScrollView.smoothScrollTo(0, 0);
        mediaViews.clear();

        // Each shared player is reset and paused so the next item starts without the previous
        // item's media.
        if (mediaPool != null) {
            for (CustomImageView.PlayerDelegate delegate : mediaPool) {
                delegate.getOrCreatePlayer().reset();
                delegate.getOrCreatePlayer().onPause();
            }
        }

        recommendationsLoaderContainer.setVisibility(View.VISIBLE);
        // With renderCount at 0, the next refreshUi clears recommendationsLoaded, so
        // recommendations load again.
        renderCount = 0;
        scrollBaseHeight = 0;
        descriptionBottom = 0;
        // -1 means no comment thread is expected until something sets it again.
        pendingCommentRootId = -1L;
    }

    boolean isDestroyed;

    int renderCount = 0;

    boolean isOfflineItem = false;

    /**
     * Replaces the item and rebuilds every page view, recording a view on the server.
     */
    public void setItemWithRefresh(JSONObject json, boolean isRefreshing) {
        setItemAndRefresh(json, isRefreshing, true, false, false);
    }

    /**
     * Only the home activity's window flag is changed; the tab activity sets its own in onCreate.
     */
    public void setKeepScreenOn(boolean keepScreenOn) {
        if (getActivity() != null && getActivity() instanceof HomeActivity) {
            if (keepScreenOn) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Set when an update arrives while the activity is transparent; the new JSON is stored but the
     * page is not rebuilt at that moment.
     */
    boolean updateCraftItemPage = false;

    /**
     * Sets the field isRefreshing to true whatever the argument, while the argument itself goes to
     * refreshUi. trackView is passed as true.
     */
    public void setItemAndRefresh(JSONObject json, boolean isRefreshing, boolean reloadPageViews, boolean reloadContentOnly, boolean reload) {
        this.isRefreshing = true;

        itemJson = json;
        refreshUi(isRefreshing, reloadPageViews, reloadContentOnly, true, reload);
    }

    /**
     * Rebuilds the page from itemJson without recording a view.
     */
    public void refreshItem() {
        refreshItemUi(false);
    }

    /**
     * Its argument arrives in refreshUi as trackView, so true records a view and false does not.
     */
    private void refreshItemUi(boolean reload) {
        refreshUi(true, true, false, reload, false);
    }

    boolean isOpeningVideoPlayer = false;

    /**
     * Rebuilds the page for itemJson. Nothing happens without an item, or when there is no getParentFragment() and
     * getActivity() is a HomeActivity that is not ready yet.
     */
    public void refreshUi(boolean isRefreshing, boolean reloadPageViews, boolean reloadContentOnly, boolean trackView, boolean refreshPendingData) {
        if (itemJson == null) {
            return;
        }

        if (getParentFragment() == null && getActivity() instanceof HomeActivity && !((HomeActivity) getActivity()).isUserReady()) {
            return;
        }

        // Advancing the inflater's sequence and clearing the preload queue detach work queued for
        // the previous item.
        getViewTracker().nextSequence();

        clearPendingRecommendations();

        isDraft = CraftItemUtils2.isDraft(itemJson);

        // Pages from index 1 are hidden and the counter set back to 1, so the first new
        // recommendation takes the slot after the cover.
        infiniteLoadingList.hideFrom(1);
        infiniteCounter = 1;
        pageOffsets.clear();

        ErrorLogger.log("CraftItemFragment - setJsonObject refreshUI rootId[" + itemJson.optLong("rootId") + "] id[" + itemJson.optLong("id") + "] languageTag[" + itemJson.optString("languageTag") + "] languages[" + itemJson.optJSONObject("languages") + "] isOpeningVideoPlayerActivity[" + isOpeningVideoPlayer + "]");

        if (renderCount == 0) {
            recommendationsLoaded = false;
        }

        scrollBaseHeight = 0;
        pendingUri = null;
        // itemLanguage is the item's own language; uiLanguage comes from the editor or from the
        // closest supported locale and is used for localized labels.
        itemLanguage = LocaleInfo.fromJson(itemJson);
        if (isInEditor) {
            uiLanguage = ((CraftItemTabFragment) getParentFragment()).getLanguage();
        } else {
            uiLanguage = SessionManager.resolveSupportedLocale(itemLanguage);
        }

        pendingScrollUpdate = null;
        isExternal = itemJson.optBoolean("external", false);
        // null when the page was not opened from search, which turns off the query events.
        searchQuery = itemJson.optString("fromSearch", null);

        coverMediaJson = itemJson.optJSONObject("coverMedia");

        this.itemId = itemJson.optLong("id", -1L);
        this.rootId = itemJson.optLong("rootId", -1L);
        Long offlineId = itemJson.optLong("offlineId", -1L);

        // A locally stored copy takes the place of the passed JSON: first by remote id, else by
        // offline id when one exists.
        if (SessionManager.getInstance().hasItemByRemoteId(this.itemId.longValue())) {
            itemJson = SessionManager.getInstance().getItemByRemoteId(this.itemId.longValue());
        } else if (offlineId > 0L) {
            JSONObject localJson = SessionManager.getInstance().getOfflineItem(offlineId.longValue());
            if (localJson != null) {
                itemJson = localJson;
            }
        }

        boolean isAuthor = CraftItemUtils2.isAuthor(itemJson);

        // Authors and users who favourited the item lose the search icon. The edit-draft button
        // shows only for unpublished items (missing or negative "published") that are not pending
        // publication and not previews from the editor.
        if (isAuthor || CollectionCache.isFavoriteObject(itemJson)) {
            searchIcon.setVisibility(View.GONE);

            if (editDraftButton == null) {
                editDraftButton = rootView.findViewById(R.id.craft_item_edit_draft);
            }

            if (itemJson.optLong("published", -1L) < 0L) {
                boolean isDraftPending = itemJson.optBoolean("pendingPublish", false);
                if (!isDraftPending) {
                    if (!isPreviewFromEditor) {
                        editDraftButton.setVisibility(View.VISIBLE);
                        editDraftButton.setOnClickListener(view -> onEditDraftClicked(view));
                    } else {
                        editDraftButton.setVisibility(View.GONE);
                    }
                } else {
                    editDraftButton.setVisibility(View.GONE);
                }
            } else {
                editDraftButton.setVisibility(View.GONE);
            }
        }

        // Right icon and options menu: outside the editor, authors and favourites get both.
        // Otherwise users who can edit get both, and users who cannot edit get no menu, with the
        // icon shown only in the home activity when showLongClick holds.
        boolean showLongClick = (isAuthor || CollectionCache.isFavoriteObject(itemJson)) && isPreviewFromEditor == false;
        if (isInEditor || !showLongClick) {
            boolean canEdit = SessionManager.getInstance().canEdit();

            if (canEdit == false) {
                setHasOptionsMenu(canEdit);

                if (HomeActivity.class.isInstance(getActivity()) && showLongClick && !isPreviewFromEditor) {
                    rightIcon.setVisibility(View.VISIBLE);
                } else {
                    rightIcon.setVisibility(View.GONE);
                }
            } else {
                rightIcon.setVisibility(View.VISIBLE);
                setHasOptionsMenu(true);
            }
        } else {
            rightIcon.setVisibility(View.VISIBLE);
            setHasOptionsMenu(true);
        }

        // Records a view on the server; analytics and indexing follow only for items with a
        // positive id.
        if (trackView) {
            Api.post("/api/item/view.json", new Object[]{
                    "craftRootId", this.rootId,
                    "craftItemId", this.itemId}
            ).submitAsync(new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {

                }

                @Override
                public void onComplete(ApiResponse response) {

                }
            });
            if (this.itemId > 0L) {
                AnalyticsHelper.trackEventAsync("Item View", new Object[]{"Item ID", this.itemId, "Item Root ID", itemJson.optInt("rootId"), "Language", itemJson.optString("languageTag"), "From", "page"});
                AppIndexingService.indexObject(itemJson);
                AppIndexingService.logView(itemJson, "ViewAction");
            }
        }

        refreshFragment();

        pendingItems = new JSONArray();
        itemsLoadedCount = 0;

        // Media of the previous render is closed before new targets register, unless a video
        // player is being opened.
        if (renderCount > 0 && isOpeningVideoPlayer == false) {
            for (ScrollTarget scrollTarget : mediaTargets) {
                closeMedia(scrollTarget);
            }
        }

        // Target lists are emptied and the pending layout pass cancelled, since their views belong
        // to the previous render.
        layoutHandler.removeCallbacks(layoutUpdateRunnable);
        mediaTargets.clear();
        zoomTargets.clear();

        // A cover page that has already started is reloaded in place.
        if (coverPageView != null) {
            boolean started = coverPageView.isStarted();
            if (started) {
                coverPageView.loadItemInternal(itemJson, isRefreshing, started, false, refreshPendingData);
            }
        }

        // The pending message fades for existing items that lack a server id or are stored
        // locally, and animates in the other cases; it is visible only after the first render and
        // while the activity is not transparent.
        boolean isNew = itemJson.optBoolean("newCraft", false);
        isOfflineItem = SessionManager.getInstance().hasItemByRemoteId(this.itemId.longValue());
        boolean visible = !isActivityTransparent() && renderCount > 0;
        if (!isNew && (itemId == null || itemId <= 0L || isOfflineItem)) {
            ViewAnimations.setFadeVisible(pendingMessageView, visible);
        } else {
            ViewAnimations.setShownAnimated(pendingMessageView, visible);
        }

        setTitle(itemJson.optString("title"));
        isEditable = CraftItemUtils2.isAuthor(itemJson);

        // Recommendations are skipped for editable items and drafts, overriding the argument flag.
        shouldLoadRecommendations = !isEditable && !isDraft;
        menuIcon.setVisibility(View.GONE);

        languageTags = JsonResponseUtils.getLanguages(itemJson, isEditable);
        // The language spinner is rebuilt only when the refresh argument is set.
        if (isRefreshing) {
            updateLanguageSpinner(itemJson);
        }

        // Skipped during a shared-element transition; otherwise the reload check waits for the
        // next layout pass.
        if (isSharedElementTransition == false) {
            mainContent.post(() -> refreshAfterLayout());
        }

        try {
            // One-shot flag: cleared before the picker is scheduled, so a later refresh does not
            // open it again.
            if (itemJson.optBoolean("shouldOpenFavorites", false)) {
                itemJson.put("shouldOpenFavorites", false);
                favoritesHandler.postDelayed(openFavoritesRunnable, 400L);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        // Until scrolling triggers it sooner, recommendations start loading a second after the
        // page renders.
        if (recommendationsLoaded == false) {
            recommendationsLoaderContainer.setVisibility(View.VISIBLE);
            favoritesHandler.postDelayed(showRecommendationsRunnable, 1000L);
        }

        if (isInEditor && getParentFragment() != null && getParentFragment() instanceof CraftItemTabFragment) {
            ((CraftItemTabFragment) getParentFragment()).setRecentSuggestions((JSONArray) null);
        } else {
            if (searchBoxView != null) {
                searchBoxView.setRecentSuggestions((JSONArray) null);
            }
        }

        if (coverPageView != null) {
            coverPageView.loadItemInternalRefresh();
        }

        // Published items show the pencil icon and the rounded view; drafts show the plus icon,
        // hide the edit-draft button, and get an empty title, which setTitle turns into the
        // localized untitled label.
        if (this.isDraft == false) {
            roundedInfiniteView.setVisibility(View.VISIBLE);
            rightIcon.setText(pencilIcon);
        } else {
            if (editDraftButton != null) {
                editDraftButton.setVisibility(View.GONE);
            }
            roundedInfiniteView.setVisibility(View.GONE);
            rightIcon.setText(plusIcon);
            setTitle("");
        }
        renderCount++;
    }

    /**
     * The button is disabled for 1200 ms so repeated taps do not open the editor twice.
     */
    private void onEditDraftClicked(View view) {
        editDraftButton.setEnabled(false);
        openCraftItemPage();
        editDraftButton.postDelayed(() -> enableEditDraft(), 1200L);
    }

    private void enableEditDraft() {
        editDraftButton.setEnabled(true);
    }

    private boolean isRefreshing = false;

    private void refreshAfterLayout() {
        refreshIfNeeded();
    }

    private boolean isEditable = false;

    private int toolbarHeight;

    private int shadowSize;
    private float toolbarSize;
    private TextView titleTextView;
    private int statusBarHeight;

    View recommendationsSection;
    private TextView recommendationsTitle;

    private int halfSpacing;

    private int directionNumberSize;
    private int insetSpacing;
    private int recommendationWidth;
    private int maxRecommendationWidth;

    private int lightGrayColor;

    private int halfScreenHeight;

    int visibleHeight;
    int viewportTop;
    int viewportBottom;

    /**
     * How far the toolbar is slid up, kept between 0 and toolbarHeight by the scroll listener.
     */
    private int toolbarTranslation = 0;

    private boolean isExternal = false;

    private boolean isFirstLoad = true;

    private Toolbar toolbar;

    private AppCompatSpinner languageSpinner;

    /**
     * Fills the language spinner from the item's languages. With fewer than two languages it is
     * hidden and loses its listener. The listener is removed while the selection is set and
     * reattached in a post, so setting the selection programmatically does not fire a language
     * change.
     */
    public void updateLanguageSpinner(final JSONObject json) {
        languageTags = JsonResponseUtils.getLanguages(json, isEditable);
        if (languageTags == null || languageTags.size() <= 1) {
            languageSpinner.setVisibility(View.INVISIBLE);
            languageSpinner.setOnItemSelectedListener(null);
            return;
        }
        availableLanguages = LocaleInfo.forLanguageTags(languageTags);
        if (availableLanguages == null) {
            return;
        }

        itemLanguage = LocaleInfo.forLanguageTag(json.optString("languageTag"));

        languageSpinner.setVisibility(View.VISIBLE);
        languageSpinner.setOnItemSelectedListener(null);
        languageAdapter = new LanguageSpinnerAdapter(languageSpinner, availableLanguages, 2);
        int activeIndex = languageAdapter.positionOf(itemLanguage);

        languageAdapter.setCompactMode(true);
        languageSpinner.setSelection(activeIndex, false);
        languageSpinner.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            final LocaleInfo selected = languageAdapter.getLanguage(position);

                            // When getParentFragment() is a NavigationFragment, the chosen language is fetched
                            // uncached and shown here. Otherwise the choice goes to the listener
                            // found in a(Context).
                            if (getParentFragment() != null && getParentFragment() instanceof NavigationFragment) {
                                loadingOverlay.show();
                                long selectedRootId = rootId;
                                final LocaleInfo fallback = selected != null ? selected : LocaleInfo.getDefault();
                                Api.getUncached("/api/item/get.json", new Object[]{"id", selectedRootId, "languageTag", selected.toString(), "refreshCache", "true"}).enqueue(new HttpCallback() {
                                    @Override
                                    public void onRequest(ApiRequest request) {

                                    }

                                    @Override
                                    public void onResponse(ApiResponse response) {
                                        loadingOverlay.dismiss();

                                        JSONObject result = response.getResult();
                                        if (result != null) {
                                            if (!selected.equals(fallback)) {
                                                itemLanguage = selected;
                                            }
                                            itemJson = result;

                                            try {
                                                // Marks the passed JSON as refreshing before the
                                                // page is rebuilt from the fetched result.
                                                json.put("isRefreshing", true);
                                            } catch (Exception ex) {
                                                ErrorLogger.log(ex);
                                            }

                                            // The refresh flag makes refreshUi rebuild the spinner
                                            // for the newly loaded language.
                                            setItemWithRefresh(result, true);
                                        }
                                    }

                                    @Override
                                    public void onComplete(ApiResponse response) {
                                        loadingOverlay.dismiss();

                                        if (response.getError() != null) {
                                            DialogUtils.showRequestError(getActivity(), response.getError());
                                        }
                                    }
                                });
                            } else if (listener != null && getActivity() != null) {
                                listener.onLanguageSelected(json.optLong("rootId"), selected, null);
                            }

                            AnalyticsHelper.trackEventAsync("Item Language Changed", new Object[]{"Item ID", itemId.toString(), "Item Root ID", rootId.toString(), "Language", selected.toString()});
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            }
        });
    }

    /**
     * updateComment and updateCommentHighlight act only when the broadcast's item id equals this
     * value.
     */
    private long pendingCommentRootId = -1L;

    boolean needsReload;

    public void onViewsReady() {

    }

    private boolean isVisibleInScroll(View view) {
        return isViewInScrollArea(view, false);
    }

    public void initializeViews() {

    }

    /**
     * Reports whether the view lies fully inside the visible window, from scrollY to scrollY plus
     * height plus toolbarHeight. Example: scrollY 1000, height 1800, toolbarHeight 168 give the
     * window 1000 to 2968; a view from 1200 to 1800 is inside. The top comes from viewTopCache
     * unless bypassCheck is set, so it can be stale after layout changes.
     */
    private boolean isViewInScrollArea(View view, boolean bypassCheck) {
        Float topValue = null;
        if (!bypassCheck) {
            topValue = viewTopCache.get(view);
        }
        if (topValue == null) {
            topValue = Float.valueOf(ViewUtils.getAbsoluteTop(view));
            viewTopCache.put(view, topValue);
        }
        float viewBottom = topValue.floatValue() + view.getHeight();
        int visibleTop = contentScrollView.getScrollY();
        int visibleBottom = contentScrollView.getHeight() + visibleTop + toolbarHeight;
        return visibleTop < topValue.floatValue() && visibleBottom > viewBottom;
    }

    public void onCreateOptionsMenu2() {

    }

    /**
     * isStarted is set after resuming, so setUserVisibleHint() handles visibility changes only from then on.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Hidden editor tabs stay paused when the fragment resumes.
        if (isFragmentVisible()) {
            resumePages();

            if (searchBoxView != null) {
                searchBoxView.onResume();
            }
        }
        isStarted = true;
    }

    @Override
    public void onPause() {
        // Visible pages pause before the superclass pauses the fragment.
        pauseAllPages();
        super.onPause();

        if (searchBoxView != null) {
            searchBoxView.onPause();
        }
    }

    /**
     * Pauses playback in visible pages; the cast assumes each child of the list is a page view.
     */
    public void pauseAllPages() {
        if (infiniteLoadingList != null) {
            int count = infiniteLoadingList.getChildCount();
            for (int i = 0; i < count; i++) {
                CraftItemPageView item = ((CraftItemPageView) infiniteLoadingList.getChildAt(i));
                if (item != null && item.getVisibility() == View.VISIBLE) {
                    item.pausePlayback();
                }
            }
        }
    }

    /**
     * Resets the state of every page, visible or not.
     */
    public void recycleAllPages() {
        if (infiniteLoadingList != null) {
            int count = infiniteLoadingList.getChildCount();
            for (int i = 0; i < count; i++) {
                CraftItemPageView item = ((CraftItemPageView) infiniteLoadingList.getChildAt(i));
                if (item != null) {
                    item.resetState();
                }
            }
        }
    }

    /**
     * Before bindViews the infinite list is null, so only the cover page, if any, is resumed.
     */
    public void resumePages() {
        if (infiniteLoadingList != null) {
            int count = infiniteLoadingList.getChildCount();
            for (int i = 0; i < count; i++) {
                CraftItemPageView item = ((CraftItemPageView) infiniteLoadingList.getChildAt(i));
                if (item != null && item.getVisibility() == View.VISIBLE) {
                    item.onResume();
                }
            }
        } else {
            if (coverPageView != null) {
                coverPageView.onResume();
            }
        }
    }

    @Override
    public void onStop() {
        // Pages get a 600 ms delay on stop instead of the 0 used when the view is torn down.
        scheduleDelayedPause();

        super.onStop();

        if (searchBoxView != null) {
            searchBoxView.cancelPendingCallbacks();
        }
    }

    public void scheduleDelayedPause() {
        updatePageTimers(600L);
    }

    /**
     * delayMs goes to every visible page. It is 0 from resetState and onDestroyView(), and 600 from onStop().
     */
    public void updatePageTimers(long delayMs) {
        if (infiniteLoadingList != null) {
            int count = infiniteLoadingList.getChildCount();
            for (int i = 0; i < count; i++) {
                CraftItemPageView item = ((CraftItemPageView) infiniteLoadingList.getChildAt(i));
                if (item != null && item.getVisibility() == View.VISIBLE) {
                    item.runCoverDelayed(delayMs);
                }
            }
        }
    }

    /**
     * Registers media for pinch zoom; layoutUpdateRunnable fills its position and the touch
     * listener fills its visible rectangle.
     */
    public ZoomTarget addZoomTarget(CustomImageView mediaView, boolean isLeftAligned, boolean isVideo) {
        ZoomTarget zoomTarget = new ZoomTarget();
        zoomTarget.isVideo = isVideo;
        zoomTarget.isLeftAligned = isLeftAligned;
        zoomTarget.mediaView = mediaView;
        zoomTargets.add(zoomTarget);
        return zoomTarget;
    }

    /**
     * Registers media for autoplay; images get one of the two shared player delegates at once.
     */
    public ScrollTarget addMediaTarget(CustomImageView mediaView, boolean isVideo) {
        ScrollTarget scrollTarget = new ScrollTarget();
        scrollTarget.isVideo = isVideo;
        if (!isVideo) {
            mediaView.setCustomImageViewDelegate(nextImageViewerDelegate());
        }

        scrollTarget.mediaView = mediaView;
        mediaTargets.add(scrollTarget);
        return scrollTarget;
    }

    /**
     * Cover images of bound recommendation rows, paused or resumed together by applyMediaState and
     * emptied by resetState.
     */
    ArrayList<CustomImageView> mediaViews = new ArrayList<>();
    CustomImageView.PlayerDelegate[] mediaPool;

    int delegateIndex;

    // alternates between two shared delegates
    public CustomImageView.PlayerDelegate nextImageViewerDelegate() {
        if (mediaPool == null) {
            mediaPool = new CustomImageView.PlayerDelegate[]{new CustomImageView.PlayerDelegate(getContext()), new CustomImageView.PlayerDelegate(getContext())};
        }

        // Example: successive calls return pool slot 0, 1, 0, 1; the pool is created on the first
        // call with the current context.
        CustomImageView.PlayerDelegate nextProvider = mediaPool[delegateIndex++];

        if (delegateIndex == 2) {
            delegateIndex = 0;
        }

        return nextProvider;
    }

    /**
     * The streaming reader of the current recommendation response; cancelTasks closes it.
     */
    JsonStreamReader responseStream;
    /**
     * Items received for the current item; loadRecommendations empties it, and an empty list hides
     * the recommendations section.
     */
    List<JSONObject> recommendationItems = new ArrayList<>();

    /**
     * Loads one page of recommendations on its own thread. loaderId is the timestamp assigned when
     * it started; once a newer loader starts, lastLoaderId no longer matches and this loader drops
     * its results. Items are bound through runIfActive, and onPageLoaded queues the next page's
     * request for startRecommendationLoader.
     */
    public class RecommendationLoader extends Thread {
        long loaderId;
        ApiCall request;
        boolean isActive = true;

        /**
         * Items bound as full pages during the current page; onPageLoaded clears it when the page
         * ends.
         */
        List<JSONObject> pendingItems = new ArrayList<>();
        /**
         * Reuses one row holder per recycled view instead of creating one on each bind.
         */
        HashMap<View, CollectionHolderFactory> viewHolders = new HashMap<>();

        public RecommendationLoader(long loaderId, ApiCall request) {
            this.loaderId = loaderId;
            this.request = request;
        }

        /**
         * The loader stays visible while another page request is queued; the section hides when
         * nothing was received.
         */
        public void hideLoadingIndicator() {
            runIfActive(new Runnable() {
                @Override
                public void run() {
                    if (recommendationRequest == null) {
                        recommendationsLoaderContainer.setVisibility(View.GONE);
                    }
                    if (recommendationItems.size() == 0) {
                        recommendationsSection.setVisibility(View.GONE);
                    }
                }
            });
        }

        /**
         * Binds one received item. The first four list positions, on Marshmallow or later for
         * non-editable items, become full pages in the infinite list; later items become rows in
         * the recommendation list with a card-sized cover preload. Example: the counter at 1 binds
         * position 1 and becomes 2; at 5 the item goes to the row list.
         */
        void onItemReceived(final JSONObject json) {
            if (lastLoaderId != loaderId) {
                return;
            }
            boolean attached = isAttached();
            if (!attached) {
                return;
            }

            // Captured before the counter moves so the deferred bind uses this item's own
            // position.
            final int listPosition = infiniteCounter;

            if (AndroidVersions.marshmallowOrLater && !isEditableItem() && canBindSync() && isActive) {
                runIfActive(() -> addItemToList(listPosition, json));
            } else {
                runIfActive(new Runnable() {
                    @Override
                    public void run() {
                        setCoverMedia(json, cardWidth, cardHeight);
                        addItemToList2(json, listPosition);
                    }
                });
            }

            int listSize = recommendationItems.size();

            recommendationItems.add(json);
            infiniteCounter += 1;
        }

        /**
         * Binds a full recommendation page at index. Position 1 preloads its cover at full cover
         * size at once; later positions wait in pendingRecommendations for
         * recommendationLoadCheck. A started page reloads its item; a new one is attached and its
         * broadcast receiver registered once.
         */
        private void addItemToList(final int index, final JSONObject json) {
            boolean attached = isAttached();
            if (!attached) {
                return;
            }
            if (index == 1) {
                setCoverMedia(json, screenWidth, coverHeight);
            } else {
                synchronized (pendingRecommendations) {
                    pendingRecommendations.add(json);
                }
            }

            if (infiniteLoadingList.getVisibility() != View.VISIBLE) {
                infiniteLoadingList.setVisibility(View.VISIBLE);
            }

            infiniteLoadingList.bindItem(index, getViewTracker(), R.layout.craft_item_view_wrapper, new ReusableListLinearLayout.ItemBinder() {
                @Override
                public void onBind(ListItemHolder holder, View view, int position) {
                    CraftItemPageView pageView = (CraftItemPageView) holder.rootView;
                    pageView.setCraftItemPageViewListener(CraftItemFragment.this);
                    pageView.bindItem(json, false, true, false);
                    pageView.setViewTracked(false);

                    boolean started = pageView.isStarted();
                    if (started) {
                        pageView.loadItemInternal(json, false, started, false, false);
                    } else {
                        pageView.attachToActivity((BaseActivity) getActivity(), (BaseFragment) getParentFragment(), null);
                        BroadcastManagerHelper.ActionReceiver pageReceiver = pageView.getCraftBroadcastReceiver();
                        if (!broadcastReceivers.contains(pageReceiver)) {
                            broadcastReceivers.add(pageReceiver);
                            BroadcastManagerHelper.registerReceiver(getActivity(), pageReceiver, pageReceiver.getActions());
                        }
                    }

                    // The recommendations title appears with the fourth list position.
                    if (index == 4 && recommendationsTitle.getVisibility() != View.VISIBLE) {
                        recommendationsTitle.setVisibility(View.VISIBLE);
                    }
                }
            }, false, attached);

            pendingItems.add(json);
        }

        /**
         * True while fewer than five positions are used, which limits full pages to positions 1 to
         * 4.
         */
        private boolean canBindSync() {
            return infiniteCounter < 5;
        }

        /**
         * Ends one page. It shows the section from the fifth position on and queues the next page
         * when the result has a "nextUrl" and currentPage, after incrementing, is at most 4, so at
         * most five pages are read per item. The loader's cached top is dropped and a check
         * scheduled, so the next page starts once the loader nears the viewport.
         */
        void onPageLoaded(JSONObject json) {
            try {
                boolean attached = isAttached();
                if (attached && lastLoaderId == loaderId) {
                    if (json != null) {
                        if (infiniteCounter >= 5 && recommendationsSection.getVisibility() != View.VISIBLE) {
                            recommendationsSection.setVisibility(View.VISIBLE);
                        }

                        JSONObject result = json.optJSONObject("result");
                        String nextUrl = result != null ? result.optString("nextUrl") : null;

                        // optString yields an empty string when "nextUrl" is missing, which
                        // isEmpty treats as no next page.
                        boolean hasNextPage = nextUrl != null && !TextUtils.isEmpty(nextUrl);
                        currentPage += 1;
                        if (hasNextPage && currentPage <= 4) {
                            // Later pages ask for 15 items on Oreo or later and 5 before, instead
                            // of 4.
                            String pageUrl = nextUrl.replace("size=4", "size=" + (AndroidVersions.oreoOrLater ? 15 : 5));
                            recommendationRequest = Api.getUncached(pageUrl);
                            hideLoadingIndicator();
                        } else {
                            recommendationRequest = null;
                            hideLoadingIndicator();
                        }
                        viewTopCache.remove(recommendationsLoader);
                        scrollBaseHeight = 0;
                        scheduleRecommendationCheck();
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                pendingItems.clear();
            }
        }

        /**
         * Runs the request and feeds each item to onItemReceived, then the whole page to
         * onPageLoaded. A stopped request is driven through a listener whose onResponse executes
         * the request and walks "result.list"; otherwise the request runs on this thread and its
         * body is parsed as a stream.
         */
        @Override
        public void run() {
            if (lastLoaderId != loaderId) {
                return;
            }

            ErrorLogger.log("CraftItemFragment - recommendation - run id[" + loaderId + "] lastSubmittedLoaderId[" + lastLoaderId + "] recommendationListSize[" + recommendationItems.size() + "] infiniteCounter[" + infiniteCounter + "] currentPage[" + currentPage + "] ");
            final RecommendationLoader recommendationLoader = this;

            if (request.isStopped()) {
                request.addListener(new HttpCallback() {
                    @Override
                    public void onRequest(ApiRequest apiRequest) {
                        recommendationLoader.request.removeListener(this);
                    }

                    @Override
                    public void onResponse(ApiResponse response) {
                        recommendationResponse = recommendationLoader.request.execute();

                        // Only status 200 or 201 is read; other statuses leave the page without
                        // onPageLoaded, so no next page is queued.
                        if (recommendationResponse.getStatusCode() == 200 || recommendationResponse.getStatusCode() == 201) {
                            JSONObject json = recommendationResponse.getJson();
                            JSONObject result = json.optJSONObject("result");
                            if (result != null) {
                                JSONArray list = result.optJSONArray("list");
                                if (list != null) {
                                    for (int i = 0, n = list.length(); i < n; i++) {
                                        JSONObject item = list.optJSONObject(i);
                                        if (item != null) {
                                            recommendationLoader.onItemReceived(item);
                                        }
                                    }
                                }
                            }
                            recommendationLoader.onPageLoaded(json);
                        }
                    }

                    @Override
                    public void onComplete(ApiResponse response) {

                    }
                });
            } else {
                recommendationResponse = request.execute();

                if (recommendationResponse != null && (recommendationResponse.getStatusCode() == 200 || recommendationResponse.getStatusCode() == 201)) {
                    responseStream = new JsonStreamReader(recommendationResponse.getReader());
                    recommendationResponse.fetchJson(responseStream, 4, new JsonResponseUtils.JsonParseCallback() {
                        @Override
                        public void onItem(JSONObject obj) {
                            recommendationLoader.onItemReceived(obj);
                        }

                        @Override
                        public void onComplete(JSONObject json) {
                            recommendationLoader.onPageLoaded(json);
                        }

                        @Override
                        public void onListStart(String key) {

                        }

                        @Override
                        public void onArrayParsed(JSONArray array) {

                        }

                        @Override
                        public void onNamedArrayParsed(JSONArray array, String key) {

                        }

                        @Override
                        public void onExtras(JSONObject obj) {

                        }
                    });
                } else {
                    // A failed or unsuccessful response hides the loading indicator and queues no
                    // further page.
                    hideLoadingIndicator();
                }
            }

            recommendationTask = null;
        }

        /**
         * Binds one recommendation row, reusing the holder kept for convertView and labelling it
         * in uiLanguage.
         */
        public void bindItem(JSONObject obj, int position, ListItemHolder container, View convertView) {
            CollectionHolderFactory holder = viewHolders.get(convertView);
            if (holder == null) {
                holder = new CollectionHolderFactory(convertView, false, getViewTracker(), "recommendation");
                viewHolders.put(convertView, holder);
            }
            holder.setLocaleInfo(uiLanguage);
            holder.showBottomDivider();
            mediaViews.add(holder.getCoverImage());
            holder.bind(obj, position, recommendationClickListener);
        }

        /**
         * The row layout comes from the app configuration; binding happens when the list inflates
         * the row.
         */
        public void addItemToList2(final JSONObject obj, final int position) {
            int viewId = CraftApplication.requireInstance().getConfiguration().listItemLayout(R.layout.class);
            recommendationList.addItem(position, getViewTracker(), viewId, new ReusableListLinearLayout.ItemBinder() {
                @Override
                public void onBind(ListItemHolder holder, View view, int index) {
                    bindItem(obj, position, holder, view);
                }
            });
        }

    }

    /**
     * The next page's request, waiting for startRecommendationLoader, which takes it and sets this
     * back to null.
     */
    ApiCall recommendationRequest;
    Future<?> recommendationTask;

    private JSONArray pendingItems;
    private int itemsLoadedCount = 0;
    boolean isInEditor = false;
    LayoutInflater inflater;
    AsyncLayoutInflater viewTracker;
    CollectionPicker collectionsPopup;
    Uri pendingUri;

    Runnable pendingPermissionAction;

    int scrollBaseHeight;

    private LocaleInfo currentLanguage;
    private LocaleInfo itemLanguage;
    LocaleInfo uiLanguage = LocaleInfo.getDefault();
    private ModalContainerView modalContainer;

    public View mainContent;
    CustomImageView activeImageView;

    private ViewUtils.Size modalCameraPreview;

    public ObservableScrollView contentScrollView;

    ContentLoadingProgressBar recommendationsLoader;

    private View recommendationsLoaderContainer;
    ReusableListLinearLayout recommendationList;

    private ViewGroup zoomContainer;
    private FrameLayout zoomImageContainer;
    private View zoomBackground;
    private CustomImageView zoomImageView;

    private int cardWidth;

    CustomImageView coverImageView;
    View titleArea;

    View contentContainer;

    Rect globalRect;

    float thumbStartX;
    float thumbStartY;

    ScaleGestureDetector scaleDetector;
    float touchDownX;
    float touchDownY;

    /**
     * Current pinch scale, kept between 1 and 2 and reset to 1 by resetZoom.
     */
    float zoomScale = 1.0F;
    Rect zoomStartRect = new Rect();

    /**
     * Zoom targets found visible at the start of the current gesture; later events test only
     * these.
     */
    List<ZoomTarget> zoomedTargets = new ArrayList<>();

    boolean isZoomActive = false;

    /**
     * Timestamp of the newest loader; RecommendationLoader compares against it to discard stale
     * results.
     */
    long lastLoaderId;

    /**
     * The media currently playing through autoplay, or null.
     */
    private ScrollTarget selectedMedia;
    private View pendingMessageView;

    private View searchIcon;

    private SearchOverlayController searchBoxView;
    private LanguageSelectionListener listener;

    private String pencilIcon;

    private View menuIcon;
    private String plusIcon;

    private View roundedInfiniteView;

    private LanguageSpinnerAdapter languageAdapter;
    private List<String> languageTags = new ArrayList<>();
    private List<LocaleInfo> availableLanguages = new ArrayList<>();

    private View editDraftButton;

    private boolean isSharedElementTransition = false;

    private boolean isImageLoaded = false;
    private boolean isPreviewFromEditor;

    public boolean isAnimating = false;

    private boolean isAwaitingResponse = false;

    private IconTextView rightIcon;

    private int cardHeight;
    private int actionBarOffset;

    private EmojiconDialog emojiconDialog;

    /**
     * Opening the search overlay plays the selected media and closing it pauses that media.
     */
    private SearchOverlayController.SearchOverlayListener searchOverlayListener = new SearchOverlayController.SearchOverlayListener() {
        @Override
        public void onOpened() {
            if (selectedMedia != null) {
                openMedia(selectedMedia);
            }
        }

        @Override
        public void onClosed() {
            if (selectedMedia != null) {
                closeMedia(selectedMedia);
            }
        }

        @Override
        public void onOpening() {
        }
    };

    private boolean isFavoritePopupShown;

    private View collectionsContainer;
    private boolean isDraft;

    public ScrollTarget getSelectedMedia() {
        return selectedMedia;
    }

    public void setSelectedMedia(ScrollTarget selectedMedia) {
        this.selectedMedia = selectedMedia;
    }

    public void openMedia(ScrollTarget scrollTarget) {
        setMedia(scrollTarget, false);
    }

    /**
     * Starts playback of a target. Video is skipped when the item is stored locally by remote id.
     * Images get a fresh shared delegate and play from the start. A video that is prepared and
     * finished restarts its player, hiding the still image unless zoomed; otherwise play() is
     * called.
     */
    public void setMedia(ScrollTarget scrollTarget, boolean isZoomed) {
        if (scrollTarget == null) {
            return;
        }

        CustomImageView mediaView = scrollTarget.mediaView;

        if (scrollTarget.isVideo && SessionManager.getInstance() != null && SessionManager.getInstance().hasItemByRemoteId(itemId.longValue())) {
            return;
        }

        boolean isVideo = scrollTarget.isVideo;
        if (!isVideo) {
            activeImageView = mediaView;
            mediaView.setCustomImageViewDelegate(nextImageViewerDelegate());
            mediaView.setIsPrepared(isVideo);
            mediaView.play();
            mediaView.showVolumeButton();
        } else {
            mediaView.attachDelegateListener();
            mediaView.showBottomProgress();

            if (mediaView.isPrepared() && mediaView.isPlaybackCompleted()) {
                mediaView.getPlayer().start();
                mediaView.setPlaying(isVideo);
                mediaView.showVolumeButton();
                if (isZoomed == false) {
                    mediaView.setImageViewVisibility(View.GONE);
                }
            } else {
                mediaView.play();
            }
        }
    }

    /**
     * Stops a target if its view has a delegate; images also drop their render callback and show
     * the still image again.
     */
    public void closeMedia(ScrollTarget scrollTarget) {
        if (scrollTarget != null && scrollTarget.mediaView != null) {
            CustomImageView mediaView = scrollTarget.mediaView;
            if (mediaView.getCustomImageViewDelegate() != null) {
                if (scrollTarget.isVideo == false) {
                    mediaView.getCustomImageViewDelegate().getOrCreatePlayer().setRenderCallback((MediaCallback) null);
                    mediaView.pausePlayback();
                    mediaView.setImageViewVisibility(View.VISIBLE);
                } else {
                    mediaView.pausePlayback();
                }
            }
        }
    }

    /**
     * Starts loading recommendations for the current item. It cancels any queued request and
     * running task, empties the lists, and hides the section when there is no positive id, when
     * recommendations are turned off, or when the item is editable or a favourite. Otherwise it
     * builds the first-page request with recent searches and recently opened roots and starts the
     * loader.
     */
    public void loadRecommendations() {
        try {
            JSONArray recommendations = null;
            if (recommendationRequest != null) {
                recommendationRequest.cancel();
                recommendationRequest = null;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cancelTasks();
                }
            }).start();

            recommendationList.hideFrom(0);
            recommendationItems.clear();
            if (itemId == null || itemId <= 0L || itemJson == null) {
                hideRecommendations();
                return;
            }

            if (!shouldLoadRecommendations || isEditableItem() || CollectionCache.isFavoriteObject(itemJson)) {
                hideRecommendations();
                return;
            }

            infiniteCounter = 1;

            recommendationsLoaderContainer.setVisibility(View.VISIBLE);
            recommendationsSection.setVisibility(View.VISIBLE);

            // The size is checked before the lock; the copy itself is made under the set's lock.
            if (recentRootIds.size() > 0) {
                synchronized (recentRootIds) {
                    recommendations = JsonResponseUtils.toJsonArray(recentRootIds);
                }
            }

            currentPage = 0;
            recommendationRequest = Api.getUncached("/api/recommendation/craft-item/list.json", new Object[]{
                    "vertical", itemJson.optString("vertical"),
                    "craftItemId", itemId,
                    "rootId", rootId,
                    "title", itemJson.optString("title"),
                    "languageTag", itemJson.optString("languageTag"),
                    "lastSearches", EventTracker.getSearchQueries().toString(),
                    "lastOpened", recommendations != null ? recommendations.toString() : "",
                    "size", 4}
            );
            startRecommendationLoader();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void hideRecommendations() {
        // Posted so hiding runs on the main thread even when called from a loader thread.
        recommendationsSection.post(new Runnable() {
            @Override
            public void run() {
                recommendationsLoaderContainer.setVisibility(View.GONE);
                recommendationsSection.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Consumes the queued request and starts a loader with a new timestamp, which makes older
     * loaders ignore their results.
     */
    public void startRecommendationLoader() {
        if (!shouldLoadRecommendations) {
            return;
        }

        try {
            if (recommendationRequest != null) {
                ApiCall request = recommendationRequest;
                recommendationRequest = null;
                lastLoaderId = System.currentTimeMillis();
                new RecommendationLoader(lastLoaderId, request).start();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Each step has its own try so a failure closing one resource does not skip the others.
     */
    public void cancelTasks() {
        try {
            if (responseStream != null) {
                responseStream.close();
                responseStream = null;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        try {
            if (recommendationResponse != null) {
                recommendationResponse.closeStreamAsync();
                recommendationResponse = null;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        try {
            if (recommendationTask != null && !recommendationTask.isDone() && !recommendationTask.isCancelled()) {
                recommendationTask.cancel(true);
                recommendationTask = null;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Next infinite-list index for a recommendation page; it starts at 1 because the cover
     * occupies 0.
     */
    int infiniteCounter = 1;
    /**
     * Number of recommendation pages read for the current item, capped at 5 by onPageLoaded.
     */
    int currentPage = 0;

    ApiResponse recommendationResponse;

    /**
     * Created once from the activity and reused.
     */
    public LayoutInflater obtainInflater() {
        if (inflater == null) {
            inflater = LayoutInflater.from(getActivity());
        }
        return inflater;
    }

    public AsyncLayoutInflater getViewTracker() {
        return viewTracker;
    }

    public JSONObject getItemJson() {
        return itemJson;
    }

    public Long getItemId() {
        return itemId;
    }

    @Override
    public boolean shouldApplyInsets() {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public boolean isEditableItem() {
        return isEditable;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Stops queued work and media before the view goes away; errors are logged so
     * super.onDestroyView still runs.
     */
    @Override
    public void onDestroyView() {
        try {
            clearPendingRecommendations();

            if (viewTracker != null) {
                viewTracker.setInflateListener((AsyncLayoutInflater.OnInflateFinishedListener) null);
            }
            if (languageSpinner != null) {
                languageSpinner.removeCallbacks(null);
            }
            if (updateHandler != null) {
                updateHandler.removeCallbacksAndMessages(null);
                pendingScrollUpdate = null;
            }
            if (favoritesHandler != null) {
                favoritesHandler.removeCallbacksAndMessages(null);
            }
            updatePageTimers(0L);
            clearZoomOverlays();
            // The static drawable is cleared so it does not hold the destroyed view's resources.
            placeholderDrawable = null;
            if (searchBoxView != null) {
                searchBoxView.cancelPendingCallbacks();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        isDestroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        onPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * When every permission was granted and each one is read or write external storage, the stored
     * action runs again through requestPermissionThen. An empty permission list counts as
     * storage-only.
     */
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionUtils.allGranted(grantResults)) {
            boolean storageOnly = true;
            for (String permission : permissions) {
                if (!"android.permission.READ_EXTERNAL_STORAGE".equals(permission) && !"android.permission.WRITE_EXTERNAL_STORAGE".equals(permission)) {
                    storageOnly = false;
                }
            }
            if (storageOnly) {
                requestPermissionThen(pendingPermissionAction);
            }
        }
    }

    /**
     * Asks for storage permissions and, when every one is granted, stores the action and runs it
     * while the fragment is active.
     */
    public void requestPermissionThen(final Runnable action) {
        PermissionUtils.requestStoragePermissions(getActivity(), new FinishCallback() {
            @Override
            public void onFinish(Object result) {
                handlePermissionResult((PermissionUtils.PermissionResult) result);
            }

            public void handlePermissionResult(PermissionUtils.PermissionResult result) {
                if (result.isAllGranted()) {
                    if (action != null) {
                        pendingPermissionAction = action;
                        runIfActive(action);
                    }
                }
            }
        });
    }

    @Override
    public ModalContainerView getModalView() {
        return modalContainer;
    }

    /**
     * Back press order: a one-shot "_shouldForceFinishOnBack" flag finishes the activity, then the
     * search box, then an open collection picker, then the superclass.
     */
    @Override
    public boolean handleModalBackPress() {
        boolean finishOnBack = itemJson.optBoolean("_shouldForceFinishOnBack");

        if (finishOnBack) {
            try {
                itemJson.put("_shouldForceFinishOnBack", false);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            finishActivity();
            return finishOnBack;
        }
        if (searchBoxView != null) {
            boolean handled = searchBoxView.onBackPressed();
            if (handled) {
                return handled;
            }
        }
        if (collectionsPopup != null) {
            boolean popupVisible = collectionsPopup.isVisible();
            if (popupVisible) {
                collapseCollectionsPopup();
                return popupVisible;
            }
        }

        return super.handleModalBackPress();
    }

    public LocaleInfo getItemLanguage() {
        return itemLanguage;
    }

    @Override
    public void onPlaybackItemsChanged(CraftItemPageView craftItemPageView, List<ScrollTarget> scrollTargets) {

    }

    @Override
    public void onCommentClicked(JSONObject comment, CommentView commentView, CraftItemPageView pageView) {

    }

    @Override
    public void onChildItemSelected(JSONObject item, JSONObject parent, int position) {

    }

    /**
     * The page views listen to the picker themselves and redraw their reactions row, so the
     * fragment has nothing to add here.
     */
    @Override
    public void onSelected(JSONObject collection) {
    }

    @Override
    public void onItemChanged(JSONObject oldValue, JSONObject newValue, int position) {
        // The new value is passed as the item and the old value as its parent.
        onChildItemSelected(newValue, oldValue, position);
    }

    public void notifyActivityRefresh(boolean refreshRequired) {
        if (getActivity() instanceof CraftItemActivity) {
            ((CraftItemActivity) getActivity()).setRefreshRequired(refreshRequired);
        }
    }

    /**
     * Sets RESULT_OK with a refresh intent only when the activity was marked as needing a refresh.
     */
    public void finishWithResult() {
        if (getActivity() instanceof CraftItemActivity) {
            boolean refreshRequired = ((CraftItemActivity) getActivity()).getRefreshRequired();
            if (refreshRequired) {
                getActivity().setResult(Activity.RESULT_OK, CraftDataStore.createRefreshIntent(refreshRequired));
            }
        }
    }

    /**
     * After a comment change for the expected thread, finds the comment view by parent id, or its
     * own id when it has no parent. When scrolling is requested it waits for layout, then scrolls
     * so the comment's bottom meets the viewport bottom and plays its highlight. The item id is
     * recorded in SessionManager for refreshIfNeeded.
     */
    public void updateCommentHighlight(JSONObject obj, long rootId, long parentId, boolean scrollToComment) {
        if (pendingCommentRootId == rootId) {
            final CommentView commentView = findCommentView(parentId <= 0L ? obj.optLong("id") : parentId);

            if (searchQuery != null) {
                EventTracker.trackEvent("comment", "query", searchQuery, "rootId", Long.valueOf(itemJson.optLong("rootId")));
            }

            if (commentView != null && scrollToComment) {
                commentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewUtils.removeGlobalLayoutListener(commentView, this);
                        if (scrollBaseHeight == 0) {
                            scrollBaseHeight = contentScrollView.getHeight();
                        }

                        // Example: comment top 4000, scrollBaseHeight 1800 and height 200 give a
                        // scroll position of 2400.
                        final int scrollTarget = ViewUtils.getAbsoluteTop(commentView) - scrollBaseHeight + commentView.getMeasuredHeight();
                        final CommentView target = commentView;
                        contentScrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                contentScrollView.smoothScrollTo(0, scrollTarget);
                                target.playHighlightAnimation();
                            }
                        }, 400L);
                    }
                });
            }
            SessionManager.addCraftItemId(itemId);
        }
    }

    public void addComment(JSONObject commentObj, long craftItemOrRootId, long parentCommentId) {
        updateComment(commentObj, craftItemOrRootId, false, parentCommentId);
    }

    /**
     * Mirrors a comment change into itemJson's thread. A new comment is appended under its parent,
     * raising "subCommentCount", or at the top level, raising "commentCount". A removed one lowers
     * the matching count. An existing one gets its fields copied over. Example: commentCount 3 and
     * a new top-level comment give 4.
     */
    public void updateComment(JSONObject commentObj, long craftItemOrRootId, boolean remove, long parentCommentId) {
        try {
            JSONObject threadReference = itemJson.optJSONObject("threadReference");
            // Nothing changes without a thread or when the broadcast id differs from
            // pendingCommentRootId.
            if (threadReference == null || pendingCommentRootId != craftItemOrRootId) {
                return;
            }
            JSONArray comments = threadReference.optJSONArray("comments");
            JSONObject associatedComment = JsonResponseUtils.findNestedObject(threadReference, "comments", comments, "subComments", "id", commentObj.optLong("id"), remove);
            if (comments == null) {
                comments = new JSONArray();
                threadReference.put("comments", comments);
            }

            int commentCount = threadReference.optInt("commentCount", 0);
            if (associatedComment == null) {
                if (!remove) {
                    if (parentCommentId > 0L) {
                        JSONObject parentComment = JsonResponseUtils.findNestedObject(threadReference, "comments", comments, "subComments", "id", parentCommentId, remove);
                        if (parentComment != null) {
                            JSONArray subComments = parentComment.optJSONArray("subComments");
                            if (subComments == null) {
                                subComments = new JSONArray();
                                parentComment.put("subComments", subComments);
                            }
                            subComments.put(commentObj);
                            parentComment.put("subCommentCount", parentComment.optInt("subCommentCount", remove ? 1 : 0) + 1);
                        }
                    } else {
                        comments.put(commentObj);
                        commentCount++;
                        threadReference.put("commentCount", commentCount);
                    }
                }
            } else {
                if (remove) {
                    if (parentCommentId > 0L) {
                        JSONObject parentComment = JsonResponseUtils.findNestedObject(threadReference, "comments", comments, "subComments", "id", parentCommentId, false);
                        if (parentComment != null) {
                            parentComment.put("subCommentCount", parentComment.optInt("subCommentCount", 0) - (remove ? 1 : 0));
                        }
                    } else {
                        threadReference.put("commentCount", commentCount - (remove ? 1 : 0));
                    }
                } else {
                    JsonResponseUtils.copyFields(commentObj, associatedComment);
                }
            }

            // Scrolling to the comment is requested only for new top-level comments.
            updateCommentHighlight(commentObj, craftItemOrRootId, parentCommentId, associatedComment == null && parentCommentId < 1L);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The modal is made invisible once its hide animation ends.
     */
    private void dismissModal() {
        if (modalContainer != null) {
            modalContainer.hidePreview(new ModalContainerView.PreviewListener() {
                @Override
                public void onPreviewAnimationEnd(CustomImageView view) {
                    modalContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onPreviewHidden() {

                }
            });
        }
    }

    /**
     * Asks getActivity() to reload the same language only when the page is not finishing, not refreshing,
     * and its id was recorded through SessionManager.addCraftItemId.
     */
    public void refreshIfNeeded() {
        if (getActivity() != null) {
            boolean isFinishing = getActivity().isFinishing();
            if (!isFinishing && !isRefreshing && SessionManager.hasCraftItemId(itemId)) {
                // A "isRefreshing" flag on the item suppresses one reload; it is cleared below
                // either way, so the next call may reload.
                if (!itemJson.optBoolean("isRefreshing", isFinishing) && getActivity() instanceof LanguageSelectionListener) {
                    ((LanguageSelectionListener) getActivity()).onLanguageSelected(rootId, itemLanguage, null);
                }

                try {
                    itemJson.put("isRefreshing", isFinishing);
                } catch (JSONException e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    private void onSectionEvent(boolean active, String language) {

    }

    private void refreshFragment() {
        onSectionEvent(false, null);
    }

    /**
     * Opens the collection picker. In the home activity with an anchor, an item already in
     * favourites first plays the favourite animation and opens the picker when it ends.
     */
    public void openFavoriteSelector(View anchor, final JSONObject item, final String deferredId, final CollectionPicker.CollectionPickerListener listener) {
        if (anchor != null && getActivity() != null && HomeActivity.class.isInstance(getActivity())) {
            if (CollectionCache.isFavorite(item)) {
                ((HomeActivity) getActivity()).animateFavorite(anchor, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        showFavoriteSelector(item, deferredId, listener);
                    }
                });
            } else {
                showFavoriteSelector(item, deferredId, listener);
            }
        } else {
            showFavoriteSelector(item, deferredId, listener);
        }
    }

    /**
     * In the home activity while onboarding, the activity opens collections itself. Otherwise the
     * collections stub is inflated and the picker created on the first call only, and later calls
     * reuse them with the new listener.
     */
    public void showFavoriteSelector(JSONObject json, String deferredId, CollectionPicker.CollectionPickerListener listener) {
        if (isOnboardingPending() && getActivity() != null && HomeActivity.class.isInstance(getActivity())) {
            ((HomeActivity) getActivity()).openCollections(json, deferredId, listener);
        } else {
            if (collectionsContainer == null) {
                ((ViewStub) rootView.findViewById(R.id.collections_container_stub)).inflate();
                collectionsContainer = rootView.findViewById(R.id.collections_container);

                collectionsPopup = new CollectionPicker(getActivity(), rootView, listener, false);
            }

            collectionsPopup.setListener(listener);
            isFavoritePopupShown = true;

            if (isInEditor) {
                ((CraftItemTabFragment) getParentFragment()).showCollectionsMask();
            }

            collectionsPopup.showFromSource(json, deferredId);

            AnalyticsHelper.trackEvent("Favorite Selector Popup");
        }
    }

    @Override
    public ViewUtils.Size getDirectionSizeValue() {
        return modalCameraPreview;
    }

    @Override
    public ObservableScrollView getScrollView() {
        return contentScrollView;
    }

    @Override
    public CollectionPicker getCollectionsPopup() {
        return collectionsPopup;
    }

    @Override
    public EmojiconDialog getEmojiconDialog() {
        if (emojiconDialog == null) {
            emojiconDialog = new EmojiconDialog(getContext());
        }
        return emojiconDialog;
    }

    /**
     * Scroll offset of each page view plus pageOffset; updatePageVisibility turns it into each
     * page's own scroll position.
     */
    HashMap<CraftItemPageView, Integer> pageOffsets = new HashMap<>();
    HashMap<CraftItemPageView, Integer> pageDescriptionOffsets = new HashMap<>();

    @Override
    public Handler getHandler() {
        return handler;
    }

    /**
     * Stores the page's offset and description height, each plus pageOffset. When either is
     * stored, the loader's cached top is dropped because the pages above it changed size.
     */
    @Override
    public void onLayoutChanged(CraftItemPageView view, int i, int descriptionHeight) {
        boolean valueChanged;
        Integer currentValue = pageOffsets.get(view);
        if (currentValue != null && currentValue.intValue() == i) {
            valueChanged = false;
        } else {
            pageOffsets.put(view, i + pageOffset);
            valueChanged = true;
        }

        currentValue = pageDescriptionOffsets.get(view);
        if (currentValue == null || currentValue.intValue() != descriptionHeight) {
            pageDescriptionOffsets.put(view, descriptionHeight + pageOffset);
            valueChanged = true;
        }

        if (valueChanged) {
            clearViewCache();
        }
    }

    public void clearViewCache() {
        viewTopCache.remove(recommendationsLoader);
    }

    /**
     * Cancels any pending pass and reposts it, so the positions are refreshed 800 ms after the
     * last layout change.
     */
    public void scheduleLayoutUpdate() {
        layoutHandler.removeCallbacks(layoutUpdateRunnable);
        layoutHandler.postDelayed(layoutUpdateRunnable, 800L);
    }

    /**
     * Feeds each visible, non-cover page its own scroll: the amount scrolled past its offset once
     * reached, else zero. A page records its view when the visible bottom reaches its cover
     * photo's bottom. Example: offset 5000, cover bottom 800 and mainContent height 1900 record
     * the view once scrollY reaches 3900.
     */
    public void updatePageVisibility(int scrollY, int scrollDiff) {
        for (Map.Entry<CraftItemPageView, Integer> entry : pageOffsets.entrySet()) {
            Integer offset = entry.getValue();
            CraftItemPageView view = entry.getKey();

            if (view.isCoverMode() || view.getVisibility() != View.VISIBLE) {
                continue;
            }

            int pageBottom = mainContent.getHeight() + scrollY;
            if (offset != null && scrollY >= offset.intValue()) {
                int currentOffset = scrollY - offset.intValue();
                if (currentOffset > 0) {
                    view.onParentScrolled(currentOffset, scrollDiff, scrollBaseHeight, toolbarTranslation);
                }
            } else {
                view.onParentScrolled(0, 0, scrollBaseHeight, toolbarTranslation);
            }

            if (view.isViewTracked() == false && pageBottom >= offset.intValue() + view.getCoverPhotoImageViewBottom()) {
                view.trackView();
            }
        }
    }

    @Override
    public LoadingOverlay getProgressHelper() {
        return super.getProgressHelper();
    }

    /**
     * Preloads the item's cover media at the given size when the item has one.
     */
    private void setCoverMedia(JSONObject obj, int width, int height) {
        JSONObject coverMedia = obj.optJSONObject("coverMedia");
        if (coverMedia != null) {
            CustomImageView.preloadImageJson(getActivity(), coverMedia, width, height);
        }
    }

    @Override
    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    public interface ItemMatcher {
        boolean matches(JSONObject obj);
    }

    /**
     * Only editor or onboarding pages react, and only after onResume() has run. Becoming visible resumes
     * pages and shows the toolbar fully.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if ((isInEditor || isOnboardingPending()) && isStarted) {
            if (isVisibleToUser) {
                resumePages();
                toolbarTranslation = 0;
                onFragmentShown();
            } else {
                pauseAllPages();
            }
        }
    }

    /**
     * Shows the toolbar fully again, through the tab host inside the editor.
     */
    private void onFragmentShown() {
        if (isInEditor) {
            ((CraftItemTabFragment) getParentFragment()).onScrollOffset(getCurrentScrollY(), 0.0F);
        } else {
            toolbar.setTranslationY(0.0F);
        }
    }

    /**
     * Outside the editor this is always true. In the editor it is the result of getUserVisibleHint().
     */
    public boolean isFragmentVisible() {
        return isInEditor && getUserVisibleHint() || !isInEditor;
    }

    /**
     * In the editor this is false only when the superclass says false and the tab is visible, and
     * true otherwise; outside the editor the superclass decides.
     */
    @Override
    public boolean isActivityTransparent() {
        if (isInEditor) {
            boolean transparent = super.isActivityTransparent();
            return !transparent && isFragmentVisible() ? transparent : isInEditor;
        }
        return super.isActivityTransparent();
    }

    @Override
    public int getCurrentScrollY() {
        if (contentScrollView != null) {
            return contentScrollView.getScrollY();
        }
        return 0;
    }

    /**
     * The tab host reads the page's scroll offset through this hook.
     */
    @Override
    public int getFooterHeight() {
        return getCurrentScrollY();
    }

    /**
     * An empty or missing title shows the localized untitled label in uiLanguage.
     */
    public void setTitle(String title) {
        if (titleTextView != null) {
            if (TextUtils.isEmpty(title)) {
                titleTextView.setText(LocalizedStrings.getLocalizedString(uiLanguage, R.string.untitled, new Object[0]));
            } else {
                titleTextView.setText(title);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The search box gets activity results before the superclass.
        if (searchBoxView != null) {
            searchBoxView.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void openItem(JSONObject item) {
        // Only the home activity opens items inline; elsewhere the call does nothing.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).openItemInline(item, 0, null);
        }
    }

    @Override
    public void onFavoriteClicked(JSONObject item, String deferredId, CraftItemPageView view) {
        // The favourite icon of the page's reactions row anchors the animation, and the page view
        // itself listens to the picker.
        openFavoriteSelector(view.getReactionsContainerView().getBtnFavoriteIconImageView(), item, deferredId, view);
    }

    public void onCreateOptionsMenu2Placeholder() {
    }

    public CommentView findCommentView(long commentId) {
        return null;
    }

    public void prepareRefresh() {
    }

    public void setupRecommendationsSection() {
    }

    /**
     * Drives the zoom overlay for one touch event. The first event moves the media into the
     * full-screen container at its on-screen position; later events feed the scale detector and
     * pan by the focus movement. Returns true while zooming, and false after logging any failure.
     */
    private boolean handleZoomTouch(final ZoomTarget target, MotionEvent ev) {
        try {
            if (zoomContainer.getVisibility() != View.VISIBLE) {
                // Left-aligned media start at the left edge; others start at their visible
                // rectangle's left.
                if (target.isLeftAligned) {
                    thumbStartX = 0.0F;
                    zoomImageContainer.setTranslationX(0.0F);
                } else {
                    thumbStartX = zoomStartRect.left;
                    zoomImageContainer.setTranslationX(thumbStartX);
                }
                zoomImageContainer.getLayoutParams().width = zoomTarget.getWidth();
                zoomImageContainer.getLayoutParams().height = zoomTarget.getHeight();
                boolean isVideo = target.isVideo;
                // Video is shown through a separate zoom view that shares the source's player,
                // muted, with the player attached once the zoom surface is ready; the source view
                // is hidden meanwhile.
                if (isVideo) {
                    if (zoomImageView == null) {
                        zoomImageView = new CustomImageView(getActivity());
                    }
                    target.mediaView.setVisibility(View.GONE);
                    final BaseVideoPlayer player = target.mediaView.getPlayer();
                    player.setMuted(isVideo);
                    zoomImageView.setCustomPlayer(player);
                    zoomImageView.setPlaying(player.isLoaded());
                    zoomImageView.attachDelegateListener();
                    zoomImageView.setShouldReleaseOnDetachedFromWindow(false);
                    View videoView = zoomImageView.getVideoView();
                    if (videoView instanceof ViewGroup) {
                        videoView = ((ViewGroup) videoView).getChildAt(0);
                    }
                    final View surfaceView = videoView;
                    ViewUtils.addSurfaceCallback(videoView, new ViewUtils.SurfaceCallback() {
                        @Override
                        public void onSurfaceReady() {
                            player.attachView(surfaceView);
                        }

                        @Override
                        public void onSurfaceResized() {

                        }
                    });
                    zoomImageContainer.removeAllViews();
                    zoomImageContainer.addView(zoomImageView);
                } else if (zoomImageContainer.getChildCount() == 0) {
                    ViewParent currentParent = target.mediaView.getParent();
                    if (currentParent != null && currentParent instanceof ViewGroup) {
                        target.originalParent = (ViewGroup) currentParent;
                        target.originalParent.removeView(target.mediaView);
                        zoomImageContainer.removeAllViews();
                        zoomImageContainer.addView(target.mediaView);
                    }
                }
                // Global coordinates include the status bar while the container's do not, so its
                // height is subtracted.
                thumbStartY = zoomStartRect.top - ScreenUtils.getStatusBarHeight(getActivity());
                zoomImageContainer.setTranslationY(thumbStartY);
                zoomContainer.setVisibility(View.VISIBLE);

                if (target.isVideo) {
                    zoomImageView.getVideoView().setVisibility(View.VISIBLE);
                }
            }

            if (scaleDetector == null) {
                scaleDetector = new ScaleGestureDetector(getActivity(), new ScaleGestureDetector.OnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // The scale is clamped to 1..2 and the background alpha follows half the
                        // scale. Example: a factor of 1.5 gives scale 1.5 and alpha 0.75; another
                        // 1.5 gives 2.25, clamped to 2, with alpha 1.
                        zoomScale *= detector.getScaleFactor();
                        zoomScale = Math.max(1.0f, Math.min(zoomScale, 2.0f));
                        zoomImageContainer.setScaleX(zoomScale);
                        zoomImageContainer.setScaleY(zoomScale);
                        float zoomProgress = zoomScale / 2.0f;
                        zoomBackground.setAlpha(zoomProgress);

                        return true;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {

                    }
                });
            }
            scaleDetector.onTouchEvent(ev);

            int action = androidx.core.view.MotionEventCompat.getActionMasked(ev);
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    final int pointerIndex = 0;

                    if (!scaleDetector.isInProgress()) {
                        float x = ev.getX();
                        float y = ev.getY();

                        touchDownX = x;
                        touchDownY = y;

                        activePointerId = ev.getPointerId(pointerIndex);
                    }
                    // MAX_VALUE marks the focus as unset, so the first move only records a
                    // position instead of jumping.
                    focusDeltaX = 0.0F;
                    focusDeltaY = 0.0F;
                    lastFocusX = Float.MAX_VALUE;
                    lastFocusY = Float.MAX_VALUE;
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN: {
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    float focusX = scaleDetector.getFocusX();
                    float focusY = scaleDetector.getFocusY();

                    // Zero is treated as unset as well as MAX_VALUE.
                    boolean hasPreviousPosition = lastFocusX != Float.MAX_VALUE && lastFocusX != 0.0F && lastFocusY != Float.MAX_VALUE && lastFocusY != 0.0F;
                    if (hasPreviousPosition) {
                        float diffX = focusX - lastFocusX;
                        float diffY = focusY - lastFocusY;
                        focusDeltaX += diffX;
                        focusDeltaY += diffY;

                        // Panning is divided by the scale so the content follows the fingers.
                        // Example: thumbStartX 100, a total movement of 60 and scale 2 give 130.
                        float offsetX = thumbStartX + focusDeltaX / zoomScale;
                        float offsetY = thumbStartY + focusDeltaY / zoomScale;

                        zoomImageContainer.setTranslationX(offsetX);
                        zoomImageContainer.setTranslationY(offsetY);
                    }

                    lastFocusX = focusX;
                    lastFocusY = focusY;

                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    activePointerId = -1;

                    // Lifting the fingers or cancelling ends the zoom and returns the media to the
                    // page.
                    resetZoom();

                    break;
                }

                default:
                    break;
            }
            return true;
        } catch (Throwable e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    /**
     * Ends any zoom. Video makes the source visible again, muted, toggles its playback and, once
     * its surface is ready, reattaches the player and clears the zoom view. An image is added back
     * to its original parent, at the end of its children. Then scale, position, alpha and gesture
     * state return to their starting values.
     */
    public void resetZoom() {
        ZoomTarget candidate = this.zoomCandidate;
        if (candidate != null) {
            boolean isVideo = candidate.isVideo;
            if (isVideo) {
                final CustomImageView sourceView = this.zoomCandidate.mediaView;
                try {
                    if (zoomImageView != null && zoomImageView.getCustomImageViewDelegate() != null) {
                        zoomImageView.getCustomImageViewDelegate().getVideoViewFor(zoomImageView);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
                if (sourceView != null) {
                    sourceView.setVisibility(View.VISIBLE);
                    sourceView.attachDelegateListener();
                    View videoView = sourceView.getVideoView();
                    videoView.setVisibility(View.VISIBLE);
                    sourceView.getPlayer().setMuted(isVideo);
                    sourceView.togglePlayback();
                    sourceView.getCustomImageViewDelegate().getVideoViewFor(sourceView);
                    if (videoView instanceof ViewGroup) {
                        videoView = ((ViewGroup) videoView).getChildAt(0);
                    }
                    final View surfaceView = videoView;
                    ViewUtils.addSurfaceCallback(videoView, new ViewUtils.SurfaceCallback() {
                        @Override
                        public void onSurfaceReady() {
                            sourceView.getPlayer().attachView(surfaceView);
                            sourceView.getVideoView();
                            if (zoomImageView != null) {
                                zoomImageView.getPlayer().clearCallbacks();
                                zoomImageView.clearDelegate();
                            }
                            sourceView.attachDelegateListener();
                            sourceView.attachProgressListener();
                            zoomImageContainer.removeAllViews();
                        }

                        @Override
                        public void onSurfaceResized() {

                        }
                    });
                }
            } else {
                zoomImageContainer.removeAllViews();
                this.zoomCandidate.originalParent.addView(this.zoomCandidate.mediaView);
            }
        }

        zoomedTargets.clear();
        isZoomActive = false;
        zoomScale = 1.0F;
        zoomBackground.setAlpha(0.0F);
        zoomImageContainer.setTranslationX(0.0F);
        zoomImageContainer.setTranslationY(0.0F);
        zoomImageContainer.setScaleX(1.0F);
        zoomImageContainer.setScaleY(1.0F);
        zoomContainer.setVisibility(View.GONE);
        zoomTarget = null;
        this.zoomCandidate = null;
        focusDeltaX = 0.0F;
        focusDeltaY = 0.0F;
        lastFocusX = Float.MAX_VALUE;
        lastFocusY = Float.MAX_VALUE;
    }

    /**
     * Plays the pulse animation on a view lifted into the zoom container at its on-screen
     * position, with its vertical scale reset to 1 during the animation. When the animation ends
     * on an attached fragment, the view returns to its parent with its scale restored and
     * completionListener is told; a detached fragment leaves it in the container.
     */
    public Animator animateToZoom(final View view, Animator animation, final Animator.AnimatorListener completionListener) {
        if (globalRect == null) {
            globalRect = new Rect();
        }
        final ViewGroup parentView = (ViewGroup) view.getParent();
        view.getGlobalVisibleRect(globalRect);
        if (zoomImageContainer.getChildCount() > 0) {
            zoomImageContainer.removeAllViews();
        }
        parentView.removeView(view);
        zoomImageContainer.addView(view);

        int statusBarOffset = ScreenUtils.getStatusBarHeight(getActivity());
        // The view's own translation is subtracted so the container starts where the view appears
        // on screen, minus the status bar.
        zoomImageContainer.setTranslationY(-view.getTranslationY() + globalRect.top - statusBarOffset);
        final float offsetScaleY = view.getScaleY();
        view.setScaleY(1.0F);
        zoomContainer.setVisibility(View.VISIBLE);
        return ViewAnimations.pulse(animation, zoomImageContainer, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator endedAnimation) {
                if (!isAttached()) {
                    return;
                }
                zoomContainer.setVisibility(View.GONE);
                zoomImageContainer.removeView(view);
                view.setScaleY(offsetScaleY);
                if (parentView.indexOfChild(view) == -1) {
                    parentView.addView(view);
                }
                if (completionListener != null) {
                    completionListener.onAnimationEnd(endedAnimation);
                }
            }
        });
    }
}
