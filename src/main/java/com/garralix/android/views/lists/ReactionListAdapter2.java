/*
 * Lists the reactions to one item, fetched from the reaction list endpoint using the item's
 * "rootId". Each row shows the author's avatar, name, the reaction with its relative time, and a
 * follow button. The constructor calls refresh at once, so item must be set before the request is
 * built. Each bind creates a FollowClickListener and stores it in boundFollowListener. A click
 * runs toggleFollow, either through the host fragment or directly, which updates the button ahead
 * of the result and disables it. FollowCallback re-enables the button only if the holder is still
 * bound to that same listener, so a recycled row is not changed by an older request.
 */
package com.garralix.android.views.lists;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCall;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.AvatarUtils;
import com.garralix.android.util.FollowManager;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.holders.BaseItemViewHolder;

import org.json.JSONObject;

public class ReactionListAdapter2 extends RemoteListAdapter {
    LocaleInfo translator;
    JSONObject item;
    BaseFragment host;

    public ReactionListAdapter2(RecyclerView recyclerView, JSONObject item, BaseFragment host) {
        super(recyclerView, null, false);
        this.host = host;
        this.item = item;
        // The locale comes from the item and is passed to setFollowButton when a row is bound.
        this.translator = SessionManager.getUserLocale(item);
        refresh();
    }

    public void setItem(JSONObject item) {
        // Only changes the subject used by the next request; it does not reload the list.
        this.item = item;
    }

    @Override
    public ApiCall createRequest() {
        // optLong gives 0 when the item has no "rootId".
        return Api.getUncached("/api/reaction/list-by-subject.json", "subjectType", "craft_item_root", "subjectId", item.optLong("rootId"));
    }

    @Override
    public BaseItemViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_reaction_row, null);
        return new ReactionViewHolder(view);
    }

    @Override
    public RecyclerView.ItemDecoration createDecoration() {
        return null;
    }

    public class ReactionViewHolder extends BaseItemViewHolder {
        final Button followButton;
        private final CustomImageView avatarView;
        private final TextView nameView;
        private final TextView subtitleView;
        private final View touchFeedbackView;
        FollowClickListener boundFollowListener;

        public ReactionViewHolder(View rootView) {
            super(rootView);
            this.avatarView = (CustomImageView) rootView.findViewById(R.id.image_view_user_avatar);
            this.followButton = (Button) rootView.findViewById(R.id.btn_follow);
            this.nameView = (TextView) rootView.findViewById(R.id.text_view_user_name);
            this.subtitleView = (TextView) rootView.findViewById(R.id.text_view_subtitle);
            this.touchFeedbackView = rootView.findViewById(R.id.touch_feedback_view);
        }

        @Override
        public void bind(final JSONObject object, final int position, final BaseRecyclerAdapter.OnItemClickListener listener) {
            // Holders are recycled, so the previous avatar is cleared first; when the row has no
            // author nothing new is loaded, and the avatar stays blank.
            this.avatarView.clearMedia();
            final JSONObject author = object.optJSONObject("author");
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (author != null) {
                        // Passes the avatar view and its width along when opening the profile. A
                        // click on a row with no author does nothing.
                        IntentLauncher.openUserProfile(ReactionViewHolder.this.itemView.getContext(), author, ReactionViewHolder.this.avatarView.getLayoutParams().width, ReactionViewHolder.this.avatarView, "reactions");
                    }
                }
            };
            // Name, subtitle and follow button are set only when there is an author; otherwise
            // they are cleared, and the row click does nothing.
            if (author != null) {
                AvatarUtils.loadAvatar(this.avatarView, author);
                this.avatarView.setOnClickListener(onClickListener);
                this.nameView.setText(author.optString("name"));
                String reaction = object.optString("reaction");
                // Without a reaction the subtitle is blank and the time is not shown either.
                if (!TextUtils.isEmpty(reaction)) {
                    this.subtitleView.setText(reaction + " " + AppTextUtils.getRelativeTime(object.optLong("created")));
                } else {
                    this.subtitleView.setText("");
                }
                long userId = author.optLong("id");
                // Follow state is read from FollowManager at bind time, and toggleFollow reads it
                // again at click time.
                boolean isFollowed = FollowManager.isUserFollowed(Long.valueOf(userId));
                ViewUtils.setFollowButton(this.followButton, isFollowed, false, ReactionListAdapter2.this.translator);
                this.followButton.setEnabled(true);
                // Each bind gets a new listener. Any request still running from an earlier bind
                // then fails the identity check in FollowCallback.
                this.boundFollowListener = new FollowClickListener(this, userId);
                this.followButton.setOnClickListener(this.boundFollowListener);
            } else {
                this.avatarView.setOnClickListener(onClickListener);
                this.nameView.setText("");
                this.subtitleView.setText("");
                // Clearing the bound listener makes callbacks from an earlier bind leave this row
                // alone.
                this.boundFollowListener = null;
                this.followButton.setOnClickListener(null);
            }
            // The whole row responds like the avatar: it opens the author's profile.
            this.touchFeedbackView.setOnClickListener(onClickListener);
        }

        class FollowClickListener implements View.OnClickListener {

            FollowManager.FollowResultCallback callback;
            /**
             * The state the click asked for; FollowCallback flips it back when the request ends.
             */
            boolean following;
            final ReactionViewHolder holder;
            final long userId;

            FollowClickListener(ReactionViewHolder holder, long userId) {
                this.holder = holder;
                this.userId = userId;
                this.callback = new FollowCallback(this);
            }

            @Override
            public void onClick(View view) {
                if (ReactionListAdapter2.this.host != null) {
                    // With a host fragment, the toggle runs through its runOnActivity; without
                    // one, it runs right away on the calling thread.
                    ReactionListAdapter2.this.host.runOnActivity(new ToggleRunnable(this));
                } else {
                    toggleFollow();
                }
            }

            class ToggleRunnable implements Runnable {
                private final FollowClickListener owner;

                ToggleRunnable(FollowClickListener owner) {
                    this.owner = owner;
                }

                @Override
                public void run() {
                    this.owner.toggleFollow();
                }
            }

            // Updates the button right away and disables it until the request finishes
            final void toggleFollow() {
                boolean userFollowed = FollowManager.isUserFollowed(Long.valueOf(this.userId));
                this.following = !userFollowed;
                // The button shows the target state right away and is disabled, so a second tap
                // cannot start another request before the result.
                ViewUtils.setFollowButton(this.holder.followButton, this.following);
                this.holder.followButton.setEnabled(false);
                // Follows or unfollows based on the state read just now, with "statspage" as the
                // source label.
                if (userFollowed) {
                    FollowManager.unfollowUser(Long.valueOf(this.userId), "statspage", this.callback);
                } else {
                    FollowManager.followUser(Long.valueOf(this.userId), "statspage", this.callback);
                }
            }

            class FollowCallback implements FollowManager.FollowResultCallback {
                private final FollowClickListener owner;

                FollowCallback(FollowClickListener owner) {
                    this.owner = owner;
                }

                @Override
                public void onFinish(JSONObject result, Failure error) {
                    // Flips following back to the pre-click state whatever the outcome. On error,
                    // that value restores the button; on success, the button keeps the state set
                    // in toggleFollow.
                    this.owner.following = !this.owner.following;
                    // If the holder was rebound, this listener is stale: the state is flipped, but
                    // the button now belongs to another row and is not touched.
                    if (this.owner.holder.boundFollowListener != this.owner) {
                        return;
                    }
                    // On failure the button goes back to the previous state
                    if (error != null) {
                        ViewUtils.setFollowButton(this.owner.holder.followButton, this.owner.following);
                    }
                    // Re-enabled after success and after failure alike, but only for the listener
                    // that is still bound.
                    this.owner.holder.followButton.setEnabled(true);
                }
            }
        }
    }
}
