/*
 * Renders a photo report card showing the author's avatar and first name, a comment count, a
 * vertical stack of media images, a truncated description, and a title made of a highlighted
 * lower-case prefix plus the item title. The first name, the media list and the styled title are
 * derived on first bind and written back into the JSON (as "firstName", "_itemMedias" and
 * "_photoReportTitle") so that later binds of the same object reuse them. Image views already in
 * the container are reused, and new ones are created when there are more media than views. Clicks
 * go through the touch feedback view and first store the first image's drawable for
 * CraftItemFragment.
 */
package com.garralix.android.views.holders;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.UserAvatarImageView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.lists.BaseRecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoReportViewHolder extends BaseItemViewHolder {

    /**
     * Shared by all instances. It stays 0 until the first extra image view is created, and then
     * holds the resource value.
     */
    static int verticalSpacing;
    /**
     * The maximum number of images shown when neither showAllMedias nor showPlayIcon is set.
     */
    static int maxVisibleImages = 4;

    private final boolean showAllMedias;
    LinearLayout mediasContainer;
    JSONArray medias;
    JSONObject item;

    TextView userName;
    TextView description;
    TextView commentsCount;
    View innerLayoutWrapper;
    View bottomContainer;
    TextView itemTitle;
    UserAvatarImageView avatar;
    private final View mainLayout;
    private final ViewUtils.Size mediaSize;
    private final int highlightColor;
    /**
     * Built once per holder, with the highlight color spanning the whole lower-cased localized
     * word.
     */
    private final SpannableString titlePrefix;
    BaseRecyclerAdapter.OnItemClickListener listener;
    private final View commentsSection;
    private final View touchFeedbackView;
    private final boolean showPlayIcon;
    int position;

    public static PhotoReportViewHolder create(ViewGroup parent, ViewUtils.Size itemSize, ViewUtils.Size mediaSize, boolean showAllMedias, boolean showPlayIcon) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_photo_report, parent, false);
        // The item width is written onto the inflated view's layout params before the holder is
        // constructed.
        v.getLayoutParams().width = itemSize.width;
        return new PhotoReportViewHolder(v, itemSize, mediaSize, showAllMedias, showPlayIcon);
    }

    public PhotoReportViewHolder(View itemView, ViewUtils.Size itemSize, ViewUtils.Size mediaSize, boolean showAllMedias, boolean showPlayIcon) {
        super(itemView);

        this.showPlayIcon = showPlayIcon;
        this.showAllMedias = showAllMedias;
        innerLayoutWrapper = itemView.findViewById(R.id.inner_layout_wrapper);
        highlightColor = ResourceUtils.getColor(R.color.core_ice_2);
        titlePrefix = new SpannableString(LocalizedStrings.getString(R.string.on).toLowerCase());
        titlePrefix.setSpan(new ForegroundColorSpan(highlightColor),
                0, titlePrefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        this.mediaSize = mediaSize;
        mediasContainer = itemView.findViewById(R.id.images_container);

        // In play-icon mode, the first child is forced visible and rounded, because bindMedias
        // shows only that one image.
        if (this.showPlayIcon) {
            CustomImageView iv = (CustomImageView) mediasContainer.getChildAt(0);
            iv.setVisibility(View.VISIBLE);
            iv.applyRoundedCorners();
        }

        // Sizes every image view already in the container to mediaSize and turns off their video
        // autoplay.
        setMediaSize(mediaSize);
        mainLayout = itemView.findViewById(R.id.main_layout);
        mainLayout.setClickable(true);
        mainLayout.setFocusable(true);
        avatar = itemView.findViewById(R.id.profile_picture);
        userName = itemView.findViewById(R.id.text_view_user_name);
        description = itemView.findViewById(R.id.text_view_description);
        commentsCount = itemView.findViewById(R.id.text_view_comments);
        bottomContainer = itemView.findViewById(R.id.bottom_container);
        bottomContainer.setVisibility(View.GONE);
        itemTitle = itemView.findViewById(R.id.text_view_item_title);
        commentsSection = itemView.findViewById(R.id.section_comments);
        touchFeedbackView = itemView.findViewById(R.id.touch_feedback_view);
    }

    public void setMediaSize(ViewUtils.Size mediaSize) {
        int childCount = mediasContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            CustomImageView iv = (CustomImageView) mediasContainer.getChildAt(i);
            iv.getLayoutParams().width = mediaSize.width;
            iv.getLayoutParams().height = mediaSize.height;
            disableAutoplay(iv);
        }
    }

    public void disableAutoplay(CustomImageView iv) {
        iv.setVideoAutoPlayable(false);
        iv.setAutoPrepareVideo(false);
        iv.setAutoPlayVideo(false);
    }

    @Override
    public void bind(final JSONObject item, final int position, final BaseRecyclerAdapter.OnItemClickListener listener) {
        bindItem(item, position, listener, null);
    }

    public void bindItem(final JSONObject item, final int position, final BaseRecyclerAdapter.OnItemClickListener listener, final BaseRecyclerAdapter.OnItemLongClickListener longClickListener) {
        // The item, position and listener are stored first, because bindMedias reads this.item for
        // the "experience" flag and the click handler uses this.listener.
        this.item = item;
        this.position = position;
        this.listener = listener;
        // The avatar is cleared first so a recycled row does not show the previous author while
        // the new one loads.
        avatar.clearAvatar();
        JSONObject userJson = item.optJSONObject("author");
        avatar.loadUser(userJson, true).clearImageListener();

        if (userJson != null) {
            String name = userJson.optString("name", "");
            // optString with an empty-string default never returns null, so this branch runs
            // whenever an author object is present.
            if (name != null) {
                String personName = userJson.optString("firstName", null);
                // On first bind, the first name is taken as the text before the first space of
                // "name" (for example, "Ana Lima" gives "Ana") and cached on the author JSON.
                if (personName == null) {
                    personName = AppTextUtils.substringBefore(name, ' ');
                    try {
                        userJson.put("firstName", personName);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }

                userName.setText(personName);
            }
        } else {
            userName.setText("");
        }

        JSONObject threadRef = item.optJSONObject("threadReference");
        if (threadRef != null) {
            // optInt returns 0 for a missing count, and a count of 0 hides the label just as a
            // missing thread reference does.
            int count = threadRef.optInt("commentCount");
            if (count > 0) {
                commentsCount.setVisibility(View.VISIBLE);
                commentsCount.setText(LocalizedStrings.getString(R.string.comment_count, count));
            } else {
                commentsCount.setVisibility(View.GONE);
            }
        } else {
            commentsCount.setVisibility(View.GONE);
        }

        JSONArray medias;
        // Media are looked up in order: the cached "_itemMedias", then "medias". Only if both are
        // missing are they collected in reverse from the item and cached under "_itemMedias".
        medias = item.optJSONArray("_itemMedias");
        if (medias == null) {
            medias = item.optJSONArray("medias");
        }
        if (medias == null) {
            medias = new JSONArray();
            CraftItemUtils2.collectMediaReversed(item, medias);
            try {
                item.put("_itemMedias", medias);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        bindMedias(medias, showAllMedias, mediaSize);

        String desc = item.optString("description", "");
        boolean gone = TextUtils.isEmpty(desc);

        if (gone) {
            description.setVisibility(View.GONE);
        } else {
            description.setVisibility(gone ? View.GONE : View.VISIBLE);
            // Descriptions over 60 characters are cut to 59 characters plus "...". For example, a
            // 75-character text becomes 62 characters.
            if (desc.length() > 60) {
                description.setText(desc.substring(0, 60 - 1) + "...");
            } else {
                description.setText(desc);
            }
        }

        // The cached value is the styled CharSequence itself, stored in the JSON so the span is
        // not rebuilt on every bind.
        CharSequence photoReportTitle = (CharSequence) item.opt("_photoReportTitle");
        if (photoReportTitle == null) {
            String text = item.optString("title", null);
            if (text == null) {
                text = LocalizedStrings.getString(R.string.untitled);
            }
            // For a title "Lamp", the text is the colored prefix, a space, and "Lamp". A missing
            // title uses the localized "untitled" string.
            photoReportTitle = TextUtils.concat(titlePrefix, " " + text);
            try {
                item.put("_photoReportTitle", photoReportTitle);
            } catch (JSONException ex) {
                ErrorLogger.log(ex);
            }
        }
        itemTitle.setText(photoReportTitle);

        if (touchFeedbackView != null) {
            // Listeners are replaced on every bind. The long-click listener is cleared when none
            // is given, so a recycled row does not keep the previous one.
            touchFeedbackView.setOnClickListener(view -> onItemClicked(item, position, view));
            if (longClickListener != null) {
                touchFeedbackView.setOnLongClickListener(view -> onItemLongClicked(longClickListener, item, position, view));
            } else {
                touchFeedbackView.setOnLongClickListener(null);
            }
        }

    }

    private void onItemClicked(JSONObject item, int position, View view) {
        // Uses the listener stored by the latest bind, not the one captured when the lambda was
        // created.
        if (this.listener != null) {
            rememberFirstImage();
            this.listener.onItemClick(item, position, this);
        }
    }

    private boolean onItemLongClicked(BaseRecyclerAdapter.OnItemLongClickListener listener, JSONObject item, int position, View view) {
        if (listener != null) {
            listener.onItemLongClick(item, position, this);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
        return false;
    }

    public void rememberFirstImage() {
        // Only the first child is checked, and its drawable is stored only if it has finished
        // loading and is non-null.
        View viewAt = mediasContainer.getChildAt(0);
        if (viewAt != null) {
            CustomImageView civ = (CustomImageView) viewAt;
            if (civ.isLoaded() && civ.getDrawable() != null) {
                CraftItemFragment.placeholderDrawable = civ.getDrawable();
            }
        }
    }

    public void bindMedias(JSONArray medias, boolean showAllMedias, ViewUtils.Size mediaSize) {
        this.medias = medias;
        int len = medias.length();
        // In play-icon mode, max is 1, so only the first media is handled. Otherwise max is the
        // larger of the media count and the child count, so every existing child is visited and
        // any surplus is hidden.
        int max = showPlayIcon ? 1 : 0;
        if (max == 0) {
            max = len > mediasContainer.getChildCount() ? len : mediasContainer.getChildCount();
        }
        // children beyond the visible count are hidden
        int visibleCount = !showAllMedias && !showPlayIcon ? Math.min(max, maxVisibleImages) : max;

        for (int i = 0; i < max; i++) {
            JSONObject mediaJson = medias.optJSONObject(i);
            CustomImageView img = (CustomImageView) mediasContainer.getChildAt(i);
            // An image is shown only when media exists at that index and the index is below
            // visibleCount. Otherwise, an existing view is hidden.
            if (mediaJson != null && i < visibleCount) {
                if (img == null) {
                    // create a new one
                    img = new CustomImageView(itemView.getContext());
                    disableAutoplay(img);
                    if (verticalSpacing == 0) {
                        verticalSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.photo_report_medias_vspacing);
                    }
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mediaSize.width, mediaSize.height);
                    // The top margin separates each newly added image from the one above it in the
                    // vertical stack.
                    lp.topMargin = verticalSpacing;
                    mediasContainer.addView(img, lp);
                }
                if (showPlayIcon) {
                    JSONObject item = this.item;
                    if (item != null) {
                        JSONObject experience = item.optJSONObject("experience");
                        // The play icon appears only in play-icon mode and only when the bound
                        // item's "experience" object has "enabled" set to true.
                        if (experience != null && experience.optBoolean("enabled")) {
                            img.getPlayIcon().setVisibility(View.VISIBLE);
                        } else {
                            img.getPlayIcon().setVisibility(View.GONE);
                        }
                    } else {
                        img.getPlayIcon().setVisibility(View.GONE);
                    }
                } else {
                    img.getPlayIcon().setVisibility(View.GONE);
                }
                img.setVisibility(View.VISIBLE);
                // The old media is cleared before loading, so a recycled view does not show the
                // previous image while the new one loads.
                img.clearMedia();
                img.loadJsonWithSize(mediaJson, mediaSize).clearLoadCallback();
            } else {
                if (img != null) {
                    img.setVisibility(View.GONE);
                }
            }
        }
    }
}
