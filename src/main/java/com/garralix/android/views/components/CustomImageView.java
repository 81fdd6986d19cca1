/*
 * A FrameLayout that shows one piece of media at a time: a still image fetched with Glide, a
 * single video, or a story sequence of clips described by a "mediaSequence" JSON. The loadImage*,
 * loadUri* and loadJson* methods clear per-load state through clearForLoad and then take one of
 * two paths. The image path stores a RequestBuilder in imageRequest, which starts only when a
 * loadWithCallback* method runs. The video path goes through handleVideoUri or setStories and
 * feeds a BaseVideoPlayer owned by a PlayerDelegate. Children stack in insertion order (image,
 * blur placeholder, full-size touch overlay), and controls such as the play icon, sound toggle,
 * progress bars, badge and retry panel are added lazily; player events return through the
 * MediaCallback and ProgressCallback methods. Mute state lives in a session preference under
 * muteKey, so views that share a key share it.
 */
package com.garralix.android.views.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.GlideException;
import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.BitmapUtils;
import com.garralix.android.util.ContextUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.AppFlags;
import com.garralix.android.util.MainThreadExecutor;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.util.glide.GlideProgressManager;
import com.garralix.android.util.glide.ProgressListener;
import com.garralix.android.util.media.BaseVideoPlayer;
import com.garralix.android.util.media.MediaCallback;
import com.garralix.android.util.media.PlayerCompletionListener;
import com.garralix.android.util.media.TextureVideoPlayer2;
import com.garralix.android.util.media.VideoPlayer;
import com.garralix.android.views.StoryClipsView;
import com.garralix.android.views.TouchGestureHandler;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomImageView extends FrameLayout implements BaseVideoPlayer.ProgressCallback, MediaCallback,
        StoryClipsView.StoryClipsListener {

    /**
     * Filled only by loadJsonFull while AppFlags.debugEnabled is set. Each such load appends this
     * view again, so one view can appear many times, and it stays referenced by this static list.
     */
    public static final List<CustomImageView> instances = new ArrayList<>();
    static boolean showDebugText = false;
    static boolean showTagText = false;
    /**
     * Process-wide record of URLs whose bitmap reached the target's onResourceReady, keyed by
     * currentUrl, which is the sized URL when one was built. A hit makes loadJsonFull skip the
     * base64 blur placeholder and turns off download progress tracking. Entries are only ever
     * added in this code.
     */
    private static Map<String, Boolean> loadedImageCache = new HashMap<>(400);
    /**
     * Resting opacity of the play icon. fadeOutPlayIcon animates the icon back to this value
     * rather than to full opacity.
     */
    private static float playIconAlpha = 0.55f;
    private static final com.bumptech.glide.request.RequestListener<Bitmap> glideListener = new com.bumptech.glide.request.RequestListener<Bitmap>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            ErrorLogger.log("CustomImageView - GLIDE onLoadFailed - model[" + model +
                    "] isFirstResource[" + isFirstResource + "]target[" + target + "] e[" + e.getLocalizedMessage() + "]", e);
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
            try {
                if (model instanceof String) {
                    String url = (String) model;
                    boolean bsize = url.contains("=s");
                    if (bsize && url.contains("=h")) {
                        String path = url.substring(url.lastIndexOf("/"), url.length());
                        path = path.replace(".webp", "");
                        String[] parts = path.split("=");
                        float sizeH = 0;
                        float sizeW = 0;
                        for (String part : parts) {
                            if (part.startsWith("s")) {
                                sizeW = Float.valueOf(part.substring(1, part.length()));
                            } else if (part.startsWith("h")) {
                                sizeH = Float.valueOf(part.substring(1, part.length()));
                            }
                        }
                        if (sizeW > 0) {
                            int heightSign = sizeH > 0 ? 1 : sizeH == 0 ? 0 : -1;
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return false;
        }
    };
    /**
     * How many times onError reschedules playback after a decoder initialisation failure before
     * treating it as a real error. decoderRetryCount is compared against it, and reset sets that
     * count back to zero.
     */
    static int maxDecoderRetries = 3;
    /**
     * Set when prepare() starts the player, when onReady fires, or when a bitmap is shown. reset
     * and clearRequest clear it.
     */
    boolean loaded;
    View retryContainer;
    Throwable lastError;
    boolean retryShown;
    public boolean audioEnabled;
    FirstFrameListener firstFrameListener;
    ErrorListener errorListener;
    boolean badgeSized;
    boolean playIconSized;
    StoryClipsView storiesProgressView;
    boolean gestureActive;
    private ProgressBar bottomProgressBar;
    private TextView debugTextView;
    private RequestBuilder<Bitmap> imageRequest;
    private com.bumptech.glide.request.target.SimpleTarget<Bitmap> glideTarget;
    private com.bumptech.glide.request.Request targetRequest;
    private ImageView playIcon;
    private View videoViewCache;
    private ProgressBar durationProgressView;
    private AppCompatImageView blurImageView;
    private ProgressBar progressBar;
    private TextView progressText;
    private View progressMaskContainer;
    /**
     * Main-looper handler for delayed image hiding. cancelAnimations and updateImageVisibility
     * drop every pending message on it, which is how a queued hide gets undone.
     */
    private Handler visibilityHandler;
    private BaseVideoPlayer customPlayer;
    private boolean autoPlayVideo;
    private IconTextView btnToggleSound;
    private boolean useFadeOutBlur = true;
    private com.bumptech.glide.request.RequestOptions requestOptions;
    /**
     * Corner radius in pixels applied to the loaded bitmap, where -1 means none. When
     * cornersRounded is set and there is no positive radius, the bitmap is drawn as a circle
     * instead.
     */
    float roundCornersRadius = -1;
    private AppCompatImageView imageView;
    private boolean transitionEnabled = false;
    private PlayerDelegate playerDelegate;
    boolean priorityImmediate;
    private String volumeOffText;
    private String volumeUpText;
    private TouchGestureHandler gestureDetector;
    private ExperienceListener experienceListener;
    boolean progressVisible = false;
    /**
     * When true, onDetachedFromWindow releases the delegate's player. Setting it to false keeps
     * the player alive across a detach.
     */
    boolean releaseOnDetach = true;
    boolean fadeOutImage = false;
    Stopwatch tracker;
    private View touchFeedbackView;
    private ProgressListener downloadListener;
    String currentUrl;
    /**
     * True while blurImageView shows a base64 blur or a placeholder drawable. hideBlurIfNeeded
     * reads it so it does nothing when no placeholder is on screen.
     */
    private boolean placeholderShown = false;
    /**
     * When false, handleVideoUri ignores video sources, and loadJsonFull shows only the play icon
     * and the thumbnail for a video.
     */
    private boolean videoAutoPlayable = true;
    private boolean forceVideoView = false;
    boolean videoLoop = true;
    private boolean playIconVisible = true;
    private boolean showToggleSound = true;
    /**
     * Tri-state. Null means loadedImageCache has no entry for the current URL, and true means that
     * bitmap was loaded before. loadJsonFull sets it, and it drives the blur placeholder and
     * download progress decisions.
     */
    Boolean isCached;
    /**
     * Set by onStarted or setIsPrepared. While it is false, startPlayback shows the bottom
     * buffering bar.
     */
    private boolean prepared = false;
    /**
     * When true, handleVideoUri hands the source to the player at once, and startPlayback skips
     * setting it again.
     */
    public boolean autoPrepareVideo = false;
    Uri videoUri;
    Uri playingUri;
    public boolean useVideoView = true;
    JSONObject mediaJson;
    JSONObject imageJson;
    public boolean showDownloadProgress = false;
    boolean playbackCompleted = false;
    MediaCallback playerListener;
    /**
     * Target size of the last load in pixels. -1 means unsized and 0 means cleared by reset.
     * fixSizeAndClear fills zeros from the view's size, and reloadContent reuses both values.
     */
    int requestWidth;
    int requestHeight;
    boolean playing = false;
    String imageUrl;
    boolean cornersRounded = false;
    /**
     * Ratio passed to customPlayer.createView. The PlayerDelegate path passes its own fixed ratio
     * instead, so setReusableViewAspectRatio affects only a custom player.
     */
    float aspectRatio = 1.3333334f;
    /**
     * Chooses how loadJsonFull sizes a local video. When true it scales the video view vertically;
     * when false it sets a TextureVideoView aspect ratio.
     */
    boolean usesNewPlayer = AndroidVersions.hasLollipopApis();
    /**
     * Scale mode passed when creating the player view and to setScaleMode. It stays 0 until
     * setReusableViewResizeMode changes it.
     */
    int resizeMode = 0;
    boolean muted;
    //set to this image view as an identifier for mute behavior
    private String muteKey = "image_view_mute";
    private boolean badgeEnabled = true;
    private String videoUrl;
    AppCompatImageView badgeImageView = null;
    /**
     * When true, handleVideoUri leaves the play icon hidden for a video that does not autoplay.
     */
    boolean showPlayIconOnlyOnToggle = false;

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Once a callback is set here, onProgress forwards every player tick to it and draws none of
     * its own progress bars.
     */
    public void setCraftMediaPlayerProgressListener(BaseVideoPlayer.ProgressCallback player) {
        this.progressListener = player;
    }

    private BaseVideoPlayer.ProgressCallback progressListener;

    public Handler getImageViewVisibilityHandler() {
        if (visibilityHandler == null) {
            visibilityHandler = new Handler(Looper.getMainLooper());
        }
        return visibilityHandler;
    }

    /**
     * Builds the video controls first, then returns the player surface. A custom player's view is
     * created once and cached in videoViewCache. Otherwise the delegate creates the view from its
     * player on every call, using resizeMode.
     */
    public View getVideoView() {
        initVideoControls();
        if (customPlayer != null) {
            if (videoViewCache == null) {
                videoViewCache = customPlayer.createView(this, aspectRatio, resizeMode);
            }
            return videoViewCache;
        } else {
            return playerDelegate.getVideoViewForView(this, resizeMode);
        }
    }

    public void hideBtnToggleSound() {
        if (btnToggleSound != null) {
            btnToggleSound.setVisibility(View.GONE);
        }
    }

    public void setShouldUseFadeOutBlurAnimation(boolean use) {
        this.useFadeOutBlur = use;
    }

    public IconTextView getBtnToggleSound() {
        if (btnToggleSound == null) {
            initVideoControls();
        }
        return btnToggleSound;
    }

    /**
     * Lazily builds the player delegate, the sound toggle and the bottom buffering bar. It is
     * synchronized, and it re-enters itself through the mute calls below; Java monitors are
     * reentrant, so the nested call does not block.
     */
    private synchronized void initVideoControls() {
        if (playerDelegate == null) {
            playerDelegate = new PlayerDelegate(getContext(), customPlayer);
            playerDelegate.preferCustomPlayer = forceVideoView;
            // playerDelegate is assigned before these calls on purpose. applyMuteWithKey reaches
            // updateVolumeIcon, which calls getBtnToggleSound and so re-enters this method. The
            // nested call finds a delegate, passes the first check and builds the controls.
            syncMuteFromKey();
            applyMuteState();
        }
        // bottomProgressBar is the last control built, so a non-null value means the controls
        // exist. That includes the case where the nested call above has just built them, which
        // stops a second set being added.
        if (bottomProgressBar != null) {
            return;
        }
        // Reloads the saved mute flag for muteKey, so a view built later picks up a mute choice
        // made by another view with the same key.
        muted = SessionManager.getInstance().getBooleanPref(muteKey);

        Stopwatch sw = new Stopwatch();
        sw.mark("videoView");

        getPlayIcon();
        sw.mark("playIcon");
        int btnPadding = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
        int textSize = ResourceUtils.getDimensionPixelSize(R.dimen.text_size_xxlarge);
        volumeOffText = LocalizedStrings.getString(R.string.icon_volume_off);
        volumeUpText = LocalizedStrings.getString(R.string.icon_volume_up);
        btnToggleSound = new IconTextView(getContext().getApplicationContext());
        btnToggleSound.setPadding(btnPadding, btnPadding, btnPadding, btnPadding);
        btnToggleSound.setGravity(Gravity.CENTER);
        btnToggleSound.setText(volumeOffText);
        btnToggleSound.setTextColor(Color.WHITE);
        btnToggleSound.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // -2 is WRAP_CONTENT; the toggle sits in the bottom-start corner with no margins.
        LayoutParams btnToggleParams = new LayoutParams(-2, -2, Gravity.START | Gravity.BOTTOM);
        btnToggleParams.leftMargin = 0;
        btnToggleParams.bottomMargin = 0;

        // The toggle stays hidden until playback. startPlayback fades it in only when
        // showToggleSound and audioEnabled are both true.
        btnToggleSound.setVisibility(View.GONE);
        btnToggleSound.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMute();
                updateVolumeIcon(isMuted());
            }
        });
        addView(btnToggleSound, btnToggleParams);
        sw.mark("btnToggleSound");
        // The layout is inflated with a null parent and its root is added as a separate container.
        // Its first child must be a ProgressBar, and that bar starts transparent and gone until
        // showBottomProgress animates it.
        ViewGroup bottomProgressContainer = (ViewGroup) inflate(getContext(), R.layout.image_view_progress_bar, null);
        bottomProgressBar = (ProgressBar) bottomProgressContainer.getChildAt(0);
        bottomProgressBar.setAlpha(0f);
        bottomProgressBar.setVisibility(View.GONE);
        addView(bottomProgressContainer, new LayoutParams(-1, -2, Gravity.BOTTOM | Gravity.LEFT));
        sw.mark("progressBarTop");
    }

    /**
     * Lazily inflates the bar that tracks playback position of a single video. The layout's first
     * child must be a ProgressBar. It spans the full width at the bottom and stays gone until
     * onProgress shows it.
     */
    public ProgressBar getDurationProgressView() {
        if (durationProgressView == null) {
            ViewGroup container = (ViewGroup) inflate(getContext().getApplicationContext(), R.layout.image_view_duration_bar, null);
            durationProgressView = (ProgressBar) container.getChildAt(0);
            durationProgressView.setVisibility(View.GONE);
            addView(container, new LayoutParams(-1, -2, Gravity.BOTTOM | Gravity.LEFT));
        }
        return durationProgressView;
    }

    /**
     * Lazily inflates the retry panel without attaching it. It starts transparent and gone;
     * showRetry adds and reveals it, and hideRetry or removeRetryImmediately takes it out again.
     */
    public View getRetryContainer() {
        if (retryContainer == null) {
            retryContainer = LayoutInflater.from(getContext()).inflate(R.layout.view_image_view_retry_container, null, false);
            TextView captionView = (TextView) retryContainer.findViewById(R.id.text_view_retry);
            captionView.setText(LocalizedStrings.getString(R.string.retry).toLowerCase());
            retryContainer.setAlpha(0f);
            retryContainer.setVisibility(View.GONE);
            // A tap hides the panel first and then lets errorListener restart loading. Without an
            // error listener the tap only hides the panel.
            retryContainer.findViewById(R.id.btn_replay_touch_feedback).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideRetry();
                    if (errorListener != null) {
                        errorListener.onRetry(retryContainer);
                    }
                }
            });
        }
        return retryContainer;
    }

    /**
     * retryShown stops the panel from being added twice. The panel is added only when it is not
     * already a child, and any exception is logged rather than thrown.
     */
    public void showRetry() {
        try {
            if (retryShown) {
                return;
            }
            int index = indexOfChild(getRetryContainer());
            if (index == -1) {
                addView(getRetryContainer());
                retryShown = true;
                ViewAnimations.show(getRetryContainer());
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The flag drops at once, but the panel leaves the hierarchy only when the 200 ms fade ends. A
     * showRetry call during the fade finds the panel still attached and therefore neither re-adds
     * nor re-reveals it.
     */
    public void hideRetry() {
        try {
            if (!retryShown) {
                return;
            }
            int index = indexOfChild(getRetryContainer());
            if (index != -1) {
                retryShown = false;
                ViewAnimations.fadeOut(getRetryContainer(), 200, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            removeView(getRetryContainer());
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

    /**
     * Synchronous removal used by reset. The animation listener is cleared first, so a running
     * fade-out's end callback cannot remove the panel later; then the panel is hidden and removed
     * at once.
     */
    public void removeRetryImmediately() {
        if (!retryShown) {
            return;
        }
        int index = indexOfChild(getRetryContainer());
        if (index != -1) {
            getRetryContainer().animate().setListener(null);
            getRetryContainer().animate().cancel();
            getRetryContainer().setAlpha(0);
            getRetryContainer().setVisibility(GONE);
            retryShown = false;
            removeView(getRetryContainer());
        }
    }

    /**
     * Makes the icon 15% of the shorter side, or 25% when 15% would be under 30 px. For example, a
     * 160x120 view gives size 120 and 18 px, which is below 30, so the width becomes 30 and the
     * height (int)(30 * 1.27) = 38. The result is stored on the icon's layout params, which are
     * updated in place when they already exist.
     */
    private int computePlayIconSize(int width, int height) {
        int size = width > height ? height : width;
        int playIconSize = Math.round(size * 0.15f);
        if (playIconSize < 30) {
            playIconSize = Math.round(size * .25f);
        }
        FrameLayout.LayoutParams iconParams = (LayoutParams) playIcon.getLayoutParams();
        int iconHeight = (int) (playIconSize * 1.27);
        if (iconParams == null) {
            iconParams = new FrameLayout.LayoutParams(playIconSize, iconHeight);
        } else {
            iconParams.width = playIconSize;
            iconParams.height = iconHeight;
        }
        iconParams.gravity = Gravity.CENTER;
        playIcon.setLayoutParams(iconParams);
        return playIconSize;
    }

    /**
     * Lazily adds the badge in the bottom-right corner. When a usable size is known, the badge is
     * sized once through resizeBadge.
     */
    public AppCompatImageView getBadgeImageView() {
        if (badgeImageView == null) {
            badgeImageView = new AppCompatImageView(getContext());
            badgeImageView.setImageResource(R.drawable.ic_badge_icon);
            badgeImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LayoutParams params = new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT);
            addView(badgeImageView, params);

            // Tries the declared layout size first, then the measured size, then the laid-out
            // size, and stops at the first pair where both sides are positive. When none
            // qualifies, onMeasure sizes the badge later.
            int viewWidth = 0, viewHeight = 0;
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (layoutParams != null) {
                viewWidth = layoutParams.width;
                viewHeight = layoutParams.height;
            }
            if (viewWidth <= 0 || viewHeight <= 0) {
                viewWidth = getMeasuredWidth();
                viewHeight = getMeasuredHeight();
            }
            if (viewWidth <= 0 || viewHeight <= 0) {
                viewWidth = getWidth();
                viewHeight = getHeight();
            }
            if (viewWidth > 0 && viewHeight > 0) {
                resizeBadge(viewWidth, viewHeight);
            }
        }
        return badgeImageView;
    }

    /**
     * While badges are enabled, the badge is created on demand. While disabled, an existing badge
     * is forced to GONE and no badge is created.
     */
    public void setBadgeVisibility(int visibility) {
        if (badgeEnabled) {
            if (getBadgeImageView() != null) {
                getBadgeImageView().setVisibility(visibility);
            }
        } else {
            if (badgeImageView != null && badgeImageView.getVisibility() != View.GONE) {
                badgeImageView.setVisibility(View.GONE);
            }
        }
    }

    public CustomImageView(Context context) {
        super(context);
        init(context, true, null);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, true, attrs);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, true, attrs);
    }

    public CustomImageView(Context context, boolean touchFeedback) {
        super(context);
        init(context, touchFeedback, null);
    }

    /**
     * Builds the permanent children in z-order: image at index 0, blur placeholder at 1, touch
     * overlay at 2, and the optional debug label at 3. resetToImage relies on the image being at
     * index 0 when it re-inserts the video view at index 1.
     */
    private void init(Context context, boolean touchFeedback, AttributeSet attrs) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            View rootView = findViewById(android.R.id.content);
            if (rootView != null) {
                rootView.setLayerType(LAYER_TYPE_HARDWARE, null);
            }
        }
        // One params object is shared by the image and blur views. Both fill the frame and are
        // centred.
        LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        audioEnabled = false;
        useVideoView = AndroidVersions.marshmallowOrLater;
        imageView = new AppCompatImageView(context);
        // addViewInLayout with preventRequestLayout set to true adds each child without a layout
        // pass. The single requestLayout at the end of init covers them all.
        addViewInLayout(imageView, getChildCount(), layoutParams, true);
        blurImageView = new AppCompatImageView(getContext());
        blurImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        blurImageView.setVisibility(GONE);
        addViewInLayout(blurImageView, getChildCount(), layoutParams, true);
        // A full-size overlay that receives clicks and draws the pressed-state drawable.
        // setOnClickListener and setOnLongClickListener register on it instead of on the frame.
        touchFeedbackView = new View(getContext().getApplicationContext());
        try {
            // When feedback is on, only the pressed-state background is set. When it is off, the
            // overlay is made neither clickable nor focusable, although a later setOnClickListener
            // makes it clickable again.
            if (touchFeedback) {
                touchFeedbackView.setBackgroundResource(R.drawable.touch_feedback_image_view);
            } else {
                touchFeedbackView.setClickable(touchFeedback);
                touchFeedbackView.setFocusable(touchFeedback);
            }
        } catch (RuntimeException e) {
            ErrorLogger.log(e);
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }

        LayoutParams touchParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addViewInLayout(touchFeedbackView, getChildCount(), touchParams, true);

        // The debug label exists only when one of the static debug flags is set at construction.
        // onMeasure, reset, setTag and the load methods write to it under the same flags.
        if (showDebugText || showTagText) {
            int textPadding = ResourceUtils.getDimensionPixelOffset(R.dimen.spacing_inset_half);
            debugTextView = new TextView(getContext());
            debugTextView.setShadowLayer(1.5f, 0, 1, Color.BLACK);
            debugTextView.setText("");
            debugTextView.setTextColor(Color.WHITE);
            debugTextView.setPadding(textPadding, textPadding, textPadding, textPadding);
            addViewInLayout(debugTextView, getChildCount(), new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT), true);
        }
        // The TypedArray is recycled in finally, so it is released even when reading the attribute
        // throws.
        if (attrs != null) {
            TypedArray a = null;
            try {
                a = context.obtainStyledAttributes(attrs, R.styleable.CustomImageView, 0, 0);
                if (a.getBoolean(R.styleable.CustomImageView_useDefaultRoundedCorners, false)) {
                    applyRoundedCorners();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                if (a != null) {
                    a.recycle();
                }
            }
        }
        requestLayout();
    }

    /**
     * With audio disabled the toggle is always hidden, whatever the mute state. Going through
     * getBtnToggleSound builds the controls on first use.
     */
    private void updateVolumeIcon(boolean muted) {
        if (audioEnabled) {
            getBtnToggleSound().setText(muted ? volumeOffText : volumeUpText);
        } else {
            getBtnToggleSound().setVisibility(GONE);
        }
    }

    /**
     * After the normal measure pass, sizes the lazily created overlays from the measure specs.
     * width and height stay -1 until some branch needs them, so the specs are read at most once.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = -1;
        int height = -1;
        // The play icon is sized only once, on the first measure after it exists while it is meant
        // to be visible. Later size changes keep the first size.
        if (playIcon != null && !playIconSized && playIconVisible) {
            width = MeasureSpec.getSize(widthMeasureSpec);

            height = MeasureSpec.getSize(heightMeasureSpec);

            computePlayIconSize(width, height);
            playIconSized = playIconVisible;
        }
        if (badgeImageView != null) {
            if (width == -1) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            if (height == -1) {
                height = MeasureSpec.getSize(heightMeasureSpec);
            }
            resizeBadge(width, height);
        }
        // Debug text is 5% of the shorter side. For example, 400x300 gives 15, which
        // setTextSize(float) treats as scaled pixels.
        if (showDebugText || showTagText) {
            if (width == -1) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            if (height == -1) {
                height = MeasureSpec.getSize(heightMeasureSpec);
            }
            int size = width > height ? height : width;
            int textSize = Math.round(size * 0.05f);
            debugTextView.setTextSize(textSize);
        }
    }

    /**
     * Makes the badge 40% of the shorter side, only once per view. For example, 300x200 gives a
     * square badge of 80 px; later calls return early because badgeSized is set.
     */
    private void resizeBadge(int width, int height) {
        if (badgeSized) {
            return;
        }
        if (badgeImageView != null) {
            int size = width > height ? height : width;
            int badgeWidth = Math.round(size * 0.4f);
            badgeImageView.getLayoutParams().width = badgeWidth;
            badgeImageView.getLayoutParams().height = badgeWidth;
            badgeSized = true;
        }
    }

    public void setBadgeEnabled(boolean enabled) {
        this.badgeEnabled = enabled;
    }

    /**
     * Clicks are routed to the overlay because it covers the whole frame and sits above the image.
     * The overlay is clickable only while a listener is set, so passing null lets touches fall
     * through again.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        touchFeedbackView.setClickable(l != null);
        touchFeedbackView.setOnClickListener(l);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        touchFeedbackView.setClickable(l != null);
        touchFeedbackView.setOnLongClickListener(l);
    }

    public void removeTouchFeedback() {
        removeView(touchFeedbackView);
    }

    public View getTouchFeedbackView() {
        return touchFeedbackView;
    }

    private com.bumptech.glide.RequestManager customRequestManager;

    public void setCustomRequestManager(com.bumptech.glide.RequestManager requestManager) {
        this.customRequestManager = requestManager;
    }

    /**
     * An injected RequestManager wins. Otherwise Glide is bound to the application context, so
     * requests follow the application's lifecycle rather than an activity's.
     */
    private com.bumptech.glide.RequestManager getGlide() {
        if (customRequestManager != null) {
            return customRequestManager;
        }
        return Glide.with(getContext().getApplicationContext());
    }

    public CustomImageView loadImage(String imageUrl) {
        return loadImageSized(imageUrl, -1, -1);
    }

    public CustomImageView loadImageWithSize(String imageUrl, ViewUtils.Size size) {
        return loadImageSized(imageUrl, size.width, size.height);
    }

    public CustomImageView loadImageSized(String imageUrl, int targetWidth, int targetHeight) {
        return loadImageSizedOptions(imageUrl, targetWidth, targetHeight, false);
    }

    /**
     * Clears per-load state, then either sends a video URL to the player or prepares a Glide
     * bitmap request that starts only when a loadWithCallback* method runs. With forceRequest,
     * even a video URL is loaded as an image.
     */
    public CustomImageView loadImageSizedOptions(String imageUrl, int targetWidth, int targetHeight, boolean forceRequest) {
        clearForLoad();
        requestWidth = targetWidth;
        requestHeight = targetHeight;
        this.imageUrl = imageUrl;
        prepared = false;
        // A video URL skips Glide entirely; imageRequest is nulled so a later loadWithCallback
        // does nothing.
        if (isVideoUrl(imageUrl) && !forceRequest) {
            imageRequest = null;
            loadVideoFromString(imageUrl);
        } else {
            stopVideoBeforeLoad();
            // The sized URL is built only when both sizes are given; -1 on either side loads the
            // URL as passed.
            if (targetWidth != -1 && targetHeight != -1) {
                imageUrl = buildSizedUrl(imageUrl, targetWidth, targetHeight);
            }
            imageRequest = getGlideBitmapRequestBuilder().load(imageUrl);
            requestOptions = new com.bumptech.glide.request.RequestOptions();
            updateImageVisibility();
        }
        // Stored after sizing, so it is the exact string the download progress listener compares
        // against.
        currentUrl = imageUrl;
        return this;
    }

    public CustomImageView showDrawable(Drawable drawable) {
        stopVideoBeforeLoad();
        imageView.setImageDrawable(drawable);
        updateImageVisibility();
        return this;
    }

    public CustomImageView showImageResource(int resId) {
        stopVideoBeforeLoad();
        imageView.setImageResource(resId);
        updateImageVisibility();
        return this;
    }

    public RequestBuilder<Bitmap> getGlideBitmapRequestBuilder() {
        return getGlide().asBitmap();
    }

    /**
     * Defaults to forceRequest = true through loadUriSized.
     */
    public CustomImageView loadUri(Uri uri) {
        return loadUriSized(uri, -1, -1);
    }

    /**
     * Wraps the URI as {"url": ...} so a video URI can go through loadJsonSizedOptions. Returns
     * null if building the JSON fails, and loadJsonFull then clears the media.
     */
    public JSONObject buildUrlJson(Uri uri) {
        try {
            JSONObject json = new JSONObject();
            json.putOpt("url", uri.toString());
            return json;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }

    public CustomImageView loadUriSized(Uri uri, int targetWidth, int targetHeight) {
        return loadUriSizedOptions(uri, targetWidth, targetHeight, true);
    }

    /**
     * A video URI goes through the JSON path, which always rebuilds the player state. Any other
     * URI becomes a pending Glide bitmap request.
     */
    public CustomImageView loadUriSizedOptions(Uri uri, int targetWidth, int targetHeight, boolean forceRequest) {
        clearForLoad();
        prepared = false;
        if (isVideoUri(uri)) {
            initVideoControls();
            imageRequest = null;
            loadJsonSizedOptions(buildUrlJson(uri), targetWidth, targetHeight, forceRequest);
        } else {
            stopVideoBeforeLoad();
            imageRequest = getGlideBitmapRequestBuilder().load(uri);
            requestOptions = new com.bumptech.glide.request.RequestOptions();
            updateImageVisibility();
        }
        // The size override applies only to the image branch, because the video branch leaves
        // imageRequest null.
        if (targetWidth > 0 && targetHeight > 0 && imageRequest != null && requestOptions != null) {
            requestOptions = requestOptions.override(targetWidth, targetHeight);
        }
        // Only the URI's path is stored, so download progress events for the full URI string will
        // not match it.
        currentUrl = uri.getPath();
        return this;
    }

    private void loadVideoFromString(String videoUrl) {
        handleVideoUri(Uri.parse(videoUrl));
    }

    public void play() {
        startPlayback();
    }

    /**
     * Does nothing while already playing. Otherwise it marks the view as playing, installs this
     * view as the progress listener, sets the source unless autoPrepareVideo has already done so,
     * shows buffering until onStarted marks it prepared, makes the video view visible, and starts
     * the player through prepare().
     */
    public void startPlayback() {
        boolean alreadyPlaying = playing;
        if (alreadyPlaying) {
            return;
        }
        setPlaying(true);
        getPlayer().setProgressListener(this);
        getPlayer().setCompletionCallback(null);
        // A story JSON takes precedence over a single URI. The one-shot state callback is attached
        // only when a source was set here.
        if ((videoUri != null || mediaJson != null) && !autoPrepareVideo) {
            if (mediaJson != null) {
                setPlayerJson(mediaJson);
            } else {
                setPlayerUri(videoUri);
            }
            attachPlayerListener();
        }
        if (!prepared) {
            showBottomProgress();
            if (tracker != null) {
                tracker.mark("startVideoLoad");
            }
        }
        showPlayIcon();
        if (getVideoView().getVisibility() != View.VISIBLE) {
            getVideoView().setVisibility(View.VISIBLE);
        }
        // Re-reads the saved mute flag, since another view sharing muteKey may have changed it,
        // and shows the matching icon.
        updateVolumeIcon(syncMuteFromKey());
        prepare();
        if (showToggleSound && audioEnabled) {
            ViewAnimations.fadeIn(getBtnToggleSound());
        }
    }

    /**
     * Installs a one-shot state callback. When it fires while playing, it hides buffering and the
     * blur, shows the sound toggle, and hides the still image; in every case it marks the playback
     * completed and notifies the media listener and the first-frame listener.
     */
    public void attachPlayerListener() {
        PlayerCompletionListener playerCompletionListener = new PlayerCompletionListener() {
            @Override
            public void onComplete() {
                hideProgressBottom();
                // Unregisters itself first, so the same state change cannot run this block twice.
                getPlayer().setStateCallback(null);
                if (playing) {
                    hideBlurIfNeeded();
                    if (btnToggleSound != null && showToggleSound) {
                        showVolumeButton();
                    }
                    if (imageView.getVisibility() == View.VISIBLE) {
                        hideImageAfterPlay();
                    }
                }

                playbackCompleted = true;
                if (playerListener != null) {
                    playerListener.onReady();
                }
                if (firstFrameListener != null) {
                    firstFrameListener.onFirstFrame();
                }
            }
        };
        getPlayer().setStateCallback(playerCompletionListener);
    }

    public void setOnRenderedFirstFrameListener(FirstFrameListener listener) {
        this.firstFrameListener = listener;
    }

    /**
     * Starts the player and marks the view as loaded without waiting for a ready event.
     */
    public void prepare() {
        getPlayer().start();
        loaded = true;
    }

    public void setVolume(float volume) {
        getPlayer().setVolume(volume);
    }

    /**
     * With audio enabled, the visibility is applied and remembered in showToggleSound. With audio
     * disabled, the toggle is forced to GONE whatever is asked.
     */
    public void setVolumeButtonVisibility(int visibility) {
        if (audioEnabled) {
            getBtnToggleSound().setVisibility(visibility);
            showToggleSound = visibility == View.VISIBLE && audioEnabled;
        } else {
            getBtnToggleSound().setVisibility(GONE);
        }
    }

    /**
     * Dereferences btnToggleSound directly, so the video controls must already have been built by
     * initVideoControls.
     */
    public void showVolumeButton() {
        btnToggleSound.setAlpha(1f);
        setVolumeButtonVisibility(View.VISIBLE);
    }

    public void setShowToggleSoundButton(boolean show) {
        this.showToggleSound = show;
        setVolumeButtonVisibility(showToggleSound ? View.VISIBLE : View.GONE);
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        if (storiesProgressView != null) {
            storiesProgressView.setPlaying(playing);
        }
    }

    public boolean hasVideoUri() {
        return videoUri != null;
    }

    public void cancelPendingCallbacks() {
        cancelAnimations(false);
    }

    /**
     * Drops every delayed visibility runnable. With clear set, it also stops any running image
     * animation.
     */
    public void cancelAnimations(boolean clear) {
        if (visibilityHandler != null) {
            visibilityHandler.removeCallbacksAndMessages(null);
        }
        if (clear) {
            imageView.animate().cancel();
        }
    }

    /**
     * Does nothing when not playing. Otherwise it cancels queued image hides, fades the still
     * image back in over 200 ms so it covers the paused video, pauses the player and hides the
     * buffering bar.
     */
    public void pausePlayback() {
        if (!playing) {
            return;
        }
        cancelPendingCallbacks();
        if (imageView.getVisibility() != View.VISIBLE) {
            ViewAnimations.fadeInDuration(imageView, 200);
        }
        setPlaying(false);
        getPlayer().pause();
        if (showToggleSound && btnToggleSound != null) {
            showVolumeToggle();
        }
        fadeOutPlayIcon();
        hideProgressBottom();
        getPlayer().setCompletionCallback(null);
    }

    /**
     * Pauses a playing video; un-pausing restarts it only when the view plays videos on its own
     * (autoPlayVideo) and has one.
     */
    public void setMediaPaused(boolean paused) {
        if (paused) {
            pausePlayback();
        } else if (autoPlayVideo && (videoUri != null || mediaJson != null)) {
            startPlayback();
        }
    }

    public void setMuteKey(String muteKey) {
        applyMuteKey(muteKey, false);
    }

    /**
     * Switches the preference key and reloads muted from it. Player volume and the icon stay as
     * they are until the next applyMute or sync call.
     */
    public void applyMuteKey(String muteKey, boolean saveValue) {
        this.muteKey = muteKey;
        muted = SessionManager.getInstance().getBooleanPref(this.muteKey);
    }

    public void setMute(boolean mute) {
        applyMute(mute, true);
    }

    public void applyMute(boolean mute, boolean save) {
        applyMuteWithKey(mute, save, muteKey);
    }

    /**
     * Maps mute to volume 0 and unmute to 1. With save set, the flag is written under the given
     * key so other views sharing that key follow it.
     */
    public void applyMuteWithKey(boolean mute, boolean save, String muteKey) {
        this.muted = mute;
        if (save) {
            SessionManager.getInstance().setBooleanPref(this.muted, muteKey);
        }
        float volume = this.muted ? 0 : 1;
        if (this.getPlayer() != null) {
            this.getPlayer().setVolume(volume);
        }
        updateVolumeIcon(mute);
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Stops the player, detaches this view's progress and completion callbacks, hides the
     * buffering bar, and clears playbackCompleted so the next start is treated as fresh.
     */
    public void stopPlayback() {
        setPlaying(false);
        getPlayer().stop();
        fadeOutPlayIcon();

        getPlayer().setProgressListener(null);
        getPlayer().setCompletionCallback(null);
        hideBottomProgress();
        playbackCompleted = false;
    }

    public void togglePlayback() {
        boolean playing = getPlayer().isLoaded();
        if (playing) {
            showPlayIcon();
            hideProgressBottom();
            if (showToggleSound && btnToggleSound != null) {
                ViewAnimations.show(btnToggleSound);
            }
        } else {
            getPlayIcon();
            fadeOutPlayIcon();
            if (showToggleSound && btnToggleSound != null) {
                showVolumeToggle();
            }
        }
        setPlaying(playing);
    }

    public void showVolumeToggle() {
        ViewAnimations.fadeOut(btnToggleSound);
    }

    public void releaseVideo() {
        stopPlayback();
        if (getVideoView() != null) {
            getVideoView().setVisibility(View.GONE);
        }
    }

    /**
     * Makes the still image visible at full opacity. It then moves the video view to index 1, just
     * above the image at index 0, so the blur placeholder and touch overlay stay on top.
     */
    public void resetToImage() {
        cancelPendingCallbacks();
        if (imageView.getVisibility() != View.VISIBLE) {
            imageView.animate().cancel();
            imageView.setAlpha(1f);
            imageView.setVisibility(View.VISIBLE);
        }
        if (getVideoView() != null) {
            View videoView = getVideoView();
            removeView(videoView);
            addView(videoView, 1);
        }
    }

    private void setPlayerJson(JSONObject json) {
        getPlayer().setConfig(json);
    }

    private void setPlayerUri(Uri uri) {
        getPlayer().setSource(uri);
        playingUri = uri;
    }

    /**
     * Does nothing when video is disabled. reset(false) keeps imageJson, so a video started from a
     * JSON load still knows its JSON. Without that JSON, the video URI doubles as imageUrl for
     * reloadContent.
     */
    private void handleVideoUri(Uri uri) {
        if (!videoAutoPlayable) {
            return;
        }
        reset(false);
        if (imageJson == null) {
            this.imageUrl = uri.toString();
        }
        this.videoUri = uri;
        if (videoUri != null && autoPrepareVideo) {
            setPlayerUri(videoUri);
        }
        if (autoPlayVideo) {
            hideBlurIfNeeded();
            play();
        } else if (playIconVisible && !showPlayIconOnlyOnToggle) {
            getPlayIcon().setVisibility(View.VISIBLE);
        }
    }

    public void setShowPlayIconOnlyOnToggle(boolean showPlayIconOnlyOnToggle) {
        this.showPlayIconOnlyOnToggle = showPlayIconOnlyOnToggle;
    }

    public ImageView getPlayIcon() {
        return getPlayIconView(-1, -1);
    }

    /**
     * Creates the icon once, hidden and at playIconAlpha. Its size comes from the given target
     * size, or else from the measured size, or else from the laid-out size.
     */
    public ImageView getPlayIconView(int targetWidth, int targetHeight) {
        if (playIcon == null) {
            playIcon = new AppCompatImageView(getContext());
            playIcon.setAlpha(playIconAlpha);
            playIcon.setImageResource(R.drawable.ic_play_icon_rounded);
            playIcon.setVisibility(GONE);
            int dimen1;
            int dimen2;
            if (targetWidth == -1 || targetHeight == -1) {
                if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
                    dimen1 = getMeasuredWidth();
                    dimen2 = getMeasuredHeight();
                } else {
                    dimen1 = getWidth();
                    dimen2 = getHeight();
                }
            } else {
                dimen1 = targetWidth;
                dimen2 = targetHeight;
            }
            FrameLayout.LayoutParams iconParams;
            // computePlayIconSize sets a 1.27-tall rectangle on the icon, but addView then
            // installs square params. The rectangle returns when onMeasure recomputes the size.
            int playIconSize = computePlayIconSize(dimen1, dimen2);
            iconParams = new LayoutParams(playIconSize, playIconSize);
            iconParams.gravity = Gravity.CENTER;
            addView(playIcon, iconParams);
        }
        return playIcon;
    }

    public void hidePlayIcon() {
        hidePlayIconAnimated(true);
    }

    public void hidePlayIconAnimated(boolean animate) {
        if (playIcon != null && playIcon.getVisibility() != View.GONE) {
            if (animate) {
                ViewAnimations.fadeOut(playIcon);
            } else {
                playIcon.setVisibility(View.GONE);
            }
        }
    }

    public void showPlayIcon() {
        if (playIcon != null) {
            ViewAnimations.fadeOut(playIcon);
        }
    }

    public void fadeOutPlayIcon() {
        if (playIcon != null) {
            ViewAnimations.fadeInTo(playIcon, playIconAlpha);
        }
    }

    /**
     * Resets everything, including imageJson, before a new load.
     */
    public void clearForLoad() {
        reset(true);
    }

    /**
     * Clears per-load bookkeeping: URLs, sizes, corner settings, cache state, retry panel, decoder
     * retry count and duration bar. It stops no video and clears no Glide request or bitmap.
     * imageOnly = false keeps imageJson for the video paths that call it mid-load.
     */
    public void reset(boolean imageOnly) {
        if (showDebugText) {
            debugTextView.setText("");
        }
        if (durationProgressView != null) {
            durationProgressView.setVisibility(View.GONE);
            durationProgressView.setProgress(0);
        }
        touchFeedbackView.setVisibility(View.VISIBLE);
        mediaJson = null;
        removeRetryImmediately();
        lastError = null;
        loaded = false;
        cancelAnimations(true);
        currentUrl = null;
        isCached = null;
        if (imageOnly) {
            imageJson = null;
        }
        decoderRetryCount = 0;
        mediaJson = null;
        imageUrl = null;
        requestHeight = 0;
        requestWidth = 0;
        cornersRounded = false;
        roundCornersRadius = -1;
        playbackCompleted = false;
    }

    /**
     * Only stores the request and fresh options, with no reset and no visibility change. Nothing
     * loads until a loadWithCallback* method runs.
     */
    public CustomImageView loadFile(File imageFile) {
        imageRequest = getGlideBitmapRequestBuilder().load(imageFile);
        requestOptions = new com.bumptech.glide.request.RequestOptions();
        return this;
    }

    public CustomImageView loadJson(JSONObject json) {
        return loadJsonOption(json, false);
    }

    /**
     * Uses the declared layout size; getLayoutParams() must be non-null. MATCH_PARENT is -1, so a
     * matching side reads as unsized.
     */
    public CustomImageView loadJsonWithLayout(JSONObject json, boolean useLayoutParams, boolean forceRequest) {
        if (useLayoutParams) {
            return loadJsonSizedOptions(json, getLayoutParams().width, getLayoutParams().height, forceRequest);
        }
        return loadJsonSizedOptions(json, -1, -1, forceRequest);
    }

    public CustomImageView loadJsonOption(JSONObject json, boolean useLayoutParams) {
        return loadJsonWithLayout(json, useLayoutParams, true);
    }

    public CustomImageView loadJsonWithSize(JSONObject json, ViewUtils.Size size) {
        return loadJsonSized(json, size.width, size.height);
    }

    public CustomImageView loadJsonSized(JSONObject json, int targetWidth, int targetHeight) {
        return loadJsonSizedOptions(json, targetWidth, targetHeight, true);
    }

    public CustomImageView loadJsonSizedOptions(JSONObject json, int targetWidth, int targetHeight, boolean forceRequest) {
        return loadJsonFull(json, targetWidth, targetHeight, null, forceRequest);
    }

    public CustomImageView loadJsonWithPlaceholder(JSONObject json, int targetWidth, int targetHeight, Drawable placeholderDrawable) {
        return loadJsonFull(json, targetWidth, targetHeight, placeholderDrawable, true);
    }

    /**
     * Central JSON load. A null JSON clears the media. Otherwise per-load state is reset and the
     * JSON is classed as video (a "mediaSequence" type or a video URL) or image; for a video the
     * thumbnail URL is picked as the image to show underneath. Then a Glide request is prepared
     * and a blur or placeholder is chosen.
     */
    public CustomImageView loadJsonFull(JSONObject json, int targetWidth, int targetHeight, Drawable placeholderDrawable, boolean forceRequest) {
        if (json == null) {
            clearMedia();
            return this;
        }
        if (AppFlags.debugEnabled) {
            instances.add(this);
        }
        clearForLoad();
        this.requestWidth = targetWidth;
        this.requestHeight = targetHeight;
        imageJson = json;
        if (showDebugText) {
            float ratio = targetWidth / (float) targetHeight;
            debugTextView.setText(targetWidth + "x" + targetHeight + "(" + ratio + ")");
        }
        // The null fallback makes a missing "url" read as null rather than an empty string, so the
        // later null checks work.
        String url = json.optString("url", null);
        boolean local = false;
        if (url != null) {
            local = url.startsWith("file:");
        }
        String type = json.optString("type");
        boolean videoRequest = false;
        if ("mediaSequence".equals(type) || (url != null && isVideoUrl(url))) {
            videoRequest = true;
        }
        placeholderShown = false;
        // Cancels any blur fade from the previous load without its listener, so that listener
        // cannot act on the new placeholder.
        blurImageView.animate().setListener(null).cancel();
        if (videoRequest) {
            videoUrl = url;
            imageRequest = null;

            // Player setup happens only when video is allowed and the caller forces it. Otherwise
            // only the play icon and thumbnail are shown.
            if (videoAutoPlayable && forceRequest) {
                if (local) {
                    if (usesNewPlayer) {
                        int width = json.optInt("originalWidth", -1);
                        int height = json.optInt("originalHeight", -1);
                        // Only portrait local videos are scaled. For example, an original 720x1280
                        // in a 400x300 target gives ratio 0.5625 and scaleY = 400 * 0.5625 / 300 =
                        // 0.75.
                        if (width != -1 && height != -1 && height > width) {
                            float ratio = width / (float) height;
                            ((ViewGroup) getVideoView()).setScaleY(targetWidth * ratio / targetHeight);
                        }
                    } else if (targetWidth != -1 && targetHeight != -1) {
                        if (getVideoView() instanceof TextureVideoView) {
                            ((TextureVideoView) getVideoView()).setAspectRatio(targetWidth, targetHeight);
                        }
                    }
                } else {
                    // A remote video resets any scaling or aspect ratio left by an earlier local
                    // video, but only when a delegate already exists.
                    if (playerDelegate != null) {
                        if (usesNewPlayer) {
                            ViewGroup videoView = (ViewGroup) getVideoView();
                            if (videoView != null) {
                                videoView.setScaleY(1f);
                            }
                        } else {
                            if (getVideoView() instanceof TextureVideoView) {
                                ((TextureVideoView) getVideoView()).setAspectRatio(-1, -1);
                            }
                        }
                    }
                }
                if ("mediaSequence".equals(type)) {
                    setStories(json);
                } else {
                    loadVideoFromString(url);
                }
                // A local video that will not autoplay shows its frame at 100 ms as a still
                // preview.
                if (!autoPlayVideo && local) {
                    getVideoView().setVisibility(View.VISIBLE);
                    getPlayer().seekTo(100L);
                }
            } else {
                getPlayIcon().setVisibility(View.VISIBLE);
            }

            // For a video, the image to show is "thumbUrl", or else the url of the first entry in
            // "previews". When neither exists, url stays null and no image request is made.
            url = json.optString("thumbUrl", null);
            if (url == null) {
                JSONArray previewsJson = json.optJSONArray("previews");
                if (previewsJson != null && previewsJson.length() > 0) {
                    JSONObject thumbUrlJson = previewsJson.optJSONObject(0);
                    url = thumbUrlJson.optString("url", null);
                }
            }
        } else {
            stopVideoBeforeLoad();
            updateImageVisibility();
        }
        if (url != null) {
            // With either size unknown, Glide loads straight into the image view now. imageRequest
            // is nulled, so a later loadWithCallback is a no-op for this load.
            if (targetWidth == -1 || targetHeight == -1) {
                imageRequest = null;
                getGlide().load(url).into(imageView);
            } else {
                // Remote, non-external images get a server-side sized URL and keep the current
                // requestOptions. Local or external ones load as given and are resized by Glide,
                // or get no options when a size is not positive.
                if (!local && !json.optBoolean("external", false)) {
                    url = buildSizedUrl(url, targetWidth, targetHeight);
                    imageRequest = getGlideBitmapRequestBuilder().load(url);
                } else {
                    imageRequest = getGlideBitmapRequestBuilder().load(url);
                    requestOptions = new com.bumptech.glide.request.RequestOptions();
                    if (targetWidth > 0 && targetHeight > 0) {
                        requestOptions = requestOptions.override(targetWidth, targetHeight).centerCrop();
                    } else {
                        requestOptions = null;
                    }
                }
            }
            // For a video, the placeholder drawable is also shown directly in the image view.
            if (videoRequest && placeholderDrawable != null) {
                showDrawable(placeholderDrawable);
            }
        }
        // The base64 blur shows only for a URL never loaded before; an empty or missing "b64"
        // hides the blur view. A caller-supplied placeholder always takes the blur view's place.
        if (placeholderDrawable == null) {
            String b64Image = json.optString("b64");
            isCached = loadedImageCache.get(url);
            if (!TextUtils.isEmpty(b64Image) && isCached == null) {
                blurImageView.setImageBitmap(BitmapUtils.decodeBase64(b64Image));
                blurImageView.setAlpha(1f);
                blurImageView.setVisibility(View.VISIBLE);
                placeholderShown = true;
            } else {
                blurImageView.setVisibility(GONE);
            }
        } else {
            placeholderShown = true;
            blurImageView.setImageDrawable(placeholderDrawable);
            blurImageView.setVisibility(View.VISIBLE);
        }
        // Overwrites the earlier value with the chosen image URL, which may be sized or a
        // thumbnail, so progress events match the request actually sent.
        currentUrl = url;
        return this;
    }

    /**
     * Shows the preview media's base64 blur as the placeholder of the pending load, unless that
     * image was loaded before. A null preview, or one without "b64", keeps the current placeholder.
     */
    public CustomImageView setPreviewMedia(JSONObject previewMedia) {
        if (previewMedia != null) {
            String b64Image = previewMedia.optString("b64");
            if (!TextUtils.isEmpty(b64Image) && isCached == null) {
                blurImageView.setImageBitmap(BitmapUtils.decodeBase64(b64Image));
                blurImageView.setAlpha(1f);
                blurImageView.setVisibility(View.VISIBLE);
                placeholderShown = true;
            }
        }
        return this;
    }

    /**
     * Shows the drawable only while an image request is pending and the drawable is not null;
     * otherwise it does nothing.
     */
    public CustomImageView setDrawableIfLoaded(Drawable drawable) {
        if (imageRequest != null && drawable != null) {
            imageView.setImageDrawable(drawable);
        }
        return this;
    }

    public CustomImageView applyCenterCrop() {
        if (requestOptions != null) {
            requestOptions = requestOptions.centerCrop();
        }
        return this;
    }

    public CustomImageView applyCircleCrop() {
        if (requestOptions != null) {
            requestOptions = requestOptions.circleCrop();
        }
        return this;
    }

    /**
     * Overrides the decode size only when both sides are positive and options exist, and records
     * them as the request size.
     */
    public CustomImageView setLocalSize(int width, int height) {
        if (showDebugText) {
            float ratio = (float) width / (float) height;
            debugTextView.setText(width + "x" + height + " (" + ratio + ") (local)");
        }
        if (requestOptions != null && width > 0 && height > 0) {
            this.requestWidth = width;
            this.requestHeight = height;
            requestOptions = requestOptions.override(width, height);
        }
        return this;
    }

    /**
     * Without a positive radius, loadWithCallbackFull draws the bitmap as a circle.
     */
    public CustomImageView setRoundedCorners() {
        cornersRounded = true;
        return this;
    }

    public float getRoundCornersRadius() {
        return roundCornersRadius;
    }

    public CustomImageView setRoundCornersRadius(float roundCornersRadius) {
        this.roundCornersRadius = roundCornersRadius;
        return this;
    }

    /**
     * Applies only to the next load, because loadWithCallbackFull switches the flag off again.
     */
    public CustomImageView enableTransition() {
        transitionEnabled = true;
        return this;
    }

    /**
     * Turns the 200 ms cross-fade of the next loaded image on or off (off is the default).
     */
    public void setFadeIn(boolean fadeIn) {
        transitionEnabled = fadeIn;
    }

    public void setPriorityImmediate(boolean immediate) {
        this.priorityImmediate = immediate;
    }

    /**
     * Starts the pending request with no callback; reloadContent uses it that way.
     */
    public void clearLoadCallback() {
        loadWithCallback(null);
    }

    public void loadWithCallback(final LoadCallback callback) {
        loadWithCallbackOptions(callback, false);
    }

    public void loadWithCallbackOptions(final LoadCallback callback, boolean blurAlwaysFade) {
        loadWithCallbackFull(callback, blurAlwaysFade, false);
    }

    /**
     * Wraps decodeBitmap for running on an executor. Glide's blocking get must not run on the main
     * thread.
     */
    public static Callable<Bitmap> createBitmapCallable(final Context context, final String url, final int width, final int height, final int orientation, final boolean isThread) {
        return () -> decodeBitmap(context, url, width, height, orientation, isThread);
    }

    private static Bitmap decodeBitmap(Context context, String url, int width, int height, int orientation, boolean isSync) throws Exception {
        return decodeBitmapSync(context, url, width, height, orientation, isSync);
    }

    /**
     * Builds the sized, and optionally rotated, URL and then blocks until Glide returns the
     * bitmap. With sync it decodes at width x height; otherwise it decodes at the original size.
     * Any failure is logged and returns null.
     */
    public static Bitmap decodeBitmapSync(Context context, String url, int width, int height, int orientation, boolean sync) {
        try {
            url = buildImageUrl(url, width, height, orientation);
            RequestBuilder<Bitmap> requestBuilder = Glide.with(context).asBitmap().load(url);
            Bitmap bitmap = null;
            if (sync) {
                bitmap = (Bitmap) requestBuilder.submit(width, height).get();
            } else {
                bitmap = (Bitmap) requestBuilder.submit().get();
            }
            return bitmap;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    /**
     * Starts the pending request into a fresh target that owns display and callbacks. A null
     * imageRequest returns at once and the callback is never called.
     */
    public void loadWithCallbackFull(final LoadCallback callback, boolean blurAlwaysFade, boolean useInstantOptions) {
        if (imageRequest == null) {
            return;
        }
        // The priority override is applied only when options exist.
        if (priorityImmediate && requestOptions != null) {
            requestOptions = requestOptions.priority(Priority.IMMEDIATE);
        }
        if (useInstantOptions) {
            requestOptions.signature(new com.bumptech.glide.signature.ObjectKey(Long.valueOf(System.currentTimeMillis())));
        }
        // This branch loads into its own target, which sets the bitmap and calls the callback
        // directly. It skips requestOptions, the transition, progress tracking and
        // loadedImageCache.
        if (blurAlwaysFade) {
            try {
                hideBlur();
                glideTarget = new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        if (callback != null) {
                            callback.onFailed();
                        }
                    }

                    @Override
                    public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                        imageView.setImageBitmap(bitmap);
                        if (callback != null) {
                            callback.onLoaded();
                        }
                    }
                };
                targetRequest = imageRequest.into(glideTarget).getRequest();
            } catch (Exception e) {
                ErrorLogger.log(e);
                hideBlur();
                if (callback != null) {
                    callback.onFailed();
                }
            }
            return;
        }
        // download progress is only reported for images that were not loaded before
        boolean trackProgress = showDownloadProgress && (isCached == null || !isCached);
        // Snapshot of the flag, because it is switched off below before the bitmap arrives.
        final boolean addTransition = transitionEnabled;
        glideTarget = new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                if (showDownloadProgress) {
                    cancelDownloadListener();
                }
                if (callback != null) {
                    callback.onFailed();
                }
            }

            @Override
            public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                if (showDownloadProgress) {
                    cancelDownloadListener();
                }
                // Recording the URL makes later loads of it skip the blur placeholder and progress
                // tracking.
                if (currentUrl != null) {
                    loadedImageCache.put(currentUrl, true);
                }

                Drawable drawable = null;
                // A positive radius rounds the corners, and cornersRounded alone makes a circle.
                // With the transition on, the drawable is kept for the cross-fade instead of being
                // shown at once.
                if (cornersRounded || roundCornersRadius > 0) {
                    androidx.core.graphics.drawable.RoundedBitmapDrawable roundedBitmapDrawable =
                            androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    if (roundCornersRadius > 0) {
                        roundedBitmapDrawable.setCornerRadius(roundCornersRadius);
                    } else {
                        roundedBitmapDrawable.setCircular(true);
                    }
                    if (!addTransition) {
                        imageView.setImageDrawable(roundedBitmapDrawable);
                    } else {
                        drawable = roundedBitmapDrawable;
                    }
                } else {
                    if (!addTransition) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        drawable = new BitmapDrawable(bitmap);
                    }
                }

                // Cross-fades over 200 ms from whatever is on screen, or else from the frame
                // background, or else from a flat placeholder colour, into the new bitmap.
                if (addTransition) {
                    Drawable placeholderDrawable = imageView.getDrawable();
                    if (placeholderDrawable == null) {
                        placeholderDrawable = getBackground();
                    }
                    if (placeholderDrawable == null) {
                        int emptyColor = ResourceUtils.getColor(R.color.image_placeholder_background);
                        placeholderDrawable = new ColorDrawable(emptyColor);
                    }
                    Drawable[] layers = new Drawable[2];
                    layers[0] = placeholderDrawable;
                    layers[1] = drawable;
                    TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
                    transitionDrawable.setCrossFadeEnabled(true);
                    transitionDrawable.startTransition(200);
                    imageView.setImageDrawable(transitionDrawable);

                }
                if (placeholderShown && useFadeOutBlur) {
                    hideBlur();
                    if (callback != null) {
                        callback.onLoaded();
                    }
                } else {
                    hideBlur();
                    if (callback != null) {
                        callback.onLoaded();
                    }
                }
                // Set last, after the bitmap is shown and the callback has run.
                loaded = true;
            }
        };

        // Any previous listener is removed first, so at most one listener per view is registered
        // with GlideProgressManager.
        if (trackProgress) {
            if (downloadListener != null) {
                GlideProgressManager.removeListener(downloadListener);
            }
            downloadListener = new ProgressListener() {

                long lastBytesRead;
                long lastTotal;
                boolean lastDone;
                boolean firstProgress = true;

                @Override
                public void onProgress(String url, long bytesRead, long total, boolean done, GlideException e) {
                    // Ignores events for other URLs, including the previous load of this view
                    // after currentUrl has changed.
                    if (currentUrl == null || !currentUrl.equals(url)) {
                        return;
                    }
                    // Repeated events with the same byte count and done flag are dropped before
                    // anything is posted.
                    if (lastBytesRead == bytesRead && lastDone == done) {
                        return;
                    }
                    // When the total size is unknown, the mask is shown at 0% and never advances.
                    if (total <= 0) {
                        MainThreadExecutor.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setProgress(0);
                                showProgress();
                            }
                        });
                    } else {
                        // UI work is posted to the main handler, so the view is touched only on
                        // the main thread. When the download is done, the listener unregisters
                        // itself.
                        lastBytesRead = bytesRead;
                        lastTotal = total;
                        lastDone = done;
                        MainThreadExecutor.mainHandler.post(() -> updateProgress(bytesRead, total));
                        if (done) {
                            GlideProgressManager.removeListener(this);
                        }
                    }
                }

                private void updateProgress(long bytesRead, long total) {
                    // Integer percent, truncated. For example, 512 of 2048 bytes gives (int)(0.25
                    // * 100) = 25, shown as "25%".
                    int progress = (int) (bytesRead * 1f / total * 100);
                    if (firstProgress) {
                        firstProgress = false;
                        showProgress();
                    }
                    setProgress(progress);
                }
            };
            GlideProgressManager.addListener(downloadListener);
        } else {
            cancelDownloadListener();
        }
        // transitionEnabled is reset here; blurAlwaysFade is false on this path, so the fade
        // applies to this load only.
        if (transitionEnabled) {
            transitionEnabled = blurAlwaysFade;
            imageRequest.transition(com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions.withCrossFade(300));
        }
        if (requestOptions != null) {
            imageRequest.apply(requestOptions);
        }
        // The Request is kept, and clearRequest clears the target through Glide.
        targetRequest = imageRequest.into(glideTarget).getRequest();
    }

    public void hideBlurIfNeeded() {
        if (placeholderShown) {
            hideBlur();
        }
    }

    /**
     * Hides the placeholder at once, without a fade, and detaches any blur animation listener.
     */
    public void hideBlur() {
        blurImageView.animate().setListener(null);
        blurImageView.setVisibility(GONE);
        placeholderShown = false;
    }

    public void setBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public Drawable getDrawable() {
        return imageView.getDrawable();
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Cancels the Glide load into this view's target and forgets the request, the video source and
     * the corner settings. imageJson and imageUrl are kept.
     */
    public void clearRequest() {
        mediaJson = null;
        loaded = false;
        videoUri = null;
        cornersRounded = false;
        roundCornersRadius = -1f;
        imageRequest = null;
        if (glideTarget != null) {
            getGlide().clear(glideTarget);
        }
    }

    /**
     * Empties the image view, hides the blur and the badge, and turns autoplay off, so it must be
     * switched on again before the next video should autoplay.
     */
    public void clearImage() {
        autoPlayVideo = false;
        imageView.setImageBitmap(null);
        imageView.destroyDrawingCache();
        hideBlur();
        videoUri = null;
        if (badgeImageView != null) {
            badgeImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Pauses a ready player, then clears the request, the bitmap and the download listener. It
     * keeps imageJson and imageUrl, which is what lets fixSizeAndClear and reloadContent restore
     * the content later.
     */
    public void clearMedia() {
        try {
            if (playerDelegate != null && playerDelegate.getOrCreatePlayer().isReady()) {
                playerDelegate.getOrCreatePlayer().pause();
            }
            if (playIcon != null) {
                playIcon.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        cancelImageAnimation();
        clearRequest();
        clearImage();
        cancelDownloadListener();
    }

    /**
     * The removal runs later on the main thread and reads downloadListener at that time. It
     * therefore acts on whichever listener is stored then, and it also hides the progress mask.
     */
    void cancelDownloadListener() {
        if (downloadListener == null) {
            return;
        }
        MainThreadExecutor.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                GlideProgressManager.removeListener(downloadListener);
                hideProgress();
                downloadListener = null;
            }
        });
    }

    public void setTouchFeedbackViewVisibility(int visibility) {
        touchFeedbackView.setVisibility(visibility);
    }

    public static String buildSizedUrl(String url, int width, int height) {
        return buildImageUrl(url, width, height, -1);
    }

    /**
     * Returns null for empty input. Local paths and "/m/v" URLs come back unchanged. Any other URL
     * gets size, crop, rotation and format suffixes appended in that order.
     */
    public static String buildImageUrl(String url, int width, int height, int orientation) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (url.startsWith("/data") || url.startsWith("/mnt") || URLUtil.isFileUrl(url)) {
            return url;
        }
        if (url.contains("/m/v")) {
            return url;
        }
        // round the width up to a step of 10 (50 above 180px) and cap both sides at 1500px
        int crop = width > 180 ? 50 : 10;
        // For example, 333x250: 333 > 180 so the step is 50, mod = 33, width rises to 350 and
        // height to (int)(350 * 250 / 333) = 262, giving "=s350=h262". A width of 0 or -1 leaves
        // mod at or below zero and adds no size suffix.
        int mod = (width % crop);
        if (mod > 0) {
            float ratio = height / (float) width;
            width = width + (crop - mod);
            height = (int) (width * ratio);
        }
        // Caps one side at a time and keeps the ratio. For example, 2000x1000 becomes 1500x750.
        // Height is checked after width, so both caps can apply.
        if (width > 1500) {
            int newHeight = (int) Math.ceil(height * (1500d / width));
            int newWidth = 1500;
            width = newWidth;
            height = newHeight;
        }
        if (height > 1500) {
            int newHeight = 1500;
            int newWidth = (int) Math.ceil(width * (1500d / height));
            width = newWidth;
            height = newHeight;
        }
        // Equal sides give "=s<n>-c"; for example, 100x100 gives "=s100-c". Unequal sides add
        // "=h<height>".
        if (width > 0) {
            url = url + "=s" + width;
            if (height > 0 && width == height) {
                url = url + "-c";
            } else if (height > 0) {
                //specify both width and height
                url = url + "=h" + height;
            }
        }

        if (orientation != -1) {
            url = url + "=r" + orientation;
        }

        // From API 20 up, ".webp" is appended after all other suffixes.
        if (Build.VERSION.SDK_INT >= 20) {
            url = url + ".webp";
        }
        return url;
    }

    public void setMask(int resId) {
        touchFeedbackView.setBackgroundResource(resId);
    }

    /**
     * Hides the video surface and the play icon before an image load. The surface is touched only
     * when a delegate exists and its player is ready.
     */
    public void stopVideoBeforeLoad() {
        if (playerDelegate != null && playerDelegate.getOrCreatePlayer().isReady()) {
            getVideoView().setVisibility(View.GONE);
        }
        if (playIcon != null) {
            playIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates and adds the download mask with a 0 to 100 determinate bar. There is no guard; the
     * getters call it only while their field is null.
     */
    public void initProgressMask() {
        progressMaskContainer = LayoutInflater.from(getContext().getApplicationContext()).inflate(R.layout.view_image_view_progress_mask, null);
        progressText = (TextView) progressMaskContainer.findViewById(R.id.view_progress_text_view);
        progressBar = (ProgressBar) progressMaskContainer.findViewById(R.id.view_progress_progress_bar);
        progressBar.setMax(100);
        progressBar.setIndeterminate(false);
        addView(progressMaskContainer);
    }

    public View getProgressViewContainer() {
        if (progressMaskContainer == null) {
            initProgressMask();
        }
        return progressMaskContainer;
    }

    public ProgressBar getProgressBarBottom() {
        if (bottomProgressBar == null) {
            initVideoControls();
        }
        return bottomProgressBar;
    }

    public ProgressBar getProgressBar() {
        if (progressBar == null) {
            initProgressMask();
        }
        return progressBar;
    }

    public TextView getProgressViewTextView() {
        if (progressText == null) {
            initProgressMask();
        }
        return progressText;
    }

    /**
     * Shows the mask only when it is hidden: alpha is set to 0, the view is made visible, and
     * resetProgress then clears it to 0 and animates it in.
     */
    public void showProgress() {
        if (getProgressViewContainer().getVisibility() != VISIBLE) {
            getProgressViewContainer().setAlpha(0f);
            getProgressViewContainer().setVisibility(VISIBLE);
            resetProgress();
        }
    }

    public void resetProgress() {
        getProgressBar().setProgress(0);
        getProgressViewTextView().setText("");
        ViewAnimations.show(getProgressViewContainer());
    }

    public void hideProgress() {
        ViewAnimations.fadeOut(getProgressViewContainer());
    }

    public void setProgress(int progress) {
        getProgressBar().setProgress(progress);
        getProgressViewTextView().setText(progress + "%");
    }

    /**
     * Only the URI's path is checked, so a video marker in the query string is not seen.
     */
    public static boolean isVideoUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        String path = uri.getPath();
        return isVideoUrl(path);
    }

    /**
     * "/m/v" is matched case-sensitively, and ".mp4" anywhere in the string case-insensitively.
     * For example, "clip.MP4?x=1" counts as video.
     */
    public static boolean isVideoUrl(String uri) {
        if (uri == null) {
            return false;
        }
        if (uri.contains("/m/v")) {
            return true;
        }
        String path = uri.toLowerCase();
        if (path.contains(".mp4")) {
            return true;
        }
        return false;
    }

    public void setAutoPlayVideo(boolean autoPlayVideo) {
        this.autoPlayVideo = autoPlayVideo;
    }

    public void setVideoLoop(boolean videoLoop) {
        applyVideoLoop(videoLoop, true);
    }

    /**
     * The first flag becomes the player's auto-start setting and the second its looping.
     * setVideoLoop always passes true for looping.
     */
    public void applyVideoLoop(boolean videoLoop, boolean loop) {
        this.videoLoop = videoLoop;
        getPlayer().setAutoStart(this.videoLoop);
        getPlayer().setLooping(loop);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void togglePlayPause() {
        if (playing) {
            pausePlayback();
        } else {
            play();
        }
    }

    public void setPlayIconVisible(boolean visible) {
        this.playIconVisible = visible;
    }

    /**
     * Shows or hides the video controls: the play icon and the sound toggle. With animate the
     * sound toggle fades instead of switching at once.
     */
    public void setControlsVisible(boolean visible, boolean animate) {
        setPlayIconVisible(visible);
        if (!visible) {
            hidePlayIconAnimated(animate);
        }
        if (animate) {
            showToggleSound = visible;
            if (visible) {
                ViewAnimations.fadeIn(getBtnToggleSound());
            } else {
                ViewAnimations.fadeOut(getBtnToggleSound());
            }
        } else {
            setShowToggleSoundButton(visible);
        }
    }

    public CustomImageView self() {
        return this;
    }

    /**
     * Unlike hideBottomProgress, it also does nothing when the bar was never created.
     */
    public void hideProgressBottom() {
        if (bottomProgressBar != null && progressVisible) {
            hideBottomProgress();
        }
    }

    @Override
    public void onStopped() {
        updateImageVisibility();
    }

    /**
     * Either fades the image out, or hides it after 80 ms on the visibility handler, so a
     * cancelAnimations or updateImageVisibility in that window keeps it visible.
     */
    private void hideImageAfterPlay() {
        if (fadeOutImage) {
            fadeOutImage();
        } else {
            cancelAnimations(true);
            getImageViewVisibilityHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageView.setVisibility(View.GONE);
                }
            }, 80);
        }
    }

    /**
     * After 100 ms, fades the image to 0 over 400 ms. At the end it becomes GONE with alpha
     * restored to 1, so a later setVisibility(VISIBLE) shows it fully opaque. A cancelled fade
     * restores alpha through cancelImageAnimation.
     */
    public void fadeOutImage() {
        cancelPendingCallbacks();
        getImageViewVisibilityHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imageView.animate().setListener(null);
                imageView.animate().cancel();
                imageView.setAlpha(1f);
                imageView.animate().setDuration(400).alpha(0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        imageView.animate().setListener(null);
                        cancelImageAnimation();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        imageView.animate().setListener(null);
                        imageView.setVisibility(View.GONE);
                        imageView.setAlpha(1f);
                    }
                });
            }
        }, 100);
    }

    public void cancelImageAnimation() {
        imageView.removeCallbacks(null);
        imageView.animate().setListener(null);
        imageView.animate().cancel();
        imageView.setAlpha(1f);
    }

    /**
     * Always drops queued hides. While playing it leaves the image as it is; otherwise it stops
     * any image animation and makes the image visible at full opacity.
     */
    private void updateImageVisibility() {
        if (visibilityHandler != null) {
            visibilityHandler.removeCallbacksAndMessages(null);
        }
        boolean playing = isPlaying();
        if (playing) {
            return;
        }
        if (imageView.getVisibility() != VISIBLE) {
            cancelImageAnimation();
            imageView.setVisibility(View.VISIBLE);
        }
    }

    public BaseVideoPlayer getCustomCraftMediaPlayer() {
        return customPlayer;
    }

    public void applyMuteState() {
        applyMuteWithKey(muted, true, muteKey);
    }

    /**
     * Creates the delegate on first use. Unlike initVideoControls, this path does not copy
     * forceVideoView into preferCustomPlayer.
     */
    public BaseVideoPlayer getPlayer() {
        if (playerDelegate == null) {
            playerDelegate = new PlayerDelegate(getContext(), customPlayer);
            syncMuteFromKey();
            applyMuteState();
        }
        BaseVideoPlayer player = this.playerDelegate.getOrCreatePlayer();
        if (player != null) {
            return player;
        }
        return null;
    }

    public void toggleMute() {
        setMute(!muted);
    }

    public boolean syncMuteFromKey() {
        return syncMuteState(muteKey);
    }

    /**
     * Reads the saved flag. When it differs from the current state it is applied and saved back
     * under the same key. The returned value is the saved one either way.
     */
    public boolean syncMuteState(String muteKey) {
        boolean muted = SessionManager.getInstance().getBooleanPref(muteKey);
        if (this.muted != muted) {
            applyMuteWithKey(muted, true, muteKey);
        }
        return muted;
    }


    /**
     * Holds one player for a view and creates it on first use; it can be passed between views
     * through setCustomImageViewDelegate.
     */
    public static class PlayerDelegate {

        boolean preferCustomPlayer = false;
        private final Context context;
        BaseVideoPlayer player;

        public PlayerDelegate(Context context, BaseVideoPlayer player) {
            this.context = context;
            this.player = player;
        }

        public PlayerDelegate(Context context) {
            this(context, null);
        }

        public void release() {
            if (player != null) {
                player.release();
            }
        }

        /**
         * TextureVideoPlayer2 is chosen when preferCustomPlayer is set or the Lollipop APIs are
         * missing; otherwise VideoPlayer is chosen. The player is created once and reused.
         */
        public BaseVideoPlayer getOrCreatePlayer() {
            if (player == null) {
                if (preferCustomPlayer || !AndroidVersions.hasLollipopApis()) {
                    player = new TextureVideoPlayer2(context);
                } else {
                    player = new VideoPlayer(context);
                }
            }
            return player;
        }

        public View getVideoViewFor(CustomImageView view) {
            return getVideoViewForView(view, 0);
        }

        /**
         * Always passes the same fixed ratio, independent of the view's aspectRatio field.
         */
        public View getVideoViewForView(CustomImageView view, int resizeMode) {
            BaseVideoPlayer player = getOrCreatePlayer();
            View videoView = player.createView(view, 1.3333334f, resizeMode);
            return videoView;
        }
    }

    /**
     * Moves the render callback from the old delegate's player to the new one's, so only the
     * current player reports to this view. Passing null just detaches.
     */
    public void setCustomImageViewDelegate(PlayerDelegate delegate) {
        if (playerDelegate != null) {
            playerDelegate.getOrCreatePlayer().setRenderCallback(null);
        }
        playerDelegate = delegate;
        if (playerDelegate != null) {
            playerDelegate.getOrCreatePlayer().setRenderCallback(this);
        }
    }

    public void attachDelegateListener() {
        if (playerDelegate != null) {
            playerDelegate.getOrCreatePlayer().setRenderCallback(this);
        }
    }

    public void attachProgressListener() {
        if (playerDelegate != null) {
            playerDelegate.getOrCreatePlayer().setProgressListener(this);
        }
    }

    public PlayerDelegate getCustomImageViewDelegate() {
        return playerDelegate;
    }

    public void setAutoPrepareVideo(boolean preparePlayer) {
        this.autoPrepareVideo = preparePlayer;
    }

    public void setShouldReleaseOnDetachedFromWindow(boolean release) {
        releaseOnDetach = release;
    }

    /**
     * Releases the player when the view leaves the window, unless releaseOnDetach was cleared.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (playerDelegate != null && releaseOnDetach) {
            playerDelegate.release();
        }
    }

    public void setIsPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public void seekTo(int position) {
        getPlayer().seekTo((long) position);
    }

    public void seekToFrame(int frame) {
        getPlayer().setRepeatMode(frame);
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Detaches the delegate from this view and empties its player reference without releasing the
     * player, so whoever still holds the player keeps it usable.
     */
    public void releaseDelegate() {
        if (playerDelegate != null) {
            PlayerDelegate delegate = playerDelegate;
            clearDelegate();
            delegate.player = null;
        }
    }

    /**
     * Also forgets the custom player and the cached video view, so the next getVideoView builds a
     * fresh delegate and view.
     */
    public void clearDelegate() {
        if (playerDelegate != null) {
            customPlayer = null;
            playerDelegate = null;
            videoViewCache = null;
        }
    }

    public void setFadeOutImageView(boolean fade) {
        fadeOutImage = fade;
    }

    public void setImageViewVisibility(int visible) {
        getImageView().setVisibility(visible);
    }

    /**
     * A zero size (cleared by reset) becomes the current laid-out size. If that is also zero it
     * becomes -1, so reloadContent loads unsized instead of with a zero size.
     */
    public void fixSizeAndClear() {
        if (requestWidth == 0) {
            requestWidth = getWidth();
            if (requestWidth == 0) {
                requestWidth = -1;
            }
        }
        if (requestHeight == 0) {
            requestHeight = getHeight();
            if (requestHeight == 0) {
                requestHeight = -1;
            }
        }
        clearMedia();
    }

    /**
     * Restarts the last load from imageJson, or else from imageUrl, with the stored size. The
     * clearLoadCallback call is what starts the Glide request.
     */
    public void reloadContent() {
        if (imageJson != null) {
            loadJsonSized(imageJson, requestWidth, requestHeight).clearLoadCallback();
        } else if (!TextUtils.isEmpty(imageUrl)) {
            loadImageSized(imageUrl, requestWidth, requestHeight).clearLoadCallback();
        }
    }

    /**
     * Marks the player as prepared, so later startPlayback calls skip the buffering bar.
     */
    @Override
    public void onStarted() {
        prepared = true;
        if (playerListener != null) {
            playerListener.onStarted();
        }
    }

    int decoderRetryCount = 0;
    /**
     * Handler() binds to the constructing thread's looper; it is used only to delay decoder
     * retries.
     */
    Handler mainHandler = new Handler();

    /**
     * Errors for a URI other than the current video are dropped. Decoder initialisation failures
     * are retried. Any other error is logged, passed on, shown through the retry panel when an
     * error listener exists, and ends with playback stopped.
     */
    @Override
    public void onError(Throwable e, Uri uri) {
        if (videoUri != null && uri != null) {
            if (!uri.equals(videoUri)) {
                //ignore errors from a previous video
                return;
            }
        }
        // Each retry replaces any pending one and waits 200 ms. With maxDecoderRetries = 3, the
        // fourth decoder failure is handled as a normal error.
        if (e != null && e instanceof ExoPlaybackException && e.getCause() != null && e.getCause() instanceof MediaCodecRenderer.DecoderInitializationException) {
            if (decoderRetryCount < maxDecoderRetries) {
                mainHandler.removeCallbacksAndMessages(null);
                mainHandler.postDelayed(() -> CustomImageView.this.retryPlayback(), 200);
                decoderRetryCount++;
                return;
            }
        }
        if (e != null) {
            ErrorLogger.log(e);
        }
        if (playerListener != null) {
            playerListener.onError(e, uri);
        }
        lastError = e;
        if (errorListener != null) {
            showRetry();
        }

        stopPlayback();

        if (errorListener != null) {
            errorListener.onError(e);
        }
    }

    /**
     * With an error listener, the retry is left to it; otherwise playback is started again
     * directly.
     */
    private void retryPlayback() {
        if (errorListener != null) {
            errorListener.onRetry(getRetryContainer());
        } else {
            play();
        }
    }

    /**
     * Re-applies and saves the mute state, removes the blur, makes the video view visible, and
     * then re-syncs the icon from the preference before notifying the listener.
     */
    @Override
    public void onReady() {
        setMute(isMuted());
        hideBlurIfNeeded();
        showPlayIcon();
        View videoView = getVideoView();
        if (videoView.getVisibility() != View.VISIBLE) {
            videoView.setVisibility(View.VISIBLE);
        }
        boolean playbackCompleted = isPlaybackCompleted();
        if (playbackCompleted) {
            hideProgressBottom();
        }

        boolean muted = syncMuteFromKey();
        updateVolumeIcon(muted);
        if (playerListener != null) {
            playerListener.onReady();
        }
        loaded = true;
    }

    @Override
    public void onBufferUpdate(int percent) {
        if (playerListener != null) {
            playerListener.onBufferUpdate(percent);
        }
    }

    int downloadSize = 0;

    /**
     * Sizes the download mask to 64 dp with a small label, computing both values once per view.
     * Turning progress off only clears the flag and leaves the mask as it is.
     */
    public void setShowDownloadProgress(boolean show) {
        showDownloadProgress = show;
        if (show) {
            if (downloadSize == 0) {
                downloadSize = ScreenUtils.dpToPx(getContext(), 64);
            }
            if (downloadTextSize == 0) {
                downloadTextSize = ResourceUtils.getDimensionPixelOffset(R.dimen.text_size_xxsmall);
            }
            getProgressBar().getLayoutParams().width = downloadSize;
            getProgressBar().getLayoutParams().height = downloadSize;
            getProgressViewTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, downloadTextSize);
            getProgressViewContainer().setBackgroundColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.overlay_color_loading));
        }
    }

    int downloadTextSize = 0;

    /**
     * Prepends a fixed host, so the path must start with "/" for a well-formed result.
     */
    public static String withCdnHost(String url) {
        return "https://img.photo-cdn.example" + url;
    }

    /**
     * Does nothing while video plays; otherwise it fades the image in from alpha 0 and drops
     * queued hides first.
     */
    public void fadeIn(Animator.AnimatorListener listener) {
        cancelPendingCallbacks();
        if (isPlaying()) {
            return;
        }
        imageView.setAlpha(0f);
        ViewAnimations.show(imageView, listener);
    }


    /**
     * Loads a clip sequence. The touch overlay is hidden so touches reach onTouchEvent, where
     * story gestures work while mediaJson is set. Nothing more happens without a "medias" array.
     */
    public void setStories(JSONObject stories) {
        if (stories == null) {
            return;
        }
        reset(false);
        touchFeedbackView.setVisibility(View.GONE);
        mediaJson = stories;
        initVideoControls();
        JSONArray medias = stories.optJSONArray("medias");
        if (medias != null) {
            StoryClipsView storiesProgress = getStoriesProgressView();
            storiesProgress.setVisibility(VISIBLE);
            storiesProgress.setClipsCount(medias.length());
            storiesProgress.setCurrentProgress(0, 0f);
            setPlayerJson(stories);
            // Auto-start lets the player move on through the clips. Without autoplay, the frame at
            // 100 ms is shown with the play icon as a still preview.
            getPlayer().setAutoStart(true);
            if (!autoPlayVideo) {
                getVideoView().setVisibility(View.VISIBLE);
                getPlayer().seekTo(100L);
                if (playIconVisible) {
                    getPlayIcon().setVisibility(View.VISIBLE);
                }
            } else {
                storiesProgress.setPlaying(true);
                getPlayer().start();
            }
            storiesProgress.invalidate();
        }
    }

    public void setReusableViewResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
        if (getPlayer() != null) {
            getPlayer().setScaleMode(resizeMode);
        }
    }

    public void setReusableViewAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * Removes the surface and releases the player, but only when a delegate exists.
     */
    public void removeVideoView() {
        if (playerDelegate != null) {
            View videoView = getVideoView();
            if (videoView != null) {
                removeView(videoView);
            }
            playerDelegate.release();
        }
    }

    @Override
    public void onFinished() {
        MediaCallback listener = playerListener;
        if (listener != null) {
            listener.onFinished();
        }
    }

    public void setCraftMediaPlayerListener(MediaCallback listener) {
        this.playerListener = listener;
    }

    /**
     * progressVisible stops repeated 600 ms fades in either direction.
     */
    public void showBottomProgress() {
        if (progressVisible) {
            return;
        }
        progressVisible = true;
        ViewAnimations.fadeInDuration(getProgressBarBottom(), 600);
    }

    public void hideBottomProgress() {
        if (!progressVisible) {
            return;
        }
        progressVisible = false;
        ViewAnimations.fadeOut(getProgressBarBottom(), 600);
    }

    public void setCustomPlayer(BaseVideoPlayer customPlayer) {
        this.customPlayer = customPlayer;
    }

    /**
     * Hides the buffering bar at once, clears the media and detaches the player callbacks. With
     * clearRequest, it also removes the child tagged "playerReusableView".
     */
    public void releaseReusableView(boolean clearRequest) {
        progressVisible = false;
        getProgressBarBottom().setVisibility(GONE);
        getProgressBarBottom().setAlpha(0f);
        clearMedia();
        setCustomImageViewDelegate(null);
        if (clearRequest) {
            View videoView = this.findViewWithTag("playerReusableView");
            if (videoView != null) {
                removeView(videoView);
            }
        }
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isPlaybackCompleted() {
        return playbackCompleted;
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        if (showTagText) {
            if (tag != null) {
                debugTextView.setText(tag.toString());
            } else {
                debugTextView.setText("");
            }
        }
    }

    /**
     * Before Lollipop this does nothing, since outline clipping needs API 21.
     */
    public void applyRoundedCorners() {
        if (AndroidVersions.lollipopOrLater) {
            setBackgroundResource(R.drawable.image_view_rounded_corners_bg);
            setClipToOutline(true);
        }
    }

    public void setOnErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setVideoAutoPlayable(boolean videoAutoPlayable) {
        this.videoAutoPlayable = videoAutoPlayable;
    }

    /**
     * Warms Glide's cache for a JSON image using the same sized URL that loadJsonFull builds.
     * Video entries and missing URLs are skipped, and failures are only logged.
     */
    public static void preloadImageJson(Context context, JSONObject imageJson, int width, int height) {
        try {
            if (imageJson == null || imageJson.optBoolean("isVideo")) {
                return;
            }
            String url = imageJson.optString("url", null);
            boolean local = url != null && url.startsWith("file:");
            if (url != null && !isVideoUrl(url)) {
                if (!local && (width > 0 && height > 0)) {
                    url = buildSizedUrl(url, width, height);
                }
                preloadUrl(context, true, url, width, height, local);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Skips a null context, empty URLs and video URLs. With isSize, a local file with a positive
     * size preloads at that size, and everything else preloads at original size. Without isSize,
     * only remote URLs preload, at Integer.MIN_VALUE, which is Glide's SIZE_ORIGINAL.
     */
    public static void preloadUrl(Context context, boolean isSize, String url, int width, int height, boolean isFile) {
        if (context == null) {
            return;
        }
        try {
            if (url == null || TextUtils.isEmpty(url)) {
                return;
            }
            if (!isVideoUrl(url)) {
                com.bumptech.glide.RequestManager requests = Glide.with(context.getApplicationContext());
                if (isSize) {
                    RequestBuilder<Bitmap> builder = requests.asBitmap();
                    if (isFile && width > 0 && height > 0) {
                        builder.load(url).preload(width, height);
                    } else {
                        builder.load(url).preload();
                    }
                } else {
                    if (!isFile) {
                        requests.load(url).preload(Integer.MIN_VALUE, Integer.MIN_VALUE);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Creates the clip progress strip once, hidden, along the bottom, with this view as its
     * listener.
     */
    public StoryClipsView getStoriesProgressView() {
        if (storiesProgressView == null) {
            storiesProgressView = new StoryClipsView(getContext());
            int padding = ResourceUtils.getDimensionPixelOffset(R.dimen.spacing_inset_half);
            storiesProgressView.setPadding(0, 0, padding, 0);
            storiesProgressView.setVisibility(View.GONE);
            storiesProgressView.setListener(this);
            int storiesHeight = StoryClipsView.getDefaultHeight();
            FrameLayout.LayoutParams storiesParams = new FrameLayout.LayoutParams(-1, storiesHeight, Gravity.BOTTOM);
            addView(storiesProgressView, storiesParams);
        }
        return storiesProgressView;
    }

    public void setForceVideoView(boolean forceVideoView) {
        this.forceVideoView = forceVideoView;
    }

    public Matrix getImageMatrix() {
        return imageView.getImageMatrix();
    }

    public void setImageMatrix(Matrix matrix) {
        imageView.setImageMatrix(matrix);
    }

    /**
     * With a forwarded listener set, nothing is drawn here. While playing, a story shows per-clip
     * progress and hides the duration bar; a single video shows the duration bar and hides the
     * story strip.
     */
    @Override
    public void onProgress(long current, long remaining, int currentPlayer, long position, long duration, int bufferedPercentage) {
        if (progressListener != null) {
            progressListener.onProgress(current, remaining, currentPlayer, position, duration, bufferedPercentage);
        } else {
            if (playing) {
                if (mediaJson != null) {
                    if (durationProgressView != null) {
                        durationProgressView.setVisibility(View.GONE);
                    }
                    StoryClipsView storiesProgress = getStoriesProgressView();
                    if (storiesProgress.getVisibility() != VISIBLE) {
                        storiesProgress.setVisibility(VISIBLE);
                    }
                    if (!storiesProgress.playing) {
                        storiesProgress.setPlaying(playing);
                    }
                    // The fraction within the current clip is position / duration; for example,
                    // 3000 of 12000 ms gives 0.25.
                    storiesProgress.updateProgress(currentPlayer, (position) / (float) duration);
                } else {
                    if (storiesProgressView != null) {
                        storiesProgressView.setVisibility(GONE);
                    }
                    ProgressBar progressBar = getDurationProgressView();
                    if (progressBar.getVisibility() != VISIBLE) {
                        progressBar.setVisibility(VISIBLE);
                    }
                    int progress = Math.round((current / (float) remaining) * 100);
                    if (AndroidVersions.nougatOrLater) {
                        progressBar.setProgress(progress, false);
                    } else {
                        progressBar.setProgress(progress);
                    }
                }
            }
        }
    }

    public void setExperienceListener(ExperienceListener experienceListener) {
        this.experienceListener = experienceListener;
    }

    /**
     * Pauses for a long press, reports the current player state, and fades the story strip out.
     */
    private void startGesture() {
        try {
            getPlayer().pause();
            if (experienceListener != null) {
                experienceListener.onProgressChanged(getPlayer().getState());
            }
            if (storiesProgressView != null) {
                ViewAnimations.fadeOut(storiesProgressView);
            }
            gestureActive = true;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Reverses startGesture: notifies the listener, shows the strip and restarts the player.
     */
    private void endGesture() {
        if (experienceListener != null) {
            experienceListener.onStarted();
        }
        if (storiesProgressView != null) {
            ViewAnimations.show(storiesProgressView);
        }
        getPlayer().start();
        gestureActive = false;
    }

    /**
     * Only stories consume touches here. Otherwise the frame's normal handling runs. Exceptions
     * from gesture handling are logged, and the event then goes to the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (mediaJson != null) {
                if (gestureDetector == null) {
                    gestureDetector = new TouchGestureHandler(new TouchGestureHandler.TouchGestureListener() {
                        @Override
                        public void onTap(MotionEvent event) {
                            // A tap in the left quarter calls reset and anywhere else calls
                            // prepare. For example, a 400 px wide view splits at 100 px.
                            int leftMargin = Math.round(getWidth() * .25f);
                            if (event.getX() < leftMargin) {
                                getPlayer().reset();
                            } else {
                                getPlayer().prepare();
                            }
                        }

                        @Override
                        public void onLongPress(MotionEvent event) {
                            gestureActive = true;
                            startGesture();
                        }

                        @Override
                        public void onLongPressEnd(MotionEvent event) {
                            gestureActive = false;
                            endGesture();
                        }
                    });
                }
                gestureDetector.handleTouch(event);
                return true;
            }
        } catch (IndexOutOfBoundsException e) {
            ErrorLogger.log(e);
        } catch (Throwable throwable) {
            ErrorLogger.log(throwable);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Enabling or disabling audio also shows or hides the sound toggle, and always mutes without
     * saving the preference.
     */
    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
        showToggleSound = this.audioEnabled;
        applyMute(true, false);
    }

    /**
     * Receives story gesture events: onStarted when a long press ends, onProgressChanged with the
     * player state when one begins.
     */
    public interface ExperienceListener {
        void onStarted();

        void onProgressChanged(int currentClip);
    }

    @Override
    public void onPlayIconClicked(StoryClipsView view, View moreButton) {
        togglePlayPause();
    }

    @Override
    public void onClipTouched(int clip, float pos, MotionEvent event) {
        getPlayer().setSpeed(clip, pos);
    }

    @Override
    public void onLongPressStart(StoryClipsView view, MotionEvent event) {
        startGesture();
    }

    @Override
    public void onLongPressEnd(StoryClipsView view, MotionEvent event) {
        endGesture();
    }

    public interface FirstFrameListener {
        void onFirstFrame();
    }

    /**
     * onRetry runs from the retry panel and from decoder retries; onError runs after playback has
     * stopped.
     */
    public interface ErrorListener {
        void onRetry(View retryView);

        void onError(Throwable throwable);
    }

    /**
     * Used only by loadWithCallback*; neither method is called when there is no pending image
     * request.
     */
    public interface LoadCallback {
        void onLoaded();

        void onFailed();
    }
}
