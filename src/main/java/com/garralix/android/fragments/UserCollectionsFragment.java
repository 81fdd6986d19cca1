/*
 * Shows a profile's crafts list in one of two modes, chosen once when the view is first built. The
 * own profile gets a CreateCollectionAdapter with a folder-create row, an animated empty view and
 * padding that depends on the cache count. Any other user gets a ProfileCraftsAdapter. For the own
 * profile, a broadcast receiver turns item, collection and craft-list events into adapter
 * refreshes. While the activity is transparent, those refreshes wait for onResume through
 * pendingRefresh. Under HomeActivity, the onboarding view's black line follows the tab offset
 * through a listener that onResume sets and onDetach clears with null.
 */
package com.garralix.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Failure;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.ConditionalTask;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.util.cache.CacheManager;
import com.garralix.android.views.ProfileOnboardingCustomView;
import com.garralix.android.views.holders.CollectionsRowViewHolder;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.CreateCollectionAdapter;
import com.garralix.android.views.lists.FolderAdapter;
import com.garralix.android.views.lists.ProfileCraftsAdapter;

import org.json.JSONObject;

public class UserCollectionsFragment extends OnboardingProfileFragment {
    /**
     * Assigned in onCreateView and used by the receiver, the ConditionalTask callbacks and
     * onReceive. It holds a CreateCollectionAdapter for the own profile and a ProfileCraftsAdapter
     * otherwise.
     */
    protected BaseRecyclerAdapter collectionsAdapter;
    protected View emptyViewContainer;
    /**
     * Once set, later onCreateView calls return this view and do not build new adapters, listeners
     * or tasks.
     */
    private View rootView;
    /**
     * refreshOrDefer sets this to true. onResume reads it once and clears it, so a deferred
     * refresh runs a single time.
     */
    private boolean pendingRefresh;
    private ProfileOnboardingCustomView onboardingView;
    /**
     * The value -1 means it has not been worked out yet. updatePadding resolves it once, to the
     * bottom bar size under HomeActivity or 0 elsewhere, and keeps that value afterwards.
     */
    int bottomBarSize2 = -1;

    /**
     * With a null user no user arguments are set on the new fragment.
     */
    public static UserCollectionsFragment newInstance(JSONObject user) {
        UserCollectionsFragment fragment = new UserCollectionsFragment();

        if (user != null) {
            setUserArguments(fragment, user);
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            // Back from the back stack the old pager still holds the kept view, so it is detached.
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }

        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // This reads the isOwnProfile field, while the other methods call checkOwnProfile(). The
        // branch fixes the adapter type for as long as the cached view lives.
        if (isOwnProfile) {

            bindViews(rootView);

            emptyViewContainer = rootView.findViewById(R.id.empty_view_container);

            collectionsAdapter = new CreateCollectionAdapter(LocaleInfo.getDefault(), recyclerView, swipeRefreshLayout, new BaseRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder viewHolder) {

                    // Only craft items are checked. For one whose id is present but not held by
                    // SessionManager, the item gets "shouldRefresh": true before it opens. For
                    // example, id 42 with no session entry is tagged, while a missing id falls
                    // back to -1 and is not tagged.
                    boolean isCraftItem = CraftItemUtils2.isCraftItem(item);
                    if (isCraftItem) {
                        long id = item.optLong("id", -1);
                        try {
                            boolean isLoaded = SessionManager.getInstance().hasItemByRemoteId(id);
                            if (id != -1 && !isLoaded) {
                                item.put("shouldRefresh", isCraftItem);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }

                    openObject(item);

                }
            }, new CollectionsRowViewHolder.FolderCreateListener() {
                @Override
                public void onCreateNewFolderClick() {
                    // The click does something only when the parent is a ProfileFragment; under
                    // any other parent it is ignored.
                    if (getParentFragment() != null && getParentFragment() instanceof ProfileFragment) {
                        ((ProfileFragment) getParentFragment()).openCollections();
                    }
                }
            });

            collectionsAdapter.setListener(new BaseRecyclerAdapter.ListStateListener() {
                @Override
                public void onLoadStart() {

                }

                @Override
                public void onEmptyChanged(boolean isLoading) {
                    // autoRefresh follows the flag. When it is true the empty container fades in
                    // and notifyHostVisible runs; when it is false the container is hidden and
                    // notifyHostRevealed runs. Both calls are skipped if the container is absent
                    // from the layout.
                    autoRefresh = isLoading;

                    if (emptyViewContainer != null) {
                        if (isLoading) {
                            ViewAnimations.fadeIn(emptyViewContainer);
                            notifyHostVisible();
                        } else {
                            ViewAnimations.hide(emptyViewContainer);
                            notifyHostRevealed();
                        }
                    }
                }

                @Override
                public void onLoadFailure(Failure failure) {

                }
            });

            // This is the first padding pass. The ConditionalTask and the receiver apply it again
            // after reloads.
            updatePadding();

            // With clipping off, rows draw inside the padding area, so content can scroll under
            // the top inset and the bottom bar space instead of being cut off.
            recyclerView.setClipToPadding(false);

        } else {
            // Other users' lists get no empty-view, padding or folder handling, and their clicks
            // go to handleItemClick.
            collectionsAdapter = new ProfileCraftsAdapter(recyclerView, swipeRefreshLayout, userId);
            collectionsAdapter.setOnItemClickListener(this::handleItemClick);
        }

        // This lookup runs in both modes. updateOnboardingOffset later dereferences the field
        // without a null check.
        onboardingView = (ProfileOnboardingCustomView) rootView.findViewById(
                R.id.profile_onboarding_custom_view);

        if(HomeActivity.class.isInstance(getActivity())){
            // The initial offset comes from HomeActivity. Later changes arrive through the
            // listener set in onResume.
            onboardingView.blackLine.setTranslationX(
                    ((HomeActivity)getActivity()).getTabOffsetX());
        }

        // When the condition turns false, the items are cleared, but only for the own profile.
        // When it turns true, the list reloads in either mode and the padding is worked out again.
        registerListener(new ConditionalTask() {
            @Override
            public void onConditionFalse() {
                super.onConditionFalse();
                if (checkOwnProfile()) {
                    collectionsAdapter.clearItems();
                }
            }

            @Override
            public void onConditionTrue() {
                super.onConditionTrue();
                collectionsAdapter.reload();
                updatePadding();
            }
        });

        return rootView;
    }

    /**
     * Clicks on other users' items open directly, without the shouldRefresh tagging used for the
     * own profile.
     */
    private void handleItemClick(JSONObject item, int position, RecyclerView.ViewHolder viewHolder) {
        openObject(item);
    }

    /**
     * Only the own profile's padding changes. With a cache count of 0 the list gets a top inset
     * and its bottom padding becomes bottomBarSize2. With, say, 3 cached entries the top becomes 0 and the
     * current bottom padding is kept.
     */
    private void updatePadding() {

        // This is computed lazily, because the host activity type is only known once the fragment
        // is attached.
        if (bottomBarSize2 == -1) {
            boolean isHomeActivity = isHomeActivity();
            if (isHomeActivity) {
                bottomBarSize2 = ResourceUtils.getDimensionPixelSize(R.dimen.bottom_bar_navigation_size);
            } else {
                bottomBarSize2 = 0;
            }
        }

        if (checkOwnProfile()) {
            // The bottom padding is read back from the view, so whatever value was last applied
            // stays in place.
            if (CacheManager.getInstance().size() > 0) {
                recyclerView.setPadding(0, 0, 0, recyclerView.getPaddingBottom());
            } else {
                recyclerView.setPadding(0, ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset), 0, bottomBarSize2);
            }
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The receiver covers six actions and is registered only for the own profile. onDestroyView
        // detaches the same receiver under the same check.
        boolean isOwnProfile = checkOwnProfile();
        if (isOwnProfile) {
            BroadcastManagerHelper.registerReceiver(getActivity(), broadcastReceiver, new String[]{
                    "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE",
                    "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE_ERROR",
                    "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COLLECTIONS_UPDATE",
                    "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE",
                    "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_CRAFT_ITEMS_SUCCESS",
                    "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_USER_CRAFT_ITEMS_ERROR"
            });
        }
    }

    @Override
    public String getTrackingName() {
        // The analytics name depends on whose profile is shown.
        boolean ownProfile = checkOwnProfile();
        if (ownProfile) {
            return "My Crafts View";
        } else {
            return "Profile Crafts View";
        }
    }

    @Override
    public void onDestroyView() {
        if (checkOwnProfile()) {
            BroadcastManagerHelper.detachReceiver(getActivity(), broadcastReceiver);
        }

        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1008 with RESULT_OK and non-null data starts a collections refresh through
        // ApiService, but only when the returned data asks for one. Any other result only reaches
        // the superclass.
        if (requestCode == 1008 && resultCode == Activity.RESULT_OK && data != null) {
            if (CraftDataStore.getShouldRefresh(data)) {
                ApiService.startRefreshCollections(getActivity());
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onReceive(Intent intent, boolean isError) {
        super.onReceive(intent, isError);
        // The list refreshes when isError differs from checkPermissions(). For example, isError
        // false with checkPermissions() true refreshes, while both true does not.
        if (isError != checkPermissions()) {
            collectionsAdapter.refresh(true);
        }
    }

    @Override
    public void onLayoutUpdated(boolean isVisible) {
        super.onLayoutUpdated(isVisible);
        // Either the fragment's visible hint or the isVisible argument is enough to detach the
        // adapter's load-more listener.
        if (getUserVisibleHint() || isVisible) {
            collectionsAdapter.detachLoadMoreListener();
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_user_collections_list;
    }

    @Override
    public void bindViews(View rootView) {
        super.bindViews(rootView);
    }

    @Override
    public void onDataReady() {
        // The null guard covers calls that arrive before the view exists.
        if (recyclerView != null) {
            ViewUtils.scrollRecyclerTo(recyclerView, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the view was never built, the adapter is null and the flag stays set for a later
        // resume.
        if (pendingRefresh && collectionsAdapter != null) {
            collectionsAdapter.refresh(pendingRefresh);
            pendingRefresh = false;
        }
        // The listener is set on every resume. Each offset it receives moves the black line
        // through updateOnboardingOffset.
        if(HomeActivity.class.isInstance(getActivity())){
            ((HomeActivity)getActivity()).setOffsetChangeListener((HomeActivity.OffsetChangeListener) offset -> updateOnboardingOffset(offset));
        }
    }

    private void updateOnboardingOffset(int offset){
        onboardingView.blackLine.setTranslationX(offset);
    }
    @Override
    public void onDetach() {
        if(HomeActivity.class.isInstance(getActivity())){
            ((HomeActivity)getActivity()).setOffsetChangeListener((HomeActivity.OffsetChangeListener) null);
        }
        super.onDetach();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastManagerHelper.ActionReceiver() {
        // The first collections update only shows the refreshing state, and only for a
        // FolderAdapter. After that the flag stays false for the life of the receiver.
        boolean firstEvent = true;

        // While the activity is transparent, the refresh is postponed to onResume through
        // pendingRefresh. Padding is updated in both cases.
        private void refreshOrDefer() {
            boolean isTransparent = isActivityTransparent();
            if (isTransparent) {
                pendingRefresh = isTransparent;
            } else {
                collectionsAdapter.refresh(true);
            }
            updatePadding();
        }

        @Override
        public void onUserCraftItemsSuccess() {
            boolean ownProfile = checkOwnProfile();
            if (!ownProfile) {
                return;
            }

            // The value passed is always true here, because the guard above has already returned
            // for other profiles.
            collectionsAdapter.refresh(ownProfile);

            // Any refresh spinner still showing is stopped once the craft items arrive.
            if (collectionsAdapter.isRefreshing()) {
                collectionsAdapter.finishRefresh();
            }

            updatePadding();
        }

        @Override
        public void onUserCraftItemsError(String message) {
            boolean ownProfile = checkOwnProfile();
            if (!ownProfile) {
                return;
            }

            // On error, only the spinner is stopped and the list is left as it is.
            if (collectionsAdapter.isRefreshing()) {
                collectionsAdapter.finishRefresh();
            }
        }

        @Override
        public void onCollectionsUpdate(Intent intent) {
            boolean ownProfile = checkOwnProfile();
            if (!ownProfile) {
                return;
            }
            String action = intent.getStringExtra("action");

            // The branches are checked in order: the first event, then a FolderAdapter that asked
            // for a refresh, then a CreateCollectionAdapter, and otherwise a refresh.
            if (firstEvent) {
                if (collectionsAdapter instanceof FolderAdapter) {
                    ((FolderAdapter) collectionsAdapter).showRefreshing();
                }
                firstEvent = !firstEvent;
            } else if (collectionsAdapter instanceof FolderAdapter && ((FolderAdapter) collectionsAdapter).isRefreshRequested()) {
                refreshOrDefer();
            } else if (collectionsAdapter instanceof CreateCollectionAdapter) {
                CreateCollectionAdapter createAdapter = (CreateCollectionAdapter) collectionsAdapter;
                // A "createCollection" action only marks a refresh as requested on the adapter and
                // redraws the rows. Any other action refreshes now or defers the refresh.
                if ("createCollection".equals(action)) {
                    createAdapter.requestRefresh(ownProfile);
                    createAdapter.notifyDataSetChanged();
                } else {
                    refreshOrDefer();
                }
            } else {
                refreshOrDefer();
            }

            // This runs after every branch, so no spinner is left showing once the event has been
            // handled.
            if (collectionsAdapter.isRefreshing()) {
                collectionsAdapter.finishRefresh();
            }

        }

        @Override
        public void onItemUpdate(Intent intent, long userId, long displayedUserId, long displayedProfileId, long remoteId) {
            boolean ownProfile = checkOwnProfile();

            if (!ownProfile) {
                return;
            }
            // The ids passed in are not used; any own-profile item update refreshes the whole
            // list.
            refreshOrDefer();
        }

        @Override
        public void onItemDelete(Intent intent, long remoteId, long objectId, long authorId, boolean isItem, long toCollectionId) {
            boolean ownProfile = checkOwnProfile();

            if (!ownProfile) {
                return;
            }

            // As with updates, a delete refreshes the whole list whatever the ids or the target
            // collection.
            refreshOrDefer();
        }
    };

    @Override
    public View getFocusableView() {
        // Focus goes to the HomeTabsFragment parent's view. Under any other parent there is no
        // focusable view, so null is returned.
        if (getParentFragment() != null && getParentFragment() instanceof HomeTabsFragment) {
            return ((HomeTabsFragment) getParentFragment()).getView();
        } else {
            return null;
        }
    }

    @Override
    public boolean isOnboardingPending() {
        // This screen never reports onboarding as pending.
        return false;
    }
}
