/*
 * Binds a craft item to a grid card. The card shows a cover image with an optional play button,
 * the title, a lowercased subtitle, a description flattened onto one line, stats, the relative
 * creation time, the author's avatar and name, and a reactions bar. The constructor fixes the
 * image sizes and attaches click and reaction listeners once. Those listeners read the item,
 * position, itemJson and clickListener fields, which each bind overwrites, so they always act on
 * the last bound item. bind formats text in the item's own locale, taken from its languageTag, and
 * updateReactions refreshes only the reactions bar.
 */
package com.garralix.android.views.holders;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.legacy.widget.Space;

import com.garralix.android.R;
import com.garralix.android.activities.VideoPlayerActivity;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.AvatarUtils;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.ItemActionListener;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.UserAvatarImageView;
import com.garralix.android.views.components.ReactionsContainerView;

import org.json.JSONObject;

public class CraftItemGridHolder extends BaseItemViewHolder {

    private final Drawable favoriteOffIcon;
    private final Drawable favoriteOnIcon;
    private final ItemActionListener reactionCallbacks;
    private Space topLineSpacing;
    private final boolean showSpacing;

    /**
     * item holds the result of resolveCraftItem and is used for display and most callbacks.
     * itemJson keeps the raw JSON passed to bind, which is sent to the video player and the
     * reactions bar.
     */
    JSONObject item;
    int position;
    JSONObject itemJson;
    BaseRecyclerAdapter.OnItemClickListener clickListener;
    public boolean hasData = false;
    private boolean coverPending = false;

    Rect bounds = new Rect();
    /**
     * Overwritten on every bind from the item's experience flag, and it decides whether the play
     * icon shows.
     */
    boolean isVideo = true;
    boolean isBound = false;
    private final int coverHeight;

    CardView card;
    View imageContainer, playIcon;

    private CustomImageView coverImage;

    private TextView titleText;
    private TextView subtitleText;
    private TextView descriptionText;

    private TextView timeText;
    private TextView usernameText;
    private UserAvatarImageView avatarImage;
    private View titleContainer;
    private View userArea;
    private TextView commentsCountText;
    private View statsContainer;
    private TextView viewsCountText;
    private View viewCountDot;
    private RelativeLayout contentLayout;
    private ImageView flagImage;

    private ReactionsContainerView reactionsContainer;
    private View reactionsScrollView;
    private View separator;
    int imageContainerHeight;


    public CraftItemGridHolder(final View itemView, final int thumbWidth, int position, boolean showSpacing, ItemActionListener reactionCallbacks){
        super(itemView);
        favoriteOffIcon = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_favorite_off);
        favoriteOnIcon = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_favorite_on);
        this.reactionCallbacks = reactionCallbacks;

        topLineSpacing  = itemView.findViewById(R.id.top_line_spacing);

        this.showSpacing = showSpacing;

        card = (CardView) itemView.findViewById(R.id.card_view);
        // The constructor's position argument comes from create's count. When it is above 1, the
        // card gets a 2dp elevation and corner radius and its full-card divider is hidden.
        if(position > 1){
            float radius = ScreenUtils.dpToPx(itemView.getContext(), 2);
            card.setCardElevation(radius);
            card.setRadius(radius);
            View divider = itemView.findViewById(R.id.fullcard_divider);
            divider.setVisibility(View.INVISIBLE);
        }

        // The cover is three quarters of the thumb width. For example, thumbWidth 400 gives 400 /
        // 1.333 = 300 pixels.
        coverHeight = Math.round(thumbWidth / (4.f/3.0f));

        // The container height is a fixed 160dp, independent of coverHeight.
        imageContainerHeight = ScreenUtils.dpToPx(itemView.getContext(), 160);


        imageContainer = (View) itemView.findViewById(R.id.image_view_container);
        imageContainer.getLayoutParams().width = thumbWidth;
        imageContainer.getLayoutParams().height = imageContainerHeight;

        coverImage = (CustomImageView) itemView.findViewById(R.id.image_view);
        coverImage.removeTouchFeedback();
        coverImage.getLayoutParams().width = thumbWidth;
        coverImage.getLayoutParams().height = coverHeight;

        playIcon = (View) itemView.findViewById(R.id.cover_photo_icon_play);

        titleText = (TextView) itemView.findViewById(R.id.title_text_view);
        subtitleText = (TextView) itemView.findViewById(R.id.text_view_subtitle);
        descriptionText = (TextView) itemView.findViewById(R.id.text_view_description);

        // The field clickListener is read at click time, so taps before the first bind, or with a
        // null listener, do nothing.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onItemClick(item, CraftItemGridHolder.this.position, CraftItemGridHolder.this);
                }
            }
        };

        card.setOnClickListener(onClickListener);

        timeText = (TextView) itemView.findViewById(R.id.time);
        usernameText = (TextView) itemView.findViewById(R.id.username);
        avatarImage = (UserAvatarImageView) itemView.findViewById(R.id.user_avatar);
        avatarImage.removeTouchFeedback();

        titleContainer = (View) itemView.findViewById(R.id.title_container);
        userArea = (View) itemView.findViewById(R.id.user_area);
        commentsCountText = (TextView) itemView.findViewById(R.id.comments_count_text_view);
        statsContainer = (View) itemView.findViewById(R.id.stats_container);
        viewsCountText = (TextView) itemView.findViewById(R.id.views_count_text_view);
        viewCountDot = (View) itemView.findViewById(R.id.view_count_dot_text_view);
        contentLayout = (RelativeLayout) itemView.findViewById(R.id.content_layout);
        flagImage = (ImageView) itemView.findViewById(R.id.image_view_flag);

        reactionsContainer = (ReactionsContainerView) itemView.findViewById(R.id.reactions_container);
        reactionsContainer.setShowLikePlaceholder(true);
        reactionsScrollView = itemView.findViewById(R.id.reactions_container_scroll_view);
        // Adding a reaction goes to onItemClick, and choosing one goes to onItemAction with the
        // reaction id. Both use the item and position from the last bind.
        reactionsContainer.setReactionsContainerViewListener(new ReactionsContainerView.ReactionsContainerViewListener() {
            @Override
            public void onAddReactionClicked(View view) {
                if(reactionCallbacks != null){
                    reactionCallbacks.onItemClick(item, CraftItemGridHolder.this.position);
                }
            }

            @Override
            public void onReactionSelected(View view, String reactionId) {
                if(reactionCallbacks != null){
                    reactionCallbacks.onItemAction(item, CraftItemGridHolder.this.position, reactionId);
                }
            }

            @Override
            public void onShareClicked(View view) {

            }

            @Override
            public void onFavoriteClicked(View view) {

            }


        });

        separator = itemView.findViewById(R.id.separator);

        // The play button logs an analytics event, clears the player's shared image view, and
        // starts the player with the raw itemJson rather than the resolved item.
        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AnalyticsHelper.trackEventAsync("Experience Play", "From", "Home");
                VideoPlayerActivity.sharedImageView = null;
                VideoPlayerActivity.start(itemView.getContext(), itemJson, null);
            }
        });
    }

    /**
     * The layout is inflated without being attached to the parent, and count becomes the
     * constructor's position argument.
     */
    public static CraftItemGridHolder create(ViewGroup parent, int thumbWidth, int count, boolean showSpacing, ItemActionListener reactionCallbacks){


        // Create a new view
        View card = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_craft_item_grid, parent, false);

        return new CraftItemGridHolder(card, thumbWidth, count, showSpacing, reactionCallbacks);


    }

    @Override
    public void bind(final org.json.JSONObject itemJson, final int index, final BaseRecyclerAdapter.OnItemClickListener listener){

        // Media and any pending request are cleared before the new cover is loaded, so a recycled
        // card never briefly shows the previous cover.
        coverImage.clearMedia();
        clickListener = listener;

        // The top spacing is hidden only for index 0. When showSpacing is false, its visibility is
        // never changed.
        if(showSpacing){
            if(index == 0){
                topLineSpacing.setVisibility(View.GONE);
            }
            else {
                topLineSpacing.setVisibility(View.VISIBLE);
            }
        }

        isBound = true;
        this.itemJson = itemJson;

        coverImage.clearRequest();

        item = CraftItemGridHolder.this.resolveCraftItem(itemJson);
        position = index;

        isVideo = CraftItemUtils2.isExperienceEnabled(item);
        if (isVideo) {
            playIcon.setVisibility(View.VISIBLE);
        } else {
            playIcon.setVisibility(View.GONE);
        }

        // The locale parsed from the item's languageTag is used for the untitled fallback, the
        // relative time and the "by user" text.
        LocaleInfo itemLocale = LocaleInfo.forLanguageTag(item.optString("languageTag"));
        setLocale(itemLocale);

        coverPending = false;

        // get the image url to load
        JSONObject cover = item.optJSONObject("coverMedia");
        if (cover != null) {

            // This width was set to thumbWidth in the constructor, so the cover is requested at
            // exactly thumbWidth by coverHeight pixels.
            int width = coverImage.getLayoutParams().width;

            int height = coverHeight;

            coverImage.loadJsonSized(cover, width, height).clearLoadCallback();
        }

        String title = item.optString("title");
        if (TextUtils.isEmpty(title)) {
            title = LocalizedStrings.getLocalizedString(itemLocale, R.string.untitled);
        }
        titleText.setText(title);

        // The null fallback lets TextUtils.isEmpty cover both a missing and a blank subtitle. The
        // text is lowercased with the device's default locale.
        final String subtitle = item.optString("subtitle", null);
        boolean isEmpty = TextUtils.isEmpty(subtitle);

        if (!isEmpty) {

            String subtitleLowercased = subtitle.toLowerCase();
            subtitleText.setText(subtitleLowercased);
            subtitleText.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
        else {

            subtitleText.setVisibility(View.GONE);
        }

        final String description = item.optString("description", null);
        isEmpty = TextUtils.isEmpty(description);
        if (!isEmpty) {

            // Double newlines are replaced first, so a paragraph break becomes one separator and
            // not two. For example, "a\n\nb\nc" becomes "a ~ b ~ c".
            String cleanDescription = description.replace("\n\n", " ~ ");
            cleanDescription = cleanDescription.replace("\n", " ~ ");

            descriptionText.setText(cleanDescription);
            descriptionText.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
        else {

            descriptionText.setVisibility(View.GONE);

        }

        CraftItemFragment.openCraftItemPageFor(item, viewsCountText, commentsCountText, viewCountDot, statsContainer);

        final long created = item.optLong("created");
        // optLong gives 0 for a missing timestamp, which hides the time view.
        if (created > 0) {
            timeText.setVisibility(View.VISIBLE);
            String relative = AppTextUtils.getRelativeTimeFor(itemLocale, created);
            timeText.setText(relative);

        } else {
            timeText.setVisibility(View.GONE);
        }

        JSONObject user = item.optJSONObject("author");
        // allow for async image loads by clearing current image
        avatarImage.clearAvatar();

        if (user != null) {


            avatarImage.loadUserAtSize(user, avatarImage.getLayoutParams().width, avatarImage.getLayoutParams().height, true).clearImageListener();

            String name = user.optString("name");

            // The author's name is inserted into the localized "by user" string for the item's
            // locale.
            usernameText.setText(LocalizedStrings.getLocalizedString(itemLocale, R.string.by_user, name));

            userArea.setVisibility(View.VISIBLE);

        }
        else {

            usernameText.setText("");
            // Without an author, the name is cleared and the whole user area is hidden, so text
            // from a recycled card is not left behind.
            userArea.setVisibility(View.GONE);
        }

        // Reactions are bound from the raw itemJson and compared with the signed-in user's id.
        reactionsContainer.bindReactions(itemJson, SessionManager.getInstance().getUserId());
    }

    /**
     * Re-binds only the reactions bar from fresh JSON, leaving the image and text untouched.
     */
    public void updateReactions(JSONObject itemJson){

        reactionsContainer.bindReactions(itemJson, SessionManager.getInstance().getUserId());
    }


}
