/*
 * Binds a detailed user card: avatar, name, about text, a "member since" line, a follow button and
 * a strip of the user's recently published projects. Project rows already in the container are
 * rebound, and missing ones are inflated asynchronously through the shared AsyncLayoutInflater. A
 * bind generation counter lets inflations started by an earlier bind be dropped once the holder
 * has been rebound. The follow button updates itself at once, stays disabled until FollowManager's
 * callback arrives, reverts on error and reports each shown state to an optional FollowListener.
 */
package com.garralix.android.views.holders;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garralix.android.R;
import com.garralix.android.common.AsyncLayoutInflater;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.FollowManager;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.UserAvatarImageView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.lists.BaseRecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDetailsViewHolder extends BaseItemViewHolder {

    String source;
    /**
     * Shared inflater for new project rows; when it is null, bind cannot add project rows.
     */
    AsyncLayoutInflater listBuilder;
    /**
     * Null when built through create or the three-argument constructor; follow clicks then run
     * directly instead of through the fragment.
     */
    BaseFragment fragment;
    private UserAvatarImageView avatarView;
    private TextView aboutView;
    private View touchFeedbackView;
    Button followButton;
    private TextView nameView;
    private TextView cityView;
    private TextView lastActiveView;
    private TextView projectsCountView;
    private LinearLayout lastPublishedContainer;
    private View topSpace;
    FollowListener followListener;
    LocaleInfo locale;
    /**
     * Incremented on each bind; inflation callbacks compare their captured value with it to skip
     * rows meant for a previous item.
     */
    private int bindGeneration;

    /**
     * Top padding for every project row after the first, computed at field initialisation, before
     * the constructor body runs.
     */
    private int rowSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_quarter);
    int projectSpacing;
    int insetSpacing;

    public UserDetailsViewHolder(@NonNull View itemView, BaseFragment fragment, boolean fullWidth, String source, AsyncLayoutInflater listBuilder) {
        super(itemView);

        this.listBuilder = listBuilder;
        this.source = source;
        this.fragment = fragment;
        this.projectSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.user_row_projects_spacing);

        topSpace = itemView.findViewById(R.id.top_space);

        avatarView = itemView.findViewById(R.id.image_view_user_avatar);
        avatarView.removeTouchFeedback();

        followButton = itemView.findViewById(R.id.btn_follow);

        aboutView = itemView.findViewById(R.id.text_view_user_about);
        nameView = itemView.findViewById(R.id.text_view_author_name);
        cityView = itemView.findViewById(R.id.text_view_city);
        cityView.setVisibility(View.GONE);
        lastActiveView = itemView.findViewById(R.id.text_view_last_active);
        lastActiveView.setVisibility(View.GONE);
        projectsCountView = itemView.findViewById(R.id.text_view_projects_count);
        lastPublishedContainer = itemView.findViewById(R.id.last_published_container);
        lastPublishedContainer.setVisibility(View.GONE);

        touchFeedbackView = itemView.findViewById(R.id.touch_feedback_view);

        insetSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
        View contentView = itemView.findViewById(R.id.content);
        // Full width gets inset padding on all four sides; otherwise the bottom padding is zero.
        if (fullWidth) {
            contentView.setPadding(insetSpacing, insetSpacing, insetSpacing, insetSpacing);
        }
        else {
            contentView.setPadding(insetSpacing, insetSpacing, insetSpacing, fullWidth ? 1 : 0);
        }
    }

    public UserDetailsViewHolder(@NonNull View itemView, String source, AsyncLayoutInflater listBuilder) {
        this(itemView, null, true, source, listBuilder);
    }

    public static UserDetailsViewHolder create(ViewGroup parent, String source, AsyncLayoutInflater listBuilder) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user_details, parent, false);
        return new UserDetailsViewHolder(itemView, source, listBuilder);
    }

    public UserAvatarImageView getAvatarView() {
        return avatarView;
    }

    public void setFollowListener(FollowListener followListener) {
        this.followListener = followListener;
    }

    public Button getFollowButton() {
        return followButton;
    }

    public void setLocale2(LocaleInfo locale) {
        this.locale = locale;
    }

    /**
     * Always false here, so bind hides the top space for every position; a subclass can override
     * it to show the space above position 0.
     */
    public boolean isHeaderVisible() {
        return false;
    }

    @Override
    public void bind(JSONObject item, int position, BaseRecyclerAdapter.OnItemClickListener listener) {
        avatarView.clearAvatar();
        final int generation = ++bindGeneration;

        if (isHeaderVisible()) {
            if (position == 0) {
                topSpace.setVisibility(View.VISIBLE);
            }
            else {
                topSpace.setVisibility(View.GONE);
            }
        }
        else {
            topSpace.setVisibility(View.GONE);
        }

        String aboutText = item.optString("about");
        boolean isEmpty = TextUtils.isEmpty(aboutText);
        // An empty or missing about text hides the view entirely.
        if (isEmpty) {
            aboutView.setVisibility(View.GONE);
        }
        else {
            aboutView.setText(aboutText);
            aboutView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }

        long id = item.optLong("id");
        nameView.setText(item.optString("name"));
        long createdDate = item.optLong("created", 0);
        // A missing or non-positive created time hides the line with INVISIBLE, which keeps its
        // space, unlike the about text, which uses GONE.
        if (createdDate > 0) {
            String memberSince = AppTextUtils.getRelativeTimeLocalized(createdDate, false);
            lastActiveView.setText(LocalizedStrings.getLocalizedString(locale, R.string.member_since, memberSince));
            lastActiveView.setVisibility(View.VISIBLE);
        }
        else {
            lastActiveView.setVisibility(View.INVISIBLE);
        }

        avatarView.loadUserAtSize(item, avatarView.getLayoutParams().width, avatarView.getLayoutParams().height, true).clearImageListener();

        // A missing id falls back to -2 rather than 0 for this comparison; logged-out viewers
        // always see the button because isLoggedIn is checked first.
        boolean isCurrentUser = SessionManager.getInstance().isLoggedIn() && item.optLong("id", -2) == SessionManager.getInstance().getUserId();
        if (isCurrentUser) {
            followButton.setVisibility(View.GONE);
        }
        else {
            followButton.setVisibility(View.VISIBLE);

            boolean following = FollowManager.isUserFollowed(id);
            ViewUtils.setFollowButton(followButton, following,false, locale);
            // A fresh listener per bind captures this item's id; its targetState field carries the
            // shown state from the click to the server callback.
            followButton.setOnClickListener(new View.OnClickListener() {
                FollowManager.FollowResultCallback callback = new FollowManager.FollowResultCallback() {
                    @Override
                    public void onFinish(JSONObject result, Failure error) {
                        // Flipping back gives the state before the click, so on error the button
                        // and listener are returned to it. On success the flipped value goes
                        // unused because the next click sets it again. The button is re-enabled in
                        // both cases.
                        targetState = !targetState;
                        if (error != null) {
                            ViewUtils.setFollowButton(followButton, targetState);
                            if (followListener != null) {
                                followListener.onToggleFollow(targetState);
                            }
                        }
                        followButton.setEnabled(true);
                    }
                };
                boolean targetState;

                @Override
                public void onClick(View v) {
                    // With a fragment, the toggle is handed to its runOnActivity; without one it
                    // runs immediately on the click.
                    if (fragment != null) {
                        fragment.runOnActivity(new Runnable() {
                            @Override
                            public void run() {
                                toggleFollow();
                            }
                        });
                    }
                    else {
                        toggleFollow();
                    }
                }

                private void toggleFollow() {
                    // Reads the followed state at click time rather than the value from bind, so a
                    // change made elsewhere since binding is honoured.
                    boolean following = FollowManager.isUserFollowed(id);
                    this.targetState = !following;

                    ViewUtils.setFollowButton(followButton, this.targetState);

                    if (followListener != null) {
                        followListener.onToggleFollow(this.targetState);
                    }

                    // Send follow/unfollow to server
                    followButton.setEnabled(false);
                    // The button was disabled just above and stays so until the callback, so a
                    // second tap cannot send another request while one is pending. The call chosen
                    // matches the state read at click time.
                    if (following) {
                        FollowManager.unfollowUser(id, source, callback);
                    }
                    else {
                        FollowManager.followUser(id, source, callback);
                    }
                }
            });
        }

        JSONArray lastPublished = item.optJSONArray("lastPublished");
        if (lastPublished != null && lastPublished.length() > 0) {
            int count = lastPublished.length();
            int childCount = lastPublishedContainer.getChildCount();
            // Walks the larger of the data count and the existing rows. With 2 projects and 3
            // rows, indexes 0–1 rebind and index 2 gets a null project and is hidden. With 3
            // projects and 1 row, index 0 rebinds and indexes 1–2 are inflated.
            int maxView = Math.max(count, childCount);
            for (int i = 0; i < maxView; i++) {
                JSONObject project = lastPublished.optJSONObject(i);
                // True exactly when index i has no existing child yet.
                if (childCount == 0 || (childCount > 0 && i > childCount - 1)) {
                    AsyncLayoutInflater listBuilder = this.listBuilder;
                    if (listBuilder == null) {
                        // Without an inflater, bind returns here, before the count text,
                        // visibilities and click listener below are set.
                        return;
                    }

                    // Copied for the callback, which uses it only for spacing; each inflated row
                    // is appended to the container when its inflation finishes.
                    final int index = i;
                    listBuilder.inflate(R.layout.view_project_row, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
                        @Override
                        public void onInflateFinished(@NonNull View view, int resid, @Nullable ViewGroup parent) {
                            // A newer bind has started since this request, so the view is
                            // discarded rather than added with another user's project.
                            if (generation != bindGeneration) {
                                return;
                            }
                            ProjectRowHolder projectRow = new ProjectRowHolder();
                            projectRow.imageView = view.findViewById(R.id.image_view);
                            projectRow.imageView.removeTouchFeedback();

                            projectRow.titleView = view.findViewById(R.id.text_view_title);

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            if (index > 0) {
                                params.topMargin = projectSpacing;
                            }
                            lastPublishedContainer.addView(view, params);
                            if (index > 0) {
                                view.setPadding(0, rowSpacing, 0, 0);
                            }

                            // bindProjectRow casts this tag back, so every row in the container
                            // must carry a ProjectRowHolder.
                            view.setTag(projectRow);

                            bindProjectRow(view, project);
                        }
                    });
                }
                else {
                    bindProjectRow(lastPublishedContainer.getChildAt(i), project);
                }
            }

            int publishedItemCount = item.optInt("publishedItemCount");
            // A count of exactly one uses the singular string; any other count, including 0 or a
            // missing field, uses the plural with the number.
            String projectsCountText = publishedItemCount == 1 ? LocalizedStrings.getLocalizedString(locale, R.string.published_project) : LocalizedStrings.getLocalizedString(locale, R.string.published_projects, publishedItemCount);
            projectsCountView.setText(projectsCountText);

            lastPublishedContainer.setVisibility(View.VISIBLE);
            projectsCountView.setVisibility(View.VISIBLE);
        }
        else {
            lastPublishedContainer.setVisibility(View.GONE);
            projectsCountView.setVisibility(View.GONE);
        }

        touchFeedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(item, position, UserDetailsViewHolder.this);
                }
            }
        });
    }

    /**
     * Fills one project row from its JSON, or hides the row when content is null, so leftover rows
     * from a longer earlier list disappear.
     */
    public void bindProjectRow(View rowView, JSONObject content) {
        ProjectRowHolder projectRow = (ProjectRowHolder)rowView.getTag();
        if (content != null) {
            CustomImageView imageView = projectRow.imageView;
            // Cleared before loading so a reused row does not keep the previous preview; an empty
            // previewImage leaves the image blank.
            imageView.clearMedia();
            String url = content.optString("previewImage");
            if (!TextUtils.isEmpty(url)) {
                imageView.loadImageSized(url, imageView.getLayoutParams().width, imageView.getLayoutParams().height).clearLoadCallback();
            }

            projectRow.titleView.setText(content.optString("title"));
            rowView.setVisibility(View.VISIBLE);
        }
        else {
            rowView.setVisibility(View.GONE);
        }
    }

    /**
     * View references looked up once at inflation and stored in the project row's tag.
     */
    public static class ProjectRowHolder {
        TextView titleView;
        CustomImageView imageView;
    }

    /**
     * Receives the follow state the button now shows: once at the click, and again, reversed, if
     * the request fails.
     */
    public interface FollowListener {
        void onToggleFollow(boolean state);
    }
}
