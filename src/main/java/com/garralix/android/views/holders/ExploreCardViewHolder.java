/*
 * Displays a search-query card with a 16:9 thumbnail, a title, a "see more" subtitle and an
 * optional follow button. The constructor derives the thumbnail width from the given full width
 * minus the container padding. It then sets the container height from that width. bindCard takes
 * its title from "label", or from the capitalized "query" when there is no label. It binds the
 * follow state through FollowManager under the "search_query" type with an id built by
 * RelatedQueryUtils. It loads media obtained from RelatedQueryUtils, and installs a click handler
 * that hands the loaded thumbnail to SearchResultsFragment before forwarding the click.
 */
package com.garralix.android.views.holders;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.fragments.SearchResultsFragment;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.ContextUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.FollowManager;
import com.garralix.android.util.RelatedQueryUtils;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.lists.BaseRecyclerAdapter;

import org.json.JSONObject;

public class ExploreCardViewHolder extends BaseItemViewHolder {

    CustomImageView image;
    TextView title;
    TextView subtitle;
    View container;
    Button followButton;

    public interface ItemClickListener {
        void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder holder);
    }

    private final String currentUserId;
    String currentUserName;
    ItemClickListener listener;
    BaseActivity activity;
    LocaleInfo locale;
    private final String source;
    /**
     * Shared by all instances. The value -1 means it has not been read yet, so the first
     * constructor loads it from resources and later ones reuse it.
     */
    static float thumbCornerRadius = -1f;
    /**
     * Null means follow is enabled, as isFollowEnabled maps null to true.
     */
    Boolean showFollowButton;
    /**
     * Holds -1 until setThumbWidth runs in the constructor, which happens before updateHeight
     * reads it.
     */
    int thumbWidth = -1;

    public static ExploreCardViewHolder create(ViewGroup parent, LocaleInfo locale, int fullWidth, Boolean followEnabled, String title) {
        return createWithLayout(R.layout.list_item_explore_row_one_column, parent, locale, fullWidth, followEnabled, title);
    }

    public static ExploreCardViewHolder createWithLayout(int layoutRes, ViewGroup parent, LocaleInfo locale, int fullWidth, Boolean followEnabled, String title) {
        View header = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new ExploreCardViewHolder(header, locale, fullWidth, followEnabled, title);
    }

    public ExploreCardViewHolder(View itemView, LocaleInfo locale, int fullWidth, String title) {
        // Passes a null followEnabled, so cards built this way show the follow button.
        this(itemView, locale, fullWidth, null, title);
    }

    public boolean isFollowEnabled() {
        return showFollowButton != null ? showFollowButton : true;
    }

    public ExploreCardViewHolder(View itemView, LocaleInfo locale, int fullWidth, Boolean followEnabled, String title) {
        super(itemView);

        this.source = title;
        this.showFollowButton = followEnabled;

        container = itemView.findViewById(R.id.main_container);

        // Must run after container is found because it reads its padding, and before updateHeight,
        // which derives the height from this width.
        setThumbWidth(fullWidth);

        currentUserName = CraftApplication.requireInstance().getConfiguration().getName();

        if (thumbCornerRadius == -1) {
            thumbCornerRadius = ResourceUtils.getDimension(R.dimen.explore_thumb_corner_radius);
        }
        this.locale = locale;

        followButton = itemView.findViewById(R.id.btn_follow);
        // Some layouts have no follow button, so its visibility is set only when the view exists.
        if (followButton != null) {
            if (isFollowEnabled()) {
                followButton.setVisibility(View.VISIBLE);
            } else {
                followButton.setVisibility(View.GONE);
            }
        }
        image = itemView.findViewById(R.id.image_view);
        image.removeTouchFeedback();
        image.setPriorityImmediate(true);
        this.title = itemView.findViewById(R.id.text_view_title);
        subtitle = itemView.findViewById(R.id.text_view_subtitle);
        currentUserId = CraftApplication.requireInstance().getConfigValue();

        updateHeight();
    }

    public void setThumbWidth(int fullWidth) {
        // For example, a fullWidth of 360 with 16 px padding on each side gives a thumbWidth of
        // 328.
        this.thumbWidth = fullWidth - container.getPaddingLeft() - container.getPaddingRight();
    }

    @Override
    public void bind(final JSONObject item, final int position, final BaseRecyclerAdapter.OnItemClickListener listener) {
        bindCard(null, item, position, listener, null);
    }

    public void bindCard(BaseActivity activity, final JSONObject item, final int position, final BaseRecyclerAdapter.OnItemClickListener listener, Drawable placeholder) {
        image.clearMedia();
        String query = item.optString("query");
        String text = item.optString("label");
        // optString returns an empty string for a missing key, so a missing or empty "label" falls
        // back to the capitalized query.
        if (TextUtils.isEmpty(text)) {
            text = AppTextUtils.capitalizeWords(query);
        }
        item.optString("slug");
        boolean showFollowButton = isFollowEnabled();
        if (showFollowButton) {
            String targetId = RelatedQueryUtils.buildRelatedQueryId(item, currentUserId);
            // The activity is resolved only on the first bind with follow enabled. An explicit
            // argument is preferred, and otherwise the view context's activity is cast to
            // BaseActivity; later binds keep that first value.
            if (this.activity == null) {
                if (activity != null) {
                    this.activity = activity;
                } else {
                    this.activity = (BaseActivity) ContextUtils.getActivity(itemView.getContext());
                }
            }
            boolean isFollowing = FollowManager.isFollowing("search_query", targetId);
            // A follow change is reported to the holder's own ItemClickListener set through
            // setListener, which is separate from the adapter listener passed to bind.
            FollowManager.bindFollowButton(this.activity, followButton, "search_query", targetId, isFollowing, showFollowButton, source, new FollowManager.FollowChangeListener() {
                @Override
                public void onFollowChanged(String targetType, String targetId, boolean following) {
                    if (ExploreCardViewHolder.this.listener != null) {
                        ExploreCardViewHolder.this.listener.onItemClick(item, position, ExploreCardViewHolder.this);
                    }
                }
            });
        }
        try {
            // The locale is filled in lazily with the default and kept for later binds and the
            // subtitle text.
            if (locale == null) {
                locale = LocaleInfo.getDefault();
            }
            JSONObject media = RelatedQueryUtils.getOrCreateMedia(locale, item);
            // The requested height comes from the container layout params, which updateHeight set
            // to the 16:9 height.
            image.loadJsonWithPlaceholder(media, thumbWidth, container.getLayoutParams().height, placeholder);
            // Corners are rounded only when a subclass returns true from usesFullWidthThumb and
            // the shared radius is positive. Both implementations shown return false.
            if (usesFullWidthThumb() && thumbCornerRadius > 0f) {
                image.setRoundCornersRadius(thumbCornerRadius);
            }
            image.clearLoadCallback();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        title.setText(text);

        if (subtitle != null) {
            subtitle.setText(LocalizedStrings.getString(R.string.see_more_projects, locale));
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Only a loaded, non-null drawable is stored in the static pendingHeaderImage,
                    // and this happens before the listener is called, so the drawable is in place
                    // when the click is handled.
                    if (image.isLoaded() && image.getDrawable() != null) {
                        SearchResultsFragment.pendingHeaderImage = image.getDrawable();
                    }
                    listener.onItemClick(item, position, ExploreCardViewHolder.this);
                }
            }
        });
    }

    public int getThumbHeight() {
        // Uses a 16:9 ratio, so a thumbWidth of 320 gives a height of 180.
        return Math.round(this.thumbWidth / 1.7777778f);
    }

    public void updateHeight() {
        // Changes the height on the existing layout params in place. When called from the
        // constructor, this happens before the view is attached.
        container.getLayoutParams().height = getThumbHeight();
    }

    public Button getFollowButton() {
        return followButton;
    }

    public void clickFollow() {
        if (followButton != null) {
            // Triggers whatever click handler bindFollowButton installed. It does nothing for
            // layouts without a button.
            followButton.callOnClick();
        }
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public View getContainer() {
        return container;
    }

    public CustomImageView getImage() {
        return image;
    }

    /**
     * A hook that subclasses override to enable rounded thumbnail corners in bindCard.
     */
    public boolean usesFullWidthThumb() {
        return false;
    }
}
