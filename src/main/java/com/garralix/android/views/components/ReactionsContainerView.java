/*
 * Renders one feed item's reactions as a row of chips, alongside share, add-reaction and favorite
 * buttons, and reports taps through ReactionsContainerViewListener. initView inflates the layout
 * and wires the buttons. It also fills process-wide static caches (placeholder JSON, the like-icon
 * span and the text colors) on first use. bindReactionsWithOptions reads either a reactions map of
 * user-id arrays or a reactionsCount map of numbers, puts the logged-in user's reactions first,
 * then reuses or inflates child views and hides any surplus. applyFavoriteState and
 * animateFavorite share pendingFavoriteAction: while it is set, setFavoriteIconState ignores
 * calls, and the animator's end or cancel clears it and runs it.
 */
package com.garralix.android.views.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.garralix.android.R;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.ReactionManager;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.like.CircleView;
import com.garralix.android.views.like.DotsView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts everything inflated from view_reactions_container; callers set options such as
 * setMaxReactions and setShowLikePlaceholder before calling bindReactions, since binding reads
 * them at that moment.
 */
public class ReactionsContainerView extends FrameLayout {

    /**
     * Shared by every instance's animators; the overshoot tension of 4 makes reaction text pop
     * past full size before it settles.
     */
    public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    public static final AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    public static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator(4);
    /**
     * When true, binding reserves a like slot even for an item with no reactions, either through
     * the static placeholder JSON or by turning the first child into a placeholder.
     */
    private boolean showLikePlaceholder = false;
    /**
     * -1 means no limit; otherwise child positions at or past this index are hidden, and the
     * placeholder slot counts as a position.
     */
    private int maxReactions = -1;
    /**
     * Static, so a foregroundColor attribute on one instance changes the unreacted text color for
     * every instance bound afterwards; 0 marks it as not yet loaded.
     */
    static int reactionTextColor;
    static int reactedTextColor;
    /**
     * One builder shared by all instances; it is cleared and refilled for each chip in button
     * layout, and its text is copied out with toString before the next chip reuses it.
     */
    static SpannableStringBuilder reactionTextBuilder = new SpannableStringBuilder();
    static AbsoluteSizeSpan reactionTextSizeSpan = new AbsoluteSizeSpan(10);
    /**
     * A single space carrying the thumbs-up ImageSpan, built once and shown for the placeholder
     * slot or an empty pendingUrl entry.
     */
    private static SpannableString likePlaceholderText;

    /**
     * Reaction taps still play their burst when no listener is set; only the callback is skipped.
     */
    public interface ReactionsContainerViewListener {
        void onShareClicked(View v);
        void onReactionSelected(View v, String reaction);
        void onFavoriteClicked(View v);
        void onAddReactionClicked(View v);
    }

    private ReactionsContainerViewListener listener;

    private LinearLayout reactionsContainerList;
    private View addNewReactionButton;
    private View shareButton;
    private View favoriteContainer;
    private DotsView favoriteDotsView;
    private CircleView favoriteCircleView;
    private AppCompatImageView favoriteImageView;
    private TextView favoriteTextView;

    boolean showFavoriteButton = false;

    /**
     * Stored as the tag of each reaction child, so rebinding reaches its views without looking
     * them up again.
     */
    private static class ReactionViewHolder {
        TextView textView;
        DotsView dotsView;
        CircleView circleView;
    }

    public ReactionsContainerView(Context context) {
        super(context);
        initView(context, null);
    }

    public ReactionsContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public ReactionsContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * 0 means no foreground tint was given; setFavoriteIconState only tints the off icon when this
     * is non-zero.
     */
    int foregroundColor;
    /**
     * Set once in initView from the OS level; when false, both animation methods return early and
     * animateFavorite runs the deferred favorite action at once.
     */
    boolean animationsEnabled;

    private View buttonsContainer;
    private AppCompatImageView whatsappIcon;
    /**
     * Fixed at construction from whether WhatsApp is installed; setShowFavoriteButton reads it on
     * every call.
     */
    boolean whatsappIconEnabled;

    /**
     * Runs from every constructor; the placeholder JSON, like span and colors are static and built
     * only on the first call, so later views reuse them.
     */
    private void initView(Context context, AttributeSet attrs) {
        inflate(getContext(), R.layout.view_reactions_container, this);
        animationsEnabled = AndroidVersions.isMarshmallowOrLater();

        buttonsContainer = this.findViewById(R.id.buttons_container);
        whatsappIcon = (AppCompatImageView) this.findViewById(R.id.whatsapp_icon);
        whatsappIconEnabled = DeviceUtils.isWhatsAppInstalled(context);

        favoriteContainer = this.findViewById(R.id.btn_favorite_container);
        favoriteDotsView = (DotsView) this.findViewById(R.id.btn_favorite_dots_view);
        favoriteCircleView = (CircleView) this.findViewById(R.id.btn_favorite_circle_view);
        favoriteImageView = (AppCompatImageView) this.findViewById(R.id.favorite_image_view);
        favoriteTextView = (TextView) this.findViewById(R.id.btn_favorite_container_text_view);

        shareButton = this.findViewById(R.id.btn_share);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onShareClicked(v);
                }
            }
        });
        favoriteContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFavoriteClicked(v);
                }
            }
        });

        try {
            // Each placeholder map holds only the pendingUrl key, with an empty array for the
            // reactions form and -1 for the counts form, so binding shows a lone like icon with no
            // count.
            if (placeholderReactionsJson == null) {
                placeholderReactionsJson = new JSONObject();
                placeholderReactionsJson.put(AppConstants.pendingUrl, new JSONArray());
            }
            if (placeholderCountsJson == null) {
                placeholderCountsJson = new JSONObject();
                placeholderCountsJson.put(AppConstants.pendingUrl, -1);
            }
            if (likePlaceholderText == null) {
                Drawable likeDrawable = ResourceUtils.getDrawable(R.drawable.ic_thumbs_up_gray);
                int iconSize = ResourceUtils.getDimensionPixelSize(R.dimen.reaction_view_icon_size);
                // ImageSpan draws the drawable within its bounds, so the bounds are set to the
                // icon dimension before the span is made.
                likeDrawable.setBounds(0, 0, iconSize, iconSize);
                ImageSpan imageSpan = new ImageSpan(likeDrawable);
                likePlaceholderText = new SpannableString(" ");
                likePlaceholderText.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception e) {
            // A failure here is logged and construction goes on, leaving any cache that was not
            // built still null.
            ErrorLogger.log(e);
        }

        addNewReactionButton = this.findViewById(R.id.btn_add_new_reaction);
        reactionsContainerList = (LinearLayout) this.findViewById(R.id.reactions_container_list);
        addNewReactionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAddReactionClicked(addNewReactionButton);
                }
            }
        });

        // Colors are read once per process; a foregroundColor attribute below can replace
        // reactionTextColor afterwards.
        if (reactionTextColor == 0) {
            reactionTextColor = ResourceUtils.getColor(R.color.reaction_text);
            reactedTextColor = ResourceUtils.getColor(R.color.reaction_text_reacted);
        }

        if (attrs != null) {
            TypedArray a = null;
            try {
                a = context.obtainStyledAttributes(attrs, R.styleable.ReactionsContainerView, 0, 0);

                this.showFavoriteButton = a.getBoolean(R.styleable.ReactionsContainerView_showFavoriteButton, false);
                // Only views created with attributes set the buttons row here; views built in code
                // keep the layout's default until setShowFavoriteButton is called.
                setShowFavoriteButton(this.showFavoriteButton);

                if (a.hasValue(R.styleable.ReactionsContainerView_foregroundColor)) {
                    int foregroundColor = a.getColor(R.styleable.ReactionsContainerView_foregroundColor, 0);
                    // A color of 0 is treated as unset and ignored.
                    if (foregroundColor != 0) {
                        this.foregroundColor = foregroundColor;
                        reactionTextColor = foregroundColor;
                        // Called after setShowFavoriteButton, so a view with a foreground color
                        // ends up with the WhatsApp icon hidden even when WhatsApp is installed.
                        setForegroundColor(this.foregroundColor);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                // The TypedArray is recycled even when reading fails, since it is a pooled
                // resource.
                if (a != null) {
                    a.recycle();
                }
            }
        }
    }

    /**
     * Tints the add-reaction image, the favorite label and the share icon, and hides the WhatsApp
     * icon; a later setShowFavoriteButton(true) can show that icon again.
     */
    public void setForegroundColor(int foreColor) {
        this.foregroundColor = foreColor;
        ColorStateList colorStateList = ColorStateList.valueOf(this.foregroundColor);
        ImageViewCompat.setImageTintList((ImageView) findViewById(R.id.add_new_reaction_image), colorStateList);
        favoriteTextView.setTextColor(colorStateList);
        if (whatsappIcon != null) {
            whatsappIcon.setVisibility(View.GONE);
        }
        ((IconTextView) this.findViewById(R.id.btn_share_icon)).setTextColor(foreColor);
    }

    public void setMaxReactions(int max) {
        this.maxReactions = max;
    }

    public void setShowLikePlaceholder(boolean show) {
        this.showLikePlaceholder = show;
    }

    public void setReactionsContainerViewListener(ReactionsContainerViewListener listener) {
        this.listener = listener;
    }

    /**
     * Binds with no selection animation, shows unreacted chips and uses the button layout.
     */
    public boolean bindReactions(JSONObject itemJson, long loggedInUserId) {
        return bindReactions(itemJson, loggedInUserId, false, null);
    }

    /**
     * Defaults hideUnreacted to false and buttonLayout to true.
     */
    public boolean bindReactions(JSONObject itemJson, final long loggedInUserId, boolean animateSelected, String selectedEmojiReaction) {
        return bindReactionsWithOptions(itemJson, loggedInUserId, animateSelected, selectedEmojiReaction, false, true);
    }

    /**
     * Returns true once at least one child slot is handled (shown, used as the placeholder, or
     * hidden by hideUnreacted). Returns false for a null item, or when there are no usable
     * reactions and no placeholder. Exceptions are logged, and whatever flag was reached so far is
     * returned.
     */
    @SuppressWarnings("unchecked")
    public boolean bindReactionsWithOptions(JSONObject itemJson, final long loggedInUserId, boolean animateSelected, String selectedEmojiReaction, boolean hideUnreacted, boolean buttonLayout) {
        if (itemJson == null) {
            return false;
        }
        boolean hasSelectedReaction = false;

        try {
            if (showFavoriteButton) {
                applyFavoriteState(itemJson);
            }

            String mediaType = itemJson.optString("type");
            long mediaId;
            // Craft items are tracked in ReactionManager by their root, so both the type and the
            // id switch to the root before any lookup.
            if ("craft_item".equals(mediaType)) {
                mediaType = "craft_item_root";
                mediaId = itemJson.optLong("rootId");
            } else {
                mediaId = itemJson.optLong("id");
            }
            boolean countsJson = false;
            JSONObject reactionsJson = null;
            // A reactions object maps each reaction to an array of user ids; otherwise
            // reactionsCount maps it to a number, and the user's own choice comes from
            // ReactionManager. countsJson is set to true even when neither key exists.
            if (itemJson.has("reactions")) {
                reactionsJson = itemJson.optJSONObject("reactions");
            } else {
                if (itemJson.has("reactionsCount")) {
                    reactionsJson = itemJson.optJSONObject("reactionsCount");
                }
                countsJson = true;
            }

            int reactionsCount = -1;
            if (reactionsJson != null) {
                reactionsCount = reactionsJson.length();
            }
            // With the placeholder on, a missing or empty map is swapped for the matching static
            // placeholder, so a like slot still renders.
            if (showLikePlaceholder && (reactionsJson == null || (reactionsJson != null && reactionsCount <= 0))) {
                if (countsJson) {
                    reactionsJson = placeholderCountsJson;
                } else {
                    reactionsJson = placeholderReactionsJson;
                }
            }
            if (reactionsJson == null) {
                return false;
            }

            JSONArray reactionsJsonKeys = reactionsJson.names();
            // names() is null for an empty object, so an empty map with no placeholder ends here.
            if (reactionsJsonKeys == null) {
                return false;
            }

            int reactionCount = reactionsJsonKeys.length();
            // The pendingUrl entry is copied first into the ordered map so its slot leads the row;
            // the loop below skips it.
            final boolean hasPendingLike = reactionsJson.has(AppConstants.pendingUrl);
            int actualItemCount = 0;

            // Collects the reactions the logged-in user has not made; they are appended after
            // orderingTmpMap.
            LinkedHashMap<String, Object> reactionsOfUserLast = new LinkedHashMap<>();
            JSONObject orderedReactionsJson = new JSONObject();

            if (hasPendingLike) {
                if (countsJson) {
                    orderedReactionsJson.put(AppConstants.pendingUrl, reactionsJson.optInt(AppConstants.pendingUrl));
                } else {
                    orderedReactionsJson.put(AppConstants.pendingUrl, reactionsJson.optJSONArray(AppConstants.pendingUrl));
                }
            }

            // reactions of the logged-in user are placed before the others
            LinkedHashMap<String, Object> orderingTmpMap = null;

            JSONArray orderingTmpArray;
            Iterator<String> keys = reactionsJson.keys();
            // Keeps an entry when its count or array length is above 0, or when it is the only key
            // and is empty. Example: with {"A":[5,7],"B":[],"C":[9]} and user 9, B is dropped, C
            // goes to orderingTmpMap and A goes to reactionsOfUserLast.
            while (keys.hasNext()) {
                String reaction = keys.next();
                if (AppConstants.pendingUrl.equals(reaction)) {
                    continue;
                }
                Object actualItem = null;
                if (countsJson) {
                    int actualItemCountTmp = reactionsJson.optInt(reaction);
                    if ((reactionCount == 1 && actualItemCountTmp <= 0) || actualItemCountTmp > 0) {
                        actualItem = actualItemCountTmp;
                    }
                } else {
                    orderingTmpArray = reactionsJson.optJSONArray(reaction);
                    if (orderingTmpArray != null) {
                        if ((reactionCount == 1 && orderingTmpArray.length() <= 0) || orderingTmpArray.length() > 0) {
                            actualItem = orderingTmpArray;
                        }
                    }
                }
                if (actualItem == null) {
                    continue;
                }
                // Reactions mode looks for the logged-in user's id in the array; counts mode has
                // no ids and asks ReactionManager by media type and id.
                boolean reactionOfLoggedInUser = (countsJson ? ReactionManager.containsReaction(mediaType, mediaId, reaction) : JsonResponseUtils.containsId((JSONArray) actualItem, loggedInUserId));
                if (reactionOfLoggedInUser) {
                    if (orderingTmpMap == null) {
                        orderingTmpMap = new LinkedHashMap<>();
                    }
                    orderingTmpMap.put(reaction, actualItem);
                } else {
                    reactionsOfUserLast.put(reaction, actualItem);
                }
            }

            // Android's org.json keeps insertion order, so keys() later yields the pending entry,
            // then the user's reactions, then the rest: C before A in the example above.
            if (orderingTmpMap != null) {
                for (Map.Entry<String, Object> actualItemEntry : orderingTmpMap.entrySet()) {
                    orderedReactionsJson.put(actualItemEntry.getKey(), actualItemEntry.getValue());
                }
            }
            for (Map.Entry<String, Object> actualItemEntry : reactionsOfUserLast.entrySet()) {
                orderedReactionsJson.put(actualItemEntry.getKey(), actualItemEntry.getValue());
            }

            orderingTmpArray = orderedReactionsJson.names();
            if (orderingTmpArray != null) {
                actualItemCount = orderingTmpArray.length();
            }
            // The placeholder adds one slot; for example, two kept reactions with the placeholder
            // on need three child views.
            actualItemCount = (showLikePlaceholder ? actualItemCount + 1 : actualItemCount);
            keys = orderedReactionsJson.keys();
            // With nothing to show, the children are left as they were and false is returned.
            if (actualItemCount <= 0) {
                return false;
            }

            final int viewCount = reactionsContainerList.getChildCount();
            // Also walks every existing child, so children beyond the needed count are hidden once
            // the keys run out; with 5 children and 3 entries, positions 3 and 4 go GONE.
            final int listanceCount = Math.max(actualItemCount, viewCount);
            TextView textView;
            for (int i = 0; i < listanceCount; i++) {
                View reactionView;
                ReactionViewHolder viewHolder;

                // Inflates only past the last existing child; a reused child keeps whichever
                // layout it was first inflated with, whatever buttonLayout now says.
                if (viewCount == 0 || (viewCount > 0 && i > viewCount - 1)) {
                    viewHolder = new ReactionViewHolder();
                    if (buttonLayout) {
                        reactionView = LayoutInflater.from(getContext()).inflate(R.layout.view_reaction_button, reactionsContainerList, false);
                    } else {
                        reactionView = LayoutInflater.from(getContext()).inflate(R.layout.view_reaction, reactionsContainerList, false);
                    }
                    viewHolder.textView = (TextView) reactionView.findViewById(R.id.reaction_text_view);
                    viewHolder.dotsView = (DotsView) reactionView.findViewById(R.id.dots_view);
                    viewHolder.circleView = (CircleView) reactionView.findViewById(R.id.circle_view);
                    textView = viewHolder.textView;
                    reactionView.setTag(viewHolder);
                    reactionsContainerList.addView(reactionView);
                } else {
                    reactionView = reactionsContainerList.getChildAt(i);
                    viewHolder = (ReactionViewHolder) reactionView.getTag();
                    textView = viewHolder.textView;
                }

                // When there is no pendingUrl entry, position 0 becomes the like placeholder and
                // the reaction keys start at position 1; tapping it reports pendingUrl as the
                // chosen reaction.
                final boolean placeholder = showLikePlaceholder && !hasPendingLike && i == 0;
                if (placeholder) {
                    textView.setText(likePlaceholderText);
                    reactionView.setBackgroundResource(R.drawable.reaction_background);
                    if (buttonLayout) {
                        textView.setTextColor(reactionTextColor);
                    }
                    reactionView.setVisibility(View.VISIBLE);
                    reactionView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            animateReactionView(viewHolder);
                            if (listener != null) {
                                listener.onReactionSelected(v, AppConstants.pendingUrl);
                            }
                        }
                    });
                    hasSelectedReaction = true;
                    continue;
                }

                if (!keys.hasNext()) {
                    reactionView.setVisibility(View.GONE);
                    continue;
                }
                // Checked before next(), so entries past the limit are never consumed; with
                // maxReactions 2 and the placeholder at position 0, only one real reaction shows.
                if (maxReactions != -1 && i >= maxReactions) {
                    reactionView.setVisibility(View.GONE);
                    continue;
                }
                String reactionName = keys.next();
                Object object = orderedReactionsJson.opt(reactionName);
                if (object == null) {
                    reactionView.setVisibility(View.GONE);
                    continue;
                }

                // Counts mode stored Integer values and reactions mode stored JSONArray values,
                // matching what the ordering loop put in.
                int count = (countsJson) ? (Integer)object : ((JSONArray)object).length();
                // An empty pendingUrl entry still shows, as the like icon; any other non-positive
                // entry, which is kept only as a lone key, is hidden.
                if (count <= 0 && !AppConstants.pendingUrl.equals(reactionName)) {
                    reactionView.setVisibility(View.GONE);
                    continue;
                }

                boolean isReactedForLoggedInUser = (object instanceof JSONArray) ? JsonResponseUtils.containsId((JSONArray) object, loggedInUserId) : ReactionManager.containsReaction(mediaType, mediaId, reactionName);

                // Hides chips the user did not make but still counts them as handled, so the
                // method can return true with nothing visible.
                if (!isReactedForLoggedInUser && hideUnreacted) {
                    reactionView.setVisibility(View.GONE);
                    hasSelectedReaction = true;
                    continue;
                }

                reactionView.setBackgroundResource(isReactedForLoggedInUser ? R.drawable.reaction_background_accent : R.drawable.reaction_background);

                if (count > 0) {
                    if (buttonLayout) {
                        // Button text is the name, a space, then the count: reaction "X" with 3
                        // entries becomes "X 3", colored by whether the user reacted.
                        reactionTextBuilder.replace(0, reactionTextBuilder.length(), "");
                        reactionTextBuilder.append(reactionName);
                        int reactionLength = reactionName.length();
                        reactionTextBuilder.append(" ");
                        String countStr = String.valueOf(count);
                        reactionTextBuilder.append(countStr);

                        textView.setText(reactionTextBuilder.toString());

                        textView.setTextColor(isReactedForLoggedInUser ? reactedTextColor : reactionTextColor);
                    } else {
                        textView.setText(reactionName);
                    }
                    // a reaction that was just added animates and becomes the selected one for the following items
                    String currentReaction = selectedEmojiReaction;
                    try {
                        // The _currentEmojiReaction marker is consumed once: putting null removes
                        // the key, so rebinding the same JSON does not replay the burst.
                        String lastReaction = itemJson.optString("_currentEmojiReaction", null);

                        if (!TextUtils.isEmpty(lastReaction) && reactionName.equals(lastReaction)) {
                            currentReaction = lastReaction;
                            itemJson.put("_currentEmojiReaction", null);
                            animateSelected = true;
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    // Bursts only when this reaction now has exactly one entry and matches the
                    // chosen name; animateSelected and the chosen name carry over to later chips
                    // in this loop.
                    if (animateSelected && count == 1 && reactionName.equals(currentReaction)) {
                        animateReactionView(viewHolder);
                    }
                    selectedEmojiReaction = currentReaction;
                } else {
                    // Among entries with a count of 0 or below, only pendingUrl gets past the
                    // check above, and it shows the like icon.
                    if (AppConstants.pendingUrl.equals(reactionName)) {
                        textView.setText(likePlaceholderText);
                    } else {
                        textView.setText(reactionName);
                    }
                }

                reactionView.setVisibility(View.VISIBLE);
                // A fresh listener replaces the one from any earlier bind; the burst plays only
                // when the tapped reaction is one the user had not made.
                reactionView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isReactedForLoggedInUser) {
                            animateReactionView(viewHolder);
                        }
                        if (listener != null) {
                            listener.onReactionSelected(reactionView, reactionName);
                        }
                    }
                });
                hasSelectedReaction = true;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        return hasSelectedReaction;
    }

    private Drawable favoriteIconOffDrawable;
    private Drawable favoriteIconOnDrawable;

    /**
     * Loaded lazily and kept for the life of the view, so setFavoriteIconState reuses the same
     * Drawable.
     */
    public Drawable getFavoriteIconOffDrawable() {
        if (favoriteIconOffDrawable == null) {
            favoriteIconOffDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_favorite_off);
        }
        return favoriteIconOffDrawable;
    }

    public Drawable getFavoriteIconOnDrawable() {
        if (favoriteIconOnDrawable == null) {
            favoriteIconOnDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_favorite_on);
        }
        return favoriteIconOnDrawable;
    }

    /**
     * On Lollipop or later, _skipFavoriteUpdate leaves the icon untouched, and
     * _animateFavoriteIcon starts the like animation while deferring the switch to the on icon
     * until it finishes. Below Lollipop both flags are ignored. The icon state is then set from
     * _favoritePlaceholder or from CollectionCache.
     */
    public void applyFavoriteState(JSONObject mediaItemJson) {

        try {
            if (AndroidVersions.lollipopOrLater) {

                boolean skipFavoriteStateUpdate = mediaItemJson.optBoolean("_skipFavoriteUpdate", false);
                if (skipFavoriteStateUpdate) {
                    return;
                }

                // skipFavoriteStateUpdate is false at this point, so the flag defaults to false
                // and is written back as false, making the animation a one-shot for this JSON.
                boolean localSavedState = mediaItemJson.optBoolean("_animateFavoriteIcon", skipFavoriteStateUpdate);
                if (localSavedState) {
                    mediaItemJson.put("_animateFavoriteIcon", skipFavoriteStateUpdate);

                    // Set before animateFavorite, so the setFavoriteIconState call below is
                    // ignored while the animation runs; if animations are off, animateFavorite
                    // clears it and runs it at once, and that call then applies.
                    pendingFavoriteAction = new Runnable() {
                        @Override
                        public void run() {
                            setFavoriteOnDeferred();
                        }
                    };

                    animateFavorite();
                }
            }

            try {
                // A one-shot flag that forces the on icon for this bind only; it is cleared so
                // later binds read CollectionCache.
                boolean favoritePlaceholder = mediaItemJson.optBoolean("_favoritePlaceholder");
                if (favoritePlaceholder) {
                    mediaItemJson.put("_favoritePlaceholder", false);
                    setFavoriteIconState(favoritePlaceholder);
                } else {
                    setFavoriteIconState(CollectionCache.isCollection(mediaItemJson));
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * While non-null, setFavoriteIconState does nothing; it is cleared before it is run, so the
     * deferred setFavoriteIconState(true) is not blocked by itself.
     */
    Runnable pendingFavoriteAction = null;

    private void setFavoriteOnDeferred() {
        setFavoriteIconState(true);
    }

    /**
     * Resets the chip's circles, dots and text scale to 0 and plays all five animators together.
     * Any running burst on a chip of this view is cancelled first, and its cancel listener returns
     * that chip to full size with the effects cleared.
     */
    private void animateReactionView(ReactionViewHolder viewHolder) {
         if (!animationsEnabled) {
             return;
         }

        final DotsView dotsView = viewHolder.dotsView;
        final CircleView circleView = viewHolder.circleView;
        final View viewToAnimate = viewHolder.textView;

        if (favoriteAnimatorSet != null) {
            favoriteAnimatorSet.cancel();
        }

        viewToAnimate.animate().cancel();
        viewToAnimate.setScaleX(0);
        viewToAnimate.setScaleY(0);
        circleView.setInnerCircleRadiusProgress(0);
        circleView.setOuterCircleRadiusProgress(0);
        dotsView.setCurrentProgress(0);

        favoriteAnimatorSet = new AnimatorSet();

        // Timeline from start: outer circle 0 to 250 ms, inner circle 200 to 400 ms, text scale
        // 250 to 600 ms, dots 50 to 950 ms, so one burst lasts about 950 ms.
        ObjectAnimator outerCircleAnimator = ObjectAnimator.ofFloat(circleView, CircleView.OUTER_CIRCLE_RADIUS_PROGRESS, 0.1f, 1f);
        outerCircleAnimator.setDuration(250);
        outerCircleAnimator.setInterpolator(decelerateInterpolator);

        ObjectAnimator innerCircleAnimator = ObjectAnimator.ofFloat(circleView, CircleView.INNER_CIRCLE_RADIUS_PROGRESS, 0.1f, 1f);
        innerCircleAnimator.setDuration(200);
        innerCircleAnimator.setStartDelay(200);
        innerCircleAnimator.setInterpolator(decelerateInterpolator);

        ObjectAnimator starScaleYAnimator = ObjectAnimator.ofFloat(viewToAnimate, ImageView.SCALE_Y, 0.2f, 1f);
        starScaleYAnimator.setDuration(350);
        starScaleYAnimator.setStartDelay(250);
        starScaleYAnimator.setInterpolator(overshootInterpolator);

        ObjectAnimator starScaleXAnimator = ObjectAnimator.ofFloat(viewToAnimate, ImageView.SCALE_X, 0.2f, 1f);
        starScaleXAnimator.setDuration(350);
        starScaleXAnimator.setStartDelay(250);
        starScaleXAnimator.setInterpolator(overshootInterpolator);

        ObjectAnimator dotsAnimator = ObjectAnimator.ofFloat(dotsView, DotsView.DOTS_PROGRESS, 0, 1);
        dotsAnimator.setDuration(900);
        dotsAnimator.setStartDelay(50);
        dotsAnimator.setInterpolator(accelerateDecelerateInterpolator);

        favoriteAnimatorSet.playTogether(
                outerCircleAnimator,
                innerCircleAnimator,
                starScaleYAnimator,
                starScaleXAnimator,
                dotsAnimator
        );

        // Only a cancel needs resetting; on a normal end the animators have already left the
        // circles, dots and scale at their final values.
        favoriteAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                circleView.setInnerCircleRadiusProgress(0);
                circleView.setOuterCircleRadiusProgress(0);
                dotsView.setCurrentProgress(0);
                viewToAnimate.setScaleX(1);
                viewToAnimate.setScaleY(1);
            }
        });

        favoriteAnimatorSet.start();
    }

    public void setBtnAddNewReactionVisibility(int visibility) {
        this.addNewReactionButton.setVisibility(visibility);
    }

    /**
     * Shows or hides the whole buttons row; the WhatsApp icon shows only while the row is shown
     * and WhatsApp was found at construction.
     */
    public void setShowFavoriteButton(boolean show) {
        this.showFavoriteButton = show;
        this.buttonsContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        if (whatsappIconEnabled && show) {
            whatsappIcon.setVisibility(View.VISIBLE);
        } else {
            whatsappIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Ignored while pendingFavoriteAction is set, so a running favorite animation is not
     * overwritten. The on icon has its tint cleared, and the off icon is tinted with
     * foregroundColor when one is set.
     */
    public void setFavoriteIconState(boolean on) {
        if (favoriteImageView != null && pendingFavoriteAction == null) {
            if (on) {
                favoriteImageView.setImageDrawable(getFavoriteIconOnDrawable());
                ImageViewCompat.setImageTintList((ImageView) favoriteImageView, (ColorStateList)null);
            } else {
                favoriteImageView.setImageDrawable(getFavoriteIconOffDrawable());
                if (foregroundColor != 0) {
                    ColorStateList colorStateList = ColorStateList.valueOf(this.foregroundColor);
                    ImageViewCompat.setImageTintList(favoriteImageView, colorStateList);
                }
            }
        }
    }

    public AppCompatImageView getBtnFavoriteIconImageView() {
        return this.favoriteImageView;
    }

    /**
     * Handed to ViewAnimations.likeAnimation to put the untinted on icon in place; errors are
     * logged rather than thrown.
     */
    Runnable favoriteIconRefresher = new Runnable() {
        @Override
        public void run() {
            try {
                favoriteImageView.setImageDrawable(getFavoriteIconOnDrawable());
                ImageViewCompat.setImageTintList((ImageView) favoriteImageView, (ColorStateList)null);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    };

    /**
     * Passed back into likeAnimation on every call and replaced by the set it returns.
     */
    AnimatorSet favoriteAnimator;
    /**
     * The current reaction burst, kept so that a new tap can cancel it.
     */
    private AnimatorSet favoriteAnimatorSet;

    /**
     * Starts after a 400 ms delay; whether the animator ends or is cancelled, the listener clears
     * pendingFavoriteAction and then runs it, so the deferred icon update follows the animation.
     */
    public void animateFavorite() {
        if (!animationsEnabled) {
            // No animator runs, so the deferred action runs at once.
            if (pendingFavoriteAction != null) {
                Runnable localRunnable = pendingFavoriteAction;
                pendingFavoriteAction = null;
                localRunnable.run();
            }
            return;
        }
        favoriteAnimator = ViewAnimations.likeAnimation(favoriteAnimator, favoriteCircleView, favoriteDotsView, favoriteImageView, favoriteIconRefresher, 2f);
        favoriteAnimator.setStartDelay(400);
        favoriteAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                run();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                run();
            }

            private void run() {
                if (pendingFavoriteAction != null) {
                    Runnable localRunnable = pendingFavoriteAction;
                    pendingFavoriteAction = null;
                    localRunnable.run();
                }
            }
        });
        favoriteAnimator.start();
    }

    /**
     * Static placeholder maps built once in initView and shared by every instance; binding only
     * reads from them.
     */
    private static JSONObject placeholderReactionsJson;
    private static JSONObject placeholderCountsJson;
}
