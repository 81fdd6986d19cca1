/*
 * Shows one user's profile: a collapsing header with cover, avatar, name, location and views line,
 * about text, link icons, follow or edit button and three counter tiles, above a tab strip tied to
 * a ViewPager of list pages. The user JSON comes from arguments or saved state through setUser,
 * which also decides whether this is the signed-in user's own profile. onCreateView builds the
 * views, render and renderProfile fill them from userJson, and setupPager then builds the adapter
 * and calls requestProfile, whose response replaces userJson and renders again. An AppBarLayout
 * offset listener drives the collapse using measurements cached in int fields, where zero means
 * "measure again". A broadcast receiver, registered in onActivityCreated and unregistered in
 * onDetach, keeps the own profile's counts and drafts tab current.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.CollectionsPopupActivity;
import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.activities.FragmentWrapperActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.activities.ImagePreviewActivity;
import com.garralix.android.activities.NewEditorActivity;
import com.garralix.android.activities.NotificationListActivity;
import com.garralix.android.activities.PrivateMessageListActivity;
import com.garralix.android.activities.UserProfileActivity;
import com.garralix.android.activities.UserProfileEditActivity;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.flavor.Flavor;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.AppFlags;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.ConditionalTask;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.FollowManager;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ShareUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.TransitionUtils;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.util.cache.CacheManager;
import com.garralix.android.views.UserAvatarImageView;
import com.garralix.android.views.actions.SearchOverlayController;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconFontDrawable;
import com.garralix.android.views.lists.TabPagerAdapter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends FabFragment {

    /**
     * Inside a NavigationFragment host the reactions list is pushed into that host, with a tag
     * ending in userId so each user's list gets its own tag. With no such host it opens in a
     * wrapper activity chosen by fragment name, and the same user JSON is passed either way.
     */
    private void onReactionsClick(View view) {
        NavigationFragment contentFragment = getContentFragment();
        if (contentFragment != null) {
            contentFragment.replaceFragment(ProfileReactionsFragment.newInstance(userJson), "userReactions" + userId);
        } else {
            FragmentWrapperActivity.start(getActivity(), "UserReactionsFragment", userJson);
        }
    }

    /**
     * Routed like onReactionsClick, for the followers list.
     */
    private void onFollowersClick(View view) {
        NavigationFragment contentFragment = getContentFragment();
        if (contentFragment != null) {
            contentFragment.replaceFragment(UserFollowersFragment.newInstance(userJson), "userFollowers" + userId);
        } else {
            FragmentWrapperActivity.start(getActivity(), "UserFollowersFragment", userJson);
        }
    }

    /**
     * Routed like onReactionsClick, for the followings list.
     */
    private void onFollowingsClick(View view) {
        NavigationFragment contentFragment = getContentFragment();
        if (contentFragment != null) {
            contentFragment.replaceFragment(UserFollowingsFragment.newInstance(userJson), "userFollowings" + userId);
        } else {
            FragmentWrapperActivity.start(getActivity(), "UserFollowingsFragment", userJson);
        }
    }

    private void onShareClick(View view) {
        ShareUtils.shareUser(getActivity(), userJson);
    }

    /**
     * Names accepted as tabToOpen. selectInitialTab turns them into pager positions; followings
     * and reactions match no pager tab, so they leave position zero.
     */
    static final String TAB_PROJECTS = "projects";
    static final String TAB_FOLLOWINGS = "followings";
    public static final String TAB_REACTIONS = "reactions";
    static final String TAB_BOOKMARKS = "bookmarks";
    static final String TAB_DRAFTS = "drafts";
    static final String TAB_PHOTOS = "photos";

    /**
     * KEY_USER is used only for saved instance state. Arguments carry the user through
     * CraftDataStore.putUserInBundle instead.
     */
    static final String KEY_USER = "user";
    static final String KEY_TAB_TO_OPEN = "tabToOpen";
    static final String KEY_PLACEHOLDER_SIZE = "placeholderSize";
    static final String KEY_SHARED_ELEMENT = "usingSharedElementTransition";

    /**
     * With a null user no arguments are set at all. onCreate then keeps the defaults (projects
     * tab, placeholder size 0, no shared element transition), and userJson stays null.
     */
    public static ProfileFragment newInstance(JSONObject user, String tabToOpen, int placeholderSize, boolean usesSharedElementTransition) {
        ProfileFragment fragment = new ProfileFragment();
        if (user != null) {
            Bundle args = new Bundle();
            CraftDataStore.putUserInBundle(args, user);
            args.putString(KEY_TAB_TO_OPEN, tabToOpen);
            args.putInt(KEY_PLACEHOLDER_SIZE, placeholderSize);
            args.putBoolean(KEY_SHARED_ELEMENT, usesSharedElementTransition);
            fragment.setArguments(args);
        }
        return fragment;
    }

    protected ProfileTabView projectsTab;

    @Override
    public String getTrackingName() {
        // isMyProfile is computed by setUser in onCreate, so before that this returns the
        // other-user name.
        return (this.isMyProfile) ? "My Profile View" : "Profile View";
    }

    @Override
    public Object[] getTrackingArgs() {
        // Alternating key and value pairs. userId may still be null here, and the username falls
        // back to an empty string when no user is held.
        return new Object[] {
                "User ID",
                this.userId,
                "Username",
                (userJson != null) ? userJson.optString("username") : ""
        };
    }

    /**
     * draftsTab is created lazily by updateDraftsTab. draftsTabItem is the TabLayout tab that
     * wraps it; it is non-null while the tab is added and is cleared when the tab is removed.
     */
    protected ProfileTabView draftsTab;
    protected ProfileTabView waitingApprovalTab;
    protected ProfileTabView photosTab;
    protected ProfileTabView bookmarksTab;
    protected TabLayout.Tab draftsTabItem;

    /**
     * Replaced wholesale by setUser and by each successful requestProfile response. Most renderers
     * do nothing while it is null.
     */
    private JSONObject userJson;
    private boolean isMyProfile = false;
    /**
     * Boxed; it stays null until setUser receives a non-null user, so code that unboxes it must
     * run after that.
     */
    Long userId;

    protected ViewPager viewPager;

    /**
     * Avatar sizes for the expanded header and the collapsed toolbar. avatarScale is their ratio;
     * for example a collapsed size of 40 over 96 gives about 0.417.
     */
    private int pictureSize;
    private int collapsedAvatarSize;

    private float avatarScale;

    protected TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    protected View listContainer;
    private View loaderContainer;
    private TextView nameView;
    private TextView toolbarNameView;
    private TextView locationView;
    private TextView aboutView;
    private View headerContainer;
    private View toolbarAvatarAnchor;
    private UserAvatarImageView toolbarAvatarView;
    private AppBarLayout appBarLayout6;
    private CollapsingToolbarLayout collapsingToolbar;
    private View aboutContainer;

    private View rootView;

    private View avatarClickTarget;
    private View buttonsDivider;

    private TextView shareView;

    private Toolbar toolbar;
    private IconFontDrawable toolbarMenuHelper;
    private View toolbarButtonsContainer;
    private View privateMessagesButton;
    private AppCompatImageView privateMessagesIcon;
    private View notificationsButton;
    private AppCompatImageView notificationsIcon;
    private TextView privateMessagesBadge;
    private TextView notificationsBadge;
    private CustomImageView coverImageView;
    TextView instagramLinkView;
    TextView youtubeLinkView;
    TextView personalLinkView;
    private TextView toolbarSearchIcon;
    private LinearLayout topTabsContainer;
    private ProfileTabHolder reactionsTabHolder;
    private ProfileTabHolder followersTabHolder;
    private ProfileTabHolder followingTabHolder;

    protected UserAvatarImageView profileAvatarView;

    private FloatingActionButton createFab;
    private View fabContainer;
    private View toolbarPictureSpace;

    private int accentColor;
    private int whiteColor;

    private ViewUtils.Size coverSize;

    private TextView editProfileButton;
    private TextView followButton;

    /**
     * Private thread for another user's profile, fetched on the first message tap. Later taps open
     * it directly, with no new request.
     */
    JSONObject forumThreadJson;

    /**
     * resumedOnce limits loadIfVisible to a single setupPager call.
     */
    boolean resumedOnce = false;

    /**
     * contentShown makes showContent cross-fade only once, and showUser clears it again.
     * skipReload makes onDataReady act only on its first call.
     */
    boolean contentShown = false;
    boolean skipReload = false;
    private SearchOverlayController searchBoxController;

    /**
     * Listens for the listed actions. Most callbacks act only for the own profile, because the
     * counts they refresh come from local caches and the session rather than from the viewed user.
     */
    BroadcastManagerHelper.ActionReceiver broadcastReceiver = new BroadcastManagerHelper.ActionReceiver(
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_CRAFT_ITEMS_SUCCESS",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_PHOTO_REPORT_SUCCESS",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COLLECTIONS_UPDATE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UPDATE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_PUBLISHED",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_WILL_FIRST_SAVE",
            "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_UNREAD_NOTIFICATIONS_UPDATE") {
        @Override
        public void onUnreadNotifications(Intent intent) {
            ProfileFragment.this.updateBadges();
        }

        // Tests bit value 4 of the reason. For example a reason of 6 has it set and refreshes the
        // project count, while 2 does not and refreshes the drafts tab instead. No own-profile
        // check is made here.
        @Override
        public void onItemWillFirstSave(Intent intent, long projectId, int draftSaveReason) {
            if ((draftSaveReason & 4) != 0) {
                ProfileFragment.this.updateProjectsCount(false);
            } else {
                ProfileFragment.this.updateDraftsTab();
            }
        }

        @Override
        public void onUserPhotoReportSuccess(Intent intent) {
            if (ProfileFragment.this.isMyProfile) {
                ProfileFragment.this.updatePhotosCount();
            }
        }

        @Override
        public void onCollectionsUpdate(Intent intent) {
            // Only add and delete actions whose item can still be read from the weak cache change
            // the count. The count is the cache size of collection type 2, the same source
            // updateBookmarksCount uses.
            if (intent != null && ProfileFragment.this.isMyProfile) {
                String action = intent.getStringExtra("action");
                if (("addItem".equals(action) || "deleteItem".equals(action))
                        && CraftDataStore.getItemFromWeakCache(intent) != null) {
                    int count = CollectionCache.sizeOfType(2);
                    if (ProfileFragment.this.bookmarksTab != null) {
                        ProfileFragment.this.bookmarksTab.setTitle(String.valueOf(count));
                    }
                }
            }
        }

        @Override
        public void onUserCraftItemsSuccess() {
            if (ProfileFragment.this.isMyProfile) {
                ProfileFragment.this.updateDraftsTab();
                ProfileFragment.this.updateProjectsCount(false);
            }
        }

        @Override
        public void onUserUpdate(Intent intent) {
            if (ProfileFragment.this.isMyProfile) {
                // Re-renders from the session copy of the user without updating counters, because
                // updateUser renders with updateCounts false.
                ProfileFragment.this.updateUser(SessionManager.getInstance().getUser());
            }
        }

        @Override
        public void onToggleFollow(Intent intent, String reason, String sourcePage, boolean followed) {
            // my profile only refreshes followings
            if (ProfileFragment.this.isMyProfile && ProfileFragment.this.followingTabHolder != null) {
                // The count comes from FollowManager's running total, not from userJson, so it
                // reflects follows made anywhere in the app.
                ProfileFragment.this.followingTabHolder.setCount(String.valueOf(FollowManager.totalFollowCount()));
            }
        }

        @Override
        public void onItemUpdate(Intent intent, long projectId, long authorId, long previousCollectionId, long currentCollectionId) {
            if (ProfileFragment.this.isMyProfile) {
                ProfileFragment.this.updateDraftsTab();
                ProfileFragment.this.updateProjectsCount(false);
            }
        }

        @Override
        public void onItemDelete(Intent intent, long authorId, long projectId, long previousCollectionId, boolean isAuthorFollowed, long currentCollectionId) {
            // The delete and publish callbacks also require userJson, unlike the update callback
            // above.
            if (ProfileFragment.this.userJson != null && ProfileFragment.this.isMyProfile) {
                ProfileFragment.this.updateDraftsTab();
                ProfileFragment.this.updateProjectsCount(false);
            }
        }

        @Override
        public void onItemPublished(Intent intent, long projectId, long authorId, long previousCollectionId) {
            if (ProfileFragment.this.userJson != null && ProfileFragment.this.isMyProfile) {
                ProfileFragment.this.updateDraftsTab();
                ProfileFragment.this.updateProjectsCount(false);
            }
        }

    };
    /**
     * tabLayoutContainer slides up while the header collapses, and topContainer is sized in
     * onCreateView to the cover height plus coverBottomSpacing.
     */
    private View tabLayoutContainer;
    private View topContainer;

    /**
     * Set by updateScreenSize; the cover size and the offset calculations in the collapse listener
     * are based on it.
     */
    private int screenSize;

    int spacingInset;
    int spacingInsetHalf;
    int spacingInsetQuarter;
    int toolbarSize;

    private int coverBottomSpacing;

    int textSizeLarge;
    int headerContentBottom;
    int headerOffset;
    int headerBottomLimit;
    private View tabLayoutInnerContainer;
    int locationBottomMargin;
    int pictureTitleSpacing;
    int aboutTopPadding;
    int collapsedPictureLeftSpacing;
    int collapsedPictureRightSpacing;
    int buttonsTopPadding;
    int followButtonHeight;
    int buttonsCollapsedMargin;
    int collapsedTextSize;
    /**
     * Read through ResourceUtils when the fragment is constructed, before any view exists.
     * ProfileTabView reads them when it is built and whenever its selection changes.
     */
    private int tabUnselectedColor = ResourceUtils.getColor(R.color.profile_tab_unselected);
    private int tabUnselectedCollapsedColor = ResourceUtils.getColor(R.color.profile_tab_unselected_collapsed);
    private int tabSelectedColor = ResourceUtils.getColor(R.color.accent);
    private int tabWhiteColor = ResourceUtils.getColor(R.color.white);
    /**
     * tabLayoutHeightDelta is the expanded height minus the collapsed height, which is how far the
     * tab strip moves up at full collapse. For example 72 minus 48 gives 24.
     */
    int tabLayoutHeight;
    int tabLayoutCollapsedHeight;
    int tabLayoutContainerHeight;
    int tabLayoutHeightDelta;

    /**
     * Read from the app Flavor in onCreate.
     */
    private boolean canUseCache;
    private boolean canUseFeatures;

    /**
     * Set to the login state when the view is created. The ConditionalTask loads the profile on a
     * true condition only when this was false, and clears it on a false condition.
     */
    private boolean isMyProfileLoaded;
    private boolean userLoaded = false;

    int collapsedNameWidth = 0;

    /**
     * Defaults that onCreate overrides from arguments, but not when restoring from saved state.
     */
    String initialTabName = TAB_PROJECTS;
    int placeholderSize = 0;
    boolean usesSharedElementTransition = false;

    boolean resumedFlag = false;

    boolean finishedTransition = false;

    boolean initialTabSelected = false;

    /**
     * Bound to the thread that constructs the fragment. setUserVisibleHint uses it to debounce
     * loadIfVisible.
     */
    Handler handler = new Handler();

    /**
     * Starts false, so hideFab does nothing until showFab has run once.
     */
    boolean fabShown = false;

    /**
     * Only the user JSON is saved. The tab name, placeholder size and transition flag are not, so
     * a restored fragment runs with their defaults.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (userJson != null) {
            outState.putString(KEY_USER, userJson.toString());
        }
    }

    /**
     * Saved state takes precedence over arguments. A missing saved user parses "{}", which setUser
     * accepts as user id 0, and requestProfile later skips it. A parse failure is logged and
     * leaves userJson null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Flavor conf = CraftApplication.requireInstance().getConfiguration();
        canUseCache = conf.isSyncEnabled();
        canUseFeatures = conf.isSocial();
        if (savedInstanceState != null) {
            try {
                setUser(new JSONObject(savedInstanceState.getString(KEY_USER, "{}")));
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        } else if (getArguments() != null) {
            final Bundle args = getArguments();
            setUser(CraftDataStore.getUserFromBundle(args));

            initialTabName = args.getString(KEY_TAB_TO_OPEN, TAB_PROJECTS);
            placeholderSize = args.getInt(KEY_PLACEHOLDER_SIZE, 0);
            usesSharedElementTransition = args.getBoolean(KEY_SHARED_ELEMENT, false);
        }
    }

    /**
     * Uses the shorter side on a landscape non-large screen and the width otherwise. For example a
     * 2340 by 1080 phone gets 1080 in either orientation, while a large screen always gets its
     * current width.
     */
    private void updateScreenSize() {
        DisplayMetrics metrics = ScreenUtils.getDisplayMetrics(getContext());
        if ((!isLargeScreen()) && metrics.heightPixels < metrics.widthPixels) {
            screenSize = ScreenUtils.getDisplayMetrics(getContext()).heightPixels;
        } else {
            screenSize = ScreenUtils.getDisplayMetrics(getContext()).widthPixels;
        }
    }

    /**
     * The first branch reuses the view that is kept while the fragment sits in a navigation host.
     * The own profile is refreshed from the session there, because edits may have happened while
     * the fragment was off screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Return early when the view already exists.
        if (hasContentFragment() && rootView != null) {
            if (isMyProfile) {
                userJson = SessionManager.getInstance().getUser();
                if (userJson != null) {
                    updateUser(userJson);
                }
            }
            return rootView;
        }

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_user_profile_v2, container, false);

        // Dimensions are read again on each inflation, so configuration changes are picked up.
        locationBottomMargin = ResourceUtils.getDimensionPixelOffset(R.dimen.profile_location_bottom_margin);
        pictureTitleSpacing = ResourceUtils.getDimensionPixelOffset(R.dimen.profile_picture_title_spacing);
        aboutTopPadding = ResourceUtils.getDimensionPixelOffset(R.dimen.profile_about_container_top_padding);
        collapsedPictureLeftSpacing = ResourceUtils.getDimensionPixelOffset(R.dimen.profile_collapsed_profile_picture_left_spacing);
        collapsedPictureRightSpacing = ResourceUtils.getDimensionPixelOffset(R.dimen.profile_collapsed_profile_picture_right_spacing);
        buttonsTopPadding = ResourceUtils.getDimensionPixelOffset(R.dimen.profile_buttons_container_top_padding);
        followButtonHeight = ResourceUtils.getDimensionPixelOffset(R.dimen.follow_button_height);
        buttonsCollapsedMargin = ResourceUtils.getDimensionPixelOffset(R.dimen.profile_buttons_container_collapsed_margin);
        collapsedTextSize = ResourceUtils.getDimensionPixelSize(R.dimen.user_profile_text_size_collapsed);
        spacingInset = ResourceUtils.getDimensionPixelOffset(R.dimen.spacing_inset);
        spacingInsetHalf = ResourceUtils.getDimensionPixelOffset(R.dimen.spacing_inset_half);
        spacingInsetQuarter = ResourceUtils.getDimensionPixelOffset(R.dimen.spacing_inset_quarter);
        toolbarSize = ResourceUtils.getDimensionPixelOffset(R.dimen.toolbar_size);
        textSizeLarge = ResourceUtils.getDimensionPixelSize(R.dimen.text_size_large);

        topTabsContainer = (LinearLayout) rootView.findViewById(R.id.top_tabs_container);

        // Relies on the layout order of the tile row: child 0 is reactions, 1 is followers and 2
        // is following.
        reactionsTabHolder = new ProfileTabHolder(topTabsContainer.getChildAt(0));
        reactionsTabHolder.labelView.setText(LocalizedStrings.getString(R.string.reactions).toLowerCase());
        reactionsTabHolder.container.setOnClickListener(this::onReactionsClick);

        followersTabHolder = new ProfileTabHolder(topTabsContainer.getChildAt(1));
        followersTabHolder.labelView.setText(LocalizedStrings.getString(R.string.followers).toLowerCase());
        followersTabHolder.container.setOnClickListener(this::onFollowersClick);

        followingTabHolder = new ProfileTabHolder(topTabsContainer.getChildAt(2));
        followingTabHolder.labelView.setText(LocalizedStrings.getString(R.string.following).toLowerCase());
        followingTabHolder.container.setOnClickListener(this::onFollowingsClick);

        topContainer = rootView.findViewById(R.id.top_container);
        coverImageView = (CustomImageView) rootView.findViewById(R.id.user_cover_image_view);

        coverImageView.setBackgroundResource(R.color.black_black);
        coverImageView.setMask(R.color.transparent_black_60);

        updateScreenSize();

        // Cover height is capped at profile_max_cover_height. The top container then extends below
        // the cover, for example 300 plus 40 gives 340 px.
        coverSize = ViewUtils.computeAlignedSize(screenSize, 3.4f, true);
        int maxCoverHeight = ResourceUtils.getDimensionPixelSize(R.dimen.profile_max_cover_height);
        if (coverSize.height > maxCoverHeight) {
            coverSize.height = maxCoverHeight;
        }
        // Extend the top container below the cover
        coverBottomSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.profile_cover_bottom_spacing);
        coverImageView.getLayoutParams().height = coverSize.height;
        topContainer.getLayoutParams().height = coverSize.height + coverBottomSpacing;

        // Setup the contact links
        instagramLinkView = (TextView) rootView.findViewById(R.id.icon_instagram_link);

        youtubeLinkView = (TextView) rootView.findViewById(R.id.icon_youtube_link);

        personalLinkView = (TextView) rootView.findViewById(R.id.icon_personal_link);

        shareView = (TextView) rootView.findViewById(R.id.icon_share);

        shareView.setOnClickListener(this::onShareClick);

        toolbarSearchIcon = (TextView) rootView.findViewById(R.id.toolbar_search_icon);

        toolbarNameView = (TextView) rootView.findViewById(R.id.text_view_user_name_toolbar_placeholder);
        // Toolbar name and avatar start invisible. The offset listener fades them in only when the
        // header is fully collapsed.
        toolbarNameView.setAlpha(0.0F);
        nameView = (TextView) rootView.findViewById(R.id.text_view_user_name);

        pictureSize = ResourceUtils.getDimensionPixelSize(R.dimen.user_profile_page_picture_size);
        collapsedAvatarSize = ResourceUtils.getDimensionPixelSize(R.dimen.avatar_size_medium);
        avatarScale = ((float) collapsedAvatarSize) / pictureSize;

        loaderContainer = rootView.findViewById(R.id.loader_container);
        listContainer = rootView.findViewById(R.id.list_container);
        appBarLayout6 = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
        collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar_layout);
        collapsingToolbar.setTitleEnabled(false);
        // The toolbar arrow drawable, recolored by tintToolbar together with the other header
        // icons.
        toolbarMenuHelper = IconFontDrawable.createArrow(getContext(), isTablet());

        toolbarButtonsContainer = rootView.findViewById(R.id.toolbar_buttons_container);
        toolbarPictureSpace = rootView.findViewById(R.id.toolbar_profile_picture_space);

        privateMessagesButton = toolbarButtonsContainer.findViewById(R.id.btn_private_messages);
        privateMessagesIcon = (AppCompatImageView) toolbarButtonsContainer.findViewById(R.id.btn_private_messages_icon);
        privateMessagesBadge = (TextView) toolbarButtonsContainer.findViewById(R.id.btn_private_messages_text_view_badge);

        notificationsButton = toolbarButtonsContainer.findViewById(R.id.btn_notifications);
        notificationsIcon = (AppCompatImageView) toolbarButtonsContainer.findViewById(R.id.btn_notifications_icon);
        notificationsBadge = (TextView) toolbarButtonsContainer.findViewById(R.id.btn_notifications_text_view_badge);

        // The search icon starts hidden; only another user's profile passes it to a
        // SearchOverlayController.
        toolbarSearchIcon.setVisibility(View.GONE);

        // Another user's profile inflates the search stub and drops the toolbar picture space. The
        // own profile wires notifications and private messages behind runWithLogin.
        if (!isMyProfile) {
            toolbarPictureSpace.setVisibility(View.GONE);

            final View searchBoxInflated = ((ViewStub) rootView.findViewById(R.id.search_box_stub)).inflate();
            searchBoxController =
                    new SearchOverlayController(getActivity(), this, rootView, toolbarSearchIcon,
                            searchBoxInflated.findViewById(R.id.search_box_overlay),
                            (FloatingSearchView) searchBoxInflated.findViewById(R.id.floating_search_view), "profile");

        } else {
            notificationsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProfileFragment.this.runWithLogin(new Runnable() {
                        @Override
                        public void run() {
                            ProfileFragment.this.openNotifications();
                        }
                    });
                }
            });
            // This listener is set only for the own profile; another user's profile gets a
            // thread-opening listener further down.
            privateMessagesButton.setOnClickListener(this::onPrivateMessagesClick);
        }

        toolbarAvatarView = (UserAvatarImageView) rootView.findViewById(R.id.toolbar_avatar_image_view);
        toolbarAvatarView.setAlpha(0.0F);
        toolbarAvatarView.clearUser();

        // Anchor that the collapse listener measures to place the name and the avatar.
        toolbarAvatarAnchor = toolbarAvatarView;

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        int desiredWidth = collapsedPictureRightSpacing + collapsedPictureLeftSpacing + collapsedAvatarSize;
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(desiredWidth, collapsedAvatarSize);
        int gravity;
        try {
            gravity = isTablet() ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.START | Gravity.CENTER_VERTICAL;
        } catch (Exception e) {
            ErrorLogger.log(e);
            gravity = 0;
        }
        layoutParams.gravity = gravity;

        if (getActivity() instanceof HomeActivity) {
            setAppBarLayout(appBarLayout6);
        }

        // focusCurrentView returns false in this class, so the else branch runs: locale layout
        // direction on API 17 and up, and the arrow as navigation icon.
        if (focusCurrentView()) {
            setupToolbar(toolbar, false);
            toolbar.setContentInsetsRelative(0, toolbar.getContentInsetEnd());
            toolbar.setContentInsetStartWithNavigation(0);
        } else {
            if (Build.VERSION.SDK_INT >= 17) {
                toolbar.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
            }
            toolbar.setNavigationIcon(toolbarMenuHelper);
        }

        followButton = (TextView) rootView.findViewById(R.id.btn_follow);
        editProfileButton = (TextView) rootView.findViewById(R.id.btn_edit_profile);

        if (!isMyProfile) {
            // The first tap fetches the private thread uncached by userId. onResponse stores it
            // and opens it only while the fragment is attached, and onComplete passes the
            // response's error to the toast helper. Cancelling the fragment's cancel-listener
            // dialog cancels the pending call.
            privateMessagesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (forumThreadJson != null) {
                        openPrivateThread();
                    } else {
                        final ApiCall call = Api.getUncached("/api/secure/forum/thread/private/get.json", "userId", userId);

                        call.enqueue(new ApiCallback() {
                            @Override
                            public void onComplete(ApiResponse response) {
                                ToastUtils.showErrorToast(getActivity(), response.getError());
                            }

                            @Override
                            public void onResponse(ApiResponse response) {
                                forumThreadJson = response.getResult();
                                if (isAttached()) {
                                    openPrivateThread();
                                }
                            }
                        });

                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                call.cancel();
                            }
                        });
                    }
                }

                // Opens the stored thread with -1 and the default locale's string form.
                final void openPrivateThread() {
                    ForumThreadCommentsListActivity.startWithThread(getActivity(), forumThreadJson, -1L, LocaleInfo.getDefault().toString());
                }

            });
        }

        // -1 when no user is set; used only to look up the initial follow state.
        long desiredUserId = userId != null ? userId.longValue() : -1L;

        headerContainer = rootView.findViewById(R.id.header_container);
        aboutContainer = rootView.findViewById(R.id.about_container);

        profileAvatarView = (UserAvatarImageView) rootView.findViewById(R.id.profile_picture);
        profileAvatarView.clearUser();

        avatarClickTarget = profileAvatarView;

        locationView = (TextView) rootView.findViewById(R.id.text_view_user_location);

        // Forces a measure pass when the view has not been laid out yet, so its measured size is
        // not zero.
        if (locationView.getMeasuredHeight() == 0) {
            locationView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        }

        ScreenUtils.dpToPx(getContext(), 130);

        accentColor = ResourceUtils.getColor(R.color.accent);
        whiteColor = ResourceUtils.getColor(R.color.white);

        buttonsDivider = rootView.findViewById(R.id.buttons_divider);
        buttonsDivider.setVisibility(View.VISIBLE);

        // 3 dp, used as the tab container's elevation once the header is fully collapsed.
        final int tabLayoutShift = ScreenUtils.dpToPx(getContext(), 3);

        // Runs on every app bar offset change. Measurements are taken lazily on the first event
        // and kept in fields until something resets them to zero. lastTint and isToolbarVisible
        // stop the same tint or fade from being reapplied on every event.
        appBarLayout6.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            Integer lastTint;
            int nameWidth = 0;
            boolean isToolbarVisible = false;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                // Scroll range is the header height minus the toolbar and 2 dp. For example 600 -
                // 168 - 6 = 426, so an offset of -213 gives offsetPercent 0.5.
                if (headerScrollRange == 0) {
                    headerScrollRange = headerContainer.getMeasuredHeight() - toolbarSize - ScreenUtils.dpToPx(getContext(), 2);
                }

                int abs = Math.abs(offset);
                float offsetPercent = ((float) abs) / headerScrollRange;

                // At 0.5 collapse with a 24 px delta, the tabs move up 12 px and the pager's top
                // padding drops from 72 to 60. Tab counts fade at twice the collapse rate, so they
                // reach alpha 0 at half collapse.
                tabLayoutContainer.setTranslationY(-(tabLayoutHeightDelta * offsetPercent));
                setTabTitlesAlpha(1.0F - 2.0F * offsetPercent);
                ProfileFragment.this.viewPager.setPadding(0, Math.round(tabLayoutHeight - tabLayoutHeightDelta * offsetPercent), 0, 0);
                // On the first event, or after a reset, records the name's full measured width.
                if (collapsedNameWidth == 0) {
                    nameWidth = collapsedNameWidth;
                    collapsedNameWidth = nameView.getMeasuredWidth();
                }

                // Space left for the name in the collapsed toolbar. On the own profile it lies
                // between the avatar and the toolbar buttons, with the sides swapped on tablets;
                // on other profiles it runs from the avatar to the screen edge.
                if (collapsedNameOffset == 0) {
                    if (isMyProfile) {
                        if (isTablet()) {
                            collapsedNameOffset = toolbarAvatarAnchor.getLeft() - toolbarButtonsContainer.getRight();
                        } else {
                            collapsedNameOffset = toolbarButtonsContainer.getLeft() - toolbarAvatarAnchor.getRight();
                        }
                    } else {
                        collapsedNameOffset = screenSize - (isTablet() ? toolbarAvatarAnchor.getLeft() : toolbarAvatarAnchor.getRight());
                    }
                }

                // A name wider than that space is clamped from 90 % collapse onward and restored
                // below it. For example a 500 px name with 400 px of space is set to 400 at 0.95
                // and back to 500 at 0.5.
                boolean isCompact = collapsedNameWidth > collapsedNameOffset;
                if (isCompact) {
                    if (offsetPercent >= 0.9) {
                        if (nameWidth != collapsedNameOffset) {
                            nameWidth = collapsedNameOffset;
                            nameView.setWidth(nameWidth);
                        }
                    } else if (nameWidth != collapsedNameWidth) {
                        nameWidth = collapsedNameWidth;
                        nameView.setWidth(nameWidth);
                    }
                }

                // Distance from the toolbar avatar's center to the screen center. For example with
                // a 1080 screen, left 72 and avatar 40, it is 540 - 92 = 448.
                if (avatarCenterOffset == 0) {
                    if (toolbarAvatarAnchor.getLeft() == 0) {
                        toolbarAvatarAnchor.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    }
                    int left = toolbarAvatarAnchor.getLeft();
                    avatarCenterOffset = screenSize / 2 - (left + collapsedAvatarSize / 2);
                }

                // Recomputed on every event while compact, because the name's width changes at the
                // 90 % threshold.
                if (nameCenterOffset == 0 || isCompact) {
                    int currentNameWidth = isCompact ? nameView.getWidth() : nameView.getMeasuredWidth();

                    if (isTablet()) {
                        nameCenterOffset = screenSize / 2 - (toolbarAvatarAnchor.getLeft() - currentNameWidth / 2) - smallSpacing;
                    } else {
                        nameCenterOffset = screenSize / 2 - (toolbarAvatarAnchor.getRight() + currentNameWidth / 2) - smallSpacing;
                    }
                }

                // While partly collapsed the header fades at 1.2 times the collapse rate and is
                // fully transparent from about 83 %. Elevation is set only at full collapse and
                // cleared only at offset 0, so it stays while the header reopens.
                if (abs > 0) {
                    if (offsetPercent >= 1.0F) {
                        ViewCompat.setElevation(tabLayoutInnerContainer, (float) tabLayoutShift);
                    }

                    float headerAlpha = 1.0F - 1.2F * offsetPercent;
                    if (headerAlpha < 0.0F) {
                        headerAlpha = 0.0F;
                    }

                    if (headerContainer.getAlpha() != headerAlpha) {
                        headerContainer.setAlpha(headerAlpha);
                    }

                    if (lastTint == null || lastTint.intValue() != accentColor) {
                        lastTint = accentColor;
                        tintToolbar(accentColor);
                    }
                } else {
                    ViewCompat.setElevation(tabLayoutInnerContainer, 0.0F);
                    if (headerContainer.getAlpha() != 1.0F) {
                        headerContainer.setAlpha(1.0F);
                    }

                    if (lastTint == null || lastTint.intValue() != whiteColor) {
                        lastTint = whiteColor;
                        tintToolbar(whiteColor);
                    }
                }

                // Fades the toolbar name and avatar in once at full collapse and out once when
                // leaving it. They become GONE only after the fade-out finishes, so they stay
                // visible while fading.
                final boolean toolbarVisible = offsetPercent >= 1.0F;
                if (toolbarVisible && !isToolbarVisible) {
                    isToolbarVisible = true;

                    toolbarNameView.setVisibility(View.VISIBLE);
                    toolbarAvatarView.setVisibility(View.VISIBLE);

                    titleAnimator = ViewAnimations.animateAlphaPairs(titleAnimator, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            titleAnimator.removeListener(this);
                        }
                    }, toolbarNameView, 1.0F, toolbarAvatarView, 1.0F);

                    titleAnimator.start();
                    return;
                }
                if (!toolbarVisible && isToolbarVisible) {
                    isToolbarVisible = false;

                    titleAnimator = ViewAnimations.animateAlphaPairs(titleAnimator, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            titleAnimator.removeListener(this);
                            toolbarNameView.setVisibility(View.GONE);
                            toolbarAvatarView.setVisibility(View.GONE);
                        }
                    }, toolbarNameView, 0.0F, toolbarAvatarView, 0.0F);

                    titleAnimator.start();
                }
            }
        });

        // Own profile: the edit button opens the editor, and the avatar opens it with the avatar
        // flag set. Other profiles: the avatar opens a preview, and the follow button starts from
        // FollowManager's cached state.
        if (isMyProfile) {
            // My profile actions
            editProfileButton.setOnClickListener(this::onEditProfileClick);

            avatarClickTarget.setOnClickListener(this::onAvatarEditClick);
        } else {
            avatarClickTarget.setOnClickListener(this::onAvatarClick);

            bindFollowButton(FollowManager.isUserFollowed(Long.valueOf(desiredUserId)));
        }

        // Read only by the offset listener, which runs after layout, so assigning it after the
        // listener is registered is enough.
        smallSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_xsmall);

        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        // Keeps three pages on each side of the current one alive, so switching between nearby
        // tabs does not recreate their fragments.
        viewPager.setOffscreenPageLimit(3);

        // Syncs a swipe to the tab strip; the tab listener handles the other direction.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ProfileFragment.this.tabLayout.getTabAt(position).select();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        fabContainer = rootView.findViewById(R.id.fab_container_bottom);
        createFab = (FloatingActionButton) rootView.findViewById(R.id.fab_create);
        if (fabContainer != null) {
            if (getActivity() != null && getActivity() instanceof HomeActivity) {
                fabContainer.setPadding(0, 0, 0, ResourceUtils.getDimensionPixelSize(R.dimen.bottom_bar_navigation_size));
            }
            Drawable fabDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_photo_add_square);
            createFab.setImageDrawable(fabDrawable);
            createFab.setOnClickListener(this::onCreateClick);
            if (!isMyProfile) {
                fabContainer.setVisibility(View.GONE);
            }
        }

        // Pager title strip
        tabLayoutContainer = rootView.findViewById(R.id.tab_layout_container);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);

        tabLayoutInnerContainer = rootView.findViewById(R.id.tab_layout_inner_container);

        tabLayoutHeight = ResourceUtils.getDimensionPixelSize(R.dimen.user_profile_tab_layout_height);
        tabLayoutCollapsedHeight = ResourceUtils.getDimensionPixelSize(R.dimen.user_profile_tab_layout_collapsed_height);
        tabLayoutContainerHeight = ResourceUtils.getDimensionPixelSize(R.dimen.user_profile_tab_layout_container_height);
        tabLayoutHeightDelta = tabLayoutHeight - tabLayoutCollapsedHeight;

        // lastPosition is recorded on the first selection and on a reselect at a different
        // position. Only a reselect at the recorded position scrolls that page to top. For
        // example: select 0, switch to 1, reselect 1 (records 1, no scroll), reselect 1 again
        // (scrolls).
        this.tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            int lastPosition = -1;

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                if (lastPosition == position) {
                    ((ProfileTabView) tab.getCustomView()).setSelectedState(true);
                    ((BaseListFragment) ProfileFragment.this.pagerAdapter.getItem(tab.getPosition())).scrollToTop();
                } else {
                    lastPosition = position;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // A removed tab (drafts) is unselected after TabLayout has cleared its view.
                if (tab.getCustomView() != null) {
                    ((ProfileTabView) tab.getCustomView()).setSelectedState(false);
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                ((ProfileTabView) tab.getCustomView()).setSelectedState(true);
                // Moves the pager with animation and reports the page's fragment as the tracked
                // screen. This also fires for the tab that addTab selects, which happens before
                // pagerAdapter exists, hence the null check.
                int position = tab.getPosition();

                ProfileFragment.this.viewPager.setCurrentItem(position, true);
                if (lastPosition == -1) {
                    lastPosition = position;
                }
                if (ProfileFragment.this.pagerAdapter != null) {
                    BaseFragment fragment = (BaseFragment) ProfileFragment.this.pagerAdapter.getItem(position);
                    if (fragment != null) {
                        fragment.trackScreen();
                    }
                }
            }

        });

        // The waiting-approval tab exists only on an admin's own profile.
        if (isMyProfile && SessionManager.getInstance().isAdmin()) {
            waitingApprovalTab = new ProfileTabView(getActivity(), "N/D", "waiting approval");
        }
        projectsTab = new ProfileTabView(getActivity(), "", LocalizedStrings.getString(R.string.projects).toLowerCase());

        if (hasBookmarksTab()) {
            if (isMyProfile()) {
                String.valueOf(CollectionCache.sizeOfType(2));
            }
            bookmarksTab = new ProfileTabView(getActivity(), "", LocalizedStrings.getString(R.string.bookmarks).toLowerCase());
        }
        if (hasPhotosTab()) {
            this.photosTab = new ProfileTabView(getActivity(), "", LocalizedStrings.getString(R.string.photos).toLowerCase());
        }

        // Tablets show the tabs in reverse order
        final boolean isSingleTab = isTablet();
        if (isSingleTab) {
            if (waitingApprovalTab != null) {
                tabLayout.addTab(tabLayout.newTab().setCustomView(waitingApprovalTab), false);
            }

            if (hasPhotosTab()) {
                tabLayout.addTab(tabLayout.newTab().setCustomView(photosTab));
            }

            if (hasBookmarksTab()) {
                tabLayout.addTab(tabLayout.newTab().setCustomView(bookmarksTab), TAB_BOOKMARKS.equals(initialTabName));
            }
            tabLayout.addTab(tabLayout.newTab().setCustomView(projectsTab), TAB_PROJECTS.equals(initialTabName));

            // On this first call lastDraftsEmpty is null, so updateDraftsTab only records it and
            // does not build an adapter before setupPager.
            if (hasDrafts()) {
                updateDraftsTab();
            }
        } else {
            if (hasDrafts()) {
                updateDraftsTab();
            }

            tabLayout.addTab(tabLayout.newTab().setCustomView(projectsTab), TAB_PROJECTS.equals(initialTabName));

            if (hasBookmarksTab()) {
                tabLayout.addTab(tabLayout.newTab().setCustomView(bookmarksTab), TAB_BOOKMARKS.equals(initialTabName));
            }

            if (hasPhotosTab()) {
                tabLayout.addTab(tabLayout.newTab().setCustomView(photosTab));
            }

            if (waitingApprovalTab != null) {
                tabLayout.addTab(tabLayout.newTab().setCustomView(waitingApprovalTab), isSingleTab);
            }
        }

        aboutView = (TextView) rootView.findViewById(R.id.text_view_user_about);

        // Fills the header from the user passed in before any network response. This also reloads
        // avatars and counters.
        render(true);

        // Inside HomeActivity the pager waits for loadIfVisible. Elsewhere it is set up now, or
        // after a shared element transition ends, when the full-size avatar replaces the
        // placeholder-sized one.
        if (!(getActivity() instanceof HomeActivity)) {
            if (usesSharedElementTransition && AndroidVersions.hasLollipopApis() && !finishedTransition) {
                TransitionUtils.addSharedElementEndListener(getActivity(), new TransitionUtils.TransitionEndCallback() {
                    @Override
                    public void onEnd() {
                        finishedTransition = true;
                        setupContent();
                        loadAvatar();
                    }
                });
            } else {
                setupContent();
            }
        }

        isMyProfileLoaded = SessionManager.getInstance().isLoggedIn();

        // On a true condition the cached header measurements are cleared, so the offset listener
        // measures again, and the profile loads if it was not loaded when the view was created.
        registerListener(new ConditionalTask() {

            @Override
            public void onConditionTrue() {
                // reset known header sizes
                headerScrollRange = 0;
                collapsedNameWidth = 0;
                collapsedNameOffset = 0;
                avatarCenterOffset = 0;
                titleOffset = 0;
                nameCenterOffset = 0;

                if (!isMyProfileLoaded) {
                    loadProfile();
                }
            }

            @Override
            public void onConditionFalse() {
                isMyProfileLoaded = false;
            }

        });

        // updateName also clears the action bar title, since the name is shown in the fragment's
        // own views.
        if (getActivity() instanceof BaseActivity) {
            if (!focusCurrentView()) {
                ((BaseActivity) getActivity()).setupToolbar(toolbar, true);
            }

            updateName();
        }

        // Exactly one of the follow and edit buttons is shown, depending on whose profile this is.
        if (isMyProfile) {
            followButton.setVisibility(View.GONE);
            editProfileButton.setVisibility(View.VISIBLE);
        } else {
            followButton.setVisibility(View.VISIBLE);
            editProfileButton.setVisibility(View.GONE);
        }

        // Starts with the white tint used over the expanded cover; the offset listener switches it
        // afterwards.
        tintToolbar(whiteColor);

        if (!isMyProfile()) {
            notificationsButton.setVisibility(View.GONE);
        }
        return rootView;
    }

    private void onPrivateMessagesClick(View view) {
        runWithLogin(this::openPrivateMessages);
    }

    private void onEditProfileClick(View view) {
        editProfile(false);
    }

    private void onAvatarEditClick(View view) {
        editProfile(true);
    }

    private void onAvatarClick(View view) {
        ImagePreviewActivity.startWithRatio(getActivity(), userJson.optString("avatarUrl"), -1.0F, null);
    }

    /**
     * Set from the host context in onAttach and cleared in onDetach. When present, edit actions
     * are handed to it instead of opening the editor activity.
     */
    private OnProfileUpdateListener listener;

    public interface OnProfileUpdateListener {

        void onUpdated(JSONObject userJson);

    }

    /**
     * Reused across fades: animateAlphaPairs receives the previous set when a new fade is built.
     */
    private AnimatorSet titleAnimator;

    private int smallSpacing;

    private void openEditor() {
        NewEditorActivity.start(getActivity(), null, false, true, -1L, -1, "profile", true, -1L, -1L);
    }

    private void onCreateClick(View v) {
        runWithLogin(new Runnable() {
            @Override
            public void run() {
                openEditor();
            }
        });
    }

    public void openCollectionsAlternate() {
        CollectionsPopupActivity.startSecondary(getSelf(), null, "userprofilefragment");
    }

    public void openCollections() {
        CollectionsPopupActivity.start(getSelf(), null, "userprofilefragment");
    }

    /**
     * Shown in place inside a navigation host, otherwise in its own activity. HomeActivity's
     * unread count is zeroed and the messaging notifications are closed.
     */
    public void openPrivateMessages() {
        if (hasContentFragment()) {
            PrivateMessageListFragment.showIn(this);
        } else {
            PrivateMessageListActivity.start(getActivity());
        }

        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).setUnreadMessageCount(0);
        }
        BroadcastManagerHelper.triggerCloseAllPmNotifications(getActivity());
    }

    /**
     * Same routing as openPrivateMessages; only the unread notification count is reset.
     */
    public void openNotifications() {
        if (hasContentFragment()) {
            NotificationsFragment.showIn(this);
        } else {
            NotificationListActivity.start(getActivity());
        }

        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).setUnreadNotificationCount(0);
        }
    }

    /**
     * The pager must exist first, because selectInitialTab reads the adapter's page count on
     * tablets.
     */
    protected void setupContent() {
        setupPager();
        selectInitialTab();
    }

    /**
     * Phone positions: projects is 1 with drafts and 0 without, bookmarks is 2 or 1, photos is 3
     * or 2, and drafts is 0. Tablets mirror the position: with 3 pages, projects (0) gives page 2
     * and photos (2) gives page 0. Any exception, such as a missing tab view, is logged.
     */
    protected void selectInitialTab() {
        try {
            clearTabSelection();
            int initialPosition = 0;

            boolean projectsTabInitiallySelected = TAB_PROJECTS.equals(initialTabName);
            if (projectsTabInitiallySelected) {
                projectsTab.setSelectedState(projectsTabInitiallySelected);
                initialPosition = hasDrafts() ? 1 : 0;
            } else if (TAB_FOLLOWINGS.equals(initialTabName) || TAB_REACTIONS.equals(initialTabName)) {
                // Do nothing
            } else {

                boolean hasDrafts = hasDrafts();
                if (hasDrafts && TAB_DRAFTS.equals(initialTabName)) {
                    if (draftsTab != null) {
                        draftsTab.setSelectedState(hasDrafts);
                    }
                    initialPosition = projectsTabInitiallySelected ? 1 : 0;
                } else {

                    boolean photosTabInitiallySelected = TAB_PHOTOS.equals(initialTabName);
                    if (photosTabInitiallySelected) {
                        if (photosTab != null) {
                            photosTab.setSelectedState(photosTabInitiallySelected);
                        }
                        initialPosition = hasDrafts() ? 3 : 2;
                    } else {

                        boolean bookmarksTabInitiallySelected = TAB_BOOKMARKS.equals(initialTabName);
                        if (bookmarksTabInitiallySelected) {
                            bookmarksTab.setSelectedState(bookmarksTabInitiallySelected);
                            initialPosition = hasDrafts() ? 2 : 1;
                        }
                    }
                }
            }

            // tablets show the tabs in reverse order
            int multiProfileView = isTablet() ? 1 : 0;
            int pagePosition = (multiProfileView != 0 && pagerAdapter != null) ? pagerAdapter.getCount() - multiProfileView - initialPosition : initialPosition;

            viewPager.setCurrentItem(pagePosition);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Resets the custom highlight of the four content tabs; the waiting-approval tab is not
     * touched.
     */
    private void clearTabSelection() {
        if (projectsTab != null) {
            projectsTab.setSelectedState(false);
        }
        if (draftsTab != null) {
            draftsTab.setSelectedState(false);
        }
        if (photosTab != null) {
            photosTab.setSelectedState(false);
        }
        if (bookmarksTab != null) {
            bookmarksTab.setSelectedState(false);
        }
    }

    private void editProfile(boolean isAvatarChanged) {
        openProfileEditor(isAvatarChanged, false);
    }

    /**
     * When no listener is attached, the two flags are written into userJson itself before it is
     * passed to the editor, so they stay on the held user afterwards.
     */
    private void openProfileEditor(boolean isAvatarChange, boolean isAboutChange) {
        if (listener != null) {
            listener.onUpdated(userJson);
        } else {
            try {
                userJson.put("userEditChangeAbout", isAboutChange);
                userJson.put("userEditChangeAvatar", isAvatarChange);
            } catch (JSONException e) {
                ErrorLogger.log(e);
            }
            UserProfileEditActivity.open(getActivity(), userJson);
        }
    }

    /**
     * Registers before super so broadcasts are received from this point on; onDetach unregisters
     * it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        BroadcastManagerHelper.registerReceiver(activity, broadcastReceiver, broadcastReceiver.getActions());
        super.onActivityCreated(savedInstanceState);
    }

    protected void loadProfile() {
        requestProfile(false);
    }

    /**
     * Without force, returns when there is no user or its id is 0. On success the user is
     * replaced, rendered without reloading avatars, the initial tab is selected once, content is
     * shown, and scroll range and avatar offset are cleared so the larger or smaller header is
     * measured again.
     */
    protected void requestProfile(boolean forceReload) {
        if (!forceReload) {
            if (userJson == null || userJson.optLong("id", 0L) == 0L) {
                return;
            }
        }

        Api.getUncached("/api/user/profile/get.json", "id", userJson.optLong("id")).enqueue(new HttpCallback() {

            @Override
            public void onResponse(ApiResponse response) {
                JSONObject result = response.getResult();

                if (result != null) {
                    userJson = result;

                    render(false);
                    if (!initialTabSelected) {
                        initialTabSelected = true;
                        selectInitialTab();
                    }

                    showContent();
                    headerScrollRange = 0;
                    avatarCenterOffset = 0;
                }
            }

            @Override
            public void onComplete(ApiResponse response) {
                showContent();
                selectInitialTab();
            }

            @Override
            public void onRequest(ApiRequest request) {
            }
        });
    }

    /**
     * Guarded by contentShown, which showUser clears.
     */
    private void showContent() {
        if (!contentShown) {
            contentShown = true;
            ViewAnimations.crossFade(listContainer, loaderContainer);
            listContainer.setAlpha(0.0F);
        }
    }

    /**
     * Clearing placeholderSize makes later renders load the avatar at the full pictureSize.
     */
    public void loadAvatar() {
        placeholderSize = 0;
        profileAvatarView.loadUserAtSize(userJson, pictureSize, pictureSize, true).clearImageListener();
    }

    private void render(boolean refresh) {
        renderProfile(refresh, true);
    }

    /**
     * refresh reloads both avatars, and updateCounts refreshes every counter and the drafts tab.
     * Calls with a null userJson do nothing.
     */
    private void renderProfile(boolean refresh, boolean updateCounts) {
        if (userJson != null) {
            if (getActivity() != null && ((BaseActivity) getActivity()).getSupportActionBar() != null) {
                updateName();
            }
            int profilePictureSize;

            // During a shared element transition the avatar is loaded at the source view's size so
            // the images match. For example a placeholder of 120 loads at 120 until loadAvatar
            // runs.
            if (AndroidVersions.hasLollipopApis() && usesSharedElementTransition && placeholderSize > 0) {
                profilePictureSize = placeholderSize;
            } else {
                profilePictureSize = pictureSize;
            }

            if (refresh) {
                profileAvatarView.loadUserAtSize(userJson, profilePictureSize, profilePictureSize, refresh).clearImageListener();
                toolbarAvatarView.loadUserAtSize(userJson, collapsedAvatarSize, collapsedAvatarSize, refresh).clearImageListener();
            }

            // Without background media the cover image is cleared, leaving the black background
            // set in onCreateView.
            JSONObject backgroundMedia = userJson.optJSONObject("backgroundMedia");
            if (backgroundMedia != null) {
                coverImageView.loadJsonWithSize(backgroundMedia, coverSize).loadWithCallback(null);
            } else {
                coverImageView.clearMedia();
            }

            // Tapping the about text opens the editor at the about section for the own profile,
            // and shows the full text in an alert otherwise.
            final String about = userJson.optString("about");

            boolean hasAbout = !TextUtils.isEmpty(about);
            if (!hasAbout) {
                aboutView.setVisibility(View.GONE);
            } else {
                aboutView.setText(about);
                if (isMyProfile) {
                    aboutView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openProfileEditor(false, true);
                        }
                    });
                } else {
                    aboutView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogUtils.showAlert(getContext(), about);
                        }
                    });
                }

                aboutView.setVisibility(View.VISIBLE);
            }

            if (isMyProfile) {
                updateBookmarksCount();
            }

            if (updateCounts) {
                // Counters are shown as the raw JSON strings, with "0" when a key is absent.
                String followersCount = userJson.optString("followersCount", "0");
                String followingsCount = userJson.optString("followingCount", "0");

                String reactionsCount = userJson.optString("reactionCount", "0");
                // Falls back to the plural key when the first is "0" or absent. For example
                // {"reactionCount":0,"reactionsCount":12} shows 12.
                if ("0".equals(reactionsCount)) {
                    // The counter may come under another key
                    reactionsCount = userJson.optString("reactionsCount", "0");
                }

                String bookmarksCount = userJson.optString("bookmarksCount", "0");

                if (hasPhotosTab() && photosTab != null) {
                    if (isMyProfile) {
                        updatePhotosCount();
                    } else {
                        String photoReportCount = userJson.optString("photoReportItemCount", "0");
                        photosTab.setTitle(photoReportCount);
                    }
                }

                updateDraftsTab();

                // Update counters
                followersTabHolder.setCount(followersCount);
                followingTabHolder.setCount(followingsCount);
                reactionsTabHolder.setCount(reactionsCount);
                // Another user's bookmark count comes from JSON; the own count comes from the
                // collection cache through updateBookmarksCount.
                if (!isMyProfile()) {
                    bookmarksTab.setTitle(bookmarksCount);
                }

                // Another user with no published projects is switched to the bookmarks tab.
                if (isMyProfile) {
                    updateProjectsCount(updateCounts);
                } else {
                    String publishedCount = userJson.optString("publishedItemCount", "0");
                    projectsTab.setTitle(publishedCount);
                    if ("0".equals(publishedCount)) {
                        selectBookmarksTab();
                    }
                }
            }

            String location = userJson.optString("location");
            long views = userJson.optLong("itemsViewCount", 0L);

            // For example 96 + 56 + 16 + 8 gives 176, and headerContentBottom is then 176 - 104 =
            // 72, which is the toolbar height plus the top padding.
            headerOffset = pictureSize + toolbarSize;
            headerOffset += headerContainer.getPaddingTop();

            String instagramLink = userJson.optString("instagramLink", "");
            String youtubeLink = userJson.optString("youtubeLink", "");
            String personalLink = userJson.optString("personalLink", "");
            userJson.optString("twitterLink", "");
            userJson.optString("facebookLink", "");

            // After the next line hasInstagram is true when either the Instagram or the YouTube
            // link is shown. The divider shows when any link icon or the share icon is visible.
            boolean hasInstagram = bindLink(instagramLinkView, instagramLink);
            boolean hasYoutube = bindLink(youtubeLinkView, youtubeLink);
            hasInstagram = hasYoutube ? hasYoutube : hasInstagram;
            boolean hasPersonalLink = bindLink(personalLinkView, personalLink);

            if (hasPersonalLink || hasInstagram) {
                buttonsDivider.setVisibility(View.VISIBLE);
            } else if (shareView != null && shareView.getVisibility() == View.VISIBLE) {
                buttonsDivider.setVisibility(View.VISIBLE);
            } else {
                buttonsDivider.setVisibility(View.GONE);
            }

            // Location, then a bullet separator when both parts exist, then the compact view count
            // with "view" only for exactly 1. Nothing is shown when there is no location and no
            // views.
            StringBuilder locationBuilder = new StringBuilder();
            boolean hasLocation = !TextUtils.isEmpty(location);
            if (hasLocation) {
                locationBuilder.append(location);
            }

            if (views > 0L) {
                if (hasLocation) {
                    locationBuilder.append(" \u2022 ");
                }
                locationBuilder.append(AppTextUtils.formatCompactNumber(views));
                locationBuilder.append(" ");

                if (views == 1L) {
                    locationBuilder.append(LocalizedStrings.getString(R.string.view).toLowerCase());
                } else {
                    locationBuilder.append(LocalizedStrings.getString(R.string.views).toLowerCase());
                }
            }

            if (locationBuilder.length() > 0) {
                locationView.setText(locationBuilder.toString());
                locationView.setVisibility(View.VISIBLE);
            } else {
                locationView.setVisibility(View.GONE);
            }

            headerOffset += pictureTitleSpacing;
            headerContentBottom = headerOffset - (pictureSize + pictureTitleSpacing);

            // For other users the bottom limit is measured once, after the next layout pass; the
            // listener removes itself on its first call.
            if (!isMyProfile) {
                headerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewUtils.removeGlobalLayoutListener(headerContainer, this);
                        headerBottomLimit = headerContainer.getMeasuredHeight() + toolbarSize - (headerContainer.getPaddingBottom() + followButtonHeight);
                    }
                });
            }

            try {
                // updateName casts the host to BaseActivity, so any exception from it is logged
                // here rather than thrown.
                if (isMyProfile()) {
                    updateName();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Returns whether the icon is shown. The click opens the link, and any exception from opening
     * it is logged.
     */
    private boolean bindLink(View view, String link) {
        boolean visible = !TextUtils.isEmpty(link);
        if (visible) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(v -> {
                onLinkClick(link, v);
            });
        } else {
            view.setVisibility(View.GONE);
        }
        return visible;
    }

    private void onLinkClick(String link, View v) {
        try {
            IntentLauncher.openUrl(getActivity(), link);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Own profile only; the count is the collection cache size of type 2.
     */
    public void updateBookmarksCount() {
        if (isMyProfile() && hasBookmarksTab() && bookmarksTab != null) {
            String bookmarksCount = String.valueOf(CollectionCache.sizeOfType(2));
            bookmarksTab.setTitle(bookmarksCount);
        }
    }

    /**
     * For another user the message button is shown only while FollowManager reports the user as
     * followed. It is refreshed after each follow or unfollow result.
     */
    public void updatePrivateMessagesButton() {
        if (!isMyProfile) {
            if (FollowManager.isUserFollowed(userId)) {
                privateMessagesButton.setVisibility(View.VISIBLE);
            } else {
                privateMessagesButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The HomeActivity app bar listener moves the FAB with the host's app bar offset. It uses
     * fabContainer, which exists only after onCreateView.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Taken from the hosting context and cleared in onDetach().
        if (context instanceof OnProfileUpdateListener) {
            this.listener = (OnProfileUpdateListener) context;
        }
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).setAppBarListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                    fabContainer.setTranslationY(offset);
                }
            });
        }
    }

    @Override
    public void onDetach() {
        // Undoes the listener, receiver and app bar hookups made in onAttach and onActivityCreated().
        this.listener = null;
        BroadcastManagerHelper.unregisterReceiver(getActivity(), broadcastReceiver);
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).setAppBarListener((AppBarLayout.OnOffsetChangedListener) null);
        }

        // Drops pending search callbacks so none run after detach.
        if (searchBoxController != null) {
            searchBoxController.cancelPendingCallbacks();
        }

        super.onDetach();
    }

    /**
     * Adjusts the shown followers count, never going below zero. For example "12" with +1 gives
     * 13, and "0" with -1 stays 0. Text that does not parse as an integer throws, is logged, and
     * leaves the count unchanged.
     */
    protected void changeFollowersCount(int follow) {
        try {
            String followersCountString = followersTabHolder.countView.getText().toString();
            if (!TextUtils.isEmpty(followersCountString)) {
                Integer followersCount = Integer.valueOf(followersCountString);
                if (followersCount != null) {
                    if (follow > 0 || (follow < 0 && followersCount > 0)) {
                        followersCount += follow;
                    }

                    followersTabHolder.setCount(String.valueOf(followersCount));
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * One counter tile with white text. Clicks go to the inner container, while the touch feedback
     * background is set on the outer view.
     */
    static class ProfileTabHolder {
        static int defaultTextColor = ResourceUtils.getColor(R.color.white);
        public View container;
        public TextView countView;
        public TextView labelView;

        public ProfileTabHolder(View view) {
            container = view.findViewById(R.id.container);
            ViewUtils.setClickableBackground(view, R.drawable.touch_feedback_borderless);
            countView = (TextView) view.findViewById(R.id.text_view_title);
            countView.setTextColor(defaultTextColor);
            labelView = (TextView) view.findViewById(R.id.text_view_subtitle);
            labelView.setTextColor(defaultTextColor);
        }

        public void setCount(String count) {
            countView.setText(count);
        }
    }

    /**
     * Each lambda captures the state at bind time, and every follow or unfollow rebinds, so a tap
     * always acts on the state that was shown.
     */
    private void bindFollowButton(boolean following) {
        ViewUtils.setFollowButton(followButton, following);
        if (following) {
            followButton.setOnClickListener(v -> onUnfollowClick(following, v));
        } else {
            followButton.setOnClickListener(v -> onFollowClick(following, v));
        }
    }

    private void onUnfollowClick(boolean following, View v) {
        runWithLogin(new Runnable() {
            @Override
            public void run() {
                unfollow(following);
            }
        });
    }

    private void unfollow(boolean following) {
        if (!isMyProfile()) {
            changeFollowersCount(-1);
        }
        // The button flips at once and stays disabled until the request ends. On failure it is
        // restored from the captured following value, which is the state before the tap, and the
        // follower counter is set back.
        bindFollowButton(!following);

        followButton.setEnabled(false);
        FollowManager.unfollowUser(userId, "profileheader", (object, failure) -> onUnfollowResult(following, object, failure));
    }

    /**
     * On success the already flipped button stays as it is. In both cases the button is enabled
     * again and the message button is refreshed.
     */
    private void onUnfollowResult(boolean following, JSONObject object, Failure failure) {
        if (failure != null) {
            bindFollowButton(following);
            if (!isMyProfile()) {
                changeFollowersCount(1);
            }
        }
        followButton.setEnabled(true);

        updatePrivateMessagesButton();
    }

    private void onFollowClick(boolean following, View v) {
        runWithLogin(new Runnable() {
            @Override
            public void run() {
                follow(following);
            }
        });
    }

    /**
     * Optimistic like unfollow: the counter goes up by one and the button flips before the
     * request, and onFollowResult undoes both on failure.
     */
    private void follow(boolean following) {
        if (!isMyProfile()) {
            changeFollowersCount(1);
        }
        bindFollowButton(!following);

        followButton.setEnabled(false);
        FollowManager.followUser(userId, "profileheader", (response, failure) -> onFollowResult(following, response, failure));
    }

    private void onFollowResult(boolean following, JSONObject response, Failure failure) {
        if (failure != null) {
            bindFollowButton(following);
            if (!isMyProfile()) {
                changeFollowersCount(-1);
            }
        }
        followButton.setEnabled(true);

        updatePrivateMessagesButton();
    }

    /**
     * Own profile when logged in and the session user's id equals the user id; for example 42 and
     * 42 give true, 42 and 7 give false. When logged out, only focusCurrentView can set it,
     * otherwise the old value stays. A null user inside UserProfileActivity shows an error and
     * finishes it.
     */
    public void setUser(JSONObject user) {
        if (user != null) {
            this.userJson = user;
            userId = this.userJson.optLong("id");

            boolean loggedIn = SessionManager.getInstance().isLoggedIn();
            if (loggedIn) {
                JSONObject me = SessionManager.getInstance().getUser();
                isMyProfile = me.optLong("id") != userId.longValue() ? false : loggedIn;
            } else {
                boolean myProfileFromFocus = focusCurrentView();
                if (myProfileFromFocus) {
                    isMyProfile = myProfileFromFocus;
                }
            }
        } else if (getActivity() != null && getActivity() instanceof UserProfileActivity && !getActivity().isFinishing()) {
            ToastUtils.showGenericError(getAppContext());
            getActivity().finish();
        }
    }

    /**
     * Re-renders with avatar reload but without counters.
     */
    public void updateUser(JSONObject user) {
        setUser(user);
        renderProfile(true, false);
    }

    /**
     * Reattaches the existing adapter and shows the list at once, without the loader cross-fade.
     */
    public void showUser(JSONObject user) {
        if (user != null) {
            updateName();
            updateUser(user);
            contentShown = false;
            viewPager.setAdapter(pagerAdapter);
            loaderContainer.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
        }
    }

    public boolean isMyProfile() {
        return isMyProfile;
    }

    public JSONObject getUser() {
        return userJson;
    }

    /**
     * Cached header measurements where zero means "measure on the next offset event". The
     * ConditionalTask resets all of them; requestProfile resets the scroll range and avatar
     * offset.
     */
    int collapsedNameOffset;
    int nameCenterOffset;
    int titleOffset;
    int headerScrollRange;
    /**
     * offset needed to center avatar in the toolbar
     */
    int avatarCenterOffset;

    /**
     * lastDraftsEmpty stays null until the first updateDraftsTab call. draftsTabAdded tracks
     * whether draftsTabItem is currently in the tab strip.
     */
    Boolean lastDraftsEmpty;
    boolean draftsTabAdded = false;

    public void updateName() {
        if (userJson != null) {
            nameView.setText(userJson.optString("name"));
            toolbarNameView.setText(userJson.optString("name"));
        } else {
            nameView.setText("");
            toolbarNameView.setText("");
        }

        // Clears the action bar title so the name appears only in the fragment's own views. The
        // host must be a BaseActivity with a support action bar.
        if (!focusCurrentView()) {
            ((BaseActivity) getActivity()).getSupportActionBar().setTitle((CharSequence) null);
        }
    }

    @Override
    public void setUserVisibleHint(boolean value) {
        super.setUserVisibleHint(value);

        // Removing all callbacks debounces: rapid visibility changes run loadIfVisible once, 600
        // ms after the last change.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadIfVisible();
            }
        }, 600L);
        if (getActivity() instanceof HomeActivity) {
            if (createFab != null) {
                createFab.setTranslationY(0.0F);
            }
            // When shown again in HomeActivity for the own profile, the header is re-rendered only
            // if the session avatar URL differs from the held one.
            if (value && isMyProfile) {
                JSONObject user = SessionManager.getInstance().getUser();
                if (userJson != null && user != null
                        && !TextUtils.equals(user.optString("avatarUrl"), userJson.optString("avatarUrl"))) {
                    updateUser(user);
                }
            }
        }
    }

    /**
     * Builds a new adapter from the current state on every call. When checkPermissions is false,
     * the tab is selected and the own profile is shown without a network load.
     */
    private void setupPager() {
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), isMyProfile, isTablet(), getContentFragment(), userJson);
        viewPager.setAdapter(pagerAdapter);

        if (checkPermissions()) {
            loadProfile();
        } else {
            selectInitialTab();
            if (isMyProfile) {
                showContent();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        InputMethodUtils.hideKeyboard(getActivity());
        if (searchBoxController != null) {
            searchBoxController.onResume();
        }
        // Focus moves to the app bar 800 ms later, after the resume has finished.
        if (AppFlags.requestFocusOnResume) {
            postDelayed2(800L, new Runnable() {
                @Override
                public void run() {
                    focusAppBar();
                }
            });
        }
    }

    private void focusAppBar() {
        getAppBarLayout().requestFocus();
    }

    /**
     * fabShown prevents repeated fades when hide or show is called many times in a row.
     */
    public void hideFab() {
        if (fabContainer != null) {
            if (!fabShown) {
                return;
            }
            fabShown = false;
            fadeOut(fabContainer);
        }
    }

    public void showFab() {
        if (fabContainer != null) {
            if (fabShown) {
                return;
            }
            fabShown = true;
            fadeIn(fabContainer);
        }
    }

    /**
     * Cancels any running fade, then fades out over 300 ms and sets GONE at the end. The end
     * listener is cleared so the view's shared animator does not keep it.
     */
    public void fadeOut(final View view) {
        if (view != null) {
            if (view.getVisibility() == View.GONE) return;
            view.animate().cancel();
            view.animate().setDuration(300L).alpha(0.0F).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.animate().setListener(null);
                    view.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Makes the view visible at its current alpha, then fades in over 300 ms after a 600 ms delay.
     */
    public void fadeIn(final View view) {
        if (view != null) {
            if (view.getVisibility() == View.VISIBLE) return;
            view.animate().cancel();
            view.setVisibility(View.VISIBLE);
            view.animate().setStartDelay(600L).setDuration(300L).alpha(1.0F).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.animate().setListener(null);
                }
            });
        }
    }

    public void selectBookmarksTab() {
        boolean hasBookmarks = hasBookmarksTab();
        if (hasBookmarks && bookmarksTab != null) {
            clearTabSelection();
            // Posted so the page switch runs after the current pass. On a phone with the own
            // profile's drafts, bookmarks is the third page; otherwise it is the second.
            bookmarksTab.setSelectedState(hasBookmarks);
            if (isMyProfile() && hasDrafts() && !isTablet()) {
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        selectThirdPage();
                    }
                });
            } else {
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        selectSecondPage();
                    }
                });
            }
        }
    }

    private void selectThirdPage() {
        viewPager.setCurrentItem(2);
    }

    private void selectSecondPage() {
        viewPager.setCurrentItem(1);
    }

    /**
     * Adds or removes one, clamped at zero, so "0" with removed stays 0. An empty count is left
     * alone, and non-numeric text makes parseInt throw.
     */
    public void updateReactionsCount(boolean removed) {
        if (reactionsTabHolder != null) {
            String countString = reactionsTabHolder.countView.getText().toString();
            boolean empty = TextUtils.isEmpty(countString);
            if (!empty) {
                int count = (removed ? -1 : 1) + Integer.parseInt(countString);
                count = count < 0 ? 0 : count;
                this.reactionsTabHolder.setCount(String.valueOf(count));
            }
        }
    }

    /**
     * Only the count lines and the drafts icon fade; subtitles stay. Negative values are clamped
     * to 0, which happens past half collapse.
     */
    public void setTabTitlesAlpha(float alpha) {
        if (alpha < 0.0F) {
            alpha = 0.0F;
        }
        projectsTab.titleView.setAlpha(alpha);
        if (hasPhotosTab()) {
            if (photosTab != null) {
                photosTab.titleView.setAlpha(alpha);
            }
        }
        if (draftsTab != null) {
            draftsTab.titleView.setAlpha(alpha);
            if (draftsTab.iconView != null) {
                draftsTab.iconView.setAlpha(alpha);
            }
        }
        if (bookmarksTab != null) {
            bookmarksTab.titleView.setAlpha(alpha);
        }
    }

    /** Runs once the toolbar is set up and whenever the page is shown, so the badges show counts that came earlier. */
    @Override
    public void onRefresh() {
        updateBadges();
    }

    /**
     * Reads HomeActivity's unread counts; a count of zero or less hides the badge.
     */
    public void updateBadges() {
        if (getActivity() instanceof HomeActivity) {
            if (notificationsBadge != null) {
                int newNotifications = ((HomeActivity) getActivity()).getUnreadNotificationCount();
                if (newNotifications > 0) {
                    notificationsBadge.setVisibility(View.VISIBLE);
                    notificationsBadge.setText(String.valueOf(newNotifications));
                } else {
                    notificationsBadge.setVisibility(View.GONE);
                }
            }
            if (privateMessagesBadge != null) {
                int newPrivateMessages = ((HomeActivity) getActivity()).getUnreadMessageCount();
                if (newPrivateMessages > 0) {
                    privateMessagesBadge.setVisibility(View.VISIBLE);
                    privateMessagesBadge.setText(String.valueOf(newPrivateMessages));
                } else {
                    privateMessagesBadge.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * White over the expanded cover and accent once collapsed. The divider's background switches
     * between two resource colors to match.
     */
    public void tintToolbar(int color) {
        privateMessagesIcon.setColorFilter(color);
        notificationsIcon.setColorFilter(color);

        instagramLinkView.setTextColor(color);
        youtubeLinkView.setTextColor(color);
        personalLinkView.setTextColor(color);

        toolbarMenuHelper.setColor(color);
        toolbarSearchIcon.setTextColor(color);
        if (shareView != null) {
            shareView.setTextColor(color);
        }

        if (color == accentColor) {
            buttonsDivider.setBackgroundResource(R.color.transparent_black_40);
        } else {
            buttonsDivider.setBackgroundResource(R.color.transparent_white_40);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (searchBoxController != null) {
            searchBoxController.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (searchBoxController != null) {
            searchBoxController.cancelPendingCallbacks();
        }
    }

    /**
     * An open search overlay consumes the back press first.
     */
    @Override
    public boolean handleModalBackPress() {
        if (searchBoxController != null) {
            boolean handled = searchBoxController.onBackPressed();
            if (handled) {
                return handled;
            }
        }

        return super.handleModalBackPress();
    }

    /**
     * Runs setupPager at most once, and only while the fragment is both user-visible and resumed;
     * otherwise a later call retries.
     */
    public void loadIfVisible() {
        if (!resumedOnce) {
            boolean isAdded = getUserVisibleHint();
            if (isAdded && isResumed()) {
                resumedOnce = isAdded;
                setupPager();
            }
        }
    }

    /**
     * Only the first call reaches loadIfVisible.
     */
    @Override
    public void onDataReady() {
        if (!skipReload) {
            loadIfVisible();
            skipReload = true;
        }
    }

    /**
     * Targets position 0 on phones and 3 on tablets. A BaseFragment cached there is reloaded, 300
     * ms after an animated page switch or at once if it is already shown. Any exception, such as
     * an index past the cache, is logged.
     */
    public void openFirstTab() {
        try {
            if (viewPager != null) {
                int position = isTablet() ? 1 : 0;
                if (position != 0) {
                    position = 3;
                }
                final Fragment fragment = pagerAdapter.fragmentCache[position];
                Runnable runnable;
                if (fragment != null && BaseFragment.class.isInstance(fragment)) {
                    runnable = () -> reloadFragment(fragment);
                } else {
                    runnable = null;
                }
                if (viewPager.getCurrentItem() != position) {
                    viewPager.setCurrentItem(position, true);
                    ((ProfileTabView) tabLayout.getTabAt(position).getCustomView()).setSelectedState(true);
                    if (runnable != null) {
                        postDelayed2(300L, runnable);
                    }
                } else if (runnable != null) {
                    runIfActive(runnable);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private static void reloadFragment(Fragment fragment) {
        ((BaseFragment) fragment).onDataReady();
    }

    public boolean hasUpNavigation() {
        return !isHomeActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After request 1036 returns OK, the first page reloads if it is a
        // UserCollectionsFragment.
        if (requestCode == 1036 && resultCode == Activity.RESULT_OK) {
            try {
                Fragment fragment = pagerAdapter.getItem(0);
                if (fragment != null && UserCollectionsFragment.class.isInstance(fragment)) {
                    ((UserCollectionsFragment) fragment).onDataReady();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For example 2 cached and 1 pending draft on the own profile gives true; any other user's
     * profile gives false.
     */
    public boolean hasDrafts() {
        boolean isMe = isMyProfile();
        // True only for the own profile with at least one cached or pending draft.
        return !isMe || CacheManager.getInstance().getDraftCount() + SessionManager.getInstance().getPendingDraftCount() <= 0 ? false : isMe;
    }

    public AppBarLayout getAppBarLayout() {
        return appBarLayout6;
    }

    /**
     * Project count comes from the local cache. With reload set, no projects and collection root
     * ids present, the bookmarks tab is selected. The photo count is refreshed too.
     */
    public void updateProjectsCount(boolean reload) {
        if (isMyProfile) {
            int projectCount = CacheManager.getInstance(getContext()).getProjectCount();
            projectsTab.setTitle(Integer.toString(projectCount));
            if (reload && projectCount == 0 && CollectionCache.hasRootIds()) {
                selectBookmarksTab();
            }

            updatePhotosCount();
        }
    }

    /**
     * Cached photos plus photos still pending in the session; for example 5 and 2 show 7.
     */
    public void updatePhotosCount() {
        if (photosTab != null && isMyProfile) {
            int photoCount = CacheManager.getInstance(getContext()).getPhotoCount();
            photosTab.setTitle(Integer.toString(photoCount + SessionManager.getInstance().getPendingPhotoCount()));
        }
    }

    /**
     * Adds the drafts tab at index 0 on phones and at the end on tablets while there are drafts.
     * When drafts run out it removes the tab and gives the highlight to projects. A new adapter is
     * set when emptiness flips between calls, for example on the first saved draft or the last
     * deleted one.
     */
    public void updateDraftsTab() {
        if (draftsTab == null) {
            draftsTab = new ProfileTabView(getActivity(), "", LocalizedStrings.getString(R.string.drafts).toLowerCase(), "fa-lock");
        }

        // This count includes pending drafts from the session, as hasDrafts does.
        int draftCount = CacheManager.getInstance().getDraftCount() + SessionManager.getInstance().getPendingDraftCount();
        boolean draftsEmpty = draftCount == 0;
        boolean isMe = this.isMyProfile;
        if (isMe && draftCount > 0) {
            draftsTab.setTitle(Integer.toString(draftCount));

            if (!draftsTabAdded) {
                if (draftsTabItem == null) {
                    draftsTabItem = tabLayout.newTab().setCustomView(draftsTab);
                }

                if (isTablet()) {
                    tabLayout.addTab(draftsTabItem, tabLayout.getTabCount());
                } else {
                    tabLayout.addTab(draftsTabItem, 0);
                }
                draftsTabAdded = isMe;
            }
        } else {
            draftsTab.setTitle("0");
            boolean wasAdded = draftsTabAdded;
            if (wasAdded && draftsTabItem != null) {
                tabLayout.removeTab(draftsTabItem);
                draftsTabItem = null;
                draftsTabAdded = false;

                clearTabSelection();
                projectsTab.setSelectedState(wasAdded);
            }
        }

        if (lastDraftsEmpty != null && lastDraftsEmpty.booleanValue() != draftsEmpty) {
            pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), isMyProfile, isTablet(), getContentFragment(), userJson);
            viewPager.setAdapter(pagerAdapter);
        }
        lastDraftsEmpty = draftsEmpty;
    }

    /**
     * Returns false here, so each check of it in this class takes the path for a profile not shown
     * in focus mode.
     */
    public boolean focusCurrentView() {
        return false;
    }

    public void onSetupActionBar() {
    }

    /**
     * Both return true here, so the photos and bookmarks tabs are always created in this class.
     */
    public boolean hasPhotosTab() {
        return true;
    }

    public boolean hasBookmarksTab() {
        return true;
    }

    /**
     * Custom tab view: a count as title, a label as subtitle and an optional icon. It keeps its
     * own selected flag and takes its colors from the fragment's fields.
     */
    private class ProfileTabView extends FrameLayout {
        View tabIndicator;
        TextView titleView;
        TextView subtitleView;
        TextView iconView;

        boolean selected = false;
        boolean hasBadge = false;

        public ProfileTabView(Context context, String title, String subtitle, String icon) {
            super(context);
            bindViews(title, subtitle, icon);
        }

        public ProfileTabView(Context context, String title, String subtitle) {
            this(context, title, subtitle, null);
        }

        /**
         * An empty icon hides the icon view and nulls the field, so later color and alpha code
         * skips it.
         */
        private void bindViews(String title, String subtitle, String icon) {
            inflate(getContext(), R.layout.view_tab_profile, this);
            tabIndicator = findViewById(R.id.container);
            titleView = (TextView) findViewById(R.id.text_view_title);
            titleView.setTextColor(tabUnselectedColor);
            titleView.setText(title);

            subtitleView = (TextView) findViewById(R.id.text_view_subtitle);
            subtitleView.setTextColor(tabUnselectedColor);
            subtitleView.setText(subtitle.toLowerCase());

            iconView = (TextView) findViewById(R.id.text_view_icon);
            if (iconView != null) {
                boolean hidden = TextUtils.isEmpty(icon);
                if (!hidden) {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setText(icon);
                    iconView.setTextColor(tabUnselectedColor);
                } else {
                    iconView.setVisibility(View.GONE);
                    iconView = null;
                }
            }
        }

        /**
         * Selected text is white with a badge and accent without one; unselected text is the
         * collapsed color with a badge and the plain unselected color without one.
         */
        public void setSelectedState(boolean selected) {
            this.selected = selected;

            int textColor;
            if (selected) {
                if (hasBadge) {
                    textColor = tabWhiteColor;
                } else {
                    textColor = tabSelectedColor;
                }
            } else if (hasBadge) {
                textColor = tabUnselectedCollapsedColor;
            } else {
                textColor = tabUnselectedColor;
            }

            titleView.setTextColor(textColor);
            subtitleView.setTextColor(textColor);

            if (iconView != null) {
                iconView.setTextColor(textColor);
            }
        }

        /**
         * Reports the flag set through setSelectedState rather than the View's own selected state.
         */
        @Override
        public boolean isSelected() {
            return selected;
        }

        public void setTitle(String title) {
            titleView.setText(title);
        }
    }

}
