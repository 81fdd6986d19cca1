package com.garralix.android.views.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;
import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.exception.ShouldNeverHappenException;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.VideoEncoderFromBuffer;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.views.ClickTouchListener;
import com.garralix.android.views.ExposureSliderView;
import com.garralix.android.views.LevelView;
import com.garralix.android.views.camera.BitmapListener;
import com.garralix.android.views.camera.CameraStateListener;
import com.garralix.android.views.camera.PictureListener;
import com.garralix.android.views.camera.VideoFinishListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class CustomCameraView extends FrameLayout implements
        TextureView.SurfaceTextureListener,
        VideoEncoderFromBuffer.BufferProvider,
        CameraStateListener, BitmapListener,
        PictureListener
{
    /**
     * Selects the encoder path used in finishVideoRecording and discardVideoPreview.
     */
    public static boolean sDebugMode = AndroidVersions.kitKatOrLater;

    /**
     * Shared by every instance of the view.
     */
    static final ExecutorService executor = Executors.newFixedThreadPool(2);

    public static final int SAMPLE_RATES[] = { 22050, 11025, 16000, 8000 };

    static String[] sCachedStrings = null;

    static int sMode = 1;

    String[] countdownOptions;
    int[] countdownDurations;

    int displayWidth;
    Activity hostActivity;

    // countdown duration in milliseconds, chosen in the countdown dialog
    int aspectRatioMode;

    public File outputFile;

    boolean hideScheduled;

    boolean isToolbarHidden;

    boolean previewStarted;

    float lastTouchX;
    float lastTouchY;

    private int displayOrientation;

    int currentMode;

    boolean cameraReady;

    AnimatorSet toolbarAnimator;

    RecordingListener recordingListener;

    private int toolbarHeight;

    private View levelDialog;
    private View controlsPanel;
    private View bottomPanel;
    private View topPanel;

    int selectedIndex;

    DeviceUtils deviceUtils;

    View contentView;

    HashMap<String, MediaPlayer> soundPlayers = new HashMap<>();

    AtomicInteger frameCount = new AtomicInteger();
    long lastEventTime = 0L;
    long eventDelay = 2000L;
    int retryCount = 0;
    boolean pendingStart = false;

    boolean mCameraIconBoundsCached;

    private boolean isRecording;
    private FrameLayout.LayoutParams previewLayoutParams;
    private View recordSquareView;

    private Camera camera;
    private Camera.Size previewSize;
    private FrameLayout cameraPreviewContainer;
    private View sceneModeToolbar;
    private TextureView textureView;

    private FrameLayout overlayContainer;
    private TextView overlayMaskText;

    boolean exposureLocked;

    CaptureCallback captureCallback;
    private CameraCallback cameraCallback;

    private View flashToolbar;
    private View photoOverlayView;
    private View resultView;
    private MediaPlayer player;
    private MediaPlayer mediaPlayer;

    private int videoWidth;
    private int videoHeight;

    private View cameraToolbar;
    private IconTextView mCameraIcon;

    private View captureHintView;
    private View overlayLoadingView;

    AnimatorSet exposureAnimator;
    private ExposureSliderView exposureSlider;

    private View adjustIcon;

    private LevelView lvView;

    CameraBuffersEncoder encoder;

    File outputVideoFile;

    private TextView countdownText;
    private ProgressBar recordProgressBar;

    public int mDisplayRotation;

    Camera.Parameters mParams;
    private float maxZoom;
    private int maxZoom2;

    boolean flipped = false;
    boolean includeAudio = false;
    private boolean isQueueEnabled = true;
    private boolean clapPaused = false;
    private int savedOrientation;

    public interface CaptureCallback {

        void onPhotoSaved(File file, Uri contentUri, Bitmap bitmap, int w, int h, int orientation);

        void onPictureReady(PictureCapture capture);

        void onCaptureError(Exception e);

        void onCaptureStart();
    }

    public interface OnFilesClickListener {
        void onClick(File firstFile, File secondFile);
    }

    /**
     * A failure to open or prepare the asset is only logged. player may then be null or left
     * unprepared.
     */
    private void prepareShutterSound() {
        // prepare media player
        try {
            AssetFileDescriptor openFd = getContext().getAssets().openFd("audio/take_photo_laser.wav");
            player = new MediaPlayer();
            player.setDataSource(openFd.getFileDescriptor(), openFd.getStartOffset(), openFd.getLength());
            player.prepare();
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
    }

    private View mSettingsButton;

    private View mSettingsLockPanel;

    private View lockToggleView;

    public interface OrientationProvider {
        int getCurrentOrientation();
    }

    private void onTimerButtonClicked(View v)
    {
        startCountdownRecording();
    }

    private void onToolbarActionClicked(View v)
    {
        performToolbarAction();
    }

    /**
     * Moves the given view to the bottom offset.
     * @param view the view to move
     */
    private void alignViewToToolbar(View view) {
        view.setY(bottomOffset);
    }
    private void resetLockedStatusY() {
        cameraToolbar.setY(bottomOffset);
    }

    private int bottomOffset;

    private void onLockButtonClicked(View ignore)
    {
        // Toggles the lock. Any stored non-unspecified value unlocks; otherwise the camera locks
        // to preferredOrientation.
        if (lockedOrientation != null && lockedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        {
            // unlock orientation
            setLockedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            lockedOrientation = null;
        } else
        {
            setLockedOrientation(preferredOrientation);

            // 2 and 4 are the landscape orientations
            if (preferredOrientation == 2 ||
                    preferredOrientation == 4) {
                animateTextOverlay(true, R.string.camera_is_now_locked_to_landscape_mode);
            } else {
                animateTextOverlay(true, R.string.camera_is_now_locked_to_portrait_mode);
            }
        }
    }

    private Integer lockedOrientation;

    private void setupZoomControls(int zoom)
    {
        if (zoom == 0)
        {
            ImageViewCompat.setImageTintList(mZoomIcon, null);
            if (mZoomLabel.getVisibility() != INVISIBLE) {
                mZoomLabel.setVisibility(INVISIBLE);
            }
            if (exposureLocked) {
                scheduleAutoHide();
            }
        } else {
            ImageViewCompat.setImageTintList(mZoomIcon, ColorStateList.valueOf(displayWidth));

            float maxZoom = this.maxZoom;


            if (maxZoom > 0.0f && zoom > 0) {
                // Maps zoom index 0..maxZoom2 linearly onto 1x..maxZoom. For example, maxZoom 4.0,
                // maxZoom2 30 and zoom 15 give 15 / 30 * 3 + 1 = 2.5, shown as "2.5x".
                final float value = ((zoom / (float) maxZoom2 * (maxZoom - 1)) + 1.0f);
                String zoomText = String.format("%.1fx", value);
                mZoomLabel.setText(zoomText);
                if (mZoomLabel.getVisibility() != VISIBLE) {
                    mZoomLabel.setVisibility(VISIBLE);
                }
            }
        }
    }

    private int preferredOrientation = 1;

    private void setLockedOrientation(int orientation)
    {
        // The value is persisted before the views change, including the unspecified value used for
        // unlocking.
        SessionManager.getInstance().setLockedOrientation(orientation);

        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            lockedOrientation = orientation;
            // Posted so the orientation change runs on a later pass of the UI loop. The settings
            // button and lock panel are always shown one at a time.
            post(() -> setOrientationFlagAnimated(orientation));
            mSettingsButton.setVisibility(View.GONE);
            mSettingsLockPanel.setVisibility(View.VISIBLE);
        } else {
            lockedOrientation = null;
            mSettingsButton.setVisibility(View.VISIBLE);
            mSettingsLockPanel.setVisibility(View.GONE);
            post(() -> applyOrientationFlag());
        }
        lockToggleView.setVisibility(View.GONE);
    }

    private void setOrientationFlagAnimated(final int orientation) {
        setOrientation(orientation, true);
    }

    private void applyOrientationFlag()
    {
        setOrientationFlag(mDisplayRotation);
    }

    private int exposureFromProgress(float progress)
    {
        float exposureValue = 0.0f;

        // Maps slider progress 0..1 onto a compensation index, with 0.5 as neutral. For example,
        // 0.25 gives |1 - 0.5| = 0.5 times maxExposure2, 0.75 gives |1 - 1.5| = 0.5 times
        // maxExposure, and either end gives the full value. maxExposure and maxExposure2 are
        // unboxed here, so both must be set before this runs.
        float exposureRange = Math.abs(1 - progress / 0.5f);

        // 0.5 is the neutral slider position
        if (progress < 0.5) {
            exposureValue = exposureRange * maxExposure2;
        } else if (progress > 0.5) {
            exposureValue = exposureRange * maxExposure;

        } else {
            exposureValue = 0.0f;
        }

        return Math.round(exposureValue);
    }

    private IconTextView exposureLockIcon;
    private TextView exposureLabel;
    private Integer exposureCompensation;
    private float exposureLevel = 0.5f;
    Integer maxExposure;
    Integer maxExposure2;
    int defaultColor;
    private TextView mZoomLabel;
    private AppCompatImageView mZoomIcon;
    private float exposureStep;

    private void resetExposure()
    {
        setExposureCompensation(0);
        // Because the stored value is nulled after applying 0, a later reapplyExposure takes the
        // reset path.
        exposureCompensation = null;
        exposureLevel = 0.5f;

        exposureSlider.setMarkerColor(null);
        exposureSlider.setValueAnimated(exposureLevel);
        exposureLabel.setText("+0.0");
    }

    private void reapplyExposure()
    {
        setExposureCompensation(exposureCompensation);
    }

    private Rect cameraIconBounds;

    private void setExposureCompensation(Integer exposure)
    {
        if (camera != null) {
            boolean switching = isSwitching();

            // Parameters are only written while isSwitching() returns true. Otherwise the call
            // changes nothing.
            if (!switching) {
                return;
            }

            Camera.Parameters params = getCameraParameters();

            // Null and zero both mean reset: auto exposure is unlocked and compensation goes back
            // to 0.
            if (exposure != null && exposure != 0) {

                if (params.isAutoExposureLockSupported()) {
                    params.setAutoExposureLock(true);
                }

                params.setExposureCompensation(exposure);
                // The index times the step gives EV. For example, 2 * 0.5 = 1.0 is shown as
                // "+1.0". Negative values already carry their minus sign from %.1f, so only
                // non-negative ones get an explicit plus.
                float currentFloatValue = exposure * exposureStep;

                if (currentFloatValue >= 0) {
                    exposureLabel.setText(String.format("+%.1f", currentFloatValue));
                } else {
                    exposureLabel.setText(String.format("%.1f", currentFloatValue));
                }

                exposureSlider.setMarkerColor(displayWidth);
            } else {
                if (params.isAutoExposureLockSupported()) {
                    params.setAutoExposureLock(false);
                }
                params.setExposureCompensation(0);
                exposureLabel.setText("+0.0");
            }
            camera.setParameters(params);
        }
    }

    private void setupExposureCameraIcon(boolean animateColor) {
        if (animateColor) {
            exposureLockIcon.setTextColor(displayWidth);
            exposureLockIcon.setText("fa-lock");
        } else {
            // 0 means the color has not been loaded yet. It is read from resources once and then
            // cached.
            if (defaultColor == 0) {
                defaultColor = ResourceUtils.getColor(R.color.white);
            }
            exposureLockIcon.setTextColor(defaultColor);
            exposureLockIcon.setText("fa-lock-open");
        }
    }

    public void setActivity(Activity activity)
    {
        hostActivity = activity;
        if (lvView != null) {
            lvView.setActivity(activity);
        }
    }



    private void showCountdownDialog()
    {
        // Labels and durations are built once per view and then reused.
        if (countdownOptions == null) {
            String seconds = LocalizedStrings.getString(R.string.seconds, 3);
            String seconds2 = LocalizedStrings.getString(R.string.seconds, 8);
            String seconds3 = LocalizedStrings.getString(R.string.seconds, 15);

            countdownOptions = new String[] { seconds, seconds2, seconds3 };

            countdownDurations = new int[] { 3000, 8000, 15000 };
        }

        if (hostActivity != null) {
            String countdown = LocalizedStrings.getString(R.string.countdown);
            DialogUtils.showListDialog(hostActivity, countdown, this::onCountdownSelected, countdownOptions);
        }
    }

    private void onCountdownSelected(DialogInterface dialog, int selection)
    {
        // The selection indexes countdownDurations, which is built together with countdownOptions
        // so the indices line up.
        aspectRatioMode = countdownDurations[selection];
        SessionManager.getInstance().setCountdownTimer(aspectRatioMode);
    }

    private void startCountdownRecording() {
        // A countdown starts only when isShutterSoundEnabled() is true and nothing is recording.
        boolean shutterSoundEnabled = isShutterSoundEnabled();
        if (!shutterSoundEnabled) {
            return;
        }

        if (isRecording) {
            return;
        }

        prepareForCountdown();

        // The icon bounds are taken only on the first countdown, in screen coordinates, and later
        // layout changes are not picked up.
        if (!mCameraIconBoundsCached) {
            mCameraIcon.getGlobalVisibleRect(cameraIconBounds);
            mCameraIconBoundsCached = true;
        }

        // remember the state before cancelling, which resets it
        boolean wasPaused = clapPaused;

        cancelCountdown(false);

        // A second press while a countdown is running only cancels it. The overlay is restored and
        // no new timer starts.
        if (wasPaused) {
            setCountdownOverlayAlpha(1.0f);
            return;
        }

        setCountdownOverlayAlpha(0.0f);
        captureHintView.setVisibility(View.GONE);
        recordSquareView.setBackgroundResource(R.drawable.record_square_background);
        recordProgressBar.setVisibility(VISIBLE);
        recordProgressBar.setProgress(100);

        // The 50 ms interval keeps the bar smooth. The beep and digit animation fire only when the
        // whole second changes, which is tracked by last.
        countdownTimer = new CountDownTimer(aspectRatioMode, 50L) {
            int last = -1;

            @Override
            public void onTick(long millisUntilFinished) {
                // The label shows seconds + 1, so 2500 ms remaining displays "3", and the last
                // second displays "1" rather than "0".
                int seconds = (int) Math.floor(millisUntilFinished / 1000);
                // Progress runs from 0 up to 100 as time passes. For example, 2000 ms left of 8000
                // gives 100 - 25 = 75.
                int countdownProgressComplete = 100 - Math.round((float) millisUntilFinished / aspectRatioMode * 100f);

                if (AndroidVersions.nougatOrLater) {
                    recordProgressBar.setProgress(countdownProgressComplete, true);
                } else {
                    recordProgressBar.setProgress(countdownProgressComplete);
                }

                if (seconds != last) {
                    last = seconds;
                    playCountingBeep();

                    countdownText.setAlpha(0.0f);
                    countdownText.setScaleX(1.8f);
                    countdownText.setScaleY(1.8f);
                    countdownText.setText(String.valueOf(seconds + 1));
                    countdownText.animate().cancel();
                    countdownText.animate().setDuration(250).alpha(1.0f).scaleX(1.0f).scaleY(1.0f);
                }
            }

            @Override
            public void onFinish() {
                // Cleared here so that a later cancelCountdown does not hide the controls or
                // restart clap detection a second time.
                countdownTimer = null;
                playStartBeep();

                // Recording starts 300 ms after the start beep is played.
                postDelayed(() -> finishCountdown(), 300);
            }

            private void finishCountdown() {
                startRecordingFlow(true);
                clapPaused = false;
            }
        };

        // Marks a countdown as in progress. cancelCountdown and finishCountdown both clear it.
        clapPaused = true;

        playCountingBeep();

        countdownTimer.start();
    }

    CountDownTimer countdownTimer;

    final void cancelCountdownWithToolbar() {
        cancelCountdown(true);
    }
    private void cancelCountdown(boolean showToolbar) {
        // With no countdown pending this does nothing.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;

            hideRecordControls();
            clapPaused = false;
            if (showToolbar) {
                setToolbarIconsVisibility(View.VISIBLE);
            }
            startClapDetection();
        }
    }

    private static boolean isEventInRect(Rect cameraIconBounds, MotionEvent event) {
        // Raw screen coordinates are used to match the global rect from getGlobalVisibleRect.
        return cameraIconBounds.contains((int)event.getRawX(), (int)event.getRawY());
    }

    private void discardVideoPreview()
    {
        overlayContainer.setVisibility(View.GONE);

        setModeSwitchState(true, true);

        overlayMaskText.setText(null);

        setRecordingState(false);

        // In this mode, stopping the encoder and deleting the file run on a new thread. Otherwise
        // the file is deleted inline.
        if (sDebugMode) {
            stopRecording();
            // release the encoder off the UI thread
            new Thread(() -> deleteTempFilesAsync()).start();
        } else {
            stopRecording();
            if (outputVideoFile != null) {
                outputVideoFile.delete();
                outputVideoFile = null;
            }
        }
    }

    /**
     * Encoder failures are swallowed so that the temp file is still deleted afterwards.
     */
    private void deleteTempFilesAsync() {
        try {
            if (encoder != null) {
                encoder.stop();
                encoder.release();
            }
        } catch (Throwable t) {
            // ignored
        }
        try {
            if (outputVideoFile != null) {
                outputVideoFile.delete();
                outputVideoFile = null;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void animatePhotoPreviewIn() {
        if (flashToolbar != null) {
            // Starts from fully transparent so the cross-fade has something to fade in.
            flashToolbar.setAlpha(0.0f);
            ViewAnimations.crossFade(flashToolbar, resultView);
        }
    }

    public void animatePhotoPreviewOut() {
        if (flashToolbar != null) {
            ViewAnimations.crossFade(resultView, flashToolbar);
        }
    }

    public void hidePhotoPreviewView() {
        // Acts only when the view is visible. Alphas are reset so the next fade-in starts at 0 and
        // resultView is fully opaque.
        if (flashToolbar != null &&
                flashToolbar.getVisibility() == VISIBLE) {
            flashToolbar.setVisibility(GONE);
            flashToolbar.setAlpha(0.0f);
            resultView.setVisibility(VISIBLE);
            resultView.setAlpha(1.0f);
        }
    }

    public void hideRecordedPreview() {
        if (photoOverlayView != null &&
                photoOverlayView.getVisibility() == VISIBLE) {
            photoOverlayView.setVisibility(GONE);
            photoOverlayView.setAlpha(0.0f);
            resultView.setVisibility(VISIBLE);
            resultView.setAlpha(1.0f);
        }
    }

    public void hideVideoControls() {
        if (sceneModeToolbar != null &&
                sceneModeToolbar.getVisibility() == VISIBLE) {
            sceneModeToolbar.setVisibility(GONE);
            sceneModeToolbar.setAlpha(0.0f);
            resultView.setVisibility(VISIBLE);
            resultView.setAlpha(1.0f);
        }
    }

    private void finishVideoRecording()
    {
        try {
            Stopwatch timer = new Stopwatch();

            overlayContainer.setVisibility(View.GONE);

            timer.mark("createVideoThumbnail");

            // Order: hide the overlay, stop recording, stop any audio capture, then hand the
            // encoder to VideoFinishTask. The whole body is wrapped in a catch, so
            // showPhotoTooltip still runs on failure.
            stopRecording();

            timer.mark("stopRecording");

            encoder.mediaEncoder.stopAudioRecordingIfNeeded();

            timer.mark("stopRecordingAudioIfNeeded");

            if (sDebugMode) {
                final VideoFinishListener listener;
                // When the queue is enabled and the view is not flipped, the camera pauses, a
                // loader shows, and playback starts after it fades. A mirrored result instead
                // shows a toast and stops the preview.
                if (isQueueEnabled && !flipped) {

                    pauseRecording();

                    ViewAnimations.show(overlayLoadingView);

                    listener = new VideoFinishListener() {
                        @Override
                        public void onFinishVideoProcessing(File outputFile, Uri contentUri, Bitmap bitmap, int width, int height, int orientation, boolean isMirrored) {
                            try {
                                ViewAnimations.fadeOut(overlayLoadingView, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        if (isMirrored) {
                                            ToastUtils.showToastRes(getContext(), R.string.error_message_favorite);
                                            stopQueuePreview();
                                        } else {
                                            startQueuePlayback();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    };
                } else {
                    listener = (file, contentUri, bitmap, w, h, o, isMirrored) -> {
                        onVideoFinishedLocal(file, contentUri, bitmap, w, h, o, isMirrored);
                    };

                    showPreviewControls();
                    resetCaptureViews();
                    // Inside this branch sDebugMode is true, so both flags are true.
                    setModeSwitchState(sDebugMode, sDebugMode);
                }

                VideoFinishTask finish = new VideoFinishTask(getContext(),
                        encoder.mediaEncoder,
                        encoder,
                        encoder.timer,
                        previewSize.width,
                        previewSize.height,
                        includeAudio,
                        listener);

                // The executor is static with two threads, so across all views at most two finish
                // tasks run at once and the rest wait.
                finish.executeOnExecutor(executor, new Void[0]);

                // pauseRecording is called here only when the view is flipped and the queue is
                // inactive. This listener is added after the task is started.
                if (isQueueActive() || flipped) {
                    if (!isQueueActive()) {
                        pauseRecording();
                    }
                    addOverlay();
                    finish.addListener((outputFile, contentUri, bitmap, w, h, orientation,
                                        isMirrored) ->
                            onQueueVideoFinished(finish, outputFile, contentUri, bitmap, w, h,
                                    orientation, isMirrored));
                }
            } else {
                startQueuePlayback();
            }
        } catch (Throwable t) {
            ErrorLogger.log(t);
        }

        showPhotoTooltip();
    }

    private void onVideoFinishedLocal(File outputFile,
                                      Uri contentUri, Bitmap bitmap, int w, int h, int orientation, boolean isMirrored)
    {
        if (isQueueActive()) {
            startClapDetection();
        }
    }

    private void onQueueVideoFinished(VideoFinishTask task, File outputFile,
                                      Uri contentUri, Bitmap bitmap, int w, int h, int orientation, boolean isMirrored)
    {
        removeOverlay();

        if (isQueueActive()) {
            if (cameraCallback != null) {
                cameraCallback.onTaskSucceeded(task);
            }
        } else if (captureCallback != null) {
            // The value is 4 with audio and 2 without. It is passed in the orientation argument of
            // onPhotoSaved.
            int daSetup = includeAudio
                    ? 4
                    : 2;

            captureCallback.onPhotoSaved(outputFile, contentUri, null, w, h, daSetup);
        }
    }

    private void startQueuePlayback() {
        if (isQueueEnabled) {
            setupQueuePlayer();
        }
    }

    private TextureView queueTextureView;

    private void setupQueuePlayer() {
        try {
            if (getContext() == null) {
                return;
            }

            // Any earlier player is released first, so only one MediaPlayer plays the queue at a
            // time. A new TextureView is added on every call.
            releasePlayer();

            resetQueueViews();

            showSavedState(true);

            adjustIcon.setVisibility(GONE);

            queueTextureView = new TextureView(getContext());

            queueTextureView.setOnClickListener(this::onQueueVideoClicked);

            queueTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    try {
                        Surface mSurface;
                        mSurface = new Surface(surface);

                        mediaPlayer = new MediaPlayer();
                        // Loops until released. A tap resumes it only while it is paused.
                        mediaPlayer.setLooping(true);
                        mediaPlayer.setDataSource(outputVideoFile.getPath());
                        mediaPlayer.setSurface(mSurface);

                        mediaPlayer.setOnPreparedListener(mp -> startPreview(mp));

                        mediaPlayer.prepare();
                    } catch (Throwable t) {
                        ErrorLogger.log(t);
                        stopQueuePreview();
                    }
                }

                private void startPreview(final MediaPlayer mp) {
                    try {
                        // Keeps a second prepared callback from restarting a player that is
                        // already running.
                        if (mp.isPlaying()) return;

                        // The video size must be read before applyQueueTransform, which divides by
                        // it.
                        videoWidth = mp.getVideoWidth();
                        videoHeight = mp.getVideoHeight();

                        applyQueueTransform();

                        mp.start();
                    } catch (Throwable t) {
                        ErrorLogger.log(new ShouldNeverHappenException("Error on camera queue player preview onPrepare", t));
                    }
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    releasePlayer();
                    // Returning true lets the TextureView release the SurfaceTexture itself once
                    // the player is gone.
                    return true;
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) { }
            });

            cameraPreviewContainer.addView(queueTextureView, previewLayoutParams);
        } catch (Throwable t) {
            ErrorLogger.log(new ShouldNeverHappenException("error playing queue with media player", t));
        }
    }

    private void onQueueVideoClicked(View v) {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    /**
     * Scales and rotates the queue video about the container centre. In portrait only Y is scaled,
     * by (vh / ch) / (vw / cw). For example, 1080x1080 video in a 1080x1920 container gives
     * 0.5625, and 720x1280 in the same container gives 1.
     */
    private void applyQueueTransform() {
        if (queueTextureView != null) {

            int containerWidth = getCameraContainerWidth();
            int containerHeight = getCameraContainerHeight();

            final int cX = containerWidth / 2;
            final int cY = containerHeight / 2;

            boolean isInverseFlip = savedOrientation == 0 ||
                    savedOrientation == 180;

            float scaleX = 1;
            float scaleY = 1;

            float rotationAngle = 0;

            Matrix m = textureView.getMatrix();
            Matrix t = new Matrix(m);

            final boolean landscape = isSidewaysOrientation();
            // Sideways: for example, 1280x720 video gives scaleX 1.778 and scaleY 0.5625, then a
            // turn of 90 degrees when preferredOrientation is 2, otherwise 270.
            if (landscape) {
                if (isInverseFlip) {
                    scaleY = videoHeight / (float)videoWidth;
                    scaleX = videoWidth / (float)videoHeight;
                } else {
                    scaleY = videoHeight / (float)videoWidth;
                    scaleX = videoWidth / (float)videoHeight;
                }

                rotationAngle = preferredOrientation == 2 ? 90 : 270;
            } else {
                if (isInverseFlip) {
                    scaleY = (videoHeight / (float) containerHeight) /
                            (videoWidth / (float) containerWidth);
                } else {
                    scaleY = (videoHeight / (float) containerHeight) /
                            (videoWidth / (float) containerWidth);
                }
            }

            // The scale is set first and the rotation is appended after it, so the rotation acts
            // on the already scaled image.
            t.setScale(scaleX, scaleY, cX, cY);
            t.postRotate(rotationAngle, cX, cY);

            queueTextureView.setTransform(t);
        }
    }

    public boolean isQueuePlaying() {
        // A player that is still running does not count once its view has been detached.
        return queueTextureView != null &&
            queueTextureView.getParent() != null &&
            mediaPlayer != null &&
            mediaPlayer.isPlaying();
    }

    public interface RecordingListener {
        void onShow();

        void onHide();
    }

    public interface CameraCallback {
        void onTaskSucceeded(VideoFinishTask task);

        void onTaskFailed(Throwable e);

        void onComplete();
    }

    /**
     * Dims the icon to 70% alpha while it is pressed and restores it on release.
     */
    abstract class AlphaDimmingView extends ClickTouchListener {
        private View mIcon;

        public AlphaDimmingView(View icon) {
            this.mIcon = icon;
        }

        @Override
        public void onPress() {
            mIcon.setAlpha(0.7f);
        }

        @Override
        public void onRelease() {
            mIcon.setAlpha(1.0f);
        }
    }

    private static class CaptureParams
    {
        int rotation;

        File file;
        Uri uri;
        boolean mirrored;
        Bitmap bitmap;

        int width;
        int height;
    }

    private static class CaptureResult {
        Exception error;
        Bitmap bitmap;
        Uri uri;
        File file;
    }
}
