/*
 * Hosts the app's main screen: a five-tab bottom bar over a paged set of fragments, a search bar
 * with autocomplete and voice input, an inline item viewer, follow onboarding, and the animations
 * for saving favorites and showing tooltips. Launch intents, shared text, app shortcuts and Branch
 * deep-link sessions enter through onCreate, onNewIntent and onStart. handleIntent and the link
 * handlers route each one to search, the editor, an item or a tab. App-wide broadcasts and API
 * responses keep the tab badges and the profile avatar current. Much of the control flow is
 * deferred: pendingTabAction and pendingFeedAction wait for animateInTabs, and pendingActions
 * waits for runPendingActions. The flags searchOpen, searchClosing and resumed gate search and
 * back handling.
 */
package com.garralix.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.NumberUtils;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.flavor.Flavor;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.fragments.FabFragment;
import com.garralix.android.fragments.ForumThreadListFragment;
import com.garralix.android.fragments.HomeFragment;
import com.garralix.android.fragments.NavigationFragment;
import com.garralix.android.fragments.SearchResultsFragment;
import com.garralix.android.fragments.onboarding.OnboardingFollowFragment;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.language.LanguageDialogs;
import com.garralix.android.receivers.CraftAuthIntentReceiver;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.AppStartup;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.AvatarUtils;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.ConditionalTask;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.EaseInOutQuintInterpolator;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.FollowManager;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.LinkUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.AppFlags;
import com.garralix.android.util.ShareUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.util.gcm.CraftGcmRegistrationIntentService;
import com.garralix.android.views.CustomTabLayout;
import com.garralix.android.views.CustomViewPager;
import com.garralix.android.views.HomeAdapter;
import com.garralix.android.views.actions.CollectionPicker;
import com.garralix.android.views.actions.SearchOverlayController;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ReactionsContainerView;
import com.garralix.android.views.components.SearchEditTextBody;
import com.garralix.android.views.like.CircleView;
import com.garralix.android.views.like.DotsView;
import com.garralix.android.views.lists.AutoCompleteAdapter;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.CollectionAdapter;
import com.garralix.android.views.lists.TabPagerAdapter2;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;

import org.json.JSONObject;

/**
 * Implements two callback sets. The follow-onboarding callbacks onSkip and onCustomize both
 * dismiss the onboarding overlay. The item fragment's language callback reloads the shown item in
 * the chosen language through loadItem.
 */
public class HomeActivity extends BaseActivity implements OnboardingFollowFragment.FollowActionListener, CraftItemFragment.LanguageSelectionListener {

    /**
     * Request code for the speech recognizer started by launchSpeechRecognizer; onActivityResult
     * matches on it to route the recognized text.
     */
    private final static int RC_SPEECH_TO_TEXT = 1017;

    public static HomeActivity instance;
    /**
     * Tab widths in pixels, shared by every instance because they are static. The first
     * HomeTabView constructed computes them once per process, and -1 means not yet computed.
     * setupTabs' layout listener and animateTabWidths size the tab containers to these values.
     */
    static int narrowTabWidth = -1;
    public static int wideTabWidth = -1;
    static int navigationBarSize = -1;
    /**
     * When false, animateFavorite skips the whole animation and calls its listener at once with a
     * null animator, so the save still goes through.
     */
    static boolean animationsEnabled = true;
    /**
     * Created lazily by getTooltipHandler. onResume clears every callback on it before posting a
     * tooltip, which also drops a hide still pending from an earlier showTooltip.
     */
    Handler tooltipHandler;
    View tooltipView;
    boolean voiceSearchAvailable;
    int subAccentColor;
    /**
     * Landing rectangle for the favorite icon's flight. animateFavorite builds it on first use and
     * reuses it. onTabSelected sets it back to null, because a tab change resizes the tabs and
     * moves the profile avatar it is measured from.
     */
    Rect targetBounds;
    AnimatedVectorDrawable searchToBackIcon;
    float followIconScale;
    /**
     * The item container's current open or close animation. A new open or close cancels a running
     * one first, so two fades never drive the container's alpha at once.
     */
    Animator currentAnimator;
    View createFab;
    /**
     * The center FAB's show or hide animation; setFabVisible cancels it before building the next
     * so the states don't overlap.
     */
    AnimatorSet fabAnimator;
    /**
     * Set by setFabVisible while tabsReady is false and run by animateInTabs when the tab intro
     * ends. A later call made before then replaces the earlier one, so only the last requested FAB
     * state is applied.
     */
    Runnable pendingFeedAction;
    int appButtonSpacing;
    int appButtonSize;
    /**
     * Bottom navigation bar height; a hidden center FAB is pushed down by half of it in
     * setFabVisible.
     */
    int bottomBarHeight;
    FrameLayout followFragmentContainer;
    OnboardingFollowFragment followFragment;
    /**
     * Size of the plus tab's icon. setFabVisible divides it by appButtonSize to get the scale of
     * the shrunken center FAB.
     */
    private int plusIconSize;
    /**
     * Width of each divider beside the center FAB, computed in setupViews. animateTabWidths
     * lengthens one side and shortens the other by the same offset.
     */
    private int dividerWidth;
    private boolean flavorVisible;
    private ViewGroup photoReportContainer;
    private ScrollView photoReportScrollView;
    private View photoReportBackButton;
    /**
     * When set, a back press or the photo report back button runs it once, clears it and hides the
     * photo report container, ahead of all other back handling.
     */
    private Runnable pendingBackAction;
    private Timer searchDebounceTimer;
    private OffsetChangeListener offsetChangeListener;
    private TabPagerAdapter2 pagerAdapter;
    private CustomViewPager viewPager;
    private CustomTabLayout tabLayout;
    /**
     * Height of the tab bar plus the divider. hideHeaderNow moves tabsContainer down by this much
     * to take it fully off screen.
     */
    private int tabsHeight;
    private RecyclerView autoCompleteList;
    private AutoCompleteAdapter autoCompleteAdapter;
    private int tabIconColor;
    private int tabIconColorSelected;
    private int tabIconSize;
    private int tabTextSize;
    private int tabTextSelectedSize;
    private float tabTextScale;
    private int tabIconPadding;
    private String transitionProfilePicture;
    private String transitionProfileBackground;
    String branchScheme;
    /**
     * Run once by animateInTabs when the tab intro finishes. The message, notification and link
     * openers set it to hide the center FAB after the tab they select is shown.
     */
    public Runnable pendingTabAction;
    /**
     * Fragment shown over the tabs; NavigationFragment clears it when its back stack is back at
     * the root.
     */
    public BaseFragment overlayFragment;
    /**
     * The onboarding reveal or dismiss animation started by playAnimations. Showing or dismissing
     * onboarding cancels a running one first.
     */
    AnimatorSet transitionAnimator;
    /**
     * Read lazily in animateFavorite; zero means not measured yet.
     */
    int statusBarHeight;
    AnimatorSet favoriteMoveAnimator;
    AnimatorSet favoriteBurstAnimator;
    AnimatorSet favoriteAnimator;
    CollectionAdapter.FavoritesCardHolder favoritesTooltipHolder;
    private boolean shareable;
    private SearchOverlayController searchOverlay;
    private boolean trackable;
    private HomeTabView forumsTab;
    private boolean analyticsDefault;
    private HomeTabView plusTab;
    private boolean useMarshmallowFeatures;
    /**
     * Grid card the open item came from. Closing the item plays the card's height animation with
     * the fade, then clears this field.
     */
    private HomeAdapter.GridCardHolder selectedCardHolder;
    private LoadingOverlay loadingOverlay;
    private AppBarLayout.OnOffsetChangedListener appBarListener;
    private ProfileTabView profileTab;
    private View micIcon;
    /**
     * Set by onResume when follow onboarding is shown. It stays set until repositionSettings finds
     * the home feed and asks it to move its settings button.
     */
    private boolean pendingSearchReset;
    private View favoriteIcon;
    private View favoriteIconContainer;
    private DotsView favoriteDots;
    private CircleView favoriteCircle;
    /**
     * Half the difference between the doubled and the single bottom tab icon sizes. It centers the
     * larger animated favorite container on a normal-size icon; for 48 and 24 px it is 12.
     */
    private int favoriteIconOffset;
    /**
     * Set when a refresh intent arrives. It is exposed through isOpenHomeAndRefresh and, for a new
     * intent, passed to the pager adapter.
     */
    private boolean openHomeAndRefresh;
    private int followIconSize;
    private Point favoriteIconPoint;
    private int bottomTabIconSizeDouble;
    private ViewGroup favoriteTooltip;
    private TextView tooltipText;
    private HomeTabView favoritesTab;
    private SessionManager userSession;
    private FabFragment fabFragment;
    private View tabsContainer;
    private ViewGroup rootView;
    private CraftItemFragment craftItemFragment;
    /**
     * True while the inline item fragment is shown. It gates resumePages, pauseAllPages and the
     * forwarding of permission results.
     */
    private boolean craftItemVisible;
    private View fragmentContainer;
    private View clearIcon;
    private RelativeLayout searchContainer;
    private View searchBarView;
    private AppCompatImageView searchAnimationImage;
    private View searchAnimationContainer;
    private SearchEditTextBody searchEditText;
    private IconTextView backIcon;
    private View divider;
    private View dividerRight;
    private View dividerFull;
    private boolean photoReportPending;
    private int tooltipHorizontalInset;
    private int tabOffsetX;
    /**
     * Receives the app broadcasts registered at the end of setupViews and unregistered in
     * onDestroy. Item updates and followings updates are accepted but do nothing here.
     */
    private BroadcastReceiver actionReceiver = new BroadcastManagerHelper.ActionReceiver() {
        @Override
        public void onUnreadForumThreadsUpdate(Intent intent) {
            HomeActivity.this.updateForumBadge();
        }

        @Override
        public void onUnreadNotificationsCount(Intent intent) {
            // The count arrives as the "unreadCount" extra, with 0 when absent, and replaces the
            // stored count rather than adding to it.
            HomeActivity.this.setUnreadNotificationCount(intent.getIntExtra("unreadCount", 0));
        }

        @Override
        public void onUserUpdate(Intent intent) {
            // The profile tab is refreshed only while a session user exists.
            JSONObject user = SessionManager.getInstance().getUser();
            if (user != null) {
                HomeActivity.this.refreshProfileTab(user);
            }
        }

        @Override
        public void onItemDelete(Intent intent, long originalId, long currentId, long ownerId, boolean owned, long viewerId) {
            // Any item deletion triggers a background refresh of the collections through
            // ApiService.
            refreshCollections();
        }

        @Override
        public void onNotificationReceived(Intent intent, String entityId, String pushCategory) {
            // A push whose category equals AppConstants.pendingTrigger counts as one more message.
            // Any other category, including null, counts as one more notification, because the
            // equals call runs on the constant.
            int unread = AppConstants.pendingTrigger.equals(pushCategory) ? 1 : 0;
            if (unread != 0) {
                HomeActivity activity = HomeActivity.this;
                activity.setUnreadMessageCount(activity.unreadMessageCount + unread);
            } else {
                HomeActivity activity = HomeActivity.this;
                activity.setUnreadNotificationCount(activity.unreadNotificationCount + 1);
            }
        }

        @Override
        public void onLanguageListUpdate(Intent intent, boolean refresh) {
            // Reloads only when the sender asked for a refresh and the pager exists; the user
            // counts are fetched again too.
            if (HomeActivity.this.pagerAdapter != null && refresh) {
                HomeActivity.this.pagerAdapter.refreshHome();
                HomeActivity.this.refreshUserCounts();
            }
        }

        private void refreshCollections() {
            ApiService.startRefreshCollections(HomeActivity.this.getSelf());
        }

        @Override
        public void onShowDraftTooltip(Intent intent, String entityId) {
            // Draft and photo report tooltips are only flagged here. onResume shows them, draft
            // first, so they appear after the user returns to this screen.
            boolean draft = "draft".equals(entityId);
            if (draft) {
                HomeActivity.this.showDraftTooltip = draft;
            } else {
                boolean photoReport = "photoReport".equals(entityId);
                if (photoReport) {
                    HomeActivity.this.photoReportPending = photoReport;
                }
            }
        }

        @Override
        public void onCollectionsUpdate(Intent intent) {
            if (intent != null) {
                String action = intent.getStringExtra("action");
                int collectionType = intent.getIntExtra("collectionType", 0);
                // Only additions to collection type 2 react. They show the new size of that type
                // in the profile tab's favorite bubble and, when the collection is readable too,
                // show the favorite tooltip; other actions and types are ignored.
                if ("addItem".equals(action) && collectionType == 2) {
                    JSONObject item = CraftDataStore.getItemFromIntent(intent, null);
                    JSONObject collection = CraftDataStore.readCollectionFromIntent(intent);
                    if (item != null) {
                        int size = CollectionCache.sizeOfType(collectionType);
                        HomeActivity.this.profileTab.showFavoriteCount(size);
                        if (collection != null && item != null) {
                            HomeActivity.this.showFavoriteTooltip(collection, item);
                        }
                    }
                }
            }
        }

        @Override
        public void onItemUpdate(Intent intent, long originalId, long currentId, long viewerId, long ownerId) {}

        @Override
        public void onFollowingsUpdate(Intent intent) {}
    };
    boolean showDraftTooltip = false;
    boolean draftTooltipShown = false;
    boolean tooltipShowing = false;
    boolean photoReportTooltipShown = false;
    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            // Each edit hands the whole current text to the autocomplete adapter as its query, so
            // suggestions track the box exactly.
            HomeActivity.this.autoCompleteAdapter.setQuery(HomeActivity.this.searchEditText.getText().toString());
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            // Cancels any scheduled debounce timer on every keystroke.
            if (HomeActivity.this.searchDebounceTimer != null) {
                HomeActivity.this.searchDebounceTimer.cancel();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
    };
    /**
     * Set by openItemFromUri when a linked item is opened inside the app instead of a separate
     * screen.
     */
    public boolean navigatedFromUri = false;
    /**
     * Remaining counters and flags start at zero or false, except searchRestoreAllowed and
     * resumed, which start true.
     */
    private boolean pendingLayout = false;
    private int unreadNotificationCount = 0;
    private int unreadMessageCount = 0;
    private boolean headerAnimationEnabled = false;
    private int toolbarSize = 0;
    private int bottomBarSize = 0;
    /**
     * Slide distance of the tab bar driven by feed scrolling. clampScrollOffset pulls it back
     * between 0 and bottomBarSize before each use.
     */
    private int scrollOffset = 0;
    private int lastScrollDelta = 0;
    private boolean searchOpen = false;
    /**
     * Cleared by startVoiceSearch so onAppForeground does not close the search box on return from
     * the recognizer. onActivityResult sets it again after filling in the spoken text.
     */
    private boolean searchRestoreAllowed = true;
    /**
     * False from onStop until onAppForeground or onResume. refreshAfterLogin defers the tab 3
     * intro through pendingTabRefresh while it is false.
     */
    private boolean resumed = true;
    private boolean authReceiverRegistered = false;
    /**
     * Set when a login completes while the activity is not resumed; onResume consumes it by
     * animating in page 3.
     */
    private boolean pendingTabRefresh = false;
    /**
     * Scratch rectangle for the tapped view in animateFavorite, reused on every call.
     */
    Rect tempRect = new Rect();
    boolean marshmallowOrLater = AndroidVersions.marshmallowOrLater;
    /**
     * Posts refreshTabRunnable 600 ms after an item closes. openItemInline removes it, so a quick
     * reopen skips the feed refresh.
     */
    private Handler delayHandler = new Handler();
    /**
     * Lets the home feed apply a refresh it held while the item viewer was open; it does nothing
     * when the feed fragment is absent.
     */
    private Runnable refreshTabRunnable = new Runnable() {
        @Override
        public void run() {
            if (HomeActivity.this.pagerAdapter.getHomeFeed() != null) {
                HomeActivity.this.pagerAdapter.getHomeFeed().processPendingRefresh();
            }
        }
    };
    /**
     * Maps the app bar's collapse offset onto the bottom tab bar and the FAB. It also forwards the
     * mapped value to an optional listener set through setAppBarListener.
     */
    private AppBarLayout.OnOffsetChangedListener appBarOffsetListener = new AppBarLayout.OnOffsetChangedListener() {
        private boolean fabVisible = true;
        private int lastOffset = 0;

        @Override
        public void onOffsetChanged(AppBarLayout layout, int verticalOffset) {
            double offset = verticalOffset;
            double toolbar = HomeActivity.this.toolbarSize;
            double bottomBar = HomeActivity.this.bottomBarSize;
            // Scales the collapsed fraction of the toolbar to the bottom bar's height. With
            // toolbarSize 168, bottomBarSize 160 and a vertical offset of -84, the fraction is 0.5
            // and contentOffset is 80.
            int contentOffset = (int) Math.floor(bottomBar * -(offset / toolbar));
            if (HomeActivity.this.headerAnimationEnabled) {
                HomeActivity.this.tabsContainer.setTranslationY(contentOffset);
                if (HomeActivity.this.appBarListener != null) {
                    // Below bottomBarSize each offset is forwarded. At or past it, bottomBarSize
                    // is forwarded once, and lastOffset stops repeats while the bar stays fully
                    // hidden.
                    if (contentOffset < HomeActivity.this.bottomBarSize) {
                        HomeActivity.this.appBarListener.onOffsetChanged(null, contentOffset);
                        lastOffset = contentOffset;
                    } else if (lastOffset != HomeActivity.this.bottomBarSize) {
                        HomeActivity.this.appBarListener.onOffsetChanged(null, HomeActivity.this.bottomBarSize);
                        lastOffset = HomeActivity.this.bottomBarSize;
                    }
                }
            }
            // The FAB hides as soon as the bar starts sliding and shows again only at offset 0.
            // fabVisible keeps each call to a real change of state.
            if (contentOffset > 0) {
                if (HomeActivity.this.fabFragment != null && fabVisible) {
                    HomeActivity.this.fabFragment.hideFab();
                    fabVisible = false;
                }
            } else if (HomeActivity.this.fabFragment != null && !fabVisible) {
                HomeActivity.this.fabFragment.showFab();
                fabVisible = true;
            }
        }
    };
    /**
     * Slides the tab bar with feed scrolling while header animation is on and
     * AppConstants.isSyncing is set.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        private int totalScroll = 0;
        private boolean atTop = true;

        private void animateHeaderBack() {
            HomeActivity.this.tabsContainer.animate().setDuration(AppConstants.THUMBNAIL_SIZE)
                    .translationY(HomeActivity.this.bottomBarSize);
            if (HomeActivity.this.fabFragment != null) {
                HomeActivity.this.fabFragment.hideFab();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // totalScroll holds the running sum of dy since this listener was created.
            if (HomeActivity.this.headerAnimationEnabled && AppConstants.isSyncing) {
                totalScroll += dy;
                int total = totalScroll;
                // A running sum of exactly zero means the list is back where scrolling started;
                // the delta is reset and the method returns without moving the bar.
                if (total == 0) {
                    HomeActivity.this.lastScrollDelta = total;
                    if (!atTop) {
                        animateHeaderBack();
                    }
                    return;
                }
                // The bar is positioned from the clamped previous offset, and the offset then
                // moves by dy only while it can still grow or shrink. With bottomBarSize 160,
                // offset 150 and dy 30, the bar goes to 150 and the offset becomes 180; the next
                // call clamps it to 160.
                clampScrollOffset();
                HomeActivity.this.tabsContainer.setTranslationY(HomeActivity.this.scrollOffset);
                if (HomeActivity.this.scrollOffset < HomeActivity.this.bottomBarSize && dy > 0
                        || HomeActivity.this.scrollOffset > 0 && dy < 0) {
                    HomeActivity activity = HomeActivity.this;
                    activity.scrollOffset = activity.scrollOffset + dy;
                }
                HomeActivity.this.lastScrollDelta = totalScroll;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        private void clampScrollOffset() {
            // Keeps scrollOffset within 0 to bottomBarSize, the full travel of the tab bar.
            if (HomeActivity.this.scrollOffset > HomeActivity.this.bottomBarSize) {
                HomeActivity activity = HomeActivity.this;
                activity.scrollOffset = activity.bottomBarSize;
            } else if (HomeActivity.this.scrollOffset < 0) {
                HomeActivity.this.scrollOffset = 0;
            }
        }
    };
    boolean pendingTransition = false;
    /**
     * True while closeSearch's hide animation runs. It stops a second close and makes back presses
     * wait for the animation to finish.
     */
    boolean searchClosing = false;
    /**
     * Set by finishOnce so several link paths can each request finish while finish is called only
     * once.
     */
    boolean finishing = false;
    /**
     * Set when the animateInTabs intro ends. Until then setFabVisible stores its request in
     * pendingFeedAction instead of animating views that are not shown yet.
     */
    public boolean tabsReady = false;
    /**
     * True when opened feed items are shown in this activity's own fragment_container
     * (craftItemFragment); HomeFragment then runs its animated search and item transition. It is
     * never set here, so the feed opens items through its navigation parent.
     */
    public boolean primaryTab = false;
    /**
     * True while the favorite tooltip is up; it stops a second slide-in and lets
     * hideFavoriteTooltip run at most once per showing.
     */
    boolean favoriteTooltipShown = false;
    /**
     * Zero means the arrow size has not been read; showFavoriteTooltip loads it on first use and
     * derives the half-size offset from it.
     */
    int favoriteArrowSize = 0;
    int favoriteArrowOffset = 0;
    /**
     * Fades the favorite tooltip out unless it was already hidden, for example by a tap through
     * onFavoriteTooltipSelected.
     */
    Runnable hideFavoriteTooltip = new Runnable() {
        @Override
        public void run() {
            if (!HomeActivity.this.favoriteTooltipShown) {
                return;
            }
            HomeActivity activity = HomeActivity.this;
            activity.favoriteTooltipShown = false;
            ViewAnimations.fadeOut(activity.favoriteTooltip);
        }
    };
    /**
     * Links whose item must wait for the home splash are queued here; runPendingActions drains
     * them in arrival order.
     */
    LinkedList<Runnable> pendingActions = new LinkedList<>();

    /**
     * Starts the home screen as the only activity of a new task, since NEW_TASK with CLEAR_TASK
     * removes whatever the task held.
     */
    public static void start(Context context, boolean fromSignup, boolean showNotifications, Bundle extras) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // These extras are written after the caller's bundle, so they override any keys of the
        // same name in it. Search, editor and messages are always off on this path.
        intent.putExtra("com.garralix.android.activities.HomeActivity.FROM_SIGNUP", fromSignup);
        intent.putExtra("com.garralix.android.activities.HomeActivity.SHOW_NOTIFICATIONS", showNotifications);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_SEARCH", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_EDITOR", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.SHOW_MESSAGES", false);
        context.startActivity(intent);
    }

    /**
     * Carries no task flags, so the launch uses the caller's task. handleIntent opens
     * notifications because SHOW_NOTIFICATIONS is the only true flag.
     */
    public static Intent notificationsIntent(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_EDITOR", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.SHOW_NOTIFICATIONS", true);
        intent.putExtra("com.garralix.android.activities.HomeActivity.SHOW_MESSAGES", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_SEARCH", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_HOME_AND_REFRESH", false);
        return intent;
    }

    /**
     * CLEAR_TASK forces a fresh instance, which matters because handleIntent honours SHOW_MESSAGES
     * only for an intent that was not delivered through onNewIntent.
     */
    public static Intent messagesIntent(Context context, long forumThreadId, long userId) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_EDITOR", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.SHOW_NOTIFICATIONS", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.SHOW_MESSAGES", true);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_SEARCH", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_HOME_AND_REFRESH", false);
        intent.putExtra("forumThreadId", forumThreadId);
        intent.putExtra("userId", userId);
        return intent;
    }

    /**
     * The item travels as its JSON text in "craftItem". handleIntent parses it and opens the item;
     * without one it opens the editor.
     */
    public static Intent editorIntent(Context context, JSONObject item) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_EDITOR", true);
        intent.putExtra("com.garralix.android.activities.HomeActivity.SHOW_NOTIFICATIONS", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.SHOW_MESSAGES", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_SEARCH", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_HOME_AND_REFRESH", false);
        intent.putExtra("fromEditorNotification", true);
        if (item != null) {
            intent.putExtra("craftItem", item.toString());
        }
        return intent;
    }

    /**
     * Only OPEN_HOME_AND_REFRESH is true. handleIntent then records the refresh, tracks the digest
     * open and clears the extra again.
     */
    public static Intent refreshIntent(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_EDITOR", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.SHOW_NOTIFICATIONS", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.SHOW_MESSAGES", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_SEARCH", false);
        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_HOME_AND_REFRESH", true);
        intent.putExtra("fromEditorNotification", false);
        return intent;
    }

    /**
     * Reads flavor flags before super.onCreate so that setupViews and setupTabs, which depend on
     * them, see final values. It may finish at once when a link is handed to a separate screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Flavor flavor = CraftApplication.requireInstance().getConfiguration();
        trackable = flavor.isTrackable();
        flavorVisible = flavor.isVisible();
        analyticsDefault = flavor.isAnalyticsDefault();
        shareable = flavor.isShareable();
        super.onCreate(savedInstanceState);
        // With in-app link handling off, a link that one of the handlers accepts is opened
        // elsewhere, and this activity finishes before inflating anything.
        if (!AppConstants.isAnalyticsEnabled && handleDeepLink(getIntent(), true)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_home);
        ViewStub searchViewStub = (ViewStub) findViewById(R.id.search_box_stub);
        followFragmentContainer = (FrameLayout) findViewById(R.id.onboard_follow_fragment_container);
        ViewCompat.setTranslationZ(followFragmentContainer, 20.0F);
        // rootView comes from contentView when it is a ViewGroup, otherwise from the follow
        // container's parent. A failure is only logged and leaves rootView null, which later code
        // checks for.
        try {
            if (contentView != null && ViewGroup.class.isInstance(contentView)) {
                rootView = (ViewGroup) contentView;
            } else {
                rootView = (ViewGroup) followFragmentContainer.getParent();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        searchOverlay = new SearchOverlayController(getSelf(), this, rootView, null, searchViewStub, null);
        followIconSize = ResourceUtils.getDimensionPixelSize(R.dimen.follow_button_icon_size);
        // The float cast comes before the division, so the ratio keeps its fraction: 40 over 56
        // gives about 0.714, not 0.
        followIconScale = (float) ResourceUtils.getDimensionPixelSize(R.dimen.follow_button_icon_size)
                / ResourceUtils.getDimensionPixelSize(R.dimen.home_bottom_tab_icon_size);
        bottomTabIconSizeDouble = ResourceUtils.getDimensionPixelSize(R.dimen.home_bottom_tab_icon_size_double);
        favoriteIconOffset = bottomTabIconSizeDouble / 2 - ResourceUtils.getDimensionPixelSize(R.dimen.home_bottom_tab_icon_size) / 2;
        favoriteIcon = findViewById(R.id.anim_favorite_icon_image_view);
        favoriteIconContainer = findViewById(R.id.anim_favorite_icon_image_view_container);
        favoriteCircle = (CircleView) findViewById(R.id.anim_favorite_icon_circle_view);
        favoriteDots = (DotsView) findViewById(R.id.anim_favorite_icon_dots_view);
        favoriteDots.setMaxDotSize(7.0F);
        ViewUtils.setStatusBarColor2(this, ResourceUtils.getColor(R.color.status_bar_color_overwrite));
        subAccentColor = ContextCompat.getColor(this, R.color.subaccent);
        String appSeeKey = CraftApplication.getInstance(this).getConfiguration().getSponsorId();
        if (!TextUtils.isEmpty(appSeeKey)) {
            ErrorLogger.log("AppSee Key set");
        }
        // -1 is the ARGB int 0xFFFFFFFF, an opaque white window background.
        getWindow().setBackgroundDrawable(new ColorDrawable(-1));
        toolbarSize = ResourceUtils.getDimensionPixelOffset(R.dimen.toolbar_size);
        // Adds 4 dp to the navigation bar size. At density 3 that is 12 px, so a 144 px bar gives
        // bottomBarSize 156.
        bottomBarSize = ResourceUtils.getDimensionPixelSize(R.dimen.bottom_bar_navigation_size) + ScreenUtils.dpToPx(this, 4);
        transitionProfilePicture = LocalizedStrings.getString(R.string.transition_profile_picture, new Object[0]);
        transitionProfileBackground = LocalizedStrings.getString(R.string.transition_profile_background, new Object[0]);
        userSession = SessionManager.getInstance();
        setupViews();
        // The auth receiver is registered once per instance; the flag stops a second registration.
        if (!authReceiverRegistered) {
            CraftAuthIntentReceiver.register(this);
            authReceiverRegistered = true;
        }
        // Signed-out users see the signup onboarding only once, and only when the flavor's
        // analytics default allows it; the seen flag is stored before launching.
        if (!SessionManager.getInstance().isLoggedIn()) {
            boolean showSignup = this.analyticsDefault;
            if (showSignup && !SessionManager.getInstance().hasSeenOnboarding()) {
                SessionManager.getInstance().setSeenOnboarding(showSignup);
                OnboardingSignupActivity.launch(this, showSignup);
            }
        }
        // App shortcuts exist on Android 7.1 and later only.
        if (AndroidVersions.isAndroid7_1OrLater()) {
            setupShortcuts();
        }
        if (AppFlags.isTesting) {
            // The static instance is set only when AppFlags.isTesting is on; otherwise it stays
            // null.
            instance = this;
        }
        // The intent is handled last, after views and tabs exist. false marks it as a launch
        // intent rather than one delivered through onNewIntent.
        AppStartup.initialize(this);
        updateForumBadge();
        handleIntent(getIntent(), Boolean.valueOf(false));
    }

    /**
     * Shows an item in the inline fragment without the fade used by openItemWithTransition. A grid
     * card's current image becomes the cover while the item loads, and a null holder clears the
     * cover.
     */
    public void openItemInline(JSONObject item, int position, RecyclerView.ViewHolder holder) {
        if (craftItemFragment != null) {
            if (useMarshmallowFeatures) {
                // Stops the pending feed refresh from an earlier close, so it does not run under
                // the reopened item.
                delayHandler.removeCallbacks(refreshTabRunnable);
            }
            if (holder != null) {
                HomeAdapter.GridCardHolder gridCardHolder = (HomeAdapter.GridCardHolder) holder;
                craftItemFragment.coverDrawable = gridCardHolder.getImageView().getDrawable();
            } else {
                craftItemFragment.coverDrawable = null;
            }
            craftItemVisible = true;
            // The visibility of fragmentContainer and its negation decide two of the flags, so a
            // container that is already shown is refreshed in place.
            craftItemFragment.setItemAndRefresh(item, true, fragmentContainer.getVisibility() == View.VISIBLE, true,
                    fragmentContainer.getVisibility() != View.VISIBLE);
        }
    }

    /**
     * A user counts as ready after seeing onboarding or after logging in; either alone is enough.
     */
    public boolean isUserReady() {
        return SessionManager.getInstance().hasSeenOnboarding() || SessionManager.getInstance().isLoggedIn();
    }

    /**
     * The feed is a card grid on phones; tablets use the staggered layout (see HomeAdapter).
     */
    public boolean isGridLayout() {
        return !DeviceUtils.isTablet(this);
    }

    /**
     * Shows an item in fragmentContainer. When the container is hidden it fades in over 200 ms;
     * when it is already shown the item is swapped in place without a fade.
     */
    public void openItemWithTransition(JSONObject item, int position, RecyclerView.ViewHolder holder) {
        if (craftItemFragment != null) {
            // Tells the home feed first, so it reacts before the item covers it.
            pagerAdapter.getHomeFeed().onSearchFocusGained();
            // isAnimating stays true for the whole fade and is cleared in onAnimationEnd, after
            // onViewsReady.
            if (fragmentContainer.getVisibility() != View.VISIBLE) {
                craftItemFragment.isAnimating = true;
                craftItemFragment.initializeViews();
                craftItemVisible = true;
                HomeAdapter.GridCardHolder gridCardHolder = (HomeAdapter.GridCardHolder) holder;
                // A null holder keeps the previous selectedCardHolder, so the close animation can
                // still shrink the last card.
                if (gridCardHolder != null) {
                    selectedCardHolder = gridCardHolder;
                }
                if (currentAnimator != null && currentAnimator.isRunning()) {
                    currentAnimator.cancel();
                }
                // The container becomes visible at the fade's start, not before, so it never shows
                // at full alpha for a frame.
                currentAnimator = ObjectAnimator.ofFloat(fragmentContainer, "alpha", new float[]{0.0F, 1.0F});
                currentAnimator.setDuration(200L);
                currentAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        HomeActivity.this.craftItemFragment.onViewsReady();
                        HomeActivity.this.craftItemFragment.isAnimating = false;
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        HomeActivity.this.fragmentContainer.setVisibility(View.VISIBLE);
                    }
                });
                currentAnimator.start();
            } else {
                craftItemFragment.isAnimating = false;
                craftItemVisible = true;
                craftItemFragment.setItemAndRefresh(item, true, true, false, true);
            }
            // Keeps the screen on while the item is shown; the close path in onBackPressed turns
            // it off again.
            craftItemFragment.setKeepScreenOn(true);
        }
    }

    /**
     * Binds every view of the layout and wires search, autocomplete, voice input, login changes
     * and broadcasts. It must run after rootView is set, because the collection picker and the
     * tablet styling use it.
     */
    private void setupViews() {
        useMarshmallowFeatures = AndroidVersions.canUseMarshmallowFeatures(getApplicationContext());
        fragmentContainer = findViewById(R.id.fragment_container);
        photoReportContainer = (ViewGroup) findViewById(R.id.photo_report_view_container);
        ViewCompat.setTranslationZ(photoReportContainer, 20.0F);
        photoReportScrollView = (ScrollView) findViewById(R.id.photo_report_view_inner_container);
        photoReportBackButton = findViewById(R.id.photo_report_back_button);
        // The photo report back button shares runPendingBackAction with the system back key.
        photoReportBackButton.setOnClickListener(view -> onPhotoReportBackClicked(view));
        try {
            new JSONObject().put("languageTag", LocaleInfo.getDefault().getLanguageTag());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        tabsContainer = findViewById(R.id.tabs_container);
        setCollectionPicker(new CollectionPicker(this, rootView, this));
        Intent intent = getIntent();
        // After signup, the spoken languages dialog appears once; confirming a changed selection
        // reloads the home feed.
        if (intent != null && intent.getBooleanExtra("com.garralix.android.activities.HomeActivity.FROM_SIGNUP", false)) {
            LanguageDialogs.showSpokenLanguagesDialog(this, false, new LanguageDialogs.SelectionListener() {
                @Override
                public void onSelectionConfirmed(Set<LocaleInfo> selected, boolean changed) {
                    if (HomeActivity.this.pagerAdapter != null && changed) {
                        HomeActivity.this.pagerAdapter.refreshHome();
                    }
                }
            });
        }
        contentView = findViewById(R.id.container);
        loadingOverlay = new LoadingOverlay(this);
        // Premium builds use the light icon colors and a white tab bar.
        if (AppConstants.isPremium) {
            tabIconColor = ResourceUtils.getColor(R.color.home_tab_light_icon_color);
            tabIconColorSelected = ResourceUtils.getColor(R.color.home_tab_light_icon_color_selected);
        } else {
            tabIconColor = ResourceUtils.getColor(R.color.home_tab_icon_color);
            tabIconColorSelected = ResourceUtils.getColor(R.color.home_tab_icon_color_selected);
        }
        tabIconSize = getResources().getDimensionPixelSize(R.dimen.bottom_tab_icon_size);
        tabTextSize = getResources().getDimensionPixelSize(R.dimen.bottom_tab_text_size);
        tabTextSelectedSize = getResources().getDimensionPixelSize(R.dimen.bottom_tab_text_selected_size);
        // Ratio of selected to normal label size, for example 14 / 12 ≈ 1.167.
        tabTextScale = (float) tabTextSelectedSize / tabTextSize;
        tabIconPadding = ScreenUtils.dpToPx(this, 12);
        pagerAdapter = new TabPagerAdapter2(getSupportFragmentManager());
        viewPager = (CustomViewPager) findViewById(R.id.container);
        // A limit of 4 keeps up to four pages on each side alive, so all five tab pages stay
        // created while the user switches.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (CustomTabLayout) findViewById(R.id.tabs);
        if (AppConstants.isPremium) {
            tabLayout.setBackgroundResource(R.color.white);
        } else {
            tabLayout.setBackgroundResource(R.color.home_tab_background);
        }
        divider = findViewById(R.id.divider);
        dividerRight = findViewById(R.id.divider_right);
        dividerFull = findViewById(R.id.divider_full);
        // With a center FAB, each divider spans half the width left beside the button, plus 2 dp.
        // For a 1080 px screen, a 168 px button and 24 px insets, it is (1080 − 168 − 48) / 2 =
        // 432 plus 2 dp.
        if (AndroidVersions.useCenterFab && !AppConstants.isEditingEnabled) {
            int screenWidth = ScreenUtils.getScreenWidth((Context) this);
            int sideInset = ResourceUtils.getDimensionPixelSize(R.dimen.bottom_bar_app_button_radius_spacing);
            dividerWidth = (screenWidth - ResourceUtils.getDimensionPixelSize(R.dimen.bottom_bar_app_button_size) - sideInset * 2) / 2
                    + ScreenUtils.dpToPx(this, 2);
            divider.getLayoutParams().width = dividerWidth;
            dividerRight.getLayoutParams().width = dividerWidth;
        } else {
            dividerFull.setVisibility(View.VISIBLE);
            dividerFull.setAlpha(1.0F);
            dividerRight.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        setupTabs();
        // The task subscribes to a condition. onConditionFalse resets the avatar and both unread
        // counts to 0, and leaves tab 3 for the feed tab. onConditionTrue runs refreshAfterLogin.
        registerSubscriber(new ConditionalTask() {
            @Override
            public void onConditionFalse() {
                HomeActivity.this.refreshProfileAvatar();
                HomeActivity.this.setUnreadNotificationCount(0);
                HomeActivity.this.setUnreadMessageCount(0);
                int position = HomeActivity.this.tabLayout.getSelectedTabPosition();
                // The tab at index 3 is deselected only after the feed tab has been selected, so
                // its selected look does not stay behind.
                if (position == 3) {
                    HomeActivity.this.tabLayout.getTabAt(0).select();
                    ((TabSelectable) HomeActivity.this.tabLayout.getTabAt(position).getCustomView()).setTabSelected(false);
                }
            }

            @Override
            public void onConditionTrue() {
                HomeActivity.this.refreshAfterLogin();
            }
        });
        searchBarView = findViewById(R.id.search_bar_view);
        searchBarView.findViewById(R.id.top_searches_scroll_view).setVisibility(View.GONE);
        searchBarView.findViewById(R.id.bottom_divider_view).setVisibility(View.GONE);
        searchContainer = (RelativeLayout) findViewById(R.id.search_container);
        searchEditText = (SearchEditTextBody) findViewById(R.id.search_bar_edit_text);
        backIcon = (IconTextView) findViewById(R.id.icon_back);
        findViewById(R.id.icon_search).setVisibility(View.GONE);
        // Dismissing the keyboard while the search box is open also closes the search.
        searchEditText.setOnSearchEditTextBodyKeyboardDismissedListener(new SearchEditTextBody.KeyboardDismissedListener() {
            @Override
            public void onKeyboardDismissed() {
                if (HomeActivity.this.searchOpen) {
                    HomeActivity.this.closeSearch();
                }
            }
        });
        // On Marshmallow and later the search-to-back animated icon replaces the plain back icon,
        // and tapping it closes the search.
        if (marshmallowOrLater) {
            searchAnimationImage = (AppCompatImageView) searchBarView.findViewById(R.id.image_view_animation);
            searchAnimationContainer = searchBarView.findViewById(R.id.image_view_animation_container);
            searchAnimationContainer.setVisibility(View.VISIBLE);
            searchAnimationContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomeActivity.this.closeSearch();
                }
            });
            backIcon.setVisibility(View.GONE);
            searchAnimationImage.setVisibility(View.VISIBLE);
            searchToBackIcon = (AnimatedVectorDrawable) ContextCompat.getDrawable(this, R.drawable.ic_search_to_back_animated);
        } else {
            backIcon.setVisibility(View.VISIBLE);
        }
        autoCompleteList = (RecyclerView) findViewById(R.id.recycler_view_auto_complete);
        autoCompleteAdapter = new AutoCompleteAdapter(autoCompleteList);
        autoCompleteAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder holder) {
                // The find-friends suggestion opens the friend search with its query when the
                // query is not empty. Every other suggestion runs a search.
                if ("_find_friends".equals(item.optString("type"))) {
                    String query = item.optString("query");
                    if (!TextUtils.isEmpty(query)) {
                        FindFriendsActivity.start(HomeActivity.this.getSelf(), query);
                    }
                } else {
                    HomeActivity.this.searchFor(item.optString("query"));
                    // When the box is empty, the list is redrawn so it keeps showing the default
                    // suggestions.
                    if (TextUtils.isEmpty(HomeActivity.this.searchEditText.getText())) {
                        HomeActivity.this.autoCompleteAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        searchEditText.addTextChangedListener(searchTextWatcher);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's search action runs a query only when the box has text. It returns
                // false otherwise so the editor handles the key as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && !TextUtils.isEmpty(HomeActivity.this.searchEditText.getText())) {
                    String query = HomeActivity.this.searchEditText.getText().toString();
                    HomeActivity.this.searchFor(query);
                    return true;
                }
                return false;
            }
        });
        // The mic icon is shown only when the device offers speech recognition, but its click
        // listener is attached in both cases.
        voiceSearchAvailable = DeviceUtils.hasSpeechRecognizer(this);
        micIcon = findViewById(R.id.search_bar_mic_icon);
        if (voiceSearchAvailable) {
            micIcon.setVisibility(View.VISIBLE);
        } else {
            micIcon.setVisibility(View.GONE);
        }
        micIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeActivity.this.startVoiceSearch();
            }
        });
        clearIcon = findViewById(R.id.search_bar_clear_icon);
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeActivity.this.searchEditText.setText("");
            }
        });
        // Swaps the trailing icon as the text changes: clear when there is text, mic when the box
        // is empty and voice search exists.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(HomeActivity.this.searchEditText.getText())) {
                    ViewAnimations.fadeOut(HomeActivity.this.clearIcon);
                    if (HomeActivity.this.voiceSearchAvailable) {
                        ViewAnimations.fadeInAlpha(HomeActivity.this.micIcon, 200, 1.0F, HomeActivity.this.micIcon.getAlpha(), null);
                    }
                } else {
                    ViewAnimations.fadeInAlpha(HomeActivity.this.clearIcon, 200, 1.0F, HomeActivity.this.clearIcon.getAlpha(), null);
                    if (HomeActivity.this.voiceSearchAvailable) {
                        ViewAnimations.fadeOut(HomeActivity.this.micIcon);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeActivity.this.closeSearch();
            }
        });
        // Viewer data stored before this screen opened is opened once, then cleared so a later
        // creation does not open it again.
        if (CraftDataStore.getCurrentViewerData() != null) {
            IntentLauncher.openVerticalObject(this, CraftDataStore.getCurrentViewerData());
            CraftDataStore.setCurrentViewerData((JSONObject) null);
        }
        // These are the actions actionReceiver handles. onDestroy unregisters it with the same
        // helper.
        BroadcastManagerHelper.registerReceiver(this, actionReceiver,
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_UNREAD_FORUM_THREADS_UPDATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UNREAD_NOTIFICATIONS_UPDATE_COUNT",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UPDATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_NOTIFICATION_RECEIVED",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_LANGUAGE_LIST_UPDATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_SHOULD_SHOW_DRAFT_TOOLTIP",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FOLLOWINGS_UPDATE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COLLECTIONS_UPDATE");
        // On tablets the inner container style is applied now and again in onConfigurationChanged.
        if (DeviceUtils.isTablet(this)) {
            ViewUtils.applyContainerStyle(this, rootView, false,
                    LocalizedStrings.getString(R.string.tag_inner_container, new Object[0]));
        }
    }

    private void onPhotoReportBackClicked(View view) {
        runPendingBackAction();
    }

    /**
     * Refreshes the avatar, fetches fresh unread counts, and animates in the page at index 3 when
     * it is the selected tab. If the activity is not resumed, that last step waits in
     * pendingTabRefresh for onResume.
     */
    private void refreshAfterLogin() {
        refreshProfileTab(SessionManager.getInstance().getUser());
        refreshUserCounts();
        int position = tabLayout.getSelectedTabPosition();
        if (position == 3) {
            if (resumed) {
                ((FabFragment) pagerAdapter.getItem(position)).animateIn();
            } else {
                pendingTabRefresh = true;
            }
        }
    }

    /**
     * Searches from the home source.
     */
    public void searchFor(String query) {
        searchFor(query, "home");
    }

    /**
     * An empty query is ignored. With the search box open, results open only after the close
     * animation ends, so the two animations never overlap.
     */
    public void searchFor(final String query, final String source) {
        if (!TextUtils.isEmpty(query)) {
            if (searchOpen) {
                closeSearch(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        SearchResultsFragment.openSearch(HomeActivity.this.pagerAdapter.getFeedPage(), query, source);
                    }
                });
            } else {
                SearchResultsFragment.openSearch(pagerAdapter.getFeedPage(), query, source);
            }
        }
    }

    public void focusSearchInput() {
        searchEditText.requestFocus();
        InputMethodUtils.showKeyboard(getSelf(), searchEditText);
    }

    public void openSearch() {
        openSearch((Animator.AnimatorListener) null);
    }

    public void openSearch(Animator.AnimatorListener listener) {
        openSearch(listener, false);
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    /**
     * searchOpen turns true only when the show animation ends. Focusing the input, showing the
     * keyboard, the caller's listener and the icon animation all wait until then.
     */
    public void openSearch(final Animator.AnimatorListener listener, boolean clearSearch) {
        if (clearSearch) {
            searchEditText.setText("");
        }
        final Drawable icon;
        if (marshmallowOrLater) {
            // A fresh animated drawable is fetched each time the search opens, so the
            // search-to-back animation starts from its first frame.
            icon = ContextCompat.getDrawable(this, R.drawable.ic_search_to_back_animated);
            searchAnimationImage.setImageDrawable(icon);
        } else {
            icon = null;
        }
        // The suggestions list is scrolled back to its top before it is shown.
        autoCompleteList.scrollTo(0, 0);
        ViewAnimations.show(autoCompleteList);
        ViewAnimations.show(searchContainer, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                HomeActivity.this.searchOpen = true;
                HomeActivity.this.focusSearchInput();
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
                if (HomeActivity.this.marshmallowOrLater) {
                    if (icon != null) {
                        ((AnimatedVectorDrawable) icon).start();
                    }
                }
            }
        });
    }

    public void closeSearch() {
        closeSearch((Animator.AnimatorListener) null);
    }

    /**
     * The typed text always goes back to the home fragment, and the keyboard always hides. The
     * hide animation runs only if the search is open and not already closing.
     */
    public void closeSearch(final Animator.AnimatorListener listener) {
        HomeFragment homeFragment = pagerAdapter.getHomeFeed();
        Drawable drawable = null;
        if (homeFragment != null) {
            homeFragment.setSearchText(searchEditText.getText().toString());
            // The back-to-search icon animation is used only on Marshmallow and later, and only
            // when the home fragment can show search.
            if (marshmallowOrLater && homeFragment.canShowSearch()) {
                drawable = homeFragment.getBackToSearchIcon();
            }
        }
        InputMethodUtils.hideKeyboard(searchEditText);
        if (searchOpen && !searchClosing) {
            // Set before the animation and cleared as the last step of onAnimationEnd, so back
            // presses during the close are absorbed.
            searchClosing = true;
            final Drawable icon = drawable;
            ViewAnimations.hide(autoCompleteList);
            ViewAnimations.hide(searchContainer, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    HomeActivity.this.searchOpen = false;
                    if (HomeActivity.this.marshmallowOrLater) {
                        if (icon != null) {
                            ((AnimatedVectorDrawable) icon).start();
                        }
                    }
                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                    HomeActivity.this.searchClosing = false;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs inside a try so that a failure here is logged and super.onDestroy still
        // runs.
        try {
            if (searchOverlay != null) {
                searchOverlay.cancelPendingCallbacks();
            }
            // Viewer data is cleared so a later instance does not open it.
            CraftDataStore.setCurrentViewerData((JSONObject) null);
            BroadcastManagerHelper.unregisterReceiver(this, actionReceiver);
            if (transitionAnimator != null && transitionAnimator.isRunning()) {
                transitionAnimator.cancel();
            }
            if (favoriteAnimator != null && favoriteAnimator.isRunning()) {
                favoriteAnimator.cancel();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        super.onDestroy();
    }

    private void applyFabVisible(boolean visible) {
        setFabVisibleAnimated(visible);
    }

    /**
     * Posts the change to the tab bar's message queue, so it runs after the current frame or
     * layout pass.
     */
    public void postFabVisible(boolean visible) {
        tabLayout.post(() -> applyFabVisible(visible));
    }

    public void setFabVisibleAnimated(boolean visible) {
        setFabVisible(visible, true);
    }

    /**
     * Shows the center FAB with the two dividers, or shrinks it into the plus tab with one
     * full-width divider. Without a center FAB layout, nothing happens once tabsReady is true.
     */
    public void setFabVisible(final boolean visible, boolean animated) {
        if (!tabsReady) {
            // Tabs are not laid out yet; apply once the intro animation finishes.
            pendingFeedAction = () -> setFabVisibleInternal(visible, animated);
            return;
        }
        // Cancelling the previous set stops its end listener from undoing the new state. A failure
        // there is logged and the new state still applies.
        if (AndroidVersions.useCenterFab) {
            try {
                if (fabAnimator != null) {
                    fabAnimator.cancel();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            float scale;
            if (visible) {
                scale = 1.0F;
            } else {
                // A hidden FAB shrinks to plus-icon size: 24 / 56 ≈ 0.43 of its full scale.
                scale = (float) plusIconSize / appButtonSize;
            }
            int translationY;
            if (visible) {
                translationY = 0;
            } else {
                // A hidden FAB also drops by half the bar height, for example 72 px for a 144 px
                // bar.
                translationY = bottomBarHeight / 2;
            }
            float plusAlpha = visible ? 0.0F : 1.0F;
            if (animated) {
                // Views that must appear are made visible before animating, and views that must
                // disappear are hidden in the end listener. Each crossfade therefore runs on views
                // that are shown.
                List<Animator> animations = new ArrayList<>();
                animations.add(tabLayout.createRevealAnimator(visible));
                if (visible) {
                    createFab.setVisibility(View.VISIBLE);
                    if (!AppConstants.isEditingEnabled) {
                        divider.setVisibility(View.VISIBLE);
                        dividerRight.setVisibility(View.VISIBLE);
                        animations.add(ObjectAnimator.ofFloat(divider, View.ALPHA, divider.getAlpha(), 1.0F));
                        animations.add(ObjectAnimator.ofFloat(dividerRight, View.ALPHA, dividerRight.getAlpha(), 1.0F));
                        animations.add(ObjectAnimator.ofFloat(dividerFull, View.ALPHA, dividerFull.getAlpha(), 0.0F));
                    }
                } else {
                    plusTab.setVisibility(View.VISIBLE);
                    if (!AppConstants.isEditingEnabled) {
                        dividerFull.setVisibility(View.VISIBLE);
                        animations.add(ObjectAnimator.ofFloat(divider, View.ALPHA, divider.getAlpha(), 0.0F));
                        animations.add(ObjectAnimator.ofFloat(dividerRight, View.ALPHA, dividerRight.getAlpha(), 0.0F));
                        animations.add(ObjectAnimator.ofFloat(dividerFull, View.ALPHA, dividerFull.getAlpha(), 1.0F));
                    }
                }
                animations.add(ObjectAnimator.ofFloat(createFab, View.TRANSLATION_Y, createFab.getTranslationY(), translationY));
                animations.add(ObjectAnimator.ofFloat(createFab, View.SCALE_X, createFab.getScaleX(), scale));
                animations.add(ObjectAnimator.ofFloat(createFab, View.SCALE_Y, createFab.getScaleY(), scale));
                animations.add(ObjectAnimator.ofFloat(createFab, View.ALPHA, createFab.getAlpha(), visible ? 1.0F : 0.0F));
                animations.add(ObjectAnimator.ofFloat(plusTab, View.ALPHA, plusTab.getAlpha(), plusAlpha));
                fabAnimator = new AnimatorSet();
                fabAnimator.setDuration(300L);
                // Showing waits 200 ms. Hiding waits 1200 ms, so the plus tab replaces the FAB
                // well after the triggering navigation.
                if (visible) {
                    fabAnimator.setStartDelay(200L);
                } else {
                    fabAnimator.setStartDelay(1200L);
                }
                fabAnimator.playTogether(animations);
                fabAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (visible) {
                            HomeActivity.this.plusTab.setVisibility(View.GONE);
                            if (!AppConstants.isEditingEnabled) {
                                HomeActivity.this.dividerFull.setVisibility(View.VISIBLE);
                            }
                        } else {
                            HomeActivity.this.createFab.setVisibility(View.GONE);
                            if (!AppConstants.isEditingEnabled) {
                                HomeActivity.this.divider.setVisibility(View.GONE);
                                HomeActivity.this.dividerRight.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                fabAnimator.start();
            } else {
                tabLayout.setCircleVisibility(visible ? View.VISIBLE : View.GONE);
                createFab.setTranslationY(translationY);
                createFab.setScaleX(scale);
                createFab.setScaleY(scale);
                if (visible) {
                    plusTab.setVisibility(View.GONE);
                    plusTab.setAlpha(0.0F);
                    createFab.setVisibility(View.VISIBLE);
                    createFab.setAlpha(1.0F);
                    if (!AppConstants.isEditingEnabled) {
                        dividerFull.setVisibility(View.GONE);
                        dividerFull.setAlpha(0.0F);
                        divider.setVisibility(View.VISIBLE);
                        divider.setAlpha(1.0F);
                        dividerRight.setVisibility(View.VISIBLE);
                        dividerRight.setAlpha(1.0F);
                    }
                } else {
                    plusTab.setVisibility(View.VISIBLE);
                    plusTab.setAlpha(1.0F);
                    createFab.setVisibility(View.GONE);
                    createFab.setAlpha(0.0F);
                    if (!AppConstants.isEditingEnabled) {
                        dividerFull.setVisibility(View.VISIBLE);
                        dividerFull.setAlpha(1.0F);
                        divider.setVisibility(View.GONE);
                        divider.setAlpha(0.0F);
                        dividerRight.setVisibility(View.GONE);
                        dividerRight.setAlpha(0.0F);
                    }
                }
            }
        }
    }

    private void setFabVisibleInternal(boolean visible, boolean animated) {
        setFabVisible(visible, animated);
    }

    /**
     * Builds the five bottom tabs and their selection logic. tabsContainer stays hidden until
     * animateInTabs, and tab widths are applied after the first layout.
     */
    private void setupTabs() {
        bottomBarHeight = ResourceUtils.getDimensionPixelSize(R.dimen.bottom_bar_navigation_size);
        appButtonSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.bottom_bar_app_button_radius_spacing);
        appButtonSize = ResourceUtils.getDimensionPixelSize(R.dimen.bottom_bar_app_button_size);
        createFab = findViewById(R.id.fab_create);
        if (AndroidVersions.marshmallowOrLater) {
            if (AppConstants.isEditingEnabled) {
                createFab.setForeground(ContextCompat.getDrawable(this, R.drawable.touch_feedback_fab_button_link));
            } else {
                createFab.setForeground(ContextCompat.getDrawable(this, R.drawable.touch_feedback_image_view_borderless));
            }
        }
        ViewCompat.setElevation(createFab, (float) ScreenUtils.dpToPx(this, 4));
        ViewCompat.setTranslationZ(createFab, 9.0F);
        // With a center FAB, the button scales around its center and starts hidden. Otherwise it
        // is removed from its parent and never shown.
        if (AndroidVersions.useCenterFab) {
            createFab.setPivotX(appButtonSize / 2);
            createFab.setPivotY(appButtonSize / 2);
            createFab.setOnClickListener(view -> onCreateFabClicked(view));
            createFab.setVisibility(View.GONE);
            createFab.setAlpha(0.0F);
        } else {
            createFab.setVisibility(View.GONE);
            ViewParent parent = createFab.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(createFab);
            }
        }
        // The home tab starts in its selected look to match the tab added as selected below.
        HomeTabView homeTab = new HomeTabView(this, R.drawable.ic_nav_bar_home, R.string.tab_feed);
        homeTab.setTabSelected(true);
        homeTab.setTag("homeFeedTabView");
        plusTab = new HomeTabView(this, R.drawable.ic_nav_bar_plus_circle, R.string.new_project,
                Integer.valueOf(ResourceUtils.getColor(R.color.home_tab_icon_color_add)));
        plusIconSize = ResourceUtils.getDimensionPixelSize(R.dimen.home_bottom_tab_icon_size_plus_icon);
        plusTab.setIconSize(plusIconSize);
        if (AndroidVersions.useCenterFab) {
            plusTab.setVisibility(View.GONE);
            plusTab.setAlpha(0.0F);
        }
        HomeTabView discoverTab = new HomeTabView(this, R.drawable.ic_nav_bar_search, R.string.explore_header);
        profileTab = new ProfileTabView(this);
        profileTab.setTag("homeProfileTabView");
        // forumsTab exists only when the flavor is trackable or visible, which covers both places
        // below that add it and updateForumBadge's trackable check.
        if (trackable || flavorVisible) {
            forumsTab = new HomeTabView(this, R.drawable.ic_community_bottom_bar, R.string.tab_forums);
        }
        favoritesTab = new HomeTabView(this, R.drawable.ic_favorite_off_white, R.string.tab_favorites);
        favoritesTab.setBadgeVisibility(View.GONE);
        // Tab order is home, then forums or discover, then plus, then forums or favorites, then
        // profile. A trackable flavor that is not visible puts forums second and favorites fourth;
        // a visible flavor puts discover second and forums fourth.
        tabLayout.addTab(tabLayout.newTab().setCustomView(homeTab), true);
        if (trackable && !flavorVisible) {
            tabLayout.addTab(tabLayout.newTab().setCustomView(forumsTab));
        } else {
            tabLayout.addTab(tabLayout.newTab().setCustomView(discoverTab));
        }
        tabLayout.addTab(tabLayout.newTab().setCustomView(plusTab));
        if (flavorVisible) {
            tabLayout.addTab(tabLayout.newTab().setCustomView(forumsTab));
        } else {
            tabLayout.addTab(tabLayout.newTab().setCustomView(favoritesTab));
        }
        tabLayout.addTab(tabLayout.newTab().setCustomView(profileTab));
        // Page 0 is the first fabFragment, so app bar and scroll callbacks can hide and show its
        // FAB before any tab change.
        fabFragment = (FabFragment) pagerAdapter.getItem(0);
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            long lastTapTime;
            private TabLayout.Tab previousTab = null;
            int lastSelectedIndex = 0;
            private TabLayout.Tab selectedTab = null;
            // Two reselects of the same tab within this many milliseconds count as a double tap.
            long doubleTapWindowMs = 600L;

            // Reselecting index 2, which setupTabs fills with the plus tab, goes back through
            // onTabSelected. The other tabs restore their selected look, open the editor, or
            // select behind a login check, and then load or reload their page.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                boolean doubleTap = false;
                if (position != 2) {
                    if (position != TabPagerAdapter2.profileTab && position != TabPagerAdapter2.createTab
                            && position != TabPagerAdapter2.favoritesTab) {
                        ((TabSelectable) tab.getCustomView()).setTabSelected(true);
                    } else if (position == TabPagerAdapter2.createTab) {
                        HomeActivity.this.openBottomBarTarget();
                    } else {
                        HomeActivity.this.runWhenLoggedIn(new Runnable() {
                            @Override
                            public void run() {
                                HomeActivity.this.viewPager.setCurrentItem(position, true);
                                ((TabSelectable) tab.getCustomView()).setTabSelected(true);
                            }
                        });
                    }
                    // After onTabSelected resets lastTapTime to -1, the first reselect stores the
                    // time. The second reselect compares against it, counts as a double tap within
                    // 600 ms, and resets it to -1.
                    if (this.lastTapTime == -1L) {
                        this.lastTapTime = System.currentTimeMillis();
                    } else {
                        if (System.currentTimeMillis() - this.lastTapTime <= doubleTapWindowMs) {
                            doubleTap = true;
                        }
                        this.lastTapTime = -1L;
                    }
                } else {
                    onTabSelected(tab);
                }
                // A double tap on the favorites or profile tab forces a full reload; any other
                // reselect only loads the tab.
                if (doubleTap && (position == TabPagerAdapter2.favoritesTab || position == TabPagerAdapter2.profileTab)) {
                    HomeActivity.this.pagerAdapter.reloadTab(position);
                } else {
                    HomeActivity.this.pagerAdapter.loadTab(position);
                }
            }

            // Remembers the tab being left so its selected look can be cleared later. Only tabs up
            // to explore, or profile and favorites while logged in, are remembered, because the
            // others never took the selected look.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getPosition() <= TabPagerAdapter2.exploreTab || SessionManager.getInstance().isLoggedIn()
                        && (tab.getPosition() == TabPagerAdapter2.profileTab || tab.getPosition() == TabPagerAdapter2.favoritesTab)) {
                    TabLayout.Tab previous = previousTab;
                    if (previous != null) {
                        ((TabSelectable) previous.getCustomView()).setTabSelected(false);
                    }
                    previousTab = tab;
                }
            }

            // Routes a newly chosen tab: it swaps the hinted FAB fragment, moves the pager or
            // opens the editor, clears the previous tab's look, logs the screen, and decides
            // whether the center FAB shows.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedTab = tab;
                this.lastTapTime = -1L;
                // Clearing targetBounds makes the next favorite flight re-measure the avatar after
                // the tab widths change.
                HomeActivity.this.targetBounds = null;
                int position = tab.getPosition();
                // Selecting the tab already recorded as selected does nothing.
                if (this.lastSelectedIndex == position) {
                    return;
                }
                // The create tab is never recorded, because choosing it opens the editor without
                // changing the page.
                if (position != TabPagerAdapter2.createTab) {
                    this.lastSelectedIndex = position;
                }
                // With hints on, the outgoing page's fragment animates out when the new tab can be
                // shown right away. Otherwise fabFragment is cleared, which skips the animate-in,
                // the deselect and the screen tracking further down.
                if (AppConstants.isShowingHints && (position <= TabPagerAdapter2.exploreTab
                        || (position == TabPagerAdapter2.profileTab || position == TabPagerAdapter2.favoritesTab)
                        && SessionManager.getInstance().isLoggedIn())) {
                    if (HomeActivity.this.fabFragment == null) {
                        HomeActivity.this.fabFragment = (FabFragment) HomeActivity.this.pagerAdapter
                                .getItem(HomeActivity.this.viewPager.getCurrentItem());
                    }
                    if (HomeActivity.this.fabFragment != null) {
                        HomeActivity.this.fabFragment.animateOut();
                    }
                } else {
                    HomeActivity.this.fabFragment = null;
                }
                // Profile and favorites go through runWhenLoggedIn, so a signed-out user is asked
                // to log in before the page changes.
                if (position != TabPagerAdapter2.profileTab && position != TabPagerAdapter2.createTab
                        && position != TabPagerAdapter2.favoritesTab) {
                    ((TabSelectable) tab.getCustomView()).setTabSelected(true);
                    HomeActivity.this.viewPager.setCurrentItem(position, true);
                } else if (position == TabPagerAdapter2.createTab) {
                    HomeActivity.this.openBottomBarTarget();
                } else {
                    HomeActivity.this.runWhenLoggedIn(new Runnable() {
                        @Override
                        public void run() {
                            HomeActivity.this.viewPager.setCurrentItem(position, true);
                            ((TabSelectable) tab.getCustomView()).setTabSelected(true);
                        }
                    });
                }
                // The new page's fragment becomes fabFragment only when hints are on and the
                // earlier step kept a fragment.
                if (AppConstants.isShowingHints && HomeActivity.this.fabFragment != null) {
                    HomeActivity.this.fabFragment = (FabFragment) HomeActivity.this.pagerAdapter.getItem(position);
                    HomeActivity.this.fabFragment.animateIn();
                }
                if (previousTab != null && HomeActivity.this.fabFragment != null) {
                    ((TabSelectable) previousTab.getCustomView()).setTabSelected(false);
                    previousTab = null;
                }
                if (HomeActivity.this.fabFragment != null) {
                    HomeActivity.this.fabFragment.trackScreen();
                    boolean centerFab = AndroidVersions.useCenterFab;
                    // The center FAB shows only when the page is a NavigationFragment at back
                    // stack depth 0; deeper pages hide it.
                    if (centerFab && HomeActivity.this.fabFragment instanceof NavigationFragment) {
                        boolean visible = ((NavigationFragment) HomeActivity.this.fabFragment).getBackStackDepth() != 0
                                ? false : centerFab;
                        HomeActivity.this.postFabVisible(visible);
                    }
                }
            }
        });
        // Depends on the layout params' fixed heights, which are known before layout.
        tabsHeight = tabLayout.getLayoutParams().height + divider.getLayoutParams().height;
        tabsContainer.setVisibility(View.GONE);
        // Runs once after the first layout and then removes itself. Index 0 gets wideTabWidth and
        // every other tab narrowTabWidth, both computed when the first HomeTabView was built.
        tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    ViewUtils.removeGlobalLayoutListener(HomeActivity.this.tabLayout, this);
                    int tabCount = HomeActivity.this.tabLayout.getTabCount();
                    for (int i = 0; i < tabCount; i++) {
                        View tab = (View) HomeActivity.this.tabLayout.getTabAt(i).getCustomView().getParent();
                        if (i == 0) {
                            tab.getLayoutParams().width = HomeActivity.wideTabWidth;
                        } else {
                            tab.getLayoutParams().width = HomeActivity.narrowTabWidth;
                        }
                    }
                    HomeActivity.this.tabLayout.requestLayout();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    private void onCreateFabClicked(View view) {
        openBottomBarTarget();
    }

    /**
     * Pending overlay callbacks are cancelled before stopping, so none run while the screen is not
     * visible.
     */
    @Override
    protected void onStop() {
        SearchOverlayController overlay = this.searchOverlay;
        if (overlay != null) {
            overlay.cancelPendingCallbacks();
        }
        super.onStop();
        resumed = false;
    }

    @Override
    protected void onPause() {
        SearchOverlayController overlay = this.searchOverlay;
        if (overlay != null) {
            overlay.onPause();
        }
        super.onPause();
    }

    /**
     * Creates the follow fragment on first call, puts it into its container and registers this
     * activity as its listener. Later calls return the same container.
     */
    public FrameLayout getFollowContainer() {
        if (followFragment == null) {
            followFragment = OnboardingFollowFragment.focusCurrentView();
            followFragment.setFollowListener((OnboardingFollowFragment.FollowActionListener) this);
            getSupportFragmentManager().beginTransaction().replace(R.id.onboard_follow_fragment_container, followFragment).commit();
        }
        return followFragmentContainer;
    }

    /**
     * Goes through getFollowContainer when needed, so the returned fragment has always been
     * committed into its container.
     */
    public OnboardingFollowFragment getFollowFragment() {
        if (followFragment == null) {
            getFollowContainer();
        }
        return followFragment;
    }

    /**
     * Resumes the overlay, redeems a stored invite, and may show follow onboarding or a saved
     * tooltip. It then restores search focus or hides the keyboard, and runs the deferred tab
     * intro. Any failure is logged and resumed is left unchanged.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Under testing, all resume work is skipped, including setting resumed.
            if (AppFlags.isTesting) {
                return;
            }
            if (searchOverlay != null) {
                searchOverlay.onResume();
            }
            // An invite stored before login or before this screen opened is redeemed on every
            // resume once a user is logged in.
            handlePendingInvite();
            if (!AppFlags.isTesting && rootView != null) {
                boolean showOnboarding = this.analyticsDefault;
                // Onboarding needs the analytics default and a shareable flavor. It also needs
                // either the pending follow flag with a logged-in user, or the stored request to
                // show it; the request is cleared once it shows.
                if (showOnboarding && shareable && (AppFlags.pendingFollowOnboarding && SessionManager.getInstance().isLoggedIn()
                        || SessionManager.getInstance().shouldShowFollowOnboarding())) {
                    if (AndroidVersions.lollipopOrLater) {
                        if (pagerAdapter != null && pagerAdapter.getHomeFeed() != null) {
                            pendingSearchReset = showOnboarding;
                        } else {
                            pendingSearchReset = showOnboarding;
                        }
                    }
                    getFollowContainer().setVisibility(View.VISIBLE);
                    getFollowFragment().showContentWhenReady(false);
                    getFollowFragment().sendFollowAnalytics();
                    SessionManager.getInstance().setShowFollowOnboarding(false);
                    if (pagerAdapter != null) {
                        HomeFragment homeFragment = pagerAdapter.getHomeFeed();
                        if (homeFragment != null) {
                            homeFragment.animateSearchBar(showOnboarding, null);
                        }
                    }
                    AppFlags.pendingFollowOnboarding = false;
                }
            }
            // The draft tooltip wins over the photo report tooltip when both are pending. Each one
            // appears 500 ms after resume, and any earlier tooltip callbacks are cleared first.
            boolean draftPending = showDraftTooltip;
            if (draftPending && !draftTooltipShown) {
                draftTooltipShown = draftPending;
                showDraftTooltip = false;
                getTooltipHandler().removeCallbacksAndMessages(null);
                getTooltipHandler().postDelayed(() -> showDraftSavedTooltip(), 500L);
            } else if (photoReportPending && !photoReportTooltipShown) {
                photoReportPending = false;
                getTooltipHandler().removeCallbacksAndMessages(null);
                getTooltipHandler().postDelayed(() -> showPhotoReportSavedTooltip(), 500L);
            }
            // An open search gets its focus and keyboard back after 150 ms. Otherwise, 100 ms
            // later, the keyboard hides and focus goes to the root view.
            if (searchOpen) {
                if (searchEditText != null) {
                    searchEditText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            HomeActivity.this.focusSearchInput();
                        }
                    }, 150L);
                }
            } else if (rootView != null) {
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodUtils.hideKeyboard(HomeActivity.this.getSelf());
                        HomeActivity.this.rootView.requestFocus();
                    }
                }, 100L);
            }
            // Page 3 is cast to FabFragment for its intro, matching refreshAfterLogin, which set
            // the flag.
            if (pendingTabRefresh && pagerAdapter != null) {
                pendingTabRefresh = false;
                ((FabFragment) pagerAdapter.getItem(3)).animateIn();
            }
            // The invite-friends card flag is written 1 s later through a new main-thread Handler.
            if (userSession != null && userSession.shouldShowInviteFriendsHomeCard()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SessionManager.getInstance().setShowInviteFriendsHomeCard(true);
                    }
                }, 1000L);
            }
            // A transparent activity leaves resumed as it was.
            if (!isTransparent()) {
                resumed = true;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Shows the draft tooltip unless one is already marked as showing.
     */
    private void showDraftSavedTooltip() {
        if (!tooltipShowing) {
            showTooltip(R.string.your_draft_is_saved_here);
        }
    }

    private void showPhotoReportSavedTooltip() {
        if (!tooltipShowing) {
            showTooltip(R.string.your_photo_report_was_saved_here);
        }
    }

    private Handler getTooltipHandler() {
        if (tooltipHandler == null) {
            tooltipHandler = new Handler();
        }
        return tooltipHandler;
    }

    /**
     * Slides the tooltip in over 200 ms from one measured height above its place and hides it 5 s
     * later. The delayed hide runs on the shared tooltip handler, so onResume can cancel it.
     */
    private void showTooltip(int messageId) {
        View tooltip = buildBottomTooltip(messageId);
        tooltip.setAlpha(0.0F);
        tooltip.setTranslationY(-tooltip.getMeasuredHeight());
        tooltip.setVisibility(View.VISIBLE);
        tooltip.animate().setDuration(200L).setInterpolator(new AccelerateInterpolator(1.5F)).translationY(0.0F)
                .alpha(1.0F);
        getTooltipHandler().postDelayed(() -> hideTooltip(tooltip), 5000L);
    }

    /**
     * Slides the tooltip back up by its height while fading it out. The same finish code runs
     * whether the animation ends or is cancelled.
     */
    private void hideTooltip(final View tooltip) {
        tooltip.animate().setDuration(200L).setInterpolator(new AccelerateInterpolator(1.5F))
                .translationY(-tooltip.getMeasuredHeight()).alpha(0.0F).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                finishTooltip();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finishTooltip();
            }

            // Removes the listener first, so later animations on this view do not hide it again.
            // Then it marks no tooltip as showing.
            void finishTooltip() {
                tooltip.animate().setListener(null);
                tooltip.setVisibility(View.GONE);
                HomeActivity.this.tooltipShowing = false;
            }
        });
    }

    /**
     * Returning to the foreground closes an open search unless voice input is in progress. It also
     * resumes the pages of an inline item that is shown.
     */
    @Override
    protected void onAppForeground() {
        super.onAppForeground();
        SearchOverlayController overlay = this.searchOverlay;
        if (overlay != null) {
            overlay.onResume();
        }
        if (resumed && searchOpen && searchRestoreAllowed) {
            closeSearch();
        }
        if (!resumed) {
            resumed = true;
        }
        if (craftItemVisible) {
            CraftItemFragment fragment = this.craftItemFragment;
            if (fragment != null) {
                fragment.resumePages();
            }
        }
    }

    /**
     * A pull-down pauses every page of a visible inline item.
     */
    protected void onPullDown(int pullDownDelta) {
        if (craftItemVisible) {
            CraftItemFragment fragment = this.craftItemFragment;
            if (fragment != null) {
                fragment.pauseAllPages();
            }
        }
    }

    /**
     * Reloads the profile tab's avatar from the current session, the same work as
     * refreshProfileAvatar. Nothing happens before setupTabs has created the tab.
     */
    private void refreshProfileTab(JSONObject user) {
        ProfileTabView tab = this.profileTab;
        if (tab != null) {
            tab.refreshAvatar();
        }
    }

    private void refreshProfileAvatar() {
        ProfileTabView tab = this.profileTab;
        if (tab != null) {
            tab.refreshAvatar();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logout asks for confirmation through confirmLogout and consumes the menu event.
        if (item.getItemId() == R.id.action_logout) {
            confirmLogout();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes a launch or new intent. The order is: shared text, then the open-search extra or
     * shortcut, then the editor shortcut, the editor extra, refresh, messages, notifications, and
     * finally show-host and web links. The first match wins.
     */
    private void handleIntent(Intent intent, Boolean newIntent) {
        if (intent != null) {
            boolean openSearchShortcut = false;
            // The scheme string is read once and cached for later intents.
            if (branchScheme == null) {
                branchScheme = LocalizedStrings.getString(R.string.branch_scheme, new Object[0]);
            }
            // An intent with the app's own scheme is a shortcut. Its host picks search or editor,
            // and any other host is treated as neither.
            boolean openEditorShortcut = branchScheme.equals(intent.getScheme());
            if (openEditorShortcut && intent.getData() != null) {
                String host = intent.getData().getHost();
                if (AppConstants.ACTION_OPEN_SEARCH.equals(host)) {
                    openSearchShortcut = true;
                    openEditorShortcut = false;
                } else if (!AppConstants.ACTION_OPEN_EDITOR.equals(host)) {
                    openEditorShortcut = false;
                }
            } else {
                openEditorShortcut = false;
            }
            // Shared http or https text becomes an item link when LinkUtils recognises it; any
            // other link opens in the bottom popup. Shared text that is not a link is ignored.
            boolean share = "android.intent.action.SEND".equals(intent.getAction());
            if (share) {
                String sharedText = intent.getStringExtra("android.intent.extra.TEXT");
                boolean empty = TextUtils.isEmpty(sharedText);
                if (!empty && (sharedText.startsWith("http") || sharedText.startsWith("https"))) {
                    Uri uri = Uri.parse(sharedText);
                    if (LinkUtils.isCraftUri(uri)) {
                        // A shared link passes share as true, which makes handleDirectLink save
                        // the item. imageOnly is the empty flag, always false here.
                        handleDirectLink(uri, true, empty);
                    } else {
                        BottomPopupActivity.start(this, sharedText);
                    }
                }
            } else if (!intent.getBooleanExtra("com.garralix.android.activities.HomeActivity.OPEN_SEARCH", false)
                    && !openSearchShortcut) {
                // The editor shortcut opens the editor 300 ms later, after startup work has been
                // queued.
                if (openEditorShortcut) {
                    runDelayed(() -> openEditorFromShortcut(), 300L);
                } else if (intent.getBooleanExtra("com.garralix.android.activities.HomeActivity.OPEN_EDITOR", false)) {
                    // A bad "craftItem" JSON is only logged. An absent one opens the editor with a
                    // fixed source tag instead of an item.
                    try {
                        String craftItem = intent.getStringExtra("craftItem");
                        if (!TextUtils.isEmpty(craftItem)) {
                            JSONObject item = new JSONObject(craftItem);
                            item.put("fromEditorNotification", intent.getBooleanExtra("fromEditorNotification", false));
                            IntentLauncher.openCraftItem(this, item);
                        } else {
                            IntentLauncher.openEditorWithText(this, "dinnernotification");
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                } else {
                    // Refresh intents mark the home feed for refresh. Only an intent that arrives
                    // through onNewIntent hands the flag to the pager, since a new pager is
                    // created otherwise.
                    boolean refresh = intent.getBooleanExtra("com.garralix.android.activities.HomeActivity.OPEN_HOME_AND_REFRESH", false);
                    if (refresh) {
                        openHomeAndRefresh = true;
                        if (newIntent) {
                            TabPagerAdapter2 adapter = this.pagerAdapter;
                            if (adapter != null) {
                                adapter.setRefreshOnOpen(openHomeAndRefresh);
                            }
                        }
                        AnalyticsHelper.trackEvent("Daily Digest Open");
                        // The extra is cleared in place, so a later pass over the same Intent
                        // object does not repeat the refresh or the tracking.
                        intent.putExtra("com.garralix.android.activities.HomeActivity.OPEN_HOME_AND_REFRESH", false);
                        AnalyticsHelper.trackStats(new Object[]{"type", "kpi", "id", "notification", "metric", "open", "count", 1});
                    } else if (intent.getBooleanExtra("com.garralix.android.activities.HomeActivity.SHOW_MESSAGES", false)
                            && !newIntent) {
                        // Messages open only for an intent that started the activity; one
                        // delivered through onNewIntent skips this branch.
                        runWhenLoggedIn(() -> openMessagesTab());
                    } else if (intent.getBooleanExtra("com.garralix.android.activities.HomeActivity.SHOW_NOTIFICATIONS", false)) {
                        runWhenLoggedIn(() -> openNotificationsTab());
                    } else if (!"http".equals(intent.getScheme())
                            && (!"https".equals(intent.getScheme()) || intent.getData() == null)) {
                        // A non-web intent is handled only when its data host is "show".
                        if (intent.getData() != null && "show".equals(intent.getData().getHost())) {
                            handleWebLink(intent.getData(), false);
                        }
                    } else {
                        // http and https intents with data go to handleUriIntent, without the
                        // image-only mode.
                        handleUriIntent(intent, false);
                    }
                }
            } else {
                RelativeLayout container = this.searchContainer;
                if (container != null) {
                    // Search opens 200 ms after the intent, once the container can animate.
                    container.postDelayed(() -> openSearchFromIntent(), 200L);
                }
            }
        }
    }

    private void openSearchFromIntent() {
        openSearch();
    }

    private void openEditorFromShortcut() {
        IntentLauncher.openEditorWithText(getSelf(), "shortcut");
    }

    /**
     * Moves to the profile tab and its notifications page 200 ms later, and hides the center FAB
     * once the tab intro has run.
     */
    private void openMessagesTab() {
        pendingTabAction = () -> hideFabAfterMessages();
        tabLayout.postDelayed(() -> selectMessagesTab(), 200L);
    }

    private void hideFabAfterMessages() {
        postFabVisible(false);
    }

    /**
     * Selects the profile tab, then opens its notifications page.
     */
    private void selectMessagesTab() {
        tabLayout.getTabAt(TabPagerAdapter2.profileTab).select();
        pagerAdapter.openNotificationsPage();
    }

    /**
     * Same steps as openMessagesTab, with a separate FAB hook.
     */
    private void openNotificationsTab() {
        pendingTabAction = () -> hideFabAfterNotifications();
        tabLayout.postDelayed(() -> selectNotificationsTab(), 200L);
    }

    private void hideFabAfterNotifications() {
        postFabVisible(false);
    }

    private void selectNotificationsTab() {
        tabLayout.getTabAt(TabPagerAdapter2.profileTab).select();
        pagerAdapter.openNotificationsPage();
    }

    /**
     * Accepts only app links with a non-empty last path segment, and returns true for every such
     * link. Explore and discussion paths are routed here; other paths go to handleDirectLink or,
     * failing that, the browser.
     */
    private boolean handleUriIntent(Intent intent, boolean imageOnly) {
        Uri data = intent.getData();
        boolean craftLink = LinkUtils.isCraftUri(data);
        if (craftLink) {
            String path = data.getPath();
            String lastPathSegment = data.getLastPathSegment();
            boolean empty = TextUtils.isEmpty(lastPathSegment);
            if (!empty) {
                // A path such as /explore/paper-flowers opens search results for "paper flowers",
                // with hyphens turned into spaces.
                if (path.contains("explore")) {
                    SearchResultsActivity.launchWithTrack(this, lastPathSegment.replaceAll("-", " "), false);
                    finishOnce();
                    return true;
                }
                if (path.contains("discussions")) {
                    try {
                        // A discussion path uses its last segment as the thread id, fetched
                        // without cache. The thread screen opens on response, and a returned error
                        // is shown as a toast unless the activity is finishing.
                        ApiCall call = Api.getUncached("/api/forum/thread/get.json", new Object[]{"threadId", lastPathSegment});
                        call.enqueue(new ApiCallback() {
                            @Override
                            public void onResponse(ApiResponse response) {
                                HomeActivity.this.hideLoading();
                                try {
                                    JSONObject thread = response.getResult();
                                    ForumThreadCommentsListActivity.startWithThread(HomeActivity.this.getSelf(), thread, -1L,
                                            LocaleInfo.getDefault().toString());
                                } catch (Exception e) {
                                    ErrorLogger.log(e);
                                }
                            }

                            @Override
                            public void onComplete(ApiResponse response) {
                                HomeActivity.this.hideLoading();
                                if (!HomeActivity.this.isFinishing()) {
                                    ToastUtils.showErrorToast(HomeActivity.this.getSelf(), response.getError());
                                }
                            }
                        });
                        // Cancelling the loading dialog cancels the request.
                        showLoading((DialogInterface.OnCancelListener) dialog -> cancelCall(call, dialog));
                        // The activity finishes right after the request is queued, while the
                        // callback is still pending.
                        finishOnce();
                        return true;
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                } else if (!handleDirectLink(data, false, imageOnly)) {
                    try {
                        IntentLauncher.openInBrowser(this, data);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
                // With in-app handling off, the activity finishes after routing the link.
                if (!AppConstants.isAnalyticsEnabled) {
                    finishOnce();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Errors from cancelling the call are logged and otherwise ignored.
     */
    private static void cancelCall(ApiCall call, DialogInterface dialog) {
        try {
            call.cancel();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Only http and https intents with data reach handleUriIntent. Other schemes are handled only
     * for a "show" host, and everything else returns false.
     */
    public boolean handleDeepLink(Intent intent, boolean imageOnly) {
        boolean http = "http".equals(intent.getScheme());
        if (!http && (!"https".equals(intent.getScheme()) || intent.getData() == null)) {
            if (intent.getData() != null && "show".equals(intent.getData().getHost())) {
                return handleWebLink(intent.getData(), imageOnly);
            }
            // This branch is reached only when the scheme is not http, so it returns false.
            return http;
        }
        return handleUriIntent(intent, imageOnly);
    }

    /**
     * Calls finish at most once, however many link paths ask for it.
     */
    private void finishOnce() {
        if (finishing) {
            return;
        }
        finishing = true;
        finish();
    }

    /**
     * Reads an item id from the part of the last path segment after its final hyphen. For
     * "paper-crane-12345" the id is 12345. A segment with no hyphen, or an id that is not
     * positive, returns false.
     */
    protected boolean handleDirectLink(Uri uri, boolean share, boolean imageOnly) {
        if (uri != null) {
            String lastPathSegment = uri.getLastPathSegment();
            // A shared link always saves the item. Otherwise the save flag comes from the "save"
            // query parameter and is true only for the text "true".
            boolean saveItem = !share ? "true".equals(uri.getQueryParameter("save")) : share;
            int idStart = lastPathSegment != null ? lastPathSegment.lastIndexOf("-") : -1;
            if (idStart != -1) {
                long id = NumberUtils.parseLong(lastPathSegment.substring(idStart + 1));
                if (id > 0L) {
                    // With in-app handling on, the item opens in the current page. Otherwise a
                    // separate item screen opens and this activity finishes.
                    if (AppConstants.isAnalyticsEnabled) {
                        openItemFromUri(uri, id, imageOnly, saveItem);
                    } else {
                        IntentLauncher.openCraftItemBy(this, id, "id", saveItem);
                        finishOnce();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens an item or an explore search from a web or show link. Any parse or index failure, such
     * as a non-numeric id or a short path, is shown as a toast and returns false.
     */
    protected boolean handleWebLink(Uri uri, boolean imageOnly) {
        try {
            String uriString = uri.toString();
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments.size() > 0) {
                String firstSegment = pathSegments.get(0);
                // A link whose text starts with "craft-show" takes its id from the last path
                // segment; an "item" path takes it from the second segment. For /item/42/name the
                // id is 42.
                if (uriString.startsWith("craft-show") || "item".equals(firstSegment)) {
                    boolean showScheme = uriString.startsWith("craft-show");
                    long id = showScheme
                            ? Long.parseLong(pathSegments.get(pathSegments.size() - 1))
                            : Long.parseLong(pathSegments.get(1));
                    openItemFromUri(uri, id, imageOnly, false);
                    return true;
                }
                // Explore links read their keywords from the third path segment; an empty segment
                // opens nothing but still returns true.
                boolean explore = uriString.contains("/explore");
                if (explore) {
                    String keywords = pathSegments.get(2);
                    if (!TextUtils.isEmpty(keywords)) {
                        SearchResultsActivity.launchFrom(this, keywords.replaceAll("-", " "), "applink");
                    }
                    return explore;
                }
                "collection".equals(firstSegment);
            }
        } catch (Exception e) {
            ToastUtils.showToast(this, e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * With in-app handling on, the item opens in the current page's fragment. On the home page it
     * waits in pendingActions until the header animation has run. With it off, the full item
     * screen opens.
     */
    private void openItemFromUri(Uri uri, long id, boolean imageOnly, boolean saveItem) {
        boolean inApp = AppConstants.isAnalyticsEnabled;
        if (inApp) {
            navigatedFromUri = inApp;
            if (viewPager.getCurrentItem() == 0) {
                HomeFragment homeFragment = pagerAdapter.getHomeFeed();
                if (homeFragment.isHeaderAnimated) {
                    IntentLauncher.fetchAndOpenItem(homeFragment, id, "id", saveItem, inApp, inApp);
                } else {
                    // Opened once the home splash has finished, see runPendingActions().
                    pendingActions.add((Runnable) () -> openItemInFeed(homeFragment, id, saveItem));
                }
            } else {
                IntentLauncher.fetchAndOpenItem((BaseFragment) pagerAdapter.getItem(viewPager.getCurrentItem()), id, "id",
                        saveItem, inApp, inApp);
            }
        } else {
            IntentLauncher.openCraftItemFull(this, id, "id", saveItem, imageOnly, null);
        }
    }

    /**
     * Runs when the home splash has finished. It also hides the center FAB after the tab intro.
     */
    private void openItemInFeed(HomeFragment homeFragment, long id, boolean saveItem) {
        pendingTabAction = () -> hideFabAfterOpen();
        IntentLauncher.fetchAndOpenItem(homeFragment, id, "id", saveItem, true, true);
    }

    private void hideFabAfterOpen() {
        postFabVisible(false);
    }

    /**
     * Redeems an invite stored by the Branch callback. When logged out, the redemption waits for
     * login. The stored invite is cleared right after scheduling, so it is redeemed at most once.
     */
    public void handlePendingInvite() {
        final JSONObject invite = CraftDataStore.getCurrentUserData();
        if (invite != null) {
            if (SessionManager.getInstance().isLoggedIn()) {
                redeemCollectionInvite(invite);
            } else {
                runWhenLoggedIn(new Runnable() {
                    @Override
                    public void run() {
                        HomeActivity.this.redeemCollectionInvite(invite);
                    }
                });
            }
            CraftDataStore.setCurrentUserData((JSONObject) null);
        }
    }

    /**
     * Starts a Branch session for the current intent's data. Collection invites are redeemed,
     * stored or turned into an invite onboarding; shared items are opened; a deep-link path is
     * routed through handleWebLink.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getIntent() == null) {
            return;
        }
        handlePendingInvite();
        // The listener's work runs only when the session finishes without an error.
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(final JSONObject params, BranchError error) {
                if (error == null) {
                    String feature = params.optString("~feature");
                    String deepLinkPath = params.optString("$android_deeplink_path");
                    boolean empty = TextUtils.isEmpty(feature);
                    if (!empty) {
                        // Logged-in users redeem the invite at once. Without a token, an invite
                        // stored earlier is redeemed and cleared.
                        boolean collectionInvite = "collection_invite".equals(feature);
                        if (collectionInvite) {
                            final String token = params.optString("collection_invite_token");
                            if (SessionManager.getInstance().isLoggedIn()) {
                                if (!TextUtils.isEmpty(token)) {
                                    HomeActivity.this.redeemCollectionInvite(params);
                                } else {
                                    JSONObject pending = CraftDataStore.getCurrentUserData();
                                    if (pending != null) {
                                        HomeActivity.this.redeemCollectionInvite(pending);
                                        CraftDataStore.setCurrentUserData((JSONObject) null);
                                    }
                                }
                            } else {
                                // Logged-out users see the inviter fetched by "user_id". Their
                                // params are stored for handlePendingInvite to redeem after login.
                                HomeActivity.this.showLoading((DialogInterface.OnCancelListener) null);
                                String userId = params.optString("user_id");
                                Api.getUncached("/api/user/get.json", new Object[]{"id", userId})
                                        .enqueue(new HttpCallback() {
                                    @Override
                                    public void onResponse(ApiResponse response) {
                                        HomeActivity.this.hideLoading();
                                        JSONObject inviter = response.getResult();
                                        if (inviter != null) {
                                            CollectionInviteOnboardingActivity.start(HomeActivity.this.getSelf(), inviter, token);
                                            CraftDataStore.setCurrentUserData(params);
                                        }
                                    }

                                    @Override
                                    public void onComplete(ApiResponse response) {
                                        HomeActivity.this.hideLoading();
                                        if (response.getError() != null) {
                                            DialogUtils.showRequestError(HomeActivity.this.getSelf(), response.getError());
                                        }
                                    }

                                    @Override
                                    public void onRequest(ApiRequest request) {}
                                });
                            }
                        } else if ("open_craft_item".equals(feature)) {
                            // The item JSON arrives with escaping backslashes. They are stripped
                            // before parsing, and the id is recorded in the session before the
                            // item screen opens.
                            try {
                                String craftItemJson = params.optString("craft_item_json").replaceAll("\\\\", "");
                                JSONObject craftItem = new JSONObject(craftItemJson);
                                SessionManager.addCraftItemId(Long.valueOf(craftItem.optLong("id")));
                                CraftItemActivity.start(HomeActivity.this, craftItem);
                            } catch (Exception e) {
                                // If the JSON cannot be used, a positive "craft_item_id" opens the
                                // item by id. Otherwise the error is logged and shown.
                                long craftItemId = params.optLong("craft_item_id", 0L);
                                if (craftItemId > 0L) {
                                    IntentLauncher.openCraftItem(HomeActivity.this.getSelf(), craftItemId);
                                } else {
                                    ErrorLogger.log(e);
                                    ToastUtils.showToast(HomeActivity.this, e.getLocalizedMessage());
                                }
                            }
                        }
                    }
                    // Any deep-link path also goes through handleWebLink, with imageOnly false
                    // because noPath is false here.
                    boolean noPath = TextUtils.isEmpty(deepLinkPath);
                    if (!noPath) {
                        HomeActivity.this.handleWebLink(Uri.parse(deepLinkPath), noPath);
                    }
                    ErrorLogger.log("=========BRANCH - deep link data: " + params.toString());
                    if (AppFlags.debugEnabled) {
                        Log.d(AppFlags.TAG, "HomeActivity params[" + params.toString() + "]");
                    }
                }
            }
        }, getIntent().getData(), this);
    }

    /**
     * Redeems the invite token, moves to tab index 3 when it is not selected, and tracks the
     * redemption with the current user's id.
     */
    private void redeemCollectionInvite(JSONObject params) {
        CollectionCache.redeemInvite(this, params.optString("collection_invite_token"), params.optString("collection_name"));
        if (tabLayout.getSelectedTabPosition() != 3) {
            tabLayout.getTabAt(3).select();
            pagerAdapter.getItem(3);
        }
        JSONObject user = SessionManager.getInstance().getUser();
        String invitedUserId = user != null ? user.optString("id") : null;
        AnalyticsHelper.trackEventAsync("Collection Redeem Invite",
                new Object[]{"User ID", params.optString("user_id"), "Collection ID", params.optString("collection_id"),
                "Collection Name", params.optString("collection_name"), "Invite Token",
                params.optString("collection_invite_token"), "Invited User ID", invitedUserId});
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent becomes the activity's intent, so onStart and Branch see its data.
        setIntent(intent);
        handleIntent(intent, Boolean.valueOf(true));
    }

    /**
     * Back is handled by the first of these that applies: a pending back action, the search
     * overlay, the navigation listener, follow onboarding, open search, visible tab content, a
     * non-home tab, a pending home section, and the inline item. Only then does the activity
     * itself go back.
     */
    @Override
    public void onBackPressed() {
        if (pendingBackAction != null) {
            runPendingBackAction();
            return;
        }
        SearchOverlayController overlay = this.searchOverlay;
        if (overlay != null && overlay.onBackPressed()) {
            return;
        }
        if (getNavigationListener() != null && getNavigationListener().onBackRequested()) {
            return;
        }
        // A visible follow onboarding is dismissed and counted as skipped.
        FrameLayout container = followFragmentContainer;
        if (container != null && container.getVisibility() == View.VISIBLE) {
            dismissOnboarding();
            followFragment.sendSkipAnalytics();
            return;
        }
        // Reads as (rootView present and search open) or search closing. While closing, back is
        // absorbed without starting a second close.
        if (rootView != null && searchOpen || searchClosing) {
            if (!searchClosing) {
                closeSearch();
            }
            return;
        }
        TabPagerAdapter2 adapter = this.pagerAdapter;
        if (adapter != null && adapter.isAnyTabVisible()) {
            return;
        }
        // From any tab other than home, back marks the current page visible and returns to the
        // feed tab.
        CustomTabLayout tabs = this.tabLayout;
        if (tabs != null && tabs.getSelectedTabPosition() > 0) {
            ((BaseFragment) this.pagerAdapter.getItem(viewPager.getCurrentItem())).setVisible2(true);
            selectFeedTab();
            return;
        }
        TabPagerAdapter2 adapter1 = this.pagerAdapter;
        // Assumes the home feed exists; back is absorbed while its visible section is still
        // pending.
        if (adapter1 != null && adapter1.getHomeFeed().getUserVisibleHint() && this.pagerAdapter.getHomeFeed().isSectionPending()) {
            return;
        }
        // Closes the inline item unless its modal handled back. It pauses pages, fades the
        // container out over 300 ms, and shrinks the source card when available.
        if (this.craftItemFragment != null && this.fragmentContainer.getVisibility() == View.VISIBLE) {
            if (this.craftItemFragment.handleModalBackPress()) {
                return;
            }
            this.pagerAdapter.getHomeFeed().onSearchFocusGained();
            craftItemVisible = false;
            CraftItemFragment fragment = this.craftItemFragment;
            if (fragment != null) {
                fragment.pauseAllPages();
            }
            Animator animator = currentAnimator;
            if (animator != null && animator.isRunning()) {
                currentAnimator.cancel();
            }
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(300L);
            // After the fade, the container is hidden and the card reference cleared. If the item
            // was in a language other than the activity's, the locale is refreshed and the
            // fragment reattached so its texts rebuild.
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    HomeActivity.this.fragmentContainer.setVisibility(View.GONE);
                    HomeActivity.this.selectedCardHolder = null;
                    if (HomeActivity.this.craftItemFragment != null) {
                        LocaleInfo language = HomeActivity.this.craftItemFragment.getItemLanguage();
                        if (!HomeActivity.this.getLocale().equals(language)) {
                            HomeActivity.this.refreshLocale();
                            HomeActivity.this.reattachCraftItemFragment();
                        }
                    }
                    HomeActivity.this.craftItemFragment.resetState();
                    HomeActivity.this.craftItemFragment.setKeepScreenOn(false);
                }
            });
            View container1 = this.fragmentContainer;
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(container1, "alpha", new float[]{container1.getAlpha(), 0.0F});
            HomeAdapter.GridCardHolder holder;
            // The card height animation runs only on Lollipop and later, and only when the item
            // was opened from a card.
            if (AndroidVersions.hasLollipopFeatures() && (holder = this.selectedCardHolder) != null) {
                animatorSet.playTogether(alphaAnimator, holder.buildHeightAnimation((Animator) null));
            } else {
                animatorSet.playTogether(alphaAnimator);
            }
            currentAnimator = animatorSet;
            currentAnimator.start();
            // The feed refresh runs 600 ms later, after the 300 ms close, unless openItemInline
            // cancels it first.
            if (useMarshmallowFeatures) {
                delayHandler.postDelayed(refreshTabRunnable, 600L);
            }
            return;
        }
        super.onBackPressed();
    }

    /**
     * Runs the action, clears it, and hides the photo report container. With no action set,
     * nothing happens.
     */
    private void runPendingBackAction() {
        Runnable action = this.pendingBackAction;
        if (action != null) {
            action.run();
            this.pendingBackAction = null;
            photoReportContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Detach and attach rebuild the fragment's views, for example after a locale change.
     */
    public void reattachCraftItemFragment() {
        if (craftItemFragment != null) {
            getSupportFragmentManager().beginTransaction().detach(craftItemFragment).attach(craftItemFragment).commit();
        }
    }

    public boolean isOpenHomeAndRefresh() {
        return openHomeAndRefresh;
    }

    public void selectFeedTab() {
        tabLayout.getTabAt(0).select();
    }

    public void openExplore() {
        tabLayout.getTabAt(TabPagerAdapter2.exploreTab).select();
    }

    public void showForumThreadList(JSONObject forum) {
        ForumThreadListFragment fragment = ForumThreadListFragment.newInstance(forum, true);
        pagerAdapter.setForumFragment(fragment);
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * The forums badge shows the pending id count when there is one and hides at zero. Nothing
     * happens for flavors that are not trackable, where forumsTab may not exist.
     */
    public void updateForumBadge() {
        if (trackable) {
            if (SessionManager.getPendingLongIdCount() > 0) {
                this.forumsTab.setBadgeVisibility(View.VISIBLE);
                this.forumsTab.setBadgeCount(SessionManager.getPendingLongIdCount());
            } else {
                this.forumsTab.setBadgeVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the count, shows the sum of notifications and messages on the profile badge, and
     * broadcasts the change so other screens update.
     */
    public void setUnreadNotificationCount(int count) {
        this.unreadNotificationCount = count;
        if (count > 0) {
            String.valueOf(count);
        }
        ProfileTabView tab = this.profileTab;
        if (tab != null) {
            tab.setBadgeCount(getTotalUnreadCount());
        }
        BroadcastManagerHelper.triggerUnreadNotifications(this);
    }

    /**
     * Example: 3 notifications and 2 messages give 5 on the profile badge.
     */
    public int getTotalUnreadCount() {
        return unreadNotificationCount + unreadMessageCount;
    }

    public int getUnreadNotificationCount() {
        return unreadNotificationCount;
    }

    public void setUnreadMessageCount(int count) {
        this.unreadMessageCount = count;
        if (count > 0) {
            String.valueOf(count);
        }
        ProfileTabView tab = this.profileTab;
        if (tab != null) {
            tab.setBadgeCount(getTotalUnreadCount());
        }
        BroadcastManagerHelper.triggerUnreadNotifications(this);
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    /**
     * Fetches the private user record. It stores the user, resets analytics, refreshes the avatar
     * and both unread counts, restarts push registration and broadcasts the update. Signed-out
     * users only restart push registration.
     */
    private void refreshUserCounts() {
        if (SessionManager.getInstance().isLoggedIn()) {
            JSONObject user = SessionManager.getInstance().getUser();
            Api.getUncached("/api/secure/user/get-private.json", new Object[]{"id", user.optLong("id")})
                    .enqueue(new HttpCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    JSONObject freshUser = response.getResult();
                    if (freshUser != null) {
                        SessionManager.getInstance().saveUser(freshUser);
                        AnalyticsHelper.resetSession();
                        AnalyticsHelper.trackUser(freshUser);
                        HomeActivity.this.refreshProfileTab(freshUser);
                        int unreadNotifications = freshUser.optInt("unreadNotificationCount", 0);
                        HomeActivity.this.setUnreadNotificationCount(unreadNotifications);
                        HomeActivity.this.setUnreadMessageCount(freshUser.optInt("unreadPrivateMessageCount", 0));
                        CraftGcmRegistrationIntentService.startRegistration(HomeActivity.this);
                        BroadcastManagerHelper.triggerUserUpdate(HomeActivity.this.getApplicationContext());
                    }
                }

                @Override
                public void onRequest(ApiRequest request) {}

                @Override
                public void onComplete(ApiResponse response) {}
            });
        } else {
            CraftGcmRegistrationIntentService.startRegistration(this);
        }
    }

    public void onItemAction(JSONObject craftItem, JSONObject from, int source) {
    }

    /**
     * Only the home page takes the updated item into its data.
     */
    public void onItemUpdated(JSONObject item) {
        if (item != null) {
            if (viewPager.getCurrentItem() == 0) {
                pagerAdapter.setHomeData(item);
            } else {
                viewPager.getCurrentItem();
            }
        }
    }

    public AppBarLayout.OnOffsetChangedListener getAppBarListener() {
        return appBarOffsetListener;
    }

    @Override
    public void onLanguageSelected(Long itemId, LocaleInfo localeInfo, CraftItemFragment.ItemMatcher matcher) {
        loadItem(itemId, localeInfo, matcher, false);
    }

    /**
     * Fetches the item in the given language without cache. It forces a cache refresh for editable
     * items or when asked. If the result passes the matcher, the activity switches locale when
     * needed and shows the item.
     */
    public void loadItem(Long itemId, final LocaleInfo localeInfo, final CraftItemFragment.ItemMatcher matcher, boolean forceRefresh) {
        CraftItemFragment fragment = this.craftItemFragment;
        // "refreshCache" is null unless the current item is editable or forceRefresh is set.
        Object[] params = new Object[]{"id", itemId, "languageTag", localeInfo.toString(), "refreshCache",
                fragment != null && fragment.isEditableItem() || forceRefresh ? "true" : null};
        Api.getUncached("/api/item/get.json", params).enqueue(new ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                JSONObject item = response.getResult();
                // A null matcher accepts every result; a null item is never shown.
                if ((matcher == null || matcher.matches(item)) && item != null) {
                    if (!localeInfo.equals(HomeActivity.this.getLocale())) {
                        HomeActivity.this.setLocale(localeInfo);
                        HomeActivity.this.reattachCraftItemFragment();
                    }
                    HomeActivity.this.openItemWithTransition(item, 0, null);
                }
            }

            @Override
            public void onComplete(ApiResponse response) {
                if (response.getError() != null) {
                    DialogUtils.showRequestError(HomeActivity.this.getSelf(), response.getError());
                }
            }
        });
    }

    /**
     * The plus tab and the center FAB both open the editor with a bottom bar source tag.
     */
    public void openBottomBarTarget() {
        IntentLauncher.openEditorWithText(this, "bottombar");
    }

    public boolean isCraftItemVisible() {
        return craftItemVisible;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (DeviceUtils.isTablet(this)) {
            ViewUtils.applyContainerStyle(this, rootView, false,
                    LocalizedStrings.getString(R.string.tag_inner_container, new Object[0]));
        }
    }

    public void setAppBarListener(AppBarLayout.OnOffsetChangedListener appBarListener) {
        this.appBarListener = appBarListener;
    }

    public void refreshSuggestions() {
        autoCompleteAdapter.refresh();
    }

    /**
     * Adds search and upload shortcuts that open this activity through the app scheme.
     * handleIntent then opens search or the editor. Any failure is logged, not thrown.
     */
    private void setupShortcuts() {
        try {
            if (AndroidVersions.isAndroid7_1OrLater()) {
                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                // Shortcuts are written only while no dynamic shortcuts exist.
                if (shortcutManager.getDynamicShortcuts().size() == 0) {
                    ShortcutInfo searchShortcut = new ShortcutInfo.Builder(this, "search_shortcut")
                            .setShortLabel(LocalizedStrings.getString(R.string.search, new Object[0]))
                            .setLongLabel(LocalizedStrings.getString(R.string.search, new Object[0]))
                            .setIcon(Icon.createWithResource(this, R.drawable.ic_shortcut_search))
                            .setIntent(new Intent("android.intent.action.VIEW",
                            Uri.parse(LocalizedStrings.getString(R.string.branch_scheme, new Object[0])
                            + "://open-search"))).build();
                    ShortcutInfo uploadShortcut = new ShortcutInfo.Builder(this, "upload_shortcut")
                            .setShortLabel(LocalizedStrings.getString(R.string.upload, new Object[0]))
                            .setLongLabel(LocalizedStrings.getString(R.string.upload, new Object[0]))
                            .setIcon(Icon.createWithResource(this, R.drawable.ic_shortcut_plus))
                            .setIntent(new Intent("android.intent.action.VIEW",
                            Uri.parse(LocalizedStrings.getString(R.string.branch_scheme, new Object[0])
                            + "://open-editor"))).build();
                    List<ShortcutInfo> shortcuts = Arrays.asList(searchShortcut, uploadShortcut);
                    // When pinned shortcuts exist, the two are updated by id; otherwise they are
                    // set as the dynamic list.
                    if (shortcutManager.getPinnedShortcuts().size() > 0) {
                        shortcutManager.updateShortcuts(shortcuts);
                    } else {
                        shortcutManager.setDynamicShortcuts(shortcuts);
                    }
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }

    public void setHeaderAnimationEnabled(boolean enabled) {
        this.headerAnimationEnabled = enabled;
    }

    /**
     * Moves the tabs fully off screen at once and stops scroll-driven movement; it does nothing
     * when header animation is already off.
     */
    public void hideHeaderNow() {
        if (headerAnimationEnabled) {
            headerAnimationEnabled = false;
            tabsContainer.setTranslationY(tabsHeight);
        }
    }

    /**
     * Turns scroll-driven movement back on and slides the tabs to their place over 200 ms.
     */
    public void showHeader() {
        headerAnimationEnabled = true;
        tabsContainer.animate().setDuration(200L).translationY(0.0F);
    }

    /**
     * Fades the tabs and the center FAB in together over 200 ms. When the fade ends, tabsReady
     * turns true and the deferred tab and feed actions run, unless the activity is finishing.
     */
    public void animateInTabs() {
        AnimatorSet animation = new AnimatorSet();
        tabsContainer.setTranslationY(0.0F);
        tabsContainer.setAlpha(0.0F);
        tabsContainer.setVisibility(View.VISIBLE);
        createFab.setTranslationY(0.0F);
        createFab.setAlpha(0.0F);
        createFab.setVisibility(View.VISIBLE);
        animation.setDuration(200L);
        animation.playTogether(ObjectAnimator.ofFloat(tabsContainer, View.ALPHA, new float[]{0.0F, 1.0F}),
                ObjectAnimator.ofFloat(createFab, View.ALPHA, new float[]{0.0F, 1.0F}));
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                HomeActivity.this.tabsReady = true;
                if (!HomeActivity.this.isFinishing()) {
                    if (HomeActivity.this.pendingTabAction != null) {
                        HomeActivity.this.pendingTabAction.run();
                    }
                    if (HomeActivity.this.pendingFeedAction != null) {
                        HomeActivity.this.pendingFeedAction.run();
                    }
                }
            }
        });
        animation.start();
        headerAnimationEnabled = true;
    }

    /**
     * Shares through Branch, with the loading overlay shown while the link is prepared.
     */
    public void shareCraft(HttpCallback callback) {
        ShareUtils.shareWithBranch(this, loadingOverlay, callback);
    }

    /**
     * Widens the chosen tab to wideTabWidth and narrows the others, all over 200 ms. The center
     * FAB, its two dividers and the tab layout's offset follow the create tab while it moves.
     * Deselecting builds an empty set.
     */
    public AnimatorSet animateTabWidths(boolean selected, AnimatorSet previous, View label, View icon, View tabView) {
        if (previous != null) {
            previous.cancel();
        }
        icon.getTranslationY();
        ArrayList<Animator> animators = new ArrayList<>();
        if (selected) {
            final View tabContainer = (View) tabView.getParent();
            if (tabContainer != null && selected) {
                final Rect rect = new Rect();
                final View createTabView = (View) tabLayout.getTabAt(2).getCustomView().getParent();
                // Animates from the container's current width, so an interrupted animation
                // continues from where it stopped.
                ValueAnimator widthAnimator = ValueAnimator.ofInt(new int[]{tabContainer.getLayoutParams().width, wideTabWidth});
                widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (Integer) animation.getAnimatedValue();
                        tabContainer.getLayoutParams().width = value;
                        if (AndroidVersions.useCenterFab) {
                            // Keep the floating create button centred over the create tab.
                            int tabCenter = HomeActivity.this.tabLayout.getWidth() / 2;
                            createTabView.getGlobalVisibleRect(rect);
                            // Example: with the create tab's center at 560 px and the layout
                            // center at 540, the offset is 20. The left divider grows by 20 and
                            // the right one shrinks by 20, so their total stays the same.
                            HomeActivity.this.tabOffsetX = rect.centerX() - tabCenter;
                            HomeActivity.this.createFab.setTranslationX(HomeActivity.this.tabOffsetX);
                            HomeActivity.this.divider.getLayoutParams().width = HomeActivity.this.dividerWidth + HomeActivity.this.tabOffsetX;
                            HomeActivity.this.dividerRight.getLayoutParams().width = HomeActivity.this.dividerWidth - HomeActivity.this.tabOffsetX;
                            HomeActivity.this.tabLayout.setCurrentXOffset(HomeActivity.this.tabOffsetX);
                            if (HomeActivity.this.offsetChangeListener != null) {
                                HomeActivity.this.offsetChangeListener.onChange(HomeActivity.this.tabOffsetX);
                            }
                        }
                        HomeActivity.this.tabLayout.invalidate();
                        HomeActivity.this.tabLayout.requestLayout();
                    }
                });
                animators.add(widthAnimator);
                int tabCount = tabLayout.getTabCount();
                // Only tabs not already at narrowTabWidth get a shrink animator.
                for (int i = 0; i < tabCount; i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (tab != null) {
                        View customView = tab.getCustomView();
                        if (!customView.equals(tabView)) {
                            final View otherContainer = (View) customView.getParent();
                            if (otherContainer.getLayoutParams().width != narrowTabWidth) {
                                ValueAnimator shrinkAnimator = ValueAnimator.ofInt(new int[]{otherContainer.getLayoutParams().width, narrowTabWidth});
                                shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        int value = (Integer) animation.getAnimatedValue();
                                        otherContainer.getLayoutParams().width = value;
                                    }
                                });
                                animators.add(shrinkAnimator);
                            }
                        }
                    }
                }
            }
        }
        if (selected) {
            ScreenUtils.dpToPx(this, 10);
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200L);
        animatorSet.playTogether(animators);
        animatorSet.start();
        return animatorSet;
    }

    /**
     * Voice search marks the search box as not to be closed on return. If search is closed, the
     * home feed scrolls to its top before the recognizer starts.
     */
    public void startVoiceSearch() {
        searchRestoreAllowed = false;
        if (searchOpen) {
            launchSpeechRecognizer();
        } else {
            pagerAdapter.getHomeFeed().scrollToTop(new HomeFragment.OnCompleteListener() {
                @Override
                public void onComplete() {
                    HomeActivity.this.launchSpeechRecognizer();
                }
            });
        }
    }

    private void launchSpeechRecognizer() {
        LocaleInfo localeInfo = getLocale();
        // Uses the activity's locale, then that locale's Java locale, then the device default,
        // whichever is first present.
        Locale locale = localeInfo != null ? localeInfo.getLocale() == null ? Locale.getDefault() : localeInfo.getLocale() : Locale.getDefault();
        Intent speechIntent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        speechIntent.putExtra("android.speech.extra.LANGUAGE", locale.toLanguageTag());
        speechIntent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
        speechIntent.putExtra("android.speech.extra.PROMPT", getString(R.string.speech_to_text_prompt_msg));
        try {
            // Devices without a recognizer activity throw here; the user sees a toast instead.
            startActivityForResult(speechIntent, RC_SPEECH_TO_TEXT);
        } catch (Exception e) {
            ToastUtils.showToast(getApplicationContext(), "Sorry! Speech recognition is not supported in this device.");
        }
    }

    /**
     * Speech results go to the explore page when it is visible, or into the search box otherwise.
     * A result for request code 1019 with the listed result codes waits for the login to arrive.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SPEECH_TO_TEXT) {
            // -1 is Activity.RESULT_OK; a cancelled recognizer changes nothing.
            if (resultCode == -1 && data != null) {
                TabPagerAdapter2 adapter = this.pagerAdapter;
                if (adapter != null && adapter.getExplore() != null && this.pagerAdapter.getExplore().getUserVisibleHint()) {
                    this.pagerAdapter.getExplore().onActivityResult(requestCode, resultCode, data);
                } else {
                    // Takes the first, best-ranked result, puts it in the box, and moves the
                    // cursor to its end.
                    String spokenText = (String) data.getStringArrayListExtra("android.speech.extra.RESULTS").get(0);
                    if (!TextUtils.isEmpty(spokenText)) {
                        searchEditText.setText(spokenText);
                        Editable editable = searchEditText.getText();
                        Selection.setSelection(editable, editable.length());
                    }
                    searchRestoreAllowed = true;
                }
            }
        } else if (requestCode == 1019 && (resultCode == 667 || resultCode == -1)) {
            // Polls on a background thread, once a second, until a user is stored.
            // refreshAfterLogin then runs on the UI thread when the session is logged in.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int attempts = 0;
                    try {
                        // Wait up to eight seconds for the signed-in user to be stored.
                        while (SessionManager.getInstance().getUser() == null && attempts < 8) {
                            Thread.sleep(1000L);
                            attempts++;
                        }
                        if (SessionManager.getInstance().isLoggedIn()) {
                            HomeActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    HomeActivity.this.refreshAfterLogin();
                                }
                            });
                        }
                    } catch (Throwable e) {
                        ErrorLogger.log(e);
                    }
                }
            }).start();
        }
    }

    /**
     * Permission results are forwarded to the inline item only while it is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CraftItemFragment fragment = this.craftItemFragment;
        if (fragment != null && craftItemVisible) {
            fragment.onPermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSkip() {
        dismissOnboarding();
    }

    @Override
    public void onCustomize() {
        dismissOnboarding();
    }

    /**
     * On Lollipop and later, dismissal cancels the feed's search animation and moves the settings
     * button if needed. The overlay then collapses toward the bottom-right corner over 800 ms,
     * hides the search bar, and only then reports dismissal. Older versions hide the container
     * directly.
     */
    public void dismissOnboarding() {
        if (AndroidVersions.lollipopOrLater) {
            TabPagerAdapter2 adapter = this.pagerAdapter;
            if (adapter != null && adapter.getHomeFeed() != null) {
                this.pagerAdapter.getHomeFeed().cancelSearchAnimation();
            }
            if (pendingSearchReset) {
                repositionSettings();
            }
            AnimatorSet running = this.transitionAnimator;
            if (running != null && running.isRunning()) {
                this.transitionAnimator.cancel();
            }
            Point point = ScreenUtils.getScreenSize((Context) this);
            // The reveal shrinks to radius 0 at the screen size point, which is the bottom-right
            // corner.
            Animator animator = ViewAnimations.createReveal(this, getFollowContainer(), point.x, point.y, 0.0F);
            List<Animator> animations = new ArrayList<>();
            if (animator != null) {
                animations.add(animator);
            }
            OnboardingFollowFragment fragment = followFragment;
            if (fragment != null) {
                View contentView = fragment.getContentView();
                animations.add(ObjectAnimator.ofFloat(contentView, View.ALPHA, contentView.getAlpha(), 0.0F));
            }
            // false selects the ease-in-out quint interpolator for the dismissal.
            playAnimations(animations, false, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    HomeActivity.this.getFollowContainer().setVisibility(View.GONE);
                    if (HomeActivity.this.pagerAdapter != null && HomeActivity.this.pagerAdapter.getHomeFeed() != null) {
                        HomeActivity.this.pagerAdapter.getHomeFeed().hideSearchBar(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                HomeActivity.this.onOnboardingDismissed();
                            }
                        });
                    } else {
                        HomeActivity.this.onOnboardingDismissed();
                    }
                }
            });
        } else {
            ViewAnimations.hide(getFollowContainer(), new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    HomeActivity.this.onOnboardingDismissed();
                }
            });
        }
    }

    /**
     * Pending follow queries scroll the feed to its top and sync the follows. Otherwise the
     * settings hint shows 100 ms later, but only while the fragment's debug flag is set;
     * showFollowOnboarding clears that flag.
     */
    public void onOnboardingDismissed() {
        if (SessionManager.getInstance().getPendingFollowQueries().size() > 0) {
            HomeFragment homeFragment = pagerAdapter.getHomeFeed();
            if (homeFragment != null) {
                homeFragment.scrollToTop((HomeFragment.OnCompleteListener) null);
            }
            FollowManager.syncPendingFollows();
        } else {
            OnboardingFollowFragment fragment = followFragment;
            if (fragment != null && OnboardingFollowFragment.debugFlag) {
                scheduleSettingsHint();
            }
        }
    }

    private void scheduleSettingsHint() {
        runDelayed(() -> showSettingsHint(), 100L);
    }

    private void showSettingsHint() {
        TabPagerAdapter2 adapter = this.pagerAdapter;
        if (adapter != null && adapter.getHomeFeed() != null) {
            this.pagerAdapter.getHomeFeed().showSettingsHint();
        }
    }

    /**
     * True only when the fragment exists, its container is visible, and the fragment is added.
     */
    public boolean isFollowOnboardingVisible() {
        if (followFragment != null) {
            FrameLayout container = followFragmentContainer;
            if (container != null && container.getVisibility() == View.VISIBLE) {
                boolean visible = followFragment.isAdded();
                if (visible) {
                    return visible;
                }
            }
        }
        return false;
    }

    /**
     * Reveals follow onboarding from the bottom-right corner with a radius of twice the larger
     * screen side, which covers the whole screen. The content shows when the reveal ends, and the
     * follow view is logged.
     */
    public void showFollowOnboarding() {
        boolean supportsReveal = AndroidVersions.lollipopOrLater;
        if (supportsReveal) {
            AnimatorSet running = this.transitionAnimator;
            if (running != null && running.isRunning()) {
                this.transitionAnimator.cancel();
            }
            Point point = ScreenUtils.getScreenSize((Context) this);
            getFollowContainer().setVisibility(View.VISIBLE);
            Animator animator = ViewAnimations.circularReveal(getFollowContainer(), point.x, point.y, 0.0F,
                    Math.max(point.x * 2, point.y * 2));
            List<Animator> animations = new ArrayList<>();
            if (animator != null) {
                animations.add(animator);
            }
            if (getFollowFragment() != null) {
                getFollowFragment().setSource("onboardingsquaresettings");
                // Opening from settings sets the source and clears the debug flag, so dismissal
                // afterwards shows no settings hint.
                OnboardingFollowFragment.debugFlag = false;
            }
            getFollowContainer().setVisibility(View.VISIBLE);
            getFollowFragment().hideContent(false);
            playAnimations(animations, supportsReveal, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (HomeActivity.this.getFollowFragment() != null) {
                        HomeActivity.this.getFollowFragment().showContentWhenReady(true);
                    }
                }
            });
        } else {
            ViewAnimations.show(getFollowContainer(), new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    HomeActivity.this.getFollowFragment().showContentWhenReady(true);
                }
            });
        }
        // followFragment is set by this point, because getFollowContainer created it on either
        // path.
        followFragment.sendFollowAnalytics();
    }

    /**
     * Replaces transitionAnimator with a new 800 ms set playing every animation together; callers
     * cancel a running one beforehand.
     */
    public void playAnimations(List<Animator> animations, boolean accelerateDecelerate, Animator.AnimatorListener listener) {
        transitionAnimator = new AnimatorSet();
        transitionAnimator.setDuration(800L);
        if (accelerateDecelerate) {
            transitionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        } else {
            transitionAnimator.setInterpolator(new EaseInOutQuintInterpolator());
        }
        transitionAnimator.addListener(listener);
        transitionAnimator.playTogether(animations);
        transitionAnimator.start();
    }

    /**
     * Returns fades for the tabs and, with a center FAB, the FAB, from their current alpha to
     * hidden or shown, for the caller to play.
     */
    public List<Animator> buildTabAnimations(boolean hide) {
        List<Animator> animations = new ArrayList<>();
        if (hide) {
            animations.add(ObjectAnimator.ofFloat(tabsContainer, View.ALPHA, tabsContainer.getAlpha(), 0.0F));
            if (AndroidVersions.useCenterFab) {
                animations.add(ObjectAnimator.ofFloat(createFab, View.ALPHA, createFab.getAlpha(), 0.0F));
            }
        } else {
            animations.add(ObjectAnimator.ofFloat(tabsContainer, View.ALPHA, tabsContainer.getAlpha(), 1.0F));
            if (AndroidVersions.useCenterFab) {
                animations.add(ObjectAnimator.ofFloat(createFab, View.ALPHA, createFab.getAlpha(), 1.0F));
            }
        }
        return animations;
    }

    /**
     * The flag clears only once the home feed exists, so a call made before then leaves it for a
     * later call.
     */
    public void repositionSettings() {
        if (pendingSearchReset) {
            TabPagerAdapter2 adapter = this.pagerAdapter;
            if (adapter != null && adapter.getHomeFeed() != null) {
                this.pagerAdapter.getHomeFeed().repositionSettingsButton();
                pendingSearchReset = false;
            }
        }
    }

    /**
     * Flies a favorite icon from the tapped view to the profile avatar over 400 ms, then plays a
     * 650 ms burst of circles and dots. The caller's listener runs when the burst ends, and in
     * that case the icon also fades out.
     */
    public void animateFavorite(View view, final Animator.AnimatorListener listener) {
        if (animationsEnabled) {
            if (tempRect == null) {
                tempRect = new Rect();
            }
            AnimatorSet running = favoriteAnimator;
            if (running != null && running.isRunning()) {
                favoriteAnimator.cancel();
            }
            if (statusBarHeight == 0) {
                statusBarHeight = ScreenUtils.getStatusBarHeight(this);
            }
            int offsetY = favoriteIconOffset + statusBarHeight;
            // The landing spot is measured once and reused until a tab selection clears it.
            if (targetBounds == null) {
                targetBounds = new Rect(0, 0, 0, 0);
                favoriteIconPoint = new Point();
                contentView.getLocalVisibleRect(targetBounds);
                Rect rect = targetBounds;
                // The landing bottom is raised by half the bar plus half the doubled icon, minus 1
                // dp. With a 160 px bar and a 96 px icon at density 3, that is 80 + 48 − 3 = 125
                // px above the content's bottom.
                rect.bottom = (int) (rect.bottom - (bottomBarSize / 2.0F + bottomTabIconSizeDouble / 2.0F
                        - ScreenUtils.dpToPx(this, 1)));
                Rect avatarRect = new Rect();
                profileTab.avatarView.getGlobalVisibleRect(avatarRect);
                // The avatar rect is shifted by the same offsets as the start rect, so both points
                // are in the same coordinates.
                avatarRect.offset(-favoriteIconOffset, -offsetY);
                targetBounds.left = avatarRect.left;
            }
            new Point();
            // The start position is the tapped view's screen rect moved into the container's
            // coordinates, with the status bar height added back to the top.
            view.getGlobalVisibleRect(tempRect);
            tempRect.offset(-favoriteIconOffset, -offsetY);
            tempRect.top += statusBarHeight;
            favoriteIconContainer.setAlpha(1.0F);
            favoriteIconContainer.setVisibility(View.VISIBLE);
            favoriteIconContainer.setTranslationY(tempRect.top);
            favoriteIconContainer.setTranslationX(tempRect.left);
            favoriteCircle.setInnerCircleRadiusProgress(0.0F);
            favoriteCircle.setOuterCircleRadiusProgress(0.0F);
            favoriteDots.setCurrentProgress(0.0F);
            // Burst timing: outer circle 0–250 ms, inner circle 200–400 ms, dots and rotation
            // 50–650 ms.
            ObjectAnimator outerCircleAnimator = ObjectAnimator.ofFloat(favoriteCircle, CircleView.OUTER_CIRCLE_RADIUS_PROGRESS, new float[]{0.1F, 1.0F});
            outerCircleAnimator.setDuration(250L);
            outerCircleAnimator.setInterpolator(ReactionsContainerView.decelerateInterpolator);
            ObjectAnimator innerCircleAnimator = ObjectAnimator.ofFloat(favoriteCircle, CircleView.INNER_CIRCLE_RADIUS_PROGRESS, new float[]{0.1F, 1.0F});
            innerCircleAnimator.setDuration(200L);
            innerCircleAnimator.setStartDelay(200L);
            innerCircleAnimator.setInterpolator(ReactionsContainerView.decelerateInterpolator);
            ObjectAnimator dotsAnimator = ObjectAnimator.ofFloat(favoriteDots, DotsView.DOTS_PROGRESS, new float[]{0.0F, 1.0F});
            dotsAnimator.setDuration(600L);
            dotsAnimator.setStartDelay(50L);
            dotsAnimator.setInterpolator(ReactionsContainerView.accelerateDecelerateInterpolator);
            ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(favoriteDots, DotsView.ROTATION, new float[]{0.0F, 45.0F});
            rotationAnimator.setDuration(600L);
            rotationAnimator.setStartDelay(50L);
            rotationAnimator.setInterpolator(ReactionsContainerView.accelerateDecelerateInterpolator);
            this.favoriteBurstAnimator = new AnimatorSet();
            this.favoriteBurstAnimator.playTogether(new Animator[]{outerCircleAnimator, innerCircleAnimator, dotsAnimator, rotationAnimator});
            this.favoriteMoveAnimator = new AnimatorSet();
            this.favoriteMoveAnimator.setInterpolator(new DecelerateInterpolator());
            this.favoriteMoveAnimator.setDuration(400L);
            ValueAnimator moveXAnimator = ValueAnimator.ofFloat(new float[]{tempRect.left, targetBounds.left});
            moveXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    if (HomeActivity.this.targetBounds != null && HomeActivity.this.tempRect != null) {
                        float value = (Float) animator.getAnimatedValue();
                        // Progress is 0 at the start x and 1 at the target x.
                        float progress = (value - HomeActivity.this.tempRect.left)
                                / (HomeActivity.this.targetBounds.left - HomeActivity.this.tempRect.left);
                        // Bulge the path sideways, strongest halfway along.
                        float bulge = (progress > 0.5F ? 0.5F - (progress - 0.5F) : progress) * 0.71428573F;
                        // The bulge is kept between 0 and 0.714.
                        if (bulge <= 0.0F) {
                            bulge = 0.0F;
                        } else if (bulge > 0.71428573F) {
                            bulge = 0.71428573F;
                        }
                        // Example: at progress 0.5 the bulge is about 0.357, so an x of 200 is
                        // drawn at about 271.
                        HomeActivity.this.favoriteIconContainer.setTranslationX(value + bulge * value);
                    }
                }
            });
            float targetY = targetBounds.bottom;
            ValueAnimator moveYAnimator = ValueAnimator.ofFloat(new float[]{tempRect.top, targetY});
            moveYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    float value = (Float) animator.getAnimatedValue();
                    HomeActivity.this.favoriteIconContainer.setTranslationY(value);
                }
            });
            this.favoriteMoveAnimator.playTogether(new Animator[]{moveXAnimator, moveYAnimator});
            favoriteAnimator = new AnimatorSet();
            // The burst starts only after the flight ends, at the landing spot.
            favoriteAnimator.play(this.favoriteBurstAnimator).after(this.favoriteMoveAnimator);
            if (listener != null) {
                favoriteAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (listener != null) {
                            listener.onAnimationEnd(animation);
                        }
                        if (!HomeActivity.this.getSelf().isFinishing()) {
                            ViewAnimations.fadeOut(HomeActivity.this.favoriteIconContainer);
                        }
                    }
                });
            }
            favoriteAnimator.start();
        } else if (listener != null) {
            listener.onAnimationEnd(null);
        }
    }

    /**
     * Saving to the favorites collection first plays the favorite flight and reports the pick when
     * it ends; any other collection is reported at once.
     */
    public void onCollectionPicked(final JSONObject collection, final String source, View view, final CollectionPicker.CollectionPickerListener listener) {
        if (CollectionCache.isFavorites(collection)) {
            animateFavorite(view, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    HomeActivity.this.saveToCollection(collection, source, listener);
                }
            });
        } else {
            saveToCollection(collection, source, listener);
        }
    }

    /**
     * Reports the picked collection to the picker's listener.
     */
    private void saveToCollection(JSONObject collection, String source, CollectionPicker.CollectionPickerListener listener) {
        if (listener != null) {
            listener.onSelected(collection);
        }
    }

    /**
     * Does nothing when the overlay controller was not created.
     */
    public void showSearchOverlay(View view, String source, SearchOverlayController.SearchOverlayListener listener) {
        SearchOverlayController overlay = this.searchOverlay;
        if (overlay != null) {
            overlay.show(view, source, listener);
        }
    }

    /**
     * Builds the favorite tooltip once, with its arrow on the side that matches the text
     * direction. Each call binds the newest collection and item. A hidden tooltip slides in, and
     * it hides 2.5 s after the slide ends.
     */
    private void showFavoriteTooltip(final JSONObject collection, JSONObject item) {
        if (favoriteArrowSize == 0) {
            favoriteArrowSize = ResourceUtils.getDimensionPixelSize(R.dimen.favorite_tooltip_arrow_container_size);
            favoriteArrowOffset = favoriteArrowSize / 2;
        }
        if (this.favoriteTooltip == null) {
            int inset = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
            this.favoriteTooltip = (ViewGroup) findViewById(R.id.bottom_tooltip_favorite_container);
            ViewGroup innerContainer = (ViewGroup) this.favoriteTooltip.findViewById(R.id.bottom_tooltip_favorite_inner_container);
            View rightArrowView = this.favoriteTooltip.findViewById(R.id.bottom_tooltip_favorite_arrow_view_right);
            View leftArrowView = this.favoriteTooltip.findViewById(R.id.bottom_tooltip_favorite_arrow_view_left);
            if (getLocale().isRtl()) {
                rightArrowView.setVisibility(View.GONE);
                leftArrowView.setVisibility(View.VISIBLE);
            } else {
                rightArrowView.setVisibility(View.VISIBLE);
                leftArrowView.setVisibility(View.GONE);
            }
            this.favoriteTooltip.setAlpha(0.0F);
            this.favoriteTooltip.setTranslationX(-inset);
            View itemView = LayoutInflater.from(this).inflate(R.layout.list_item_collection_item_favorites, this.favoriteTooltip, false);
            ViewUtils.Size size = ViewUtils.getFavoritesRowSize();
            favoritesTooltipHolder = new CollectionAdapter.FavoritesCardHolder(itemView, size.width, size.height);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size.height,
                    ResourceUtils.getDimensionPixelSize(R.dimen.favorites_list_row_height), 17);
            int strokeWidth = ResourceUtils.getDimensionPixelSize(R.dimen.favorite_tooltip_stroke_width);
            params.setMargins(strokeWidth, strokeWidth, strokeWidth, strokeWidth);
            innerContainer.addView(itemView, params);
            ViewCompat.setTranslationZ((View) this.favoriteTooltip, (float) ScreenUtils.dpToPx(getSelf(), 10));
            // Measuring with unspecified specs gives a height before the first layout, which the
            // slide-in start position needs.
            this.favoriteTooltip.measure(0, 0);
            this.favoriteTooltip.requestLayout();
        }
        // Binding happens before the shown check, so a tooltip already on screen updates its
        // content without animating again.
        favoritesTooltipHolder.bindCollection(collection, item, 0,
                (selected, position, holder) -> onFavoriteTooltipSelected(collection, selected, position, holder));
        if (this.favoriteTooltipShown) {
            return;
        }
        this.favoriteTooltipShown = true;
        this.favoriteTooltip.removeCallbacks(hideFavoriteTooltip);
        ViewGroup tooltip = this.favoriteTooltip;
        // The tooltip starts half its height above its place and slides down to the arrow offset.
        tooltip.setTranslationY(-(tooltip.getMeasuredHeight() / 2));
        this.favoriteTooltip.setVisibility(View.VISIBLE);
        this.favoriteTooltip.animate().cancel();
        this.favoriteTooltip.animate().setListener(null);
        // Pending animations and the old listener are removed first, so an earlier hide cannot
        // fire during this slide.
        this.favoriteTooltip.animate().setDuration(200L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                HomeActivity.this.favoriteTooltip.postDelayed(HomeActivity.this.hideFavoriteTooltip, 2500L);
            }
        }).setInterpolator(ViewAnimations.decelerateInterpolator).translationY(favoriteArrowOffset).alpha(1.0F);
    }

    /**
     * Tapping the tooltip hides it and opens the profile tab. 320 ms later the collection opens in
     * the profile page. Nothing else happens when profile is already selected.
     */
    private void onFavoriteTooltipSelected(JSONObject collection, JSONObject item, int position, RecyclerView.ViewHolder holder) {
        favoriteTooltip.removeCallbacks(hideFavoriteTooltip);
        favoriteTooltipShown = false;
        ViewAnimations.fadeOut(favoriteTooltip);
        if (tabLayout.getSelectedTabPosition() != TabPagerAdapter2.profileTab) {
            tabLayout.getTabAt(TabPagerAdapter2.profileTab).select();
            ((TabSelectable) tabLayout.getTabAt(TabPagerAdapter2.profileTab).getCustomView()).setTabSelected(true);
            pagerAdapter.getUserProfile().setVisible2(true);
            runDelayed(() -> openFavoriteInProfile(collection), 320L);
        }
    }

    private void openFavoriteInProfile(JSONObject collection) {
        pagerAdapter.getUserProfile().openObject(collection);
    }

    /**
     * Inflates the bottom tooltip on first use, sets its message, and places it so its arrow
     * points at the middle of the profile tab. In left-to-right layouts the left arrow view is
     * moved to the bottom-right corner.
     */
    private View buildBottomTooltip(int messageId) {
        View tabContainer = (View) profileTab.getParent();
        View arrowView;
        if (tooltipView == null) {
            tooltipView = ((ViewStub) findViewById(R.id.bottom_tooltip_container)).inflate();
            ViewCompat.setTranslationZ(tooltipView, (float) ScreenUtils.dpToPx(getSelf(), 10));
            tooltipText = (TextView) tooltipView.findViewById(R.id.bottom_tooltip_text_view);
            tooltipText.setText(messageId);
            tooltipView.measure(0, 0);
            tooltipView.requestLayout();
            arrowView = tooltipView.findViewById(R.id.bottom_tooltip_arrow_view_left);
            View rightArrowView = tooltipView.findViewById(R.id.bottom_tooltip_arrow_view_right);
            // In left-to-right layouts the arrow view is moved to the right edge, and the right
            // arrow view is made visible.
            if (!getLocale().isRtl()) {
                arrowView.setVisibility(View.GONE);
                rightArrowView.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(arrowView.getLayoutParams());
                if (AndroidVersions.isSdkAtLeast(17)) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_END);
                }
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                arrowView.setLayoutParams(params);
            }
            tooltipView.setVisibility(View.GONE);
        } else {
            tooltipText.setText(messageId);
            tooltipView.measure(0, 0);
            tooltipView.requestLayout();
            arrowView = tooltipView.findViewById(R.id.bottom_tooltip_arrow_view_left);
        }
        if (tooltipHorizontalInset == 0) {
            tooltipHorizontalInset = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
        }
        // Example: a 216 px tab, a 12 px inset and a 24 px arrow give 216 / 2 − 12 − 12 = 84. A
        // 400 px tooltip on a tab ending at 1080 then sits at 1080 − 400 − 84 = 596.
        int arrowCenterX = tabContainer.getMeasuredWidth() / 2 - tooltipHorizontalInset - arrowView.getMeasuredWidth() / 2;
        int tooltipX = (getLocale().isRtl() ? tabContainer.getLeft() : tabContainer.getRight() - tooltipView.getMeasuredWidth()) - arrowCenterX;
        tooltipView.setTranslationX(tooltipX);
        return tooltipView;
    }

    public int getTabOffsetX() {
        return tabOffsetX;
    }

    public void setOffsetChangeListener(OffsetChangeListener offsetChangeListener) {
        this.offsetChangeListener = offsetChangeListener;
    }

    /**
     * Drains the queue from the head. An action added while draining also runs before this
     * returns.
     */
    public void runPendingActions() {
        while (!pendingActions.isEmpty()) {
            pendingActions.poll().run();
        }
    }

    public void onReady() {}

    /**
     * Icon-and-label tab. An optional tint sets its unselected color, and selection changes the
     * icon color and the tab width.
     */
    private class HomeTabView extends FrameLayout implements TabSelectable {
        View container;
        AppCompatImageView iconView;
        TextView labelView;
        TextView badgeView;
        Integer tintColor;
        AnimatorSet selectionAnimator;

        public HomeTabView(Context context, int icon, int label) {
            this(context, icon, label, null);
        }

        public HomeTabView(Context context, int icon, int label, Integer color) {
            super(context);
            init(icon, label, color);
        }

        /**
         * Inflates the tab and applies the tint or the default color. The label always ends in the
         * selected color; only the icon keeps the tint. The first tab built in the process
         * computes the shared widths.
         */
        private void init(int icon, int label, Integer color) {
            inflate(getContext(), R.layout.view_custom_tab, this);
            tintColor = color;
            container = findViewById(R.id.container);
            iconView = (AppCompatImageView) findViewById(R.id.icon_image_view);
            iconView.setImageResource(icon);
            labelView = (TextView) findViewById(R.id.text_view);
            if (color != null) {
                labelView.setTextColor(color.intValue());
                iconView.setColorFilter(color.intValue());
            } else {
                labelView.setTextColor(HomeActivity.this.tabIconColor);
                iconView.setColorFilter(HomeActivity.this.tabIconColor);
            }
            String text = AppTextUtils.toTitleCase(HomeActivity.this.getBaseContext().getResources().getString(label));
            labelView.setText(text);
            labelView.setTextColor(HomeActivity.this.tabIconColorSelected);
            badgeView = (TextView) findViewById(R.id.badge);
            // Example for a 1080 px screen: 1080 / 4 = 270, so wide = 324, and narrow becomes
            // (1080 − 324) / 3 = 252.
            if (HomeActivity.narrowTabWidth == -1) {
                // The first tab is 20% wider than the rest, which share the remaining width.
                int screenWidth = ScreenUtils.getScreenWidth((Context) HomeActivity.this.getSelf());
                HomeActivity.narrowTabWidth = screenWidth / 4;
                HomeActivity.wideTabWidth = (int) (HomeActivity.narrowTabWidth + HomeActivity.narrowTabWidth * 0.2F);
                HomeActivity.narrowTabWidth = (screenWidth - HomeActivity.wideTabWidth) / 3;
                HomeActivity.navigationBarSize = ResourceUtils.getDimensionPixelSize(R.dimen.bottom_bar_navigation_size);
            }
        }

        /**
         * Sets only the text; visibility is set separately through setBadgeVisibility.
         */
        public void setBadgeCount(int count) {
            badgeView.setText(String.valueOf(count));
        }

        public void setBadgeVisibility(int visibility) {
            badgeView.setVisibility(visibility);
        }

        /**
         * Editing builds keep the icon's aspect ratio; other builds stretch it to the square size.
         */
        public void setIconSize(int size) {
            if (AppConstants.isEditingEnabled) {
                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            iconView.getLayoutParams().height = size;
            iconView.getLayoutParams().width = size;
        }

        /**
         * Selected tabs use the selected color. Unselected ones return to their tint or the
         * default color, and the width animation starts from wherever the previous one stopped.
         */
        @Override
        public void setTabSelected(boolean selected) {
            int color;
            if (selected) {
                color = HomeActivity.this.tabIconColorSelected;
            } else {
                Integer tint = tintColor;
                color = tint != null ? tint.intValue() : HomeActivity.this.tabIconColor;
            }
            iconView.setColorFilter(color);
            selectionAnimator = HomeActivity.this.animateTabWidths(selected, selectionAnimator, labelView, iconView, this);
        }
    }

    interface TabSelectable {
        void setTabSelected(boolean selected);
    }

    /**
     * Profile tab with the user's round avatar, a badge for unread notifications plus messages,
     * and a short-lived favorite count bubble.
     */
    private class ProfileTabView extends FrameLayout implements TabSelectable {
        View imageContainer;
        CustomImageView avatarView;
        TextView badgeView;
        TextView labelView;
        View imageGroup;
        View favoriteContainer;
        TextView favoriteCountView;
        AnimatorSet selectionAnimator;
        /**
         * Fades the favorite bubble out over 250 ms if it is still shown.
         */
        Runnable hideFavoriteRunnable = new Runnable() {
            @Override
            public void run() {
                if (ProfileTabView.this.favoriteShown) {
                    ViewAnimations.fadeOut(ProfileTabView.this.favoriteContainer, 250);
                    ProfileTabView.this.favoriteShown = false;
                }
            }
        };
        boolean favoriteShown = false;

        public ProfileTabView(Context context) {
            super(context);
            initViews();
        }

        /**
         * Inflates the tab, loads the avatar, and shows the current unread total at once.
         */
        private void initViews() {
            inflate(getContext(), R.layout.view_custom_tab_profile, this);
            imageContainer = findViewById(R.id.image_view_container);
            avatarView = (CustomImageView) findViewById(R.id.image_view_avatar);
            avatarView.applyCircleCrop();
            badgeView = (TextView) findViewById(R.id.text_view_badge);
            labelView = (TextView) findViewById(R.id.text_view);
            labelView.setTextColor(HomeActivity.this.tabIconColorSelected);
            imageGroup = findViewById(R.id.image_view_group);
            refreshAvatar();
            setBadgeCount(HomeActivity.this.getTotalUnreadCount());
        }

        /**
         * Selection swaps the avatar ring between the accent and the muted background, then
         * animates the tab width.
         */
        @Override
        public void setTabSelected(boolean selected) {
            if (selected) {
                imageContainer.setBackgroundResource(R.drawable.bg_core_accent_circle);
            } else {
                imageContainer.setBackgroundResource(R.drawable.bg_home_tab_circle_muted);
            }
            selectionAnimator = HomeActivity.this.animateTabWidths(selected, selectionAnimator, labelView, imageGroup, this);
        }

        /**
         * Signed-in users see their own avatar; signed-out users get the default avatar.
         */
        public void refreshAvatar() {
            if (SessionManager.getInstance().isLoggedIn()) {
                AvatarUtils.loadCurrentUserAvatar(avatarView);
            } else {
                AvatarUtils.loadAvatar(avatarView, null);
            }
        }

        /**
         * A count of zero or below hides the badge instead of showing 0.
         */
        public void setBadgeCount(int count) {
            if (count > 0) {
                badgeView.setText(String.valueOf(count));
                badgeView.setVisibility(View.VISIBLE);
            } else {
                badgeView.setVisibility(View.GONE);
            }
        }

        /**
         * Shows the favorites count for 2.5 s, fading in over 600 ms, on Marshmallow and later
         * only. Calls while the bubble is shown are ignored, so its number is not updated until it
         * hides.
         */
        public void showFavoriteCount(int count) {
            boolean supported = AndroidVersions.marshmallowOrLater;
            if (supported) {
                if (favoriteShown) {
                    return;
                }
                if (favoriteContainer == null) {
                    favoriteContainer = findViewById(R.id.favorite_icon_container);
                    favoriteCountView = (TextView) favoriteContainer.findViewById(R.id.text_view_count);
                }
                favoriteContainer.removeCallbacks(hideFavoriteRunnable);
                favoriteCountView.setText(String.valueOf(count));
                ViewAnimations.fadeInDuration(favoriteContainer, 600);
                favoriteContainer.postDelayed(hideFavoriteRunnable, 2500L);
                favoriteShown = supported;
            }
        }
    }

    /**
     * Receives the center FAB's horizontal offset on each frame of animateTabWidths.
     */
    public interface OffsetChangeListener {
        void onChange(int offsetX);
    }
}
