/*
 * Shows one collection as a scrolling list of its items under a header and toolbar that slide away
 * on scroll, with a horizontal list of members and an invite button above it. onCreate resolves
 * the collection from CollectionCache or the fragment arguments, and onCreateView builds the views
 * and picks the list adapter from the user's edit rights: editors get a comment-thread list that
 * falls back to the cached item list after ten seconds, and others get the plain item list. Adding
 * or removing an item changes CollectionCache first, then sends the save or delete request on a
 * background executor, and undoes the cache change when the response carries an error. A broadcast
 * receiver, registered in onActivityCreated and detached in onDestroyView, refreshes the list when
 * collections or items change; pendingReloads skips one such refresh after a local change.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BottomPopupActivity;
import com.garralix.android.activities.CollectionInviteOptionsActivity;
import com.garralix.android.activities.CollectionSettingsActivity;
import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.activities.UserSearchActivity;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.Failure;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.InputMethodUtils;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.MainThreadExecutor;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.actions.CommentActions;
import com.garralix.android.views.components.CommentView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconFontDrawable;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.lists.AddButtonAdapter;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.CollectionItemListAdapter;
import com.garralix.android.views.lists.ThreadListAdapter;
import com.garralix.android.views.popup.AttachmentSearchPopup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionItemsFragment extends BaseListFragment {
    private RecyclerView itemsList;
    private RecyclerView friendsList;
    private CollectionItemListAdapter itemsAdapter;
    private AddButtonAdapter usersAdapter;
    private TextView usersAreaTitle;
    private SwipeRefreshLayout swipeRefresh;
    private FloatingActionButton fabCreate;
    private JSONObject collection;
    /**
     * Read from the "collectionId" argument, so it is 0 when the bundle lacks that key;
     * onCreateView treats values up to 0 as "no valid collection" and hides the create button.
     */
    private Long collectionId;
    /**
     * Set only when the user lacks the top access flag, which is also when the plain item adapter
     * is built.
     */
    private boolean isEditorMode;
    private ModalContainerView modalContainer;
    /**
     * Image size for the modal preview, computed once per view creation from the orientation and
     * the modal container's padding, and reused when a comment thumbnail is opened.
     */
    private ViewUtils.Size cameraPreview;
    private AttachmentSearchPopup optionsPopup;
    private View rootView;
    /**
     * Chooses what the floating button does: 4 opens the attachment search popup, any other value
     * opens BottomPopupActivity. onCreate defaults it to 2 when the collection JSON has no
     * "folderType".
     */
    private int folderType;
    private View headerContainer;
    /**
     * Measured header height plus the action bar height; it drives the list's top padding, the
     * refresh indicator offset and how far the header slides on scroll.
     */
    private int headerHeight = 0;
    private TextView toolbarTitle;
    private int toolbarSize;
    private Toolbar toolbar;
    private View settingsIcon;

    int halfSpacing;
    int spacing;

    /**
     * True when the collection grants the current user AppConstants.ACCESS_FLAG_MAX; it picks the
     * adapter, shows the settings icon and gates every broadcast-driven refresh.
     */
    private boolean canEdit;

    private CommentActions commentActions;

    /**
     * With a null collection no arguments are set, so onCreate skips loading and the fragment
     * keeps no collection.
     */
    public static CollectionItemsFragment newInstance(JSONObject collection) {
        CollectionItemsFragment fragment = new CollectionItemsFragment();
        if (collection != null) {
            Bundle args = new Bundle(1);
            CraftDataStore.putCollectionInBundle(args, collection);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Does nothing when the host fragment has no content fragment; otherwise the new fragment is
     * added under its own session key.
     */
    public static void openInFragment(BaseFragment fragment, JSONObject collection) {
        if (fragment.getContentFragment() != null) {
            BaseFragment f = CollectionItemsFragment.newInstance(collection);
            fragment.getContentFragment().addFragment(f, f.getSessionKey());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here because offlineRunnable shows this text when it swaps to the cached adapter.
        offlineMessage = LocalizedStrings.getString(R.string.showing_offline_items);
        Bundle args = getArguments();
        if (args != null) {
            collectionId = args.getLong("collectionId");
            // The cached copy is tried first so the latest access list and items are used; the
            // bundle copy is only a fallback.
            collection = CollectionCache.findCollection(collectionId);
            if (collection == null)
                collection = CraftDataStore.getCollectionFromBundle(args);
            if (collection != null) {
                // The collection exists here, so the default of 2 applies only to a collection
                // JSON without a "folderType" field.
                folderType = collection.optInt("folderType", 2);
            } else
                finishWithNotFound();
        }
    }

    /**
     * Guarded so the toast and finish happen only while the activity is attached and not already
     * finishing.
     */
    private void finishWithNotFound() {
        if (getActivity() == null || getActivity().isFinishing())
            return;
        ToastUtils.showToastRes(getAppContext(), R.string.item_not_found);
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When hosted in a content fragment the view is kept and returned as is, so returning to
        // this fragment keeps its list and scroll state instead of rebuilding and reloading.
        if (hasContentFragment() && rootView != null)
            return rootView;
        rootView = inflater.inflate(R.layout.fragment_collection_items, container, false);

        fabCreate = (FloatingActionButton) rootView.findViewById(R.id.fab_create);
        applyBottomBarPadding(fabCreate);
        if (folderType == 4) {
            ViewUtils.setDefaultFabIcon(getContext(), fabCreate);
        } else {
            fabCreate.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_favorite_off_white));
        }
        // The button is shown only for a logged-in user, a positive collection id and a collection
        // present in CollectionCache; in every other case no click listener is set.
        if (!SessionManager.getInstance().isLoggedIn()
                || collectionId <= 0L
                || !CollectionCache.hasCollection(collectionId)) {
            fabCreate.setVisibility(View.GONE);
        } else {
            fabCreate.setOnClickListener(this::onFabClick);
        }

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        itemsList = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        friendsList = (RecyclerView) rootView.findViewById(R.id.recycler_view_friends);
        usersAreaTitle = (TextView) rootView.findViewById(R.id.users_area_title);
        modalContainer = (ModalContainerView) rootView.findViewById(R.id.modal_container_view);

        // The modal container must know the toolbar height before the preview size is computed
        // from its padding on the next line.
        modalContainer.setToolbarHeight(ViewUtils.getActionBarHeight(getActivity()));
        cameraPreview = ViewUtils.getImageSizeForOrientation(getActivity(), modalContainer.getPadding());
        modalContainer.setupModalCameraPreview(cameraPreview);

        halfSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
        spacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);

        headerContainer = rootView.findViewById(R.id.header_container);
        // Measuring with 0, 0 passes MeasureSpec.UNSPECIFIED for both axes, giving the header's
        // natural height before the first layout pass so the offsets below can be computed now.
        headerContainer.measure(0, 0);
        headerHeight = headerContainer.getMeasuredHeight() + ViewUtils.getActionBarHeight(getContext());

        final float toolbarElevation = ResourceUtils.getDimension(R.dimen.default_toolbar_elevation);
        toolbarSize = ResourceUtils.getDimensionPixelSize(R.dimen.toolbar_size);
        // The spinner travels 40 dp from start to end; for example with headerHeight 300 px,
        // toolbarSize 56 px and 40 dp equal to 120 px, it appears at 356 px and stops at 476 px.
        int offsetStart = headerHeight + toolbarSize; // refresh indicator starts below header and toolbar
        int offsetEnd = offsetStart + ScreenUtils.dpToPx(getActivity(), 40);
        swipeRefresh.setProgressViewOffset(false, offsetStart, offsetEnd);
        swipeRefresh.setProgressViewEndTarget(false, offsetEnd);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        settingsIcon = rootView.findViewById(R.id.toolbar_settings_icon);
        settingsIcon.setOnClickListener(this::onSettingsClick);

        // On HomeActivity without a content fragment the screen's own toolbar is hidden; otherwise
        // this fragment's toolbar shows the collection name through setTitle, which needs
        // toolbarTitle set first.
        if (!hasContentFragment() && getActivity() instanceof HomeActivity) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title_text_view);
            String title = collection != null ? collection.optString("name", "") : "";
            setToolbarTitle(toolbar, "", true);
            setTitle(title);

            itemsList.setNestedScrollingEnabled(false);

        }
        ViewCompat.setElevation(toolbar, 0);

        // Moves the header and toolbar as the list scrolls and raises the toolbar elevation with
        // the scroll position; the list itself stays in place under them because of its top
        // padding.
        itemsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int previousScrollOffset = 0;
            public int scrollOffset;
            private int headerShift = 0;
            int toolbarShift;
            float lastAlpha = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int scrollY = itemsList.computeVerticalScrollOffset();
                // Elevation grows linearly over the first toolbarSize pixels of scroll and is then
                // capped: with toolbarSize 56 and elevation 4, scrollY 28 gives 2 and scrollY 200
                // gives 14.3, which is capped to 4.
                float newAlpha = ((float) scrollY / (float) toolbarSize) * (float) toolbarElevation;
                if (newAlpha > toolbarElevation)
                    newAlpha = toolbarElevation;
                // The header follows the scroll one to one until it has moved by totalOffset, then
                // stays at -totalOffset; for example with totalOffset 356, scrollY 100 shifts it
                // to -100 and scrollY 400 to -356.
                int totalOffset = headerHeight + toolbarSize;
                if (scrollY <= 0) {
                    headerContainer.setTranslationY(0);
                } else if (scrollY <= totalOffset) {
                    headerContainer.setTranslationY(-scrollY);
                    headerShift = scrollY;
                } else if ((scrollY > totalOffset) && (headerShift != totalOffset)) {
                    headerContainer.setTranslationY(-totalOffset);
                    headerShift = headerHeight;
                }

                // At the very top everything is reset, including elevation, so a fling back to the
                // top leaves no shadow or partial toolbar shift.
                if (scrollY <= 0) {
                    toolbarShift = 0;
                    toolbar.setTranslationY(0);
                    headerContainer.setTranslationY(0);
                    newAlpha = 0;
                } else {
                    // toolbarShift is clamped to the range 0 to toolbarSize before it is applied,
                    // and the new dy is added afterwards, so each applied shift reflects the
                    // movement up to the previous scroll event.
                    if (toolbarShift > toolbarSize) {
                        toolbarShift = toolbarSize;
                    } else if (toolbarShift < 0)
                        toolbarShift = 0;
                    toolbar.setTranslationY(-toolbarShift);
                    // dy is added only while the toolbar can still move in that direction:
                    // down-scrolls push it up until fully hidden, up-scrolls bring it back until
                    // fully shown.
                    if (toolbarShift < toolbarSize && dy > 0 || toolbarShift > 0 && dy < 0) {
                        toolbarShift += dy;
                    }

                }

                // Elevation is only set when it changed since the last event, avoiding a view
                // update on every scroll pixel.
                if (newAlpha != lastAlpha) {
                    ViewCompat.setElevation(toolbar, newAlpha);
                }

                previousScrollOffset = scrollY;
                lastAlpha = newAlpha;
                scrollOffset = scrollY;
            }

        });

        commentActions = new CommentActions(this);

        // The role check uses the collection JSON as loaded in onCreate; updateAccess later
        // rewrites its accessList but canEdit is recomputed only when the view is rebuilt.
        canEdit = CollectionCache.hasRole(collection, AppConstants.ACCESS_FLAG_MAX);
        // Top padding lets the first item start below the header and toolbar, minus half an inset;
        // the bottom inset is added only for editors.
        itemsList.setPadding(0, headerHeight-halfSpacing+ toolbarSize, 0,
                canEdit?spacing:0);
        applyBottomBarPadding(itemsList);


        if (canEdit) {
            settingsIcon.setVisibility(View.VISIBLE);
            usersAreaTitle.setText(R.string.invite_friends_to_join);
            itemsAdapter = new ThreadListAdapter(itemsList, swipeRefresh, collectionId, collection);
            // If the thread list has not reported state within ten seconds, offlineRunnable may
            // swap to the cached item list; onEmptyChanged cancels this timer.
            handler5.postDelayed(offlineRunnable, 10000);
            itemsAdapter.setOnItemLongClickListener(itemClickListener);
            if (itemsAdapter instanceof ThreadListAdapter) {
                ThreadListAdapter threadListAdapter = (ThreadListAdapter) itemsAdapter;
                ((ThreadListAdapter) itemsAdapter).setListener(new BaseRecyclerAdapter.ListStateListener() {

                    @Override
                    public void onLoadStart() {

                    }

                    @Override
                    public void onEmptyChanged(boolean loadedPage) {
                        // Any state report from the thread list cancels the pending offline
                        // fallback and dismisses the base dialog on the main thread.
                        handler5.removeCallbacksAndMessages(null);
                        MainThreadExecutor.mainHandler.post(() -> dismissBaseDialog());
                    }

                    @Override
                    public void onLoadFailure(Failure failure) {

                    }
                });
                threadListAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener()
                {

                    @Override
                    public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder viewHolder) {
                        // Rows without a "subject" object are ignored; craft items are also
                        // reported through openCraftItem after being opened.
                        JSONObject subject = item.optJSONObject("subject");
                        if (subject != null) {
                            CraftItemUtils2.refreshIfChanged(subject);
                            IntentLauncher.openCraftItem(getActivity(), subject);
                            if ("craft_item".equals(subject.optString("type")))
                            {
                                CollectionItemsFragment.this.openCraftItem(subject);
                            }
                        }

                    }
                });
                threadListAdapter.setActionListener(new ThreadListAdapter.CommentActionListener() {
                    @Override
                    public void onCommentReply(JSONObject item, int position, CommentView view, String comment) {
                        // Reply, row click and long press are handed to the shared CommentActions
                        // created for this fragment in onCreateView.
                        CollectionItemsFragment.this.commentActions.saveItem(item, comment, view);
                    }

                    @Override
                    public void onCommentRowClick(JSONObject item, int position, CommentView view) {
                        CollectionItemsFragment.this.commentActions.pickCollection(item, view);
                    }

                    @Override
                    public void onCommentThumbClick(JSONObject item, JSONObject comment, CustomImageView imageView, int position, int rowPosition) {
                        // Opens the tapped comment in the modal container using the preview size
                        // computed in onCreateView.
                        CollectionItemsFragment.this.openModalView(comment,
                                CollectionItemsFragment.this.cameraPreview, imageView);
                    }

                    @Override
                    public void onShowAllComments(JSONObject rootComment, JSONObject comment, int position) {
                        ForumThreadCommentsListActivity.startFromFragment(getSelf(),
                                comment,
                                -1L, null, true, true);
                    }

                    @Override
                    public void onItemAuthorClick(JSONObject comment, JSONObject apparentComment, int position, View view, CustomImageView image) {
                        IntentLauncher.openUserProfile(getActivity(),
                                apparentComment,
                                image.getLayoutParams().width,
                                image);
                    }

                    @Override
                    public void onCommentClick(JSONObject comment, JSONObject lastComment, int itemPosition, CommentView view) {
                        // Opens the discussion through the comment's "threadReference" object
                        // rather than the comment itself.
                        ForumThreadCommentsListActivity.startFromFragment(getSelf(),
                                comment.optJSONObject("threadReference"),
                                -1L, null, true, true);
                    }

                    @Override
                    public void onReplyPlaceholderClick(JSONObject item, JSONObject lastComment, int position, boolean open) {
                        // The item id is passed so the comments screen can attach the thread to
                        // its parent item; open tells it whether to start with the reply input
                        // open.
                        ForumThreadCommentsListActivity.startWithThreadParent(getActivity(),
                                lastComment,
                                -1L, null, open, item.optLong("id"));
                    }

                    @Override
                    public void onCommentLongPress(JSONObject item, JSONObject comment, int position, CommentView commentView) {
                        CollectionItemsFragment.this.commentActions.showOptions(comment,
                                commentView);
                    }

                    @Override
                    public void onCommentButtonClick(final JSONObject comment, int position) {
                        // A comment that already has a thread opens it directly; otherwise a
                        // thread is created on the server first.
                        JSONObject threadRef = comment.optJSONObject("threadReference");
                        if (threadRef != null) {
                            ForumThreadCommentsListActivity.startFromFragment(getSelf(),
                                    threadRef,
                                    -1L, null, true, true);
                        } else {
                            // Clears the base dialog's cancel listener so a listener left by an
                            // earlier save request cannot cancel this one.
                            setOnCancelListener((DialogInterface.OnCancelListener) null);

                            Api.getUncached("/api/secure/forum/thread/create-by-subject.json",
                                    "subjectId", comment.optString("id"),
                                    "subjectType", "collection_item")
                                    .enqueue(new HttpCallback() {
                                        @Override
                                        public void onRequest(ApiRequest request) {

                                        }

                                        @Override
                                        public void onResponse(ApiResponse response) {
                                            try {
                                                dismissBaseDialog();
                                                JSONObject r = response.getResult();
                                                if (r != null) {
                                                    long forumThreadId = r.optLong("id");
                                                    JSONObject threadRef = new JSONObject();
                                                    // The new thread id is written back into the comment
                                                    // JSON as "threadReference", so the next tap on the
                                                    // same comment takes the direct branch without
                                                    // another request.
                                                    threadRef.put("id", forumThreadId);
                                                    comment.put("threadReference", threadRef);
                                                    ForumThreadCommentsListActivity.startFromFragment(getSelf(),
                                                            threadRef,
                                                            -1L, null, true, true);
                                                }
                                            } catch (Exception e) {
                                                ErrorLogger.log(e);
                                            }
                                        }

                                        @Override
                                        public void onComplete(ApiResponse response) {
                                            dismissBaseDialog();
                                            if (response.getError() != null)
                                                DialogUtils.showRequestError(getActivity(), response.getError());

                                        }
                                    });
                        }
                    }

                });
            }
            // Both branches end with reload, so the list starts loading as soon as its adapter
            // exists.
            itemsAdapter.reload();
        } else {
            settingsIcon.setVisibility(View.GONE);
            isEditorMode = true;
            usersAreaTitle.setText(R.string.editors);
            createItemsAdapter();
            itemsAdapter.reload();
        }

        // The add button opens the invite options screen with request code 1006, whose result
        // onActivityResult turns into a user search or a share intent.
        usersAdapter = new AddButtonAdapter(friendsList, canEdit);
        usersAdapter.setAddButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), CollectionInviteOptionsActivity.class)
                        .putExtra(CollectionInviteOptionsActivity.EXTRA_COLLECTION_ID, collectionId.longValue()), 1006);
            }
        });
        usersAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final JSONObject item, int position, RecyclerView.ViewHolder viewHolder) {
                JSONObject user = item.optJSONObject("user");
                // The view holder is cast to PlaceholderViewHolder to reach the avatar, which is
                // used as the shared element and size hint for the profile transition.
                final CustomImageView imageView = ((AddButtonAdapter.PlaceholderViewHolder) viewHolder).getAvatarView();
                IntentLauncher.openUserProfile(getActivity(), user, imageView.getLayoutParams().width, imageView);
            }
        });

        return rootView;
    }

    private void onFabClick(View v) {
        if (folderType == 4) {
            showOptionsPopup();
        } else {
            // Any folder type other than 4 opens the bottom popup for this collection with an
            // empty first argument.
            BottomPopupActivity.start(getActivity(), "", collectionId);
        }
    }

    private void onSettingsClick(View v) {
        CollectionSettingsActivity.start(this, collection);
    }

    @Override
    public ModalContainerView getModalView() {
        return modalContainer;
    }

    @Override
    public void onActivityCreated(Bundle args) {
        super.onActivityCreated(args);
        // Runs after the activity exists so the access list can be shown in usersAdapter, which
        // onCreateView has already built.
        loadAccessList();
        // Registered here and detached in onDestroyView, so broadcasts reach the fragment only
        // while its view exists.
        BroadcastManagerHelper.registerReceiver(getActivity(),
                refreshReceiver2,
                new String[]{});
    }

    /**
     * Records the open in analytics and tells the server the item was opened from this folder; the
     * callbacks ignore the outcome, so failures have no visible effect.
     */
    private void openCraftItem(JSONObject craftItem) {
        AnalyticsHelper.trackEventAsync("Favorite View",
                "Item ID", craftItem.optString("id"),
                "Item Root ID", craftItem.optInt("rootId"),
                "Language", craftItem.optString("languageTag"));
        Api.getUncached("/api/secure/collection/item/open.json",
                "folderId", collectionId,
                "craftItemRootId", craftItem.optLong("rootId"))
                .setTag("defaultSingleThread")
                .submitAsync(new HttpCallback() {
                    @Override
                    public void onRequest(ApiRequest request) {

                    }

                    @Override
                    public void onResponse(ApiResponse response) {

                    }

                    @Override
                    public void onComplete(ApiResponse response) {

                    }
                });
    }

    /**
     * Builds the plain item adapter; it is called for users without edit rights and by
     * offlineRunnable when the thread list stays on cached data.
     */
    private void createItemsAdapter() {
        itemsAdapter = new CollectionItemListAdapter(itemsList, swipeRefresh, collectionId, collection);
        itemsAdapter.setOnItemLongClickListener(itemClickListener);
        itemsAdapter.setOnItemClickListener((item, position, viewHolder) -> {
            onItemOpened(item, position, viewHolder);
        });
    }

    private void onItemOpened(JSONObject item, int position, RecyclerView.ViewHolder viewHolder) {
        // Navigation happens first, then openCraftItem reports the open to analytics and the
        // server.
        IntentLauncher.openVerticalObject(CollectionItemsFragment.this, item);
        openCraftItem(item);
    }

    /**
     * Long press offers a single "remove" option; for "collection_item" rows the embedded subject
     * is removed, for "craft_item" rows the row itself, and other types show no dialog.
     */
    BaseRecyclerAdapter.OnItemLongClickListener itemClickListener = new BaseRecyclerAdapter.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(JSONObject item, int position, RecyclerView.ViewHolder viewHolder) {
            JSONObject object = null;
            String type = item.optString("type");
            if ("collection_item".equals(type)) {
                object = item.optJSONObject("subject");
            } else if ("craft_item".equals(type)) {
                object = item;
            }
            if (object != null) {
                final JSONObject item1 = object;
                String[] items = new String[]{LocalizedStrings.getString(R.string.remove_from_collection)};
                DialogUtils.showListDialog(getContext(), null, (dialog, which) -> removeFromCollection(item1, dialog, which), items);
            }
        }

        // The dialog has one option, so which is not inspected; the toggle is called with remove
        // set to true.
        private void removeFromCollection(JSONObject object, DialogInterface dialog, int which) {
            CollectionItemsFragment.this.toggleItemInCollection(object, true);
        }
    };

    /**
     * Reads the access list stored in the collection JSON, so after updateAccess has written a new
     * list this shows the current members; a missing array leaves the list unchanged.
     */
    private void loadAccessList() {
        if (collection != null) {
            JSONArray accessArray = collection.optJSONArray("accessList");
            if (accessArray != null) {
                showAccessList(JsonResponseUtils.toJsonObjectList(accessArray));
            }
        }
    }

    private void showAccessList(List<JSONObject> accessList) {
        // An empty list is shown through the adapter's error state rather than as an empty row
        // set.
        usersAdapter.setHasError(accessList.size() == 0);
        usersAdapter.setItems(accessList);
        usersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1004 with result 6667 closes this screen: back navigation when inside a content
        // fragment, otherwise the activity is finished.
        if (requestCode == 1004 && resultCode == 6667) {
            if (hasContentFragment())
                getActivity().onBackPressed();
            else
                getActivity().finish();

        } else if (requestCode == 1005 && resultCode == -1) {
            // Result -1 is Activity.RESULT_OK; the user picked in the user search started with
            // code 1005 is given the top access flag, and a missing extra gives -1.
            updateAccess(data.getLongExtra("UserSearchActivity.USER_ID", -1L), AppConstants.ACCESS_FLAG_MAX);
        } else if (requestCode == 1012 && resultCode == -1) {
            // Only the thread whose id came back is refreshed, and only while the thread adapter
            // is in use.
            long threadId = data.getLongExtra("forumThreadId", -1L);
            if (threadId != -1L) {
                if (this.itemsAdapter instanceof ThreadListAdapter){
                    ((ThreadListAdapter)this.itemsAdapter).refreshThreadItem(threadId);
                }
            }

        } else if (requestCode == 1006 && resultCode != 0) {
            // Subject and body default to empty strings when no data comes back; the result code
            // alone chooses the invite channel.
            String subject = "";
            String message = "";
            if (data != null) {
                subject = data.getStringExtra(CollectionInviteOptionsActivity.EXTRA_MESSAGE_SUBJECT);
                message = data.getStringExtra(CollectionInviteOptionsActivity.EXTRA_MESSAGE_BODY);
            }
            if (resultCode == CollectionInviteOptionsActivity.REQUEST_USERS) {
                // Choosing users opens the user search with code 1005, whose result comes back to
                // the branch above.
                UserSearchActivity.openForResult(this, 1005);
            } else if (resultCode == CollectionInviteOptionsActivity.REQUEST_EMAIL) {
                IntentLauncher.shareEmail(getContext(), "", subject, message);
            } else if (resultCode == CollectionInviteOptionsActivity.REQUEST_SMS) {
                IntentLauncher.sendSms(getContext(), "", message);
            } else if (resultCode == CollectionInviteOptionsActivity.REQUEST_WHATSAPP) {
                IntentLauncher.shareWhatsapp(getContext(), message);
            } else if (resultCode == CollectionInviteOptionsActivity.REQUEST_MESSENGER) {
                IntentLauncher.shareMessenger(getContext(), message);
            } else if (resultCode == CollectionInviteOptionsActivity.REQUEST_OTHERS) {
                IntentLauncher.shareWithChooser(getContext(), message);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadAccessList();
        // On resume the list is refreshed from local cache when the adapter uses it, otherwise
        // fully reloaded, but only when both flags are set.
        if (isEditorMode && canEdit) {
            if (itemsAdapter.isUsingLocalCache())
                itemsAdapter.refresh();
            else
                itemsAdapter.reload();
        }


    }

    @Override
    public void onDestroy() {
        // Cancels the offline fallback so offlineRunnable never runs after the fragment is
        // destroyed.
        handler5.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        BroadcastManagerHelper.detachReceiver(getActivity(), refreshReceiver2);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The settings menu appears only for users with the top access flag, matching the settings
        // icon shown in onCreateView.
        if (CollectionCache.hasRole(collection, AppConstants.ACCESS_FLAG_MAX)) {
            inflater.inflate(R.menu.menu_collection_items, menu);
            menu.getItem(0).setIcon(new IconFontDrawable(getActivity(), R.string.icon_cog)
                    .setColorRes(R.color.toolbar_icon_color));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            CollectionSettingsActivity.start(this, collection);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A roleFlag of -1 omits the "roles" parameter from the request; any other value is sent as
     * the new role.
     */
    private void updateAccess(final Long userId, int roleFlag) {
        ApiCall apiCall = Api.getUncached("/api/secure/collection/folder/update-access.json",
                roleFlag != -1 ? new Object[]{"folderId", collectionId, "userId", userId, "roles", roleFlag}
                        : new Object[]{"folderId", collectionId, "userId", userId});
        apiCall.enqueue(new HttpCallback() {
            @Override
            public void onRequest(ApiRequest request) {

            }

            @Override
            public void onResponse(ApiResponse response) {
                try {
                    JSONObject r = response.getResult();
                    if (r != null) {
                        final JSONArray accessArray = r.optJSONArray("accessList");
                        // The server's access list replaces the one in the collection JSON, so
                        // loadAccessList on a later resume shows the same members.
                        collection.put("accessList", accessArray);

                        final ArrayList<JSONObject> accessList = JsonResponseUtils.toJsonObjectList(accessArray);
                        CollectionItemsFragment.this.showAccessList(accessList);
                    }
                } catch (Exception e) {
                }

            }

            @Override
            public void onComplete(ApiResponse response) {
                // Request errors are shown after the response is handled, whether or not a result
                // was returned.
                if (response.getError() != null)
                    DialogUtils.showRequestError(getContext(), response.getError());

            }
        });

    }

    @Override
    public String getTrackingName() {
        // Folder type 2 is named a favorite collection for tracking; every other type is reported
        // as personal.
        if (collection.optInt("folderType") == 2)
            return "Favorite Collection View";
        else
            return "Personal Collection View";
    }

    @Override
    public Object[] getTrackingArgs() {
        return new Object[]{"Collection ID", collection.optInt("id"), "Collection Name", collection.optString("name")};
    }

    @Override
    public void onLayoutUpdated(boolean isOpened) {
        // A layout change redraws all rows and resizes the modal preview to match.
        itemsAdapter.notifyDataSetChanged();
        modalContainer.refreshPreviewSize();
    }

    @Override
    public void scrollToTop() {
        if (itemsList != null)
            itemsList.smoothScrollToPosition(0);
    }

    public void setTitle(String title) {
        if (toolbarTitle != null)
            toolbarTitle.setText(title);
    }

    /**
     * Created lazily on first use and then reused; it is anchored to rootView, so it must not be
     * requested before onCreateView.
     */
    public AttachmentSearchPopup getOptionsPopup() {
        if (optionsPopup == null){
            optionsPopup = new AttachmentSearchPopup(getContext(), rootView, -1L, -1L, true);
            optionsPopup.setScaled(false);
        }
        return optionsPopup;
    }

    public void showOptionsPopup() {
        // The listener is replaced on every call, so only the latest listener receives selections.
        getOptionsPopup().setListener(new AttachmentSearchPopup.AttachmentSearchListener() {
            @Override
            public void onItemSelected(JSONObject item, final JSONObject craftItem, View view) {
                // The item is added only after the hide animation ends, with the keyboard closed
                // first, so the popup is gone before the toggle runs.
                getOptionsPopup().hideAnimated(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        InputMethodUtils.hideKeyboard(getActivity());
                        toggleItemInCollection(craftItem, false);
                    }
                });

            }

            @Override
            public void onHideStart() {

            }

            @Override
            public void onHidden() {
                InputMethodUtils.hideKeyboard(getActivity());
            }

            @Override
            public void onSearchSubmit() {
                InputMethodUtils.hideKeyboard(getActivity());
            }
        });
        getOptionsPopup().show();
    }

    /**
     * The cache membership, not remove, picks the action: an item already in the collection is
     * removed, any other item is added. remove matters only when the item is present, where false
     * makes the call return without change.
     */
    public void toggleItemInCollection(JSONObject item, final boolean remove) {
        try {
            final Long id = collection.optLong("id");
            final Long rootId = item.optLong("rootId");
            final JSONObject coverMedia = item.optJSONObject("coverMedia");
            boolean itemInCollection = CollectionCache.containsItemInRoot(id, rootId);
            if (itemInCollection) {
                if (!remove)
                    return;
            }
            boolean delete = false;
            // CollectionCache is changed before the request is sent, so the list can update at
            // once; applySaveResult reverses this change if the response carries an error.
            if (itemInCollection){
                CollectionCache.removeItemFromCollection(rootId,
                        collection,
                        coverMedia, false);
                delete = true;
            }
            else
                CollectionCache.addItemToCollection(rootId, collection, coverMedia, delete, delete);
            // The endpoint is "delete.json" when the item was present and "save.json" otherwise;
            // for example an item not yet in the folder becomes a save request.
            ApiCall call = Api.getUncached("/api/secure/collection/item/"+(delete ?
                            "delete"
                            : "save")+".json",
                    "folderId", collectionId,
                    "craftItemRootId", rootId);
            boolean finalDelete = delete;
            // Cancelling the base dialog cancels the pending request.
            setOnCancelListener((dialog) -> {
                onDownloadCancelled(call, dialog);
            });
            // execute blocks, so the request runs on the application's single-thread executor
            // rather than the main thread.
            CraftApplication.singleExecutor.submit(() -> {
                handleSaveRequest(call, finalDelete, rootId, coverMedia);
            });

        } catch (Exception e) {
        }
    }

    private static void onDownloadCancelled(ApiCall call, DialogInterface dialog) {
        call.cancel();
    }

    private void handleSaveRequest(ApiCall call, boolean delete, Long rootId, JSONObject coverMedia) {
        ApiResponse response = call.execute();
        // getJson must run before getError is read, because the error is only known once the body
        // has been parsed.
        response.getJson(); // parses the body, which sets getError() for a failure answered with HTTP 200
        if (response.getError() != null) {
            // The cache rollback and toast are posted only while the fragment still has a context;
            // dismissing the dialog is posted in either case.
            if (getContext() != null) {
                MainThreadExecutor.mainHandler.post(() -> applySaveResult(response, delete, rootId, coverMedia));
            }
            MainThreadExecutor.mainHandler.post(() -> dismissBaseDialog());
        } else {
            // A response without an error posts onOfflineError, which schedules the collection
            // refresh on the main thread.
            MainThreadExecutor.mainHandler.post(() -> onOfflineError());
        }
    }

    /**
     * Undoes the cache change made in toggleItemInCollection: a failed save removes the item
     * again, a failed delete adds it back, and errors from re-adding are logged.
     */
    private void applySaveResult(ApiResponse response, boolean delete, Long rootId, JSONObject coverMedia) {
        ToastUtils.showToast(getContext(), response.getError().message);
        if (!delete)
            CollectionCache.removeItem(rootId, collection, coverMedia);
        else
            try {
                CollectionCache.addItem(rootId, collection, coverMedia);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
    }

    private void onOfflineError() {
        // Setting pendingReloads to 1 makes the next collections broadcast, expected from the
        // refresh started below, skip its own refresh since refreshItems already runs here for
        // editors.
        pendingReloads = 1;
        ApiService.startRefreshCollections(getActivity());
        if (canEdit)
            refreshItems();
    }

    BroadcastReceiver refreshReceiver2 = new BroadcastManagerHelper.ActionReceiver() {


        @Override
        public void onCollectionsUpdate(final Intent intent) {
            if (canEdit) {
                if (pendingReloads <= 0) {
                    refreshItems();
                }
                if (pendingReloads > 0)
                    pendingReloads--;
            }
        }

        @Override
        public void onItemUpdate(Intent intent, long id, long rootId, long collectionId, long familyItemId) {
            try {
                if (canEdit) {
                    // The extra carries a JSON array of folder ids; the list is refreshed only
                    // when this collection's id is among them, and parse errors are logged.
                    String personalFolders = intent.getStringExtra("Extra.CRAFT_ITEM_PERSONAL_FOLDER_IDS");
                    if (!TextUtils.isEmpty(personalFolders)) {
                        JSONArray jsonArray = new JSONArray(personalFolders);
                        Set<Long> foldersIds = JsonResponseUtils.toLongSet(jsonArray);
                        if (foldersIds.contains(CollectionItemsFragment.this.collectionId)) {
                            refreshItems();
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public void onItemDelete(Intent intent, long id, long rootId, long collectionId, boolean isOffline, long familyItemId) {
            if (canEdit) {
                refreshItems();
            }
        }
    };
    int spacingE = 0;

    /**
     * Does nothing before an adapter exists; otherwise refreshes from local cache or reloads from
     * the server, the same choice onResume makes.
     */
    private void refreshItems() {
        if (itemsAdapter != null) {
            if (itemsAdapter.isUsingLocalCache())
                itemsAdapter.refresh();
            else
                itemsAdapter.reload();
        }
    }

    private int pendingReloads = 0;
    /**
     * The no-argument Handler is bound to the looper of the thread that constructs the fragment;
     * it only carries offlineRunnable.
     */
    private Handler handler5 = new Handler();
    String offlineMessage;
    private boolean offlineShown = false;
    /**
     * Runs ten seconds after the thread list is created; if that list is still serving cached data
     * it is cleared and replaced by the plain item adapter, which is refreshed from cache while a
     * toast explains the offline state.
     */
    private Runnable offlineRunnable = new Runnable() {
        @Override
        public void run() {
            if (itemsAdapter instanceof ThreadListAdapter)
            {
                boolean goOffline = itemsAdapter.isUsingLocalCache();
                if (goOffline)
                {
                    offlineShown = goOffline;

                    itemsAdapter.clearItems();
                    createItemsAdapter();
                    itemsAdapter.refresh();
                    Toast.makeText(getActivity(), offlineMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


}
