package com.garralix.android.views.components;

import android.Manifest;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.AppConstants;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.CameraHelper;
import com.garralix.android.util.EncoderSpecs;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.VideoEncoderFromBuffer;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.ClickTouchListener;
import com.garralix.android.views.listeners.BitmapListener;
import com.garralix.android.views.listeners.CameraStateListener;
import com.garralix.android.views.listeners.PictureListener;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Camera preview and capture view. It receives texture surface events, supplies buffers to the
 * video encoder, and receives camera state, bitmap and picture events.
 */
public class CustomCameraView extends FrameLayout implements TextureView.SurfaceTextureListener, VideoEncoderFromBuffer.BufferProvider, CameraStateListener, BitmapListener, PictureListener {

    /**
     * Static, so these values are shared by every instance of the view and outlive any one of
     * them.
     */
    static HashMap<String, Integer> extraParams = new HashMap<>();
    static int counter = 1;

    // Animation set for the controls' alpha
    AnimatorSet showAnimator;

    public File outputFile;
    CameraTask cameraTask;
    WorkerTask workerTask;
    boolean pictureRequested;
    boolean previewStopped;
    String[] requestedPermissions;
    int[] grantResults;
    Activity hostActivity;
    PictureCapture pictureCallback;
    boolean takingPicture;
    WeakReference<BaseFragment> fragmentRef;
    boolean surfaceReady;
    AnimatorSet hideAnimator;
    boolean flashEnabled;
    boolean torchEnabled;
    View flashButton;
    boolean previewVisible;
    boolean extraWhiteBalanceInitialized;
    RecordingListener recordingListener;
    private boolean audioEnabled;
    private View bottomBar;
    private AppCompatImageView qualityIcon;
    private View qualityToolbar;
    private View qualityLow;
    private View qualityMedium;
    private View qualityHigh;
    private View qualityHd;
    private boolean clapDetected;
    private boolean focusInitialized;
    private View orientationLockContainer;
    private View controlsView;
    private AppCompatImageView previewIcon;
    private View photoOverlayView;
    private View whiteBalanceAutoButton;
    private View queueHintView;
    private View recordButtonRing;
    private View bottomToolbar;
    private View bottomContainer;
    private AppCompatImageView focusModeIcon;
    private View progressView;
    private View focusOnButton;
    private View overlayView2;
    private View autoFocusButton;
    private View timerView;
    private AppCompatImageView clapIconOn;
    private AppCompatImageView clapIconOff;
    private EncoderSpecs cameraSettings;
    private String whiteBalanceMode;
    private View resultView;
    private LinearLayout whiteBalanceToolbarLayout;
    private TextView whiteBalanceText;
    private View sceneModeToolbar;
    private CameraCallback cameraCallback;
    private Camera camera;
    FileClickListener trashClickListener;
    private boolean hasExtraControls;
    private TextureView textureView;
    private View captureControls;
    private View imageEditorToolbar;
    private View seekBarContainer;
    private IconTextView cameraIcon;
    private boolean isLocked;
    private int cameraToolbarButtonSize;
    private View closeIcon;
    private View extraButton;
    private IconTextView flashIcon;
    private boolean isRecording;
    private View flashToolbar;
    CameraHelper cameraHelper;
    Integer selectedWidth;
    Integer selectedHeight;
    int previewWidth;
    int previewHeight;
    /**
     * One player per asset file name, created on first use by playSound and reused after that.
     */
    HashMap<String, MediaPlayer> mediaPlayers = new HashMap<>();
    /**
     * Starts as "medium". initQualityOptions applies this value when the controls are set up.
     */
    private String videoQuality = "medium";
    boolean cameraReleased = false;
    /**
     * Holds every white balance mode that already has a button. It is used to skip duplicates and
     * to decide whether a saved mode can be applied yet.
     */
    HashSet<String> whiteBalanceOptions = new HashSet<>();
    List<View> whiteBalanceViews = new ArrayList<>();
    public boolean isVideoMode = false;
    private boolean isQueueEnabled = true;
    private boolean continuousFocusEnabled = true;
    /**
     * -1 is both the initial value and the value restored just before a quality change reopens the
     * camera.
     */
    int cameraId = -1;
    boolean firstLaunch = true;
    boolean isPaused = false;
    /**
     * Atomic, so the count stays consistent when it is updated from more than one thread.
     */
    AtomicInteger pendingCaptures = new AtomicInteger(0);
    private boolean tooltipEligible = false;

    /**
     * Dims the given view while it is pressed.
     */
    abstract class AlphaClickListener extends ClickTouchListener {
        private View view;

        public AlphaClickListener(View view) {
            this.view = view;
        }

        @Override
        public void onPressed() {
            view.setAlpha(0.7F);
        }

        @Override
        public void onReleased() {
            view.setAlpha(1.0F);
        }
    }

    /**
     * Data object representing the parameters of a captured picture.
     */
    private static class CaptureResult {
        Bitmap bitmap;
        File file;
        Uri uri;
        Exception error;
    }

    /**
     * Data object representing the parameters of the source for capturing picture.
     */
    private static class CaptureParams {
        Bitmap bitmap;
        File file;
        Uri uri;
        int width;
        int height;
        int rotation;
        boolean mirrored;
    }

    /**
     * Callback for picture capture events.
     */
    public interface CaptureCallback {
        void onPictureReady(PictureCapture capture);

        void onCaptureError(Exception e);

        void onCaptureStart();

        void onPhotoSaved(File file, Uri uri, Bitmap bitmap, int width, int height, int rotation);
    }

    /**
     * Callback interface for video capture tasks.
     */
    public interface CameraCallback {
        void onComplete();

        void onTaskSucceeded(VideoFinishTask finishTask);

        void onTaskFailed(Throwable throwable);
    }

    /**
     * Callback interface for video recording events.
     */
    public interface RecordingListener {
        void onShow();

        void onHide();
    }

    public interface OrientationProvider {
        int getCurrentOrientation();
    }

    public void setCoverPhoto(boolean isCoverPhotoActivated) {
        isLocked = isCoverPhotoActivated;
    }

    /**
     * The pairs alternate between a view and its target alpha. extraButton is animated only when
     * hasExtraControls is set; the other views are animated in both cases.
     */
    public void animateControlsAlpha(float value) {
        Object[] pairs;
        if (hasExtraControls) {
            pairs = new Object[]{
                    flashIcon,
                    value,
                    closeIcon,
                    value,
                    cameraIcon,
                    value,
                    autoFocusButton,
                    value,
                    controlsView,
                    value,
                    timerView,
                    value,
                    orientationLockContainer,
                    value,
                    extraButton,
                    value,
                    bottomBar,
                    value,
                    flashButton,
                    value
            };
        } else {
            pairs = new Object[]{
                    flashIcon,
                    value,
                    closeIcon,
                    value,
                    cameraIcon,
                    value,
                    autoFocusButton,
                    value,
                    controlsView,
                    value,
                    orientationLockContainer,
                    value,
                    timerView,
                    value,
                    bottomBar,
                    value,
                    flashButton,
                    value
            };
        }
        // The previous AnimatorSet is passed in so ViewAnimations can reuse it. The fade runs for
        // 200 ms.
        showAnimator = ViewAnimations.animateAlphaPairs(showAnimator, 200, null, pairs);
        showAnimator.start();
    }

    public void setShowPreviewAndSaveButton(boolean show) {
        isQueueEnabled = show;
    }

    public void setTrashClickListener(FileClickListener listener) {
        trashClickListener = listener;
    }

    /**
     * Interface for listening to click events on files.
     */
    public interface FileClickListener {
        void onClick(File deletedFile, File file);
    }


    /**
     * Sets whether the view uses continuous capture.
     *
     * @param continuousMode A boolean value indicating the desired capture mode.
     */
    public void setContinuousCapture(boolean continuousMode) {
        tooltipEligible = continuousMode;
    }

    /**
     * Closes the topmost visible panel.
     *
     * @return true if a panel was closed.
     */
    public boolean handleBackPress() {
        // Panels are checked from the top down, and only the first visible one is closed per
        // press. When recording and no panel is open, the preview is discarded but false is still
        // returned. Any exception is logged and also gives false.
        try {
            if (seekBarContainer != null && seekBarContainer.getVisibility() == View.VISIBLE) {
                hideSeekBar();
                return true;
            } else if (imageEditorToolbar != null && imageEditorToolbar.getVisibility() == View.VISIBLE) {
                hideImageEditor();
                return true;
            } else if (captureControls != null && captureControls.getVisibility() == View.VISIBLE) {
                hideCaptureControls();
                return true;
            } else if (flashToolbar != null && flashToolbar.getVisibility() == View.VISIBLE) {
                hidePhotoPreviewView();
                return true;
            } else if (photoOverlayView != null && photoOverlayView.getVisibility() == View.VISIBLE) {
                hideRecordedPreview();
                return true;
            } else if (sceneModeToolbar != null && sceneModeToolbar.getVisibility() == View.VISIBLE) {
                hideVideoControls();
                return true;
            } else if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
                hideFocusToolbar();
                return true;
            } else if (qualityToolbar != null && qualityToolbar.getVisibility() == View.VISIBLE) {
                hideQualityToolbar();
                return true;
            } else if (isRecording) {
                discardVideoPreview();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        return false;
    }

    public int getCameraContainerWidth() {
        return textureView.getWidth();
    }

    public int getCameraContainerHeight() {
        return textureView.getHeight();
    }

    public int getCameraContainerMeasuredWidth() {
        return textureView.getMeasuredWidth();
    }

    public int getCameraContainerMeasuredHeight() {
        return textureView.getMeasuredHeight();
    }

    /**
     * Sets the callback for video capture.
     *
     * @param cameraCallback The callback interface.
     */
    public void setVideoCaptureListener(CameraCallback cameraCallback) {
        this.cameraCallback = cameraCallback;
    }


    /**
     * Initializes the quality options.
     */
    public void initQualityOptions() {
        // Must run before any setVideoQuality call, because setVideoQuality dereferences
        // qualityIcon without a null check.
        bottomBar = findViewById(R.id.quality_icon_container);
        bottomBar.setOnClickListener(this::onQualityToggleClicked);

        qualityIcon = findViewById(R.id.quality_icon);

        qualityToolbar = findViewById(R.id.quality_toolbar);

        qualityLow = findViewById(R.id.btn_quality_low);
        qualityLow.setOnClickListener(this::onQualityLowClicked);

        qualityMedium = findViewById(R.id.btn_quality_medium);
        qualityMedium.setOnClickListener(this::onQualityMediumClicked);

        qualityHigh = findViewById(R.id.btn_quality_hi);
        qualityHigh.setOnClickListener(this::onQualityHighClicked);

        qualityHd = findViewById(R.id.btn_quality_hd);
        qualityHd.setOnClickListener(this::onQualityHdClicked);

        // Applies the current quality without showing the toolbar or stopping a recording.
        setVideoQuality(videoQuality, false);
    }

    /**
     * Callback for when the quality toggle is clicked.
     *
     * @param view The view that triggers the callback.
     */
    private void onQualityToggleClicked(View view) {
        hideQualityToolbarAnimated();
    }

    /**
     * Callback for when the low-quality button is clicked.
     *
     * @param view The view that triggers the callback.
     */
    private void onQualityLowClicked(View view) {
        setVideoQuality("low", true);
    }

    /**
     * Callback for when the medium-quality button is clicked.
     *
     * @param view The view that triggers the callback.
     */
    private void onQualityMediumClicked(View view) {
        setVideoQuality("medium", true);
    }

    /**
     * Callback for when the hi-quality button is clicked.
     *
     * @param view The view that triggers the callback.
     */
    private void onQualityHighClicked(View view) {
        setVideoQuality("high", true);
    }

    /**
     * Callback for when the ultra-high-quality button is clicked.
     *
     * @param view The view that triggers the callback.
     */
    private void onQualityHdClicked(View view) {
        setVideoQuality("hd", true);
    }

    /**
     * @param quality The selected video quality: "low", "medium", "high" or "hd"
     */
    public void setVideoQuality(String quality, boolean animate) {
        // The quality is stored and persisted even when it matches none of the four names. In that
        // case the AppConstants sizes and the icon keep their previous values.
        videoQuality = quality;
        if (cameraSettings != null) {
            cameraSettings.setQuality(videoQuality);
        }

        if ("low".equals(quality)) {
            // These write app-wide static sizes, not fields of this view. "low" and "medium" set
            // the same 640x480 and differ only in icon.
            AppConstants.defaultWidth = 640;
            AppConstants.maxWidth = 640;
            AppConstants.defaultHeight = 480;
            qualityIcon.setImageResource(R.drawable.ic_quality_lowest);
        } else if ("medium".equals(quality)) {
            AppConstants.defaultWidth = 640;
            AppConstants.maxWidth = 640;
            AppConstants.defaultHeight = 480;
            qualityIcon.setImageResource(R.drawable.ic_quality_low);
        } else if ("high".equals(quality)) {
            AppConstants.defaultWidth = 800;
            AppConstants.maxWidth = 800;
            AppConstants.defaultHeight = 600;
            qualityIcon.setImageResource(R.drawable.ic_quality_medium);
        } else if ("hd".equals(quality)) {
            // For "hd" the default width stays 1440 while maxWidth is 2880 on Pie or later and
            // 1600 below it. The default heights are 2160 and 1200.
            AppConstants.defaultWidth = 1440;

            if (AndroidVersions.pieOrLater) {
                AppConstants.maxWidth = 2880;
                AppConstants.defaultHeight = 2160;
            } else {
                AppConstants.maxWidth = 1600;
                AppConstants.defaultHeight = 1200;
            }

            qualityIcon.setImageResource(R.drawable.ic_quality_hi);
        }

        SessionManager.getInstance().setCameraQuality(videoQuality);

        // A user choice also shows the toolbar and stops any recording. The initial setup call
        // passes false and does neither.
        if (animate) {
            showQualityToolbar();
            stopVideoRecording();
        }

        // The camera is released and prepared again only after the new sizes above have been
        // written.
        if (isSwitching()) {
            cameraId = -1;
            releaseCamera();
            prepareCamera();
            hideCaptureControls();
        }
    }

    /**
     * Initializes the clap-to-record feature.
     */
    public void initClapToRecord() {
        // The saved flag is read first. setClapToRecord persists it again.
        audioEnabled = SessionManager.getInstance().isClapToRecord();

        timerView = findViewById(R.id.clap_icon_container);

        clapIconOn = findViewById(R.id.clap_icon_on);
        clapIconOff = findViewById(R.id.clap_icon_off);
        // clapIconOn and clapIconOff must be found before setClapToRecord, which changes their
        // visibility.
        timerView.setOnClickListener(this::onClapIconClicked);

        setClapToRecord(audioEnabled);

        if (isShutterSoundEnabled()) {
            timerView.setVisibility(View.VISIBLE);
        } else {
            timerView.setVisibility(View.GONE);
        }
    }

    /**
     * Callback method triggered when the clap icon is clicked.
     *
     * @param view The view that triggers this callback.
     */
    private void onClapIconClicked(View view) {
        // Request RECORD_AUDIO permissions before toggling clap-to-record
        if (PermissionUtils.hasPermission(getContext(), Manifest.permission.RECORD_AUDIO)) {
            toggleClapToRecord();
        } else {
            PermissionUtils.requestPermissions(hostActivity, R.string.rationale_permission_audio_record, new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onResult(PermissionUtils.PermissionResult result, boolean permanentlyDenied) {
                            toggleClapToRecord();
                        }

                        @Override
                        public void onRationale(List<PermissionRequest> permissions, PermissionToken token) {
                        }
                    },
                    new String[]{Manifest.permission.RECORD_AUDIO});
        }
    }

    /**
     * Toggles the audioEnabled state (clap-to-record).
     */
    private void toggleClapToRecord() {
        audioEnabled = !audioEnabled;
        setClapToRecord(audioEnabled);
    }

    /**
     * Sets the audioEnabled state (clap-to-record) to enabled or disabled.
     *
     * @param enable True to enable clap-to-record, false to disable it.
     */
    private void setClapToRecord(boolean enable) {
        // Detection starts only when isSwitching() is true. Disabling always stops detection,
        // whatever that state.
        if (enable) {
            clapIconOn.setVisibility(View.VISIBLE);
            clapIconOff.setVisibility(View.GONE);

            if (isSwitching()) {
                startClapDetection();
            }
        } else {
            clapIconOn.setVisibility(View.GONE);
            clapIconOff.setVisibility(View.VISIBLE);

            stopClapDetection();
        }

        // Persisted on every call, including the initial one from initClapToRecord.
        SessionManager.getInstance().setClapToRecord(enable);
    }

    public void initWhiteBalance() {
        whiteBalanceMode = SessionManager.getInstance().getWhiteBalance();

        controlsView = findViewById(R.id.white_balance_icon_container);
        previewIcon = findViewById(R.id.white_balance_icon);

        whiteBalanceText = findViewById(R.id.white_balance_icon_text_view);

        controlsView.setOnClickListener(this::onWhiteBalanceIconClicked);

        photoOverlayView = findViewById(R.id.white_balance_toolbar);

        whiteBalanceToolbarLayout = findViewById(R.id.white_balance_toolbar_linear_layout);

        whiteBalanceAutoButton = findViewById(R.id.btn_white_balance_auto);
        whiteBalanceAutoButton.setOnClickListener(this::onAutoWhiteBalanceClicked);
        // Each built-in mode is registered as it gets a button, so extra modes with the same name
        // are skipped later.
        whiteBalanceOptions.add(Camera.Parameters.WHITE_BALANCE_AUTO);

        queueHintView = findViewById(R.id.btn_white_balance_cloudy);
        queueHintView.setOnClickListener(this::onCloudyWhiteBalanceClicked);
        whiteBalanceOptions.add(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);

        bottomContainer = findViewById(R.id.btn_white_balance_sunny);
        bottomContainer.setOnClickListener(this::onSunnyWhiteBalanceClicked);
        whiteBalanceOptions.add(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);

        recordButtonRing = findViewById(R.id.btn_white_balance_fluorescent);
        recordButtonRing.setOnClickListener(this::onFluorescentWhiteBalanceClicked);
        whiteBalanceOptions.add(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);

        bottomToolbar = findViewById(R.id.btn_white_balance_tungsten);
        bottomToolbar.setOnClickListener(this::onIncandescentWhiteBalanceClicked);
        whiteBalanceOptions.add(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);

        // A saved mode that is not built in is not applied here. setupExtraWhiteBalanceValues
        // applies it once the extra modes exist. setWhiteBalance animates, so this call also shows
        // the white balance toolbar.
        if (whiteBalanceOptions.contains(whiteBalanceMode)) {
            setWhiteBalance(whiteBalanceMode);
        }
    }

    /**
     * Callback for when the white balance icon is clicked.
     *
     * @param view The view that triggers the callback.
     */
    private void onWhiteBalanceIconClicked(View view) {
        hideWhiteBalanceToolbar();
    }

    /**
     * Callback for when the auto-white-balance button is clicked.
     *
     * @param view The view that triggers the callback.
     */
    private void onAutoWhiteBalanceClicked(View view) {
        setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
    }

    /**
     * Callback for when the cloudy-white-balance button is clicked.
     *
     * @param view The view that triggers the callback.
     */
    private void onCloudyWhiteBalanceClicked(View view) {
        setWhiteBalance(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
    }

    /**
     * Callback for when the sunny-white-balance button is clicked.
     *
     * @param view The view that triggers the callback.
     */
    private void onSunnyWhiteBalanceClicked(View view) {
        setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
    }

    /**
     * Callback for when the fluorescent-white-balance button is clicked.
     *
     * @param view The view that triggers the callback.
     */
    private void onFluorescentWhiteBalanceClicked(View view) {
        setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
    }

    /**
     * Callback for when the incandescent-white-balance button is clicked.
     *
     * @param view The view that triggers the callback.
     */
    private void onIncandescentWhiteBalanceClicked(View view) {
        setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
    }

    /**
     * Gets the camera toolbar button size.
     *
     * @return The camera toolbar button size.
     */
    public int getCameraToolbarButtonSize() {
        // 0 means not yet loaded. The size is read from resources once and then cached.
        if (cameraToolbarButtonSize == 0) {
            cameraToolbarButtonSize = ResourceUtils.getDimensionPixelSize(R.dimen.camera_toolbar_button_size);
        }

        return cameraToolbarButtonSize;
    }

    /**
     * Sets up the extra white balance modes.
     *
     * @param extraWBs The list of extra white balance modes.
     */
    public void setupExtraWhiteBalanceValues(List<String> extraWBs) {
        // Runs at most once. A null or empty list does not set the flag, so a later call with
        // values can still add buttons.
        if (!extraWhiteBalanceInitialized && extraWBs != null && extraWBs.size() > 0) {
            try {
                // Taken before the loop: if the saved mode was not a built-in one, it is applied
                // after the extra buttons have been added.
                boolean reapplyWhiteBalance = !whiteBalanceOptions.contains(whiteBalanceMode);

                for (String whiteBalance : extraWBs) {
                    int size = getCameraToolbarButtonSize();

                    // Null, blank and already-registered modes are skipped. This includes built-in
                    // modes the camera also reports.
                    if (whiteBalance != null && whiteBalance.trim().length() > 0 && !whiteBalanceOptions.contains(whiteBalance)) {
                        View whiteBalanceItemView = LayoutInflater.from(getContext()).inflate(R.layout.view_camera_toolbar_item, null);

                        TextView iconTextView = whiteBalanceItemView.findViewById(R.id.icon_image_view);
                        TextView descriptorTextView = whiteBalanceItemView.findViewById(R.id.text_view);

                        // The icon is the first character upper-cased. For example, "twilight"
                        // shows "T".
                        int length = 1;
                        iconTextView.setText(whiteBalance.substring(0, length).toUpperCase());
                        descriptorTextView.setText(AppTextUtils.capitalizeWords(whiteBalance));

                        whiteBalanceItemView.setOnClickListener(view -> onWhiteBalanceOptionClicked(whiteBalance, view));
                        // Each extra item is one toolbar button wide and fills the toolbar height.
                        whiteBalanceToolbarLayout.addView(whiteBalanceItemView, new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.MATCH_PARENT));
                        whiteBalanceViews.add(whiteBalanceItemView);
                        whiteBalanceOptions.add(whiteBalance);
                    }
                }

                if (reapplyWhiteBalance) {
                    setWhiteBalance(whiteBalanceMode);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            // Set outside the try, so a failure partway through the list still stops any later
            // attempt.
            extraWhiteBalanceInitialized = true;
        }
    }

    /**
     * Callback for when a white balance option is clicked.
     *
     * @param whiteBalance The white balance mode to be applied.
     * @param view         The view that triggers the callback.
     */
    private void onWhiteBalanceOptionClicked(String whiteBalance, View view) {
        applyWhiteBalance(whiteBalance, true);
    }

    /**
     * Sets the white balance mode.
     *
     * @param whiteBalance The white balance mode to set.
     */
    public void setWhiteBalance(String whiteBalance) {
        // Always animates, so every call also shows the white balance toolbar.
        applyWhiteBalance(whiteBalance, true);
    }

    /**
     * Sets the white balance mode and updates its icon.
     *
     * @param whiteBalance The desired white balance mode.
     * @param animate      Whether to also show the white balance toolbar transition.
     */
    public void applyWhiteBalance(String whiteBalance, boolean animate) {
        // The mode is stored before the camera is touched, so the icon below reflects it even if
        // the camera update fails.
        try {
            whiteBalanceMode = whiteBalance;

            // The inner try lets the icon update still run when the camera rejects the mode. The
            // session keeps the mode only if the camera step did not throw.
            try {
                if (isSwitching()) {
                    Camera.Parameters params = getCameraParameters();
                    params.setWhiteBalance(whiteBalanceMode);

                    camera.setParameters(params);
                }

                SessionManager.getInstance().setWhiteBalance(whiteBalance);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            // 0 means a drawable icon is shown. 1 means the first-letter text is shown instead.
            int i = 0;

            if (Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT.equals(whiteBalanceMode)) {
                previewIcon.setImageResource(R.drawable.ic_white_balance_cloudy);
            } else if (Camera.Parameters.WHITE_BALANCE_DAYLIGHT.equals(whiteBalanceMode)) {
                previewIcon.setImageResource(R.drawable.ic_white_balance_sunny);
            } else if (Camera.Parameters.WHITE_BALANCE_FLUORESCENT.equals(whiteBalanceMode)) {
                previewIcon.setImageResource(R.drawable.ic_white_balance_fluorescent);
            } else if (Camera.Parameters.WHITE_BALANCE_INCANDESCENT.equals(whiteBalanceMode)) {
                previewIcon.setImageResource(R.drawable.ic_white_balance_tungsten);
            } else if (Camera.Parameters.WHITE_BALANCE_AUTO.equals(whiteBalanceMode)) {
                previewIcon.setImageResource(R.drawable.ic_white_balance);
            } else {
                // Modes without an icon show their first letter instead
                i = 1;
                int length = 1;

                if (whiteBalance != null && whiteBalance.length() > length) {
                    whiteBalanceText.setText(whiteBalance.substring(0, length).toUpperCase());
                }
            }

            // Exactly one of the text and the image is visible at a time.
            if (i == 0) {
                whiteBalanceText.setVisibility(View.GONE);
                previewIcon.setVisibility(View.VISIBLE);
            } else {
                whiteBalanceText.setVisibility(View.VISIBLE);
                previewIcon.setVisibility(View.GONE);
            }

            if (animate) {
                showWhiteBalanceToolbar();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Hides the white balance toolbar.
     */
    public void hideWhiteBalanceToolbar() {
        // The outgoing toolbar is set to alpha 0 before cross-fading back to resultView. Each show
        // method reverses the same pair.
        if (photoOverlayView != null) {
            photoOverlayView.setAlpha(0.f);
            ViewAnimations.crossFade(photoOverlayView, resultView);
        }
    }

    /**
     * Shows the white balance toolbar.
     */
    public void showWhiteBalanceToolbar() {
        if (photoOverlayView != null) {
            ViewAnimations.crossFade(resultView, photoOverlayView);
        }
    }

    /**
     * Hides the scene mode toolbar.
     */
    public void hideSceneModeToolbar() {
        if (sceneModeToolbar != null) {
            sceneModeToolbar.setAlpha(0.f);
            ViewAnimations.crossFade(sceneModeToolbar, resultView);
        }
    }

    /**
     * Shows the scene mode toolbar.
     */
    public void showSceneModeToolbar() {
        if (sceneModeToolbar != null) {
            ViewAnimations.crossFade(resultView, sceneModeToolbar);
        }
    }

    /**
     * Hides the quality toolbar.
     */
    public void hideQualityToolbarAnimated() {
        if (qualityToolbar != null) {
            qualityToolbar.setAlpha(0.f);
            ViewAnimations.crossFade(qualityToolbar, resultView);
        }
    }

    /**
     * Shows the quality toolbar.
     */
    public void showQualityToolbar() {
        if (qualityToolbar != null) {
            ViewAnimations.crossFade(resultView, qualityToolbar);
        }
    }

    /**
     * Hides the quality toolbar.
     */
    public void hideQualityToolbar() {
        // Switches views immediately without animation, and only when the toolbar is visible.
        // handleBackPress uses this form.
        if (qualityToolbar != null && qualityToolbar.getVisibility() == View.VISIBLE) {
            qualityToolbar.setVisibility(View.GONE);
            qualityToolbar.setAlpha(0.f);

            resultView.setVisibility(View.VISIBLE);
            resultView.setAlpha(1.f);
        }
    }

    /**
     * Applies the saved focus setting without showing the focus toolbar.
     */
    private void initFocusMode() {
        autoFocusButton = findViewById(R.id.focus_mode_icon_container);
        focusModeIcon = findViewById(R.id.focus_mode_icon);
        autoFocusButton.setOnClickListener(this::onFocusModeIconClicked);

        progressView = findViewById(R.id.focus_toolbar);

        focusOnButton = findViewById(R.id.btn_focus_on);
        focusOnButton.setOnClickListener(this::onFocusOnClicked);
        overlayView2 = findViewById(R.id.btn_focus_off);
        overlayView2.setOnClickListener(this::onFocusOffClicked);

        applyAutoFocus(SessionManager.getInstance().isAutoFocus(), false);
    }

    /**
     * Callback method triggered when the auto-focus mode icon is clicked.
     *
     * @param view The view that triggers this callback.
     */
    private void onFocusModeIconClicked(View view) {
        hideFocusToolbarAnimated();
    }

    /**
     * Callback method triggered when the "Focus On" button is clicked.
     *
     * @param view The view that triggers this callback.
     */
    private void onFocusOnClicked(View view) {
        setAutoFocusEnabled(true);
    }

    /**
     * Callback method triggered when the "Focus Off" button is clicked.
     *
     * @param view The view that triggers this callback.
     */
    private void onFocusOffClicked(View view) {
        setAutoFocusEnabled(false);
    }

    /**
     * Sets the auto-focus mode (on or off).
     *
     * @param autoFocus True to enable auto-focus, false to disable.
     */
    public void setAutoFocusEnabled(boolean autoFocus) {
        applyAutoFocus(autoFocus, true);
    }

    /**
     * Applies the auto-focus mode (on or off).
     *
     * @param autoFocus  True to enable auto-focus, false to disable.
     * @param hasChanged True to also show the focus toolbar transition.
     */
    public void applyAutoFocus(boolean autoFocus, boolean hasChanged) {
        try {
            // Stored first, so the flag holds the requested value even if the camera update below
            // fails.
            continuousFocusEnabled = autoFocus;

            // Update the auto-focus mode icon
            if (!autoFocus) {
                focusModeIcon.setImageResource(R.drawable.ic_autofocus_off);
            } else {
                focusModeIcon.setImageResource(R.drawable.ic_autofocus_on);
            }

            if (isSwitching()) {
                Camera.Parameters parameters = getCameraParameters();

                if (autoFocus) {
                    // Set the appropriate focus mode based on video recording state
                    if (isRecording && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    } else {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    }
                } else {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }

                // Apply the updated parameters to the camera
                camera.setParameters(parameters);
            }

            if (hasChanged) {
                showFocusToolbar();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        // Outside the try, so the choice is persisted even when updating the icon or the camera
        // throws.
        SessionManager.getInstance().setAutoFocus(autoFocus);
    }

    /**
     * Hides the focus toolbar.
     */
    public void hideFocusToolbarAnimated() {
        if (progressView != null) {
            progressView.setAlpha(0.f);
            ViewAnimations.crossFade(progressView, resultView);
        }
    }

    /**
     * Shows the focus toolbar.
     */
    public void showFocusToolbar() {
        if (progressView != null) {
            ViewAnimations.crossFade(resultView, progressView);
        }
    }

    /**
     * Hides the focus toolbar.
     */
    private void hideFocusToolbar() {
        // Immediate, non-animated hide, used by handleBackPress. It does nothing unless the
        // toolbar is visible.
        if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
            progressView.setVisibility(View.GONE);
            progressView.setAlpha(0.f);

            resultView.setVisibility(View.VISIBLE);
            resultView.setAlpha(1.f);
        }
    }

    /**
     * Resets the provided MediaPlayer instance by pausing and seeking to the beginning.
     *
     * @param player The MediaPlayer instance to be reset.
     */
    private void resetPlayer(MediaPlayer player) {
        // pause or seekTo can throw when the player is not in a suitable state. The exception is
        // logged and the caller still calls start().
        if (player != null) {
            try {
                player.pause();
                player.seekTo(0);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * Plays a sound from the assets folder using MediaPlayer.
     *
     * @param soundFileName The name of the sound file to be played.
     */
    private void playSound(String soundFileName) {
        // The first call for a file creates and prepares a player asynchronously and plays it once
        // prepared. Later calls rewind the cached player and start it again.
        try {
            Context context = CraftApplication.requireInstance().getApplicationContext();
            MediaPlayer player = mediaPlayers.get(soundFileName);

            if (player == null) {
                player = new MediaPlayer();
                mediaPlayers.put(soundFileName, player);

                // Set the volume to 100%
                player.setVolume(1f, 1f);

                // Open the sound file from the assets folder
                AssetFileDescriptor afd = context.getAssets().openFd(soundFileName);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows the descriptor to be closed once setDataSource has returned.
                afd.close();

                // Set looping and prepare the player
                player.setLooping(false);
                // Preparation is asynchronous, so the first playback happens in the prepared
                // listener, not here.
                player.prepareAsync();

                // Set listeners
                player.setOnPreparedListener(CustomCameraView::playFromStart);
                player.setOnErrorListener((mp, what, extra) -> logMediaError(soundFileName, mp, what, extra));
            } else {
                // Rewind the player to the beginning
                resetPlayer(player);

                // Start playing the sound
                player.start();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Plays the given player from the beginning.
     *
     * @param player The prepared MediaPlayer instance.
     */
    private static void playFromStart(MediaPlayer player) {
        // Static, so the method reference held by the player does not keep this view alive.
        if (player != null) {
            player.seekTo(0);
            player.start();
        }
    }

}
