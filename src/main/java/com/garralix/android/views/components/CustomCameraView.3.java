package com.garralix.android.views.components;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import com.garralix.android.R;
import com.garralix.android.SharedObjects;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.ScreenUtils;
import com.garralix.android.exception.ShouldNeverHappenException;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.ErrorReporter;
import com.garralix.android.util.OrientationHelper;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.VideoEncoderFromBuffer;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.CameraCallbacks;
import com.garralix.android.views.CameraMaskView;
import com.garralix.android.views.ClickTouchListener;
import com.garralix.android.views.ExposureSliderView;
import com.garralix.android.views.LevelView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Camera screen built around a TextureView preview. It handles photo capture, press-and-hold video
 * recording, exposure, zoom and flash controls, and the photo preview and editor toolbars.
 */
public class CustomCameraView extends FrameLayout
        implements TextureView.SurfaceTextureListener, VideoEncoderFromBuffer.BufferProvider,
        CameraCallbacks.CameraStateListener, CameraCallbacks.BitmapListener, CameraCallbacks.PictureListener {
    /**
     * These static fields are shared by every instance. A new view overwrites flashMode with the
     * saved default during init.
     */
    public static boolean longPressEnabled = true;
    public static String flashMode = "on";
    View stopRecordContainer;
    boolean hasFlash;
    PictureCapture capturedPicture;
    PictureBitmapTask pictureLoader;
    boolean previewActive;
    boolean boundsCached;
    WeakReference<BaseFragment> fragmentRef;
    boolean toolbarHidden;
    float previewScale;
    private View bottomMaskView;
    private int mPreviewTopOffset;
    int cameraIndex;
    boolean isCameraReady;
    Camera.AutoFocusCallback autoFocusCallback;
    boolean recordingLocked;
    long recordStartTime;
    CameraViewListener listener;
    private int toolbarHeight;
    private int bottomOffset;
    private int maskColor;
    private CameraMaskView cameraMaskView;
    private TextView mStatusText;
    private ExposureSliderView exposureSlider;
    private int exposureSliderWidth;
    private View exposureSliderContainer;
    private Integer exposureCompensation;
    private IconTextView exposureLockIcon;
    private View exposureLockTouchArea;
    private int previewOffset;
    private boolean cameraIconPressed;
    private View orientationLockContainer;
    private View orientationLockIcon;
    private View orientationUnlockIcon;
    private View orientationUnlockIconRed;
    private View modeIconView;
    private View modeLabelView;
    private ProgressBar recordProgressBar;
    private int mWidth;
    private int mHeight;
    private FrameLayout.LayoutParams previewLayoutParams;
    private FrameLayout.LayoutParams centerLayoutParams;
    private View topToolbar;
    private int insetSpacing;
    private int insetHalfSpacing;
    private View recordSquareView;
    private int exposureLockIconHeight;
    private View exposureMarkerContainer;
    private TextView exposureLabel;
    private int cameraComponentsColor;
    private View zoomContainer;
    private AppCompatImageView zoomIcon;
    private TextView zoomLabel;
    private Integer savedZoom;
    private int maxZoom;
    private int zoomStep;
    private View sceneModeIconContainer;
    private TextView sceneModeLabel;
    private View sceneModeToolbar;
    private LinearLayout sceneModeToolbarLayout;
    private int startRecordOffset;
    private Rect cameraIconBounds;
    private TextView startRecordText;
    private View roundRecIcon;
    private IconTextView cameraIconUnselected;
    private View selectIcon;
    private GPUImageView gpuImageView;
    private CustomImageView imagePreview;
    private FocusView focusView;
    private LevelView levelView;
    private View flashView;
    private View trashIcon;
    private View adjustIcon;
    private WindowManager windowManager;
    private boolean frontCameraEnabled;
    private FrameLayout cameraPreviewContainer;
    private TextureView textureView;
    private FrameLayout imagePreviewContainer;
    private TextView selectIconText;
    private View loadingOverlay;
    private View cameraToolbar;
    private View imagePreviewToolbar;
    private View imageEditorToolbar;
    private View imageEditorOptionsContainer;
    private View seekBarContainer;
    private SeekBar seekBar;
    private View overlayLoadingView;
    private IconTextView cameraIcon;
    private View closeIcon;
    private View progressBarContainer;
    private ProgressBar videoProgressBar;
    private TextView elapsedTimeText;
    private View frontCameraIcon;
    private IconTextView flashIcon;
    private boolean isRecording;
    private TextView overlayMaskText;
    private TextView overlayMaskDeleteText;
    private View overlayMaskRed;
    private FrameLayout overlayContainer;
    private View dummyTouchContainer;
    private View flashToolbar;
    private View flashOnButton;
    private View flashOffButton;
    private View flashAutoButton;
    OrientationHelper orientationHelper;
    Integer minExposure;
    Integer maxExposure;
    int linkColor;
    int countdownTimer;
    View startRecordContainer;
    private String videoQuality = "medium";
    boolean flipped = false;
    private float exposureLevel = 0.5f;
    private int zoomIndex = -1;
    public boolean photoOnlyMode = false;
    private boolean touchDisabled = false;
    private boolean gpuImageEnabled = false;
    private boolean imageAdjustEnabled = false;
    boolean paused = false;
    /**
     * Pre-sized for 15 frame buffers; pendingFrames counts frames not yet handled.
     */
    ArrayList<byte[]> frameBuffers = new ArrayList<>(15);
    AtomicInteger pendingFrames = new AtomicInteger();
    long hintDurationMillis = 2000L;

    /**
     * Dims the view to 70% opacity while pressed and restores full opacity on release.
     */
    abstract class AlphaTouchListener extends ClickTouchListener {
        private View mView;

        public AlphaTouchListener(View view) {
            mView = view;
        }

        @Override
        public void onPress() {
            mView.setAlpha(.7f);
        }

        @Override
        public void onRelease() {
            mView.setAlpha(1f);
        }
    }

    public interface FileClickListener {
        void onClick(File first, File second);
    }

    public interface CaptureCallback {
        void onCaptureStarted();

        void onCaptureResult(CaptureResult result);

        void onPictureTaken(File file, Uri uri, Bitmap bitmap, int width, int height, int rotation);

        void onError(Exception e);
    }

    public interface CameraViewListener {
        void onCloseClicked();

        void onSwitchCameraClicked();
    }

    public interface OffsetProvider {
        int getOffset();
    }

    private void init() {
        inflate(getContext(), R.layout.view_custom_camera_view, this);
        mPreviewTopOffset = ViewUtils.getToolbarTotalHeight(getContext());
        insetSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);
        insetHalfSpacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
        imageAdjustEnabled = DeviceUtils.isSupported(getContext());
        cameraComponentsColor = ResourceUtils.getColor(R.color.camera_components_color);
        linkColor = ResourceUtils.getColor(R.color.link_blue);

        mStatusText = (TextView) findViewById(R.id.toaster_text_view);
        // Hides the status text only after its first layout pass. The listener then removes
        // itself, so this runs once.
        mStatusText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewUtils.removeGlobalLayoutListener(mStatusText, this);
                mStatusText.setVisibility(View.GONE);
            }
        });

        countdownTimer = SessionManager.getInstance().getCountdownTimer();
        cameraMaskView = (CameraMaskView) findViewById(R.id.camera_mask_view);
        maskColor = ResourceUtils.getColor(R.color.transparent_black_80);

        videoQuality = SessionManager.getInstance().getCameraQuality();
        try {
            // A saved flash default overrides the static flashMode. An empty value, or a failure
            // to read it, keeps the current mode; failures are reported.
            String cameraFlash = SessionManager.getInstance().getFlashDefault();
            if (!TextUtils.isEmpty(cameraFlash)) {
                flashMode = cameraFlash;
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }

        DisplayMetrics displayMetrics = ScreenUtils.getDisplayMetrics(getContext());
        mWidth = displayMetrics.widthPixels;
        // The preview is sized to a 3:4 portrait frame at full screen width. For example, 1080 px
        // wide gives 1440 px high.
        mHeight = Math.round(mWidth * (4f / 3));
        previewOffset = ViewUtils.getPreviewOffset(getContext(), mHeight);

        bottomMaskView = findViewById(R.id.bottom_mask_view);

        // The bottom mask fills whatever remains below the preview. For example, 2340 screen
        // height − 1440 preview − 72 status bar − 168 toolbar offset = 660 px.
        bottomMaskView.getLayoutParams().height = displayMetrics.heightPixels - mHeight
                - ScreenUtils.getStatusBarHeight(getContext()) - mPreviewTopOffset;
        topToolbar = findViewById(R.id.top_toolbar);

        previewLayoutParams = new FrameLayout.LayoutParams(mWidth, mHeight, Gravity.TOP);
        // The centered frame uses the inverse ratio (4:3 landscape). For example, 1080 px wide
        // gives 810 px high.
        centerLayoutParams = new FrameLayout.LayoutParams(mWidth, Math.round(mWidth / (4f / 3)),
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        if (mPreviewTopOffset > 0) {
            previewLayoutParams.topMargin = mPreviewTopOffset;
            centerLayoutParams.topMargin = mPreviewTopOffset;
        }

        try {
            // initInBackground runs on its own thread, in parallel with the view lookups and
            // listener setup that follow.
            new Thread(() -> initInBackground()).start();

            dummyTouchContainer = findViewById(R.id.dummy_touch_container);

            recordSquareView = findViewById(R.id.camera_icon_start_record);
            startRecordContainer = findViewById(R.id.camera_icon_start_record_container);
            roundRecIcon = findViewById(R.id.camera_icon_round_rec);
            startRecordText = (TextView) findViewById(R.id.camera_icon_start_record_text);
            recordProgressBar = (ProgressBar) findViewById(R.id.camera_icon_start_record_progress);
            stopRecordContainer = findViewById(R.id.camera_icon_stop_record_container);
            // The stop control starts invisible at 30% scale, ready to be animated in when
            // recording starts.
            stopRecordContainer.setAlpha(0);
            stopRecordContainer.setScaleX(.3f);
            stopRecordContainer.setScaleY(.3f);
            stopRecordContainer.setClickable(true);
            // Touches on the stop button are forwarded to dummyTouchContainer, so stopping goes
            // through the same gesture logic as starting.
            stopRecordContainer.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return dummyTouchContainer.dispatchTouchEvent(event);
                }
            });
            int margin = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset_half);
            int squareSize = ResourceUtils.getDimensionPixelSize(R.dimen.camera_button_size) / 2;
            int roundSize = ResourceUtils.getDimensionPixelSize(R.dimen.camera_button_size_half) / 2;
            // The offset is negative: a half margin plus half a full-size button plus half a
            // half-size button. It is used to shift controls by that distance.
            startRecordOffset = -(margin + squareSize + roundSize);
            recordSquareView.setOnClickListener(v -> {
                onRecordTapped(v);
            });
            recordSquareView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showCountdownDialog();
                    return true;
                }
            });

            overlayLoadingView = findViewById(R.id.overlay_loading_view);
            loadingOverlay = LayoutInflater.from(getContext()).inflate(R.layout.view_loading_overlay, null);

            flashView = findViewById(R.id.flash_view);
            windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            cameraPreviewContainer = (FrameLayout) findViewById(R.id.camera_preview_container);
            imagePreview = (CustomImageView) findViewById(R.id.image_preview);
            cameraToolbar = findViewById(R.id.camera_toolbar);
            imagePreviewToolbar = findViewById(R.id.image_preview_toolbar);
            trashIcon = findViewById(R.id.trash_icon);
            adjustIcon = findViewById(R.id.adjust_icon);
            seekBarContainer = findViewById(R.id.seek_bar_container);
            imageEditorOptionsContainer = findViewById(R.id.image_editor_options_container);
            imageEditorToolbar = findViewById(R.id.image_editor_toolbar);
            imagePreviewContainer = (FrameLayout) findViewById(R.id.image_preview_container);
            seekBar = (SeekBar) findViewById(R.id.seek_bar);
            progressBarContainer = findViewById(R.id.progress_bar_container);
            elapsedTimeText = (TextView) findViewById(R.id.text_view_elapsed_time);
            videoProgressBar = (ProgressBar) findViewById(R.id.progress_bar_video);
            // The video progress bar has a fixed range of 0 to 5000.
            videoProgressBar.setMax(5000);
            selectIconText = (TextView) findViewById(R.id.select_icon_inside);
            selectIcon = findViewById(R.id.select_icon);
            closeIcon = findViewById(R.id.close_icon);
            closeIcon.setOnTouchListener(new AlphaTouchListener(closeIcon) {
                @Override
                public void onClick() {
                    if (listener != null) {
                        listener.onCloseClicked();
                    }
                }
            });
            textureView = new TextureView(getContext());
            textureView.setSurfaceTextureListener(this);

            // Shifts the camera image up by previewOffset so its top part lies under the top
            // toolbar area.
            if (previewOffset > 0) {
                textureView.setTranslationY(-previewOffset);
            }

            cameraIcon = (IconTextView) findViewById(R.id.camera_icon);
            cameraIcon.setClickable(false);
            cameraIcon.setFocusableInTouchMode(false);
            cameraIcon.setFocusable(false);
            cameraIconUnselected = (IconTextView) findViewById(R.id.camera_icon_unselected);
            cameraIconUnselected.setClickable(false);
            cameraIconUnselected.setFocusableInTouchMode(false);
            cameraIconUnselected.setFocusable(false);
            // When the preview is offset, both camera icons switch to the medium button size,
            // given in pixels.
            if (previewOffset > 0) {
                int cameraIconSize = ResourceUtils.getDimensionPixelSize(R.dimen.camera_button_size_md);
                cameraIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, cameraIconSize);
                cameraIconUnselected.setTextSize(TypedValue.COMPLEX_UNIT_PX, cameraIconSize);
            }

            setModeSwitchState(true, true);
            initRecordControls();
            initPreviewControls();
            initEditorControls();

            focusView = new FocusView(getContext());
            addView(focusView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // If GPUImageView cannot be created, the error is reported and the GPU path is turned
            // off. The container setup further down then skips adding it.
            if (gpuImageEnabled) {
                try {
                    gpuImageView = new GPUImageView(getContext());
                } catch (Throwable throwable) {
                    ErrorReporter.report(throwable);
                    gpuImageView = null;
                    gpuImageEnabled = false;
                }
            }

            if (!imageAdjustEnabled) {
                adjustIcon.setVisibility(View.GONE);
            }

            // The flash toolbar and its buttons are wired only on devices that report a camera
            // flash. On other devices flashToolbar and its buttons stay null.
            hasFlash = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            flashIcon = (IconTextView) findViewById(R.id.flash_icon);
            if (hasFlash) {
                flashToolbar = findViewById(R.id.flash_toolbar);
                flashOffButton = flashToolbar.findViewById(R.id.btn_flash_off);
                flashOffButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        hideFlashToolbar();
                    }
                });
                flashAutoButton = flashToolbar.findViewById(R.id.btn_flash_auto);
                flashAutoButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        hideFlashToolbar();
                    }
                });
                flashOnButton = flashToolbar.findViewById(R.id.btn_flash_on);
                flashOnButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        hideFlashToolbar();
                    }
                });
                updateFlashIcon(flashMode);
                flashIcon.setVisibility(View.VISIBLE);
                flashIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFlashToolbar();
                    }
                });
            } else {
                flashIcon.setVisibility(View.GONE);
            }
            frontCameraIcon = findViewById(R.id.front_camera_icon);
            frontCameraIcon.setOnTouchListener(new AlphaTouchListener(frontCameraIcon) {
                @Override
                public void onClick() {
                    if (listener != null) {
                        listener.onSwitchCameraClicked();
                    }
                }
            });
            frontCameraEnabled = SharedObjects.CameraSupport.isFrontCameraEnabled();
            // The switch-camera icon is hidden on single-camera devices or when front-camera use
            // is disabled.
            if (Camera.getNumberOfCameras() <= 1 || !frontCameraEnabled) {
                frontCameraIcon.setVisibility(View.GONE);
            }

            // toolbarHeight splits the space between the visible preview and a 4:3 capture frame
            // equally above and below. For example, with mHeight 1440, previewOffset 0 and
            // captureHeight 810, it is (1440 − 0 − 810) / 2 = 315. bottomOffset is then 1440 − 315
            // + mPreviewTopOffset.
            int captureHeight = Math.round(mWidth / (4f / 3));
            toolbarHeight = (mHeight - previewOffset - captureHeight) / 2;
            bottomOffset = (mHeight - previewOffset) - toolbarHeight + mPreviewTopOffset;

            overlayContainer = (FrameLayout) findViewById(R.id.overlay_mask_view);
            // From API 19 the overlay gets its own copy of the shared previewLayoutParams. Changes
            // made to the overlay's params then do not move the other views that use the same
            // instance. Older versions share the instance.
            if (AndroidVersions.isSdkAtLeast(19)) {
                overlayContainer.setLayoutParams(new FrameLayout.LayoutParams(previewLayoutParams));
            } else {
                overlayContainer.setLayoutParams(previewLayoutParams);
            }
            overlayMaskRed = findViewById(R.id.overlay_mask_red);
            overlayMaskText = (TextView) findViewById(R.id.overlay_mask_view_text_view);
            overlayMaskDeleteText = (TextView) findViewById(R.id.overlay_mask_view_text_view_delete);

            cameraIconBounds = new Rect();
            // Gesture logic for the capture button. A tap shorter than 600 ms takes a picture.
            // Holding for 600 ms starts recording through the posted runnable. While an unlocked
            // recording runs, releasing inside the icon finishes it and releasing outside discards
            // it. While a locked recording runs, a new touch on the icon finishes it.
            dummyTouchContainer.setOnTouchListener(new OnTouchListener() {
                long touchDownTime;
                // Last move state: 1 while inside the camera icon, 2 while outside it, 500 when reset
                int lastMoveState;
                // This Handler is created on the thread running init, so startRecordingRunnable
                // runs on that thread's looper.
                Handler handler = new Handler();
                Runnable startRecordingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        startRecording();
                    }
                };

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (touchDisabled) {
                        return true;
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Bounds are read only on the first ACTION_DOWN and then reused. If the
                        // icon moves afterwards, hit tests still use the old rectangle until
                        // boundsCached is cleared.
                        if (!boundsCached) {
                            cameraIcon.getGlobalVisibleRect(cameraIconBounds);
                            boundsCached = true;
                        }
                        if (!isRecording && isEventInRect(cameraIconBounds, event)) {
                            touchDownTime = System.currentTimeMillis();
                            cameraIconPressed = true;
                            setModeSwitchState(false, true);
                            if (longPressEnabled && !photoOnlyMode) {
                                handler.postDelayed(startRecordingRunnable, 600L);
                                // Keeps parent views from intercepting the rest of the gesture
                                // while the hold timer is pending.
                                requestDisallowInterceptTouchEvent(true);
                            }
                        } else {
                            // Touches that start off the icon return false and pass through to
                            // views below. The one exception is a locked recording touched on the
                            // icon.
                            if (!recordingLocked || !isRecording || !isEventInRect(cameraIconBounds, event)) {
                                return false;
                            }
                            finishVideoRecording();
                        }
                    } else if (event.getAction() != MotionEvent.ACTION_OUTSIDE
                            && event.getAction() != MotionEvent.ACTION_CANCEL) {
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            if (isRecording && !recordingLocked) {
                                if (isEventInRect(cameraIconBounds, event)) {
                                    // Comparing with the last state stops setModeSwitchState and
                                    // updateLabels from running on every move event.
                                    if (lastMoveState != 1) {
                                        lastMoveState = 1;
                                        setModeSwitchState(false, true);
                                        updateLabels(true, false, true);
                                    }
                                } else if (lastMoveState != 2) {
                                    lastMoveState = 2;
                                    setModeSwitchState(true, true);
                                    updateLabels(true, true, false);
                                }
                            }
                            // MOVE returns here, before lastMoveState is reset to 500. This keeps
                            // the inside/outside state across a drag so labels are only updated
                            // when the finger crosses the icon edge.
                            return true;
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            long duration = System.currentTimeMillis() - touchDownTime;
                            if (longPressEnabled && !photoOnlyMode && recordingLocked
                                    && isRecording && isEventInRect(cameraIconBounds, event)) {
                                finishVideoRecording();
                            } else if (duration < 600L && !isRecording || !longPressEnabled || photoOnlyMode) {
                                handler.removeCallbacks(startRecordingRunnable);
                                takePicture();
                            } else if (isRecording) {
                                if (isEventInRect(cameraIconBounds, event)) {
                                    finishVideoRecording();
                                } else {
                                    discardVideoPreview();
                                }
                            }
                        }
                    } else if (isRecording && !recordingLocked) {
                        handler.removeCallbacks(startRecordingRunnable);
                        discardVideoPreview();
                    }
                    // Any event other than MOVE resets the state to 500, which matches neither 1
                    // nor 2. The first move of the next drag therefore always refreshes the
                    // labels.
                    lastMoveState = 500;
                    return true;
                }
            });

            cameraPreviewContainer.addView(textureView, previewLayoutParams);
            imagePreviewContainer.setLayoutParams(previewLayoutParams);
            flashView.setLayoutParams(previewLayoutParams);
            overlayLoadingView.setLayoutParams(previewLayoutParams);
            cameraMaskView.setLayoutParams(previewLayoutParams);
            if (gpuImageEnabled) {
                imagePreviewContainer.addView(gpuImageView, centerLayoutParams);
                gpuImageView.setVisibility(View.INVISIBLE);
            }

            int screenHeight = displayMetrics.heightPixels;
            ScreenUtils.getStatusBarHeight(getContext());
            View toolbarsContainer = findViewById(R.id.toolbars_container);
            exposureCompensation = SessionManager.getInstance().getCameraExposure();
            exposureLevel = SessionManager.getInstance().getCameraExposureSlider();
            exposureMarkerContainer = findViewById(R.id.exposure_marker_container);
            int exposureMarkerContainerWidth = exposureMarkerContainer.getLayoutParams().width;
            int exposureMarkerContainerHeight = exposureMarkerContainer.getLayoutParams().height;
            // The pivot sits at the right edge, halfway down, so scaling the marker keeps it
            // anchored against the slider.
            exposureMarkerContainer.setPivotY(exposureMarkerContainerHeight / 2);
            exposureMarkerContainer.setPivotX(exposureMarkerContainerWidth);
            exposureMarkerContainer.setVisibility(View.GONE);
            exposureLabel = (TextView) findViewById(R.id.exposure_marker_container_text_view);
            exposureSliderContainer = findViewById(R.id.exposure_slider_container);
            // A null compensation means no exposure value was saved, so the slider starts hidden.
            if (exposureCompensation == null) {
                hideExposureSlider(false);
            } else {
                showExposureSlider(false);
            }
            exposureLockIcon = (IconTextView) findViewById(R.id.exposure_lock_icon);
            exposureLockTouchArea = findViewById(R.id.exposure_lock_icon_touch_area);
            exposureLockTouchArea.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the saved exposure lock. With nothing saved, the current values are
                    // stored, defaulting to compensation 0 at the slider midpoint 0.5. Otherwise
                    // the saved pair is cleared and exposure is reset.
                    if (SessionManager.getInstance().getCameraExposure() == null) {
                        if (exposureCompensation == null) {
                            exposureCompensation = 0;
                            exposureLevel = 0.5f;
                        }
                        SessionManager.getInstance().setCameraExposure(exposureCompensation, Float.valueOf(exposureLevel));
                        setupExposureCameraIcon(true);
                    } else {
                        SessionManager.getInstance().setCameraExposure((Integer) null, (Float) null);
                        setupExposureCameraIcon(false);
                        resetExposure();
                    }
                }
            });
            exposureLockIconHeight = exposureLockIcon.getLayoutParams().height;
            exposureMarkerContainer.setTranslationY(exposureLockIconHeight);
            exposureSlider = (ExposureSliderView) findViewById(R.id.exposure_slider);
            exposureSlider.setValue(exposureLevel);
            exposureSlider.setExposureSliderViewListener(new ExposureSliderView.ExposureSliderListener() {
                @Override
                public void onValueChanged(float value) {
                    // Slider changes are ignored until the camera has reported its exposure range.
                    // Without that range, exposureFromProgress has nothing to map onto.
                    if (minExposure != null && maxExposure != null) {
                        int exposure = exposureFromProgress(value);
                        exposureLevel = value;
                        exposureCompensation = exposure;
                        setExposureCompensation(exposure);
                    }
                }

                @Override
                public void onPositionChanged(int y) {
                    // Centers the marker on the slider thumb. The offset by the lock icon height
                    // accounts for the icon sitting above the slider.
                    int translationY = exposureLockIconHeight + y - exposureMarkerContainerHeight / 2;
                    exposureMarkerContainer.setTranslationY(translationY);
                }
            });
            exposureSliderWidth = exposureSliderContainer.getLayoutParams().width;
            int sliderMargin = toolbarHeight + insetSpacing + exposureLockIconHeight;
            // The slider is centered on the preview's vertical midpoint, keeping sliderMargin
            // clear at both ends. For example, with mHeight 1440 and sliderMargin 443, the height
            // is (720 − 443) × 2 = 554. A sliderMargin larger than mHeight / 2 gives a negative
            // height.
            int sliderHeight = ((mHeight / 2) - sliderMargin) * 2;
            exposureSlider.getLayoutParams().height = sliderHeight;
            float exposureY = (toolbarHeight + insetSpacing) + mPreviewTopOffset;
            exposureSliderContainer.setY(exposureY);
            toolbarsContainer.getLayoutParams().height = toolbarHeight;
            cameraToolbar.getLayoutParams().height = toolbarHeight;
            // Posted so resetLockedStatusY runs after the toolbar has been laid out with its new
            // height.
            cameraToolbar.post(() -> resetLockedStatusY());

            // Shows the camera toolbar once, after its first layout. The listener removes itself,
            // so later layouts do not re-run the animation.
            cameraToolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewUtils.removeGlobalLayoutListener(cameraToolbar, this);
                    ViewAnimations.show(cameraToolbar);
                    toolbarHidden = false;
                }
            });

            setupExposureCameraIcon(exposureCompensation == null ? false : true);
            toolbarsContainer.post(() -> alignViewToToolbar(toolbarsContainer));

            orientationLockContainer = findViewById(R.id.orientation_lock_icon_container);
            orientationLockIcon = findViewById(R.id.orientation_lock_icon);
            orientationUnlockIcon = findViewById(R.id.orientation_unlock_icon);
            orientationUnlockIconRed = findViewById(R.id.orientation_unlock_icon_red);

            setLockedOrientation(SessionManager.getInstance().getLockedOrientation());
            orientationLockContainer.setOnClickListener(v -> onLockButtonClicked(v));

            savedZoom = SessionManager.getInstance().getCameraSetting("zoom");

            zoomContainer = findViewById(R.id.zoom_container);
            zoomIcon = (AppCompatImageView) findViewById(R.id.zoom_icon);
            zoomLabel = (TextView) findViewById(R.id.zoom_text_view);
            // Places the zoom control insetSpacing above the bottom toolbar's top edge.
            zoomContainer.setY(bottomOffset - insetSpacing - zoomContainer.getLayoutParams().height);
            zoomContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap advances the zoom by zoomStep and wraps to 0 once the index reaches
                    // maxZoom, so maxZoom itself is never selected here. The chosen index is saved
                    // for the next session.
                    zoomIndex = zoomIndex + zoomStep;
                    if (zoomIndex >= maxZoom) {
                        zoomIndex = 0;
                    }
                    setZoom(zoomIndex);
                    setupZoomControls(zoomIndex);
                    SessionManager.getInstance().setCameraSetting("zoom", zoomIndex);
                }
            });
            // Scene mode
            sceneModeIconContainer = findViewById(R.id.scene_mode_icon_container);
            sceneModeIconContainer.setVisibility(View.GONE); // Scene mode selection is hidden
            sceneModeIconContainer.setOnClickListener(v -> onSceneModeClicked(v));
            sceneModeLabel = (TextView) findViewById(R.id.scene_mode_icon_text_view);
            sceneModeToolbar = findViewById(R.id.scene_mode_toolbar);
            sceneModeToolbarLayout = (LinearLayout) findViewById(R.id.scene_mode_toolbar_linear_layout);
            setupSceneModes();

            initToolbarButtons();
            initPreviewOverlays();
            initOrientationControls();
            setupOptionsButton();

            levelView = (LevelView) findViewById(R.id.level_view);
            findViewById(R.id.level_view_container).setTranslationX(1);

        } catch (Throwable throwable) {
            ErrorReporter.report(new ShouldNeverHappenException("Error creating CustomCameraView object", throwable));
        }
    }
}
