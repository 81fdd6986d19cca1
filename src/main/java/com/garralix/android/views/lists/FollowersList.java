/*
 * Shows the followers of one user, fetched uncached from the followers endpoint, and on the
 * signed-in user's own profile can put an invite-friends card above them. The card is a synthetic
 * JSON row of type "header" that toJsonList prepends after a refresh. getRowType maps that row to
 * view type 8, and createItemViewHolder builds InviteFriendsHolder for it. Inviting or dismissing
 * clears inviteEnabled, animates the row down, and then removes it from the items. The card asks
 * the Facebook Graph API for the friend list to fill up to three overlapping avatars.
 */
package com.garralix.android.views.lists;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AvatarUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.holders.BaseItemViewHolder;
import com.garralix.android.views.holders.UserDetailsViewHolder;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowersList extends RemoteListAdapter {

    /**
     * Profile whose followers are listed; sent as the userId query parameter.
     */
    protected long userId;
    /**
     * Whether the invite card may be shown; the holder's buttons set it to false so later
     * refreshes skip the card.
     */
    protected boolean inviteEnabled;
    /**
     * True until the first toJsonList call after a refresh, so at most one conversion per refresh
     * can insert the header.
     */
    boolean headerPending = true;

    public FollowersList(RecyclerView rv, SwipeRefreshLayout sc, long userId) {
        super(rv, sc, false);

        // The card is offered only when the list belongs to the signed-in user and the session
        // flag allows it.
        if(SessionManager.getInstance().getUserId() == userId) {
            this.inviteEnabled = SessionManager.getInstance().shouldShowInviteFriendsFollowersCard();
        } else {
            this.inviteEnabled = false;
        }

        this.userId = userId;
        refresh();
    }

    @Override
    public ApiCall createRequest() {
        return Api.getUncached("/api/user/followers.json", "userId", userId);
    }

    @Override
    public void refresh(boolean refreshing) {
        // Re-arms the header before reloading, so fresh data can get the card again.
        headerPending = true;
        super.refresh(refreshing);
    }

    @Override
    public ArrayList<JSONObject> toJsonList(JSONArray ja) {
        // The flag is cleared in both branches, so a later conversion in the same refresh takes
        // the plain super path.
        if (headerPending && inviteEnabled) {
            this.headerPending = false;
            ArrayList<JSONObject> items = new ArrayList<>();
            // An empty or null response yields an empty list with no header, so the card never
            // shows without followers.
            if (ja != null && ja.length() > 0) {
                final JSONObject header = new JSONObject();
                try {
                    header.putOpt("type", "header");
                } catch (Exception ex) {
                }
                items.add(header);
                for (int i = 0, len = ja.length(); i < len; i++) {
                    items.add(ja.optJSONObject(i));
                }
            }

            return items;
        } else {
            // Also consumes the pending flag when the card is disabled, so re-enabling it
            // mid-refresh adds nothing.
            this.headerPending = false;
            return super.toJsonList(ja);
        }
    }

    @Override
    public int getRowType(int position) {
        // The header is spotted by its "type" value and not by its position, so a follower row at
        // index 0 keeps the parent's row type.
        boolean hasHeader =  (this.getItems() != null) & (this.getItems().size() > 0);
        if(hasHeader) {
            JSONObject item = (JSONObject) getItems().get(position);
            if(item != null && "header".equals(item.optString("type"))) {
                return 8;
            }
        }

        return super.getRowType(position);
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Type 8 is the value getRowType returns for the header row; every other type gets a
        // follower row tagged "profilefollows".
        if(viewType == 8) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home_invite_friends, parent, false);
            return new InviteFriendsHolder(view);
        } else {
            return UserDetailsViewHolder.create(parent, "profilefollows", getHelper());
        }
    }

    private void onRefresh() {
        // Runs when the collapse animation ends and removes index 0, where buildItems puts the
        // header, only while that row is still the header.
        JSONObject first = this.getItems().isEmpty() ? null : (JSONObject) this.getItems().get(0);
        if (first != null && "header".equals(first.optString("type"))) {
            this.getItems().remove(0);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Row view for the invite card; it shares inviteEnabled and the item list with the enclosing
     * adapter.
     */
    public class InviteFriendsHolder extends BaseItemViewHolder {

        private Button inviteButton;
        private View closeButton;
        private FrameLayout avatarsContainer;
        private int avatarSize;
        private boolean loading = false;
        private JSONArray friendAvatars;

        public InviteFriendsHolder(View itemView) {
            super(itemView);

            this.avatarSize = ResourceUtils.getDimensionPixelSize(R.dimen.avatar_size_invite_friends_header);
            // Each avatar is shifted by half an avatar width from the one before it. For example,
            // with a size of 40 px the left margins are 0, 20 and 40, so each avatar covers half
            // of the previous one.
            final int overlapOffset = avatarSize / 2;

            this.inviteButton = (Button) itemView.findViewById(R.id.btn_invite_friends);

            this.closeButton = itemView.findViewById(R.id.btn_close);
            this.avatarsContainer = (FrameLayout)itemView.findViewById(R.id.avatars_container);

            ViewUtils.setStaggeredFullSpan(itemView);

            this.inviteButton.setOnClickListener((s) -> {
                onInviteClicked(itemView, s);
            });

            this.closeButton.setOnClickListener((s) -> {
                onCloseClicked(s);
            });

            // Exactly three placeholder avatars are created up front; onFriendsLoaded later reuses
            // them by child index 0 to 2.
            for (int i = 0; i < 3; i++) {
                CustomImageView avatar = new CustomImageView(itemView.getContext());
                avatar.setBackgroundResource(R.drawable.rounded_picture_background_placeholder);

                AvatarUtils.loadAvatar(avatar, null, this.avatarSize, this.avatarSize, true);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.avatarSize, this.avatarSize, Gravity.START);
                if (i > 0) {
                    layoutParams.leftMargin = (overlapOffset * i);
                }

                avatarsContainer.addView(avatar, layoutParams);
            }
        }

        private void onInviteClicked(View itemView, View s) {
            if (itemView.getContext() instanceof HomeActivity) {
                // Cleared before sharing starts, so the card is not rebuilt by a refresh even if
                // the share callback never fires.
                inviteEnabled = false;
                ((HomeActivity)itemView.getContext()).shareCraft(new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse resp) {
                        animateCollapse();
                        AnalyticsHelper.trackEventAsync("Invite Friends Home",
                                "User ID", SessionManager.getInstance().getUserIdString());
                    }
                });
            } else {
                // Sharing works only when the host is HomeActivity; any other host just shows an
                // error toast.
                ToastUtils.showToastRes(itemView.getContext(), R.string.error_message_favorite);
            }
        }

        private void onCloseClicked(View s) {
            // Dismissal collapses at once, while an invite collapses only after shareCraft reports
            // a response.
            inviteEnabled = false;
            animateCollapse();
            AnalyticsHelper.trackEventAsync("Invite Friends Home Dismiss",
                    "User ID", SessionManager.getInstance().getUserIdString());
        }


        /**
         * Shrinks the row from its measured height to the spacing inset over 300 ms, then asks the
         * adapter to drop the header row.
         */
        public void animateCollapse() {

            int from = this.itemView.getMeasuredHeight();
            int to = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
            final ValueAnimator valueAnimator = ValueAnimator.ofInt(from, to);


            valueAnimator.setDuration(300);
            valueAnimator.addUpdateListener((t) -> onAnimationUpdate(t));
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Removal waits for the end of the animation, so the row is still in the list
                    // while its height is being animated.
                    FollowersList.this.onRefresh();
                }
            });
            valueAnimator.start();
        }

        private void onAnimationUpdate(ValueAnimator t) {
            // Writing the height into the existing layout params and calling requestLayout makes
            // each animated value take effect.
            this.itemView.getLayoutParams().height = (int) t.getAnimatedValue();
            this.itemView.requestLayout();
        }

        @Override
        public void bind(final JSONObject item, int position, final BaseRecyclerAdapter.OnItemClickListener listener) {
            // Fetches friends only when a Facebook session exists, nothing is loaded yet and no
            // request is pending, so rebinding does not repeat the call.
            if (AccessToken.getCurrentAccessToken() != null && this.friendAvatars == null && !this.loading) {
                this.loading = true;
                GraphRequest meRequest = new GraphRequest(AccessToken.getCurrentAccessToken(),
                        "/me/friends", null, HttpMethod.GET, (k) -> onFriendsLoaded(k));
                meRequest.executeAsync();
            }
        }

        private void onFriendsLoaded(GraphResponse response) {
            if (response.getError() != null) {
                // On error an empty array is stored, which is non-null, so bind will not retry;
                // the placeholders stay visible.
                this.friendAvatars = new JSONArray();
            } else {
                if (response.getJSONObject() != null) {
                    // If "data" is missing, friendAvatars stays null and a later bind can request
                    // the friend list again.
                    this.friendAvatars = response.getJSONObject().optJSONArray("data");

                    // With no friends returned, the three placeholders are left unchanged.
                    if (this.friendAvatars != null && this.friendAvatars.length() > 0) {
                        for (int i = 0; i < 3; i++) {
                            JSONObject friend = this.friendAvatars.optJSONObject(i);
                            if (friend != null) {
                                CustomImageView customImageView = (CustomImageView)avatarsContainer.getChildAt(i);
                                customImageView.setVisibility(View.VISIBLE);

                                // The friend's Graph id is turned into a profile picture URI of
                                // the avatar size.
                                String url = friend.optString("id");
                                customImageView.loadUri(com.facebook.internal.ImageRequest.getProfilePictureUri(url, this.avatarSize, this.avatarSize))
                                        .setRoundedCorners()
                                        .clearLoadCallback();
                            } else {
                                // Slots beyond the number of friends are hidden. For example, two
                                // friends fill slots 0 and 1 and hide slot 2.
                                avatarsContainer.getChildAt(i).setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }

            // Reset on every path, so a failed or empty response still allows a later bind to run
            // its check again.
            this.loading = false;
        }
    }
}
