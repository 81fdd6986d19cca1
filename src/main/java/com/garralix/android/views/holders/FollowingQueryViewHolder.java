/*
 * Renders a followed search query row with a background image, a title, an optional relative time
 * and a follow button. bind derives a locale from "languageTag", builds the image URL if missing
 * and stores it back into the item. Each bind also creates a new FollowToggleListener and records
 * it in currentToggleListener. A tap flips the button at once and disables it, then asks
 * FollowManager to follow or unfollow. The nested callback uses currentToggleListener to tell
 * whether the row still shows the same query before reverting on failure. With an actionHandler,
 * the toggle runs through its runOnActivity.
 */
package com.garralix.android.views.holders;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.fragments.SearchResultsFragment;
import com.garralix.android.http.api.Failure;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.FollowManager;
import com.garralix.android.util.LinkUtils;
import com.garralix.android.util.RelatedQueryUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.lists.BaseRecyclerAdapter;

import org.json.JSONObject;

public class FollowingQueryViewHolder extends BaseItemViewHolder {

    private View touchFeedbackView;
    Button followButton;
    int projectsSpacing;
    /**
     * Optional observer told of each change and each revert; while null, no notification is sent.
     */
    FollowStateListener followListener;
    /**
     * The listener from the most recent bind; FollowCallback compares its type and id against the
     * listener it belongs to.
     */
    FollowToggleListener currentToggleListener;
    /**
     * When non-null, follow taps are routed through its runOnActivity instead of running directly.
     */
    BaseFragment actionHandler;
    private int quarterInset = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_quarter);
    int inset;

    private TextView titleView;
    private TextView lastActiveView;

    private View topSpace;

    private CustomImageView backgroundImage;
    int screenWidth;
    private final int avatarContainerSize;

    LocaleInfo locale;

    public static FollowingQueryViewHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_search_query_following, parent, false);
        return new FollowingQueryViewHolder(view);
    }

    public FollowingQueryViewHolder(View layout) {
        // Uses no action handler and full padding on every side.
        this(layout, null, true);
    }

    public FollowingQueryViewHolder(View layout, BaseFragment actionHandler, boolean buildChip) {
        super(layout);

        View contentView = layout.findViewById(R.id.content);
        View innerContainer = layout.findViewById(R.id.inner_container);
        // Avatar size plus an inset on each side; with a 48 px avatar and 16 px inset this is 80
        // px. It also serves as the background image's height.
        avatarContainerSize = ResourceUtils.getDimensionPixelSize(R.dimen.craft_item_page_avatar_size)
                + ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset) * 2;
        innerContainer.getLayoutParams().height = avatarContainerSize;

        this.actionHandler = actionHandler;
        screenWidth = ScreenUtils.getScreenWidth(layout.getContext());
        backgroundImage = (CustomImageView) layout.findViewById(R.id.image_view_bg);
        projectsSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.user_row_projects_spacing);

        topSpace = layout.findViewById(R.id.top_space);

        followButton = (Button) layout.findViewById(R.id.btn_follow);
        titleView = (TextView) layout.findViewById(R.id.text_view_title);
        lastActiveView = (TextView) layout.findViewById(R.id.text_view_last_active);
        lastActiveView.setVisibility(View.GONE);
        touchFeedbackView = layout.findViewById(R.id.touch_feedback_view);


        inset = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
        // When buildChip is false, the false branch pads the content with inset on three sides and
        // 0 at the bottom.
        if (buildChip) {
            contentView.setPadding(inset, inset, inset, inset);
        } else {
            contentView.setPadding(inset, inset, inset, buildChip ? 1 : 0);
        }
    }

    @Override
    public void bind(final JSONObject item, final int position, final BaseRecyclerAdapter.OnItemClickListener listener) {
        // Clears the old media first so a recycled row doesn't show the previous query's image
        // while the new one loads.
        backgroundImage.clearMedia();
        String query = item.optString("query");
        String vertical = item.optString("vertical");
        String languageTag = item.optString("languageTag");
        LocaleInfo queryLocale;
        // An empty tag, or one that forLanguageTag cannot turn into a locale, falls back to the
        // default locale.
        if (TextUtils.isEmpty(languageTag)) {
            queryLocale = LocaleInfo.getDefault();
        } else {
            queryLocale = LocaleInfo.forLanguageTag(languageTag);
            if (queryLocale == null) {
                queryLocale = LocaleInfo.getDefault();
            }
        }
        String imageUrl = item.optString("imageUrl");
        // A missing URL is built from the query locale and written into the item, so later binds
        // of the same object reuse it. If the put fails, it is logged and the built URL is still
        // loaded.
        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = LinkUtils.buildSearchUrl(queryLocale, item);
            try {
                item.put("imageUrl", imageUrl);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        backgroundImage.loadImageSized(
                imageUrl,
                screenWidth,
                avatarContainerSize)
                .clearLoadCallback();


        // shouldShowTopSpace returns false here, so the spacer stays hidden. An override returning
        // true shows it only on the row at position 0.
        if (shouldShowTopSpace()) {
            if (position == 0) {
                topSpace.setVisibility(View.VISIBLE);
            } else {
                topSpace.setVisibility(View.GONE);
            }
        } else {
            topSpace.setVisibility(View.GONE);
        }

        String label = item.optString("label");
        String highlightTitle;
        // A non-empty label is shown as is; otherwise the query with its first letter capitalized.
        if (TextUtils.isEmpty(label)) {
            highlightTitle = AppTextUtils.capitalizeFirst(query);
        } else {
            highlightTitle = label;
        }
        final String relationObjectId = RelatedQueryUtils.buildRelatedQueryId(item, vertical);
        final String type = item.optString("type");

        titleView.setText(highlightTitle);

        // Only a positive "created" value shows the relative time; 0 or missing hides the view.
        if (item.optLong("created", 0) > 0) {
            lastActiveView.setText(AppTextUtils.getRelativeTimeLocalized(item.optLong("created"), false));
            lastActiveView.setVisibility(View.VISIBLE);
        } else {
            lastActiveView.setVisibility(View.GONE);
        }

        followButton.setVisibility(View.VISIBLE);
        // The button's state is read from FollowManager on every bind, not kept in the holder.
        boolean isFollowing = FollowManager.isFollowing(type, relationObjectId);
        ViewUtils.setFollowButton(followButton, isFollowing, true, locale);
        currentToggleListener = new FollowToggleListener(
                this,
                type,
                relationObjectId);
        followButton.setOnClickListener(currentToggleListener);

        // For a "search_query" item with an empty vertical, a loaded background drawable is placed
        // in SearchResultsFragment's static pendingHeaderImage before the adapter listener is
        // told.
        touchFeedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    if (JsonResponseUtils.hasEmptyVertical(item)) {
                        if ("search_query".equals(type)) {
                            if (backgroundImage.isLoaded() && backgroundImage.getDrawable() != null) {
                                SearchResultsFragment.pendingHeaderImage = backgroundImage.getDrawable();
                            }
                        }
                    }
                    listener.onItemClick(item, position, FollowingQueryViewHolder.this);
                }
            }
        });

    }

    /**
     * Hook for subclasses; returning true enables the top spacer on the first row.
     */
    public boolean shouldShowTopSpace() {
        return false;
    }

    /**
     * One instance per bind. It remembers the type and id it was built for, and the target state
     * of its last tap, in following.
     */
    static class FollowToggleListener implements View.OnClickListener {
        final FollowingQueryViewHolder holder;
        final String type;
        final String relatedId;
        /**
         * Set by toggleFollow to the optimistic new state and flipped by FollowCallback when the
         * request finishes.
         */
        boolean following;

        FollowManager.FollowResultCallback callback;

        FollowToggleListener(FollowingQueryViewHolder holder, String type, String relatedId) {
            this.holder = holder;
            this.type = type;
            this.relatedId = relatedId;
            this.callback = new FollowCallback(this);
        }

        /**
         * Holds the toggle listener it reports back to, and through it the holder whose button it
         * updates.
         */
        static class FollowCallback implements FollowManager.FollowResultCallback {
            final FollowToggleListener toggleListener;

            FollowCallback(FollowToggleListener toggleListener) {
                this.toggleListener = toggleListener;
            }

            @Override
            public void onFinish(JSONObject response, Failure failure) {
                // On failure, flipping back undoes the optimistic value from toggleFollow and the
                // button and listener are told while the holder still shows this row; the button
                // is re-enabled either way so it never stays disabled.
                toggleListener.following = !toggleListener.following;
                if (failure != null && TextUtils.equals(toggleListener.holder.currentToggleListener.type, toggleListener.type)
                        && TextUtils.equals(toggleListener.holder.currentToggleListener.relatedId, toggleListener.relatedId)) {
                    ViewUtils.setFollowButton(toggleListener.holder.followButton, toggleListener.following);
                    if (toggleListener.holder.followListener != null) {
                        toggleListener.holder.followListener.onFollowChanged(toggleListener.following);
                    }
                }
                toggleListener.holder.followButton.setEnabled(true);
            }
        }

        @Override
        public void onClick(View v) {
            // With an action handler, the toggle is wrapped in a ToggleRunnable and left to
            // runOnActivity; otherwise it runs at once.
            if (holder.actionHandler != null) {
                holder.actionHandler.runOnActivity(new ToggleRunnable(this));
            } else {
                toggleFollow();
            }
        }

        /**
         * Reads the live follow state from FollowManager rather than the button. If the query is
         * followed, following becomes false, the button shows not-following and unfollow is
         * requested. The button stays disabled until the callback re-enables it.
         */
        final void toggleFollow() {
            boolean currentlyFollowing = FollowManager.isFollowing(type, relatedId);
            this.following = !currentlyFollowing;

            ViewUtils.setFollowButton(holder.followButton, following);
            if (holder.followListener != null) {
                holder.followListener.onFollowChanged(following);
            }

            holder.followButton.setEnabled(false);
            if (currentlyFollowing) {
                FollowManager.unfollow(type, relatedId, null, callback);
            } else {
                FollowManager.follow(type, relatedId, null, callback);
            }
        }

        /**
         * Lets toggleFollow be handed to runOnActivity as a Runnable.
         */
        static class ToggleRunnable implements Runnable {
            final FollowToggleListener toggleListener;

            ToggleRunnable(FollowToggleListener toggleListener) {
                this.toggleListener = toggleListener;
            }

            @Override
            public void run() {
                toggleListener.toggleFollow();
            }
        }
    }

    /**
     * Told the displayed follow state after each tap and after each failed request.
     */
    public interface FollowStateListener {
        void onFollowChanged(boolean isFollowing);
    }

}
