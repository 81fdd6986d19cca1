package com.garralix.android.views.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatImageView;
import audio.core.dispatch.AudioDispatcher;
import com.garralix.android.R;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.util.CameraEvents;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.FilterTools;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.Tooltip;
import com.garralix.android.util.VideoEncoderFromBuffer;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.ClickTouchListener;
import com.garralix.android.views.callbacks.BitmapListener;
import com.garralix.android.views.callbacks.CameraStateListener;
import com.garralix.android.views.callbacks.FinishCallback;
import com.garralix.android.views.callbacks.PictureListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

/**
 * FrameLayout that runs the camera preview on a TextureView, takes photos through PictureCapture,
 * plays queued video, and edits the result with GPUImage filters. It registers itself as the
 * listener for its capture tasks, so those tasks must be detached through releaseListeners before
 * they are dropped.
 */
public class CustomCameraView extends FrameLayout
        implements TextureView.SurfaceTextureListener,
        VideoEncoderFromBuffer.BufferProvider,
        CameraStateListener,
        BitmapListener,
        PictureListener {

    static String[] sOptionLabels = null;
    static int MODE_PHOTO = 1;
    public File outputFile;
    public Uri photoUri;
    boolean zoomSupported;
    PictureBitmapTask imageTask;
    PictureSaveTask orientationHelper;
    Activity hostActivity;
    ProgressBar doneProgressBar;
    PictureCapture processor;
    boolean jpegSupported;
    WeakReference<BaseFragment> parentFragmentRef;
    boolean isPaused;
    boolean exposureAnimating;
    int displayWidth;
    AnimatorSet mButtonsAnimator;
    boolean isToolbarHidden;
    boolean mTextVisible;
    AnimatorSet focusAnimator;
    boolean showTooltip;
    String currentFocusMode;
    float focusX;
    private int lastOrientation;
    private int savedHeight;
    Camera.AutoFocusCallback autoFocusCallback;
    CameraEvents.Listener cameraEventsListener;
    long gestureStartTime;
    Animator mTextAnimator;
    RecordingListener listener;
    private long lastTapTime;
    private int cameraFacing;
    private boolean tooltipSuppressed;
    private boolean isTakingPicture;
    private View captureOverlay;
    private AppCompatImageView settingsIcon;
    private Thread audioThread;
    private AudioDispatcher audioDispatcher;
    private View timerView;
    private View backIcon;
    private View btn_brightness;
    private View btn_contrast;
    private View btn_vignette;
    private View btn_sharpen;
    private int cameraComponentsColor;
    private boolean hideDoneButton;
    private View controlsBar;
    private GPUImageView gpuImageView;
    private GPUImageFilter currentFilter;
    private FilterTools.FilterAdjuster filterAdjuster;
    private File tempFile;
    private CustomImageView imageView;
    CaptureCallback captureCallback;
    private Camera camera;
    private boolean isFrontCamera;
    private Camera.Size previewSize;
    private Camera.Size pictureSize;
    private Camera.Size videoSize;
    private View flashView;
    private MediaPlayer shutterPlayer;
    private View doneButton;
    private View adjustIcon;
    int mDisplayRotation;
    private FrameLayout cameraPreviewContainer;
    private TextureView textureView;
    private TextureView queueTextureView;
    private View headerView;
    private View captureControls;
    private View imageEditorToolbar;
    private View imageEditorOptionsContainer;
    private View seekBarContainer;
    private SeekBar seekBar;
    private IconTextView cameraIcon;
    private boolean isFinished;
    private Bitmap lastBitmap;
    File outputVideoFile;
    private MediaPlayer mediaPlayer;
    Tooltip tooltip;
    Integer maxExposure;
    Integer maxExposure2;
    int bufferCount;
    int gestureCount;
    public int cameraOrientation2;
    AnimatorSet animations;
    HashMap<String, MediaPlayer> mediaPlayers = new HashMap<>();
    boolean flipped = false;
    public boolean isRecordingLocked = false;
    private boolean cameraBusy = false;
    /**
     * A single thread, so audio releases run one at a time in the order they were queued.
     */
    private Executor executor2 = Executors.newSingleThreadExecutor();
    boolean useAltMediaType = false;
    private boolean isQueueEnabled = true;
    private boolean continuousFocusEnabled = true;
    private boolean previewing = false;
    private boolean includeAudio = false;
    private boolean exposureVisible = false;
    private int frameLimit = 2048;
    boolean captureDone = false;
    private CameraHandlerThread cameraThread = null;
    long lastClapTime = 0L;
    private boolean tooltipEligible = false;
    int frameCount = 0;
    int droppedCount = 0;
    boolean gestureDetected = false;

    /**
     * Dims the wrapped view to 70% alpha while pressed and restores it on release; subclasses
     * supply onClick.
     */
    abstract class AlphaDimmingView extends ClickTouchListener {
        private View mView;

        public AlphaDimmingView(View view) {
            mView = view;
        }

        @Override
        public void onPress() {
            mView.setAlpha(0.7f);
        }

        @Override
        public void onRelease() {
            mView.setAlpha(1f);
        }
    }

    private static class CaptureParams {
        File file;
        Uri uri;
        Bitmap bitmap;
        int width;
        int height;
        int rotation;
        boolean mirrored;
    }

    public interface OnMediaClickListener {
        void onClick(File first, File second);
    }

    public interface CaptureCallback {
        void onCaptureStart();

        void onPictureReady(PictureCapture p);

        void onPhotoSaved(File outputFile, Uri photoUri, Bitmap bitmap, int width, int height, int type);

        void onCaptureError(Exception e);
    }

    public interface VideoCallback {
        void onStart();

        void onVideoReady(VideoProcessTask task);

        void onError(Throwable t);
    }

    public interface RecordingListener {
        void onShow();

        void onHide();
    }

    public interface OffsetProvider {
        int getOffset();
    }

    /**
     * MediaPlayer throws IllegalStateException when called in the wrong state, so failures are
     * logged instead of thrown.
     */
    public void pausePlaybackIfPlaying() {
        if (isQueuePlaying()) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Returns true whenever the queue view is attached and start did not throw, including when
     * playback was already running.
     */
    public boolean resumePlayback() {
        if (queueTextureView != null && queueTextureView.getParent() != null) {
            try {
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
                return true;
            } catch (Exception e) {
                ErrorLogger.log(e);
                return false;
            }
        }
        return false;
    }

    /**
     * Returns without calling onPictureRequested while the preview is stopped or the camera is
     * busy. When camera is null it skips the capture but still calls onPictureRequested.
     */
    private void takePicture() {
        if (camera != null) {
            if (!previewing) {
                return;
            }
            if (cameraBusy) {
                return;
            }
            // finishCapture reads this value 1 to take the photo path instead of the video path.
            mDisplayRotation = 1;
            processor = new PictureCapture(lastTapTime, getContext(), previewSize, pictureSize, textureView,
                    getCameraContainerWidth(), getCameraContainerHeight(), isFrontCamera, frameLimit, shouldMirrorPicture(),
                    getRotationAngleForPreview(), includeAudio, this, null);
            // While set, a tap on the controls bar will not finish the capture; only
            // resetCameraState clears it.
            isTakingPicture = true;
            updateCaptureState(true);
            flashView.setAlpha(1f);
            flashView.setVisibility(VISIBLE);
            // The flash is hidden on cancel as well as on end, so an interrupted animation never
            // leaves it over the preview.
            flashView.animate().setDuration(400).alpha(0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    flashView.setVisibility(GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    flashView.setVisibility(GONE);
                }
            });
            if (shutterPlayer != null) {
                shutterPlayer.start();
            }
            // The done button stays disabled and invisible until showDoneButton brings it back.
            doneButton.setEnabled(false);
            doneButton.setAlpha(0f);
            if (exposureVisible) {
                adjustIcon.setEnabled(false);
                adjustIcon.setAlpha(0f);
            }
            // Cleared so showCapturedImage cannot show the previous shot while this one is in
            // flight.
            outputFile = null;
            photoUri = null;
            // the capture is delivered either as JPEG data or as raw data
            if (jpegSupported) {
                camera.takePicture(null, null, processor);
            } else {
                camera.takePicture(null, processor, null);
            }
            // Without a queue the capture finishes on the next message-loop pass; with a queue the
            // progress indicator shows instead.
            if (!isQueueEnabled) {
                post(() -> finishCaptureDelayed());
            } else {
                showDoneProgress();
            }
        }
        onPictureRequested();
    }

    private void finishCaptureDelayed() {
        finishCapture();
    }

    /**
     * The progress bar is looked up lazily on first use and then cached.
     */
    private void showDoneProgress() {
        if (doneProgressBar == null) {
            doneProgressBar = (ProgressBar) findViewById(R.id.progress_bar_done);
        }
        ViewAnimations.show(doneProgressBar);
    }

    private void hideDoneProgress() {
        if (doneProgressBar == null) {
            doneProgressBar = (ProgressBar) findViewById(R.id.progress_bar_done);
        }
        ViewAnimations.fadeOut(doneProgressBar);
    }

    /**
     * The adjust icon is restored only when exposureVisible, matching the condition under which
     * takePicture hid it.
     */
    private void showDoneButton() {
        doneButton.setEnabled(true);
        doneButton.animate().setDuration(300).alpha(1f);
        if (exposureVisible) {
            adjustIcon.setEnabled(exposureVisible);
            adjustIcon.animate().setDuration(300).alpha(1f);
        }
    }

    /**
     * The field is nulled only when the view was actually attached; a detached one stays
     * referenced.
     */
    final void removeQueueTextureView() {
        try {
            if (queueTextureView != null && cameraPreviewContainer.indexOfChild(queueTextureView) != -1) {
                cameraPreviewContainer.removeView(queueTextureView);
                queueTextureView = null;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void removePreviewTextureView() {
        if (cameraPreviewContainer.indexOfChild(textureView) != -1) {
            try {
                cameraPreviewContainer.removeView(textureView);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * The controls bar consumes every event, which it needs so that ACTION_UP still arrives after
     * ACTION_DOWN.
     */
    private void setupTouchListeners() {
        doneButton.setOnTouchListener(new AlphaDimmingView(doneButton) {
            @Override
            public void onClick() {
                takePicture();
            }
        });
        controlsBar.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private float downY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                    controlsBar.setAlpha(0.7f);
                } else if (event.getAction() != MotionEvent.ACTION_OUTSIDE && event.getAction() != MotionEvent.ACTION_CANCEL) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        float absX = Math.abs(downX - event.getX());
                        float absY = Math.abs(downY - event.getY());
                        // Movement of at most 10 px on each axis counts as a tap. Down at (100,
                        // 50) and up at (108, 55) is a tap; up at (112, 50) is a drag.
                        if (absX <= 10f && absY <= 10f) {
                            onTap();
                        } else {
                            controlsBar.setAlpha(1f);
                        }
                    }
                } else {
                    controlsBar.setAlpha(1f);
                }
                return true;
            }

            // A finished session restarts. An open one finishes, except while a picture is still
            // being taken.
            private void onTap() {
                if (isFinished) {
                    restartCaptureSession();
                } else {
                    if (isTakingPicture) {
                        return;
                    }
                    finishCapture();
                }
            }
        });
        if (exposureVisible) {
            adjustIcon.setOnTouchListener(new AlphaDimmingView(adjustIcon) {
                @Override
                public void onClick() {
                    showImageEditorToolbar();
                }
            });
        }
    }

    void openImageEditor() {
        try {
            Intent intent = IntentLauncher.buildImageEditIntent(getContext(), outputFile, lastOrientation, savedHeight);
            // The fragment is held weakly. If it has been collected, the editor is simply not
            // launched, and the result goes to the fragment rather than the activity.
            if (parentFragmentRef != null) {
                BaseFragment parentFragment = parentFragmentRef.get();
                if (parentFragment != null) {
                    parentFragment.startActivityForResult(intent, 1038);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * A weak reference, so this view does not keep the fragment alive. Any earlier reference is
     * cleared first.
     */
    public void setParentFragment(BaseFragment fragment) {
        if (parentFragmentRef != null) parentFragmentRef.clear();
        parentFragmentRef = new WeakReference<>(fragment);
    }

    public void showCapturedImage() {
        if (photoUri != null && outputFile != null) {
            imageView.loadUriSized(photoUri, imageView.getWidth(), imageView.getHeight()).withUriOptions()
                    .loadWithCallbackFull((CustomImageView.LoadListener) null, false, true);
        }
    }

    private void clearAndReleaseListeners() {
        releaseListeners(true);
    }

    /**
     * With false, the tasks stop calling back into this view but stay referenced. With true, they
     * are dropped as well.
     */
    private void releaseListeners(boolean isReleased) {
        if (processor != null) {
            processor.removeListener(this);
            if (isReleased) processor = null;
        }
        if (imageTask != null) {
            imageTask.removeListener(this);
            if (isReleased) imageTask = null;
        }
        if (orientationHelper != null) {
            orientationHelper.removeListener(this);
            if (isReleased) orientationHelper = null;
        }
    }

    public void finishCapture() {
        lastTapTime = System.currentTimeMillis();
        captureDone = true;
        // Listeners are detached first but processor is kept, so it can still be handed to
        // onPictureReady below.
        releaseListeners(false);
        if (captureCallback != null) {
            if (mDisplayRotation == 1) {
                if (captureCallback != null && processor != null) {
                    captureCallback.onPictureReady(processor);
                }
                clearAndReleaseListeners();
            } else if (outputVideoFile != null) {
                releasePlayer();
                removeQueueTextureView();
                // Without a known video size the callback receives 0 x 0.
                int width = videoSize != null ? videoSize.width : 0;
                int height = videoSize != null ? videoSize.height : 0;
                captureCallback.onPhotoSaved(outputVideoFile, Uri.fromFile(outputVideoFile), null, width, height, useAltMediaType ? 4 : 2);
                IntentLauncher.scanMediaFile(getContext(), outputVideoFile);
            }
        }
        onCaptureFinished();
        tempFile = null;
        // With the queue enabled, the controls are left as they are.
        if (isQueueDisabled()) {
            refreshControls();
        }
    }

    private boolean isQueueDisabled() {
        return !isQueueEnabled;
    }

    private void setupCaptureButtons() {
        backIcon = findViewById(R.id.back_icon);
        // The filter view is hidden whether or not the saved file loads, so the user is never left
        // on it.
        backIcon.setOnClickListener(item -> {
            showCameraToolbar();
            imageView.loadFile(outputFile).withFileOptions().loadWithCallback(new CustomImageView.LoadListener() {
                @Override
                public void onLoaded() {
                    imageView.setVisibility(VISIBLE);
                    if (gpuImageView != null) {
                        gpuImageView.setVisibility(GONE);
                    }
                }

                @Override
                public void onFailed() {
                    imageView.setVisibility(VISIBLE);
                    if (gpuImageView != null) {
                        gpuImageView.setVisibility(GONE);
                    }
                }
            });
        });
        btn_brightness = findViewById(R.id.btn_brightness);
        btn_brightness.setOnClickListener(v -> setFilter(new GPUImageBrightnessFilter(1.0f)));
        btn_contrast = findViewById(R.id.btn_contrast);
        btn_contrast.setOnClickListener(v -> setFilter(new GPUImageContrastFilter()));
        btn_vignette = findViewById(R.id.btn_vignette);
        btn_vignette.setOnClickListener(v -> {
            PointF center = new PointF();
            center.x = 0.5f;
            center.y = 0.5f;
            // Centre at the middle of the image in normalised coordinates, black colour, vignette
            // running from 0 to 1.
            GPUImageVignetteFilter filter = new GPUImageVignetteFilter(center, new float[]{0.0f, 0.0f, 0.0f}, 0.0f, 1.0f);
            setFilter(filter);
        });
        btn_sharpen = findViewById(R.id.btn_sharpen);
        btn_sharpen.setOnClickListener(v -> {
            GPUImageSharpenFilter filter = new GPUImageSharpenFilter();
            filter.setSharpness(2f);
            setFilter(filter);
        });
    }

    private void showFilterView() {
        if (gpuImageView != null) {
            gpuImageView.setVisibility(VISIBLE);
        }
    }

    private void setupFilterControls() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (filterAdjuster != null) {
                    filterAdjuster.adjust(progress);
                }
                gpuImageView.a();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        findViewById(R.id.seek_bar_close_icon).setOnClickListener(v -> {
            hideFilterControls();
            gpuImageView.setVisibility(GONE);
        });
        findViewById(R.id.seek_bar_confirm_icon).setOnClickListener(v -> {
            addOverlay();
            new FilteredImageSaveTask(getContext(), tempFile).execute(new GPUImageView[]{gpuImageView});
        });
    }

    private void setFilter(GPUImageFilter filter) {
        // A filter of the same class as the current one is ignored, so the current instance and
        // its adjuster stay. A null filter never replaces an existing one.
        if (currentFilter == null || filter != null && !currentFilter.getClass().equals(filter.getClass())) {
            currentFilter = filter;
            gpuImageView.setFilter(currentFilter);
            filterAdjuster = new FilterTools.FilterAdjuster(currentFilter);
        }
        if (filterAdjuster != null && filterAdjuster.canAdjust()) {
            showFilterControls();
            // When the value changes, this fires onProgressChanged, which pushes 40 through the
            // adjuster.
            seekBar.setProgress(40);
        }
        showFilterView();
    }

    private void showFilterControls() {
        ViewAnimations.fadeOut(imageEditorOptionsContainer);
        // Starting one toolbar height down makes the seek bar slide up from below.
        seekBarContainer.setTranslationY(imageEditorToolbar.getHeight());
        seekBarContainer.setVisibility(VISIBLE);
        seekBarContainer.animate().translationY(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A ViewPropertyAnimator keeps its listener for later animations on the same view,
                // so it is cleared once this one ends.
                resetListener();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                resetListener();
            }

            private void resetListener() {
                seekBarContainer.animate().setListener(null);
            }
        });
    }

    private void hideFilterControls() {
        ViewAnimations.show(imageEditorOptionsContainer);
        seekBarContainer.animate().translationY(imageEditorToolbar.getHeight()).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                resetListener();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                resetListener();
            }

            private void resetListener() {
                seekBarContainer.animate().setListener(null);
                // The container goes GONE only after it has slid out, whether the slide ends or is
                // cancelled.
                seekBarContainer.setVisibility(GONE);
            }
        });
    }

    private void showImageEditorToolbar() {
        seekBarContainer.setVisibility(GONE);
        imageEditorToolbar.setVisibility(VISIBLE);
        // Alpha starts at 0 so the cross-fade brings the editor toolbar in from transparent.
        imageEditorToolbar.setAlpha(0f);
        imageEditorOptionsContainer.setVisibility(VISIBLE);
        ViewAnimations.crossFade(imageEditorToolbar, captureControls);
    }

    private void showCameraToolbar() {
        seekBarContainer.setVisibility(GONE);
        imageEditorToolbar.setVisibility(VISIBLE);
        ViewAnimations.crossFade(captureControls, imageEditorToolbar);
    }

    public void setCustomCameraViewListener(CaptureCallback listener) {
        this.captureCallback = listener;
    }

    public void stopCamera() {
        stopPreviewInternal(false, false);
    }

    public void stopPreview(boolean removeTextureView) {
        stopPreviewInternal(removeTextureView, false);
    }

    /**
     * With keepTextureView false, the finally block removes the preview view whatever
     * removeTextureView says; removeTextureView only matters when keepTextureView is true.
     * previewing stays true if stopping throws. Audio release and onHide run in every case.
     */
    public void stopPreviewInternal(boolean removeTextureView, boolean keepTextureView) {
        try {
            if (camera != null && previewing) {
                if (cameraThread != null) {
                    // When a camera thread exists, the stop goes through it while holding its
                    // monitor.
                    synchronized (cameraThread) {
                        cameraThread.stopPreview();
                    }
                } else {
                    camera.stopPreview();
                }
                previewing = false;
            }
            if (cameraPreviewContainer.indexOfChild(textureView) != -1 && removeTextureView) {
                cameraPreviewContainer.removeView(textureView);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            if (!keepTextureView) {
                try {
                    removePreviewTextureView();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }
        dismissFinishCallback();
        if (listener != null) listener.onHide();
    }

    private void dismissFinishCallback() {
        finishAsync((FinishCallback<AudioDispatcher>) null);
    }

    /**
     * With no dispatcher and no audio thread, the callback runs at once on the caller's thread
     * with null. Otherwise release happens on executor2.
     */
    private void finishAsync(FinishCallback<AudioDispatcher> finishCallback) {
        AudioDispatcher dispatcher = this.audioDispatcher;
        if (dispatcher == null && audioThread == null) {
            if (finishCallback != null) {
                finishCallback.onFinish(dispatcher);
            }
        } else {
            executor2.execute(() -> releaseAudioSafely(finishCallback));
        }
    }

    private void releaseAudioSafely(FinishCallback<AudioDispatcher> finishCallback) {
        try {
            releaseAudio(finishCallback);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void releaseAudio(FinishCallback<AudioDispatcher> finishCallback) {
        try {
            // The dispatcher is nulled only when it was still running; one that had already
            // stopped stays referenced.
            if (audioDispatcher != null && !audioDispatcher.isStopped()) {
                audioDispatcher.stop();
                audioDispatcher = null;
            }
            if (audioThread != null) {
                audioThread.interrupt();
                try {
                    // Waits for the audio thread to end before the callback runs.
                    audioThread.join();
                } catch (InterruptedException e) {
                    ErrorLogger.log(e);
                }
                audioThread = null;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            // Always runs, and receives null when the dispatcher was stopped above.
            if (finishCallback != null) {
                finishCallback.onFinish(audioDispatcher);
            }
        }
    }

    public void restartCaptureSession() {
        restartCamera(false);
    }

    public void restartCamera(boolean startPreview) {
        resetCamera(startPreview, isRecordingLocked);
    }

    public void resetCamera(boolean startPreview, boolean isRecordingLocked) {
        resetCameraState(startPreview, true, isRecordingLocked);
    }

    public void resetCameraState(boolean startPreview, boolean keepAlive, boolean isRecordingLocked) {
        isTakingPicture = false;
        lastTapTime = System.currentTimeMillis();
        tempFile = null;
        outputFile = null;
        photoUri = null;
        isFinished = false;
        captureDone = false;
        clearAndReleaseListeners();
        this.isRecordingLocked = isRecordingLocked;
        // The timer is hidden while recording is locked.
        timerView.setVisibility(this.isRecordingLocked ? GONE : VISIBLE);
        // Header alpha is restored only when not paused.
        if (!isPaused && headerView.getAlpha() != 1f) headerView.setAlpha(1f);
        showRecordControls(true);
        resetCaptureViews();
        useAltMediaType = false;
        removeQueueTextureView();
        scheduleAfterSaveUi();
        // Removing the preview view here makes the check below add it back. Otherwise an attached
        // view just restarts the preview directly.
        if (!tooltipEligible) {
            removePreviewTextureView();
        }
        cameraPreviewContainer.setVisibility(VISIBLE);
        if (cameraPreviewContainer.indexOfChild(textureView) == -1) {
            cameraPreviewContainer.addView(textureView);
        } else if (camera != null) {
            try {
                camera.startPreview();
            } catch (Throwable e) {
                ErrorLogger.log(e);
                ToastUtils.showToast(getContext(), e.getLocalizedMessage());
            }
            previewing = true;
        }
        if (imageView != null) imageView.clearMedia();
        lastBitmap = null;
        refreshControls();
        if (listener != null) listener.onShow();
        // The early returns in this block also skip the focus step at the end.
        if (tooltip == null && tooltipEligible) {
            if (getContext() == null || hostActivity == null) return;
            if (tooltipSuppressed) return;
            try {
                tooltip = new Tooltip(getContext());
                tooltip.show(cameraIcon, R.string.tooltip_take_a_photo, tooltipSuppressed, 2000L, 300L, null);
            } catch (Exception e) {
            }
        }
        if (continuousFocusEnabled) {
            onSensorChanged((SensorEvent) null);
        }
    }
}
