/*
 * Renders one forum comment as a list row: author avatar and name, relative date, message text,
 * media thumbnails, link-preview attachments, reactions, and a container of replies with an
 * optional reply prompt. bindViews looks up the inflated views and prepares localized labels.
 * bindCommentFull then fills them from a comment JSON object, which the view keeps so that later
 * clicks, reactions and translation requests act on that same object. Translation is driven by
 * shared fields that the two toggle listeners change and updateTranslationButtons reads to choose
 * labels and visibility. Row actions are handed to listeners set by the owner.
 */
package com.garralix.android.views.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.AsyncLayoutInflater;
import com.garralix.android.common.FontProvider;
import com.garralix.android.common.JsonResponseUtils;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiCallback;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.AvatarItem;
import com.garralix.android.views.SubcommentView;
import com.garralix.android.views.UserAvatarImageView;
import com.garralix.android.views.popup.AttachmentSearchPopup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentView extends FrameLayout {
    private View rootView;
    private IconTextView invisibleIcon;
    private View bottomDividerView;
    private View bottomDividerMediumView;
    private RelativeLayout contentContainer;
    private TextView originalToggleView;
    private TextView translateToggleView;
    private View contentContainerView;
    private UserAvatarImageView avatarView;
    private TextView dateView;
    private TextView usernameView;
    private TextView messageView;
    private HorizontalImageListView imagesList;
    private IconTextView errorButton;
    private View contentBackground;
    ViewGroup voteContainer;
    AppCompatImageView upVoteIcon;
    AppCompatImageView downVoteIcon;
    TextView voteCountView;

    private LocaleInfo defaultLocale;
    private String defaultLanguage;
    private String seeOriginalText;
    private String closeOriginalText;
    private String seeTranslationText;
    private String closeTranslationText;
    private String replyText;
    private String loadingText;
    private HorizontalScrollView reactionsScrollView;
    private ReactionsContainerView reactionsContainer;
    private LinearLayout replyContainer;
    private LinearLayout attachmentsContainer;
    private View replyView;
    private TextView replyLabel;
    private View replyInputView;
    private TextView replyInputText;

    /**
     * Cross-fades between the normal and highlighted bubble backgrounds; built once in bindViews
     * and installed on contentBackground by playHighlightAnimation.
     */
    private TransitionDrawable highlightBackground;
    private TransitionDrawable highlightRightBackground;

    private int thumbSizePx;
    private int insetHalfPx;
    private int insetQuarterPx;
    private int authorInsetPx;
    /**
     * emojiTextSizePx is three times defaultTextSizePx. currentTextSizePx remembers which of the
     * two sizes the message view holds, so setMessage only resizes when the size actually changes.
     */
    int defaultTextSizePx;
    int emojiTextSizePx;
    int currentTextSizePx;
    private float dateTextSize;
    private float usernameTextSize;
    private float messageTextSize;
    private boolean replyInputAttached;
    private boolean showAllAttached;

    private List<SubcommentView> subComments = new ArrayList<>();
    private CommentView.SubCommentClickListener subCommentClickListener;
    private CommentRowListener rowListener;

    private JSONObject commentJson;
    JSONObject userJson;

    /**
     * Taken from the bound comment's "id", or 0 when no comment is bound. A value of 0 or less
     * makes bindCommentFull show the raw message with translationMode 0.
     */
    private long commentId;
    long parentId;

    /**
     * Chooses the toggle labels in updateTranslationButtons: 0 is a comment without an id, 1 is
     * the original text, 2 is translatedText and 3 is translatedMessage.
     */
    private int translationMode = 0;
    /**
     * Static, so every CommentView shares it. It is filled from AttachmentSearchPopup the first
     * time any instance runs bindViews, and is used to size link-preview images.
     */
    static ViewUtils.Size defaultThumbSize;
    private boolean messageIsOriginal = true;
    private boolean originalLanguageKnown = true;
    private boolean sameLanguage = false;
    private boolean translatedLanguageKnown = false;

    /**
     * translationState is 1 while the message shows translatedText and 0 while it shows the
     * original; the original toggle flips it. translateToggleState starts at 1 on each bind and
     * becomes 0 while the translate toggle is showing translatedMessage.
     */
    private int translationState;
    private int translateToggleState;
    /**
     * translatedText is the stored translation into the forum's language, read from
     * "translations". translatedMessage is the text in the user's default language, either stored,
     * equal to the original, or fetched from the server on demand.
     */
    private String translatedText;
    private String translatedMessage;
    private String originalMessage;
    private String commentLanguage;
    private LocaleInfo messageLocale;
    private String translationLanguage;
    private JSONObject translations;
    private boolean showSubComments = true;
    private boolean showReplyPlaceholder = false;
    private boolean showUserReplyPlaceholder = false;
    private boolean replyPlaceholderShown = false;

    private View showAllView;
    private TextView showAllText;
    private ErrorRetryListener errorRetryListener;

    private HorizontalImageListView.OnItemClickListener imageItemClickListener;
    private int collapsedSubCommentCount = 3;
    private LocaleInfo displayLocale;

    public UserAvatarImageView getProfilePicture() {
        return avatarView;
    }

    /**
     * Opens the author's profile only when the view sits in an Activity context. It passes the
     * avatar view and its layout width, and reads userJson at click time, so it follows whichever
     * comment is currently bound.
     */
    View.OnClickListener avatarClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getContext() instanceof Activity) {
                IntentLauncher.openUserProfile(getContext(), userJson, avatarView.getLayoutParams().width, avatarView);
            }
        }
    };
    private boolean alignAuthorRight = true;

    public CommentView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Passing false skips inflation, so every view field stays null. The caller must inflate the
     * layout, for example through inflateInto, and then call bindViews before any bind or setter
     * that touches views.
     */
    public CommentView(Context context, boolean initViews) {
        super(context);
        if(initViews) {
            initViews();
        }
    }

    private void initViews() {
        inflate(getContext(), R.layout.list_item_forum_thread_comment, this);
        bindViews();
    }

    /**
     * Inflates the same row layout as initViews, but through the async inflater. bindViews is not
     * called here, so the listener side has to run it once inflation finishes.
     */
    public void inflateInto(AsyncLayoutInflater asyncInflater, AsyncLayoutInflater.OnInflateFinishedListener inflateListener) {
        asyncInflater.inflate(R.layout.list_item_forum_thread_comment, this, inflateListener);
    }

    /**
     * Changes a margin only when the current layout params are MarginLayoutParams, so a missing or
     * different params type is skipped instead of cast.
     */
    public void setSafeMargins(int topMargin, int bottomMargin) {
        ViewGroup.LayoutParams rootViewParams = rootView.getLayoutParams();
        if(rootViewParams != null && rootViewParams instanceof ViewGroup.MarginLayoutParams)
            ((MarginLayoutParams)rootViewParams).topMargin = topMargin;
        ViewGroup.LayoutParams contentContainerParams = contentContainer.getLayoutParams();
        if(contentContainerParams != null && contentContainerParams instanceof ViewGroup.MarginLayoutParams)
            ((MarginLayoutParams)contentContainer.getLayoutParams()).bottomMargin = bottomMargin;
    }

    public void bindViews() {
        // The text sizes are read before any view lookup because setMessage compares against them
        // on every bind.
        defaultTextSizePx = ResourceUtils.getDimensionPixelSize(R.dimen.text_size_xsmall_icon);
        emojiTextSizePx = defaultTextSizePx * 3;
        currentTextSizePx = defaultTextSizePx;
        rootView = findViewById(R.id.root);
        invisibleIcon = (IconTextView) findViewById(R.id.invisible_icon);
        bottomDividerView = findViewById(R.id.bottom_divider_view);
        bottomDividerMediumView = findViewById(R.id.bottom_divider_medium_view);
        contentContainer = (RelativeLayout) findViewById(R.id.comment_row_content_container);
        originalToggleView = (TextView) findViewById(R.id.text_view_translation);
        translateToggleView = (TextView) findViewById(R.id.text_view_translate);
        // Falls back to the session's locale when the application has none or its LocaleInfo
        // carries no Locale. defaultLocale is dereferenced unconditionally just below, so one of
        // the two sources must yield a usable locale.
        defaultLocale = CraftApplication.requireInstance().getCurrentLocale();
        if(defaultLocale == null || defaultLocale != null && defaultLocale.getLocale() == null) {
            defaultLocale = SessionManager.getInstance().getCurrentLocale();
        }
        // Button labels use the display locale when one is set, otherwise the default locale
        LocaleInfo stringsLocale = displayLocale;
        if(stringsLocale == null) {
            stringsLocale = defaultLocale;
        }
        defaultLanguage = defaultLocale.getLocale().getLanguage();
        seeOriginalText = LocalizedStrings.getLocalizedString(stringsLocale, R.string.see_original);
        seeTranslationText = LocalizedStrings.getLocalizedString(stringsLocale, R.string.see_translation);
        closeOriginalText = LocalizedStrings.getLocalizedString(stringsLocale, R.string.close_original_message);
        closeTranslationText = LocalizedStrings.getLocalizedString(stringsLocale, R.string.close_translation);
        seeTranslationText = LocalizedStrings.getLocalizedString(stringsLocale, R.string.see_translation);
        replyText = LocalizedStrings.getLocalizedString(stringsLocale, R.string.reply);
        loadingText = LocalizedStrings.getLocalizedString(stringsLocale, R.string.loading);
        reactionsScrollView = (HorizontalScrollView) findViewById(R.id.reactions_container_scroll_view);
        reactionsContainer = (ReactionsContainerView) findViewById(R.id.reactions_container);
        // Each reaction callback reads commentJson when it fires, so it acts on the comment bound
        // at that moment. Adding a reaction is forwarded as onReplyClick, and share and favorite
        // do nothing here.
        reactionsContainer.setReactionsContainerViewListener(new ReactionsContainerView.ReactionsContainerViewListener() {
            @Override
            public void onReactionSelected(View v, String reactionCode) {
                if(rowListener != null) {
                    rowListener.onReactionClick(commentJson, CommentView.this, reactionCode);
                }
            }

            @Override
            public void onAddReactionClicked(View v) {
                if(rowListener != null) {
                    rowListener.onReplyClick(commentJson, CommentView.this);
                }
            }

            @Override
            public void onShareClicked(View v) {

            }

            @Override
            public void onFavoriteClicked(View v) {

            }
        });
        errorButton = (IconTextView) findViewById(R.id.btn_icon_error);
        // The retry callback receives the bound comment, the parentId set through setParentId, and
        // this view.
        errorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(errorRetryListener != null) {
                    errorRetryListener.onErrorRetry(commentJson, parentId, CommentView.this);
                }
            }
        });
        // Two-layer drawables with cross-fade enabled, so a transition blends the highlight over
        // the normal bubble instead of stacking the two.
        highlightBackground = new TransitionDrawable(new Drawable[] {
                getResources().getDrawable(R.drawable.bubble_chat_background),
                getResources().getDrawable(R.drawable.bubble_chat_background_highlight)
        });
        highlightBackground.setCrossFadeEnabled(true);

        highlightRightBackground = new TransitionDrawable(new Drawable[] {
                getResources().getDrawable(R.drawable.bubble_chat_right_background),
                getResources().getDrawable(R.drawable.bubble_chat_right_background_highlight)
        });
        highlightRightBackground.setCrossFadeEnabled(true);
        imagesList = (HorizontalImageListView) findViewById(R.id.images_container);
        contentContainerView = findViewById(R.id.content_container);
        contentBackground = findViewById(R.id.content_background);
        dateView = (TextView) findViewById(R.id.comment_date);
        avatarView = (UserAvatarImageView) findViewById(R.id.profile_picture);
        messageView = (TextView) findViewById(R.id.comment_text_view);
        usernameView = (TextView) findViewById(R.id.comment_username);

        contentContainer.setVisibility(View.VISIBLE);
        avatarView.setOnClickListener(avatarClickListener);

        messageView.setTypeface(FontProvider.getArialTypeface(getContext()));
        usernameView.setTypeface(FontProvider.getArialBoldTypeface(getContext()));

        dateTextSize = dateView.getTextSize();
        usernameTextSize = usernameView.getTextSize();
        messageTextSize = messageView.getTextSize();

        thumbSizePx = ResourceUtils.getDimensionPixelSize(R.dimen.card_full_user_thumb_size);
        insetHalfPx = ResourceUtils.getDimensionPixelOffset(R.dimen.spacing_inset_half);
        insetQuarterPx = ResourceUtils.getDimensionPixelOffset(R.dimen.spacing_inset_quarter);
        authorInsetPx = ResourceUtils.getDimensionPixelOffset(R.dimen.spacing_inset_half);
        replyContainer = (LinearLayout) findViewById(R.id.reply_container);
        attachmentsContainer = (LinearLayout) findViewById(R.id.attachments_container);

        // Computed once for the whole process because the field is static.
        if (defaultThumbSize == null) {
            defaultThumbSize = AttachmentSearchPopup.getImageSize();
        }

        final JSONObject currentUser = SessionManager.getInstance().getUser();

        replyLabel = (TextView) findViewById(R.id.text_view_reply);
        replyLabel.setText(replyText);
        replyView = replyLabel;
        // Builds a second, detached copy of the comment row to serve as a "write a reply" prompt.
        // It shows the signed-in user's name and avatar with hint text, and hides the date, the
        // invisible icon and the reply label. addReplyPlaceholder attaches it to replyContainer.
        replyInputView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_forum_thread_comment, null);
        replyInputView.findViewById(R.id.invisible_icon).setVisibility(View.GONE);
        replyInputView.findViewById(R.id.text_view_reply).setVisibility(View.GONE);
        replyInputText = (TextView) replyInputView.findViewById(R.id.comment_text_view);
        replyInputText.setTypeface(FontProvider.getArialTypeface(getContext()));
        replyInputText.setText(R.string.write_reply);
        replyInputText.setTextColor(getResources().getColor(R.color.medium_lighter_gray));
        TextView replyUsername = (TextView) replyInputView.findViewById(R.id.comment_username);
        replyUsername.setTypeface(FontProvider.getArialBoldTypeface(getContext()));
        // With no signed-in user the prompt shows an empty name and the avatar is left unloaded.
        if(currentUser != null) {
            replyUsername.setText(currentUser.optString("name"));
        } else {
            replyUsername.setText("");
        }
        voteContainer = (ViewGroup) findViewById(R.id.user_vote_container);
        upVoteIcon = (AppCompatImageView) findViewById(R.id.icon_vote_arrow_up);
        downVoteIcon = (AppCompatImageView) findViewById(R.id.icon_vote_arrow_down);
        voteCountView = (TextView) findViewById(R.id.text_view_vote_count);
        replyInputView.findViewById(R.id.comment_date).setVisibility(View.GONE);
        final UserAvatarImageView userAvatar = (UserAvatarImageView) replyInputView.findViewById(R.id.profile_picture);
        if(currentUser != null) {
            userAvatar.loadUserAtSize(currentUser, userAvatar.getLayoutParams().width, userAvatar.getLayoutParams().height, true).clearImageListener();
        }
        // Captures currentUser as it was during bindViews, so the prompt keeps opening that user's
        // profile even if the session changes later.
        OnClickListener openProfile = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getContext() instanceof Activity) {
                    IntentLauncher.openUserProfile(getContext(), currentUser, userAvatar.getLayoutParams().width, userAvatar);
                }
            }
        };
        userAvatar.setOnClickListener(openProfile);
        replyUsername.setOnClickListener(openProfile);
        RelativeLayout replyContentBgContainer = (RelativeLayout) replyInputView.findViewById(R.id.content_background);
        // Copies the prompt bubble's params from the layout, then sets its margins to zero except
        // a top gap of insetHalfPx, so it sits flush inside the reply list.
        RelativeLayout.LayoutParams replyLayoutParams = new RelativeLayout.LayoutParams(replyContentBgContainer.getLayoutParams());
        replyLayoutParams.bottomMargin = 0;
        replyLayoutParams.topMargin = insetHalfPx;
        replyLayoutParams.leftMargin = 0;
        replyLayoutParams.rightMargin = 0;
        replyContentBgContainer.setLayoutParams(replyLayoutParams);
    }

    public void setThumbSize(ViewUtils.Size thumbSize) {
        imagesList.setThumbMediaSize(thumbSize);
    }

    /**
     * Binds with no preset image items, no current user (-1) and no image click listener, so media
     * come from the comment's "medias" array.
     */
    public void setComment(JSONObject commentObject) {
       bindComment(commentObject, null, -1, null);
    }

    public void bindComment(JSONObject commentObject, List<AvatarItem> imageItems, final long currentUserId, HorizontalImageListView.OnItemClickListener onItemClickListener) {
        bindCommentFull(commentObject, imageItems, currentUserId, onItemClickListener, true);
    }

    /**
     * commentObject must be non-null: only the commentId line guards against null, and every later
     * line dereferences it directly. The object is stored and mutated in place when a fetched
     * translation is cached, so the caller's copy sees that cache as well.
     */
    public void bindCommentFull(final JSONObject commentObject, final List<AvatarItem> imageItems, final long currentUserId, HorizontalImageListView.OnItemClickListener onItemClickListener, boolean showSubComments) {
        this.commentJson = commentObject;
        commentId = this.commentJson != null ? this.commentJson.optLong("id") : 0;
        avatarView.clearAvatar();

        // A comment with no "id" field, for example one not yet accepted by the server, is drawn
        // at 30% opacity.
        if(commentObject.optLong("id", -1) != -1) {
            messageView.setAlpha(1);
        } else {
            messageView.setAlpha(0.3f);
        }

        long time = commentObject.optLong("created");
        if(time > 0) {
            // The date is formatted with LocaleInfo.getDefault() rather than displayLocale, and
            // omitted when "created" is missing or not positive.
            String when = AppTextUtils.formatRecentTime(LocaleInfo.getDefault(), time);
            dateView.setText(when.toLowerCase());
            dateView.setVisibility(View.VISIBLE);
        } else {
            dateView.setVisibility(View.GONE);
        }
        invisibleIcon.setVisibility(commentObject.optBoolean("invisible") ? View.VISIBLE : View.GONE);
        userJson = commentObject.optJSONObject("user");
        if(userJson != null) {
            usernameView.setText(userJson.optString("name"));
            avatarView.setOnClickListener(avatarClickListener);
            avatarView.loadUserAtSize(userJson, avatarView.getLayoutParams().width, avatarView.getLayoutParams().height, true).clearImageListener();
        } else {
            avatarView.setOnClickListener(null);
            avatarView.clearUser();
        }
        updateReactions(commentObject, currentUserId);
        // Caller-supplied imageItems take precedence over the comment's "medias". In that branch
        // no item click listener is set, so whatever listener the list already had stays in place.
        if(imageItems != null) {
            if(imageItems.size() > 0) {
                imagesList.setVisibility(View.VISIBLE);
                imagesList.setItems(imageItems);
            } else {
                imagesList.setVisibility(View.GONE);
            }
        } else {
            JSONArray imagesObject = commentObject.optJSONArray("medias");
            if(imagesObject != null && imagesObject.length() > 0) {
                imagesList.setImages(imagesObject);
                imagesList.setVisibility(View.VISIBLE);
                imagesList.setOnItemClickListener(onItemClickListener);
            } else {
                imagesList.setVisibility(View.GONE);
                imagesList.setOnItemClickListener(null);
            }
        }

        // Every translation field is reset here because recycled rows keep state from the previous
        // comment.
        translationState = 0;
        translateToggleState = 1;
        originalLanguageKnown = true;
        translatedText = null;
        translatedMessage = null;
        originalMessage = commentObject.optString("message", "");
        commentLanguage = null;
        messageLocale = null;
        translationLanguage = null;
        translationMode = 0;
        translations = commentObject.optJSONObject("translations");
        messageIsOriginal = true;
        translatedLanguageKnown = false;
        String forumLanguageTag = commentObject.optString("forumLanguageTag", null);

        final SessionManager sessionManager = SessionManager.getInstance();
        // The comment counts as sameLanguage when its language is the user's default language or
        // one of the session's language codes. A missing "language" becomes the empty string.
        commentLanguage = commentObject.optString("language", "");
        sameLanguage = commentLanguage.equals(defaultLanguage);
        if (!sameLanguage) {
            sameLanguage = sessionManager.getLanguageCodes().contains(commentLanguage);
        }

        // Without a forum tag, a comment outside the user's languages is assumed to belong to the
        // default locale. sameLanguage is false on that path, so commentLanguage differs from the
        // default language and messageIsOriginal always ends up false. An empty comment language
        // then marks sameLanguage true.
        if (forumLanguageTag != null) {
            messageLocale = LocaleInfo.forLanguageTag(forumLanguageTag);
        } else if (defaultLanguage != null && !sameLanguage) {
            // Forum language is unknown, assume the message is in the default language
            messageLocale = defaultLocale;
            messageIsOriginal = commentLanguage.equals(messageLocale.getLocale().getLanguage());
            boolean isUnknownLanguage = TextUtils.isEmpty(commentLanguage);
            if (isUnknownLanguage) {
                sameLanguage = isUnknownLanguage;
            }
        }

        String language;
        // When the message language differs from the forum language and translations exist, the
        // forum-language entry becomes translatedText. Example: forum "de", comment "en",
        // translations {"de":"Hallo"} gives translatedText "Hallo" and translationState 1. A
        // missing key yields "" from optString, which later counts as no translation.
        if (messageLocale != null) {
            language = messageLocale.getLocale().getLanguage();
            boolean messageInThisLanguage = language.equals(commentLanguage);
            if (!messageInThisLanguage) {
                if (translations != null) {
                    translatedText = translations.optString(language);
                    messageIsOriginal = messageInThisLanguage;
                    translationState = 1;
                    translatedLanguageKnown = sessionManager.getLanguageCodes().contains(language);
                }
            }
        } else {
            language = null;
        }

        try {
                if (messageLocale != null) {
                    // When the forum language is not among the session's languages, the original
                    // is marked unknown to the user. translatedMessage is then prepared from the
                    // default-language entry, or from the original text when the comment is
                    // already in the default language.
                    boolean messageInAutoTranslatedLanguage = sessionManager.getLanguageCodes().contains(language);
                    if (!messageInAutoTranslatedLanguage) {
                        originalLanguageKnown = messageInAutoTranslatedLanguage;
                        String defaultLanguageTranslation;
                        if (translations != null) {
                            defaultLanguageTranslation = translations.optString(defaultLanguage);
                        } else {
                            defaultLanguageTranslation = null;
                        }
                        if (!TextUtils.isEmpty(defaultLanguageTranslation)) {
                            translatedMessage = defaultLanguageTranslation;
                        } else {
                            boolean messageInDefaultLanguage = defaultLanguage != null && defaultLanguage.equals(commentLanguage);
                            if (messageInDefaultLanguage) {
                                translatedMessage = originalMessage;
                            }
                        }
                    }
                }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        // On each click the translate toggle switches between the default-language translation
        // (state 0) and back (state 1). Going back shows translatedText only if it is non-empty
        // and translationState is 1; otherwise it shows the original.
        translateToggleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (translateToggleState == 0) {
                    translateToggleState = 1;
                    boolean useOriginalMessage = TextUtils.isEmpty(translatedText) || !TextUtils.isEmpty(translatedText) && translationState == 0;
                    if (useOriginalMessage) {
                        translationMode = 1;
                        setMessage(originalMessage);
                    } else if (translationState == 1) {
                        translationMode = 2;
                        setMessage(translatedText);
                    }
                    updateTranslationButtons();
                } else {
                    translateToggleState = 0;
                    // With no cached default-language text, the label changes to the loading text
                    // and the button is disabled until the request answers, so repeated taps
                    // cannot send duplicate requests.
                    boolean translateMessage = TextUtils.isEmpty(translatedMessage);
                    if (translateMessage) {
                        translateToggleView.setText(loadingText);
                        translateToggleView.setEnabled(false);
                        // Requests a translation of this comment into defaultLocale, identified by
                        // the comment's "type" and "id".
                        Api.post("/api/translation/translate.json", "subjectType", commentObject.optString("type"), "subjectId", commentObject.optLong("id"), "outputLanguageTag", defaultLocale.toString()).enqueue(new ApiCallback() {
                            @Override
                            public void onResponse(ApiResponse response) {
                                translateToggleView.setEnabled(true);
                                // Rows are recycled, so a response that arrives after the view was
                                // rebound to another comment object is dropped. The check compares
                                // object identity, not content.
                                if (commentJson != commentObject) {
                                    return;
                                }
                                try {
                                    JSONObject result = response.getResult();
                                    translatedMessage = result.optString("text");
                                    translationMode = 3;
                                    if (translations == null) {
                                        translations = new JSONObject();
                                    }
                                    // The result is cached under the language the server reports
                                    // and written back into commentObject's "translations", so a
                                    // later bind of the same object can read it without another
                                    // request.
                                    translations.put(result.optString("language"), translatedMessage);
                                    commentObject.put("translations", translations);
                                    updateTranslationButtons();
                                    setMessage(translatedMessage);
                                } catch (Exception ex) {
                                    ToastUtils.showToast(getContext(), ex.getLocalizedMessage());
                                }
                            }

                            @Override
                            public void onComplete(ApiResponse response) {
                                translateToggleView.setEnabled(true);
                                ToastUtils.showToast(getContext(), response.getError().message);
                            }
                        });
                    } else {
                        translationMode = 3;
                        setMessage(translatedMessage);
                        updateTranslationButtons();
                    }
                }
            }
        });

        // Flips between the original message and translatedText. This toggle is only visible when
        // translatedText is non-empty (see updateTranslationButtons), so the else branch shows
        // real text.
        originalToggleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (translationState == 1) {
                    translationState = 0;
                    translationMode = 1;
                    setMessage(originalMessage);
                } else {
                    translationState = 1;
                    translationMode = 2;
                    setMessage(translatedText);
                }
                updateTranslationButtons();
            }
        });

        String visibleText;

        // An unsaved comment (id 0 or less) always shows its original text. A saved one starts on
        // the forum-language translation when one exists.
        if (commentId <= 0) {
            visibleText = originalMessage;
            translationMode = 0;
        } else {
            boolean hasTranslation = !TextUtils.isEmpty(translatedText);
            if (hasTranslation) {
                visibleText = translatedText;
                translationMode = 2;
            } else {
                visibleText = originalMessage;
                translationMode = 1;
            }
        }

        // The buttons are updated before the text because both read the translationMode chosen
        // just above.
        updateTranslationButtons();
        setMessage(visibleText);

        JSONArray attachments = commentObject.optJSONArray("attachments");
        int numAttachments = attachments != null ? attachments.length() : 0;
        // Attachment views are reused by position. Example: 2 attachments and 4 existing children
        // rebind children 0 and 1 and hide 2 and 3. With 3 attachments and 1 child, two views are
        // inflated and appended. When there are none, the container is hidden and its children are
        // left untouched.
        if (numAttachments > 0) {
            int childCount = attachmentsContainer.getChildCount();
            int i = 0;
            while(i < numAttachments) {
                View linkView = null;
                if(i < childCount) {
                    linkView = attachmentsContainer.getChildAt(i);
                    linkView.setVisibility(View.VISIBLE);
                } else {
                    linkView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_attachment, null);
                    AttachmentSearchPopup.applyImageSize(linkView);
                    attachmentsContainer.addView(linkView);
                }

                JSONObject attachement = attachments.optJSONObject(i);
                if(attachement != null) {
                    bindLinkPreview(linkView, attachement);
                }
                i++;
            }

            while(i < childCount) {
                View view = attachmentsContainer.getChildAt(i);
                view.setVisibility(View.GONE);
                i++;
            }

            attachmentsContainer.setVisibility(View.VISIBLE);
        } else {
            attachmentsContainer.setVisibility(View.GONE);
        }

        // Replies are drawn only when both the instance setting from setShowSubComments and this
        // call's flag allow it. Otherwise the reply list is hidden and any show-all button
        // detached.
        if(this.showSubComments && showSubComments) {
            imageItemClickListener = onItemClickListener;
            bindSubComments(currentUserId);
        } else {
            replyContainer.setVisibility(View.GONE);
            removeShowAllButton();
        }
    }

    /**
     * Rebuilds the reply list from scratch: the tracked SubcommentViews and every child of
     * replyContainer are dropped, and the placeholder flags reset. commentJson must already be
     * bound, since it is read without a null check.
     */
    public void bindSubComments(final long currentUserId) {
        boolean hasParentId = commentJson.optLong("parentId", -1) > 0;
        JSONArray subCommentsArray = commentJson.optJSONArray("subComments");
        subComments.clear();
        replyPlaceholderShown = false;
        replyInputAttached = false;
        replyContainer.removeAllViews();
        int count = subCommentsArray != null ? subCommentsArray.length() : 0;

        if(count > 0) {
            int subCommentCount = commentJson.optInt("subCommentCount");
            // "subCommentCount" is the server total and the array holds only the replies sent with
            // the comment. Example: 3 sent of 10 total adds the show-all button labelled with 10
            // before the three rows.
            boolean hasMoreSubComments = subCommentCount > count;
            if(hasMoreSubComments) {
                showAllRepliesButton();
                showAllText.setText(LocalizedStrings.getString(R.string.see_all_replies, subCommentCount));
            }

            for(int i = 0; i < count; i++) {
                JSONObject subCommentJson = subCommentsArray.optJSONObject(i);
                if(subCommentJson != null) {
                    addSubComment(subCommentJson);
                }
            }
            replyContainer.setVisibility(View.VISIBLE);
        } else {
            removeShowAllButton();
        }

        // The reply label is shown only for top-level comments, those without a positive
        // "parentId". With no replies and showUserReplyPlaceholder set, the reply prompt row
        // replaces the label. In this branch hasParentId is false, so the container becomes
        // VISIBLE.
        if(showReplyPlaceholder && !hasParentId) {
            showReplyPlaceholder();
            if(count <= 0 && showUserReplyPlaceholder) {
                addReplyPlaceholder();
                replyContainer.setVisibility(hasParentId ? View.GONE : View.VISIBLE);
                replyView.setVisibility(View.GONE);
            }
        } else {
            hideReplyPlaceholder();
        }

        if(count > 0) {
            removeReplyPlaceholder();
        }

        // Tapping anywhere in the reply list reports the parent comment, not an individual reply.
        // Reply rows set their own listeners in addSubComment.
        OnClickListener onClickPostListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rowListener != null) {
                    rowListener.onCommentClick(commentJson);
                }
            }
        };
        replyContainer.setClickable(true);
        replyContainer.setFocusable(true);
        replyContainer.setOnClickListener(onClickPostListener);
    }

    /**
     * The original toggle appears only when a forum-language translation exists. The translate
     * toggle is hidden whenever shouldShowTranslateAction returns true. Labels are then chosen by
     * translationMode, and mode 0 leaves them as they were.
     */
    private void updateTranslationButtons() {
        boolean hidePrimary = TextUtils.isEmpty(translatedText);
        if (hidePrimary) {
            originalToggleView.setVisibility(View.GONE);
        } else {
            originalToggleView.setVisibility(View.VISIBLE);
        }
        boolean showTranslateAction = shouldShowTranslateAction();
        if (showTranslateAction) {
            translateToggleView.setVisibility(View.GONE);
        } else {
            translateToggleView.setVisibility(View.VISIBLE);
        }
        if (translationMode == 1) {
            if (!shouldShowTranslateAction()) {
                // This condition holds only when translatedText is empty, the original language is
                // known and the message is original. In that case the label reads as closing the
                // translation; otherwise it offers to see it.
                if (TextUtils.isEmpty(translatedText) && (!TextUtils.isEmpty(translatedText) || originalLanguageKnown && messageIsOriginal)) {
                    translateToggleView.setText(closeTranslationText);
                } else {
                    translateToggleView.setText(seeTranslationText);
                }
            }
            originalToggleView.setText(closeOriginalText);
        } else if (translationMode == 2) {
            if (!shouldShowTranslateAction()) {
                translateToggleView.setText(seeTranslationText);
            }
            originalToggleView.setText(seeOriginalText);
        } else if (translationMode == 3) {
            if (!TextUtils.isEmpty(translatedText)) {
                originalToggleView.setText(seeOriginalText);
            }
            translateToggleView.setText(closeTranslationText);
        }
    }

    /**
     * Returns true, which hides the translate toggle, when the user can read the original (known
     * language and original text), when there is no translation and the text is in one of the
     * user's languages, or when a forum-language translation exists in a language the user knows.
     * Example: a comment in the default language with no forum tag keeps originalLanguageKnown and
     * messageIsOriginal true, so it returns true.
     */
    private boolean shouldShowTranslateAction() {
        return originalLanguageKnown && messageIsOriginal
                || TextUtils.isEmpty(translatedText) && messageIsOriginal && sameLanguage
                || (translatedLanguageKnown && !TextUtils.isEmpty(translatedText));
    }

    /**
     * Empty or null text hides the message view. setText still runs, so stale text from a recycled
     * row is replaced either way.
     */
    private void setMessage(String text) {
        boolean visible = !TextUtils.isEmpty(text);
        if(!visible) {
            messageView.setVisibility(View.GONE);
        } else {
            // A single emoji (one surrogate pair) is shown at a larger size
            if (!TextUtils.isEmpty(text) && text.length() == 2 && text.matches("([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])")) {
                    if (emojiTextSizePx != currentTextSizePx) {
                        currentTextSizePx = emojiTextSizePx;
                        setMessageTextViewPxSize(currentTextSizePx);
                    }
            } else {
                if (defaultTextSizePx != currentTextSizePx) {
                    currentTextSizePx = defaultTextSizePx;
                    setMessageTextViewPxSize(currentTextSizePx);
                }
            }
            messageView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        messageView.setText(text);
    }

    /**
     * Uses the link's "id" as the title when "title" is absent. Both images are cleared before
     * loading, so a reused attachment view never keeps the previous link's picture.
     */
    public void bindLinkPreview(View linkPreviewView, final JSONObject link) {
        String id = link.optString("id");
        ViewUtils.setOptionalText(linkPreviewView, R.id.title_text_view, link, "title", id);
        ViewUtils.setOptionalText(linkPreviewView, R.id.description_text_view, link, "description", "");

        String previewImage = link.optString("previewImage");
        CustomImageView previewImageView = (CustomImageView)linkPreviewView.findViewById(R.id.image_view);
        previewImageView.clearMedia();
        if(previewImage != null && previewImage.length() > 0) {
            previewImageView.loadImageWithSize(previewImage, defaultThumbSize).clearLoadCallback();
            previewImageView.setVisibility(View.VISIBLE);
        } else {
            previewImageView.setVisibility(View.GONE);
        }

        String faviconUrl = link.optString("faviconUrl");
        CustomImageView faviconView = (CustomImageView)linkPreviewView.findViewById(R.id.favicon);
        faviconView.clearMedia();
        if(faviconUrl != null && faviconUrl.length() > 0) {
            faviconView.loadImage(faviconUrl).clearLoadCallback();
            faviconView.setVisibility(View.VISIBLE);
        } else {
            faviconView.setVisibility(View.GONE);
        }

        View touchFeedbackView = linkPreviewView.findViewById(R.id.touch_feedback_view);
        touchFeedbackView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentLauncher.openAttachment(getContext(), link, "link");
            }
        });
    }

    /**
     * Clicks are routed to the bubble background and message only, so taps on the avatar,
     * reactions or reply list do not trigger this listener. The FrameLayout itself gets no
     * listener.
     */
    @Override
    public void setOnClickListener(final OnClickListener listener) {
        contentBackground.setOnClickListener(listener);
        messageView.setOnClickListener(listener);
    }

    @Override
    public void setOnLongClickListener(final OnLongClickListener listener) {
        contentBackground.setOnLongClickListener(listener);
        messageView.setOnLongClickListener(listener);
    }

    public void setAlignAuthorRight(boolean alignAuthorRight) {
        this.alignAuthorRight = alignAuthorRight;
    }

    public void setReplyContainerVisibility(int visibility) {
        replyContainer.setVisibility(visibility);
    }

    /**
     * Posted so it runs after pending layout. It fades the bubble to the highlight over 600 ms
     * and, 600 ms later, fades back. The bubble keeps highlightBackground as its background
     * afterwards.
     */
    public void playHighlightAnimation() {
        int duration = 600;
        contentBackground.post(new Runnable() {
            @Override
            public void run() {
                contentBackground.setBackground(highlightBackground);
                highlightBackground.startTransition(duration);
                contentBackground.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        highlightBackground.reverseTransition(duration);
                    }
                }, duration);
            }
        });

    }

    /**
     * The button view is inflated once and reused. The index check keeps it from being added twice
     * when bindSubComments calls this again.
     */
    public void showAllRepliesButton() {
        if(showAllView == null) {
            showAllView = LayoutInflater.from(getContext()).inflate(R.layout.view_btn_show_all_subcomments, null);
            showAllText = (TextView) showAllView.findViewById(R.id.btn_show_all_subcomments);
        }
        if(replyContainer.indexOfChild(showAllView) == -1) {
            replyContainer.addView(showAllView);
            showAllAttached = true;
        }
    }

    /**
     * replyInputAttached stops the prompt row from being added twice. bindSubComments resets the
     * flag after clearing the container, since removeAllViews detaches the row without going
     * through removeReplyPlaceholder.
     */
    public void addReplyPlaceholder() {
        if(replyInputView != null) {
            if(!replyInputAttached) {
                replyContainer.addView(replyInputView);
                replyInputAttached = true;
            }
        }
    }

    public void removeReplyPlaceholder() {
        if(replyInputView != null) {
            if(replyInputAttached) {
                replyContainer.removeView(replyInputView);
                replyInputAttached = false;
            }
        }
    }

    public static interface ErrorRetryListener {
        public void onErrorRetry(JSONObject commentJson, long parentPostId, CommentView commentView);
    }

    public static interface SubCommentClickListener {

    }

    public static interface CommentRowListener {
        public void onReplyClick(JSONObject commentJson, CommentView commentView);
        public void onCommentClick(JSONObject commentJson);
        public void onReactionClick(JSONObject commentJson, CommentView commentView, String reactionCode);
    }

    public void removeShowAllButton() {
        if(showAllView != null) {
            if(replyContainer.indexOfChild(showAllView) != -1) {
                replyContainer.removeView(showAllView);
                showAllAttached = false;
            }
        }
    }

    /**
     * replyPlaceholderShown follows only changes made through these two methods.
     */
    public void showReplyPlaceholder() {
        if(replyView.getVisibility() != View.VISIBLE) {
            replyView.setVisibility(View.VISIBLE);
            replyPlaceholderShown = true;
        }
    }

    public void hideReplyPlaceholder() {
        if(replyView.getVisibility() != View.GONE) {
            replyView.setVisibility(View.GONE);
            replyPlaceholderShown = false;
        }
    }

    public void setReplyPlaceholderViewClickListener(View.OnClickListener listener) {
        replyLabel.setOnClickListener(listener);
        replyView.setOnClickListener(listener);
        replyInputView.setOnClickListener(listener);
    }

    /**
     * Removes the reply prompt first, so it never sits among real replies. Each reply gets this
     * comment's id as its parent. Tapping the reply or its username reports that reply's JSON.
     */
    public SubcommentView addSubComment(final JSONObject subCommentJson) {
        removeReplyPlaceholder();
        SubcommentView subcommentView = new SubcommentView(getContext());
        subcommentView.setParentId(commentId);
        subcommentView.setComment(subCommentJson);
        subcommentView.usernameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rowListener != null) {
                    rowListener.onCommentClick(subCommentJson);
                }
            }
        });
        subcommentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rowListener != null) {
                    rowListener.onCommentClick(subCommentJson);
                }
            }
        });
        replyContainer.addView(subcommentView);
        subComments.add(subcommentView);
        return subcommentView;
    }

    public JSONObject getCommentJsonObject() {
        return commentJson;
    }

    public long getCommentId() {
        return commentId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setShowReplyPlaceholderView(boolean show) {
        this.showReplyPlaceholder = show;
    }

    public void setShowSubComments(boolean show) {
        showSubComments = show;
    }

    public void setOnSubCommentClickListener(CommentView.SubCommentClickListener listener) {
        this.subCommentClickListener = listener;
    }

    public void setOnErrorButtonClickListener(CommentView.ErrorRetryListener listener) {
        this.errorRetryListener = listener;
    }

    public void showErrorButton() {
        errorButton.setVisibility(View.VISIBLE);
    }

    public void hideErrorButton() {
        errorButton.setVisibility(View.GONE);
    }

    public void setImageListThumbMediaSize(ViewUtils.Size thumbMediaSize) {
        imagesList.setThumbMediaSize(thumbMediaSize);
    }

    public void setImageListThumbsPerRow(int numPerRow) {
        imagesList.setThumbsPerRow(numPerRow);
    }

    public void setUsernameTextViewResSize(int usernameResId) {
        setUsernameTextViewPxSize(getContext().getResources().getDimensionPixelSize(usernameResId));
    }

    public void setUsernameTextViewPxSize(int usernamePxSize) {
        usernameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, usernamePxSize);
    }

    public void setDateTextViewResSize(int usernameResId) {
        setDateTextViewPxSize(getContext().getResources().getDimensionPixelSize(usernameResId));
    }

    public void setDateTextViewPxSize(int dateSize) {
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateSize);
    }

    public void setMessageTextViewResSize(int messageResId) {
        setMessageTextViewPxSize(getContext().getResources().getDimensionPixelSize(messageResId));
    }

    public void setMessageTextViewPxSize(int messageSize) {
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageSize);
    }

    /**
     * Casts without checking the params type, unlike setSafeMargins, so it requires
     * MarginLayoutParams on both views.
     */
    public void setMargins(int topMargin, int bottomMargin) {
        ((MarginLayoutParams)rootView.getLayoutParams()).topMargin = topMargin;
        ((MarginLayoutParams)contentContainer.getLayoutParams()).bottomMargin = bottomMargin;
    }

    public void setCommentRowViewListener(CommentRowListener rowListener) {
        this.rowListener = rowListener;
    }

    public boolean applyReaction(String reactionCode, long currentUserId) {
        return applyReactionWithFlag(reactionCode, currentUserId, false);
    }

    /**
     * Returns false and changes nothing when no comment is bound. Otherwise the outcome of
     * toggleReaction on the bound JSON is returned, after the reaction strip is redrawn from that
     * JSON with the chosen code as active.
     */
    public boolean applyReactionWithFlag(String reactionCode, long currentUserId, boolean showSelectedState) {
        if(commentJson != null) {
            boolean applied = JsonResponseUtils.toggleReaction(commentJson, currentUserId, reactionCode);
            updateReactionsView(commentJson, currentUserId, showSelectedState, reactionCode);
            return applied;
        }
        return false;
    }

    public void updateReactions(JSONObject commentJson, long currentUserId) {
        updateReactionsView(commentJson, currentUserId, false, null);
    }

    /**
     * The scroll strip is hidden whenever bindReactions reports nothing to show.
     */
    public void updateReactionsView(JSONObject commentJson, long currentUserId, boolean showSelectedState, String activeCode) {
        boolean hasReactions = reactionsContainer.bindReactions(commentJson, currentUserId, showSelectedState, activeCode);
        if(hasReactions) {
            reactionsScrollView.setVisibility(View.VISIBLE);
        } else {
            reactionsScrollView.setVisibility(View.GONE);
        }
    }

    public int getSubCommentListCount() {
        return subComments.size();
    }

    /**
     * Returns the live list, so callers see later changes and may change it themselves.
     */
    public List<SubcommentView> getSubCommentsList() {
        return subComments;
    }

    public void setShowUserReplyPlaceholderView(boolean showPlaceholder) {
        showUserReplyPlaceholder = showPlaceholder;
    }

    public void setBottomDividerViewVisibility(int visibility) {
        bottomDividerView.setVisibility(visibility);
    }

    public void setBottomDividerMediumViewVisibility(int visibility) {
        bottomDividerMediumView.setVisibility(visibility);
    }

    /**
     * Clears the avatar images of each row and of its replies. A null collection is ignored.
     */
    public static void recycleProfilePictures(Collection<CommentView> commentViews) {
        if(commentViews != null) {
            for (CommentView commentView : commentViews) {
                if (commentView.getProfilePicture() != null) {
                    commentView.getProfilePicture().clearAvatar();
                }
                if (commentView.getSubCommentsList() != null) {
                    for (SubcommentView subcommentView : commentView.getSubCommentsList()) {
                        subcommentView.clearAvatar();
                    }
                }
            }
        }
    }

    public LocaleInfo getDisplayLocale() {
        return displayLocale;
    }

    public void setDisplayLocale(LocaleInfo displayLocale) {
        this.displayLocale = displayLocale;
    }
}
