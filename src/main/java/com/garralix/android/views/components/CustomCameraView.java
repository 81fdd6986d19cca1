package com.garralix.android.views.components;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import com.garralix.android.util.AndroidVersions;
import com.garralix.android.util.EncoderSpecs;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.FilterUtils;
import com.garralix.android.util.MainThreadExecutor;
import com.garralix.android.util.Stopwatch;
import com.garralix.android.util.VideoEncoderFromBuffer;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.CameraMaskView;
import com.garralix.android.views.CameraViewCallbacks;
import com.garralix.android.views.ExposureSliderView;
import com.garralix.android.views.LevelView;
import com.garralix.android.views.TouchClickListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.af;
import media.codec.audio.AudioConfig;
import media.codec.audio.AudioSession;

public class CustomCameraView extends FrameLayout implements TextureView.SurfaceTextureListener, VideoEncoderFromBuffer.BufferProvider, CameraViewCallbacks.CameraStateListener, CameraViewCallbacks.BitmapListener, CameraViewCallbacks.PictureListener {

    /**
     * Shared by every instance of this view, so at most two background tasks run at once across
     * all of them.
     */
    static final ExecutorService backgroundExecutor = Executors.newFixedThreadPool(2);
    public static boolean sEnabled = true;
    /**
     * On by default only on KitKat or later.
     */
    public static boolean sDebugMode = AndroidVersions.kitKatOrLater;
    /**
     * Static, so a flash mode set on one instance carries over to every later instance in the
     * process.
     */
    public static String flashMode = Camera.Parameters.FLASH_MODE_ON;
    // audio sampling rates to try, in order
    public static final int[] SAMPLE_RATES = new int[]{
            22050, 11025, 16000, 8000
    };
    static String[] EXPOSURE_PARAM_NAMES = new String[]{"iso", "iso-speed", "contrast", "sharpness", "saturation"};
    static String[] exposureParamKeys = null;
    static String[] sOptionLabels = null;
    static HashMap<String, Integer> extraParams = new HashMap<>();
    static int MODE_PHOTO = 1;
    static int MODE_VIDEO = 2;
    View overlayView;
    AnimatorSet showAnimator;
    CountDownTimer countdownTimer;
    public File outputFile;
    public Uri photoUri;
    boolean hasFlash;
    PictureBitmapTask imageTask;
    PictureSaveTask orientationHelper;
    boolean isCapturing;
    boolean boundsCached;
    String[] countdownOptions;
    int[] countdownDurations;
    Activity hostActivity;
    ProgressBar progressBar;
    PictureCapture processor;
    boolean jpegSupported;
    WeakReference<com.garralix.android.fragments.BaseFragment> parentFragmentRef;
    boolean isPaused;
    OrientationProvider mOrientationListener;
    boolean mTextVisible;
    int cameraFacing;
    AnimatorSet mButtonsAnimator;
    boolean continuousMode;
    boolean exposureLocked;
    AnimatorSet animations;
    boolean isToolbarHidden;
    String currentFocusMode;
    boolean hideScheduled;
    View flashButton;
    Rect mFocusArea;
    float focusX;
    float focusY;
    float mFocusCenterX;
    float dragOffset;
    private View bottomMaskView;
    private int lastOrientation;
    private int savedHeight;
    private int mPreviewTopOffset;
    FrameAccumulator accumulator;
    int frameBufferSize;
    Toast toast;
    Camera.Parameters cameraParams;
    boolean exposureSliderShown;
    AnimatorSet exposureAnimator;
    Camera.AutoFocusCallback autoFocusCallback;
    boolean isVideoMode;
    ViewUtils.Size imageSize;
    boolean extraWbInitialized;
    long lastTapTime;
    private Animator mTextAnimator;
    private Handler mTextHandler;
    RecordingListener listener;
    private boolean timerEnabled;
    private View bottomBar;
    private AppCompatImageView bottomBarIcon;
    private View topBar;
    private View controlsBar;
    private View adjustIcon;
    private View captureOverlay;
    private int cameraComponentsColor;
    private byte[] mFrameDataOutput;
    private long captureId;
    private int startRecordOffset;
    private int timerDuration;
    private int encodeCount;
    private CameraMaskView cameraMaskView;
    private TextView mSceneLabel;
    private boolean isPreviewVisible;
    private View recordButtonRing;
    private int exposureSliderWidth;
    private ExposureSliderView exposureSlider;
    private int exposureLockIconHeight;
    private View flashView;
    private Integer exposureCompensation;
    private IconTextView exposureLockIcon;
    private View queueHintView;
    private int toolbarHeight;
    private boolean timerOptionsVisible;
    private boolean exposureCompensationSupported;
    private View queueOverlay;
    private View previewIcon;
    private View timerHintView;
    private View exposureLockTouchArea;
    private View exposureMarkerContainer;
    private AppCompatImageView topIconView;
    private View mExposureControl;
    private View sceneModeToolbar;
    private View sceneModeIconContainer;
    private View landscapeLockIcon;
    private View orientationLockContainer;
    private AppCompatImageView exposureIcon;
    private View controlsContainer;
    private View userAvatarView;
    private View onboardingContainer;
    private View bottomSquareView;
    private Thread mAudioThread;
    private AudioSession audioSession;
    private AudioConfig audioConfig;
    private View cameraView;
    private AppCompatImageView zoomIcon;
    private AppCompatImageView zoomButton;
    private ProgressBar loadingProgressBar;
    private Stopwatch stopwatch;
    private Integer lockedOrientation;
    private String sceneMode;
    private AnimatorSet zoomAnimator;
    private int previewWidth;
    private int previewHeight;
    private FrameLayout.LayoutParams previewLayoutParams;
    private FrameLayout.LayoutParams maskLayoutParams;
    private int screenWidth;
    private int screenHeight;
    private int maskColor;
    private View focusRing;
    private int topInset;
    private int bottomInset;
    private View timerView;
    private View recordSquareView;
    private View shutterButton;
    private View recordButton;
    private View switchCameraButton;
    private View closeButton;
    private Float cropLeft;
    private int exposureRange;
    private View galleryButton;
    private TextView timerIcon;
    private float exposureStep;
    private int zoomStep;
    private View flashToggle;
    private AppCompatImageView flashIcon;
    private TextView countdownText;
    private Integer savedZoom;
    private float maxZoom;
    private List<Integer> zoomRatios;
    private int maxZoomIndex;
    private int zoomProgress;
    private boolean mZoomSupported;
    private LinearLayout sceneModeContainer;
    private TextView exposureLabel;
    private View timerToggle;
    private TextView zoomLabel;
    private View gridToggle;
    private LinearLayout mToolbarContainer;
    private CameraCallback cameraCallback;
    private int tempId;
    private Rect previewRect;
    private TextView sceneModeText;
    private View levelToggle;
    private IconTextView timerButtonIcon;
    private View settingsButton;
    private GPUImageView gpuImageView;
    private af gpuFilter;
    private FilterUtils.FilterInfo filterInfo;
    private File tempFile;
    private CustomImageView imageView;
    CaptureCallback captureCallback;
    private Camera camera;
    private boolean isFrontCamera;
    private Camera.Size recordSize;
    private Camera.Size videoSize;
    private float previewAspect;
    private Camera.Size pictureSize;
    private Camera.Size previewSize;
    private CircleIndicatorView focusIndicator;
    private LevelView levelView;
    private View doneButton;
    private MediaPlayer previewPlayer;
    private View retakeButton;
    private View deleteButton;
    private Float cropTop;
    private Float cropRight;
    private Float cropBottom;
    FileClickListener fileClickListener;
    private WindowManager windowManager;
    int rotationDegrees;
    private boolean cameraStarted;
    private FrameLayout previewContainer;
    private TextureView previewTextureView;
    private FrameLayout videoPreviewContainer;
    private TextureView videoTextureView;
    private int videoWidth;
    private int videoHeight;
    private TextView mStatusText;
    private View videoModeButton;
    private View photoModeButton;
    private View modeSwitchContainer;
    private View zoomControl;
    private View zoomResetButton;
    private View exposureResetButton;
    private SeekBar zoomSeekBar;
    private View topMaskView;
    private IconTextView flashModeIcon;
    private boolean audioEnabled;
    private boolean orientationLockEnabled;
    private int displayOrientation;
    private View gridOverlay;
    private View settingsPanel;
    private ProgressBar recordProgressBar;
    private TextView recordTimeLabel;
    private Bitmap lastBitmap;
    private View timerPanel;
    private IconTextView gridIcon;
    private MediaRecorder mediaRecorder;
    private CamcorderProfile camcorderProfile;
    File videoFile;
    private boolean isRecording;
    private MediaPlayer videoPlayer;
    private TextView createButton;
    private TextView hintText;
    private View flashPanel;
    private FrameLayout cameraContainer;
    private View hintContainer;
    private View errorContainer;
    private View loadingOverlay;
    private View previewOverlay;
    private View videoControls;
    EncoderSpecs cameraSettings;
    boolean includeAudio;
    SoundPool soundPool;
    Integer requestedWidth;
    Integer requestedHeight;
    int previewFrameWidth;
    int previewFrameHeight;
    int frameRate;
    boolean previewStarted;
    public int surfaceRotation;
    AnimatorSet hideAnimator;
    View cropFrameView;
    HashMap<String, MediaPlayer> soundPlayers = new HashMap<>();
    HashMap<String, Integer> soundIds = new HashMap<>();
    LinkedList<Long> frameTimestamps = new LinkedList<>();
    private String qualityPreset = "medium";
    boolean skipVideoPreview = false;
    private float exposureSliderPosition = 0.5F;
    /**
     * -1 matches no panel, so panel-specific checks such as activePanel == 0 fail until a panel is
     * chosen.
     */
    private int activePanel = -1;
    boolean soundsLoaded = false;
    HashSet<String> loadedSounds = new HashSet<>();
    List<View> rotatableViews = new ArrayList<>();
    public boolean mQuickCapture = false;
    private boolean buffersReady = false;
    private int orientationDegrees = 0;
    /**
     * Starts at 1, the same value as MODE_PHOTO.
     */
    private int captureMode = 1;
    private int orientationFlag = 1;
    /**
     * A single thread, so tasks given to it run one at a time in submission order.
     */
    private Executor executor2 = Executors.newSingleThreadExecutor();
    boolean cameraReleased = false;
    private boolean isQueueEnabled = true;
    private boolean whiteBalanceSupported = false;
    private boolean buttonsVisible = true;
    private boolean continuousFocusSupported = false;
    private boolean continuousFocusEnabled = false;
    private boolean autoFocusSupported = false;
    int pendingFrames = 0;
    private boolean isQueueRunning = false;
    private boolean videoPrepared = false;
    int cameraId = -1;
    private int encodeBufferSize = 2048;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this view and throws
     * if that thread has none. Posts then run on that thread.
     */
    Handler mainHandler = new Handler();
    // advances the recording progress every 100 ms and stops recording after 5 seconds
    final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (isRecording) {
                    int time = recordProgressBar.getProgress();
                    // Checks the value before adding so progress never passes 5000: at 4900 it
                    // still steps to 5000, and the next tick stops recording. That is 50 ticks of
                    // 100 ms, about 5 seconds.
                    if (recordProgressBar.getProgress() + 100 > 5000) {
                        // Clears every pending post on mainHandler, including this runnable's own
                        // repost. The stop is then posted to MainThreadExecutor's handler, a
                        // separate handler, so this clear cannot cancel it.
                        mainHandler.removeCallbacksAndMessages(null);

                        MainThreadExecutor.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                playShutterBeep();
                                finishVideoRecording();
                            }
                        });
                        // No repost after stopping, so the 100 ms loop ends here.
                        return;
                    }
                    recordProgressBar.setProgress(recordProgressBar.getProgress() + 100);
                    // Uses the progress read before this tick's step, with integer division, so
                    // 2300 shows "0:02" and the label never passes "0:04".
                    recordTimeLabel.setText(String.format("0:%02d", Math.round(time / 1000)));
                    mainHandler.postDelayed(this, 100);
                } else {
                    // Not recording: the UI is hidden and the loop ends because nothing is
                    // reposted.
                    hideRecordingUi();
                }
            } catch (Throwable e) {
                ErrorLogger.log(e);
            }
        }
    };
    boolean isEnabled = true;
    boolean autoHideEnabled = true;
    boolean isFinished = false;
    private CameraHandlerThread cameraThread = null;
    /**
     * Atomic so the count stays consistent if captures finish on a thread other than the one that
     * starts them.
     */
    AtomicInteger mPendingCaptures = new AtomicInteger(0);
    /**
     * 15 is only the starting capacity, so the list can grow past it.
     */
    ArrayList<byte[]> callbackBuffers = new ArrayList<>(15);
    AtomicInteger captureCounter = new AtomicInteger();
    long lastClapTime = 0;
    long autoHideDelay = 2000;
    Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            // The exposure slider is hidden only while exposure is unlocked. A locked exposure
            // keeps it on screen.
            boolean unlocked = isExposureUnlocked();
            if (unlocked) {
                hideExposureSlider(unlocked);
            }
            boolean continuous = mZoomSupported;
            if (continuous) {
                // Options collapse only when zoom is supported, exposure is locked and panel 0 is
                // the active one. With activePanel at its initial -1 this never fires.
                if (exposureLocked && activePanel == 0) {
                    animateOptions(false, continuous);
                }
            }
        }
    };
    Rect visibleRect = new Rect();
    private boolean tooltipEligible = false;
    LinkedList<ByteBuffer> freeBuffers = new LinkedList<>();
    int frameCount = 0;
    LinkedList<ByteBuffer> mCropPool = new LinkedList<>();
    int cropPoolSize = 0;
    boolean cropPoolReady = false;
    /**
     * Bound to the constructing thread's Looper in the same way as mainHandler.
     */
    Handler mFocusHandler = new Handler();

    public CustomCameraView(Context context) {
        super(context);
        // Field initializers such as the handlers, lists and timerRunnable have already run at
        // this point, so setupViews can use them.
        setupViews();
    }

    public void setSkipVideoPreview(boolean v) {
        skipVideoPreview = v;
    }

    public boolean hasAudio() {
        return audioEnabled;
    }

    public int getOrientationFlag() {
        return orientationFlag;
    }

    /**
     * Returns the orientation the preview should follow.
     */
    public int getOrientationForPreview() {
        Integer lockedOrientation = this.lockedOrientation;
        // A locked orientation always wins over the current orientationFlag. The flag is used only
        // while nothing is locked.
        return (lockedOrientation != null) ? lockedOrientation : orientationFlag;
    }

    public void setOrientationFlag(int orientation) {
        // Same as setOrientation with false for the second argument.
        setOrientation(orientation, false);
    }

    public interface FileClickListener {
        void onClick(File tempFile, File file);
    }


    public interface RecordingListener {
        void onShow();

        void onHide();
    }

    public interface OrientationProvider {
        int getCurrentOrientation();
    }

    /**
     * Reports the end of a video task: completion, success with its VideoFinishTask, or the
     * failure.
     */
    public interface CameraCallback {

        void onComplete();

        void onTaskSucceeded(VideoFinishTask task);

        void onTaskFailed(Throwable e);
    }

    /**
     * Callbacks for one still capture: start, picture ready, saved file and URI with bitmap and
     * ids, or an error.
     */
    public interface CaptureCallback {

        void onCaptureStart();

        void onPictureReady(PictureCapture controller);

        void onPhotoSaved(File tempFile, Uri uri, Bitmap bitmap, int flag_id, int tempId, int orientationHint);

        void onCaptureError(Exception e);
    }

    /**
     * Dims the wrapped view while it is pressed. Subclasses still supply the click action itself.
     */
    abstract class AlphaDimmingView extends TouchClickListener {

        public AlphaDimmingView(View view) {
            mView = view;
        }

        private View mView;
        @Override
        public void onPress() {
            mView.setAlpha(0.7f);
        }
        @Override
        public void onRelease() {
            // Always restores full opacity on release, so a view that was partly transparent
            // before the press ends up opaque.
            mView.setAlpha(1);
        }

    }

}
