package com.garralix.android.views.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Process;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.garralix.android.R;
import com.garralix.android.SharedObjects;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.EncoderSpecs;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.MediaFileUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.Tooltip;
import com.garralix.android.util.VideoEncoderFromBuffer;
import com.garralix.android.views.ClickTouchListener;
import com.garralix.android.views.ExposureSliderView;
import com.garralix.android.views.listeners.BitmapListener;
import com.garralix.android.views.listeners.CameraStateListener;
import com.garralix.android.views.listeners.PictureListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.af;

public class CustomCameraView extends FrameLayout implements TextureView.SurfaceTextureListener,
        VideoEncoderFromBuffer.BufferProvider, CameraStateListener, BitmapListener, PictureListener {

    static int MODE_PHOTO = 1;
    static int MODE_VIDEO = 2;
    static String[] parameterKeys = {"iso", "iso-speed", "contrast", "sharpness", "saturation"};
    static String[] cachedParameterNames = null;
    static String[] cachedParameterValues = null;
    static HashMap<String, Integer> parameterIndexes = new HashMap<>();
    public static String flashMode = Camera.Parameters.FLASH_MODE_ON;
    public static boolean sDebugMode = AndroidVersions.kitKatOrLater;
    File outputFile;
    public File capturedFile;
    public boolean isRecordingLocked = false;
    private boolean clapPaused;
    private int preferredOrientation = 1;
    private Executor executor2 = Executors.newSingleThreadExecutor();
    Camera.Parameters cameraParams;
    private boolean isQueueEnabled = true;
    private android.hardware.Camera camera;
    private boolean cameraReady = false;
    private boolean previewing = false;
    private Camera.Size previewSize;
    private Camera.Size recordSize;
    private EncoderSpecs cameraSettings;
    private GPUImageView gpuImageView;
    private af currentFilter;
    private CustomImageView imageView;
    private IconTextView cameraIcon;
    private IconTextView flashIcon;
    private TextView doneButton2;
    private WindowManager windowManager;
    RecordingListener listener;
    private View controlsBar;
    private boolean audioEnabled;
    int cameraFacing2 = Camera.CameraInfo.CAMERA_FACING_BACK;
    private View captureControls;
    private View cameraToolbar;
    private View imageEditorToolbar;
    private View adjustIcon;
    private View flashToolbar;
    private View photoOverlayView;
    private View progressView;
    private View resultView;
    private View overlayView;
    View containerView;
    Tooltip cameraCallback2;
    private boolean exposureVisible = false;
    private ExposureSliderView exposureSlider;
    private Float cropLeft;
    private Float cropTop;
    private Float cropRight;
    private Float cropBottom;
    private Integer exposureCompensation;
    private float exposureLevel = .5f;
    int cameraId = -1;
    boolean recording;
    boolean isToolbarHidden;
    private boolean hideDoneButton;
    private boolean isRecording;
    private boolean buffersReady;
    private boolean tooltipEligible = false;
    private int cameraRotation;
    AnimatorSet animatorSet;
    boolean animationRunning;
    String currentFocusMode;
    HashMap<String, MediaPlayer> mediaPlayers = new HashMap<>();
    HashMap<String, Integer> soundIds = new HashMap<>();
    SoundPool shutterSound;
    Toast toast;
    CaptureCallback captureCallback;
    Integer maxExposure;
    boolean flipped = false;
    FrameAccumulator accumulator;
    int frameBufferSize;
    private Thread audioThread;
    private a.a.a.d clapFilter;
    private a.a.a.a_2 audioDispatcher;
    private CameraHandlerThread cameraThread = null;
    /**
     * Holds the 15 preview buffers: five queued at open and ten more from
     * setupCameraPreviewBuffers.
     */
    ArrayList<byte[]> callbackBuffers = new ArrayList<>(15);
    AtomicInteger captureCounter = new AtomicInteger();
    long lastClapTime = 0L;
    int stateCounter = 0;
    int eventCounter = 0;

    private void showPhotoTooltip() {
        if (cameraCallback2 != null) {
            if (!recording && tooltipEligible) {
                cameraCallback2.show(cameraIcon, R.string.tooltip_you_can_take_as_many_photos_you_want,
                        0, 4000L, 300L, null);
                // Setting recording here keeps the tooltip from showing again while it stays true.
                recording = true;
            }
        }
    }

    private void resetCaptureViews() {
        if (flashToolbar != null) flashToolbar.setVisibility(View.GONE);
        if (photoOverlayView != null) {
            photoOverlayView.setVisibility(GONE);
        }
        if (progressView != null)
            progressView.setVisibility(GONE);
        resultView.setVisibility(View.VISIBLE);
        resultView.setAlpha(1);
    }

    private int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    private int getDisplayRotation() {
        return windowManager.getDefaultDisplay().getRotation();
    }

    private void scheduleAfterSaveUi() {
        postToUi(this::onSaveFinished);
    }

    private void onSaveFinished() {
        setModeSwitchState(true, true);
        imageView.setVisibility(GONE);
        showPreviewControls();
    }

    private void showPreviewControls() {
        captureControls.setVisibility(GONE);
        cameraToolbar.setVisibility(View.VISIBLE);
        hideRecordControls();
    }

    private void showSavedState(boolean animate) {
        controlsBar.setAlpha(1);
        imageEditorToolbar.setVisibility(GONE);
        cameraToolbar.setVisibility(GONE);
        captureControls.setVisibility(View.VISIBLE);
        if (exposureVisible) {
            adjustIcon.setVisibility(View.VISIBLE);
        }
        updateDoneButton(animate);
    }

    private void updateDoneButton(boolean animate) {
        if (hideDoneButton) {
            doneButton2.setVisibility(View.INVISIBLE);
        } else {
            // The button is made visible only when hidden, so an already visible button does not
            // flicker.
            if (doneButton2.getVisibility() != VISIBLE)
                doneButton2.setVisibility(hideDoneButton ? View.GONE : View.VISIBLE);
            if (isQueueEnabled) doneButton2.setText(R.string.save);
            else doneButton2.setText(R.string.done);

            if (animate) {
                // Grows from nothing to full size over 350 ms.
                doneButton2.setScaleX(0);
                doneButton2.setScaleY(0);
                // A listener set on a view's animator stays for later animate() calls, so it
                // removes itself on end or cancel.
                doneButton2.animate().scaleX(1).scaleY(1).setDuration(350).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        resetListener();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        resetListener();
                    }

                    private void resetListener() {
                        doneButton2.animate().setListener(null);
                    }
                });
            } else {
                doneButton2.setAlpha(1);
                doneButton2.setVisibility(hideDoneButton ? View.GONE : View.VISIBLE);
            }
        }
    }

    private void clearFilter() {
        captureControls.setVisibility(GONE);
        currentFilter = null;
        if (gpuImageView != null)
            gpuImageView.setFilter(new af());
    }

    /**
     * cameraParams is cleared so parameters are read again from the newly opened camera.
     * cameraThread is reused once created.
     */
    private android.hardware.Camera openCamera(int cameraFacing) {
        Glide.a(getContext()).f();
        cameraParams = null;
        if (cameraThread == null) {
            cameraThread = new CameraHandlerThread(cameraFacing);
        }
        synchronized (cameraThread) {
            cameraThread.openCameraAndWait();
        }
        return cameraThread.openedCamera;
    }

    /**
     * Hands an encoder-used frame buffer back to the camera queue for reuse.
     */
    public void returnBuffer(byte[] buffer) {
        addBuffer(buffer, true);
    }

    private void addBuffer(byte[] buffer, boolean waitForBuffers) {
        // Buffers returned after the camera is released are dropped instead of queued.
        if (camera != null) camera.addCallbackBuffer(buffer);
    }

    private void prepareAccumulatorEncoder() {
        if (accumulator != null) {
            startVideoRecording(accumulator.encoder);
        }
    }

    private void startVideoRecording(VideoEncoderFromBuffer encoder) {
        if (encoder != null) {
            outputFile = MediaFileUtils.getVideoOutputFile();
            int rotation;
            // preferredOrientation 2 records at 0 degrees and 4 at 180. Any other value uses
            // cameraRotation.
            if (preferredOrientation == 2) {
                rotation = 0;
            } else if (preferredOrientation == 4) {
                rotation = 180;
            } else rotation = cameraRotation;
            encoder.prepare(recordSize.width, recordSize.height, outputFile, rotation, cameraId, cameraSettings);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Stopwatch s = new Stopwatch();
        try {
            // The camera is opened and configured only once until stopCamera clears these. Later
            // surface callbacks only reattach the texture and restart the preview.
            if (!cameraReady && camera == null) {
                camera = openCamera(cameraFacing2);
                s.mark("openCamera");
                camera.setErrorCallback(this::onCameraError);
                if (SharedObjects.CameraSupport.isFaceDetectionEnabled()) {
                    camera.stopFaceDetection();
                    s.mark("stopFaceDetection");
                }
                prepareCamera();
                s.mark("setupCamera");

                if (sDebugMode) {
                    buffersReady = false;
                    // With an empty pool, all five first buffers are freshly allocated and
                    // appended.
                    boolean shouldSetLastBufferNull = callbackBuffers.size() == 0;
                    int lastBufferSize = frameBufferSize;
                    // Dividing by 8d keeps fractional bytes. A 12-bit format such as NV21 at
                    // 1280x720 needs 1280 * 720 * 1.5 = 1,382,400 bytes per frame.
                    int bitsPerPixel = ImageFormat.getBitsPerPixel(getCameraParameters().getPreviewFormat());
                    // bytes needed for one preview frame
                    frameBufferSize = ((int) (previewSize.height * previewSize.width * (bitsPerPixel / 8d)));
                    // Buffers sized for a different preview cannot be reused, so the pool is
                    // replaced when the size changes. A previous size of zero means nothing was
                    // sized yet.
                    if (lastBufferSize != 0 && lastBufferSize != frameBufferSize) {
                        callbackBuffers = new ArrayList<>(15);
                    }

                    // Indices 0 to 4 are queued here. setupCameraPreviewBuffers adds 5 to 14,
                    // matching the pool capacity of 15.
                    for (int i = 0; i < 5; i++) {
                        camera.addCallbackBuffer(getCallbackBuffer(i, shouldSetLastBufferNull));
                    }
                    s.mark("addCallbackBuffer-" + frameBufferSize);

                    final long start = System.currentTimeMillis();
                    // Each preview frame's buffer goes to the accumulator only while recording and
                    // while its drainer is idle. Otherwise it goes straight back to the camera
                    // queue, since a camera fed with setPreviewCallbackWithBuffer stops delivering
                    // frames once no queued buffers remain.
                    camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                        @Override
                        public void onPreviewFrame(byte[] data, Camera camera) {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                            if (data != null) {
                                if (isRecording && accumulator != null && !accumulator.drainerBusy) {
                                    accumulator.submitFrame(data, accumulator.encoder.getTimestamp(), camera);
                                } else {
                                    addBuffer(data, false);
                                }
                            }
                        }
                    });
                }
                cameraReady = true;
            }

            camera.setPreviewTexture(surface);
            camera.startPreview();
            previewing = true;

            // The focus area is restored 600 ms after the preview starts, and only when all four
            // crop edges are set.
            if (cropLeft != null && cropTop != null && cropRight != null && cropBottom != null) {
                postDelayed(this::applyPreviewSettings, 600);
            }

            removeCallbacks(this::reapplyExposure);
            postDelayed(this::reapplyExposure, 1000);
        } catch (Exception e) {
            ErrorLogger.log(e);
            if (captureCallback != null) {
                captureCallback.onCaptureError(e);
            }
            // The pool is discarded so the next open allocates buffers for the new preview size.
            callbackBuffers = new ArrayList<>(15);
        }
        // Runs even when camera setup failed.
        startClapDetection();
    }

    private void onCameraError(int error, android.hardware.Camera camera) {
        // Only error code 100 stops and reopens the camera, and other codes are ignored.
        if (error == 100) {
            stopCamera();
            restartCamera();
        }
    }

    private void applyPreviewSettings() {
        focusAt(cropLeft, cropTop, cropRight, cropBottom);
    }

    private void setupCameraPreviewBuffers(Boolean someFlag) {
        // A null flag means fresh arrays are allocated when the pool holds no more than the first
        // five buffers.
        final boolean flag = someFlag != null ? someFlag : callbackBuffers.size() <= 5;
        for (int i = 5; i < 15; i++) {
            camera.addCallbackBuffer(getCallbackBuffer(i, flag));
        }
    }

    /**
     * Reuses the pooled array at index unless alwaysNew is set or the pool is shorter. Otherwise
     * it allocates frameBufferSize bytes and appends the new array to the pool.
     */
    private byte[] getCallbackBuffer(int index, boolean alwaysNew) {
        byte[] buffer = null;
        if (!alwaysNew && callbackBuffers.size() > index) {
            try {
                buffer = callbackBuffers.get(index);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        if (buffer == null) {
            buffer = new byte[frameBufferSize];
            callbackBuffers.add(buffer);
        }
        return buffer;
    }

    private void startClapDetection() {
        if (audioEnabled) {
            // executor2 is single-threaded, so repeated calls run one after another and each sees
            // whether audioThread was already set.
            executor2.execute(this::startAudioDispatch);
        }
    }

    public void postToast(final String text) {
        postToUi(() -> showToast(text));
    }

    private void showToast(String text) {
        if (toast != null) toast.cancel();
        toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static final int[] SAMPLE_RATES = new int[]{22050, 11025, 16000, 8000};

    private void startAudioDispatch() {
        try {
            if (audioEnabled && audioThread == null) {
                int sampleRate = 22050, audioBufferSize = 1024;
                // Rates are tried in this order, and the first with a positive minimum buffer size
                // wins. getMinBufferSize returns a negative error code for unsupported settings.
                // If none succeeds, 22050 and 1024 are kept.
                for (int rate : SAMPLE_RATES) {
                    int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
                    if (bufferSize > 0) {
                        sampleRate = rate;
                        audioBufferSize = bufferSize;
                        break;
                    }
                }
                audioDispatcher = a.a.a.a.a.b_2.a(sampleRate, audioBufferSize, 0);

                clapFilter = new a.a.a.d(-48.0, false);
                audioDispatcher.a(clapFilter);
                audioDispatcher.a(new a.a.a.c() {
                    @Override
                    public boolean a(a.a.a.b_2 audioEvent) {
                        if (clapPaused || !previewing || !cameraReady || isRecording) {
                            return true;
                        }
                        double soundLevel = clapFilter.b();
                        long difference = System.currentTimeMillis() - lastClapTime;
                        // Pulses within 800 ms of the last counted clap are treated as the same
                        // clap, and a gap over 2000 ms restarts the count. For example, claps at 0
                        // ms and 1200 ms start the countdown. A second clap at 2500 ms instead
                        // counts as 1 again and shows the hint.
                        if (difference > 800) {
                            if (difference > 2000) {
                                captureCounter.set(0);
                            }
                            // Uses the same -48 level that clapFilter was built with.
                            final boolean clapPulse = soundLevel > -48;
                            if (clapPulse) {
                                lastClapTime = System.currentTimeMillis();
                                if (captureCounter.incrementAndGet() >= 2) {
                                    if (!isRecording) {
                                        withAudioEvent(e -> confirmClap(soundLevel, clapPulse, e));
                                    }
                                } else {
                                    if (getHandler() != null) {
                                        postToast("Wait.. don't clap..");
                                        // The hint appears 800 ms later, once the next clap can be
                                        // counted.
                                        getHandler().postDelayed(this::showClapNowHint, 800);
                                    }
                                }
                            }
                        }
                        return true;
                    }

                    private void confirmClap(double soundLevel, boolean clapPulse, a.a.a.a_2 e) {
                        postToUi(() -> onClapConfirmed(soundLevel, clapPulse));
                    }

                    private void onClapConfirmed(double soundLevel, boolean clapPulse) {
                        startCountdownRecording();
                    }

                    private void showClapNowHint() {
                        postToast("Clap now!");
                    }

                    @Override
                    public void a() {

                    }
                });
                audioThread = new Thread(audioDispatcher, "Audio Dispatcher");
                audioThread.start();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        try {
            // Failure is ignored because the camera may not be previewing.
            camera.stopPreview();
        } catch (Exception ignored) {
        }
        // The camera is reconfigured for the new size before the preview restarts.
        prepareCamera();
        try {
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The preview is stopped and detached before stopCamera releases the camera.
        try {
            cancelCountdownWithToolbar();
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewTexture((SurfaceTexture) null);
                previewing = false;
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
        try {
            stopCamera();
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
        {
            this.exposureCompensation = null;
            // Exposure returns to the slider midpoint and the session value is cleared, so the
            // next camera starts neutral.
            exposureLevel = .5f;
            SessionManager.getInstance().setCameraExposure((Integer) null, null);
            setupExposureCameraIcon(false);
            if (SessionManager.getInstance().getCameraExposure() == null) {
                this.exposureCompensation = null;
                this.exposureLevel = .5f;
                exposureSlider.setValue(this.exposureLevel);
                exposureSlider.setMarkerColor(null);

                hideExposureSlider(false);
            }
        }
        if (listener != null) listener.onHide();
        // Returning true tells the TextureView that the surface texture may be released.
        return true;
    }

    public void stopCamera() {
        this.cameraParams = null;
        releaseResources();
        if (camera != null) {
            // ensure callbacks are cleared before shutting down.
            if (sDebugMode) {
                camera.setPreviewCallbackWithBuffer(null);
            }
            try {
                boolean switching = isSwitching();
                if (switching) completeSwitch(switching);
            } catch (Throwable e) {
                ErrorLogger.log(e);
            }
            {
                if (camera != null) camera.release();
                // The thread is dropped so the next openCamera creates a new one.
                if (cameraThread != null && cameraThread.isAlive() && !cameraThread.isInterrupted()) {
                    cameraThread.interrupt();
                    cameraThread = null;
                }
                camera = null;
            }

            // Each player is stopped and released, then the map is replaced so released players
            // are not looked up again.
            HashMap<String, MediaPlayer> toDelete = new HashMap<>(mediaPlayers);
            for (Map.Entry<String, MediaPlayer> s : toDelete.entrySet()) {
                if (s.getValue() != null) {
                    s.getValue().stop();
                    s.getValue().release();
                }
            }
            mediaPlayers = new HashMap<>();
            try {
                if (shutterSound != null) {
                    shutterSound.release();
                    shutterSound = null;
                    soundIds = new HashMap<>();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        // Reset even when no camera was open, so the next available surface reopens the camera.
        cameraReady = false;
        previewing = false;
    }

    public void prepareCamera() {
        setupCamera(false);
    }

    public void setFlashMode(String mode) {
        // The choice is saved as the default even when no camera is ready. It reaches the camera
        // only when one is open and ready.
        flashMode = mode;
        try {
            SessionManager.getInstance().setFlashDefault(flashMode);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        if (camera != null && cameraReady) {
            updateFlashIcon(mode);
            // Get the camera parameters
            Camera.Parameters cp = getCameraParameters();
            if (cp != null) {
                applyFlashMode(cp, mode);
                // Apply the camera parameters back to the camera
                camera.setParameters(cp);
            }
        }
    }

    public Camera.Parameters getCameraParameters() {
        return getParametersOrNull(false);
    }

    public Camera.Parameters getParametersOrNull(boolean force) {
        // Null when no camera is open, and callers must check for it.
        if (camera == null) return null;
        return camera.getParameters();
    }

    public void updateFlashIcon(String mode) {
        if (Camera.Parameters.FLASH_MODE_OFF.equals(mode)) {
            flashIcon.setText(R.string.icon_flash_off);
        } else if (Camera.Parameters.FLASH_MODE_ON.equals(mode)) {
            flashIcon.setText(R.string.icon_flash);
        } else if (Camera.Parameters.FLASH_MODE_AUTO.equals(mode)) {
            flashIcon.setText(R.string.icon_flash_auto);
        }
    }

    public void applyFlashMode(Camera.Parameters cp, String mode) {
        List<String> flashModes = cp.getSupportedFlashModes();
        // ON becomes torch where supported, so the light stays on continuously rather than firing
        // once.
        if (Camera.Parameters.FLASH_MODE_ON.equals(mode) && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            cp.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            cp.setFlashMode(mode);
        }
    }

    public void setupCamera(final boolean callFromPreview) {
        this.configureCamera(callFromPreview, true);
    }

    private static class CaptureResult {
        File file;
        Uri uri;
        Bitmap bitmap;
        Exception error;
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

    /**
     * Receives the start, result and failures of a capture. onCaptureError also reports camera
     * setup failures from onSurfaceTextureAvailable.
     */
    public interface CaptureCallback {
        void onCaptureStart();

        void onPhotoSaved(File file, Uri uri, Bitmap thumbnail,
                          int width, int height, int rotation);

        void onCaptureError(Exception e);

        void onPictureReady(PictureCapture result);
    }

    public interface RecordingListener {
        void onShow();
        void onHide();
    }

    public interface OrientationProvider {
        int getCurrentOrientation();
    }

    /**
     * Dims the wrapped view to 70% opacity while pressed and restores it on release.
     */
    abstract class AlphaDimmingView extends ClickTouchListener {
        private View mView;

        public AlphaDimmingView(View view) {
            mView = view;
        }

        @Override
        public void onPress() {
            mView.setAlpha(.7f);
        }

        @Override
        public void onRelease() {
            mView.setAlpha(1);
        }
    }
}
