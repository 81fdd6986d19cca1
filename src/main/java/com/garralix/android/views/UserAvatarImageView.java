/*
 * Shows a user's avatar either as a loaded image or as a colored circle with the first letter of
 * the name. When no user is given, it shows a placeholder image. It also has an online badge and a
 * touch overlay that receives the click listeners. loadUserAtSize is the main entry: a user with
 * an avatarUrl gets an image load, a user without one gets the letter circle, and in both cases
 * the badge is then set. bindUser clears the current image and chooses the letter circle or the
 * placeholder. showImage and showLetterAvatar switch which of the two containers is visible, and
 * onMeasure sizes the badge.
 */
package com.garralix.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.common.FontProvider;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.AvatarUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.components.CustomImageView;
import com.github.pavlospt.roundedletterview.RoundedLetterView;

import java.util.Random;

import org.json.JSONObject;

public class UserAvatarImageView extends FrameLayout {

    static final Random random = new Random();
    /**
     * Nine colors chosen by user id. Every instance rebuilds this shared static array in
     * initViews, so all avatars use the same palette.
     */
    public static int[] avatarColors;

    private FrameLayout letterContainer;
    private RoundedLetterView letterView;

    private FrameLayout avatarContainer;
    private CustomImageView avatarImageView;
    private View onlineBadge;
    /**
     * Click and long-click listeners are set on this overlay rather than on the frame itself.
     */
    private View touchFeedback;

    public UserAvatarImageView(final Context context) {
        super(context);
        initViews();
    }

    public UserAvatarImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public UserAvatarImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UserAvatarImageView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Every constructor ends here, so the child view fields are set before any public method runs.
     */
    private void initViews() {
        inflate(getContext(), R.layout.view_user_avatar, this);
        avatarColors = new int[] {
                ResourceUtils.getColor(R.color.danger),
                ResourceUtils.getColor(R.color.success),
                ResourceUtils.getColor(R.color.core_craft),
                ResourceUtils.getColor(R.color.core_blue),
                ResourceUtils.getColor(R.color.dark_gray),
                ResourceUtils.getColor(R.color.core_home),
                ResourceUtils.getColor(R.color.core_sewing),
                ResourceUtils.getColor(R.color.core_woodwork),
                ResourceUtils.getColor(R.color.core_green)
        };

        letterContainer = findViewById(R.id.rounded_letter_container_view);
        avatarContainer = findViewById(R.id.avatar_view_container);

        avatarImageView = findViewById(R.id.avatar_view_image_view);
        avatarImageView.removeTouchFeedback();

        onlineBadge = findViewById(R.id.avatar_view_online_badge);

        touchFeedback = findViewById(R.id.avatar_view_touch_feedback);
    }

    public void clearAvatar() {
        avatarImageView.clearMedia();
    }

    /**
     * Sizes the load from this view's layout params, so they must already be set.
     */
    public UserAvatarImageView loadCurrentUserAtLayoutSize(boolean rounded, boolean withBg) {
        return loadCurrentUser(
                getLayoutParams().width,
                getLayoutParams().height,
                rounded
        );
    }

    public UserAvatarImageView loadCurrentUser(int width, int height, boolean rounded) {
        // Loads the user that SessionManager currently holds.
        return loadUserAtSize(SessionManager.getInstance().getUser(), width, height, rounded);
    }

    public UserAvatarImageView loadUser(JSONObject user, boolean rounded) {
        return loadUserAtSize(user, getLayoutParams().width, getLayoutParams().height, rounded);
    }

    public UserAvatarImageView loadUserAtSize(JSONObject user, int width, int height, boolean rounded) {
        // A null user goes through bindUser, which shows the placeholder and hides the badge.
        // Nothing else runs.
        if (user == null) {
            bindUser(user, true);
        } else {
            String avatarUrl = user.optString("avatarUrl");
            boolean hasProfilePictureUrl = !TextUtils.isEmpty(avatarUrl);
            if (hasProfilePictureUrl) {
                //If avatar url exists, but there's no image loaded - bind temporary letter avatar
                if (avatarImageView.getDrawable() != null) {
                    avatarImageView.setDrawableIfLoaded(avatarImageView.getDrawable());
                } else {
                    bindUser(user, false);
                }

                // A local file URL loads at match-parent size, with the requested size passed to
                // setLocalSize. Rounding is applied to the view, not to the URL.
                if (avatarUrl.startsWith("file://")) {
                    showImage();
                    avatarImageView.loadImageSized(avatarUrl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).setLocalSize(width, height);
                    if (rounded) {
                        avatarImageView.setRoundedCorners();
                    }
                } else {
                    String urlToLoad = avatarUrl;

                    if (rounded) {
                        // For a remote URL, rounding appends "=r0": a URL ending in /abc becomes
                        // /abc=r0. It then loads at the given width and height.
                        urlToLoad += "=r0";
                    }
                    showImage();
                    avatarImageView.loadImageSized(urlToLoad, width, height);
                }
            } else {
                // hasProfilePictureUrl is always false in this branch, so the badge is left for
                // the check below.
                bindUser(user, hasProfilePictureUrl);
            }

            long userId = user.optLong("id", -1);
            // The badge shows when the user is online, or when the user is the logged-in user.
            // Example: logged in as id 7, loading user 7 shows the badge, while an offline user 8
            // hides it. A missing id reads as -1.
            if (!AvatarUtils.isOnline(userId) && (!SessionManager.getInstance().isLoggedIn() || SessionManager.getInstance().getUserId() != userId)) {
                onlineBadge.setVisibility(GONE);
            } else {
                onlineBadge.setVisibility(VISIBLE);
            }
        }
        return this;
    }

    private void showImage() {
        letterContainer.setVisibility(GONE);
        avatarImageView.setVisibility(VISIBLE);
    }

    public void clearUser() {
        setUser((JSONObject) null);
    }

    public void setUser(JSONObject user) {
        bindUser(user, true);
    }

    /**
     * Always clears the image first. clearAvatar true also hides the badge. With a user, it shows
     * the letter circle on Jelly Bean or later and the placeholder on older versions. Without a
     * user, it always shows the placeholder.
     */
    private void bindUser(JSONObject user, boolean clearAvatar) {
        clearAvatar();

        if (clearAvatar) {
            onlineBadge.setVisibility(View.GONE);
        }

        if (user != null) {
            if (AndroidVersions.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                showLetterAvatar(user);
            } else {
                showPlaceholder();
            }
        } else {
            showPlaceholder();
        }
    }

    protected void showLetterAvatar(JSONObject user) {
        if (user == null) {
            return;
        }

        // Created once on first use with a 26 dp title, then reused for later users.
        if (letterView == null) {
            letterView = new RoundedLetterView(getContext());
            int textSize = ScreenUtils.dpToPx(getContext(), 26);
            letterView.setTitleSize(textSize);
            letterView.setTextTypeface(FontProvider.getRoundedBoldTypeface(getContext()));
            letterContainer.addView(letterView);
        }

        try {
            long userId = user.optLong("id", 0);
            String name = user.optString("name");
            // The index is the id modulo the palette size, made non-negative. Id 20 gives 2, id
            // -20 gives 2, and a missing id (0) gives 0.
            int index = Math.abs((int)(userId % avatarColors.length));
            letterView.setBackgroundColor(avatarColors[index]);
            boolean nameEmpty = TextUtils.isEmpty(name);
            if (!nameEmpty) {
                // Shows only the first character, in upper case. An empty name gives a blank
                // title.
                String letter = user.optString("name").substring(0, 1).toUpperCase();
                letterView.setTitleText(letter);
            } else {
                letterView.setTitleText("");
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        letterContainer.setVisibility(VISIBLE);
        avatarImageView.setVisibility(GONE);
    }

    protected void showPlaceholder() {
        showImage();
        // The placeholder shows in the image view, so showImage first hides the letter container.
        avatarImageView.showImageResource(R.drawable.user_picture_placeholder_circular);
    }

    public void clearImageListener() {
        setImageListener((CustomImageView.LoadCallback) null);
    }

    public void setImageListener(CustomImageView.LoadCallback callback) {
        avatarImageView.loadWithCallback(callback);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        int widthSize = MeasureSpec.getSize(widthSpec);
        int heightSize = MeasureSpec.getSize(heightSpec);

        if (onlineBadge != null) {
            // The badge is 25 percent of the smaller measured side, rounded. A 60 by 48 measure
            // gives 12.
            int smallSize = widthSize > heightSize ? heightSize : widthSize;
            int count = Math.round(smallSize * 0.25f);
            onlineBadge.getLayoutParams().width = count;
            onlineBadge.getLayoutParams().height = count;
        }
    }

    public void removeTouchFeedback() {
        removeView(touchFeedback);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Clickable follows whether a listener is given, so passing null also stops the overlay
        // from taking taps.
        touchFeedback.setClickable(l != null);
        touchFeedback.setOnClickListener(l);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // Same as for clicks: passing null turns off clickable on the overlay.
        touchFeedback.setClickable(l != null);
        touchFeedback.setOnLongClickListener(l);
    }
}
