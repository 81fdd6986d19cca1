/*
 * Shows one craft item, held as a JSONObject, across tabs titled preview, edit and Stats, with a
 * toolbar, a search overlay and masks over the header. onCreate picks the item and its language,
 * and onCreateView builds the pager and tabs from them. Pages report scrolling back through
 * onScrollOffset, which moves the header and sets its shadow. Changing language fetches the item
 * again and rebuilds the adapter, and pendingSave plus initialTab carry a new-item save across
 * that rebuild until onRefresh. Lifecycle and back presses go first to the search controller, then
 * to the pages.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.garralix.android.R;
import com.garralix.android.activities.CraftItemTabActivity;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.AppFlags;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.CustomViewPager;
import com.garralix.android.views.actions.SearchOverlayController;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.lists.StatsPagerAdapter;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for pager pages, tabs, language picks from the preview page and editor
 * refreshes; most view fields are filled in onCreateView and are null before it runs.
 */
public class CraftItemTabFragment extends BaseFragment implements
        ViewPager.OnPageChangeListener,
        CraftItemFragment.LanguageSelectionListener,
        EditorFragment.RefreshListener,
        TabLayout.OnTabSelectedListener {

    private View loadingOverlay;
    Toolbar toolbar;
    View optionsIcon, saveIcon, rootView;
    private View searchBoxContainer;
    View headerContainer;
    JSONObject craftItem;
    CustomViewPager viewPager;
    View collectionsMask;
    ModalContainerView modalContainer;
    FrameLayout cameraPreviewContainer;
    StatsPagerAdapter pagerAdapter;
    View modalMask, galleryWrapper, galleryView;
    ViewStub galleryStub;
    AnimatorSet panelAnimatorSet;
    ValueAnimator cameraAnimator;

    private SearchOverlayController searchController;

    /**
     * toolbarSize is read in onCreate and shadowSize in onCreateView; initialTab comes from the
     * "tab_idx" argument, is forced to 1 by saveNewCraftItem and is reset to 0 shortly after each
     * resume.
     */
    int toolbarSize, initialTab, shadowSize;
    /**
     * Toolbar plus tab strip height, so both masks can cover the whole header.
     */
    private int headerHeight;
    /**
     * These flags make repeated show or hide calls return early, so a running fade is not started
     * again.
     */
    boolean headerVisible = true;
    boolean loadingVisible = false;
    /**
     * Set by saveNewCraftItem and cleared by the next onRefresh, which then moves the pager to tab
     * 1.
     */
    private boolean pendingSave;

    LocaleInfo languageTag;
    TabLayout tabLayout;

    /**
     * The host activity gets the same object only when it is a CraftItemTabActivity; otherwise
     * only this fragment's field changes.
     */
    public void setCraftItem(JSONObject item) {
        this.craftItem = item;

        if (getActivity() != null && getActivity() instanceof CraftItemTabActivity) {
            ((CraftItemTabActivity) getActivity()).setCraftItem(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            if (craftItem != null) {
                // The item is stored as JSON text, and its id is stored beside it; optLong gives 0
                // when there is no "id" key.
                outState.putString("craftItem", craftItem.toString());
                outState.putLong("craftItemId", craftItem.optLong("id"));
            }
        } catch (Exception e) {
            // Any failure is only logged, so super.onSaveInstanceState below still runs.
            ErrorLogger.log(e);
        }

        super.onSaveInstanceState(outState);
    }

    public int getInitialTab() {
        return initialTab;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle bundle = getArguments();

            // Arguments come first; the saved bundle is read only when they yield no item, and a
            // blank item is built only when both fail.
            craftItem = CraftDataStore.getItemFromBundle(bundle);
            initialTab = bundle.getInt("tab_idx", 0);

            // This runs before the blank item below is built, so it only affects an item passed in
            // the arguments, and only while AppFlags.debugEnabled is set.
            if (AppFlags.debugEnabled && craftItem != null && craftItem.optBoolean("_openEditor")) {
                initialTab = 1;
            }
        }

        if (craftItem == null && savedInstanceState != null) {
            craftItem = CraftDataStore.getItemFromBundle(savedInstanceState);
        }

        if (craftItem == null) { // New item
            craftItem = new JSONObject();
            try {
                // The epoch-millisecond time serves as the offline id of an item that has no
                // server id yet.
                craftItem.put("offlineId", System.currentTimeMillis());
                craftItem.put("author", SessionManager.getInstance().getUser());
                craftItem.put("languageTag", LocaleInfo.getDefault().getLanguageTag());
                craftItem.put("newCraft", true);
                craftItem.put("_openEditor", true);
            } catch (JSONException e) {
                ErrorLogger.log(e);
            }
        }
        // The author sees the language stored in the item itself; anyone else gets the language
        // the session picks for it, and LocaleInfo.getDefault() covers a null from either.
        if (CraftItemUtils2.isAuthor(craftItem)) {
            languageTag = LocaleInfo.fromJson(craftItem);
        } else {
            languageTag = SessionManager.getInstance().getItemLanguage(craftItem);
        }
        if (languageTag == null) {
            languageTag = LocaleInfo.getDefault();
        }

        toolbarSize = ResourceUtils.getDimensionPixelSize(R.dimen.toolbar_size);
        // For example, a 168 px toolbar and a 144 px tab strip give a headerHeight of 312.
        headerHeight = toolbarSize + ResourceUtils.getDimensionPixelSize(R.dimen.craft_item_tab_layout_height);
    }

    /**
     * Called with a page's scroll position and the header translation it wants; it moves the
     * header and masks together and scales the header shadow with the scroll.
     */
    public void onScrollOffset(float scrollY, float translation) {
        // The ratio is clamped to 0..1; with a 168 px toolbar, scrollY 84 gives 0.5, so the shadow
        // is half of shadowSize.
        float offsetRatio = scrollY / toolbarSize;
        if (offsetRatio > 1) {
            offsetRatio = 1;
        } else if (offsetRatio < 0) {
            offsetRatio = 0;
        }
        // Any translation of at least a toolbar height in either direction becomes exactly
        // -toolbarSize, so the header slides up by no more than the toolbar; for example, -200
        // becomes -168.
        if (Math.abs(translation) >= toolbarSize) {
            translation = -toolbarSize;
        }

        headerContainer.setTranslationY(translation);
        collectionsMask.setTranslationY(translation);
        modalMask.setTranslationY(translation);

        if (scrollY < toolbarSize) {
            setHeaderOffset(Math.abs(offsetRatio * shadowSize));
        } else {
            // Past one toolbar height the shadow stays at full size and is only set when it
            // differs, which avoids redundant elevation updates while scrolling.
            float absShadowSize = Math.abs(shadowSize);
            if (ViewCompat.getElevation(headerContainer) != absShadowSize) {
                setHeaderOffset(absShadowSize);
            }
        }

        if (pagerAdapter != null) {
            // The scroll position is cut to an int and passed on, so the adapter can keep its feed
            // page in step.
            pagerAdapter.scrollFeedTo((int) scrollY);
        }
    }

    /**
     * Sets the header shadow through its elevation. On Lollipop and later, the masks, modal
     * container and search box are placed one unit higher in Z, so they stay drawn above the
     * header.
     */
    public void setHeaderOffset(float y) {
        ViewCompat.setElevation(headerContainer, y);

        if (AndroidVersions.lollipopOrLater) {
            collectionsMask.setZ(y + 1);
            modalContainer.setZ(y + 1);
            modalMask.setZ(y + 1);
            searchBoxContainer.setZ(y + 1);
        }
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tab_craft_item, null);
        loadingOverlay = rootView.findViewById(R.id.loading_overlay_container);
        shadowSize = ResourceUtils.getDimensionPixelSize(R.dimen.editor_toolbar_shadow_size);
        headerContainer = rootView.findViewById(R.id.header_container);

        cameraPreviewContainer = (FrameLayout) rootView.findViewById(R.id.modal_camera_preview_container);
        modalContainer = (ModalContainerView) rootView.findViewById(R.id.modal_camera_view);
        galleryWrapper = rootView.findViewById(R.id.gallery_container_wrapper);
        galleryStub = (ViewStub) rootView.findViewById(R.id.gallery_container_stub);

        // A Z of 1000 keeps the loading overlay, camera modal and gallery above the header and
        // masks, whose Z follows the header elevation plus one.
        if (AndroidVersions.lollipopOrLater) {
            loadingOverlay.setZ(1000);
            modalContainer.setZ(1000);
            galleryWrapper.setZ(1000);
        }

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ViewCompat.setElevation(toolbar, 0f);
        setToolbarTitle(toolbar, null, true);

        View searchBtnView = toolbar.findViewById(R.id.toolbar_search_icon);
        View searchOverlayView = rootView.findViewById(R.id.search_box_overlay);
        FloatingSearchView searchView = (FloatingSearchView)rootView.findViewById(R.id.floating_search_view);
        searchBoxContainer = rootView.findViewById(R.id.search_box_container);
        // The controller is handed the toolbar search icon, the overlay, the floating search view
        // and the "craft" tag; the lifecycle and back-press methods below all go through it.
        searchController = new SearchOverlayController(getContext(), this, rootView,
                searchBtnView, searchOverlayView, searchView, "craft");

        optionsIcon = toolbar.findViewById(R.id.toolbar_craft_item_options);
        saveIcon = toolbar.findViewById(R.id.toolbar_icon_save);

        collectionsMask = rootView.findViewById(R.id.collections_mask);
        // Both masks are sized to headerHeight here because onCreate has already computed it.
        collectionsMask.getLayoutParams().height = headerHeight;

        modalMask = rootView.findViewById(R.id.modal_mask);
        modalMask.getLayoutParams().height = headerHeight;

        // The child fragment manager makes the pages nested fragments of this one.
        pagerAdapter = new StatsPagerAdapter(getChildFragmentManager(), craftItem);

        viewPager = (CustomViewPager) rootView.findViewById(R.id.view_pager);
        viewPager.setSmoothScrollEnabled(true);
        viewPager.setSwipeEnable(true);
        // Pages up to two positions away from the current one stay created, so switching tabs does
        // not rebuild them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        // Must follow setAdapter, because setupWithViewPager builds the tabs from the pager's
        // adapter.
        setupTabs(false);

        if (initialTab != 0) {
            // Moving the pager also moves the linked tab strip to the same position.
            viewPager.setCurrentItem(initialTab);
        } else {
            // Selecting tab 0 through the tab layout lets this fragment's tab callbacks give its
            // header the selected colour.
            tabLayout.getTabAt(0).select();
        }

        return rootView;
    }

    /**
     * Links the tab strip to the pager, registers this fragment for tab events and puts a
     * TabHeaderView on positions 0, 1 and 2. The adapter must supply at least three pages, since
     * getTabAt is used without a null check.
     */
    private void setupTabs(boolean reselected) {
        if (reselected) {
            // On a rebuild, listeners from the previous setup are removed first, so they do not
            // fire on the new tabs.
            tabLayout.clearOnTabSelectedListeners();
        }

        tabLayout.setupWithViewPager(viewPager, true);
        tabLayout.setOnTabSelectedListener(this);

        TabHeaderView titleView = new TabHeaderView(getContext(), 0, languageTag);
        tabLayout.getTabAt(0).setCustomView(titleView);

        titleView = new TabHeaderView(getContext(), 1, languageTag);
        tabLayout.getTabAt(1).setCustomView(titleView);

        titleView = new TabHeaderView(getContext(), 2, languageTag);
        tabLayout.getTabAt(2).setCustomView(titleView);
    }

    @Override
    public boolean handleModalBackPress() {
        boolean handled;

        if (searchController != null) {
            handled = searchController.onBackPressed();
            if (handled) {
                return handled;
            }
        }

        if (pagerAdapter != null) {
            handled = pagerAdapter.handleBackPress();
            if (handled) {
                return handled;
            }
        }

        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0, true);
            return true;
        }

        return super.handleModalBackPress();
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public SearchOverlayController getSearchController() {
        return searchController;
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
    }


    @Override
    public BroadcastManagerHelper.ActionReceiver getScreenState() {
        // Registers for the page-update and item-delete action names.
        return new BroadcastManagerHelper.ActionReceiver(
                "Extra.UPDATE_CRAFT_ITEM_PAGE",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE"
        ) {

            @Override
            public void onItemUpdate(Intent intent, long id, long ownerId, long offlineId, long languageId) {
                if (!JsonResponseUtils.hasLongValue("offlineId", craftItem, offlineId)) {
                    JsonResponseUtils.hasLongValue("id", craftItem, id);
                }
            }

            @Override
            public void onItemDelete(Intent intent, long id, long ownerId, long offlineId, boolean collaboration, long languageId) {
            }
        };
    }

    public void hideCollectionsMask() {
        hideCollectionsMask(false);
    }

    /**
     * Despite its name, this puts the chosen mask on screen through ViewAnimations.show and locks
     * swiping; modal picks modalMask, otherwise collectionsMask is used.
     */
    public void hideCollectionsMask(boolean modal) {
        viewPager.setSwipeEnable(false);
        if (modal) {
            ViewAnimations.show(modalMask);
        } else {
            ViewAnimations.show(collectionsMask);
        }
    }

    public void showCollectionsMask() {
        showCollectionsMask(false);
    }

    /**
     * The reverse of hideCollectionsMask: swiping is re-enabled and the same mask fades out.
     */
    public void showCollectionsMask(boolean modal) {
        viewPager.setSwipeEnable(true);
        if (modal) {
            ViewAnimations.fadeOut(modalMask);
        } else {
            ViewAnimations.fadeOut(collectionsMask);
        }
    }

    public void enableSwipe() {
        viewPager.setSwipeEnable(true);
    }

    public ModalContainerView getModalContainer() {
        return modalContainer;
    }


    public void showHeader() {
        if (headerVisible) return;
        headerVisible = true;

        ViewAnimations.show(headerContainer);
    }

    public void hideHeader() {
        if (!headerVisible) return;
        headerVisible = false;

        ViewAnimations.fadeOut(headerContainer);
    }

    public void showLoading() {
        if (loadingVisible) return;
        loadingVisible = true;

        ViewAnimations.show(loadingOverlay);
    }

    public void hideLoading() {
        if (!loadingVisible) return;
        loadingVisible = false;

        ViewAnimations.fadeOut(loadingOverlay);
    }

    /**
     * Always stores the item. Language and views change only once onCreateView has made the
     * adapter. With reselect, the adapter and tabs are rebuilt; without it, tab titles are
     * relabelled and the adapter is updated in place.
     */
    public void reloadCraftItem(LocaleInfo languageTag, JSONObject craftItem, boolean reselect) {
        this.craftItem = craftItem;
        if (pagerAdapter != null) {
            this.languageTag = languageTag;

            if (reselect) {
                int currentTab = viewPager.getCurrentItem();
                // Listeners are detached while the adapter is swapped, so the swap itself does not
                // trigger onPageSelected or tab callbacks.
                viewPager.setOnPageChangeListener(null);
                tabLayout.setOnTabSelectedListener(null);

                pagerAdapter = new StatsPagerAdapter(getChildFragmentManager(), this.craftItem);
                viewPager.setAdapter(pagerAdapter);
                viewPager.setOnPageChangeListener(this);
                setupTabs(reselect);

                if (currentTab != 0) {
                    // The saved page is restored with reselect, which is true in this branch, so
                    // the move is smooth.
                    viewPager.setCurrentItem(currentTab, reselect);

                    // Here reselect is true, so this compares with 1: returning to tab 2 hides the
                    // overlay at once, while on tab 1 it waits for the editor's onRefresh; on tab
                    // 0 nothing is restored or hidden here.
                    if (currentTab != (reselect ? 1 : 0)) {
                        hideLoading();
                    }
                }
            } else {

                // In this branch reselect is false, so this is tab 0.
                TabHeaderView titleView = (TabHeaderView) tabLayout.getTabAt(reselect ? 1 : 0).getCustomView();
                titleView.setLanguage(this.languageTag);

                titleView = (TabHeaderView) tabLayout.getTabAt(1).getCustomView();
                titleView.setLanguage(this.languageTag);

                titleView = (TabHeaderView) tabLayout.getTabAt(2).getCustomView();
                titleView.setLanguage(this.languageTag);

                pagerAdapter.updateData(languageTag, craftItem, reselect);
            }
        }
    }

    public JSONObject getCraftItem() {
        return craftItem;
    }

    public LocaleInfo getLanguage() {
        return languageTag;
    }

    public void saveNewCraftItem(JSONObject newItem, LocaleInfo language) {
        try {
            // A fresh offline id marks the copy as a new item before the rebuild hands it to the
            // pages.
            newItem.put("offlineId", System.currentTimeMillis());
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }

        // The rebuilt editor inflates at once (as on tab 1), and its onRefresh comes during the rebuild.
        initialTab = 1;
        pendingSave = true;
        reloadCraftItem(language, newItem, true);
    }

    @Override
    public void onLanguageSelected(final Long itemId, final LocaleInfo language, final CraftItemFragment.ItemMatcher matcher) {
        fetchCraftItem(itemId, language, matcher, false);
    }

    /**
     * Shows the loading overlay and asks the server for the item in the given language, bypassing
     * the cache. The matcher may reject the result, and the pager is rebuilt only when the
     * language really changes.
     */
    public void fetchCraftItem(final Long itemId, final LocaleInfo language, final CraftItemFragment.ItemMatcher matcher, boolean same) {
        showLoading();

        Api.getUncached("/api/item/get.json", "id", itemId, "languageTag", language.toString(), "refreshCache", true)
                .enqueue(new HttpCallback() {
                        @Override
                        public void onRequest(ApiRequest request) {

                        }

                        @Override
                        public void onResponse(ApiResponse response) {
                            JSONObject result = response.getResult();

                            // A result the matcher rejects is dropped without touching craftItem.
                            if (matcher != null && !matcher.matches(result)) {
                                hideLoading();
                                return;
                            }

                            if (result != null) {
                                // When the language is unchanged, only the field is replaced; the
                                // pages keep their current data.
                                craftItem = result;
                                if (!language.equals(languageTag)) {
                                    languageTag = language;
                                    reloadCraftItem(languageTag, craftItem, true);
                                } else {
                                    hideLoading();
                                }
                            } else {
                                hideLoading();
                            }
                        }

                        @Override
                        public void onComplete(ApiResponse response) {
                            // hideLoading is guarded by loadingVisible, so calling it here and in
                            // onResponse is harmless; an error is also shown as a dialog.
                            hideLoading();
                            if (response.getError() != null) {
                                DialogUtils.showRequestError(getActivity(), response.getError());
                            }
                        }
                });
    }


    // Tab view pager
    @Override
    public void onPageSelected(int i) {
        // Readies the new page, then takes its footer height as its scroll position to set the
        // header shadow it needs.
        pagerAdapter.prepareTab(i);
        BaseFragment taskFragment = (BaseFragment) pagerAdapter.getItem(i);
        int scrollY = taskFragment.getFooterHeight();

        float offset = ViewCompat.getElevation(headerContainer);
        float newOffset;
        if (scrollY < toolbarSize) {
            // Same scaling as onScrollOffset: with toolbarSize 168, a footer height of 42 and
            // shadowSize 8, the target is 0.25 × 8 = 2.
            newOffset = ((float) scrollY / toolbarSize) * shadowSize;
        } else {
            newOffset = Math.abs(shadowSize);
        }

        List<Animator> anims = null;

        if (offset != newOffset) {
            // A still-running shadow animator is cancelled, so two animators never write the
            // elevation at once.
            if (cameraAnimator != null) {
                cameraAnimator.cancel();
            }

            anims = new ArrayList<>();

            cameraAnimator = ValueAnimator.ofFloat(offset, newOffset);
            cameraAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setHeaderOffset((Float) animation.getAnimatedValue());
                }
            });
            anims.add(cameraAnimator);
        }

        // A header left slid up by the previous page's scroll is animated back to 0.
        if (headerContainer.getTranslationY() != 0) {
            if (anims == null) {
                anims = new ArrayList<>();
            }

            anims.add(ObjectAnimator.ofFloat(headerContainer, "translationY", headerContainer.getTranslationY(), 0));
        }

        // The list may be created here even when the feed returns no animator; the size check
        // below then skips an empty set.
        if (pagerAdapter != null && pagerAdapter.getFeedFragment() != null) {
            if (anims == null) {
                anims = new ArrayList<>();
            }

            Animator animator = pagerAdapter.getFeedFragment().createTitleAnimator(scrollY);
            if (animator != null) {
                anims.add(animator);
            }
        }

        if (anims != null && anims.size() > 0) {
            // A running set is cancelled before a new one starts, so quick page changes do not
            // leave two sets moving the same views.
            if (panelAnimatorSet != null && panelAnimatorSet.isRunning()) {
                panelAnimatorSet.cancel();
            }

            panelAnimatorSet = new AnimatorSet();
            // All collected animations run together over 200 ms.
            panelAnimatorSet.setDuration(200);
            panelAnimatorSet.playTogether(anims);
            panelAnimatorSet.start();
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab f) {
        // The cast relies on setupTabs having put a TabHeaderView on every tab.
        TabHeaderView view = (TabHeaderView) f.getCustomView();
        view.setSelectedState(true);

        // Chooses the toolbar icons by f.getPosition(): 0 shows options only, 1 shows save only, 2 shows
        // neither. Any other value leaves the icons as they were.
        if (f.getPosition() == 0) {
            optionsIcon.setVisibility(View.VISIBLE);
            saveIcon.setVisibility(View.GONE);
        } else if (f.getPosition() == 1) {
            optionsIcon.setVisibility(View.GONE);
            saveIcon.setVisibility(View.VISIBLE);
        } else if (f.getPosition() == 2) {
            optionsIcon.setVisibility(View.GONE);
            saveIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab f) {
        TabHeaderView view = (TabHeaderView) f.getCustomView();
        view.setSelectedState(false);
    }

    @Override
    public void onTabReselected(TabLayout.Tab f) {
        TabHeaderView view = (TabHeaderView) f.getCustomView();
        view.setSelectedState(true);
    }


    @Override
    public void onRefresh() {
        // The flag is consumed once, so only the first refresh after a save moves the pager to the
        // edit tab; the overlay is hidden on every refresh.
        if (pendingSave) {
            pendingSave = false;
            if (viewPager != null && viewPager.getCurrentItem() != 1) {
                viewPager.setCurrentItem(1, true);
            }
        }

        hideLoading();
    }

    /**
     * A ViewStub can be inflated only once, so the first result is kept and returned on later
     * calls.
     */
    public View getGalleryView() {
        if (galleryView == null) {
            galleryView = galleryStub.inflate();
        }
        return galleryView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // 300 ms after each resume, initialTab is reset to 0, so getInitialTab reports the
        // starting tab only during that window.
        postDelayed2(300L, new Runnable() { @Override public void run() {
            initialTab = 0;
        }});

        if (searchController != null) {
            searchController.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (searchController != null) {
            searchController.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (searchController != null) {
            // Pending search callbacks are cancelled here and again in onDestroyView, so none run
            // against a stopped screen or a removed view.
            searchController.cancelPendingCallbacks();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (searchController != null) {
            searchController.cancelPendingCallbacks();
        }
    }

    public void updateSearchResults(String results) {
        if (pagerAdapter == null) {
            return;
        }

        pagerAdapter.setSearchQuery(results);
    }

    public void refreshEditor() {
        if (pagerAdapter == null || pagerAdapter.getEditFragment() == null) {
            return;
        }

        pagerAdapter.getEditFragment().refresh();
    }

    public void reloadEditor() {
        if (pagerAdapter == null || pagerAdapter.getEditFragment() == null) {
            return;
        }

        pagerAdapter.getEditFragment().applyLocale(languageTag, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A non-null view means onCreateView has run and pagerAdapter is set.
        if (getView() != null) {
            pagerAdapter.onPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Every editor call below returns silently when the adapter or its edit page is not there yet.
     */
    public void resetEditor() {
        if (pagerAdapter == null || pagerAdapter.getEditFragment() == null) {
            return;
        }

        pagerAdapter.getEditFragment().resetPanels();
    }

    /**
     * The host's overlay handed over to recording: an open crop preview in the editor page closes.
     */
    public void onEditShown() {
        if (pagerAdapter == null || pagerAdapter.getEditFragment() == null) {
            return;
        }

        pagerAdapter.getEditFragment().hidePreview();
    }

    /**
     * The host's overlay is gone: the editor page closes its drawer once its preview is up.
     */
    public void onPreviewShown() {
        if (pagerAdapter == null || pagerAdapter.getEditFragment() == null) {
            return;
        }

        pagerAdapter.getEditFragment().closeWhenReady();
    }

    /**
     * The host is discarding the screen: the editor page stops its autosave timer, saving its
     * draft.
     */
    public void onStatsShown() {
        if (pagerAdapter == null || pagerAdapter.getEditFragment() == null) {
            return;
        }

        pagerAdapter.getEditFragment().cancelTimer();
    }

    /**
     * The editorPage argument is not read; the pager's current tab is prepared again.
     */
    public void onEditorPageChanged(int editorPage) {
        if (viewPager == null || pagerAdapter == null) {
            return;
        }

        int currentPage = viewPager.getCurrentItem();
        pagerAdapter.prepareTab(currentPage);
    }

    public void refreshCurrentPage() {
        if (viewPager == null || pagerAdapter == null) {
            return;
        }

        int currentPage = viewPager.getCurrentItem();
        // Tells the adapter that the current tab is visible again, so it can refresh that page.
        pagerAdapter.onTabVisible(currentPage);
    }

    public void setRecentSuggestions(JSONArray jsonArray) {
        if (searchController != null) {
            searchController.setRecentSuggestions(jsonArray);
        }
    }

    /**
     * Custom tab content holding a title whose text comes from tabType and the language, and whose
     * colour marks selection.
     */
    private class TabHeaderView extends FrameLayout {
        int tabType;
        LocaleInfo languageTag;
        TextView titleView;

        public TabHeaderView(Context context, int tabType, LocaleInfo languageTag) {
            super(context);
            this.tabType = tabType;
            this.languageTag = languageTag;

            initViews();
        }

        private void initViews() {
            inflate(getContext(), R.layout.view_tab_craft_item, this);

            titleView = (TextView) findViewById(R.id.text_view);
            setLanguage(languageTag);
        }

        public void setLanguage(LocaleInfo languageTag) {
            String title;
            if (tabType == 0) {
                title = LocalizedStrings.getLocalizedString(languageTag, R.string.preview);
            } else if (tabType == 1) {
                title = LocalizedStrings.getLocalizedString(languageTag, R.string.edit);
            } else if (tabType == 2) {
                // The Stats title is a fixed literal and does not change with the language.
                title = "Stats";
            } else {
                // Any other tabType gets an empty title.
                title = "";
            }

            titleView.setText(title);
        }

        public void setSelectedState(boolean selected) {
            if (selected) {
                // Selected tabs take the selected tab-bar colour; onTabUnselected switches back to
                // the plain one.
                titleView.setTextColor(ResourceUtils.getColor(R.color.craft_item_tab_bar_item_selected));
            } else {
                titleView.setTextColor(ResourceUtils.getColor(R.color.craft_item_tab_bar_item));
            }
        }
    }
}
