/*
 * Fills one list row from a JSONObject that is a craft item, a reaction record wrapping a craft
 * item in "subject", or a new-card placeholder. The factory methods inflate the configured row
 * layout, and the constructor looks up views and loads shared static sizes and flags once per
 * process. Each bind bumps bindGeneration, keeps the raw item, resolves the item to show, and
 * hands it to bindContent for cover, title, subtitle, draft languages and materials. It then fills
 * author or source domain, reactions and the favorite or edit control. Deferred material rows
 * compare their captured generation with the current one, so a row that has been rebound drops
 * stale content.
 */
package com.garralix.android.views.holders;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.common.AsyncLayoutInflater;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.flavor.Flavor;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.ContextUtils;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ReactionManager;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.TextViewUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.ListItemHolder;
import com.garralix.android.views.ReusableListLinearLayout;
import com.garralix.android.views.actions.CollectionPicker;
import com.garralix.android.views.callbacks.FinishCallback;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ReactionsContainerView;
import com.garralix.android.views.lists.BaseRecyclerAdapter.OnItemClickListener;
import com.garralix.android.views.lists.BaseRecyclerAdapter.OnItemLongClickListener;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The layout differs by flavor: when notCookingFlavor is true the constructor looks up dateView
 * and reactionsContainer, otherwise materialsList, and the other set stays null, so code touching
 * one of them must only run in its own flavor.
 */
public class CollectionHolderFactory extends BaseItemViewHolder {
    private static int defaultColumnCount = 4;

    /**
     * These statics are shared by every holder and filled the first time they are found null, so
     * later holders reuse the values without reading resources again.
     */
    static Integer directionImageCornerRadius;
    static Integer maxIngredientCount;
    static Integer ingredientHighlightColor;

    /**
     * Null until the first holder is built, then true whenever the configuration name differs from
     * Flavor.cookingType.
     */
    private static Boolean notCookingFlavor;
    /**
     * Built once from application resources in the getters below and then reused by every row.
     */
    private static Drawable favoriteOffDrawableCache;
    private static Drawable favoriteOnDrawableCache;

    private final View favoriteContainer;
    private final AppCompatImageView favoriteImage;

    private final ViewStub getStartedStub;
    Button getStartedButton;

    private CustomImageView coverImage;
    private final View bodyContainer;

    private TextView dateView;
    private androidx.appcompat.widget.AppCompatTextView byView;
    private androidx.appcompat.widget.AppCompatTextView userView;

    protected ReactionsContainerView reactionsContainer;
    protected ReusableListLinearLayout materialsList;

    private ViewStub reactionStub;
    private View reactionView;
    private TextView reactionTextView;

    private androidx.appcompat.widget.AppCompatTextView titleView;
    private androidx.appcompat.widget.AppCompatTextView subtitleView;
    private View bottomDivider;
    private TextView bodyTextView;

    private View touchFeedbackView;
    private View editIconContainer;
    private TextView statusView;
    private final TextView languagesView;

    /**
     * Copied from the factory argument; in the non-cooking flavor only compact rows show the draft
     * status and languages.
     */
    private boolean isCompact;

    /**
     * Cover size derived from the grid item width at a 4:3 ratio; it also sets the minimum body
     * height and the image container size.
     */
    private ViewUtils.Size imageSize;

    /**
     * Optional UI locale from setLocaleInfo; bindContent falls back to the item's own language tag
     * when this is null.
     */
    protected LocaleInfo localeInfo;
    /**
     * Incremented at the start of every bind; material row binders capture it and hide their view
     * if it changed, meaning the holder was rebound before the binder ran.
     */
    private int bindGeneration;
    /**
     * The raw object last passed to bind, before resolveCraftItem; the edit click and the
     * favorite-collection check read this one rather than the resolved item.
     */
    public JSONObject craftItem;
    AsyncLayoutInflater rowContext;

    /**
     * Created on the first bindContent call from the row's context.
     */
    protected LayoutInflater layoutInflater = null;

    private TextView viewCountView;
    private View topSpace;
    /**
     * -1 means not yet loaded; the constructor reads each dimension once and keeps it for all
     * rows.
     */
    private static int flagSize = -1;
    private static int mediumSpacing = -1;

    // Favorite Animation
    ViewStub favoriteSnackBarStub;
    /**
     * These come from the ViewUtils grid item helpers, not the full display; the width drives
     * imageSize.
     */
    int screenWidth, screenHeight;
    /**
     * Filled on the first open-collections click, and only when the row's context resolves to a
     * BaseActivity.
     */
    BaseActivity activity;
    boolean isRtl;
    AnimatorSet animator;
    /**
     * Passed unchanged to openCollections and CollectionCache.toggleFavorite.
     */
    String source;
    /**
     * Reference kept so a later non-placeholder bind can hide the get-started view again.
     */
    View getStartedView;
    /**
     * When true, bind shows the edit icon instead of the favorite control even for items the user
     * neither wrote nor favorited.
     */
    private boolean editEnabled;

    /**
     * Both picker callbacks just refresh the heart; onSelected passes the collection itself, so
     * the icon then follows that object's rootId.
     */
    private CollectionPicker.CollectionPickerListener actionListener = new CollectionPicker.CollectionPickerListener() {
        @Override
        public void onItemChanged(JSONObject favoriteItem, JSONObject collection, int position) {
            updateFavoriteIcon(favoriteItem);
        }

        @Override
        public void onSelected(JSONObject collection) {
            updateFavoriteIcon(collection);
        }
    };

    public void setEditEnabled(boolean enabled) {
        editEnabled = enabled;
    }

    /**
     * Shortcut for a non-compact row.
     */
    public static CollectionHolderFactory create(ViewGroup parent, AsyncLayoutInflater rowContext, String source) {
        return create(parent, false, rowContext, source);
    }

    /**
     * Uses an inflater from the parent's context, so the row follows the parent's theme.
     */
    public static CollectionHolderFactory create(ViewGroup parent, boolean compact, AsyncLayoutInflater rowContext, String source) {
        return createWithInflater(LayoutInflater.from(parent.getContext()), parent, compact, rowContext, source);
    }

    public static CollectionHolderFactory createWithInflater(LayoutInflater inflater, ViewGroup parent, boolean compact, AsyncLayoutInflater rowContext, String source) {
        return new CollectionHolderFactory(inflateLayout(inflater, parent), compact, rowContext,source);
    }

    /**
     * The layout id comes from the application configuration; attachToRoot is false so the parent
     * only supplies layout params, as a recycled list requires.
     */
    public static View inflateLayout(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(CraftApplication.requireInstance().getConfiguration().listItemLayout(R.layout.class), parent, false);
    }

    public CollectionHolderFactory(View rootView, boolean compact, AsyncLayoutInflater rowContext, String source) {
        super(rootView);
        this.source = source;
        isRtl = ContextUtils.isCraftLocaleSupported(rootView.getContext());
        favoriteSnackBarStub = rootView.findViewById(R.id.favorite_snack_bar_stub);
        screenWidth = ViewUtils.getGridItemWidth(rootView.getContext());
        screenHeight = ViewUtils.getGridItemHeight(rootView.getContext());
        // The ratio is the float 1.333..., since 3f makes the division floating point rather than
        // integer division, which would yield 1.
        imageSize = ViewUtils.getAlignedSizeUp(screenWidth, (4 / 3f));

        bodyContainer = rootView.findViewById(R.id.view_body_container);

        // Screen density picks how many material lines a row shows: density 2.0 gives 4 lines,
        // while 1.5 or lower gives 3.
        if (maxIngredientCount == null) {
            if (rootView.getResources().getDisplayMetrics().density > 1.5f)
                maxIngredientCount = 4;
            else
                maxIngredientCount = 3;
        }

        this.rowContext = rowContext;

        if (notCookingFlavor == null)
            notCookingFlavor = !Flavor.cookingType.equals(CraftApplication.requireInstance().getConfiguration().getName());

        if (directionImageCornerRadius == null)
            directionImageCornerRadius = ResourceUtils.getDimensionPixelSize(R.dimen.direction_image_corner_radius);

        coverImage = (CustomImageView) rootView.findViewById(R.id.image_view);
        // Touch feedback comes from touchFeedbackView instead, and videos never start by
        // themselves inside a list row.
        coverImage.removeTouchFeedback();
        coverImage.setVideoAutoPlayable(false);
        coverImage.getLayoutParams().width = imageSize.width;
        coverImage.getLayoutParams().height = imageSize.height;

        if (bodyContainer != null) {
            bodyContainer.setMinimumHeight(imageSize.height);
        }

        // Outline clipping needs Lollipop, so the container's clipping and size are set only
        // there; the argument is always true inside this block.
        if (AndroidVersions.lollipopOrLater) {
            View imageContainer = rootView.findViewById(R.id.image_view_container);
            if (imageContainer != null) {
                imageContainer.setClipToOutline(AndroidVersions.lollipopOrLater);
                imageContainer.getLayoutParams().width = imageSize.width;
                imageContainer.getLayoutParams().height = imageSize.height;
            }
        }

        titleView = (androidx.appcompat.widget.AppCompatTextView) rootView.findViewById(R.id.title_text_view);
        subtitleView = (androidx.appcompat.widget.AppCompatTextView) rootView.findViewById(R.id.subtitle_text_view);

        // Only one flavor's views are looked up; reactionsContainer is shown up front because
        // isReactionsEnabled is true here.
        if (notCookingFlavor) {
            dateView = (TextView) rootView.findViewById(R.id.date_text_view);

            reactionsContainer = (ReactionsContainerView) rootView.findViewById(R.id.reactions_container);
            reactionsContainer.setShowLikePlaceholder(false);
            reactionsContainer.setMaxReactions(3);
            reactionsContainer.setBtnAddNewReactionVisibility(View.GONE);
            if(isReactionsEnabled()){
                reactionsContainer.setVisibility(View.VISIBLE);
            }

        } else {
            materialsList = (ReusableListLinearLayout) rootView.findViewById(R.id.materials_linear_layout);
        }

        bodyTextView = (TextView) rootView.findViewById(R.id.search_result_body);
        touchFeedbackView = rootView.findViewById(R.id.touch_feedback_view);

        isCompact = compact;

        userView = (androidx.appcompat.widget.AppCompatTextView) rootView.findViewById(R.id.user_text_view);
        byView = (androidx.appcompat.widget.AppCompatTextView) rootView.findViewById(R.id.by_text_view);

        statusView = (TextView) rootView.findViewById(R.id.status_text_view);
        languagesView = (TextView) rootView.findViewById(R.id.status_text_view_languages);
        reactionStub = (ViewStub) rootView.findViewById(R.id.view_reaction_stub);
        topSpace = rootView.findViewById(R.id.top_space);
        // The top spacer is hidden for every row of this holder.
        topSpace.setVisibility(View.GONE);

        editIconContainer = rootView.findViewById(R.id.edit_icon_container);
        // The edit icon is optional in the layout; its click opens the bound item for editing.
        if(editIconContainer != null) {
            editIconContainer.setOnClickListener(v -> onEditIconClicked(rootView, v));
        }

        bottomDivider = rootView.findViewById(R.id.bottom_divider_view);

        getStartedButton = (Button) rootView.findViewById(R.id.btn_get_started);
        getStartedStub = (ViewStub) rootView.findViewById(R.id.image_view_get_started_stub);

        favoriteContainer = rootView.findViewById(R.id.favorite_icon_container);
        favoriteImage = (AppCompatImageView) rootView.findViewById(R.id.favorite_image_view);
        // Both dimensions are shared statics, so only the first holder reads them.
        if (flagSize == -1)
            flagSize = ResourceUtils.getDimensionPixelSize(R.dimen.craft_item_row_flag_size);
        if (mediumSpacing == -1)
            mediumSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_medium);
    }

    /**
     * Marks the raw bound item with "shouldRefresh" before opening it; if the put throws, the
     * error is logged and the item is still opened. Nothing happens when the context has no
     * Activity.
     */
    private void onEditIconClicked(View rootView, View v) {
        Activity activity = ContextUtils.getActivity(rootView.getContext());
        if (activity != null) {
            try {
                craftItem.put("shouldRefresh", true);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            IntentLauncher.openCraftItem(activity, craftItem);
        }
    }

    public View getTouchFeedbackView() {
        return touchFeedbackView;
    }

    @Override
    public void bind(JSONObject object, int id, OnItemClickListener listener) {
        bind(object, id, listener, null);
    }

    /**
     * Steps run in order: bindContent must run before the author and reaction code so the resolved
     * item's locale and views are set first, and favorite handling comes last because it reads the
     * resolved item.
     */
    public void bind(JSONObject jsonObject, int position, OnItemClickListener listener, OnItemLongClickListener longListener) {
        bindGeneration++;
        craftItem = jsonObject;

        // A missing "created" gives 0, which bindAuthor turns into a relative time.
        long createdAt = jsonObject.optLong("created", 0L);
        String itemType = jsonObject.optString("type");
        boolean isPlaceholder = "new_card_placeholder".equals(itemType);
        JSONObject user;

        // For a craft item the author is read from the raw object before it is resolved; a
        // placeholder uses the signed-in user; any other type is treated as a reaction record
        // whose "subject" is the item and whose "reaction" is shown on the card.
        if ("craft_item".equals(itemType)) {
            user = jsonObject.optJSONObject("author");
            jsonObject = resolveCraftItem(jsonObject);
        } else if(isPlaceholder) {
            user =  SessionManager.getInstance().getUser();
        } else {
            String reaction = jsonObject.optString("reaction");
            jsonObject = resolveCraftItem(jsonObject.optJSONObject("subject"));
            updateReaction(jsonObject, reaction);
            itemView.setBackgroundColor(Color.WHITE);
            user = jsonObject.optJSONObject("author");
        }

        // Returns early with a logged error when the resolved item is null, leaving the rest of
        // bind to continue.
        bindContent(jsonObject, position, listener, longListener);

        // External items show "from" plus the link's domain instead of the author; if the link or
        // url is missing, the author views are left as the previous bind set them.
        boolean isExternal = jsonObject.optBoolean("external", false);
        if (isExternal){
            JSONObject externalLinks  = jsonObject.optJSONObject("externalLink");
            if(externalLinks != null) {
                String url =  externalLinks.optString("url");
                boolean isEmpty = TextUtils.isEmpty(url);
                if (!isEmpty){
                    String domain = "";
                    try {
                        // A domain cached by an earlier bind is reused, so the URL is parsed only
                        // once per item object.
                        domain = externalLinks.optString("_externalLinkDomain", "");
                        byView.setVisibility(View.VISIBLE);
                        TextViewUtils.setText(byView, LocalizedStrings.getLocalizedString(localeInfo, R.string.from));
                        if (TextUtils.isEmpty(domain)){
                            int start = url.indexOf("//");
                            start = start + 2;
                            int end = url.indexOf('/', start);
                            // A URL without a path ends at the host
                            if (end == -1) {
                                end = url.length();
                            }
                            domain = url.substring(start, end);
                            if (!TextUtils.isEmpty(domain) && domain.contains("www.")) {
                                domain = domain.replace("www.", "");
                            }
                            // Writes the parsed domain back into the link object, so the next bind
                            // skips parsing; a JSON error here is logged and the domain shown so
                            // far is kept.
                            externalLinks.put("_externalLinkDomain", domain);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    // isEmpty is always false inside this block, so the domain view is always made
                    // visible here.
                    userView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                    TextViewUtils.setText(userView, domain);
                }
            }
        }else if (notCookingFlavor && jsonObject.optBoolean("external", isExternal)) {
            byView.setVisibility(View.GONE);
            userView.setVisibility(View.GONE);
        }else {
            bindAuthor(user, createdAt, localeInfo);
        }

        // Looks at the raw item's rootId, so a reaction record counts as favorited only through
        // its own rootId.
        boolean isFromFavoriteCollection = CollectionCache.isCollectionId(craftItem.optLong("rootId", 0));

        // Placeholders hide any reaction badge; the non-cooking flavor shows counts in
        // reactionsContainer, while the cooking flavor shows the first reaction as a single badge.
        if(isReactionsEnabled()) {
            if (isPlaceholder) {
                if (reactionView != null)
                    reactionView.setVisibility(View.GONE);
            } else if (notCookingFlavor) {
                updateReactionsCount(jsonObject);
            } else {
                updateReaction(jsonObject, ReactionManager.getFirstReaction(jsonObject));
            }

            // A favorited row whose reaction container is GONE becomes INVISIBLE so it keeps its
            // space; any other row with a container not already visible is set to GONE.
            if (!isPlaceholder && isFromFavoriteCollection) {
                if (reactionsContainer != null && reactionsContainer.getVisibility() != View.VISIBLE
                        && reactionsContainer.getVisibility() != View.INVISIBLE) {
                    reactionsContainer.setVisibility(View.INVISIBLE);
                }
            } else if (reactionsContainer != null && reactionsContainer.getVisibility() != View.VISIBLE) {
                reactionsContainer.setVisibility(View.GONE);
            }
        }

        // Everything below depends on the favorite control being present in the inflated layout.
        if (favoriteContainer != null) {
            JSONObject clickItem = jsonObject;
            // Handed to toggleFavorite below; opens the collections screen for this item and
            // reports picks back through actionListener, using the heart view on HomeActivity.
            View.OnClickListener openItemListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The activity is resolved once and cached in the field; contexts that are not
                    // a BaseActivity leave it null and the click does nothing.
                    if (activity == null) {
                        Activity contextActivity = ContextUtils.getActivity(itemView.getContext());
                        if (contextActivity != null) {
                            if (BaseActivity.class.isInstance(contextActivity))
                                activity = (BaseActivity) contextActivity;
                        }
                    }

                    if (activity != null) {
                        if (HomeActivity.class.isInstance(activity))
                            ((HomeActivity) activity).openCollections(clickItem, source, favoriteImage, actionListener);
                        else
                            activity.openCollections(clickItem, source, actionListener);
                    }
                }
            };
            // Login is required first: runWhenLoggedIn runs the toggle only for a signed-in user,
            // and errors at either level are logged instead of crashing the list.
            favoriteContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        BaseActivity activity = ContextUtils.getBaseActivity(itemView.getContext());
                        if (activity != null) {
                            activity.runWhenLoggedIn(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The finish callback casts the result to Boolean and then
                                        // redraws the heart from clickItem, the resolved item
                                        // captured at bind time.
                                        CollectionCache.toggleFavorite(source, clickItem, v, favoriteSnackBarStub, animator, openItemListener, new FinishCallback() {
                                            @Override
                                            public void onFinish(Object result) {
                                                onToggled((Boolean) result);
                                            }

                                            public void onToggled(Boolean isFavorite) {
                                                updateFavoriteIcon(clickItem);
                                            }
                                        });
                                    } catch (Exception e) {
                                        ErrorLogger.log(e);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            });

            // Authors, already-favorited items and rows with edit enabled get the edit icon
            // instead of the heart; without an edit icon in the layout the heart's visibility is
            // left as is.
            if(editIconContainer!= null) {
                if (CraftItemUtils2.isAuthor(jsonObject) || CollectionCache.isFavoriteObject(jsonObject) || editEnabled) {
                    favoriteContainer.setVisibility(View.GONE);
                    editIconContainer.setVisibility(View.VISIBLE);
                } else {
                    favoriteContainer.setVisibility(View.VISIBLE);
                    editIconContainer.setVisibility(View.GONE);
                }
            }

            // Sets the heart from the item's state at bind time; the click callbacks refresh it
            // later.
            updateFavoriteIcon(jsonObject);
        }
    }

    /**
     * The heart is on only when the item's rootId is a known collection id in CollectionCache; a
     * missing rootId reads as 0. A null item leaves the icon unchanged.
     */
    public void updateFavoriteIcon(JSONObject favoriteItem) {
        if (favoriteItem != null) {
            JSONObject rootFavoriteItem = favoriteItem;
            if (CollectionCache.isCollectionId(rootFavoriteItem.optLong("rootId", 0))) {
                favoriteImage.setImageDrawable(getFavoriteOnDrawable());
            } else {
                favoriteImage.setImageDrawable(getFavoriteOffDrawable());
            }
        }
    }

    /**
     * Both drawables use application resources, not the activity's, so the shared static does not
     * hold an activity context; they are built on first use and reused.
     */
    public Drawable getFavoriteOffDrawable() {
        if (favoriteOffDrawableCache == null) {
            favoriteOffDrawableCache = VectorDrawableCompat.create(itemView.getContext().getApplicationContext().getResources(), R.drawable.ic_favorite_off, null);
        }
        return favoriteOffDrawableCache;
    }

    public Drawable getFavoriteOnDrawable() {
        if (favoriteOnDrawableCache == null) {
            favoriteOnDrawableCache = VectorDrawableCompat.create(itemView.getContext().getApplicationContext().getResources(), R.drawable.ic_favorite_on, null);

        }
        return favoriteOnDrawableCache;
    }

    /**
     * An empty reaction hides the badge; the stub is inflated only on the first non-empty
     * reaction, and later calls reuse the same views.
     */
    private void updateReaction(JSONObject item, String reaction) {

        boolean isEmpty = TextUtils.isEmpty(reaction);
        if (isEmpty) {
            if (reactionView != null)
                reactionView.setVisibility(View.GONE);
        } else {
            if (reactionView == null) {
                reactionStub.setVisibility(View.VISIBLE);
                reactionView = itemView.findViewById(R.id.view_reaction);
                reactionTextView = (TextView) reactionView.findViewById(R.id.reaction_text_view);
            }
            // The accent background marks a reaction the item already holds according to
            // ReactionManager; any other reaction gets the plain white background.
            if (ReactionManager.hasReaction(item, reaction)) {
                reactionView.setBackgroundResource(R.drawable.reaction_background_accent_bg_white);
            } else {
                reactionView.setBackgroundResource(R.drawable.reaction_background_bg_white);
            }
            TextViewUtils.setText(reactionTextView, reaction);
        }
    }

    /**
     * Only the non-cooking flavor calls this, where reactionsContainer exists; the container is
     * hidden when the count object is missing or empty but is still bound with the same options
     * either way.
     */
    private void updateReactionsCount(JSONObject jsonObject) {
        JSONObject reactionsCount = jsonObject.optJSONObject("reactionsCount");
        if (reactionsCount != null && reactionsCount.length() > 0) {
            reactionsContainer.setVisibility(View.VISIBLE);
            reactionsContainer.bindReactionsWithOptions(jsonObject, SessionManager.getInstance().getUserId(), false, null, true, false);
        } else {
            reactionsContainer.setVisibility(View.GONE);
            reactionsContainer.bindReactionsWithOptions(jsonObject, SessionManager.getInstance().getUserId(), false, null, true, false);
        }
    }

    /**
     * A null user hides "by", the name and, in the non-cooking flavor, the date; otherwise the
     * name is shown with its first letter capitalized.
     */
    public void bindAuthor(JSONObject user, long createdAt, LocaleInfo localeInfo) {
        if (user != null) {
            String userName = AppTextUtils.capitalizeFirst(user.optString("name"));

            byView.setVisibility(View.VISIBLE);
            TextViewUtils.setText(byView, LocalizedStrings.getLocalizedString(localeInfo, R.string.by_str));
            userView.setVisibility(View.VISIBLE);
            TextViewUtils.setText(userView, userName);

            // Only the non-cooking flavor has a date view, so the relative time is set just there.
            if (notCookingFlavor) {
                String relativeTime = AppTextUtils.getRelativeTime(createdAt);
                TextViewUtils.setText(dateView, relativeTime);
                dateView.setVisibility(View.VISIBLE);
            }

        } else {
            userView.setVisibility(View.GONE);
            byView.setVisibility(View.GONE);
            if (notCookingFlavor)
                dateView.setVisibility(View.GONE);
        }
    }

    /**
     * Names a language in its own language, so "de" gives "Deutsch"; an empty tag or any failure
     * returns an empty string, the latter after logging.
     */
    public String getLanguageName(String language) {
        if (!TextUtils.isEmpty(language)) {
            try {
                LocaleInfo localeInfo = LocaleInfo.forLanguageTag(language);
                Locale locale = localeInfo.getLocale();
                return AppTextUtils.capitalizeFirst(locale.getDisplayLanguage(locale));
            } catch (Exception e) {
                ErrorLogger.log(e);
                return "";
            }
        }
        return "";
    }

    /**
     * Plain materials list without search highlighting.
     */
    public void bindIngredients(JSONObject craftItemData) {
        bindIngredientsHighlight(craftItemData, (ArrayList<String>) null);
    }

    /**
     * Called from bind with the resolved item; fills the cover or get-started view, title, draft
     * status, subtitle, click handlers and heart position, and in the cooking flavor the materials
     * list.
     */
    public void bindContent(final JSONObject craftItemData, final int index, final OnItemClickListener listener, final OnItemLongClickListener longListener) {

        // A null item is logged and the row keeps whatever the previous bind showed.
        if (craftItemData == null) {
            ErrorLogger.log(new Exception("null craftItemJsonObject"));
            return;
        }
        boolean shouldDisplayGetStartedView = "new_card_placeholder".equals(craftItemData.optString("type"));

        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(itemView.getContext());
        }

        // The cooking flavor shows the view count only when it is above 0, and rebuilds the
        // materials list on every bind.
        if (!notCookingFlavor) {
            if (viewCountView != null) {
                int vc  = craftItemData.optInt("viewCount", 0);
                if (vc > 0) {
                    viewCountView.setVisibility(View.VISIBLE);
                    TextViewUtils.setText(viewCountView, LocalizedStrings.getLocalizedString(localeInfo, R.string.view_count, vc));
                } else {
                    viewCountView.setVisibility(View.GONE);
                }
            }

            bindIngredients(craftItemData);
        }

        // This local locale comes from the item's language tag and shadows the field for the rest
        // of the method, including the heart gravity check.
        LocaleInfo localeInfo = LocaleInfo.forLanguageTag(craftItemData.optString("languageTag"));
        setLocale(localeInfo);

        // A placeholder hides the cover and makes the get-started stub visible; other rows restore
        // the cover and hide that view, since recycled rows may have shown either.
        if (shouldDisplayGetStartedView) {
            if (coverImage.getVisibility() != View.GONE) {
                coverImage.setVisibility(View.GONE);
            }
            if (getStartedStub != null) {
                getStartedStub.setVisibility(View.VISIBLE);
                // The stub itself is kept as the get-started view and toggled on later binds.
                getStartedView = getStartedStub;
            }
            if (getStartedView != null && getStartedView.getVisibility() != View.VISIBLE) {
                getStartedView.setVisibility(View.VISIBLE);
            }
        } else {
            if (coverImage.getVisibility() != View.VISIBLE) {
                coverImage.setVisibility(View.VISIBLE);
            }
            if (getStartedView != null && getStartedView.getVisibility() != View.GONE) {
                getStartedView.setVisibility(View.GONE);
            }
            // Clearing first keeps a recycled row from showing the previous item's media while the
            // new one loads or when this item has no cover.
            coverImage.clearMedia();
            JSONObject coverMedia = craftItemData.optJSONObject("coverMedia");
            boolean isVideo = false;
            if (coverMedia != null) {
                // The load is sized to the computed cover size, and the play icon appears only
                // when cover media exists and the item has experience enabled.
                coverImage.loadJsonSized(coverMedia, imageSize.width, imageSize.height).clearLoadCallback();
                isVideo = CraftItemUtils2.isExperienceEnabled(craftItemData);
            }
            //Show the play button in case it's a video
            coverImage.getPlayIconView(imageSize.width, imageSize.height).setVisibility(isVideo ? View.VISIBLE : View.GONE);
        }

        // The UI locale prefers the one set through setLocaleInfo and falls back to the item's
        // own.
        LocaleInfo uiLocale;
        if (this.localeInfo != null)
            uiLocale = this.localeInfo;
        else
            uiLocale = localeInfo;

        // A highlighted title, when present, must be a SpannableStringBuilder and takes priority
        // over the plain "title"; an empty result shows the localized untitled text.
        SpannableStringBuilder highlightTitle = (SpannableStringBuilder) craftItemData.opt("highlightTitle");
        CharSequence title;
        if (highlightTitle != null)
            title = highlightTitle;
        else
            title = craftItemData.optString("title");

        boolean isEmpty = TextUtils.isEmpty(title);
        if (isEmpty) {
            title = LocalizedStrings.getLocalizedString(uiLocale, R.string.untitled);
        }

        TextViewUtils.setText(titleView, title);

        // This reduces to notCookingFlavor && !isCompact: such rows hide the draft status, and
        // every other row shows it when the item has draft languages.
        if (notCookingFlavor && (!notCookingFlavor || !isCompact)) {
            statusView.setVisibility(View.GONE);
            languagesView.setVisibility(View.GONE);
        } else {
            JSONObject localePostStatus = craftItemData.optJSONObject("languages");
            if (localePostStatus != null) {
                JSONArray draftJson = localePostStatus.optJSONArray("draft");
                if (draftJson != null) {
                    // Draft languages read as: one tag gives its name, two give "A and B", three
                    // or more give the first name, "and", then the rest as a count, so three tags
                    // give "A and 2+".
                    int draftCount = draftJson.length();
                    if (draftCount > 0) {
                        CharSequence draftLanguages;
                        if (draftCount == 1)
                            draftLanguages = getLanguageName(draftJson.optString(0));
                        else if (draftCount == 2)
                            draftLanguages = getLanguageName(draftJson.optString(0)) + " " + LocalizedStrings.getLocalizedString(this.localeInfo, R.string.and) + " " + getLanguageName(draftJson.optString(1));
                        else
                            draftLanguages = getLanguageName(draftJson.optString(0)) + " " + LocalizedStrings.getLocalizedString(this.localeInfo, R.string.and) + " " + (draftCount - 1) + "+";
                        languagesView.setVisibility(View.VISIBLE);

                        statusView.setVisibility(View.VISIBLE);
                        // The status line holds the draft text with an empty argument, and the
                        // language names go into their own view beside it.
                        TextViewUtils.setText(statusView, LocalizedStrings.getLocalizedString(this.localeInfo, R.string.draft_in, ""));
                        TextViewUtils.setText(languagesView, draftLanguages);
                    } else {
                        statusView.setVisibility(View.GONE);
                        languagesView.setVisibility(View.GONE);
                    }
                } else {
                    statusView.setVisibility(View.GONE);
                    languagesView.setVisibility(View.GONE);
                }
            } else {
                statusView.setVisibility(View.GONE);
                languagesView.setVisibility(View.GONE);
            }
        }

        if (subtitleView != null) {
            // The highlight key here is "highlightSubtitleTitle"; an empty subtitle hides the view
            // rather than leaving it blank.
            SpannableStringBuilder highlightSubtitle = (SpannableStringBuilder) craftItemData.opt("highlightSubtitleTitle");
            CharSequence subtitle;

            if (highlightSubtitle != null)
                subtitle = highlightSubtitle;
            else
                subtitle = craftItemData.optString("subtitle");

            isEmpty = TextUtils.isEmpty(subtitle);
            if (isEmpty) {
                subtitleView.setVisibility(View.GONE);
            } else {
                subtitleView.setVisibility(View.VISIBLE);
                TextViewUtils.setText(subtitleView, subtitle);
            }
        }

        // Each bind replaces the click listener so it reports this bind's item and position.
        touchFeedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loaded cover is stored before the listener runs, so it is already set when
                // the click is handled.
                cacheCoverDrawable();
                if (listener != null) {
                    listener.onItemClick(craftItemData, index, CollectionHolderFactory.this);
                }
            }
        });

        if(longListener != null){
            touchFeedbackView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(android.view.View v) {
                    if (longListener != null) {
                        longListener.onItemLongClick(craftItemData, index, CollectionHolderFactory.this);
                        return true;
                    }
                    return false;
                }
            });
        }

        // Only FrameLayout params have gravity, so other parent types keep their layout.
        if (favoriteContainer != null) {
            ViewGroup.LayoutParams layoutParams = favoriteContainer.getLayoutParams();
            if (layoutParams != null && layoutParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams favoriteContainerParam = (FrameLayout.LayoutParams) favoriteContainer.getLayoutParams();
                // Parsed as (!isRtl && localeInfo != null) ? localeInfo.isRtl() : isRtl: an RTL
                // app puts the heart bottom-left, and otherwise the item's locale decides, so an
                // RTL item in an LTR app also goes bottom-left.
                if (!isRtl && localeInfo != null ? localeInfo.isRtl() : isRtl) {
                    favoriteContainerParam.gravity = Gravity.BOTTOM | Gravity.LEFT;
                } else {
                    favoriteContainerParam.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                }
                favoriteContainer.setLayoutParams(favoriteContainerParam);
            }
        }

    }

    /**
     * Only a fully loaded, non-null cover drawable is handed to
     * CraftItemFragment.placeholderDrawable; otherwise the static keeps its earlier value.
     */
    public void cacheCoverDrawable() {
        if (coverImage.isLoaded()) {
            if (coverImage.getDrawable() != null) {
                CraftItemFragment.placeholderDrawable = coverImage.getDrawable();
            }
        }
    }

    /**
     * Overridable hook; in this class reactions are always enabled.
     */
    public boolean isReactionsEnabled() {
        return true;
    }

    /**
     * Only shows the divider; nothing here hides it again.
     */
    public void showBottomDivider() {
        bottomDivider.setVisibility(View.VISIBLE);
    }

    public CustomImageView getCoverImage() {
        return coverImage;
    }

    /**
     * Set this before bind so the draft and untitled texts use this locale.
     */
    public void setLocaleInfo(LocaleInfo localeInfo) {
        this.localeInfo = localeInfo;
    }

    /**
     * Fills materialsList, which exists only in the cooking flavor. Matching ingredients are added
     * first, then non-matching ones fill the remaining slots, then a "more materials" row when the
     * total exceeds maxIngredientCount; with no queries every ingredient is added in order.
     */
    public void bindIngredientsHighlight(final JSONObject craftItemData, final ArrayList<String> queries) {
        // The list stays hidden unless at least one ingredient is counted below.
        materialsList.setVisibility(View.GONE);
        if (ingredientHighlightColor == null)
            ingredientHighlightColor = ResourceUtils.getColor(R.color.craft_item_row_ingredients_color_highlight);

        ArrayList<CharSequence> nonHighlightedItems = new ArrayList<>();
        boolean isCjk = CraftItemUtils2.isCjkLocale(craftItemData.optString("languageTag"));

        // Captured once so every binder created by this call checks against the same bind.
        final int generation = bindGeneration;

        CharSequence ingredientBody;
        int count = 0;
        int totalIngredientCount = 0;
        boolean nonHighlighted = false;
        if (craftItemData != null) {
            // A ready-made highlighted body replaces the material rows entirely and returns before
            // the list is touched.
            ingredientBody = (CharSequence) craftItemData.opt("highlightBody");
            if (ingredientBody != null && ingredientBody.length() > 0 && bodyTextView != null) {
                bodyTextView.setVisibility(View.VISIBLE);
                bodyTextView.setText(ingredientBody);
                return;
            } else {
                bodyTextView.setVisibility(View.GONE);
            }

            // Null or empty queries mean every ingredient is added without highlighting.
            nonHighlighted = queries == null || queries.size() == 0;

            JSONObject verticalDetailJson = craftItemData.optJSONObject("verticalDetail");
            if (verticalDetailJson != null) {
                JSONObject ingredientGroupJson = verticalDetailJson.optJSONObject("ingredientGroups");
                if (ingredientGroupJson != null) {
                    JSONArray ingredientGroupList = ingredientGroupJson.optJSONArray("list");
                    if (ingredientGroupList != null) {
                        int groupCount = ingredientGroupList.length();
                        for (int i = 0; i < groupCount; i++) {
                            // The cap applies to rows added, not to groups scanned; with queries,
                            // non-matching ingredients do not raise count, so scanning can
                            // continue past them.
                            if (count >= maxIngredientCount)
                                break;

                            JSONObject ingredientGroup = ingredientGroupList.optJSONObject(i);
                            if (ingredientGroup != null) {
                                JSONArray ingredients = ingredientGroup.optJSONArray("ingredients");
                                if (ingredients != null) {
                                    int length = ingredients.length();
                                    if (length > 0) {
                                        // The total counts every ingredient of each group reached,
                                        // including ones skipped by the cap; groups after the cap
                                        // is hit are not counted.
                                        totalIngredientCount += length;
                                        for (int j = 0; j < length; j++) {
                                            if (count >= maxIngredientCount)
                                                break;
                                            JSONObject ingredient = ingredients.optJSONObject(j);
                                            if (ingredient != null) {
                                                String fullText = ingredient.optString("text");
                                                if (fullText != null && fullText.length() > 0) {
                                                    // Text is lowercased so matching against the queries
                                                    // ignores case and the rows show lowercase text.
                                                    fullText = fullText.toLowerCase();
                                                    if (nonHighlighted) {
                                                        // Without queries the lowercased materials are shown without highlighting.
                                                        final String lowerCaseIngredientBody = fullText;
                                                        materialsList.addItem(count, rowContext, R.layout.text_view_ingredient_description, new ReusableListLinearLayout.ItemBinder() {
                                                            @Override
                                                            public void onBind(ListItemHolder holder, View convertView, int position) {
                                                                // A view bound after the holder was rebound belongs
                                                                // to an old item, so it is hidden instead of showing
                                                                // stale text.
                                                                if (generation != bindGeneration) {
                                                                    convertView.setVisibility(View.GONE);
                                                                    return;
                                                                }
                                                                TextViewUtils.setText((TextView) holder.rootView, lowerCaseIngredientBody);
                                                            }
                                                        });
                                                        count++;
                                                    } else {
                                                        // Null means no query matched at a word start; such
                                                        // ingredients are kept to fill leftover slots after
                                                        // all matches.
                                                        final SpannableStringBuilder highlightedIngredientBody = highlightMatch(queries, fullText, isCjk);
                                                        if (highlightedIngredientBody == null)
                                                            nonHighlightedItems.add(fullText);
                                                        else {
                                                            materialsList.addItem(count, rowContext, R.layout.text_view_ingredient_description, new ReusableListLinearLayout.ItemBinder() {
                                                                @Override
                                                                public void onBind(ListItemHolder holder, View convertView, int position) {
                                                                    if (generation != bindGeneration) {
                                                                        convertView.setVisibility(View.GONE);
                                                                        return;
                                                                    }
                                                                    TextViewUtils.setText((TextView) holder.rootView, highlightedIngredientBody);
                                                                    // The pooled builder from highlightMatch is returned
                                                                    // to ViewUtils right after it is set on the row.
                                                                    ViewUtils.recycleSpannableBuilder(highlightedIngredientBody);
                                                                }
                                                            });
                                                            count++;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Worked case with a cap of 4 and no queries: groups of 3 and 5 add rows 0 to 3, the total
        // becomes 8, so a "4 more" row goes at index 4 and rows from 5 on are hidden.
        if (totalIngredientCount > 0) {
            int size = nonHighlightedItems.size();
            // Non-matching ingredients fill only the slots left below the cap, in the order they
            // were found.
            for (int i = 0; i < size && count < maxIngredientCount; i++) {
                final CharSequence nonHighlightedBody = nonHighlightedItems.get(i);

                materialsList.addItem(count, rowContext, R.layout.text_view_ingredient_description, new ReusableListLinearLayout.ItemBinder() {
                    @Override
                    public void onBind(ListItemHolder holder, View convertView, int position) {
                        if (generation != bindGeneration) {
                            convertView.setVisibility(View.GONE);
                            return;
                        }
                        TextViewUtils.setText((TextView) holder.rootView, nonHighlightedBody);
                    }
                });
                count++;
            }
            // The extra row reports how many ingredients counted in the total were not shown as
            // their own rows.
            if (totalIngredientCount > maxIngredientCount) {
                final int more = totalIngredientCount - maxIngredientCount;
                materialsList.addItem(count, rowContext, R.layout.text_view_ingredient_description, new ReusableListLinearLayout.ItemBinder() {
                    @Override
                    public void onBind(ListItemHolder holder, View convertView, int position) {
                        if (generation != bindGeneration) {
                            convertView.setVisibility(View.GONE);
                            return;
                        }
                        TextViewUtils.setText((TextView) holder.rootView, LocalizedStrings.getLocalizedString(localeInfo, R.string.more_materials, more));
                    }
                });
                count++;
            }
            materialsList.setVisibility(View.VISIBLE);
            // Rows at positions from count onward are hidden, so shorter lists on recycled rows
            // drop leftovers from the previous item.
            materialsList.hideFrom(count);
        }
    }

    /**
     * Tries each query in order and highlights the first one found at a word start: queries
     * ["egg"] on "2 eggs beaten" match at 2, after a space, and the span runs to the next space at
     * 6, covering "eggs". The span color is the static loaded by bindIngredientsHighlight, which
     * calls this only after loading it.
     */
    public static SpannableStringBuilder highlightMatch(ArrayList<String> queries, String fullText, boolean isCjk) {
        SpannableStringBuilder builder = null;
        // Highlights the first query found at a word start, up to the end of that word
        try {
            if (queries != null) {
                int count = queries.size();
                for (int i = 0; i < count; i++) {
                    String query = queries.get(i);
                    // Only the first occurrence of each query is checked; if that one is inside a
                    // word, later occurrences of the same query are not tried.
                    int matchIndex = fullText.indexOf(query);
                    if (matchIndex > -1) {
                        boolean matched = true;
                        // CJK text has no spaces between words, so any position counts as a match
                        // there; otherwise the character before must be a space, so "egg" in
                        // "veggie" is rejected.
                        if (!isCjk && matchIndex > 0 && fullText.charAt(matchIndex - 1) != ' ')
                            matched = false; // not a start of word delimited match

                        if (matched) {
                            builder = ViewUtils.obtainSpannableBuilder();
                            builder.append(fullText);
                            // The highlight stretches from the match to the end of the word, not
                            // just the query's length.
                            int endIndex = fullText.indexOf(" ", matchIndex + query.length());
                            if (endIndex == -1)
                                endIndex = fullText.length();
                            builder.setSpan(new ForegroundColorSpan(ingredientHighlightColor), matchIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            return builder;
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // Null when no query matched or an exception was logged.
        return builder;
    }
}
