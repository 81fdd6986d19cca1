/*
 * Builds a collection's settings screen: a 16:9 cover grid, a member list with per-member actions,
 * and a button that deletes or leaves the collection. The collection JSON comes in through
 * arguments, is read in onCreate, and drives all view setup in onCreateView. The same JSONObject
 * is then changed in place when the name or access list changes, so later reads see the edits.
 * Member actions and the delete button go through Api.getUncached calls keyed by collectionId;
 * their callbacks refresh the adapter or finish the host activity with result 6667. Results from
 * the name editor and from a screen returning a user id come back in onActivityResult under
 * request codes 1003 and 1005.
 */
package com.garralix.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.CollectionNameEditActivity;
import com.garralix.android.common.AppConstants;
import com.garralix.android.util.CollectionUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconFontDrawable;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ImageViewGrid;
import com.garralix.android.views.holders.CollectionUserViewHolder;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.ItemListAdapter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionSettingsFragment extends BaseFragment {

    /**
     * Parsed from arguments in onCreate and mutated in place by onActivityResult and updateAccess;
     * null means no collection was passed, and onCreateView then wires nothing.
     */
    private JSONObject collection;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private Toolbar toolbar;
    private ImageViewGrid coverPhotoGrid;

    private IconTextView editIcon;
    private IconTextView inviteIcon;
    private RecyclerView usersRecyclerView;
    private int screenWidth;
    private int coverHeight;

    /**
     * True when the signed-in user's own access-list entry has the FLAG_MEDIUM bit. It picks the
     * delete button label and whether confirming calls deleteCollection or leaveCollection.
     */
    private boolean isAdmin = false;

    private LoadingOverlay progressDialog;
    private Long collectionId;
    private ItemListAdapter userAdapter;

    private IconFontDrawable whiteTitleStyle;
    private IconFontDrawable blackTitleStyle;

    /**
     * With a null collection no arguments are set, so onCreate leaves collection and collectionId
     * null and the screen shows the bare inflated layout.
     */
    public static CollectionSettingsFragment newInstance(JSONObject collection) {
        final CollectionSettingsFragment fragment = new CollectionSettingsFragment();
        //Only pass arguments for a non-null collection.
        if (collection != null) {
            final Bundle args = new Bundle(1);
            CraftDataStore.putCollectionInBundle(args, collection);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No options menu is used; the edit and invite actions are IconTextViews inside the
        // layout.
        setHasOptionsMenu(false);

        if (getArguments() != null) {
            // Bundle.getLong returns 0 when the key is absent, so collectionId is never null once
            // arguments exist.
            collectionId = getArguments().getLong("collectionId");
            collection = CraftDataStore.getCollectionFromBundle(getArguments());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_collection_settings, null);

        // Every view field and listener below exists only when collection is non-null. onActivityCreated() relies
        // on toolbar being null otherwise.
        if (collection != null) {
            progressDialog = new LoadingOverlay(getActivity());
            appBarLayout = view.findViewById(R.id.app_bar_layout);
            collapsingToolbar = view.findViewById(R.id.collapsing_toolbar_layout);
            toolbar = view.findViewById(R.id.toolbar);
            editIcon = view.findViewById(R.id.toolbar_icon_edit);
            inviteIcon = view.findViewById(R.id.toolbar_icon_user_add);

            coverPhotoGrid = view.findViewById(R.id.cover_photo);
            coverPhotoGrid.setMask(R.color.transparent_black_60);
            screenWidth = ScreenUtils.getDisplayMetrics(getContext()).widthPixels;
            // Height is width divided by 16/9. For example, a 1280 px wide screen gives 1280 /
            // 1.7777778 = 720 px. The height is written into the grid's existing layout params
            // before images are set.
            coverHeight = Math.round(screenWidth / 1.7777777777777777f /* ratio = 16/9 */);
            coverPhotoGrid.getLayoutParams().height = coverHeight;

            final JSONArray coverPhotos = collection.optJSONArray("coverMedias");
            // A missing or empty coverMedias array leaves the grid showing only its mask.
            if (coverPhotos != null && coverPhotos.length() > 0) {
                coverPhotoGrid.setImages(coverPhotos, screenWidth, coverHeight);
            }

            //Make sure we can change name by clicking on the icon edit button.
            editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Request code 1003 must match the check in onActivityResult, which reads the
                    // new name from the result.
                    CollectionNameEditActivity.start(CollectionSettingsFragment.this,
                            1003, collection);
                }
            });

            //Add clicking text and icon as invite user functionality.
            view.findViewById(R.id.text_view_invite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CollectionCache.shareCollectionInvite(getActivity(), collection);
                }
            });

            inviteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CollectionCache.shareCollectionInvite(getActivity(), collection);
                }
            });

            //Make sure we can grant another user access.
            usersRecyclerView = view.findViewById(R.id.recycler_view_users);
            // Nested scrolling is off so the member list scrolls together with the collapsing app
            // bar instead of on its own.
            usersRecyclerView.setNestedScrollingEnabled(false);

            // The four labels are read once here and captured by the item click listener below.
            String giveAdminTitle = LocalizedStrings.getString(R.string.give_admin_access);
            String removeAdminTitle = LocalizedStrings.getString(R.string.remove_admin_access);
            String removeTitle = LocalizedStrings.getString(R.string.remove);
            String viewProfileTitle = LocalizedStrings.getString(R.string.view_profile);

            userAdapter = new ItemListAdapter(usersRecyclerView);
            userAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(JSONObject jsonObject, int position, RecyclerView.ViewHolder holder) {
                    // roles is a bit set; a missing key gives 0, so no flag matches and the member
                    // counts as a plain member.
                    final int roles = jsonObject.optInt("roles");
                    final boolean isOwner = (roles & AppConstants.FLAG_LARGE) == AppConstants.FLAG_LARGE;

                    // Members with the FLAG_LARGE bit get no action dialog at all.
                    if (isOwner) {
                        return;
                    }

                    // The holder is cast without a check, so the adapter must bind this list with
                    // CollectionUserViewHolder.
                    final CollectionUserViewHolder viewHolder = (CollectionUserViewHolder) holder;
                    final CustomImageView avatarView = viewHolder.getAvatarView();
                    final JSONObject user = jsonObject.optJSONObject("user");
                    if (user == null) {
                        return;
                    }
                    final Long userId = user.optLong("id");
                    // This local isAdmin describes the tapped member, not the viewer, and hides
                    // the field of the same name inside this listener.
                    final boolean isAdmin = (roles & AppConstants.FLAG_MEDIUM) == AppConstants.FLAG_MEDIUM;
                    final String denyAccessTitle = isAdmin ? removeAdminTitle : giveAdminTitle;

                    // The three titles are passed in this order, so which is 0 for view profile, 1
                    // for the admin toggle and 2 for remove.
                    DialogUtils.showListDialog(getContext(), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    IntentLauncher.openUserProfile(getActivity(), user, avatarView.getLayoutParams().width, avatarView);
                                    break;
                                case 1:
                                    // The toggle flips the tapped member's role: an admin drops to
                                    // FLAG_SMALL and anyone else rises to FLAG_MEDIUM. Only the
                                    // rise asks for confirmation first.
                                    int newRole = isAdmin ? AppConstants.FLAG_SMALL : AppConstants.FLAG_MEDIUM;
                                    if (newRole == AppConstants.FLAG_MEDIUM) {
                                        //Show confirmation because we're granting somebody full admin access.
                                        DialogUtils.showConfirmDialogRes(getActivity(), R.string.set_admin_confirmation_message, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                updateAccess(userId, newRole);
                                            }
                                        });
                                    } else {
                                        updateAccess(userId, newRole);
                                    }
                                    break;
                                case 2:
                                    // -1 makes updateAccess send no roles parameter, only folderId
                                    // and userId.
                                    updateAccess(userId, -1);
                                    break;
                            }
                        }
                    }, viewProfileTitle, denyAccessTitle, removeTitle);
                }
            });

            // toList may return null, which skips both the list fill and the admin check and
            // leaves isAdmin false.
            final List<JSONObject> accessList = CollectionUtils.toList(collection.optJSONArray("accessList"));
            if (accessList != null) {
                updateUserList(accessList);

                //Verify if we're admin or not.
                for (JSONObject tmpUser : accessList) {
                    if (tmpUser != null) {
                        final JSONObject user = tmpUser.optJSONObject("user");
                        final JSONObject currentUser = SessionManager.getInstance().getUser();
                        if (user != null && currentUser != null) {
                            if (user.optInt("id") == currentUser.optInt("id")) {
                                isAdmin = (tmpUser.optInt("roles") & AppConstants.FLAG_MEDIUM) == AppConstants.FLAG_MEDIUM;
                                break;
                            }
                        }
                    }
                }
            }

            //Setup delete button functionality.
            final Button deleteButton = view.findViewById(R.id.btn_delete);
            // This runs after the access-list loop, so the label already reflects the computed
            // isAdmin.
            if (isAdmin) {
                deleteButton.setText(R.string.delete_collection);
            } else {
                deleteButton.setText(R.string.leave_collection);
            }
            deleteButton.setOnClickListener(this::onDeleteClicked);

            //Switch icon colors once the app bar is collapsed far enough.
            final int collapseOffset = ScreenUtils.dpToPx(getContext(), 120);
            final int white = ResourceUtils.getColor(R.color.white);
            final int black = ResourceUtils.getColor(R.color.core_black);

            // Both arrow drawables are built once so the offset listener only swaps them and never
            // allocates.
            whiteTitleStyle = IconFontDrawable.createArrow(getActivity(), isTablet()).setColor(white);
            blackTitleStyle = IconFontDrawable.createArrow(getActivity(), isTablet()).setColor(black);

            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // The host activity is cast to BaseActivity without a check on every offset
                    // change.
                    ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
                    // verticalOffset becomes more negative as the bar collapses. With a 240 px
                    // threshold, an offset of -250 switches the icons and the up arrow to black,
                    // and -100 keeps them white.
                    if (Math.abs(verticalOffset) >= collapseOffset) {
                        editIcon.setTextColor(black);
                        inviteIcon.setTextColor(black);
                        if (actionBar != null) {
                            actionBar.setHomeAsUpIndicator(blackTitleStyle);
                        }
                    } else {
                        editIcon.setTextColor(white);
                        inviteIcon.setTextColor(white);
                        if (actionBar != null) {
                            actionBar.setHomeAsUpIndicator(whiteTitleStyle);
                        }
                    }
                }
            });
        }
        return view;
    }

    /**
     * Deleting or leaving always asks for confirmation first.
     */
    private void onDeleteClicked(View v) {
        DialogUtils.showConfirmDialogRes(getContext(), R.string.are_you_sure, this::onConfirmDelete);
    }

    private void onConfirmDelete(DialogInterface dialog, int whichButton) {
        // The choice uses the field isAdmin computed in onCreateView, not any later role change.
        if (isAdmin) {
            deleteCollection();
        } else {
            leaveCollection();
        }
    }

    private void updateUserList(List<JSONObject> accessList) {
        // An empty list puts the adapter in its error state while still handing it the empty
        // items.
        userAdapter.setHasError(accessList.size() == 0);
        userAdapter.setItems(accessList);
        userAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // toolbar is set only when onCreateView had a collection, so this check also keeps
        // collection from being read while null.
        if (getActivity() instanceof BaseActivity && toolbar != null) {
            ((BaseActivity) getActivity()).setupToolbar(toolbar, collection.optString("name"), true);
            ((BaseActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(whiteTitleStyle);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is read without a null check, so a RESULT_OK for 1003 or 1005 is expected to carry
        // an Intent.
        if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
            try {
                // The name is stored back into collection so later editor launches and other
                // readers of collection get the new value.
                String name = data.getStringExtra("name");
                collection.put("name", name);
                updateTitle(name);
            } catch (JSONException error) {
                // org.json's put throws JSONException only on invalid input such as a null key. In
                // that case the title update is skipped, but the refresh broadcast below still
                // fires.
                error.printStackTrace();
            }
            BroadcastManagerHelper.triggerCollectionsRefresh(getActivity());
        } else if (requestCode == 1005 && resultCode == Activity.RESULT_OK) {
            // If the extra is absent, -1 is sent as the user id with the FLAG_SMALL role.
            long userId = data.getLongExtra("UserSearchActivity.USER_ID", -1);
            updateAccess(userId, AppConstants.FLAG_SMALL);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateTitle(String title) {
        // Title changes are dropped once the host activity is gone or finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (getActivity() instanceof AppCompatActivity && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            // The title is set on both the collapsing toolbar and the action bar, since either may
            // be showing depending on the collapse state.
            collapsingToolbar.setTitle(title);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        }
    }

    private void deleteCollection() {
        //Show loading indicator.
        progressDialog.show();
        // The overlay shown here is dismissed in onRequest below. onResponse then refreshes
        // collections, broadcasts a remote list refresh, and finishes the host with result 6667.
        Api.getUncached("/api/secure/collection/folder/delete.json",
                "folderId", collectionId)
                .enqueue(new HttpCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        if (getActivity() != null) {
                            //Check if activity is alive.
                            boolean destroyed = getActivity().isFinishing();
                            if (!destroyed) {
                                ApiService.startRefreshCollections(getActivity());
                                BroadcastManagerHelper.triggerCollectionsUpdate(getActivity(), "refreshListRemote", 0, null, null);
                                getActivity().setResult(6667);
                                getActivity().finish();
                            }
                        }
                    }

                    @Override
                    public void onComplete(ApiResponse response) {
                        // onComplete shows any request error through a dialog and has no activity
                        // guard of its own.
                        if (response.getError() != null) {
                            DialogUtils.showRequestError(getContext(), response.getError());
                        }
                    }

                    @Override
                    public void onRequest(ApiRequest request) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Unlike deleteCollection, this path shows no overlay and sends no collections-update
     * broadcast; on success it only starts the refresh and finishes with result 6667.
     */
    private void leaveCollection() {
        Api.getUncached("/api/secure/collection/folder/leave.json",
                "folderId", collectionId)
                .enqueue(new HttpCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            ApiService.startRefreshCollections(getActivity());
                            getActivity().setResult(6667);
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onComplete(ApiResponse response) {
                        if (response.getError() != null) {
                            DialogUtils.showRequestError(getContext(), response.getError());
                        }
                    }

                    @Override
                    public void onRequest(ApiRequest request) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    private void updateAccess(Long userId, int role) {
        // The roles pair is added only for a real role. Passing -1 sends just folderId and userId,
        // which is the path the remove action takes.
        Api.getUncached("/api/secure/collection/folder/update-access.json",
                role != -1
                        ? new Object[]{"folderId", collectionId, "userId", userId, "roles", Integer.valueOf(role)}
                        : new Object[]{"folderId", collectionId, "userId", userId})
                .enqueue(new HttpCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        try {
                            JSONObject result = response.getResult();
                            // The returned accessList replaces the one in collection and redraws
                            // the member list. A null array there is stored as-is and handed to
                            // toList.
                            if (result != null) {
                                final JSONArray accessList = result.optJSONArray("accessList");
                                collection.put("accessList", accessList);
                                updateUserList(CollectionUtils.toList(accessList));
                            }
                        } catch (Exception error) {
                            //Ignore malformed responses.
                        }
                    }

                    @Override
                    public void onComplete(ApiResponse response) {
                        if (response.getError() != null) {
                            DialogUtils.showRequestError(getContext(), response.getError());
                        }
                    }

                    @Override
                    public void onRequest(ApiRequest request) {

                    }
                });
    }
}
