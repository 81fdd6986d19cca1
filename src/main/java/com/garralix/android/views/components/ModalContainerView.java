/*
 * Runs a full-screen overlay that zooms a preview from the on-screen rectangle of a source view up
 * to a target rectangle, fading the background to an overlay colour, and plays the reverse on
 * close. The preview is either a live camera view placed in a frame or a picture view.
 * showPreviewWithTitle measures both rectangles through updateRects and works out a uniform scale,
 * then either animates or jumps to the target. On completion it attaches the camera view, shows a
 * timed tooltip and schedules postLayoutRunnable to build the gallery grid. hidePreview runs the
 * same path backwards to finishHidePreview, and isOpen plus currentAnimator keep opening and
 * closing from overlapping. When the gallery is hidden, a horizontal strip of captured MediaItems
 * indexed by file path replaces the grid, and a crop panel compresses, crops and saves images on
 * AsyncTask background threads.
 */
package com.garralix.android.views.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.ContextUtils;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.FileUtils;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.callbacks.CameraStateListener;
import com.garralix.android.views.callbacks.VideoFinishListener;
import com.garralix.android.views.lists.HorizontalMediaAdapter;
import com.garralix.android.views.lists.MediaGridAdapter;
import com.lyft.android.scissors.CraftCropView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the HorizontalMediaCallback of the strip adapter, which showPreviewWithTitle creates
 * when the gallery is hidden, so strip taps arrive in onMediaClick and onActionClick.
 */
public class ModalContainerView extends FrameLayout implements HorizontalMediaAdapter.HorizontalMediaCallback {

    /**
     * Always this once initViews has run; it is the view whose background colour is animated and
     * whose click listener is swapped on each open.
     */
    private View               rootView;
    /**
     * Stored by hidePreview as scroll offset plus grid width and read back by
     * scrollGalleryToOffset, which subtracts the width again. For example, offset 400 and width
     * 1080 store 1480, and scrollBy then moves 400 px. It stays 0 until a close with a camera
     * view, so onGalleryLoaded does not scroll before then.
     */
    int                        galleryScrollOffset         = 0;
    /**
     * Subtracted from the vertical shift that updateRects applies to the picture target outside
     * landscape tablets.
     */
    private int                toolbarHeight               = 0;
    /**
     * Colour int 0, fully transparent, used as the start colour of the background fade on open and
     * its end colour on close.
     */
    private int                transparentColor            = 0;
    private int                overlayColor;
    private boolean            showVideoTooltip            = true;
    private TextView           titleText;
    RecyclerView               galleryRecyclerView;
    /**
     * Builds a new MediaGridAdapter for the grid each time it runs. It is posted 800 ms after an
     * animated camera open, run at once by a non-animated open that has no adapter yet, and
     * removed by hidePreview so it cannot fire after closing.
     */
    private Runnable           postLayoutRunnable          = new Runnable() {
                                                               // Tells the grid listener that the grid is up, then
                                                               // loads gallery items, except in editor mode.
                                                               private void onGalleryPresented() {
                                                                   if (galleryGridListener != null)
                                                                       galleryGridListener.onPrimaryAction();

                                                                   if (!isEditor)
                                                                       loadGalleryWhenReady();
                                                               }

                                                               @Override
                                                               public void run() {
                                                                   galleryAdapter = new MediaGridAdapter(galleryRecyclerView);
                                                                   // One-shot listener: it removes itself on the first
                                                                   // layout pass, so later layout passes do not queue
                                                                   // more reveals.
                                                                   galleryRecyclerView.getViewTreeObserver()
                                                                           .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                                                               @Override
                                                                               public void onGlobalLayout() {
                                                                                   ViewUtils.removeGlobalLayoutListener(
                                                                                                   galleryRecyclerView, this);

                                                                                   // Waits 300 ms after that first layout before
                                                                                   // notifying and making the grid fully visible.
                                                                                   postDelayed(() -> onLayoutSettled(), 300);
                                                                               }

                                                                               private void onLayoutSettled() {
                                                                                   onGalleryPresented();
                                                                                   galleryRecyclerView.setVisibility(VISIBLE);
                                                                                   galleryRecyclerView.setAlpha(1f);
                                                                               }
                                                                           });

                                                                   // The adapter's refresh-on-load mirrors the camera
                                                                   // view's locked flag; with no camera view it keeps
                                                                   // the adapter's own default.
                                                                   if (cameraView != null)
                                                                       galleryAdapter.setRefreshOnLoad(cameraView.isLockedFlag());
                                                                   galleryAdapter.setActionListener(new MediaGridAdapter.ActionListener() {
                                                                       @Override
                                                                       public void onCloudClick() {
                                                                           // Reads the outer field when the button is clicked,
                                                                           // so a setIsEditor call made after the grid was
                                                                           // built still takes effect.
                                                                           boolean isEditor = ModalContainerView.this.isEditor;
                                                                           if (isEditor) {
                                                                               if (galleryGridListener != null)
                                                                                   galleryGridListener.onDismissRequested();
                                                                           } else {
                                                                                   // Outside editor mode, opens the image picker on the
                                                                                   // first fragment when it is added, so the result
                                                                                   // goes to that fragment; otherwise it uses the
                                                                                   // activity. With no BaseActivity it falls back to
                                                                                   // the dismiss callback.
                                                                                   BaseActivity activity = ContextUtils
                                                                                           .getBaseActivity(getContext());
                                                                                   if (activity != null) {
                                                                                       List<Fragment> fragments = activity.getSupportFragmentManager()
                                                                                               .getFragments();
                                                                                       if (fragments != null && fragments.size() > 0
                                                                                                       && fragments.get(0).isAdded()) {
                                                                                           IntentLauncher
                                                                                                           .pickImage(fragments.get(0));
                                                                                       } else {
                                                                                           IntentLauncher.pickImage(activity);
                                                                                       }
                                                                                   } else if (galleryGridListener != null) {
                                                                                       galleryGridListener.onDismissRequested();
                                                                                   }
                                                                               }
                                                                           }

                                                                       @Override
                                                                       public void onGalleryClick() {
                                                                           boolean isEditor = ModalContainerView.this.isEditor;
                                                                           if (isEditor) {
                                                                               if (galleryGridListener != null)
                                                                                   galleryGridListener.onSecondaryAction();
                                                                           } else {
                                                                                   // Same picker routing as the cloud button; only the
                                                                                   // fallback callback differs (onSecondaryAction).
                                                                                   BaseActivity activity = ContextUtils
                                                                                           .getBaseActivity(getContext());
                                                                                   if (activity != null) {
                                                                                       List<Fragment> fragments = activity.getSupportFragmentManager()
                                                                                               .getFragments();
                                                                                       if (fragments != null && fragments.size() > 0
                                                                                                       && fragments.get(0).isAdded()) {
                                                                                           IntentLauncher
                                                                                                           .pickImage(fragments.get(0));
                                                                                       } else {
                                                                                           IntentLauncher.pickImage(activity);
                                                                                       }
                                                                                   } else if (galleryGridListener != null) {
                                                                                       galleryGridListener.onSecondaryAction();
                                                                                   }
                                                                               }
                                                                           }
                                                                       });

                                                                   // Editor mode hands taps to the listener given
                                                                   // through setOnGalleryMediaItemClickListener.
                                                                   // Otherwise a tap loads the tapped path into the
                                                                   // current camera view as a file URI, and it does
                                                                   // nothing once cameraView is null.
                                                                   if (isEditor)
                                                                       galleryAdapter.setItemClickListener(galleryItemClickListener);
                                                                   else
                                                                       galleryAdapter.setItemClickListener((view, path, isVideo,
                                                                                       gifPath, fileSize, isGoodQuality,
                                                                                       previewDrawable) -> {
                                                                                       if (cameraView != null) {
                                                                                                       File file = new File(path);
                                                                                                       Uri uri = Uri.fromFile(file);
                                                                                                       cameraView.showPreview(uri,
                                                                                                                       file, isVideo,
                                                                                                                       null,
                                                                                                                       false,
                                                                                                                       previewDrawable);
                                                                                       }
                                                                                   });
                                                               }
                                                           };
    /**
     * Main-thread handler that owns only the delayed tooltip dismissal, so removeCallbacks can
     * cancel it in dismissTooltip.
     */
    private Handler            handler                     = new Handler(Looper.getMainLooper());
    private Runnable           dismissTooltipRunnable      = new Runnable() {
                                                               @Override
                                                               public void run() {
                                                                   tooltipPopup.dismiss();
                                                               }
                                                           };
    /**
     * Source and target rectangles plus the target's global offset; updateRects replaces all three
     * objects on every call rather than reusing them.
     */
    private Rect               sourceRect                  = new Rect();
    private Rect               targetRect                  = new Rect();
    private Point              targetOffset                = new Point();
    private TextView           tooltipText;
    private View               btnDone;
    private Button             cropCancelButton;
    private Button             cropConfirmButton;
    private PopupWindow        tooltipPopup;
    private ContentLoadingProgressBar cropProgressBar;
    /**
     * The open or close AnimatorSet; isAnimating treats it as busy only while it reports
     * isRunning.
     */
    private AnimatorSet        currentAnimator;
    ModalContainerListener     modalContainerListener;
    private RecyclerView       mediasRecyclerView;
    private View               sourceView;
    private View               previewTarget;
    private View               cropContainer;
    private CraftCropView      cropView;
    private FrameLayout        previewFrame;
    private FrameLayout        previewFrameSizing;
    private CustomImageView    pictureImageView;
    private IconTextView       trashIcon;
    /**
     * The plain uniform scale of the last open, kept so a camera opened from the editor cover can
     * shrink back to its real size once the camera has finished.
     */
    private float              previewScale;
    /**
     * offsetY and offsetX are assigned only in the editorCoverContainer open branch and the
     * finished-camera close branch. Because they are not reset between opens, a later open keeps
     * whatever values they last held.
     */
    private float              offsetY                     = 0;
    private float              offsetX                     = 0;
    /**
     * Start scale of the open animation and end scale of the close. It equals the uniform scale,
     * except for the editor cover, where it is 1 percent of it.
     */
    private float              scaleFactor;
    /**
     * Forwarded to the camera view by setOrientation.
     */
    int                        orientation                 = 1;
    /**
     * Decides whether updateRects shifts the picture target left or right by padding.
     */
    private boolean            isRtl;
    private int                padding                     = 0;
    int                        spacingInset;
    int                        spacingInsetDouble;
    private int                tooltipMarginTop;
    /**
     * Set true at the start of an open and false at the start of a close, so isOpen() reports the
     * intended state even while an animation runs.
     */
    private boolean            isOpen;
    Animator                   currentTitleAnimator;
    /**
     * True between showTitle and hideTitle, making repeated calls to either one a no-op.
     */
    boolean                    titleAnimating              = false;

    /**
     * Non-null only between an open with a camera view and finishHidePreview, which detaches the
     * view and clears this field.
     */
    CustomCameraView           cameraView;
    /**
     * Minus 15 dp in pixels. The finished-camera close path uses it as a vertical offset, ending
     * the preview 15 dp above the source's top edge.
     */
    public int                 galleryOffsetX;
    MediaGridAdapter           galleryAdapter;
    /**
     * Bounds passed to setTints on the strip adapter when an open creates it; changing them later
     * only matters from the next open.
     */
    Integer                    mediaFilterMin;
    Integer                    mediaFilterMax;
    BaseActivity               activity;
    /**
     * previewSize is set only by setupModalCameraPreview(Size); previewSizeScaled keeps its width
     * and sets a 4:3 height, for example 900 wide gives 1200 high.
     */
    ViewUtils.Size             previewSize;
    ViewUtils.Size             previewSizeScaled;
    MediaGridAdapter.ItemClickListener galleryItemClickListener;
    MultipleCaptureListener    multipleCaptureListener;
    GalleryGridListener        galleryGridListener;
    HorizontalMediaAdapter     mediaListAdapter;
    public String              lastMediaPath;
    /**
     * Captured items in the order they were added. mediaByPath maps absolute file paths to the
     * same items, and an item still saving joins the map only once its saver reports a file.
     */
    public ArrayList<MediaItem> medias                     = new ArrayList<>();
    HashMap<String, MediaItem> mediaByPath                 = new HashMap<>();
    /**
     * When true, an open shows the horizontal strip of captured items and hides the grid; when
     * false, it shows the grid and hides the strip.
     */
    boolean                    galleryHidden;
    /**
     * In editor mode the preview never slides: it jumps into place on open, closes without
     * animation, and grid buttons call the listener instead of opening a picker.
     */
    boolean                    isEditor;

    /**
     * Each constructor goes through initViews, so every child lookup is done before any public
     * method can run.
     */
    public ModalContainerView(Context context) {
        super(context);
        initViews();
    }

    public ModalContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ModalContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Applies to the grid at once if it exists; the choice between strip and grid is read again on
     * the next open.
     */
    public void setGalleryHidden(boolean enabled) {
        galleryHidden = enabled;
        if (galleryRecyclerView != null) {
            if (galleryHidden) galleryRecyclerView.setVisibility(View.GONE);
            else galleryRecyclerView.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns a copy, so callers cannot change the internal list, and later opens or confirms do
     * not empty what they hold.
     */
    public ArrayList<MediaItem> getMedias() {
        return new ArrayList<>(medias);
    }

    /**
     * Inflates the layout into this view, looks up all children, builds the tooltip popup and
     * resolves the hosting BaseActivity.
     */
    private void initViews() {
        inflate(getContext(), R.layout.view_modal_camera_view, this);
        // Local variable that shadows the field of the same name; the field stays null here.
        ViewUtils.Size previewSize = ViewUtils.getHorizontalListItemSize(getContext());
        btnDone = findViewById(R.id.btn_done);
        // The done button is hidden and never shown again by any method of this view.
        btnDone.setVisibility(GONE);
        mediasRecyclerView = findViewById(R.id.medias_recycler_view);
        // The strip and the gallery grid share the row height from ViewUtils.getHorizontalListItemSize.
        mediasRecyclerView.getLayoutParams().height = previewSize.height;
        isRtl = ContextUtils.isCraftLocaleSupported(getContext());
        galleryOffsetX = -ScreenUtils.dpToPx(getContext(), 15);
        spacingInset = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
        spacingInsetDouble = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_double);
        titleText = findViewById(R.id.top_title_text_view);
        // Title and grid start invisible; showTitle and the open path fade them in.
        titleText.setAlpha(0f);
        galleryRecyclerView = findViewById(R.id.gallery_recycler_view);
        galleryRecyclerView.setAlpha(0f);
        galleryRecyclerView.setVisibility(GONE);
        galleryRecyclerView.getLayoutParams().height = previewSize.height;
        cropContainer = findViewById(R.id.crop_container);
        cropView = findViewById(R.id.crop_container_image_view);
        cropProgressBar = findViewById(R.id.crop_container_progress_bar);
        cropCancelButton = findViewById(R.id.crop_container_toolbar_btn_cancel);
        cropConfirmButton = findViewById(R.id.crop_container_toolbar_btn_confirm);
        setupCropButtons();
        View tooltipView = LayoutInflater.from(getContext()).inflate(R.layout.view_tooltip, null);
        tooltipText = tooltipView.findViewById(R.id.text_view_tooltip);
        tooltipMarginTop = ResourceUtils.getDimensionPixelSize(R.dimen.tooltip_margin_top);
        // The popup wraps its content and has no background drawable.
        tooltipPopup = new PopupWindow(tooltipView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tooltipPopup.setContentView(tooltipView);
        tooltipPopup.setBackgroundDrawable(null);
        overlayColor = ResourceUtils.getColor(R.color.overlay_color);
        rootView = this;
        previewFrame = findViewById(R.id.modal_camera_preview_frame);
        previewFrameSizing = findViewById(R.id.modal_camera_preview_frame_sizing);
        pictureImageView = findViewById(R.id.picture_preview_image_view);
        pictureImageView.setBackgroundResource(R.drawable.image_view_rounded_corners_bg);
        trashIcon = findViewById(R.id.picture_preview_trash_icon);
        this.padding = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
        // On Lollipop and later, the frame and the image view clip to their outlines so their
        // rounded backgrounds also clip the content.
        boolean lollipop = AndroidVersions.lollipopOrLater;
        if (lollipop) {
            previewFrame.setClipToOutline(lollipop);
            pictureImageView.setClipToOutline(lollipop);
        }
        // activity stays null unless the context resolves to a BaseActivity; loadGalleryWhenReady
        // then loads directly instead of going through the activity.
        Activity activity = ContextUtils.getActivity(getContext());
        if (activity != null && BaseActivity.class.isInstance(activity))
            this.activity = (BaseActivity) activity;
    }

    public void setMediaFilter(Integer min, Integer max) {
        this.mediaFilterMin = min;
        this.mediaFilterMax = max;
    }

    public void setToolbarHeight(int height) {
        toolbarHeight = height;
    }

    public int getToolbarHeight() {
        return toolbarHeight;
    }

    /**
     * Adding is idempotent because of the indexOfChild check, which matters since both open paths
     * can call this.
     */
    public void addCameraView(CustomCameraView cameraView) {
        if (!hasCameraView(cameraView))
            previewFrame.addView(cameraView);
    }

    public void removeCameraView(CustomCameraView cameraView) {
        if (hasCameraView(cameraView))
            previewFrame.removeView(cameraView);
    }

    public boolean hasCameraView(CustomCameraView cameraView) {
        return previewFrame.indexOfChild(cameraView) != -1;
    }

    /**
     * Reads both views' global visible rectangles and shifts the source by the target's global y
     * offset, so the two share one coordinate space. For a picture preview it also repositions the
     * target. On a landscape tablet with a layout width of 800 and a screen of 1920, it moves
     * right by 960 - 400 = 560. Otherwise, with a layout height of 1200 and a toolbar of 150, it
     * moves down by 600 - 150 = 450. It then moves the left edge by padding, in the direction set
     * by isRtl.
     */
    private void updateRects(View source, View target) {
        sourceRect = new Rect();
        targetRect = new Rect();
        targetOffset = new Point();
        source.getGlobalVisibleRect(sourceRect);
        target.getGlobalVisibleRect(targetRect, targetOffset);
        if (cameraView == null) {
            boolean angled = ViewUtils.isLandscapeTablet(getContext());
            if (angled) {
                int targetX = target.getLayoutParams().width / 2;
                targetX = ScreenUtils.getDisplayMetrics(getContext()).widthPixels / 2 - targetX;
                targetRect.offset(targetX, 0);
            } else {
                targetRect.offset(0, target.getLayoutParams().height / 2 - toolbarHeight);
            }
            if (isRtl) targetRect.left -= padding;
            else targetRect.left += padding;
        }
        sourceRect.offset(0, -targetOffset.y); // Subtract containerView offset
    }

    /**
     * Shorthand for an animated open with no title.
     */
    public void showWithListeners(View source, CustomCameraView cameraView, PreviewListener listener,
                                  OnClickListener trashClickListener, OnClickListener backClickListener) {
        showPreview(source, cameraView, true, listener, trashClickListener, backClickListener);
    }

    public void makeVisible() {
        setVisibility(VISIBLE);
    }

    /**
     * Same as showPreviewWithTitle with no title.
     */
    public void showPreview(View source, CustomCameraView cameraView, boolean animated, PreviewListener listener,
                            OnClickListener trashClickListener, OnClickListener backClickListener) {
        showPreviewWithTitle(source,cameraView,animated,listener,trashClickListener,backClickListener,null);
    }

    /**
     * Opens the overlay, choosing camera or picture mode from whether cameraView is null, and
     * strip or grid mode from galleryHidden. It then zooms the preview from the source view's
     * rectangle, or places it directly when not animated or in editor mode.
     */
    public void showPreviewWithTitle(View source, final CustomCameraView cameraView, boolean animated, PreviewListener listener,
                            OnClickListener trashClickListener, OnClickListener backClickListener,String title) {
        // Ignored while already open or while any open or close animation runs; hidePreview uses
        // the mirror guard.
        if (isOpen || isAnimating()) return;
        // Recorded before anything changes, so the non-animated path reloads the grid only if an
        // adapter survived from an earlier open.
        boolean hadAdapter = galleryAdapter != null;
        boolean slideBackground = true;
        boolean slide = animated;
        if (cameraView != null) {
            if (isEditor) cameraView.setBackgroundResource(0);
            else cameraView.setBackgroundResource(R.color.video_background);
        }
        lastMediaPath = null;
        // The background fades to the overlay colour unless a camera view is opened in editor
        // mode.
        slideBackground = cameraView == null || !isEditor;
        // Each open starts with new collections. Lists handed out earlier through getMedias or
        // onActionClick are separate copies and are not cleared.
        medias = new ArrayList<>();
        mediaByPath = new HashMap<>();
        // Strip mode gets a new adapter on every open. The camera's trash button then removes the
        // matching captured item by path; in grid mode the trash listener is cleared.
        if (galleryHidden) {
            mediaListAdapter = new HorizontalMediaAdapter(mediasRecyclerView);
            mediaListAdapter.setTints(mediaFilterMin, mediaFilterMax);
            mediaListAdapter.setActionListener(this);
            mediasRecyclerView.setVisibility(View.VISIBLE);
            if (cameraView != null)
                cameraView.setTrashClickListener(this::removeMediaByFile);
        } else {
            mediasRecyclerView.setVisibility(GONE);
            if (cameraView != null) cameraView.setTrashClickListener(null);
        }
        // Set before any animation starts, so a second call during the open returns early.
        isOpen = true;
        setVisibility(VISIBLE);
        rootView.requestFocus();

        if (currentAnimator != null) currentAnimator.cancel();
        // Tells the caller its preview is hidden at the start of the open as well, not only on
        // close.
        if (listener != null) listener.onPreviewHidden();
        if (trashClickListener != null) {
            trashIcon.setVisibility(View.VISIBLE);
            trashIcon.setOnClickListener(trashClickListener);
        } else trashIcon.setVisibility(View.GONE);
        // A back listener is used only for picture previews. In strip mode with a camera, a
        // background tap cancels the capture; in every other case, background taps do nothing.
        if (backClickListener != null && cameraView == null) rootView.setOnClickListener(backClickListener);
        else if (galleryHidden && cameraView != null) rootView.setOnClickListener(this::onBackgroundClick);
        else rootView.setOnClickListener(null);
        boolean titled = !TextUtils.isEmpty(title);
        if (titled)
            titleText.setText(title);
        // Camera mode zooms the frame that will host the camera view; picture mode zooms the image
        // view and disables grid refresh-on-load.
        if (cameraView != null) {
            this.cameraView = cameraView;
            previewFrame.setVisibility(View.VISIBLE);
            pictureImageView.setVisibility(View.GONE);
            previewTarget = previewFrame;
            if (galleryAdapter != null) galleryAdapter.setRefreshOnLoad(cameraView.isLockedFlag());
        } else {
            pictureImageView.setVolumeButtonVisibility(View.GONE);
            previewFrame.setVisibility(View.GONE);
            pictureImageView.setVisibility(View.VISIBLE);
            previewTarget = pictureImageView;
            if (galleryAdapter != null) galleryAdapter.setRefreshOnLoad(false);
        }
        this.sourceView = source;
        updateRects(source, previewFrameSizing);
        // A camera preview is pinned to the top of the container whatever the measured target top
        // was.
        if (cameraView != null) targetRect.top = 0;
        int targetBottom = targetRect.bottom;
        int InsetPadding = spacingInset;
        float scaleX = 1;
        float scaleY = 1;
        // Float division: a zero height yields Infinity or NaN, and a NaN comparison is false, so
        // that case takes the height branch.
        float targetAspect = (float) targetRect.width() / targetRect.height();
        float sourceAspect = (float) sourceRect.width() / sourceRect.height();
        // The source rectangle is widened or heightened to the target's aspect ratio, so the
        // uniform scale does not distort the preview. For a target of 1080x810 and a source of
        // 200x200, scale = 200/810 = 0.247 and offsetPx = (1080*0.247 - 200)/2 ≈ 33, so the left
        // and right edges each move out by 33 px.
        if (targetAspect > sourceAspect) { // Adjust for width
            scaleX = (float) sourceRect.height() / targetRect.height();
            scaleY = scaleX;
            float offsetPx = (targetRect.width() * scaleX - sourceRect.width()) / 2;
            if (isRtl) {
                sourceRect.right = (int) (sourceRect.right + offsetPx);
                sourceRect.left = (int) (sourceRect.left - offsetPx);
            } else {
                sourceRect.left = (int) (sourceRect.left - offsetPx);
                sourceRect.right = (int) (sourceRect.right + offsetPx);
            }
        } else { // Adjust for height
            scaleX = (float) sourceRect.width() / targetRect.width();
            scaleY = scaleX;
            float offsetPx = (targetRect.height() * scaleY - sourceRect.height()) / 2;
            sourceRect.top = (int) (sourceRect.top - offsetPx);
            sourceRect.bottom = (int) (sourceRect.bottom + offsetPx);
        }
        // A zero pivot makes scaling grow from the top-left corner, so the X and Y animations move
        // exactly that corner between the two rectangles.
        previewTarget.setPivotX(0);
        previewTarget.setPivotY(0);
        if (isEditor) slide = false;
        if (slide) {
            if (cameraView != null) {
                // Gallery loading starts alongside the zoom, but only with storage permission and
                // an existing adapter, which loadGalleryItems checks.
                if (PermissionUtils.hasStoragePermissions(getContext())) loadGalleryWhenReady();
                // From the editor cover, the preview starts at 1 percent of the fitted scale,
                // centred horizontally and 34 dp below the cover's camera icon plus half the
                // scaled width. For scale 0.2 and width 1080, scaleFactor is 0.002, the scaled
                // width is 2.16 and the start x is 540 - 1.08 ≈ 539. If the icon lookup throws,
                // offsetX and offsetY keep their earlier values.
                if ("editorCoverContainer".equals(source.getTag())) {
                    scaleFactor = scaleX * 0.01f;
                    int screenWidth = ScreenUtils.getScreenWidth(getContext());
                    float previewWidthFactored = previewFrameSizing.getLayoutParams().width * scaleFactor;
                    float offset =  previewWidthFactored / 2;
                    float centerOffsetX = ((float) screenWidth / 2) - offset;
                    try {
                        View iconView = source.findViewById(R.id.icon_camera);
                        offsetX = centerOffsetX;
                        offsetY = iconView.getTop() + ScreenUtils.dpToPx(getContext(), 34) + offset;
                    } catch (Exception e) {
                    }
                } else scaleFactor = scaleX;
            } else scaleFactor = scaleX;

            float sourceLeft = sourceRect.left;
            // The vertical offset is subtracted for camera previews and added for picture
            // previews.
            float sourceTop = cameraView != null ? sourceRect.top - offsetY : sourceRect.top + offsetY;
            AnimatorSet set = new AnimatorSet();
            AnimatorSet.Builder builder = set.play(ObjectAnimator.ofFloat(previewTarget, View.X, sourceLeft + offsetX, targetRect.left))
                    .with(ObjectAnimator.ofFloat(previewTarget, View.Y, sourceTop, targetRect.top))
                    .with(ObjectAnimator.ofFloat(previewTarget, View.SCALE_X, scaleFactor, 1f))
                    .with(ObjectAnimator.ofFloat(previewTarget, View.SCALE_Y, scaleFactor, 1f));
            if (slideBackground)
                builder.with(ObjectAnimator.ofObject(rootView, "backgroundColor", new ArgbEvaluator(), transparentColor,
                        overlayColor));
            // An existing grid fades in with the zoom; without an adapter, finishOpen creates the
            // grid once the zoom ends.
            if (cameraView != null && galleryAdapter != null) {
                if (galleryHidden) galleryRecyclerView.setVisibility(View.GONE);
                else {
                    galleryRecyclerView.setVisibility(VISIBLE);
                    builder.with(ObjectAnimator.ofFloat(galleryRecyclerView, View.ALPHA, galleryRecyclerView.getAlpha(), 1f));
                }
            }
            // Called even without a title, so the title is positioned and titleAnimating is set;
            // its fade joins the set only when a title was given.
            Animator titleAnimator = showTitle(true);
            if (titled && titleAnimator != null) builder.with(titleAnimator);
            // Inside this branch animated is always true, so the set runs for 300 ms.
            set.setDuration(animated ? 300 : 1);
            set.setInterpolator(new DecelerateInterpolator());
            // End and cancel both complete the open, so the camera is attached and the callbacks
            // fire even if the set is cancelled.
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    finishOpen();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    finishOpen();
                }

                // The camera view is attached only after the zoom, followed by the video tooltip
                // for 3 s. The grid adapter is built 800 ms later when none exists yet.
                private void finishOpen() {
                    currentAnimator = null;
                    if (cameraView != null) {
                        addCameraView(cameraView);
                        if (showVideoTooltip) {
                            showTooltip(getPreviewFrame(), R.string.long_tap_for_video, 3000);
                        }
                        if (galleryAdapter == null) {
                            if (galleryHidden) galleryRecyclerView.setVisibility(View.GONE);
                            else galleryRecyclerView.setVisibility(VISIBLE);
                            postDelayed(postLayoutRunnable, 800);
                        }
                    }
                    if (listener != null)
                        listener.onPreviewAnimationEnd(pictureImageView);
                    if (modalContainerListener != null) {
                        modalContainerListener.onOpenEnd(ModalContainerView.this);
                    }
                }
            });

            // onOpenStart fires before the set starts; currentAnimator is assigned right after
            // start, which is when isAnimating starts reporting busy.
            if (modalContainerListener != null) {
                modalContainerListener.onOpenStart(ModalContainerView.this);
            }

            set.start();
            currentAnimator = set;
        } else {
            currentAnimator = null;
            if (slideBackground) rootView.setBackgroundColor(overlayColor);
            if (modalContainerListener != null) modalContainerListener.onOpenStart(ModalContainerView.this);
            previewTarget.setPivotY(0);
            previewTarget.setPivotX(0);
            previewTarget.setX(targetRect.left);
            previewTarget.setY(targetRect.top);
            if (cameraView != null) {
                addCameraView(cameraView);
                if (showVideoTooltip) showTooltip(getPreviewFrame(), R.string.long_tap_for_video, 3000);
                if (galleryHidden) galleryRecyclerView.setVisibility(View.GONE);
                else if (galleryAdapter == null) {
                    galleryRecyclerView.setAlpha(1f);
                    galleryRecyclerView.setVisibility(VISIBLE);
                    // Builds the grid adapter synchronously instead of waiting for a delayed post.
                    if (postLayoutRunnable != null) postLayoutRunnable.run();
                } else {
                    galleryRecyclerView.setAlpha(1f);
                    galleryRecyclerView.setVisibility(VISIBLE);
                }
            }
            if (listener != null) listener.onPreviewAnimationEnd(pictureImageView);
            if (modalContainerListener != null) modalContainerListener.onOpenEnd(ModalContainerView.this);
            if (titled) showTitle(false);
            // When a grid adapter survived from an earlier open, it is cleared and reloaded once
            // the grid has been laid out.
            if (!galleryHidden && hadAdapter) galleryRecyclerView.post(this::onGalleryReady);
        }
        // Stores the plain fitted scale, not the editor-cover 1 percent factor.
        previewScale = scaleX;
    }

    /**
     * Uses the first non-null file's absolute path. Paths that are not in mediaByPath, including
     * those of items whose saving has not finished, are ignored.
     */
    private void removeMediaByFile(File file, File file1) {
        String path = null;
        if (file != null) path = file.getAbsolutePath();
        else if (file1 != null) path = file1.getAbsolutePath();
        if (path != null) {
            MediaItem item = mediaByPath.get(path);
            if (item != null) removeMedia(item);
        }
    }

    /**
     * Registered only in strip mode with a camera view, so cameraView is set when this is
     * installed.
     */
    private void onBackgroundClick(View view) {
        cameraView.cancelCapture();
    }

    /**
     * Clears the grid's items, then reloads them if storage permission is granted.
     */
    private void onGalleryReady() {
        scrollMediasToStart();
        if (PermissionUtils.hasStoragePermissions(getContext()))
            loadGalleryWhenReady();
    }

    /**
     * Closes the overlay, ignored unless open and idle. It marks the view closed at once, drops
     * the crop panel, cancels the pending grid build and tooltip, pauses picture playback and
     * saves the grid's scroll position.
     */
    public void hidePreview(PreviewListener listener) {
        if (!isOpen || isAnimating()) return;
        isOpen = false;
        if (cropContainer.getVisibility() == View.VISIBLE) cropContainer.setVisibility(View.GONE);
        if (currentAnimator != null) currentAnimator.cancel();
        if (listener != null) listener.onPreviewHidden();
        removeCallbacks(postLayoutRunnable);
        if (showVideoTooltip) dismissTooltip();
        if (pictureImageView.getVisibility() == View.VISIBLE) pictureImageView.pausePlayback();
        // Saves scroll offset plus width so the next load can restore the position; see
        // galleryScrollOffset.
        if (cameraView != null && galleryRecyclerView != null)
            galleryScrollOffset = galleryRecyclerView.computeHorizontalScrollOffset() + galleryRecyclerView.getWidth();
        // Outside editor mode the preview shrinks back to its source; in editor mode it is removed
        // at once with no animation.
        boolean hide = !isEditor;
        if (hide) {
            animateHidePreview(listener);
        } else {
            if (cameraView != null) {
                galleryRecyclerView.animate().setListener(null);
                galleryRecyclerView.animate().cancel();
            }
            hideTitle();
            finishHidePreview(listener);
            currentAnimator = null;
        }
    }

    /**
     * Shrinks the preview back to the source rectangle measured again now, without the aspect
     * widening from the open. Single-value animators start from the current property values, so a
     * preview that was moved or resized after opening still animates smoothly.
     */
    private void animateHidePreview(PreviewListener listener) {
        updateRects(sourceView, previewFrameSizing);
        float scale = scaleFactor;
        // A finished camera from the editor cover returns at its real fitted scale and ends 15 dp
        // above the source top, instead of collapsing to the 1 percent factor.
        if (cameraView != null && "editorCoverContainer".equals(sourceView.getTag())) {
            boolean cameraFinished = cameraView.isFinishedFlag();
            if (cameraFinished) {
                scale = previewScale;
                offsetX = 0f;
                offsetY = galleryOffsetX;
            }
        }
        AnimatorSet set = new AnimatorSet();
        AnimatorSet.Builder builder = set.play(ObjectAnimator.ofFloat(previewTarget, View.X, sourceRect.left + offsetX))
                .with(ObjectAnimator.ofFloat(previewTarget, View.Y, sourceRect.top + offsetY))
                .with(ObjectAnimator.ofFloat(previewTarget, View.SCALE_X, scale))
                .with(ObjectAnimator.ofFloat(previewTarget, View.SCALE_Y, scale));
        // This method runs only outside editor mode, so the condition always holds here and the
        // background always fades back to transparent.
        if (cameraView == null || !isEditor)
            builder.with(ObjectAnimator.ofObject(rootView, "backgroundColor", new ArgbEvaluator(), overlayColor,
                    transparentColor));

        if (cameraView != null) {
            // Any pending grid animation is cancelled with its listener removed, so only this set
            // drives the grid's alpha.
            galleryRecyclerView.animate().setListener(null);
            galleryRecyclerView.animate().cancel();
            boolean gone = galleryHidden;
            if (!gone) builder.with(ObjectAnimator.ofFloat(galleryRecyclerView, View.ALPHA, galleryRecyclerView.getAlpha(), 0));
        }
        set.setDuration(300);
        // The title is hidden at once rather than faded with the set.
        hideTitle();
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finishAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                finishAnimation();
            }

            // After the shrink, the source view is made opaque again and the preview fades out
            // over 200 ms before the close completes, on end or cancel alike.
            private void finishAnimation() {
                sourceView.setAlpha(1f);
                previewTarget.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        finishAnimation();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        finishAnimation();
                    }

                    private void finishAnimation() {
                        finishHidePreview(listener);
                    }
                });
            }
        });
        // onCloseStart fires only on this animated path; the editor close goes straight to
        // finishHidePreview.
        if (modalContainerListener != null)
            modalContainerListener.onCloseStart(ModalContainerView.this);
        set.start();
        currentAnimator = set;
    }

    /**
     * Resets the preview to opaque and hidden, detaches and forgets the camera view, hides the
     * whole overlay, then notifies the caller and the container listener.
     */
    private void finishHidePreview(PreviewListener listener) {
        previewTarget.animate().setListener(null);
        previewTarget.setVisibility(GONE);
        // Alpha is restored here because the fade-out left it at 0, and the next open would
        // otherwise be invisible.
        previewTarget.setAlpha(1f);
        galleryRecyclerView.setVisibility(GONE);
        currentAnimator = null;
        isOpen = false;
        if (cameraView != null) {
            removeCameraView(cameraView);
            cameraView = null;
        }
        setVisibility(GONE);
        if (listener != null) {
            listener.onPreviewAnimationEnd(pictureImageView);
        }
        if (modalContainerListener != null)
            modalContainerListener.onCloseEnd(ModalContainerView.this);
    }

    /**
     * Uses the given value as the height under a full-width layout.
     */
    public void setupModalCameraPreview(int previewWidth) {
        setupModalCameraPreview(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, previewWidth));
    }

    /**
     * The same LayoutParams instance goes to both the sizing frame and the image view, so later
     * edits to it reach both.
     */
    public void setupModalCameraPreview(ViewUtils.Size size) {
        previewSize = size;
        previewSizeScaled = new ViewUtils.Size(size.width, Math.round(size.width * (4f / 3f)));
        setupModalCameraPreview(new FrameLayout.LayoutParams(size.width, size.height));
    }

    public void setupModalCameraPreview(FrameLayout.LayoutParams params) {
        previewFrameSizing.setLayoutParams(params);
        pictureImageView.setLayoutParams(params);
    }

    public CustomImageView getImageView() {
        return pictureImageView;
    }

    /**
     * Reports only a running set; a finished set that is still referenced counts as idle.
     */
    public boolean isAnimationRunning() {
        if (currentAnimator != null && currentAnimator.isRunning()) return true;
        return false;
    }

    public View getPreviewFrame() {
        return previewFrame;
    }

    public void setPictureData(JSONObject pictureData, ViewUtils.Size targetSize, Drawable previewDrawable) {
        setPreviewImageWithSize(pictureData, targetSize.width, targetSize.height, previewDrawable);
    }

    /**
     * Passes the explicit bitmap size to loadJsonSized; a non-null previewDrawable is handed over
     * after that call.
     */
    public void setPreviewImageWithSize(JSONObject pictureData, int bitmapWidth, int bitmapHeight, Drawable previewDrawable) {
        pictureImageView.loadJsonSized(pictureData, bitmapWidth, bitmapHeight);
        if (previewDrawable != null) pictureImageView.setDrawableIfLoaded(previewDrawable);
        pictureImageView.clearLoadCallback();
    }

    public int getPadding() {
        return padding;
    }

    /**
     * Measures the popup content unconstrained to learn its width before it is shown, then centres
     * it under the view. For example, a view 1080 wide and a popup 400 wide give an x offset of
     * 540 - 200 = 340.
     */
    private void showTooltip(final View focusView, int resId, long millis) {
        if (!ViewUtils.canShowPopup(focusView.getContext())) return;
        tooltipText.setText(resId);
        tooltipPopup.getContentView().measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        int xOffset = focusView.getWidth() / 2 - tooltipPopup.getContentView().getMeasuredWidth() / 2;
        int yOffset =  tooltipMarginTop;
        showTooltipAt(focusView, millis, xOffset, yOffset);
    }

    /**
     * Dismisses any shown tooltip and its timer before showing the new one, so an older timer
     * cannot close the new popup early.
     */
    private void showTooltipAt(final View focusView, long millis, int xOffset, int yOffset) {
        if (!ViewUtils.canShowPopup(focusView.getContext())) return;
        dismissTooltip();
        tooltipPopup.showAsDropDown(focusView, xOffset, yOffset);
        handler.postDelayed(dismissTooltipRunnable, millis);
    }

    public void setShowVideoTooltip(boolean show) {
        this.showVideoTooltip = show;
    }

    private void dismissTooltip() {
        handler.removeCallbacks(dismissTooltipRunnable);
        tooltipPopup.dismiss();
    }

    /**
     * Sets a 4:3 crop viewport; cancel only hides the panel.
     */
    private void setupCropButtons() {
        cropView.setViewportRatio(4f / 3f);
        cropCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideCropContainer();
            }
        });
        // The cropped bitmap is taken on the main thread at click time, saved on a background
        // thread, and the saved file is shown in the current camera view. If saving returns null,
        // the panel stays open.
        cropConfirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Crop and attach file to camera preview
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        return saveBitmap((Bitmap[]) params);
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        onCropSaved((File) o);
                    }

                    protected void onCropSaved(File file) {
                        if (file != null) {
                            Uri uri = Uri.fromFile(file);
                            cameraView.showPreview(uri, file);
                            hideCropContainer();
                        }
                    }

                    protected File saveBitmap(Bitmap... bitmaps) {
                        File file = FileUtils.saveBitmap(getContext(), bitmaps[0]);
                        return file;
                    }
                }.execute(new Bitmap[]{cropView.getCroppedBitmap()});
            }
        });
    }

    /**
     * Clears the crop view and disables confirm until the compressed image has faded in.
     * Compression runs on a background thread. On a null result or an exception an error dialog is
     * shown, while the spinner stays visible and confirm stays disabled.
     */
    public void loadCropImage(File file) {
        cropView.setImageResource(0);
        cropView.setAlpha(0);
        cropProgressBar.setVisibility(VISIBLE);
        cropConfirmButton.setEnabled(false);
        showCropContainer();
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return compressFile((File[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                onCropLoaded((File) o);
            }

            protected void onCropLoaded(File file) {
                try {
                    if (file != null) {
                        cropView.setImageURI(Uri.fromFile(file));
                        // The image fades in over 600 ms after a 200 ms delay; only when that ends
                        // does the spinner hide and confirm become enabled.
                        cropView.animate()
                                .setStartDelay(200)
                                .setDuration(600)
                                .alpha(1)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        cropProgressBar.setVisibility(GONE);
                                        cropConfirmButton.setEnabled(true);
                                    }
                                });
                    } else {
                        DialogUtils.showMessageRes(getContext(), R.string.gallery_image_select_error);
                    }
                } catch (Exception e) {
                    DialogUtils.showMessageRes(getContext(), R.string.gallery_image_select_error);
                }
            }

            protected File compressFile(File... files) {
                return FileUtils.compressImage(getContext(), files[0]);
            }
        }.execute(new File[]{file});
    }

    private void showCropContainer() {
        ViewAnimations.fadeIn(cropContainer);
    }

    public void hideCropContainer() {
        ViewAnimations.hide(cropContainer);
    }

    public boolean isOpen() {
        return isOpen;
    }

    public boolean isAnimating() {
        if (currentAnimator != null && currentAnimator.isRunning()) return true;
        return false;
    }

    public void resetPicturePreview() {
        getImageView().clearMedia();
    }

    /**
     * Recomputes the preview size for the current orientation and moves an open preview to the new
     * target.
     */
    public void refreshPreviewSize() {
        ViewUtils.Size size = ViewUtils.getImageSizeForOrientation(getContext(), getPadding());
        setupModalCameraPreview(size);
        if (isOpen()) repositionPreview();
    }

    /**
     * sourceView is set only by an open, which also sets previewTarget, so both are present
     * whenever this block runs.
     */
    public void repositionPreview() {
        if (sourceView != null) {
            updateRects(sourceView, previewFrameSizing);
            previewTarget.setX(targetRect.left);
            previewTarget.setY(targetRect.top);
        }
    }

    /**
     * Playback is paused only for a picture holding a video and for a camera whose queue is
     * playing.
     */
    public void pauseCamera() {
        if (pictureImageView != null && pictureImageView.hasVideoUri()) pictureImageView.pausePlayback();
        if (cameraView != null && cameraView.isQueuePlaying()) cameraView.pausePlayback();
    }

    public void resumeCamera() {
        if (pictureImageView != null && pictureImageView.hasVideoUri()) pictureImageView.play();
        if (cameraView != null) {
            cameraView.resumeCapture();
        }
    }

    public void setModalContainerViewListener(ModalContainerListener listener) {
        this.modalContainerListener = listener;
    }

    /**
     * Places the title above the target rectangle at its top minus the title's height minus the
     * inset. For example, top 300, height 60 and inset 16 give y = 224. An unlaid-out title is
     * measured with spec 0, which is unconstrained. When animated, it returns a fade with a 100 ms
     * delay that the caller must start; otherwise it shows the title at once and returns null.
     */
    public Animator showTitle(boolean animated) {
        if (titleAnimating) return null;
        titleAnimating = true;
        if (currentTitleAnimator != null && currentTitleAnimator.isRunning())
            currentTitleAnimator.cancel();
        int delay = 100;
        int titleHeight = titleText.getHeight();
        if (titleHeight == 0) {
            titleText.measure(0, 0);
            titleHeight = titleText.getMeasuredHeight();
        }
        int startY = targetRect.top - titleHeight - spacingInset;
        titleText.setY(startY);
        if (animated) {
            currentTitleAnimator = ObjectAnimator.ofFloat(titleText, View.ALPHA, titleText.getAlpha(), 1f);
            currentTitleAnimator.setStartDelay(delay);
            return currentTitleAnimator;
        } else {
            titleText.setAlpha(1);
        }
        return null;
    }

    /**
     * Always returns null; it hides the title immediately with no fade.
     */
    public Animator hideTitle() {
        if (!titleAnimating) return null;
        titleAnimating = false;
        if (currentTitleAnimator != null && currentTitleAnimator.isRunning())
            currentTitleAnimator.cancel();
        titleText.setAlpha(0);
        return null;
    }

    public void setOnGalleryMediaItemClickListener(MediaGridAdapter.ItemClickListener listener) {
        galleryItemClickListener = listener;
    }

    /**
     * Clears the grid adapter's items; no scrolling happens here.
     */
    public void scrollMediasToStart() {
        if (galleryAdapter != null)
            galleryAdapter.clearItems();
    }

    public void loadGalleryWhenReady() {
        // Goes through the activity's runOnUiThreadIfAllowed when the view sits in a BaseActivity; otherwise
        // it loads at once.
        if (activity != null)
            activity.runOnUiThreadIfAllowed(this::loadGalleryItems);
        else loadGalleryItems();
    }

    /**
     * Needs both a camera view and a grid adapter; without either it does nothing. The locked flag
     * is passed through and onGalleryLoaded runs when loading completes.
     */
    protected void loadGalleryItems() {
        if (cameraView == null) return;
        if (galleryAdapter != null)
            galleryAdapter.loadItems(cameraView != null ? cameraView.isLockedFlag() : false, this::onGalleryLoaded);
    }

    /**
     * Restoring the saved position is posted so it runs after the grid has laid out the new data.
     */
    private void onGalleryLoaded(Void v) {
        galleryAdapter.notifyDataSetChanged();
        if (galleryScrollOffset > 0) galleryRecyclerView.post(
                () -> scrollGalleryToOffset());
    }

    /**
     * Undoes the width added in hidePreview: 1480 stored with width 1080 scrolls by 400.
     */
    private void scrollGalleryToOffset() {
        int scrollX = galleryScrollOffset - galleryRecyclerView.getWidth();
        galleryRecyclerView.scrollBy(scrollX, 0);
    }

    public void setGalleryGridAdapterListener(GalleryGridListener listener) {
        this.galleryGridListener = listener;
    }

    /**
     * Read on each open and close and on each grid button click.
     */
    public void setIsEditor(boolean set) {
        this.isEditor = set;
    }

    public CustomCameraView getCurrentCameraView() {
        return cameraView;
    }

    /**
     * Picture-only form that passes no video task.
     */
    public MediaItem addMedia(CustomCameraView.PictureSaveTask pictureSaver, JSONObject metadata, File file, Uri uri,
                              Bitmap bitmap, int width, int height, Drawable drawable, boolean showGif) {
        return addMedia(pictureSaver, null, metadata, file, uri, bitmap, width, height, drawable, showGif);
    }

    /**
     * Adds or updates a strip item. A non-null file whose path is already mapped updates that
     * item; a new file becomes a mapped item that is not saving. A null file gives a pending item
     * marked saving, which the picture saver, or else the video task, fills in and maps by path
     * when it reports, or removes on failure. The strip adapter must exist, which only a
     * strip-mode open provides.
     */
    public MediaItem addMedia(CustomCameraView.PictureSaveTask pictureSaver, CustomCameraView.VideoFinishTask videoProcessor,
                              JSONObject metadata, File file,
                              Uri uri, Bitmap bitmap, int width, int height, Drawable drawable,
                              boolean showGif) {
        lastMediaPath = null;
        boolean modifyExisting = file != null;
        MediaItem item = null;
        if (modifyExisting) item = mediaByPath.get(file.getAbsolutePath());
        boolean newItem = item == null;
        if (newItem) {
            item = new MediaItem();
            item.hasBitmap = showGif;
            if (modifyExisting) mediaByPath.put(file.getAbsolutePath(), item);
        }
        if (!modifyExisting) {
            item.saving = true;
            final MediaItem pendingItem = item;
            if (pictureSaver != null)
                pictureSaver.addListener(new CameraStateListener() {
                    @Override
                    public void onFinishSavingPictureBitmap(File file, Uri uri,
                                                            Bitmap resizedBitmap,
                                                            final boolean didFail,
                                                            Exception e,
                                                            long pictureSize) {
                        // A picture save that reports an exception drops the pending item from the
                        // list and the strip.
                        if (e != null) { // Failed
                            removeMedia(pendingItem);
                        } else {
                            pendingItem.saving = false;
                            pendingItem.file = file;
                            pendingItem.uri = uri;
                            mediaByPath.put(file.getAbsolutePath(), pendingItem);
                            pendingItem.finishSaving();
                        }
                    }
                });
            else if (videoProcessor != null)
                videoProcessor.addListener(new VideoFinishListener() {
                    @Override
                    public void onFinishVideoProcessing(File file, Uri uri, Bitmap bitmap, int width, int height, int duration, boolean failed) {
                        // A failed video is removed; a successful one gets its file and URI and is
                        // mapped, and finishSaving clears saving and redraws it.
                        if (failed) {
                            removeMedia(pendingItem);
                        } else {
                            pendingItem.file = file;
                            pendingItem.uri = uri;
                            mediaByPath.put(file.getAbsolutePath(), pendingItem);
                            pendingItem.finishSaving();
                        }
                    }
                });
        } else item.saving = false;
        // These assignments run after the listener registration. For a pending item, file and uri
        // start as the null values passed in until the saver reports.
        item.pictureSaver = pictureSaver;
        item.videoProcessor = videoProcessor;
        item.metadata = metadata;
        item.width = width;
        item.height = height;
        item.file = file;
        item.uri = uri;
        item.bitmap = bitmap;
        item.drawable = drawable;
        // A new item is appended to the end of the list, and the strip is scrolled to position 0
        // after the next layout.
        if (newItem) {
            medias.add(item);
            mediaListAdapter.addItem(item);
            mediasRecyclerView.post(() -> scrollMediasToStartAsync());
        } else {
            mediaListAdapter.updateItem(item);
        }
        return item;
    }

    private void scrollMediasToStartAsync() {
        mediasRecyclerView.smoothScrollToPosition(0);
    }

    /**
     * An item not in the list skips the list removal but is still passed to the adapter and to
     * SessionManager.
     */
    public void removeMedia(MediaItem item) {
        int index = medias.indexOf(item);
        if (index != -1) medias.remove(index);
        mediaListAdapter.removeItem(item);
        if (item.file != null)
            SessionManager.getInstance().removePendingDeleteFile(item.file);
    }

    public boolean isGalleryHidden() {
        return galleryHidden;
    }

    public void setModalContainerViewMultipleCaptureListener(MultipleCaptureListener listener) {
        this.multipleCaptureListener = listener;
    }

    /**
     * Stored even without a camera view; an attached camera also receives it at once.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        if (cameraView != null) cameraView.setOrientationFlag(orientation);
    }

    /**
     * Records the shown file's path in lastMediaPath, which addMedia and each open reset to null.
     */
    @Override
    public void onMediaClick(HorizontalMediaAdapter.HorizontalMediaViewHolder holder, MediaItem item) {
        // Needs an attached camera view. Items still saving have no file yet and are ignored.
        if (item.file == null) return;
        cameraView.showPreview(item.uri, item.file, item.hasBitmap, null, true);
        lastMediaPath = item.file.getAbsolutePath();
    }

    /**
     * Hands the listener a copy of the captured items with back set to false, then starts an empty
     * list and clears the strip. Without a listener the tap does nothing.
     */
    @Override
    public void onActionClick(View view) {
        if (multipleCaptureListener != null) {
            multipleCaptureListener.onMediasConfirmed(new ArrayList<>(medias), false);
            medias = new ArrayList<>();
            mediaListAdapter.clear();
        }
    }

    /**
     * Stores the caller's list itself, not a copy, and does not update the strip; the next open
     * replaces it with a new list.
     */
    public void setMediaList(ArrayList<MediaItem> medias) {
        this.medias = medias;
    }

    /**
     * onPreviewHidden runs at the start of both opening and closing; onPreviewAnimationEnd runs
     * when either finishes and receives the picture view.
     */
    public interface PreviewListener {
        void onPreviewHidden();
        void onPreviewAnimationEnd(CustomImageView view);
    }

    /**
     * Both open paths send onOpenStart and onOpenEnd. onCloseEnd fires on every close, but
     * onCloseStart fires only on the animated close.
     */
    public interface ModalContainerListener {
        void onOpenStart(ModalContainerView modalContainer);
        void onOpenEnd(ModalContainerView modalContainer);
        void onCloseStart(ModalContainerView modalContainer);
        void onCloseEnd(ModalContainerView modalContainer);
    }

    /**
     * The callers shown here always pass back as false.
     */
    public interface MultipleCaptureListener {
        void onMediasConfirmed(ArrayList<MediaItem> mediaList, boolean back);
    }

    /**
     * onPrimaryAction fires once the grid is presented; the other two come from the grid's buttons
     * in editor mode, or as fallbacks when no BaseActivity is found.
     */
    public interface GalleryGridListener {
        void onPrimaryAction();
        void onSecondaryAction();
        void onDismissRequested();
    }

    /**
     * Inner class, so each item reports changes to the strip adapter of the view that created it.
     */
    public class MediaItem {
        public JSONObject metadata;
        public Uri uri;
        public File file;
        public Bitmap bitmap;
        public int width;
        public int height;
        public CustomCameraView.PictureSaveTask pictureSaver;
        public CustomCameraView.VideoFinishTask videoProcessor;
        public boolean hasBitmap;
        public boolean flagged;
        /**
         * True while a picture or video is still being written, for items added without a file.
         */
        public boolean saving;
        public Drawable drawable;

        /**
         * Returns the bitmap only when hasBitmap, which addMedia sets from showGif on new items;
         * otherwise null.
         */
        public Bitmap getThumbnail() {
            return hasBitmap ? bitmap : null;
        }

        /**
         * Clears saving and asks the owning strip adapter to redraw this item.
         */
        public void finishSaving() {
            saving = false;
            notifyOwner();
        }

        public void notifyOwner() {
            mediaListAdapter.updateItem(this);
        }
    }
}
